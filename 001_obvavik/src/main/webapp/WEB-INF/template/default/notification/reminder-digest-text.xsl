<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "reminder-digest" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:output method="text"/>
  <xsl:template match="/">Reminders:
<xsl:for-each select="$values">
<xsl:value-of select="."/><xsl:text>&#10;</xsl:text>
</xsl:for-each>
<xsl:if test="/notification/comments/@limitreached = 'true'">More reminders are waiting than are listed here.</xsl:if>
</xsl:template>
</xsl:stylesheet>
