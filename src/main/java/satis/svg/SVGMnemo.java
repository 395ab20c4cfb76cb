package satis.svg;

/**
 * Builds the SVG document of one mnemo for the given user.
 */
public interface SVGMnemo
{
    /**
     * Return document of the SVG mnemo 
     * @param id - mnemo id
     * @param userName - name of the calling user
     * @return document of mnemo
     */
    public String getSVGDocument(Long id, String userName);
}
