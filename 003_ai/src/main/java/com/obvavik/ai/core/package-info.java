@NullMarked
package com.obvavik.ai.core;

import org.jspecify.annotations.NullMarked;
