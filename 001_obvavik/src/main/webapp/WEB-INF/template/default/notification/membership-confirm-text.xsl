<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "membership-confirm" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">You are invited to join a group:
<xsl:value-of select="/notification/membership/member/fullname"/> (<xsl:value-of select="/notification/membership/member/@username"/>)
Group: <xsl:value-of select="(/notification/membership/group | /notification/membership/project)/@name"/><xsl:if test="/notification/inviter">
Invited by: <xsl:value-of select="/notification/inviter/fullname"/></xsl:if>
</xsl:template>
</xsl:stylesheet>
