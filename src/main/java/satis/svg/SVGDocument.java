package satis.svg;

/**
 * 
 * Local interface of the svg document session bean
 * 
 */

public interface SVGDocument {
	/**
	 * Call all business methods and return needed svg
	 * 
	 * @param schema name
	 * @param groupname
	 * @return svg document as string
	 */

	public String getSVGDocument(String schema, String groupname);
}
