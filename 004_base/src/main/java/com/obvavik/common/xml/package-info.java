@NullMarked
package com.obvavik.common.xml;

import org.jspecify.annotations.NullMarked;
