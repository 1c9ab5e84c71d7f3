<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML body of the "membership-new-member" notification; the subject is set by the sender -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <p>Welcome to ObvaVik, you were added to a group:</p>
      <p><xsl:value-of select="/notification/membership/member/fullname"/> (<xsl:value-of select="/notification/membership/member/@username"/>)</p>
      <p>Group: <xsl:value-of select="(/notification/membership/group | /notification/membership/project)/@name"/></p>
      <xsl:if test="/notification/inviter"><p>Invited by: <xsl:value-of select="/notification/inviter/fullname"/></p></xsl:if>
      <p>Activation code: <xsl:value-of select="/notification/@token"/></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
