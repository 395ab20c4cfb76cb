<?xml version="1.0" encoding="UTF-8"?>
<!-- The interfaces of a router: <data objectid logicalid><size/><port objectid logicalid order speed type activity severity name/>… gives the router's name and state and one row per interface with its name and severity. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:satis="satis">
	<xsl:template match="/data">
		<xsl:variable name="height" select="40 + 20 * count(port)"/>
		<svg width="{size}" height="{$height}" viewBox="0 0 {size} {$height}">
			<text x="10" y="20" id="{@objectid}.name" satis:parameter="yes">Router</text>
			<text x="150" y="20" id="{@objectid}.curstatus" satis:parameter="yes">State</text>
			<xsl:for-each select="port">
				<g id="{@objectid}.dev" satis:device="yes" satis:logicalid="{@logicalid}" transform="translate(10,{20 + 20 * @order})">
					<rect width="12" height="12" class="severity{@severity}"/>
					<text x="20" y="10" id="{@objectid}.name" satis:parameter="yes"><xsl:value-of select="@name"/></text>
				</g>
			</xsl:for-each>
		</svg>
	</xsl:template>
</xsl:stylesheet>
