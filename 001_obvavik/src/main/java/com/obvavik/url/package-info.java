@NullMarked
package com.obvavik.url;

import org.jspecify.annotations.NullMarked;
