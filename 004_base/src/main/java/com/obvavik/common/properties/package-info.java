@NullMarked
package com.obvavik.common.properties;

import org.jspecify.annotations.NullMarked;
