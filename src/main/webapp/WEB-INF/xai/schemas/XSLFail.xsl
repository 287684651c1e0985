<?xml version="1.0"?>
<!-- A stylesheet that always fails: services XSLFail and XSLFailResponse use it to answer 1026. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<xsl:message terminate="yes">XSLFail.xsl stops every transformation</xsl:message>
	</xsl:template>
</xsl:stylesheet>
