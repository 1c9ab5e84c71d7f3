@NullMarked
package com.obvavik.base.web;

import org.jspecify.annotations.NullMarked;
