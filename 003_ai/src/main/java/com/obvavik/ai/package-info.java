@NullMarked
package com.obvavik.ai;

import org.jspecify.annotations.NullMarked;
