<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "new-member" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Welcome to ObvaVik:</p>
      <p><xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)</p>
      <xsl:if test="/notification/inviter"><p>Invited by: <xsl:value-of select="/notification/inviter/fullname"/></p></xsl:if>
      <p>Activation code: <xsl:value-of select="/notification/@token"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
