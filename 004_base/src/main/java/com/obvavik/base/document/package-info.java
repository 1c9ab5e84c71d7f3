@NullMarked
package com.obvavik.base.document;

import org.jspecify.annotations.NullMarked;
