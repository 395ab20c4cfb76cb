/*
 * Turns SVG element ids of the form "<number>.<rest>" into numeric monitoring ids, and splits
 * dotted keys into type and name properties when their leading number matches a given object id.
 */
package satis.svg.util;

import java.util.Properties;

import satis.svg.SVGIllegalArgumentException;

public class SVGMapUtil {
  public static final String[] keyParts = new String[]
    { "dev", "type", "name" };

  public static Long convertSVGObjectIDToMonitoringID(String svgID)
      throws SVGIllegalArgumentException {
    // The "(n)" copy suffix is dropped first, then the text before the first dot is parsed:
    // "12.temp(3)" gives 12, "12" gives null, and "ab.x" throws.
    int bri = svgID.indexOf('(');
    if (bri > 0) {
      svgID = svgID.substring(0, bri);
    }
    int index = svgID.indexOf(".");
    if (index < 0) { return null; }
    String longPart = svgID.substring(0, index);
    try {
      return new Long(longPart);
    } catch (NumberFormatException e) {
      throw new SVGIllegalArgumentException("it's not svg object id.",
          e.getCause());
    }
  }

  /**
   * Example: "12.temp.value" with id 12 yields type=temp and name=value, and "12.temp" yields only
   * type; a different leading number or no dot yields empty Properties.
   */
  public static Properties getNameAndTypeFromKey(Long objectID, String key) {
    Properties props = new Properties();

    if (key != null) {
      int firstDot = key.indexOf('.');
      int secondDot = firstDot != -1 ? key.indexOf('.', firstDot + 1) : -1;

      if (firstDot != -1) {
        String dev = key.substring(0, firstDot);
        if (dev.equals(objectID.toString())) {
          if (secondDot != -1) {
            props.put(keyParts[1], key.substring(firstDot + 1, secondDot));
            props.put(keyParts[2], key.substring(secondDot + 1));
          } else {
            props.put(keyParts[1], key.substring(firstDot + 1));
          }
        }
      }
    }

    return props;
  }
}
