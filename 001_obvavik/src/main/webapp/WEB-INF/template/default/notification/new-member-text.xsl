<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "new-member" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Welcome to ObvaVik:
<xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)<xsl:if test="/notification/inviter">
Invited by: <xsl:value-of select="/notification/inviter/fullname"/></xsl:if>
Activation code: <xsl:value-of select="/notification/@token"/>
</xsl:template>
</xsl:stylesheet>
