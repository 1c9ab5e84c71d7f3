package com.obvavik.base.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.document.CachedDocument;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.lifecycle.CacheModule;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;
import org.junit.jupiter.api.Test;

/**
 * Persistent caches. The flush to disk and the reload run in a copy of the program in a
 * class loader of its own, as the cache module starts and stops them, so that the shared program
 * keeps its caches.
 */
class PersistentCacheTest {

  @Test
  void flushedToDiskByTheCacheModuleAndReloaded() throws Exception {
    File dir = new File("target/test-cache-45").getAbsoluteFile();
    org.apache.commons.io.FileUtils.deleteDirectory(dir);
    List<URL> urls = new ArrayList<>();
    for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
      @SuppressWarnings("unchecked")
      Function<String, List<String>> program = (Function<String, List<String>>)
          loader.loadClass(Restart.class.getName()).getConstructor().newInstance();
      assertEquals(List.of("before stop 1", "after start same", "entries 1", "hits 1",
          "version 2 cleared"), program.apply(dir.getPath()));
    }
  }

  /** The program's caches started, flushed and started again. */
  public static final class Restart implements Function<String, List<String>> {
    @Override
    public List<String> apply(String dir) {
      ClassLoader caller = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(Restart.class.getClassLoader());
      try {
        return restart(dir);
      } finally {
        Thread.currentThread().setContextClassLoader(caller);
      }
    }

    private List<String> restart(String dir) {
      new File(dir, "WEB-INF/state/cache").mkdirs();
      Settings.init(new File(dir));
      List<String> seen = new ArrayList<>();
      new CacheModule().init(null);
      CacheSpec<String, CachedDocument> spec = DocumentContentResolver.CACHE_SPEC;
      // a document large enough to be stored compressed
      CachedDocument large = new CachedDocument(new Date(1000), "x".repeat(5000).getBytes(StandardCharsets.UTF_8));
      PersistentCache.getInstance(spec).put("1-2-", large);
      seen.add("before stop " + waitFor(() -> PersistentCache.getInstance(spec).entryCount(), 1L));
      new CacheModule().stop(null);
      PersistentCache<String, CachedDocument> cache = PersistentCache.getInstance(spec);
      CachedDocument doc = cache.get("1-2-");
      seen.add("after start " + (doc == null ? "lost" : doc.equals(large) ? "same" : "changed"));
      seen.add("entries " + cache.entryCount());
      seen.add("hits " + waitFor(() -> cache.getMetadata("1-2-") == null ? 0L : cache.getMetadata("1-2-").getHitCount(), 1L));
      CacheProvider.shutdown();
      seen.add("version 2 " + (PersistentCache.getInstance(spec.withVersion(2)).get("1-2-") == null ? "cleared" : "kept"));
      CacheProvider.shutdown();
      return seen;
    }
  }

  @Test
  void lockMetadataCountAndSerializationErrors() throws Exception {
    TestWebApp.folder();
    PersistentCache<Long, String> cache = PersistentCache.getInstance(CacheSpec.of("test-45", Long.class, String.class, 10, 1)
        .withValueSerializer(new Failing()));
    cache.put(1L, "one");
    cache.put(2L, "bad-read");
    assertEquals(2L, waitFor(cache::entryCount, 2L));
    // a value that cannot be read is dropped, the others stay
    assertNull(cache.get(2L));
    assertEquals("one", cache.get(1L));
    // a value that cannot be written is not kept, the others stay
    cache.put(3L, "bad-write");
    assertNull(cache.get(3L));
    assertEquals("one", cache.get(1L));
    // get and remove under the key's write lock: another writer of the key waits
    cache.put(4L, "four");
    CompletableFuture<String> other;
    try (var lock = cache.acquireWriteLockOnKey(4L)) {
      other = CompletableFuture.supplyAsync(() -> cache.getAndRemove(4L));
      assertThrows(TimeoutException.class, () -> other.get(200, TimeUnit.MILLISECONDS));
      lock.close();
      lock.close();
      assertEquals("four", other.get(5, TimeUnit.SECONDS));
    }
    assertNull(cache.get(4L));
    StringWriter json = new StringWriter();
    try (JSONOutputPrinter out = new JSONOutputPrinter(json)) {
      CachePrinter.print("test-45", cache.getCache(), out);
    }
    assertTrue(json.toString().contains("\"name\":\"test-45\""), json.toString());
  }

  /** A serializer that fails on the values named "bad-read" and "bad-write". */
  static final class Failing implements Serializer<String> {
    @Override
    public ByteBuffer serialize(String value) {
      if ("bad-write".equals(value)) throw new SerializerException("cannot write");
      return ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String read(ByteBuffer binary) {
      String value = StandardCharsets.UTF_8.decode(binary).toString();
      if ("bad-read".equals(value)) throw new SerializerException("cannot read");
      return value;
    }

    @Override
    public boolean equals(String value, ByteBuffer binary) {
      return value.equals(read(binary));
    }
  }

  static <T> T waitFor(java.util.function.Supplier<T> value, T expected) {
    for (int i = 0; i < 100 && !expected.equals(value.get()); i++) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    return value.get();
  }
}
