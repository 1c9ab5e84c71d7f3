@NullMarked
package com.obvavik.base.diff;

import org.jspecify.annotations.NullMarked;
