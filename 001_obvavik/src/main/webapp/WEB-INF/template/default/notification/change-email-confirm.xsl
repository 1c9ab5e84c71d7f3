<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "change-email-confirm" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Confirm your new email address:</p>
      <p><xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)</p>
      <p>New email: <xsl:value-of select="/notification/@newemail"/></p>
      <p>Confirmation code: <xsl:value-of select="/notification/@token"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
