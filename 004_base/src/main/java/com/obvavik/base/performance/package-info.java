@NullMarked
package com.obvavik.base.performance;

import org.jspecify.annotations.NullMarked;
