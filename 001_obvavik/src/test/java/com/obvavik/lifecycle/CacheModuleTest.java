package com.obvavik.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.testing.TestWebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The cache start-up step. Its stop (flushing the caches to disk) is tried with the stop of
 * the whole program in {@code InitializeTest}.
 */
class CacheModuleTest {

  @Test
  void startUpMakesTheCacheFolderAndTheSixPersistentCaches() {
    TestWebApp.url("/");
    assertTrue(Files.isDirectory(CacheProvider.getPersistenceDirectory().resolve("file")));
    assertTrue(CacheProvider.cacheNames().containsAll(Set.of("external-uri-metadata", "external-favicons",
        "profile-pictures", "xml-documents", "user-details", "membership-etags", "account-lockout")),
        CacheProvider.cacheNames().toString());
  }

  @Test
  void startUpDeletesOnlyTheLegacyCacheFilesAtTheTopOfTheCacheFolder() throws Exception {
    TestWebApp.url("/");
    Path root = CacheProvider.getPersistenceDirectory();
    List<Path> legacy = List.of(root.resolve("old.data"), root.resolve("old.index"));
    List<Path> kept = List.of(root.resolve("notes.txt"), root.resolve("file/inner.data"));
    for (Path p : legacy) Files.writeString(p, "x");
    for (Path p : kept) Files.writeString(p, "x");
    new CacheModule().init(null);
    assertEquals(List.of(false, false, true, true),
        Stream.concat(legacy.stream(), kept.stream()).map(Files::exists).toList());
    for (Path p : kept) Files.delete(p);
  }

}
