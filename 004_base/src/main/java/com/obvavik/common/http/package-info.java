@NullMarked
package com.obvavik.common.http;

import org.jspecify.annotations.NullMarked;
