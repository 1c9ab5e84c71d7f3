@NullMarked
package com.obvavik.publisher.exceptions;

import org.jspecify.annotations.NullMarked;
