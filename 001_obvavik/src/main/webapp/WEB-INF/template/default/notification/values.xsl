<?xml version="1.0" encoding="UTF-8"?>
<!-- The values that the listing notifications show: each leaf of the notification but its organization,
     only the first form of a content, and each value once within its item (a comment of a digest, else the notification) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:key name="value" match="*[not(*)]" use="concat(generate-id(ancestor::*[parent::comments/parent::notification]), ' ', .)"/>
  <xsl:variable name="values" select="/notification/*[not(self::organization)]//*[not(*)][normalize-space()][not(ancestor-or-self::content/preceding-sibling::content)][generate-id() = generate-id(key('value', concat(generate-id(ancestor::*[parent::comments/parent::notification]), ' ', .)))]"/>
</xsl:stylesheet>
