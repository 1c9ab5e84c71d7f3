<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "reset-password-confirm" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Reset your password:</p>
      <p><xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)</p>
      <p>Reason: <xsl:value-of select="/notification/@reason"/></p>
      <p>Reset code: <xsl:value-of select="/notification/@token"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
