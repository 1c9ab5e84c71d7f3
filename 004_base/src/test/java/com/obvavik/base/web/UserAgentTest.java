/*
 * Checks UserAgent parsing of the browser, its type, major version, device type and platform from
 * raw agent strings. It also checks the cache behind fromString, which holds at most ten agents,
 * so an agent pushed out by ten others is parsed again as a new object.
 */
package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * User-agent detection with browscap, and its cache of the ten most recent agents.
 */
class UserAgentTest {

  private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
      + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

  private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X)"
      + " AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1";

  @Test
  void parseBrowserDeviceAndPlatform() {
    UserAgent chrome = UserAgent.parse(CHROME);
    assertEquals("Chrome", chrome.getBrowser());
    assertEquals("Browser", chrome.getBrowserType());
    assertEquals("120", chrome.getBrowserMajorVersion());
    assertEquals("Desktop", chrome.getDeviceType());
    assertEquals("Win10", chrome.getPlatform());
    assertEquals(CHROME, chrome.getRaw());
    UserAgent iphone = UserAgent.parse(IPHONE);
    assertEquals("Safari", iphone.getBrowser());
    assertEquals("Mobile Phone", iphone.getDeviceType());
    assertEquals("iOS", iphone.getPlatform());
  }

  @Test
  void recentAgentsAreCachedTenAtMost() {
    UserAgent first = UserAgent.fromString(CHROME);
    // While the string is cached, the very same object comes back.
    assertSame(first, UserAgent.fromString(CHROME));
    // Ten other strings fill the ten places and push the first agent out.
    for (int i = 0; i < 10; i++) UserAgent.fromString("Agent/" + i);
    assertNotSame(first, UserAgent.fromString(CHROME));
    // The agent parsed anew is a different object with the same parsed content.
    assertEquals("Chrome", UserAgent.fromString(CHROME).getBrowser());
  }

}
