@NullMarked
package com.obvavik.common;

import org.jspecify.annotations.NullMarked;
