package satis.spectrum.sm;

import java.util.Locale;

/**
 * printf-style formatter for one value, e.g. new Format("%.1f").form(x).
 * Always uses '.' as the decimal point, whatever the default locale, since the
 * results are parsed back with Double.valueOf.
 */
public class Format
{
	private final String format;

	public Format(String format)
	{
		this.format = format;
	}

	public String form(double value)
	{
		return String.format(Locale.ROOT, format, value);
	}

	public String form(int value)
	{
		return String.format(Locale.ROOT, format, value);
	}
}
