/*
 * Reports whether a ClamAV daemon is reachable, as a security health check. fromProperty reads
 * "host:port"; a missing or non-numeric port yields -1, which execute reports as a BASIC failure.
 * Otherwise BASIC passes without any network call, while other levels open a client, ping it and
 * report the daemon's version.
 */
package com.obvavik.base.security;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

public final class ClamAVCheck implements HealthCheckAction {

  private final String host;
  private final int port;

  ClamAVCheck(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public static ClamAVCheck fromProperty(String property) {
    // Without a colon the whole property is taken as the host and the port stays -1.
    int sep = property.indexOf(':');
    if (sep == -1) return new ClamAVCheck(property, -1);
    try {
      return new ClamAVCheck(property.substring(0, sep), Integer.parseInt(property.substring(sep + 1)));
    } catch (NumberFormatException ex) {
      // On a bad port such as "scanner:abc" the host keeps the whole text, but the -1 port makes
      // execute fail anyway.
      return new ClamAVCheck(property, -1);
    }
  }

  @Override
  public String id() {
    return "clamav-ping";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "clamav";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (this.port == -1) return fail(HealthLevel.BASIC, "ClamAV not configured correctly");
    // no need to check in basic as we already know it's configured
    if (level == HealthLevel.BASIC) return pass(HealthLevel.BASIC, "ClamAV ping is not checked for basic health level");
    // Any exception from connecting or reading the version becomes a failed STANDARD result
    // carrying its message.
    try {
      ClamAVClient client = new ClamAVClient(this.host, this.port);
      if (client.isAvailable()) {
        return pass(HealthLevel.STANDARD, "Successfully ClamAV connected to " + this.host + ":" + this.port + ", found ClamAV v" + client.version());
      }
      return fail(HealthLevel.STANDARD, "Unable to ClamAV is not available");

    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Unable to connect to ClamAV: " + ex.getMessage());
    }
  }
}
