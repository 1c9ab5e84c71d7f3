<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "change-email-confirm" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Confirm your new email address:
<xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)
New email: <xsl:value-of select="/notification/@newemail"/>
Confirmation code: <xsl:value-of select="/notification/@token"/>
</xsl:template>
</xsl:stylesheet>
