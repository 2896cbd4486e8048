<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/NetworkStatistics">
<html>
<body>
<table border="1">
<tr><xsl:for-each select="*[1]/*"><th><xsl:value-of select="local-name()"/></th></xsl:for-each></tr>
<xsl:for-each select="*">
<tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
