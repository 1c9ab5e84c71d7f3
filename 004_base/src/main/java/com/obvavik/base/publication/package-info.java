@NullMarked
package com.obvavik.base.publication;

import org.jspecify.annotations.NullMarked;
