<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "membership-complete" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Your registration is complete:</p>
      <p><xsl:value-of select="/notification/membership/member/fullname"/> (<xsl:value-of select="/notification/membership/member/@username"/>)</p>
      <p>Group: <xsl:value-of select="(/notification/membership/group | /notification/membership/project)/@name"/></p>
      <xsl:if test="/notification/@helpurl"><p>Help: <xsl:value-of select="/notification/@helpurl"/></p></xsl:if>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
