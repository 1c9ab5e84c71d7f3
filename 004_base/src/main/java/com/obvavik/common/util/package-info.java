@NullMarked
package com.obvavik.common.util;

import org.jspecify.annotations.NullMarked;
