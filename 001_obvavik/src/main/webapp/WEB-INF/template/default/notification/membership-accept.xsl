<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "membership-accept" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>A registration request is waiting for your approval:</p>
      <p><xsl:value-of select="/notification/membership/member/fullname"/> (<xsl:value-of select="/notification/membership/member/@email"/>)</p>
      <p>Group: <xsl:value-of select="(/notification/membership/group | /notification/membership/project)/@name"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
