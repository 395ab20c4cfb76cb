<?xml version="1.0" encoding="UTF-8"?>
<!-- The card of a model with mnemo.xml: <main id logicalid devicetype title> with <defpath> (its defaultMain.xml) gives the title, the object's name and state, and one row per poll module (type 5): its caption and polled value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:satis="satis">
	<xsl:template match="/">
		<xsl:apply-templates select="*/main[1]"/>
	</xsl:template>
	<xsl:template match="main">
		<xsl:variable name="id" select="@id"/>
		<xsl:variable name="polls" select="document(string(defpath))/config/availableParams/module[@type='5']"/>
		<xsl:variable name="height" select="60 + 20 * count($polls)"/>
		<svg width="300" height="{$height}" viewBox="0 0 300 {$height}">
			<g id="{$id}.dev" satis:id="dev" satis:device="yes" satis:logicalid="{@logicalid}" satis:devicetype="{@devicetype}">
				<text x="10" y="20"><xsl:value-of select="@title"/></text>
				<text x="10" y="40" id="{$id}.name" satis:parameter="yes">Name</text>
				<text x="150" y="40" id="{$id}.curstatus" satis:parameter="yes">State</text>
				<xsl:for-each select="$polls">
					<text x="10" y="{40 + 20 * position()}" id="{$id}.name.{@name}" satis:parameter="yes"><xsl:value-of select="@caption"/></text>
					<text x="150" y="{40 + 20 * position()}" id="{$id}.poll.{@name}" satis:parameter="yes"></text>
				</xsl:for-each>
			</g>
		</svg>
	</xsl:template>
</xsl:stylesheet>
