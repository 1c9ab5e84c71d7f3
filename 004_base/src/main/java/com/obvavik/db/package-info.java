@NullMarked
package com.obvavik.db;

import org.jspecify.annotations.NullMarked;
