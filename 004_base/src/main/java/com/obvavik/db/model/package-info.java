@NullMarked
package com.obvavik.db.model;

import org.jspecify.annotations.NullMarked;
