package com.obvavik.base.document;

import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Utility class implementing {@code FragmentDetailsLoader} but loading no fragment content.
 *
 * <p>This class is used by {@code PSMLContentBuilder} methods that only generate
 * the metadata sections, but no fragment content.
 *
 */
public class MetadataFragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {
  /**
   * Always return null.
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getFragmentContent(String fragment) {
    return null;
  }

  /**
   * Always return null.
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getLocatorContent(String fragment) {
    return null;
  }

  /**
   * Always return null.
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getLabels(String fragment) {
    return null;
  }

  /**
   * Always return null.
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getModifiedDate(String fragment) {
    return null;
  }

  /**
   * Always return null.
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getStructureModifiedDate() {
    return null;
  }

  /**
   * Always return an empty collection.
   * {@inheritDoc}
   */
  @Override
  public Collection<String> getFragments() {
    // A new list is returned on each call, so callers may change it.
    return new ArrayList<>();
  }
}
