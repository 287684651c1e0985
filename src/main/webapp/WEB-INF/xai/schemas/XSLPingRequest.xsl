<?xml version="1.0"?>
<!-- Request XSL of service XSLPing: the XSLPing request becomes the request the ServerCommand
     adapter reads, one Ping command. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<ServerCommand>
			<Command command="Ping"/>
		</ServerCommand>
	</xsl:template>
</xsl:stylesheet>
