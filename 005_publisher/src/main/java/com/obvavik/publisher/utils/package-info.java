@NullMarked
package com.obvavik.publisher.utils;

import org.jspecify.annotations.NullMarked;
