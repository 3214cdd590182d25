<?xml version="1.0" encoding="UTF-8"?>
<!-- Text of an Atom text element: inline tags (COPY_AS_IS) copied with their attributes, block tags
     (COPY_WITHOUT_ATTRIBUTES) without them, other elements reduced to their text. The markers are
     replaced by XPath unions before use; the lines are joined without separators. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xhtml="http://www.w3.org/1999/xhtml">
<xsl:output method="xml" omit-xml-declaration="yes"/>
<xsl:template match="*"><xsl:apply-templates/></xsl:template>
<xsl:template match="COPY_AS_IS"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
<xsl:template match="COPY_WITHOUT_ATTRIBUTES"><xsl:copy><xsl:apply-templates/></xsl:copy></xsl:template>
</xsl:stylesheet>
