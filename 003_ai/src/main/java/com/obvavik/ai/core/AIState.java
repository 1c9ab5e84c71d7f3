package com.obvavik.ai.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/**
 * Holds readiness information for AI features and provides thread-safe access and mutations.
 *
 * <p>Prefer using {@link #snapshot()} to obtain an immutable view of the current state,
 * and the various {@code set*} methods to atomically update a single component or all components.
 */
public final class AIState {

  /**
   * Immutable snapshot of AI readiness.
   *
   * @param configured                 Whether the AI provider configuration is loaded/valid.
   * @param embeddingServerAvailable   Whether the embedding server is available and healthy.
   * @param storeReady                 Whether the AI store is initialized and ready for use.
   * @param lastUpdated                The instant when any part of the state last changed.
   */
  public record State(boolean configured, boolean embeddingServerAvailable, boolean storeReady, Instant lastUpdated) implements UniversallyPrintable {

    public State {
      Objects.requireNonNull(lastUpdated, "lastUpdated");
    }

    /** Convenience: true only when all components are ready. */
    public boolean isEmbeddingAvailable() {
      return this.configured && this.embeddingServerAvailable && this.storeReady;
    }

    public static State initial() {
      // Instant.EPOCH marks a state that has never been updated.
      return new State(false, false, false, Instant.EPOCH);
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("state");
      out.field("configured", this.configured);
      out.field("embedding-server-available", this.embeddingServerAvailable);
      out.field("store-ready", this.storeReady);
      out.field("last-updated", this.lastUpdated.toString());
      out.endObject();
    }
  }

  private static final AIState INSTANCE = new AIState();

  private final AtomicReference<State> state = new AtomicReference<>(State.initial());

  private AIState() { /* singleton */ }

  public static AIState getInstance() {
    return INSTANCE;
  }

  /**
   * @return An immutable snapshot of current state.
   */
  public State snapshot() {
    return this.state.get();
  }

  public boolean isEmbeddingAvailable() {
    return this.state.get().isEmbeddingAvailable();
  }

  public boolean isConfigured() {
    return this.state.get().configured();
  }

  public boolean hasEmbeddingServer() {
    return this.state.get().embeddingServerAvailable();
  }

  public boolean isStoreReady() {
    return this.state.get().storeReady();
  }

  public Instant lastUpdated() {
    return this.state.get().lastUpdated();
  }

  public State setConfigured(boolean configured) {
    // Returning the same instance when the flag is unchanged keeps lastUpdated from moving on
    // no-op updates.
    return update(s -> s.configured() == configured ? s : new State(
        configured,
        s.embeddingServerAvailable(),
        s.storeReady(), Instant.now()));
  }

  public State setEmbeddingServerAvailable(boolean available) {
    return update(s -> s.embeddingServerAvailable() == available ? s : new State(
        s.configured(),
        available,
        s.storeReady(), Instant.now()));
  }

  public State setStoreReady(boolean ready) {
    return update(s -> s.storeReady() == ready ? s : new State(
        s.configured(),
        s.embeddingServerAvailable(),
        ready, Instant.now()));
  }

  public State setAll(boolean configured, boolean embeddingServerAvailable, boolean storeReady) {
    // Unlike the single setters, setAll and reset always refresh lastUpdated even when nothing
    // changed.
    return this.state.updateAndGet(prev -> new State(configured, embeddingServerAvailable, storeReady, Instant.now()));
  }

  public State reset() {
    return this.state.updateAndGet(prev -> new State(false, false, false, Instant.now()));
  }

  /**
   * Atomically updates the state using the given transformation.
   *
   * @param transform A pure function that returns the next State.
   * @return The resulting state after update.
   */
  public State update(UnaryOperator<State> transform) {
    Objects.requireNonNull(transform, "transform");
    // The transform may run more than once under contention, so it must have no side effects; a
    // null result fails the update.
    return this.state.updateAndGet(prev -> {
      State next = transform.apply(prev);
      return Objects.requireNonNull(next, "transform must not return null");
    });
  }
}
