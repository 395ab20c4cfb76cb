package satis.svg.util;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import satis.svg.objects.GeneralObject;

/**
 * Access to an SVG map and the device objects parsed from it, keyed by the number before the first
 * dot of a device element's id.
 */
public interface SVGToolKit {

  public Document getDocument();

  public Vector getParamsForPoll();

  public Vector<String> getParameterForReadReal(Long id);

  public void setDocument(Document doc);

  public String getTypeForDevice(String id);

  public GeneralObject getObjectImplForID(Long id);

  /**
   * The String ids taken by these methods are element ids as they appear in the document.
   */
  public void changeText(String id, String text);

  public void changeAttr(String id, String attr,
      String value);

  public void changeAttrNS(String id, String ns,
      String attr, String value);

  public String getText(String id);

  public String getText(Element element);

  public String getAttr(String id, String attr);

  public String getAttrNS(String id, String ns, String attr);

  /**
   * saveRealParameter - write real parameter value in object
   *
   * @param params Hashtable - key = parameter name; value - parameter value
   */
  public void saveRealParameter(Hashtable<String, String> params);

  /**
   * getLastStatus - return the text of the last status
   *
   * @param severity int - severity
   * @param status int - status
   * @param active int - active
   * @return String
   */
  public String getLastStatus(int severity, int status, int active);

  public Vector<Long> getDevicesOnMap();

}
