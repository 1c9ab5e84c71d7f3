@NullMarked
package com.obvavik.base;

import org.jspecify.annotations.NullMarked;
