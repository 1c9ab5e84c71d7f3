package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores the configuration for custom member details.
 *
 *
 */
public final class MemberDetailsConfig implements XMLWritable {

  /**
   * For logging
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDetailsConfig.class);

  /**
   * Maximum number of fields allowed
   */
  public static final int MAX_FIELDS_COUNT = 15;

  /**
   * The levels of visibility.
   */
  public enum Visibility {
    /**
     * Declaration order is significant: isVisibleTo compares ordinals, so MANAGER sees every field
     * and GROUP only GROUP fields.
     */
    GROUP, MEMBER, MANAGER;

    @Override
    public String toString() {
      // Lower-case names match the XML attribute values that toVisibility parses.
      return name().toLowerCase();
    }
  }

  /**
   * Flags whether the profile fields are shared across groups.
   *
   * <p>Shared member details for Single Sign On.
   */
  private boolean shared = false;

  /**
   * Array to store all non-null fields (ordered by position)
   */
  private final @Nullable FieldConfig[] fields = new FieldConfig[MAX_FIELDS_COUNT];

  // Accesors
  // -----------------------------------------------------------------------------------------

  /**
   * Returns the configuration for the specified field.
   *
   * @param p The custom field position [1 .. 15]
   *
   * @return The Field to get.
   */
  public @Nullable FieldConfig getFieldConfig(int p) {
    // Positions are 1-based, so p must be 1 to 15; 0 or 16 throws ArrayIndexOutOfBoundsException.
    return this.fields[p - 1];
  }

  /**
   * @return Whether the profile fields are shared across groups.
   */
  public boolean isShared() {
    return this.shared;
  }

  /**
   * @param p The field position [1 .. 15].
   *
   * @return <code>true</code> if the field is defined;<br><code>false</code> otherwise.
   */
  public boolean isDefined(int p) {
    return this.fields[p - 1] != null;
  }

  /**
   * @param p The field position [1 .. 15].
   *
   * @return <code>true</code> if the field is defined and editable;<br><code>false</code> otherwise.
   */
  public boolean isEditable(int p) {
    FieldConfig field = this.fields[p - 1];
    return field != null && field.isEditable();
  }

  /**
   * Returns true if the custom field is visible based on the visibility..
   *
   * @param p          the field position [1 .. 15].
   * @param visibility the visibility level of the user
   *
   * @return <code>true</code> if the field is defined and visible at the given visibility level.
   */
  public boolean isVisibleTo(int p, @Nullable Visibility visibility) {
    if (visibility == null) return false;
    FieldConfig field = this.fields[p - 1];
    return field != null && field.isVisibleTo(visibility);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("member-details", true);
    xml.attribute("shared", Boolean.toString(this.shared));
    // Slots are visited in position order, so output is sorted by position and empty slots are
    // skipped.
    for (FieldConfig field : this.fields) {
      if (field != null) {
        field.toXML(xml);
      }
    }
    xml.closeElement();
  }

  /**
   * Write the specified field to XML.
   *
   * @param xml   The XML writer to use.
   * @param p     The position of the field to write to XML.
   * @param value The value of the field.
   *
   * @throws IOException Should any IO exception occur while writing to XML.
   */
  public void toXML(XMLWriter xml, int p, String value) throws IOException {
    FieldConfig field = this.fields[p - 1];
    if (field != null) {
      field.toXML(xml, value);
    }
  }

  // Static methods --------------------------------------------------------------------------

