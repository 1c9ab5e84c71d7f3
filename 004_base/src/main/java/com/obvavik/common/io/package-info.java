@NullMarked
package com.obvavik.common.io;

import org.jspecify.annotations.NullMarked;
