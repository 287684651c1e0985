<?xml version="1.0"?>
<!-- Response XSL of the gateway's target services in SiebelResponseBuildersTest: turns the request
     that the application-service stand-in echoes into the rows an application service would answer.
     Dates come as the request's dateTagFormat asks (SiebelDate: MM/DD/YYYY), else as YYYY-MM-DD.
     Account FAULT answers a fault, account WARN a list of warnings. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:variable name="date">
		<xsl:choose>
			<xsl:when test="/*/@dateTagFormat = 'SiebelDate'">01/31/2024</xsl:when>
			<xsl:otherwise>2024-01-31</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:template match="/SiebelContact">
		<SiebelContact>
			<xsl:copy-of select="Request"/>
			<Response>
				<Record ContactId="C1" LastName="{Request/@LastName}" FirstName="Ann" City="Leeds" BirthDate="{$date}" Active="true"><Phone>555-0101</Phone></Record>
				<Record ContactId="C2" LastName="{Request/@LastName}" FirstName="Bob &amp; Co" BirthDate="{$date}" Active="false"/>
			</Response>
		</SiebelContact>
	</xsl:template>
	<xsl:template match="/SiebelAccountList">
		<SiebelAccountList>
			<xsl:copy-of select="ListHeader"/>
			<Row accountId="A1" customerClass="{ListHeader/customerClass}" setUpDate="{$date}" active="true"><phone>555-0101</phone></Row>
			<Row accountId="A2" setUpDate="{$date}" active="false"/>
			<Row accountId="A3" active="yes"/>
		</SiebelAccountList>
	</xsl:template>
	<xsl:template match="/SiebelAccount[PageHeader/@accountId = 'FAULT']" priority="1">
		<Fault>
			<faultcode>Server</faultcode>
			<faultstring>Server Error</faultstring>
			<detail><ResponseText>Account FAULT is locked</ResponseText></detail>
		</Fault>
	</xsl:template>
	<xsl:template match="/SiebelAccount[PageHeader/@accountId = 'WARN']" priority="1">
		<Fault>
			<faultcode>Warning</faultcode>
			<faultstring>List of warning messages</faultstring>
			<detail><Warnings><Warning>Credit check pending</Warning></Warnings></detail>
		</Fault>
	</xsl:template>
	<xsl:template match="/SiebelAccount">
		<SiebelAccount>
			<xsl:copy-of select="PageHeader"/>
			<PageBody accountId="{PageHeader/@accountId}" customerClass="RES" setUpDate="{$date}" active="false"><phone>555-0101</phone></PageBody>
		</SiebelAccount>
	</xsl:template>
</xsl:stylesheet>
