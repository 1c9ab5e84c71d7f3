<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "out-of-office-change" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:template match="/">
    <html><body>
      <p>An out-of-office reply was received from you: your notifications are now set to &apos;On Vacation&apos;.</p>
      <xsl:for-each select="$values">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
