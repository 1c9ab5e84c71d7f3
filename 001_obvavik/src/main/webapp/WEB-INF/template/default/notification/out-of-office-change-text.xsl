<?xml version="1.0" encoding="UTF-8"?>
<!-- Text body of the "out-of-office-change" notification -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="values.xsl"/>
  <xsl:output method="text"/>
  <xsl:template match="/">An out-of-office reply was received from you: your notifications are now set to 'On Vacation'.
<xsl:for-each select="$values">
<xsl:value-of select="."/><xsl:text>&#10;</xsl:text>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
