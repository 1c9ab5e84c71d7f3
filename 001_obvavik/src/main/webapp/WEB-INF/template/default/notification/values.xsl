<?xml version="1.0" encoding="UTF-8"?>
<!-- The values that the listing notifications show: each leaf of the notification but its organization,
     only the first form of a content, and each value once -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="values" select="/notification/*[not(self::organization)]//*[not(*)][normalize-space()][not(ancestor-or-self::content/preceding-sibling::content)][not(. = preceding::*[not(*)])]"/>
</xsl:stylesheet>
