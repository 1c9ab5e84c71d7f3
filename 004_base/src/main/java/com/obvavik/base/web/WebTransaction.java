package com.obvavik.base.web;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Defines a transaction made by a client to a web service, where objects can be
 * stored during an interaction.
 *
 * <p>Objects stored in a transaction are valid for the duration of an client
 * interaction with the server. Objects stored in a transaction expire when an
 * expiry time was set, as well as after calling the <code>close</code> method.
 *
 * <p>A transaction is managed in a session. A session identifies a client interaction.
 *
 * <p>A single session can manage multiple transactions.
 */
public final class WebTransaction {

  /**
   * Prefix assigned to the web transaction.
   */
  private static final String SESSION_PREFIX = "weborganic";

  /**
   * Name of this transaction.
   */
  private final String name;

  /**
   * Session managing this transaction.
   */
  private final HttpSession session;

  /**
   * Date when the transaction expires.
   */
  private @Nullable Date expires;

  /**
   * Objects saved in this transaction.
   */
  private Map<String, Object> objects;

  /**
   * Creates a set of objects associated under an ID assigned to this session
   * and store it in the session.
   *
   * <p>Setting the <code>create</code> property to <code>true</code> will create
   * a new transaction even if one with the same name already exists.
   *
   * <p>The transaction may still expire if it already exists and the 'expires' timestamp
   * in its session is set.
   *
   * @param session The Session in which information should be stored.
   * @param name    The name of this transaction.
   * @param create  Whether to create a new transaction.
   */
  public WebTransaction(HttpSession session, String name, boolean create) {
    this.session = session;
    this.name = name;
    this.expires = null;

    // if create is false, then reuse the existing transaction
    if (!create) {
      // try to read the value.
      this.objects = (Map<String, Object>)session.getAttribute(toAttributeName(name, false));
      // This is the "name.expires" attribute, kept separately from the objects map.
      this.expires = (Date)    session.getAttribute(toAttributeName(name, true));
    }

    // need to create an object
    if (this.objects == null || (this.expires != null && this.expires.before(new Date()))) {
      this.objects = new Hashtable<>();
      // Any stale expiry date left in the session is removed; the timed constructor sets a new one.
      this.expires = null;
      session.removeAttribute(toAttributeName(this.name, true));
      // This is the same attribute name as toAttributeName(name, false).
      session.setAttribute(SESSION_PREFIX + "." + this.name, this.objects);
    }
  }

  /**
   * Creates a new transaction that is valid only for a specified time.
   *
   * <p><b>Note</b>: When an transaction already exists with a <code>create</code>
   * parameter set to <code>false</code>, the existing transaction takes precedence
   * over creating a new one, and the <code>seconds</code> parameter is ignored if
   * it already has an expiry date.
   *
   * @param session The Session in which information should be stored.
   * @param name    The name of this transaction.
   * @param create  Whether to create a new transaction.
   * @param seconds The number of seconds the transaction should last.
   */
  public WebTransaction(HttpSession session, String name, boolean create, int seconds) {
    this(session, name, create);
    // create the expiry date for the first time
    if (this.expires == null) {
      long ms = 1000L;
      // For example, 30 seconds gives now plus 30000 ms; the long factor keeps the product from
      // overflowing int.
      this.expires = new Date(new Date().getTime() + (seconds * ms));
      session.setAttribute(toAttributeName(this.name, true), this.expires);
    }
  }

  /**
   * Adds an object to the transaction.
   *
   * @param name   The name (or key) of the object.
   * @param o      A generic object.
   */
  public void add(String name, @Nullable Object o) {
    // Null values are silently ignored, since a Hashtable cannot store them.
    if (o != null)
      this.objects.put(name, o);
  }

  /**
   * Removes this object when it's no longer used.
   */
  public void close() {
    // This only clears the session attributes; this instance keeps its map, so later get and add
    // calls still work on it.
    this.session.removeAttribute(toAttributeName(this.name, false));
    this.session.removeAttribute(toAttributeName(this.name, true));
  }

  /**
   * Returns the object stored under the specified name.
   *
   * @param name The name of the object.
   *
   * @return The object stored under the specified name.
   */
  public @Nullable Object get(String name) {
    return this.objects.get(name);
  }

  /**
   * Returns the name of the transaction.
   *
   * @return the name of the transaction.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Return all objects stored in the transaction.
   * @return The map of objects.
   */
  public Map<String, Object> getObjects() {
    // The live map is returned, so changes made to it change the transaction.
    return this.objects;
  }

  /**
   * Removes a specfic object from the transaction.
   * @param name The name of the object to remove.
   */
  public void remove(String name) {
    this.objects.remove(name);
  }

  /**
   * Returns the attribute name used to store the transaction objects or its expiry date in the session.
   */
  private static String toAttributeName(String name, boolean expires) {
    // For example, "cart" gives "weborganic.cart" for the objects and "weborganic.cart.expires"
    // for the expiry date.
    return SESSION_PREFIX + "." + name + (expires? ".expires" : "");
  }
}
