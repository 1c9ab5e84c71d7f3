<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "auto-responder" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:template match="/">
    <html><body>
      <p>Comment limit reached: comments from this address are not posted for now.</p>
      <xsl:for-each select="$values">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
