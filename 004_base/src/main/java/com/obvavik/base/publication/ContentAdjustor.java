/*
 * Copies a stream of PSML SAX events to an XML writer, changing attributes and text on the way so
 * that a document fits the publication it is exported with. In startElement, each adjust method
 * fills a map of replacement attribute values, and the element is then written with those values
 * merged in. characters drops text while replacement content is pending, and endElement writes
 * that content before closing the element. Fragment, index, heading and transclusion-level state
 * is carried across events, so the setters must be called before parsing starts. Adjustments are
 * skipped inside media fragments and on whichever side of a diff element the diff flag excludes.
 */
package com.obvavik.base.publication;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.util.ExportUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.psml.xml.XMLStrings;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler so it can be given straight to a SAX parser; events it does not override
 * are ignored and are not copied to the output.
 */
public class ContentAdjustor extends DefaultHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentAdjustor.class);

    /**
     * When null, no numbering, level or document-attribute changes are made. Template xrefs can
     * still be resolved through another publication's TOC.
     */
    private final @Nullable NumberedTOC toc;

    /**
     * Gives the heading and para level rules; it is read only from the adjust methods that run
     * when a TOC is present.
     */
    private final PublicationConfig pubConfig;

    /**
     * When null, placeholder elements keep their own text and resolvePlaceholders returns headings
     * unchanged.
     */
    private @Nullable Map<String, String> pubMetadata = null;

    /**
     * Key for numbering lookups, and compared with xref uriid attributes to decide whether this
     * document's position applies.
     */
    private final long uriid;

    private final String publicationid;

    private final int position;

    /**
     * Selects getTranscludedPrefix instead of getPrefix when numbering headings and paras.
     */
    private final boolean transcluded;

    /**
     * When true, only content inside diff elements is adjusted; when false, only content outside
     * them.
     */
    private final boolean diff;

    private @Nullable UserDetails userDetails;

    private Database db;

    private final XMLWriter output;

    private boolean interpublicationXrefs = true;

    /**
     * Passed unchanged to ExportUtils.relativiseFullPath.
     */
    private int independent = 0;

    private @Nullable String context = null;

    /**
     * A non-null value turns on path relativisation in startElement.
     */
    private @Nullable String parentFolder = null;

    private @Nullable String groupRoot = null;

    /**
     * Id of the outermost fragment being read. It is set only outside transclusions and reset to
     * null when that fragment closes.
     */
    private @Nullable String currentFragment = null;

    /**
     * 1-based position of the next heading or para within the current fragment, used as the item
     * index for numbering lookups.
     */
    private int currentIndex = 1;

    /**
     * Last heading level seen; paras that are relative to their heading use it as their base
     * level. Starts at 0 so paras before any heading use their fragment level as a base.
     */
    private int currentHeadingIndex = 0;

    /** Any content to be replaced for placeholders */
    private @Nullable String currentContent = null;

    /** Used for tracking levels when a transclude type xref is encountered */
    private Deque<Integer> currentXRefLevels = new ArrayDeque<>();

    /** Keep track of when we're in a media fragment */
    private int inMediaFragment = 0;

    /** Keep track of when we're in a diff */
    private boolean inDiff = false;

    /**
     * The Writer is wrapped in a namespace-aware XMLWriter, and all output goes through that
     * wrapper.
     */
    public ContentAdjustor(Writer out, @Nullable NumberedTOC toc, @Nullable PublicationConfig pubconf,
                            long uriid, String publicationid, int position, boolean transclude, boolean diff,
                            @Nullable UserDetails userdetails, Database db) {
        this.publicationid = publicationid;
        this.position = position;
        this.pubConfig = pubconf;
        this.toc = toc;
        this.transcluded = transclude;
        this.diff = diff;
        this.uriid = uriid;
        this.output = new XMLWriterNSImpl(out);
        this.userDetails = userdetails;
        this.db = db;
    }

    /**
     * Write the XML declaration to the output.
     *
     * @throws IOException if writing fails
     */
    public void writeXMLDeclaration() throws IOException {
        output.xmlDecl();
    }

    /**
     * Whether to try to resolve xrefs/reverse xrefs outside of the current publication
     *
     * @param resolve True to resolve, false otherwise
     */
    public void setInterpublicationXrefs(boolean resolve) {
        this.interpublicationXrefs = resolve;
    }

    /**
     * Indicate this document is being exported independently of a publication.
     *
     * @param ind the independent export mode
     */
    public void setIndependent(int ind) {
        this.independent = ind;
    }

    /**
     * @param metadata The publication metadata
     */
    public void setPublicationMetadata(@Nullable Map<String, String> metadata) {
        this.pubMetadata = metadata;
    }

    /**
     * Set the folders used to relativise image and xref paths.
     */
    public void setRelativePaths(String folder, String context, String groupContext) {
        this.parentFolder = folder;
        // Only one trailing slash is removed before a single one is added, so "docs" and "docs/"
        // both become "docs/" once encoded.
        this.context = RuleUtils.urlEncodeFilepath(context.replaceAll("/$", "")) + "/";
        this.groupRoot = RuleUtils.urlEncodeFilepath(groupContext.replaceAll("/$", "")) + "/";
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        // XMLWriter takes the URI first, so the SAX arguments are swapped here.
        output.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Keys are attribute local names. The adjust methods fill it, and the write loop below
        // merges it into the element's attributes.
        final Map<String, String> adjusted = new HashMap<>();

        // Is it a media fragment?
        if ("media-fragment".equals(localName))
          this.inMediaFragment++;
        if (inMediaFragment == 0 && "diff".equals(localName))
            this.inDiff = true;

        // Example: when diff is false, an element inside a diff is skipped; when diff is true,
        // only elements inside a diff are adjusted.
        if (this. inMediaFragment == 0 && ((inDiff && diff) || (!inDiff && !diff))) {

            if (toc != null)
                adjustForPublication(localName, attributes, adjusted);

            // This runs even without a TOC. The resolved title is stored in currentContent and
            // replaces the xref's text.
            if ("xref".equals(localName) && "template".equals(attributes.getValue("display")))
                adjustXref(attributes);

            if (parentFolder != null)
                adjustPaths(localName, attributes, adjusted);

        }

        // If exporting for a publication (not a diff), add publication details to the document element
        if ("document".equals(localName) && this.inMediaFragment == 0 && !diff && toc != null) {
            adjusted.put("level", "processed");
            adjusted.put("publicationid", this.publicationid);
            adjusted.put("position", Integer.toString(this.position));
        }

        // Resolve placeholders
        if (pubMetadata != null && this.inMediaFragment == 0 && "placeholder".equals(localName))
            adjustPlaceholder(attributes);

        try {
            // An empty namespace URI is turned into null so the element is written without a
            // namespace.
            output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);

            // Output the original attributes, using adjusted values where present
            for (int i = 0; i < attributes.getLength(); i++) {
                String u = Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i);
                String name = attributes.getLocalName(i);
                // Replacements are matched by local name only, whatever the attribute's namespace.
                String value = adjusted.containsKey(name) ? adjusted.get(name) : attributes.getValue(i);
                output.attribute(u, name, value);
            }

            // Output any adjusted attributes that weren't part of the original attributes
            for (Map.Entry<String, String> e : adjusted.entrySet()) {
                String name = e.getKey();
                // Adds attributes that the adjust methods created but that were missing from the
                // source element, such as the publication details on the document element.
                if (attributes.getValue(name) == null)
                    output.attribute(name, e.getValue());
            }

        } catch (IOException ex) {
            // Rethrows as a SAXException, which stops the parse.
            error(ex);
        }

    }

    /**
     * Handle paths
     * @param elemName local name
     * @param attributes attributes
     * @param adjusted adjust attributes
     */
    private void adjustPaths(String elemName, Attributes attributes, Map<String, String> adjusted) {
        // blockXref is compared case-insensitively, unlike xref and reversexref. Links marked
        // external="true" keep their href.
        if ("image".equals(elemName) && attributes.getValue("src") != null) {
            adjusted.put("src", ExportUtils.relativiseFullPath(attributes.getValue("src"), parentFolder, context, groupRoot, independent));

        } else if (("xref".equals(elemName) || "blockXref".equalsIgnoreCase(elemName) || "reversexref".equals(elemName))
                && !"true".equals(attributes.getValue("external"))
                && attributes.getValue("href") != null) {
            adjusted.put("href", ExportUtils.relativiseFullPath(attributes.getValue("href"), parentFolder, context, groupRoot, independent));

        }
    }

    private void adjustForPublication(String localName, Attributes attributes, Map<String, String> adjusted) {

        // Get the fragment ID if it's a fragment
        if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragment == null && this.currentXRefLevels.isEmpty()) {
            this.currentFragment = attributes.getValue("id");
            this.currentIndex = 1;
        }

        if ("heading".equals(localName)) {
            adjustHeading(attributes, adjusted);

        } else if ("para".equals(localName)) {
            adjustPara(attributes, adjusted);

        // Reverse xrefs for forward-reverse display - resolve the title...
        } else if ("reversexref".equals(localName) && "template".equals(attributes.getValue("forwarddisplay"))) {
            adjustReverseXref(attributes, adjusted);
        }

        // Every xref and blockxref pushes one entry here. endElement pops it under the same
        // conditions, so the stack stays balanced.
        if ("blockxref".equals(localName) || "xref".equals(localName)) {
            adjustTransclusion(attributes);
        }

    }

    private void adjustTransclusion(Attributes attributes) {
        // Push on the current level
        if ("transclude".equals(attributes.getValue("type"))) {
            String level = attributes.getValue("level");
            int current = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
            if (Strings.isDigits(level))
                this.currentXRefLevels.push(current + Integer.parseInt(level));
            else
                this.currentXRefLevels.push(current);
        } else {
            this.currentXRefLevels.push(0);
        }
    }

    private void adjustReverseXref(Attributes attributes, Map<String, String> adjusted) {
        String targetfrag = attributes.getValue("forwardfrag");
        String title = attributes.getValue("forwardtitle");
        // Only titles containing a template token are rewritten. The result is plain text because
        // xml is false.
        if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
            String sourceuri = attributes.getValue("uriid");
            // This document's position is passed only when the reverse xref comes from this same
            // document. Otherwise null makes adjustXRefTitle search positions.
            adjusted.put("forwardtitle", adjustXRefTitle(title, targetfrag, uriid, toc, false, Long.toString(uriid).equals(sourceuri) ? this.position : null));
        }
    }

    private void adjustXref(Attributes attributes) {
        String title = attributes.getValue("title");
        if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
            String targetfrag = attributes.getValue("frag");
            String targeturi = attributes.getValue("uriid");
            // Nothing is resolved without a target uriid and user details, so the xref keeps its
            // original text.
            if (targeturi != null && userDetails != null) {
                final long targeturiid = Long.parseLong(targeturi);
                NumberedTOC targettoc = toc;
                PublicationTree pubtree = toc != null ? toc.getPublicationTree() : null;
                // Another publication's default TOC is loaded when cross-publication lookup is on
                // and the target is neither in this tree nor among its transclusions. If loading
                // fails, the error is logged and the current TOC stays in use.
                if (interpublicationXrefs && (toc == null || (!pubtree.containsTree(targeturiid) && !pubtree.transclusions().containsKey(targeturiid)))) {
                    try {
                        targettoc = Publications.getDefaultNumberedToc(db, targeturiid, userDetails);
                    } catch (XRefLoopException ex) {
                        LOGGER.warn("Unable to resolve template in URI ID {} for interpublication xref to {}: {}", this.uriid, targeturiid, ex.getMessage());
                    } catch (Exception ex) {
                        LOGGER.error("Unable to resolve template in URI ID {} for interpublication xref to {}: {}", this.uriid, targeturiid, ex.getMessage(), ex);
                    }
                } else if (toc != null && !pubtree.containsTree(targeturiid) && !pubtree.transclusions().containsKey(targeturiid)) {
                    // With cross-publication lookup off, a target outside this publication keeps
                    // its original title.
                    return;
                }
                if (targettoc != null)
                    this.currentContent = adjustXRefTitle(title, targetfrag, targeturiid, targettoc, true, Long.toString(this.uriid).equals(targeturi) ? this.position : null);

            }
        }
    }

    /**
     * Pattern to match titles containing a {prefix}, {heading} or {parentnumber} template.
     */
    public static final Pattern PREFIX_HEADING_PARENTNUMBER = Pattern.compile(".{0,500}?\\{(prefix|heading|parentnumber)}.{0,500}");

    /**
     * Handle placeholders
     * @param attributes attributes
     */
    private void adjustPlaceholder(Attributes attributes) {
        // Lookup is by the name attribute. A non-null result replaces the element's text when it
        // closes.
        String name = attributes.getValue("name");
        if (name != null)
            this.currentContent = XMLStrings.nullableText(this.pubMetadata.get(name));
    }

    /**
     * Pattern to match placeholder elements
     */
    public static final Pattern PLACEHOLDER_ELEMENT = Pattern.compile("<placeholder\\s+name=\"([^\"]+)\"\\s*>([^<]*)</placeholder>");

    /**
     * Resolve placeholders in the headings.
     *
     * @param orig original heading
     *
     * @return resolved heading
     */
    private String resolvePlaceholders(String orig) {
        // Example: <placeholder name="title">Draft</placeholder> becomes <placeholder
        // name="title">Guide</placeholder> when title maps to Guide. If there is no value, Draft
        // is kept.
        if (this.pubMetadata == null) return orig;
        Matcher m = PLACEHOLDER_ELEMENT.matcher(orig);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String cont = XMLStrings.nullableText(this.pubMetadata.get(m.group(1)));
            if (cont == null) cont = m.group(2);
            // The replacement string has no $ or backslash. The name and value are appended
            // directly, so a $ in metadata is not read as a group reference.
            m.appendReplacement(sb, "<placeholder name=\"");
            sb.append(m.group(1)).append("\">").append(cont).append("</placeholder>");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void adjustPara(Attributes attributes, Map<String, String> adjusted) {
        // Number paras if needed...
        if ("true".equals(attributes.getValue("numbered"))) {
            // The lookup is keyed by the fragment and this para's running index. No prefix
            // attribute is added when numbering gives none.
            FragmentNumbering.Prefix p = this.transcluded
                    ? toc.getFragmentNumbering().getTranscludedPrefix(uriid, position, this.currentFragment, this.currentIndex)
                    : toc.getFragmentNumbering().getPrefix(uriid, position, this.currentFragment, this.currentIndex);
            if (p != null)
                adjusted.put("prefix", p.value);
        }
        // Paras have level adjustments
        String level = attributes.getValue("indent");
        if (level != null && level.matches("\\d+")) {
            if (pubConfig.getParaLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
                FragmentNumbering.Prefix p = toc.getFragmentNumbering().getPrefix(uriid, position);
                if (p != null) {
                    int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
                    if (pubConfig.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
                        // Example: indent 2, transclusion depth 1 and document prefix level 3 give
                        // 2+1+3-1=5. Results below 1 are raised to 1.
                        int newlevel = Integer.parseInt(level) + transcludeLevel + p.level - 1;
                        adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
                    } else {
                        // Relative to the heading: the indent value is added to the base, which is the
                        // current heading level. The fragment level is used only when that is not
                        // positive.
                        Integer adj = this.currentHeadingIndex > 0
                            ? this.currentHeadingIndex
                            : toc.getPublicationTree().tree(uriid).fragmentlevels().get(this.currentFragment);
                        int newlevel = Integer.parseInt(level) + transcludeLevel + p.level - 1 + (adj == null ? 0 : adj);
                        adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
                    }
                }
            } else if (!this.currentXRefLevels.isEmpty() && pubConfig.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
                // Now adjust paras if not done by publication
                int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
                adjusted.put("indent", String.valueOf(Integer.parseInt(level) + transcludeLevel));
            }
        }
        // The index goes up for every para, numbered or not, so it keeps pace with the numbering's
        // item count.
        this.currentIndex++;
    }

    private void adjustHeading(Attributes attributes, Map<String, String> adjusted) {

        // Add any prefixes
        if ("true".equals(attributes.getValue("numbered"))) {
            FragmentNumbering.Prefix p = this.transcluded
                    ? toc.getFragmentNumbering().getTranscludedPrefix(uriid, position, this.currentFragment, this.currentIndex)
                    : toc.getFragmentNumbering().getPrefix(uriid, position, this.currentFragment, this.currentIndex);
            if (p != null)
                adjusted.put("prefix", p.value);
        }

        // Now adjust levels if needed
        if (pubConfig.getHeadingLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
            String level = attributes.getValue("level");
            if (level != null && level.matches("\\d+")) {
                // The heading base for later paras changes only in this branch and the xref branch
                // below. Outside them, it keeps its last value.
                this.currentHeadingIndex = Integer.parseInt(level);
                int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
                FragmentNumbering.Prefix p = toc.getFragmentNumbering().getPrefix(uriid, position);
                if (p != null) {
                    // Example: level 2, depth 0 and prefix level 2 give 3. Results below 1 are
                    // raised to 1.
                    int newlevel = this.currentHeadingIndex + transcludeLevel + p.level - 1;
                    adjusted.put("level", String.valueOf(newlevel > 0 ? newlevel : 1));
                }
            }
        } else if (!this.currentXRefLevels.isEmpty()) {
            // Now adjust headings if not done by publication
            String level = attributes.getValue("level");
            if (level != null && level.matches("\\d+")) {
                this.currentHeadingIndex = Integer.parseInt(level);
                int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
                adjusted.put("level", String.valueOf(this.currentHeadingIndex + transcludeLevel));
            }
        }
        this.currentIndex++;

    }

    /**
     * Replaces {prefix}, {heading} and {parentnumber}. A missing prefix or heading becomes "?",
     * and a missing parent number becomes empty. When xml is false, the heading is turned into
     * plain text.
     */
    public String adjustXRefTitle(String title, String targetfrag, long targeturiid, NumberedTOC targettoc, boolean xml, @Nullable Integer position) {
        FragmentNumbering.Prefix prefix = null;

        if (title.contains("{prefix}") || title.contains("{parentnumber}")) {
            int foundPosition = 0;
            // Without a position, positions 1 to 100 are scanned. The first fragment prefix found
            // is kept until a position where the document itself is numbered. If that position
            // differs, the prefix is fetched again from it. For example, a prefix found at 1 with
            // the document numbered at 3 is replaced by the one at 3.
            if (position == null) {
                // We have just the uriid
                for (int i = 1; i <= 100; i++) {
                    if (prefix == null) {
                        prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, i);
                        foundPosition = i;
                    }
                    if (prefix != null && targettoc.getFragmentNumbering().getPrefix(targeturiid, i) != null) {
                        // Found a numbered position, make sure the prefix comes from it
                        if (foundPosition != i) {
                            prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, i);
                        }
                        break;
                    }
                }
            } else {
                prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, position);
            }
        }
        String newPrefix = prefix == null ? null : prefix.value;
        // Heading placeholders are resolved only when the title asks for {heading}.
        String newHeading = targettoc.getPublicationTree().getFragmentHeading(targeturiid, targetfrag);
        String newParentNumber = prefix == null ? null : prefix.parentNumber;
        newPrefix = newPrefix != null && xml ? XMLStrings.text(newPrefix) : newPrefix;
        newParentNumber = newParentNumber != null && xml ? XMLStrings.text(newParentNumber) : newParentNumber;
        if (title.contains("{heading}") && newHeading != null) {
            // Resolve placeholders in the heading
            newHeading = resolvePlaceholders(newHeading);
            if (!xml)
                newHeading = XMLHelpers.xmlToText(newHeading);
        }
        return title.replace("{prefix}", newPrefix == null ? "?" : newPrefix)
                .replace("{heading}", newHeading == null ? "?" : newHeading)
                .replace("{parentnumber}", newParentNumber == null ? "" : newParentNumber);
    }

    /**
     * Tries the fragment's first item and then its second, so a fragment whose first item has no
     * prefix can still use the second's.
     */
    private static FragmentNumbering.@Nullable Prefix getPrefixForFirstSecondIndex(String targetfrag, long targeturiid, NumberedTOC targettoc, Integer position) {
        FragmentNumbering.Prefix prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 1);
        if (prefix == null) {
            prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 2);
        }
        return prefix;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Is it a media fragment?
        if ("media-fragment".equals(localName))
          this.inMediaFragment--;
        if (this.inMediaFragment == 0 && "diff".equals(localName))
            this.inDiff = false;

        // Uses the same conditions as startElement when it pushed, so every xref pop pairs with
        // that xref's push.
        if (toc != null && this.inMediaFragment == 0 && ((inDiff && diff) || (!inDiff && !diff))) {

            // Clears the fragment only outside transclusions, matching where startElement sets it.
            if (PSMLContentUtils.isFragmentElement(localName) && this.currentXRefLevels.isEmpty())
                this.currentFragment = null;

            if ("blockxref".equals(localName) || "xref".equals(localName)) {
                this.currentXRefLevels.pop();
            }

        }

        // Write any current content
        try {
            // Pending content is written at the first element end after it was set. For a
            // text-only xref or placeholder, that is the element's own end. It is then cleared so
            // it does not reach the next element.
            if (this.currentContent != null) {
                output.writeXML(this.currentContent);
                this.currentContent = null;
            }
            output.closeElement();
        } catch (IOException ex) {
            error(ex);
        }
    }

    private void error(IOException ex) throws SAXException {
        // SAX callbacks may throw only SAXException. The message carries the IOException text, but
        // the exception is not attached as the cause.
        throw new SAXException("Failed to write XML to output: " + ex.getMessage());
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // Flushes buffered output to the Writer without closing it.
            output.flush();

        } catch (IOException ex) {
            error(ex);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
            // Avoid writing any text for the element if there's content for placeholders
            if (this.currentContent == null)
                output.writeText(ch, start, length);
        } catch (IOException ex) {
            error(ex);
        }
    }
}
