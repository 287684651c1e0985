<?xml version="1.0"?>
<!-- Record XSL of service BatchAccountDB: a record read from the database becomes an Account
     request of the same form as those of BatchAccountCSV. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:template match="/">
		<xsl:for-each select="BatchAccountDB/Response/Account">
			<Account accountId="{@accountId}" status="{@status}">
				<name><xsl:value-of select="name"/></name>
				<xsl:for-each select="Phone">
					<phone><xsl:value-of select="@number"/></phone>
				</xsl:for-each>
			</Account>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
