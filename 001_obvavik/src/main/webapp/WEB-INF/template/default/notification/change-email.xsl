<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "change-email" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Your email address was changed:</p>
      <p><xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)</p>
      <p>New email: <xsl:value-of select="/notification/member/@email"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
