package com.obvavik.base.performance;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Utils to add/access performance times in a HttpServletRequest
 *
 */
public final class PerformanceUtils {

  /**
   * Reserved key to use to store performance times in a HttpServletRequest
   */
  private static final String PERFORMANCE_ATTRIBUTE = "com.obvavik.performance";

  /**
   * Reserved key to use to store the page start time in a HttpServletRequest
   */
  private static final String START_TIME_ATTRIBUTE = "com.obvavik.performance.starttime";

  /**
   * Reserved key to use to store the name of the current data process in a HttpServletRequest.
   */
  private static final String DATA_PROCESS_NAME_ATTRIBUTE = "com.obvavik.performance.dataprocessname";

  /**
   * Avoid instantiation of utility class
   */
  private PerformanceUtils() {
  }

  /**
   * Return a map of performance times from a given http request.
   * Return an empty map if does not exist yet.
   * <p>
   * A newly created map is stored in the request so that later calls return the same map.
   *
   * @param req http servlet request
   * @return the map of performance times
   */
  public static Map<String, Long> getPerformanceTimes(HttpServletRequest req) {
    // Fails fast with a NullPointerException so a missing request is reported here rather than as
    // a failure in getAttribute.
    checkHasRequest(req);
    // The cast is unchecked: whatever object is stored under this key is assumed to be a map of
    // names to times.
    Map<String, Long> times = (Map<String, Long>) req.getAttribute(PERFORMANCE_ATTRIBUTE);
    if (times == null) {
      times = new HashMap<>();
      // Storing the new map straight away means the request only ever holds one map, so later
      // calls and puts land in the same instance.
      req.setAttribute(PERFORMANCE_ATTRIBUTE, times);
    }
    return times;
  }

  /**
   * Add a new time to a given http request.
   * Resolve key clashes such that "data", "data2", "data3" would give a list of three unique times.
   *
   * @param id   the id for the time to save
   * @param time the value to save
   * @param req  http servlet request
   */
  public static void setPerformanceTime(String id, long time, HttpServletRequest req) {
    // Get a unique key to use in the performance time map
    // --------------------------------------------------------------------------------------------
    Map<String, Long> performanceTimes = getPerformanceTimes(req);
    // Clashing ids get a numeric suffix starting at 2, so with "data" and "data2" already present
    // the new time is saved as "data3".
    if (performanceTimes.containsKey(id)) {
      int i = 2;
      while (performanceTimes.containsKey(id + i)) {
        i++;
      }
      id = id + i;
    }
    // This fetches the same map again, since getPerformanceTimes returns the stored instance once
    // it exists.
    getPerformanceTimes(req).put(id, time);
  }

  /**
   * Register the time at which the page started to be processed. Useful to then get the time spent on the page.
   *
   * @param req http servlet request
   */
  public static void setStartTime(HttpServletRequest req) {
    checkHasRequest(req);
    // Stores wall-clock milliseconds, so it should only be compared with other
    // System.currentTimeMillis values.
    req.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
  }

  /**
   * @param req http servlet request
   * @return the name of the current data process.
   */
  public static @Nullable String getDataProcessName(HttpServletRequest req) {
    checkHasRequest(req);
    return (String) req.getAttribute(DATA_PROCESS_NAME_ATTRIBUTE);
  }

  /**
   * Set a performance time in the HTTP request. The given key will be concatenated with the data process name.
   *
   * @param req  http servlet request
   * @param key  the id for the time to save
   * @param time the value to save
   */
  public static void setDataProcessPerformanceTime(HttpServletRequest req, String key, long time) {
    String dataProcessName = getDataProcessName(req);
    if (dataProcessName == null) {
      // Without a current data process name the time is dropped silently instead of being stored
      // under a bare key.
      return;
    }
    // The key is the process name, a space, then the given key; for "search" and "query" it is
    // "search query", and it still goes through the clash renaming.
    setPerformanceTime(dataProcessName + " " + key, time, req);
  }

  private static void checkHasRequest(HttpServletRequest req) {
    Objects.requireNonNull(req, "Request object cannot be null");
  }
}
