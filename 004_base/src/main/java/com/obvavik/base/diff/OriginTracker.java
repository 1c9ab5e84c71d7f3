package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.psml.diff.LexicalNormalizer;
import org.obvavik.psml.diff.LexicalTokenizer;
import org.obvavik.psml.diff.PSMLWhiteSpaceStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a sequence of tokens originating from different contents.
 *
 * <p>This class is not thread-safe.
 *
 */
public class OriginTracker<T> {

  /**
   * Whether to coalesce text tokens
   */
  private boolean coalesce = true;

  /**
   * The loading configuration
   */
  private DiffConfig config = DiffConfig.getDefault();

  /**
   * The text normalizer.
   */
  private @Nullable LexicalNormalizer normalizer = null;

  private static final Logger LOGGER = LoggerFactory.getLogger(OriginTracker.class);

  /**
   * Sets the normalizer to use when comparing text.
   *
   * @param normalizer the normalizer to use, or <code>null</code> for none.
   */
  public void setTextNormalizer(@Nullable LexicalNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  /**
   * Sets whether to coalesce contiguous text tokens from the same origin.
   *
   * @param coalesce <code>true</code> to merge text tokens into a single token;
   *                 <code>false</code> otherwise.
   */
  public void setCoalesce(boolean coalesce) {
    this.coalesce = coalesce;
  }

  /**
   * @return whether the text tokens are merged into a single token.
   */
  public boolean isCoalesce() {
    return this.coalesce;
  }

  /**
   * @return the token configuration to use.
   */
  public DiffConfig getConfig() {
    return this.config;
  }

  /**
   * Sets the tokenizer configuration to use.
   *
   * @param config the configuration to use.
   */
  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * Tracks changes to the specified content.
   *
   * <p>The list of content should represent the history of the document in chronological order.
   *
   * <p>All tokens of the first version will be marked as from its origin.
   *
   * @param history The list of successive list of content from the origin
   *
   * @return The resulting sequence
   *
   * @throws DiffException Thrown if any tracking error occurs.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history) throws DiffException {
    // Create the loader
    SAXLoader loader = new SAXLoader();
    loader.setConfig(this.config);
    if (this.normalizer != null) {
      // Text is split by the lexical tokenizer only when a normalizer is set, so lexical matching
      // in the handler depends on this same condition.
      loader.setTextTokenizer(new LexicalTokenizer(normalizer));
    }
    KumarRanganAlgorithm<TrackedToken<T>> algorithm = new KumarRanganAlgorithm<>();
    // Starts empty, so every token of the first version is an insertion and keeps that version's
    // origin.
    List<TrackedToken<T>> previous = List.of();
    // Only the namespaces of the last version loaded end up in the result.
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    for (TrackedContent<T> change : history) {
      String content = change.getContent();
      try {
        // Load the change
        Sequence sequence = loader.load(content);
        int size = sequence.size();

        // Strip unwanted whitespace
        PSMLWhiteSpaceStripper stripper = new PSMLWhiteSpaceStripper();
        sequence = stripper.process(sequence);

        // Text inside these elements is merged back into whole tokens before diffing.
        sequence = PSMLDiffUtils.untokenize(sequence, List.of("value", "xref", "blockxref"));

        LOGGER.debug("{} reduced to {} after stripping/untokenizing", size, sequence.size());

        namespaces = sequence.getNamespaces();
        List<TrackedToken<T>> tokens = TrackedTokens.track(sequence, change.getOrigin());

        // Diff with previous version
        TrackHandler<T> handler = new TrackHandler<>(previous, this.normalizer != null);
        // The algorithm compares tracked tokens by their underlying token alone, so tokens from
        // different origins can still match.
        algorithm.diff(previous, tokens, handler);
        // The merged list becomes the base for the next version: matched tokens keep their earlier
        // origin, inserted tokens take the new one.
        previous = handler.getTokens();
      } catch (Exception ex) {
        LOGGER.error("Error tracking changes on content: {}", content);
        // The failing content is logged before rethrowing so the version that broke tracking can
        // be found.
        throw ex;
      }
    }

    // Coalesce
    if (this.coalesce) {
      // Merging runs once at the end, never between versions, so each diff works on separate text
      // tokens.
      previous = TrackedTokens.coalesce(previous);
    }
    return new TrackedSequence<>(namespaces, previous);
  }

  /**
   * Tracks changes to the specified content.
   *
   * <p>The list of content should represent the history of the document in chronological order.
   *
   * @param history  The list of successive list of content from the origin
   * @param complete Whether to diff the first token from no origin or over itself.
   *
   * @return The resulting sequence
   *
   * @throws DiffException Thrown if any tracking error occurs.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean complete) throws DiffException {
    List<TrackedContent<T>> actual = history;
    if (!complete) {
      actual = new ArrayList<>(history);
      // An empty history throws here. With no origin on the first version, its tokens come out
      // untracked instead of attributed to it.
      actual.set(0, new TrackedContent<>(history.getFirst().getContent(), null));
    }
    return track(actual);
  }

  /**
   * Tracks changes to the specified content.
   *
   * <p>The list of content should represent the history of the document in reverse chronological order.
   *
   * <p>Each content is tracked with the origin of the content that follows it in the list;
   * the last content in the list has no origin.
   *
   * @param history The list of successive list of content from the origin
   *
   * @return The resulting sequence
   *
   * @throws DiffException Thrown if any tracking error occurs.
   */
  public TrackedSequence<T> trackReverse(List<TrackedContent<T>> history) throws DiffException {
    List<TrackedContent<T>> reverse = new ArrayList<>(history.size());
    for (int i = history.size() - 1; i >= 0; i--) {
      String content = history.get(i).getContent();
      // For example, with [v3, v2, v1] the result is [v1:null, v2:origin of v1, v3:origin of v2],
      // so each version carries the origin of the one before it.
      TrackedContent<T> next = i < history.size() - 1 ? history.get(i + 1) : null;
      reverse.add(new TrackedContent<>(content, next != null ? next.getOrigin() : null));
    }
    return track(reverse);
  }

  /**
   * Rebuilds the new token list from a diff against the previous list, keeping each origin where
   * tokens match. Index i walks the previous list, so it must advance on MATCH and DEL and never
   * on INS.
   */
  private static class TrackHandler<T> implements DiffHandler<TrackedToken<T>> {

    private final List<TrackedToken<T>> original;
    private final List<TrackedToken<T>> tokens;
    private final boolean lexical;
    private int i = 0;

    TrackHandler(List<TrackedToken<T>> original, boolean lexical) {
      this.original = original;
      this.tokens = new ArrayList<>(original.size());
      this.lexical = lexical;
    }

    @Override
    public void handle(Operator operator, TrackedToken<T> token) {
      if (operator == Operator.MATCH) {
        TrackedToken<T> o = this.original.get(this.i);
        // If two lexically identical text token, favor the latest one
        if (this.lexical &&
            token.getType() == XMLTokenType.TEXT &&
            token.getToken() != o.getToken()
        ) {
          this.tokens.add(new TrackedToken<>(token.getToken(), o.getOrigin()));
        } else {
          this.tokens.add(o);
        }
      } else if (operator != Operator.DEL) {
        this.tokens.add(token);

      }
      if (operator != Operator.INS) {
        this.i++;
      }
    }

    public List<TrackedToken<T>> getTokens() {
      return tokens;
    }
  }
}
