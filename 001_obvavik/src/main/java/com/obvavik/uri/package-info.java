@NullMarked
package com.obvavik.uri;

import org.jspecify.annotations.NullMarked;
