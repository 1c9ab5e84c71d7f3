/**
 * Logging of events (access, security, mail, processes) over slf4j and logback.
 */
@NullMarked
package com.obvavik.base.logback;

import org.jspecify.annotations.NullMarked;
