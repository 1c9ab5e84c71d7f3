<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "change-password" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Your password was changed:
<xsl:value-of select="/notification/member/fullname"/> (<xsl:value-of select="/notification/member/@username"/>)
</xsl:template>
</xsl:stylesheet>
