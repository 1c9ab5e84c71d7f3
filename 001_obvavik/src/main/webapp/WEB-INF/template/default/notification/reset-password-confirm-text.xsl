<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "reset-password-confirm" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Reset your password:
<xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)
Reason: <xsl:value-of select="/notification/@reason"/>
Reset code: <xsl:value-of select="/notification/@token"/>
</xsl:template>
</xsl:stylesheet>
