<?xml version="1.0"?>
<!-- Response XSL of service XSLPing: each Command element of the adapter's response becomes a
     Pinged element of XSLPingResponse. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:template match="/">
		<XSLPingResponse>
			<xsl:for-each select="*/Command">
				<Pinged id="{@id}" command="{normalize-space(.)}"/>
			</xsl:for-each>
		</XSLPingResponse>
	</xsl:template>
</xsl:stylesheet>
