/**
 * Chat clients for the model providers.
 */
@NullMarked
package com.obvavik.ai.chat;

import org.jspecify.annotations.NullMarked;
