package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.CharactersToken;

/**
 * Utility class to help with tokens.
 *
 */
public final class TrackedTokens {

  /**
   * Prevent instantiation of utility class.
   */
  private TrackedTokens() {
  }

  /**
   * Tracks the specified tokens relative to an origin.
   *
   * @param tokens The token sequence
   * @param origin The origin
   * @param <T>    The type of the origin class
   *
   * @return The list of tracked tokens
   */
  public static <T> List<TrackedToken<T>> track(List<XMLToken> tokens, @Nullable T origin) {
    // Every token shares the same origin object, which may be null.
    return tokens.stream().map(token -> new TrackedToken<>(token, origin)).toList();
  }

  /**
   * Coalesces the list of tokens by merging the contiguous text values
   *
   * @param tokens The tokens
   * @param <T>    The type of the origin class
   *
   * @return The list of tracked tokens
   */
  public static <T> List<TrackedToken<T>> coalesce(List<TrackedToken<T>> tokens) {
    List<TrackedToken<T>> coalesced = new ArrayList<>();
    List<TrackedToken<T>> buffer = new ArrayList<>();
    for (TrackedToken<T> token : tokens) {
      if (!buffer.isEmpty() &&
          (token.getType() != XMLTokenType.TEXT || token.getOrigin() != buffer.getFirst().getOrigin())) {
        coalesced.add(coalesceText(buffer));
        buffer.clear();
      }
      if (token.getType() == XMLTokenType.TEXT) {
        buffer.add(token);
      } else {
        coalesced.add(token);
      }
    }
    if (!buffer.isEmpty()) {
      coalesced.add(coalesceText(buffer));
    }
    return coalesced;
  }

  private static <T> TrackedToken<T> coalesceText(List<TrackedToken<T>> tokens) {
    if (tokens.size() == 1) {
      // A single token is returned as is, with no new token created.
      return tokens.getFirst();
    }
    StringBuilder text = new StringBuilder();
    for (TrackedToken<T> token : tokens) {
      // Only TEXT tokens are buffered, and these are assumed to be TextToken instances.
      text.append(((TextToken)token.getToken()).getCharacters());
    }
    // For example, "foo" and " bar" from one origin become "foo bar" with that origin.
    return new TrackedToken<>(new CharactersToken(text.toString()), tokens.getFirst().getOrigin());
  }

}
