@NullMarked
package com.obvavik.publisher.remote;

import org.jspecify.annotations.NullMarked;
