/**
 * Health checks of the AI features.
 */
@NullMarked
package com.obvavik.ai.health;

import org.jspecify.annotations.NullMarked;
