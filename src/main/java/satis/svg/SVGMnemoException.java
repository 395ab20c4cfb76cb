package satis.svg;

/**
 * Checked exception of the SVG views: a template, a database value or a node that a map or card
 * can't be built from.
 */
public class SVGMnemoException extends Exception
{
	public SVGMnemoException( String message )
	{
		super( message );
	}

	public SVGMnemoException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
