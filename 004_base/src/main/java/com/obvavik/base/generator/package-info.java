@NullMarked
package com.obvavik.base.generator;

import org.jspecify.annotations.NullMarked;
