package com.obvavik.base.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.testing.TestWebApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Health checks run in dependency order at a level, and their results printed.
 */
class HealthCheckHelperTest {

  @Test
  void cacheChecksOfTheRunningProgram() throws Exception {
    TestWebApp.url("/");
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new CacheStatusCheck());
    helper.register(new CacheDiskSpaceCheck());
    assertEquals(Map.of("cache-status", HealthStatus.PASS, "cache-disk-space", HealthStatus.SKIP), statuses(helper.execute(HealthLevel.BASIC)));
    List<HealthCheck> standard = helper.execute(HealthLevel.STANDARD);
    assertEquals(Map.of("cache-status", HealthStatus.PASS, "cache-disk-space", HealthStatus.PASS), statuses(standard));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    XMLOutputPrinter out = new XMLOutputPrinter(xml);
    for (HealthCheck check : standard) check.print(out);
    out.flush();
    assertTrue(xml.toString().contains("id=\"cache-disk-space\" group=\"cache\" target=\"cache\" level=\"standard\" status=\"pass\" successful=\"true\""), xml.toString());
  }

  @Test
  void dependenciesRunFirstAndBlockTheirDependents() {
    List<String> ran = new ArrayList<>();
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new Action("a", HealthStatus.PASS, ran, "b"));
    helper.register(new Action("b", HealthStatus.PASS, ran, "c", "unknown"));
    helper.register(new Action("c", HealthStatus.WARN, ran));
    helper.register(new Action("d", HealthStatus.FAIL, ran));
    helper.register(new Action("e", HealthStatus.PASS, ran, "d"));
    helper.register(new Action("f", HealthStatus.PASS, ran, "e"));
    helper.execute(HealthLevel.DEEP);
    assertTrue(ran.indexOf("c") < ran.indexOf("b") && ran.indexOf("b") < ran.indexOf("a"), ran.toString());
    // d failed: e does not run, nor f which needs e
    assertEquals(List.of("a", "b", "c", "d"), ran.stream().sorted().toList());
    ran.clear();
    assertEquals(Set.of("b", "c"), statuses(helper.execute("b", HealthLevel.BASIC)).keySet());
    assertEquals(List.of(), helper.execute("none", HealthLevel.BASIC));
  }

  private static Map<String, HealthStatus> statuses(List<HealthCheck> checks) {
    return checks.stream().collect(Collectors.toMap(HealthCheck::id, HealthCheck::status, (a, b) -> a, TreeMap::new));
  }

  private record Action(String id, HealthStatus status, List<String> ran, String... deps) implements HealthCheckAction {
    @Override
    public String category() {
      return "test";
    }

    @Override
    public Set<String> dependencies() {
      return Set.of(this.deps);
    }

    @Override
    public HealthCheck execute(HealthLevel level) {
      this.ran.add(this.id);
      return new HealthCheck(this.id, "test", "", level, this.status, "");
    }
  }
}
