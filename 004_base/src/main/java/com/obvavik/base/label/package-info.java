@NullMarked
package com.obvavik.base.label;

import org.jspecify.annotations.NullMarked;
