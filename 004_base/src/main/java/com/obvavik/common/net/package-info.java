@NullMarked
package com.obvavik.common.net;

import org.jspecify.annotations.NullMarked;
