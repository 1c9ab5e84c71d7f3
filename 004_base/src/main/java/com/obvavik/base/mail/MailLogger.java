/*
 * Sends mail events to one shared logger named Mail and keeps in-memory bounce statistics.
 * bounce() updates a global total and per-recipient and per-sender counts in static concurrent
 * maps. logBounces() later writes the highest counts of each map as XML.
 */
package com.obvavik.base.mail;

import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/// Facility to log info and error messages.
/// 
public class MailLogger extends XLoggerAdaptor {
  private static final MailLogger SINGLETON = new MailLogger();
  
  /**
   * Each XML report lists at most this many addresses per map.
   */
  private static final int MAX_ADDRESSES = 10;
  
  /// Static variables to keep track of messages that bounce
  private static final Map<String, Integer> bouncesTo = new ConcurrentHashMap<>();
  private static final Map<String, Integer> bouncesFrom = new ConcurrentHashMap<>();

  /**
   * Counts each accepted bounce, even one whose addresses no longer fit in the maps.
   */
  private static final AtomicInteger totalBounces = new AtomicInteger(0);
  
  private MailLogger() {
    super("Mail");
  }
  
  public static MailLogger getInstance() {
    return SINGLETON;
  }
  
  /**
   * A null event is ignored; logError and logWarn do the same.
   */
  public static void logInfo(@Nullable MailEvent event) {
    if (event == null) return;
    SINGLETON.info(event);
  }
  
  public static void logError(@Nullable MailEvent event) {
    if (event == null) return;
    SINGLETON.error(event);
  }

  public static void logWarn(@Nullable MailEvent event) {
    if (event == null) return;
    SINGLETON.warn(event);
  }

  /**
   * Register a bounce.
   * @param from the address the message comes from
   * @param to the address with the issue
   */
  public static void bounce(String from, String to) {
    // An empty sender drops the bounce, so it is not added to the total either.
    if (Strings.isEmpty(from)) return;
    totalBounces.getAndAdd(1);
    Integer count = bouncesTo.get(to);
    if (count != null) {
      bouncesTo.put(to, Integer.valueOf(count.intValue() +1));
    } else if (bouncesTo.size() <= MAX_ADDRESSES + 100) {
      // New addresses are added only while the map holds at most 110 entries, so each map stops
      // growing at 111.
      bouncesTo.put(to, Integer.valueOf(1));
    }
    count = bouncesFrom.get(from);
    if (count != null) {
      bouncesFrom.put(from, Integer.valueOf(count.intValue() +1));
    } else if (bouncesFrom.size() <= MAX_ADDRESSES + 100) {
      bouncesFrom.put(from, Integer.valueOf(1));
    }
  }

  /**
   * Log all the bounces in this logger
   *
   * @param xml The XML Writer to log to
   *
   * @throws IOException Should any IO error occur
   */
  public static void logBounces(XMLWriter xml) throws IOException {
    MailLogger.logBounces(MailLogger.bouncesTo, "to", xml);
    MailLogger.logBounces(MailLogger.bouncesFrom, "from", xml);
  }

  private static void logBounces(Map<String, Integer> bounces, String type, XMLWriter xml) throws IOException {
    // Copies the entries so they can be sorted by count, ascending.
    List<Map.Entry<String, Integer>> list = new ArrayList<>(bounces.entrySet());
    int s = list.size();
    // An empty map writes no bounces element.
    if (s > 0) {
      xml.openElement("bounces");
      xml.attribute("type", type);
      // Both elements carry the same overall total.
      xml.attribute("total", totalBounces.get());
      list.sort(Map.Entry.comparingByValue());
      // Walks back from the highest count: with 15 entries, i runs from 14 down to 5, writing ten.
      for (int i = s-1; i >= 0 && i >= s-MAX_ADDRESSES; i--) {
        Map.Entry<String, Integer> e = list.get(i);
        xml.openElement("bounce");
        xml.attribute("address", e.getKey());
        xml.attribute("count", e.getValue().intValue());
        xml.closeElement();
      }
      xml.closeElement();
    }
  }
}
