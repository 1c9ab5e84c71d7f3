@NullMarked
package com.obvavik.base.oauth.jwt;

import org.jspecify.annotations.NullMarked;
