@NullMarked
package com.obvavik.common.oauth;

import org.jspecify.annotations.NullMarked;
