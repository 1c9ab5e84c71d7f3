/**
 * The vector store SPI: one provider per store type.
 */
@NullMarked
package com.obvavik.ai.embedding.store;

import org.jspecify.annotations.NullMarked;
