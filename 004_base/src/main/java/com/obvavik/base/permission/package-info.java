@NullMarked
package com.obvavik.base.permission;

import org.jspecify.annotations.NullMarked;
