<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "accept-comment" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:template match="/">
    <html><body>
      <p>A comment is waiting for your approval:</p>
      <xsl:for-each select="$values">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
