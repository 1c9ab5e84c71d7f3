@NullMarked
package com.obvavik.ai.util;

import org.jspecify.annotations.NullMarked;
