<?xml version="1.0" encoding="UTF-8"?>
<!-- The services of a server: <data objectid logicalid><name/><size/><service objectid logicalid order model activity severity name/>… gives the server's name and state and one row per service with its name, model and severity. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:satis="satis">
	<xsl:template match="/data">
		<xsl:variable name="height" select="40 + 20 * count(service)"/>
		<svg width="{size}" height="{$height}" viewBox="0 0 {size} {$height}">
			<text x="10" y="20" id="{@objectid}.name" satis:parameter="yes"><xsl:value-of select="name"/></text>
			<text x="300" y="20" id="{@objectid}.curstatus" satis:parameter="yes">State</text>
			<xsl:for-each select="service">
				<g id="{@objectid}.dev" satis:device="yes" satis:logicalid="{@logicalid}" transform="translate(10,{20 + 20 * @order})">
					<rect width="12" height="12" class="severity{@severity}"/>
					<text x="20" y="10" id="{@objectid}.name" satis:parameter="yes"><xsl:value-of select="@name"/></text>
					<text x="300" y="10" id="{@objectid}.type" satis:parameter="yes"><xsl:value-of select="@model"/></text>
				</g>
			</xsl:for-each>
		</svg>
	</xsl:template>
</xsl:stylesheet>
