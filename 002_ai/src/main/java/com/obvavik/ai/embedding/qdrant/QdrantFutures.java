package com.obvavik.ai.embedding.qdrant;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the futures of the Qdrant client, turning their failures into an unchecked
 * {@link QdrantOperationException} that names the operation.
 */
public final class QdrantFutures {

  private QdrantFutures() {
  }

  /**
   * @return the result of the future
   * @throws QdrantOperationException if the operation failed or the thread was interrupted (the
   *         interrupt flag is restored)
   */
  public static <T> T await(ListenableFuture<T> future, String operation) {
    try {
      return future.get();
    } catch (InterruptedException ex) {
      // Restores the flag so callers still see the interrupt.
      Thread.currentThread().interrupt();
      throw new QdrantOperationException(operation + " was interrupted", ex);
    } catch (ExecutionException ex) {
      throw failed(operation, ex);
    }
  }

  /**
   * As {@link #await(ListenableFuture, String)}, waiting at most the timeout; on timeout the future
   * is cancelled.
   */
  public static <T> T await(ListenableFuture<T> future, String operation, Duration timeout) {
    try {
      // toMillis truncates, so a timeout under 1 ms becomes 0 and fails unless the future is
      // already done.
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new QdrantOperationException(operation + " was interrupted", ex);
    } catch (ExecutionException ex) {
      throw failed(operation, ex);
    } catch (TimeoutException ex) {
      // Cancels so the operation does not keep running after the caller gives up.
      future.cancel(true);
      throw new QdrantOperationException(operation + " timed out after " + timeout, ex);
    }
  }

  private static QdrantOperationException failed(String operation, ExecutionException ex) {
    // Unwraps so the message names the real failure, falling back to the wrapper when there is no
    // cause.
    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
    return new QdrantOperationException(operation + " failed: " + cause.getMessage(), cause);
  }

  /**
   * A failed Qdrant operation (unchecked).
   */
  public static final class QdrantOperationException extends RuntimeException {
    public QdrantOperationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
