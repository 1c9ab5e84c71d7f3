<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "verification-code" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Your verification code is: <b><xsl:value-of select="(/notification/@code | /notification/code)[1]"/></b></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
