<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "new-comment" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:template match="/">
    <html><body>
      <p><xsl:choose><xsl:when test="contains(/notification/comment/@contentrole, 'Workflow')">Workflow change:</xsl:when><xsl:when test="/notification/@modified = 'true'">Modified comment:</xsl:when><xsl:otherwise>New comment:</xsl:otherwise></xsl:choose></p>
      <xsl:for-each select="$values">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