  /**
   * Parse the configuration of the member details
   *
   * @param file The file to parse
   *
   * @return The configuration.
   *
   * @throws FoundationException If the file could not be parsed.
   */
  public static MemberDetailsConfig parse(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    LOGGER.debug("Parsing XML {}", file.getPath());
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      // The handler matches on qName, which needs a parser that is not namespace aware.
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      Handler handler = new Handler(config);
      parser.parse(file, handler);
    } catch (ParserConfigurationException | IOException | SAXException ex) {
      throw new FoundationException("Unable to parse member details configuration", ex);
    }
    return config;
  }

  /**
   * Old legacy property files.
   *
   * @param file The file to load
   *
   * @return The configuration.
   *
   * @throws FoundationException If the file could not be loaded or contains an invalid number.
   */
  public static MemberDetailsConfig loadProperties(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    Properties properties = new Properties();
    LOGGER.debug("Parsing properties {}", file.getPath());
    // load the properties and create the config
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
      // Anything but the exact string "true", including "TRUE" or a missing key, makes the details
      // unshared.
      config.shared = "true".equals(properties.getProperty("shared"));
      // The four counts take consecutive positions in order listed, writable, readonly, hidden;
      // for example listed=2, writable=1 gives fields 1 and 2 as GROUP and field 3 as MEMBER.
      int p = 0;
      int listed = Integer.parseInt(properties.getProperty("listed", "0"));
      for (int i = 0; i < listed; i++) {
        // Counts adding up to more than 15 make the FieldConfig constructor throw
        // IllegalArgumentException, which is not caught here.
        FieldConfig field = new FieldConfig(++p);
        field.setEditable(true);
        field.setVisibility(Visibility.GROUP);
        config.fields[field.position() - 1] = field;
      }
      int writable = Integer.parseInt(properties.getProperty("writable", "0"));
      for (int i = 0; i < writable; i++) {
        FieldConfig field = new FieldConfig(++p);
        field.setEditable(true);
        field.setVisibility(Visibility.MEMBER);
        config.fields[field.position() - 1] = field;
      }
      int readonly = Integer.parseInt(properties.getProperty("readonly", "0"));
      for (int i = 0; i < readonly; i++) {
        FieldConfig field = new FieldConfig(++p);
        field.setVisibility(Visibility.MEMBER);
        config.fields[field.position() - 1] = field;
      }
      int hidden = Integer.parseInt(properties.getProperty("hidden", "0"));
      for (int i = 0; i < hidden; i++) {
        FieldConfig field = new FieldConfig(++p);
        field.setVisibility(Visibility.MANAGER);
        config.fields[field.position() - 1] = field;
      }
    } catch (NumberFormatException | IOException ex) {
      throw new FoundationException("Unable to load properties file", ex);
    }
    return config;
  }

  /**
   * Configuration for a field.
   *
   */
  public static final class FieldConfig implements XMLWritable {

    /**
     * Field position.
     */
    private final int p;

    /**
     * Field name.
     */
    private final String name;

    /**
     * Field title.
     */
    private @Nullable String title;

    /**
     * Field type.
     */
    private @Nullable String type;

    /**
     * Flags whether the field is editable
     */
    private boolean editable = false;

    /**
     * The visibility of the field
     */
    private Visibility visibility = Visibility.MANAGER;

    FieldConfig(int p) {
      this(p, null);
    }

    FieldConfig(int p, @Nullable String name) throws IllegalArgumentException {
      // Positions outside 1 to 15 are rejected here, so the p - 1 array index always fits. The
      // message text says the opposite of the check.
      if (p < 1 || p > MAX_FIELDS_COUNT)
        throw new IllegalArgumentException("field position must be less than 1 or greater than "+MAX_FIELDS_COUNT);
      this.p = p;
      // Without a name, the field is called "field" plus its position, for example "field3".
      this.name = name != null ? name : "field"+p;
    }

    public String name() {
      return this.name;
    }

    public int position() {
      return this.p;
    }

    public boolean isEditable() {
      return this.editable;
    }

    public Visibility getVisibility() {
      return this.visibility;
    }

    /**
     * @param visibility The visibility to test the field against
     *
     * @return <code>true</code> if the field is visible with the given visibility;<br><code>false</code> otherwise.
     */
    public boolean isVisibleTo(Visibility visibility) {
      // A field is visible at its own level and every later level, for example a MEMBER field is
      // visible to MEMBER and MANAGER but not GROUP.
      return visibility.ordinal() >= this.visibility.ordinal();
    }

    public @Nullable String getTitle() {
      return this.title;
    }

    public @Nullable String getType() {
      return this.type;
    }

    protected void setEditable(boolean editable) {
      this.editable = editable;
    }

    protected void setVisibility(Visibility visibility) {
      this.visibility = visibility;
    }

    protected void setTitle(String title) {
      this.title = title;
    }

    protected void setType(String type) {
      this.type = type;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this.p);
      xml.attribute("name", this.name);
      xml.attribute("editable", Boolean.toString(this.editable));
      xml.attribute("visibility", this.visibility.toString());
      if (this.title != null) {
        xml.attribute("title", this.title);
      }
      if (this.type != null) {
        xml.attribute("type", this.type);
      }
      xml.closeElement();
    }

    /**
     * Output this field with values to XML.
     *
     * @param xml   The XML writer to use.
     * @param value The value to write, if any.
     *
     * @throws IOException Should any IO exception occur while writing to XML.
     */
    public void toXML(XMLWriter xml, @Nullable String value) throws IOException {
      // Visibility is left out of this output, unlike the configuration form above.
      xml.openElement("field");
      xml.attribute("position", this.p);
      xml.attribute("name", this.name);
      xml.attribute("editable", Boolean.toString(this.editable));
      if (this.title != null) {
        xml.attribute("title", this.title);
      }
      if (this.type != null) {
        xml.attribute("type", this.type);
      }
      if (value != null) {
        xml.writeText(value);
      }
      xml.closeElement();
    }
  }

  /**
   * SAX handler to parse the XML for the {@link XMLReader}.
   *
   * <p>Requires that the parser is not namespace aware.
   *
   * <p>The DTD of the XML is:
   *
   * <pre>
   * &lt;!ELEMENT member-details (field)+ &gt;
   * &lt;!ATTLIST member-details
   *   shared (true|false) "false"
   * &gt;
   *
   * &lt;!ELEMENT field EMPTY &gt;
   * &lt;!ATTLIST field
   *   position CDATA #REQUIRED
   *   visibility (group|member|manager) #REQUIRED
   *   editable (true|false) "false"
   *   name CDATA #IMPLIED
   *   title CDATA #IMPLIED
   *   type CDATA #IMPLIED
   * &gt;
   * </pre>
   *
   *
   */
  private static class Handler extends DefaultHandler {

    /**
     * The result is stored in the config object.
     */
    private final MemberDetailsConfig config;

    /**
     * Creates a new adapter for this SAX handler.
     *
     * @param config The object to store the config.
     */
    protected Handler(MemberDetailsConfig config) {
      this.config = config;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("field".equals(qName)) {
        // Get the field position
        int p = toPosition(attributes.getValue("position"));
        // Fields with a missing, non-numeric or out-of-range position are skipped after a warning
        // from toPosition.
        if (p > 0) {
          String name = toName(attributes.getValue("name"), p);

          // Set the field
          FieldConfig field = new FieldConfig(p, name);

          // Get the title
          String title = attributes.getValue("title");
          if (title != null && !title.isEmpty()) {
            field.setTitle(title);
          }

          // Get the type
          String type = attributes.getValue("type");
          if (type != null && !type.isEmpty()) {
            field.setType(type);
          }

          // Set if the field is editable
          boolean editable = toBoolean(attributes.getValue("editable"));
          field.setEditable(editable);

          // Set the visibility of the field
          Visibility visibility = toVisibility(attributes.getValue("visibility"));
          // A missing or invalid visibility keeps the MANAGER default, the most restrictive level.
          if (visibility != null) {
            field.setVisibility(visibility);
          }

          // Warn if field is already defined
          if (this.config.fields[p-1] != null) {
            LOGGER.warn("Field was {} was defined twice", p);
          }

          // Save the field if valid
          this.config.fields[p-1] = field;
        }

      } else if ("member-details".equals(qName)) {
        // Only the exact value "true" makes the details shared; a missing attribute means false.
        this.config.shared = "true".equals(attributes.getValue("shared"));
      }
    }

    // Utility methods
    // -----------------------------------------------------------------------

    /**
     * Return the position reported by the value as an <code>int</code> [1 .. 15].
     *
     * <p>Will return <code>-1</code> if not a valid integer
     *
     * @param position The position as a string
     *
     * @return The position as int
     */
    private static int toPosition(String position) {
      int p = -1;
      try {
        // A null position throws NumberFormatException, a subclass of IllegalArgumentException, so
        // it is caught and -1 is returned.
        p = Integer.parseInt(position);
        if (p < 1 || p > MAX_FIELDS_COUNT) {
          LOGGER.warn("Field position out of range: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
          p = -1;
        }
      } catch (IllegalArgumentException ex) {
        LOGGER.warn("Unable to parse position of field: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
      }
      return p;
    }

    /**
     * Return the name of the field if it is a valid name.
     *
     * @param value    The name of the field
     * @param position The position of the field
     *
     * @return The name if it is a non-empty word;<br><code>null</code> otherwise.
     */
    private static @Nullable String toName(@Nullable String value, int position) {
      String name = null;
      if (value != null) {
        if (value.isEmpty()) {
          LOGGER.warn("The name of field #{} is an empty string", position);
        } else if (!value.matches("\\w+")) {
          LOGGER.warn("The name of field #{} is invalid: '{}'", position, value);
        } else {
          name = value;
        }
      }
      return name;
    }

    /**
     * Return true if the string is "true", false otherwise.
     *
     * @param value The value to test
     *
     * @return <code>true</code> if the string is "true";<br><code>false</code> otherwise.
     */
    private static boolean toBoolean(@Nullable String value) {
      if (value == null) return false;
      boolean yes = "true".equals(value);
      // Any value other than "true" counts as false; values other than "false" are also logged.
      if (!yes && !"false".equals(value)) {
        LOGGER.warn("Invalid boolean value '{}' expected 'true' or 'false'", value);
      }
      return yes;
    }

    /**
     * Return the visibility encoded in the string.
     *
     * @param value The value to test
     *
     * @return The visibility encoded in the string or <code>null</code> if it is not a valid visibility.
     */
    private static @Nullable Visibility toVisibility(@Nullable String value) {
      if (value == null) return null;
      // Matching ignores case, so "Group" and "GROUP" both give GROUP.
      String upper = value.toUpperCase();
      for (Visibility v : Visibility.values()) {
        if (v.name().equals(upper)) return v;
      }
      LOGGER.warn("Invalid visibility value '{}' expected 'group', 'member' or 'manager'", value);
      return null;
    }
  }
}
