@NullMarked
package com.obvavik.base.logback.config;

import org.jspecify.annotations.NullMarked;
