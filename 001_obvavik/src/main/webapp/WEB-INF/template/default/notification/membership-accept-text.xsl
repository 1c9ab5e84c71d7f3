<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "membership-accept" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">A registration request is waiting for your approval:
<xsl:value-of select="/notification/membership/member/fullname"/> (<xsl:value-of select="/notification/membership/member/@email"/>)
Group: <xsl:value-of select="(/notification/membership/group | /notification/membership/project)/@name"/>
</xsl:template>
</xsl:stylesheet>
