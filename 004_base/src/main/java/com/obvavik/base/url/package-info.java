@NullMarked
package com.obvavik.base.url;

import org.jspecify.annotations.NullMarked;
