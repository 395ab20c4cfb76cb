<?xml version="1.0" encoding="UTF-8"?>
<!-- The ports of a switch: <data objectid logicalid><port objectid logicalid order speed/>… gives the switch's name and state and one box per port, in order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:satis="satis">
	<xsl:template match="/data">
		<svg width="300" height="70" viewBox="0 0 300 70">
			<text x="10" y="20" id="{@objectid}.name" satis:parameter="yes">Switch</text>
			<text x="150" y="20" id="{@objectid}.curstatus" satis:parameter="yes">State</text>
			<xsl:for-each select="port">
				<g id="{@objectid}.dev" satis:device="yes" satis:logicalid="{@logicalid}" transform="translate({30 * @order - 20},30)">
					<rect width="24" height="24"/>
					<text x="4" y="16" id="{@objectid}.port" satis:parameter="yes"><xsl:value-of select="@order"/></text>
				</g>
			</xsl:for-each>
		</svg>
	</xsl:template>
</xsl:stylesheet>
