package com.obvavik.common.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * ISO 8601 formats, in the time zone of the server.
 */
public enum ISO8601 {

  /** Date and time with offset, for example {@code 2024-05-31T17:30:00+10:00}. */
  DATETIME("yyyy-MM-dd'T'HH:mm:ssXXX"),

  /** Calendar date, for example {@code 2024-05-31}; parsed as midnight. */
  CALENDAR_DATE("yyyy-MM-dd"),

  /** Time of day, for example {@code 17:30:00}. */
  TIME("HH:mm:ss");

  private final DateTimeFormatter formatter;

  ISO8601(String pattern) {
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  /** @return the time given in milliseconds since the epoch in this format */
  public String format(long epochMillis) {
    return this.formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
  }

  /** @return the time given in milliseconds since the epoch in the format given */
  public static String format(long epochMillis, ISO8601 format) {
    return format.format(epochMillis);
  }

  /**
   * Parses text in this format. A date-time may have fractions of seconds and, if it has no
   * offset, is taken in the server's time zone. A time is taken on the current day.
   *
   * @throws ParseException if the text is not in this format
   */
  public Date parse(String text) throws ParseException {
    try {
      ZoneId zone = ZoneId.systemDefault();
      Instant instant = switch (this) {
        case CALENDAR_DATE -> LocalDate.parse(text).atStartOfDay(zone).toInstant();
        case TIME -> LocalDate.now(zone).atTime(LocalTime.parse(text)).atZone(zone).toInstant();
        case DATETIME -> parseDateTime(text, zone);
      };
      return Date.from(instant);
    } catch (DateTimeException ex) {
      throw new ParseException("Not an ISO 8601 " + name().toLowerCase().replace('_', ' ') + ": " + text, 0);
    }
  }

  private static Instant parseDateTime(String text, ZoneId zone) {
    try {
      return OffsetDateTime.parse(text).toInstant();
    } catch (DateTimeException ex) {
      return LocalDateTime.parse(text).atZone(zone).toInstant();
    }
  }

  /** @return whether the text can be parsed in this format */
  public boolean isParsable(String text) {
    try {
      parse(text);
      return true;
    } catch (ParseException ex) {
      return false;
    }
  }
}
