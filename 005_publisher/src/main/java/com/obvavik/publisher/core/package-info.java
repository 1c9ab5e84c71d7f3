@NullMarked
package com.obvavik.publisher.core;

import org.jspecify.annotations.NullMarked;
