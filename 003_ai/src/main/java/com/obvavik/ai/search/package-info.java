@NullMarked
package com.obvavik.ai.search;

import org.jspecify.annotations.NullMarked;
