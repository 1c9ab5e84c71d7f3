package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.Unavailable;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The project's adaptor between the Berlioz host and the generators.
 *
 * <p>Each request gets its own database connection and transaction. The group, URI and member
 * come from the request parameters "group" (ID or name), "uri" (ID) and "member" (ID or
 * username); without a "member" parameter, the member is the one logged in or the one of the
 * request's access token.
 *
 * <p>When the request asks for JSON (see {@link WebUtilities#toOutputType}), the universal writer
 * writes JSON and is left in the request attribute {@value #JSON_ATTRIBUTE} for the host to send.
 *
 * <p>The host must close the {@link AutoCloseable} stored in the request attribute
 * {@value #FINISH_ATTRIBUTE} once the generator has run: it commits the transaction (or rolls it
 * back when the attribute "javax.servlet.error.exception" is set), closes the database and logs
 * the access with the status of the HTTP response.
 */
public final class DefaultBerliozAdaptor implements BerliozAdaptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBerliozAdaptor.class);

  /**
   * The request attribute holding what ends the request.
   */
  public static final String FINISH_ATTRIBUTE = "com.obvavik.base.generator.spi.finish";

  /**
   * The request attribute from which the host takes the JSON to answer with.
   */
  public static final String JSON_ATTRIBUTE = "org.obvavik.berlioz.json";

  /**
   * The request made by this adaptor (an adaptor serves one request).
   */
  private @Nullable Request current = null;

  @Override
  public GeneratorRequest toRequest(ContentRequest req) throws BerliozException {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      throw new BerliozException("Unable to open database: " + ex.getMessage(), ex);
    }
    Request request = new Request(req, db);
    // Kept so that toResponse can reach the request; if toResponse runs without a prior toRequest,
    // the response gets a null request and writes XML.
    this.current = request;
    // The finish object is stored before the transaction begins and the objects are loaded, so
    // that if loading throws, the host can still close it and the database gets closed.
    request.getHttpServletRequest().setAttribute(FINISH_ATTRIBUTE, new Finish(request));
    try {
      request.getTransaction().begin();
      request.setGroup(findGroup(db, req.getParameter("group")));
      request.setURI(findURI(db, req.getParameter("uri")));
      String member = req.getParameter("member");
      // A "member" parameter that is present but empty gives no member at all; it does not fall
      // back to the authenticated one.
      request.setMember(member != null ? findMember(db, member) : request.getAuthenticatedMember());
    } catch (DatabaseException ex) {
      throw new BerliozException("Unable to load the objects of the request: " + ex.getMessage(), ex);
    }
    return request;
  }

  @Override
  public GeneratorResponse toResponse(XMLWriter xml) {
    return new Response(xml, this.current);
  }

  /**
   * Runs the permission check of generators that are a {@link SingleCheck}; other generators are
   * refused, except {@link Unavailable}, which only reports its error.
   */
  @Override
  public boolean hasPermission(Generator generator, GeneratorRequest req) throws DatabaseException {
    // Checked first, so an unavailable generator can always report its error, even without a
    // permission check.
    if (generator instanceof Unavailable) return true;
    if (!(generator instanceof SingleCheck single)) {
      LOGGER.warn("Generator {} has no permission check, access refused", generator.getClass().getName());
      return false;
    }
    PermissionCheck check = single.getPermissionCheck(req);
    boolean allowed;
    if (req instanceof Request request) {
      // Only requests made here record the access permission, which the finish object passes to
      // the access log.
      allowed = PermissionManager.check(request.http, request.req.getHttpResponse(), req.getDatabase(), new Permissions(), check, false);
      request.permission = PermissionManager.getAccessPermission(check);
    } else {
      allowed = PermissionManager.check(req.getHttpServletRequest(), req.getDatabase(), new Permissions(), check);
    }
    return allowed;
  }

  private static @Nullable Group findGroup(Database db, @Nullable String group) throws QueryFailedException {
    // An empty or missing group gives null; a value made only of digits is taken as an ID,
    // anything else as a name.
    if (group == null || group.isEmpty()) return null;
    Long id = toId(group);
    return id != null ? DatabaseQuery.getGroupById(db, id) : DatabaseQuery.getGroupByName(db, group);
  }

  private static @Nullable URI findURI(Database db, @Nullable String uri) throws QueryFailedException {
    // URIs are found by ID only: a missing or non-numeric value gives null without a query.
    Long id = uri == null ? null : toId(uri);
    return id != null ? DatabaseQuery.getURIById(db, id) : null;
  }

  private static @Nullable Member findMember(Database db, String member) throws QueryFailedException {
    if (member.isEmpty()) return null;
    Long id = toId(member);
    return id != null ? DatabaseQuery.getMemberById(db, id) : DatabaseQuery.getMemberByUsername(db, member);
  }

  /**
   * @return the ID if the value is a number; <code>null</code> otherwise
   */
  private static @Nullable Long toId(String value) {
    // A digit string too long for a long, such as twenty nines, fails in valueOf and also gives
    // null, so the caller looks it up as a name.
    if (!Strings.isDigits(value)) return null;
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * A generator request backed by the Berlioz request.
   */
  private static final class Request extends GeneratorRequestBase {

    private final ContentRequest req;

    private final HttpServletRequest http;

    /**
     * Taken when the request is built, after the database is open; the finish object passes it to
     * the access log.
     */
    private final long start = System.currentTimeMillis();

    private AccessEvent.Permission permission = AccessEvent.Permission.PUBLIC;

    private @Nullable Member authenticated = null;

    /**
     * Makes the token load at most once per request, even when it fails and leaves no member.
     */
    private boolean tokenChecked = false;

    private byte @Nullable [] data = null;

    private boolean dataRead = false;

    Request(ContentRequest req, Database db) {
      this.req = req;
      this.http = req.getHttpRequest();
      putParameters(req.getParameters());
      setHostname(this.http.getServerName());
      setDatabase(db);
      setTransaction(new Transaction(db));
    }

    @Override
    public HttpServletRequest getHttpServletRequest() {
      return this.http;
    }

    /**
     * The member logged in the session, or authenticated with an access token (Bearer); the
     * token is checked by the permission check's own authentication, run once before the check.
     */
    @Override
    public @Nullable Member getAuthenticatedMember() {
      // Only a found member is cached; with no member, the attribute and session are read again on
      // each call.
      if (this.authenticated == null) {
        // The "ps-memberid" attribute wins over the session, and the session over the token.
        Object id = this.http.getAttribute("ps-memberid");
        HttpSession session = this.http.getSession(false);
        if (id == null && session != null) id = SecurityUtils.getSessionMemberId(session);
        if (id == null && !this.tokenChecked && "Bearer".equals(HTTP.getAuthScheme(this.http.getHeader("Authorization")))) {
          this.tokenChecked = true;
          Permissions token = new Permissions();
          token.setRequest(this.http);
          token.setResponse(this.req.getHttpResponse());
          try {
            token.loadPermissions(getDatabase());
            id = token.getMemberId();
          } catch (PermissionException ex) {
            LOGGER.error("Unable to authenticate the access token", ex);
          }
        }
        // Only a Long ID loads a member; an ID of any other type is ignored.
        if (id instanceof Long memberId) {
          try {
            this.authenticated = DatabaseQuery.getMemberById(getDatabase(), memberId);
          } catch (QueryFailedException ex) {
            LOGGER.error("Unable to load the authenticated member {}", memberId, ex);
          }
        }
      }
      return this.authenticated;
    }

    @Override
    public @Nullable String getContent() throws IOException {
      byte[] bytes = getData();
      if (bytes == null) return null;
      String encoding = this.http.getCharacterEncoding();
      // An unknown encoding name makes Charset.forName throw; without one, UTF-8 is used.
      return new String(bytes, encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
    }

    @Override
    public @Nullable String getHeader(String name) {
      return this.http.getHeader(name);
    }

    /**
     * The request body, read once, uncompressed when its Content-Encoding is gzip or deflate.
     */
    @Override
    public byte @Nullable [] getData() throws IOException {
      // The flag is set before reading, so a read that fails is not retried and later calls return
      // null.
      if (!this.dataRead) {
        this.dataRead = true;
        String encoding = this.http.getHeader("Content-Encoding");
        InputStream in = this.http.getInputStream();
        if ("gzip".equalsIgnoreCase(encoding)) in = new GZIPInputStream(in);
        else if ("deflate".equalsIgnoreCase(encoding)) in = new InflaterInputStream(in);
        byte[] bytes = in.readAllBytes();
        // An empty body gives null, like a missing one.
        this.data = bytes.length > 0 ? bytes : null;
      }
      return this.data;
    }

    @Override
    public OutputType getOutputType() {
      return WebUtilities.toOutputType(this.http);
    }
  }

  /**
   * A generator response writing to the XML writer of the host.
   */
  private static final class Response extends GeneratorResponseBase {

    private final XMLWriter xml;

    private final @Nullable Request request;

    private @Nullable UniversalPrinter printer = null;

    Response(XMLWriter xml, @Nullable Request request) {
      this.xml = xml;
      this.request = request;
    }

    @Override
    public XMLWriter getXMLWriter() {
      return this.xml;
    }

    @Override
    public UniversalPrinter getUniversalWriter() {
      // The printer is made once; the JSON one is also left in the request attribute for the host
      // to send.
      if (this.printer == null) {
        if (this.request != null && this.request.getOutputType() == OutputType.JSON) {
          this.printer = UniversalPrinter.newWriter(OutputType.JSON);
          this.request.http.setAttribute(JSON_ATTRIBUTE, this.printer);
        } else {
          this.printer = new UniversalPrinter(new XMLOutputPrinter(this.xml));
        }
      }
      return this.printer;
    }

    /**
     * A writer copying raw XML to the XML writer.
     */
    @Deprecated
    @Override
    public PrintWriter getPrinter() {
      return new PrintWriter(new Writer() {
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
          // The text goes to the XML writer as is, not escaped.
          Response.this.xml.writeXML(new String(cbuf, off, len));
        }

        @Override
        public void flush() throws IOException {
          Response.this.xml.flush();
        }

        @Override
        public void close() {
          // the XML writer belongs to the host
        }
      });
    }
  }

  /**
   * Ends a request: commits or rolls back, closes the database and logs the access.
   */
  private static final class Finish implements AutoCloseable {

    private final Request request;

    private boolean done = false;

    Finish(Request request) {
      this.request = request;
    }

    @Override
    public synchronized void close() {
      // Synchronized with this flag, so a second close does nothing: the transaction ends once and
      // the access is logged once.
      if (this.done) return;
      this.done = true;
      HttpServletRequest http = this.request.http;
      Transaction tr = this.request.getTransaction();
      try {
        // Any error recorded by the servlet container aborts the changes of the whole request.
        if (http.getAttribute("javax.servlet.error.exception") == null) tr.commit();
        else tr.abort();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Unable to commit the changes of {}", this.request.req.getPath(), ex);
        // A failed commit is aborted so that the transaction does not stay open.
        tr.abort();
      } finally {
        // In finally, so that whatever happens to the transaction, the database is closed and the
        // access logged.
        this.request.getDatabase().close();
        HttpServletResponse res = this.request.req.getHttpResponse();
        Group group = this.request.getGroup();
        // The status is read at close time, so the host must close this after the response status
        // is set.
        WebUtilities.logAccess(http, res.getStatus(), this.request.req.getPath(), this.request.start,
            this.request.permission, group == null ? null : group.getId(), group == null ? null : group.getName(),
            this.request.getURI());
        // Clears the user that this thread put in the logging context, so that it does not carry
        // over to the next request handled by the same thread.
        MDC.remove(SecurityLog.USER);
      }
    }
  }

}
