@NullMarked
package com.obvavik.base.mail;

import org.jspecify.annotations.NullMarked;
