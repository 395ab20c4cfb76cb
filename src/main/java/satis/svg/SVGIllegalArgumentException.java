package satis.svg;

/**
 * Checked exception for an SVG id or attribute that cannot be mapped to monitoring data, for
 * example an object id whose prefix is not a number.
 */
public class SVGIllegalArgumentException extends Exception {

	public SVGIllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
