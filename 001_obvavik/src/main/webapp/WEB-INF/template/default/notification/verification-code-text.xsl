<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "verification-code" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Your verification code is: <xsl:value-of select="(/notification/@code | /notification/code)[1]"/>
</xsl:template>
</xsl:stylesheet>
