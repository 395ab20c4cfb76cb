/*
 * Applies a new parameter value to an element of an SVG DOM and parses object ids. With no satis
 * option descendants, the value goes straight into the element's text or into an attribute chosen
 * by satis:type, attr and ns. With options, only those whose value attribute equals the value are
 * used, and each satis change inside them writes its own text into the element named by changeid
 * or into the element itself. The two changeParameter overloads share this logic: one starts from
 * an element, the other from an id looked up in a document.
 */
package satis.svg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.server.XMLHelper;

/**
 * Содержит методы, которые помогают работать с SVG
 *
 *
 */
public class SVGHelper {
	/**
	 * Namespace обозначающий весь функционал, свойственный satis SVG
	 */
	public static final String satisNS = "satis";

	/**
	 *
	 * @param svgID идентификатор, присвоенный объекту в SVG
	 * @return идентификатор мониторинга объекта, соответствующий переданному идентификатору объекта в SVG
	 */
	public static Long convertSVGObjectIDToMonitoringID(String svgID) {
		// Takes the part before the first dot as a number, so "42.temp" gives 42, while "x.1" and
		// an id without any dot give null; a null id throws NullPointerException.
		int index = svgID.indexOf(".");

		if (index < 0) {
			return null;
		}

		String longPart = svgID.substring(0, index);

		try {
			return new Long(longPart);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Находит свойство, переданное в аргумент, если имеется (по имени передаваемого свойства), а затем ищет действие для параметра (по значению) и применяет его
	 * @param e на чем ищем
	 * @param value как ищем
	 */
	public static void changeParameter(Element e, String value) {
		// getElementsByTagNameNS searches all descendants, not only direct children, so options
		// nested deeper also count.
		NodeList optionList = e.getElementsByTagNameNS(satisNS, "option");
		if (optionList == null || optionList.getLength() < 1) {
			String svgType;

			svgType = e.getAttributeNS(satisNS, "type");

			// An element without satis:type is treated as text; a type other than text, attr or
			// attrns leaves the element unchanged.
			if (svgType == null || svgType.length() < 1) {
				svgType = "text";
			}

			if (svgType.equals("text")) {
				XMLHelper.changeText(e, value);
				return;
			} else if (svgType.equals("attr")) {
				String attr = e.getAttributeNS(satisNS, "attr");

				if (attr == null || attr.length() <= 0) {
					return;
				}

				XMLHelper.changeAttr(e, attr, value);
				return;
			} else if (svgType.equals("attrns")) {
				String attr = e.getAttributeNS(satisNS, "attr");
				String ns = e.getAttributeNS(satisNS, "ns");

				if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
					return;
				}

				XMLHelper.changeAttrNS(e, ns, attr, value);
				return;
			}
		} else {
			// Several options may match the same value, and the changes of every matching option
			// are applied in document order.
			for (int i = 0; i < optionList.getLength(); ++i) {
				Element o = (Element) optionList.item(i);
				String s = o.getAttribute("value");

				if (s == null || !s.equals(value)) {
					// это не наш option
					continue;
				}

				// A matching option with no change elements has no effect.
				NodeList actionList = o.getElementsByTagNameNS(satisNS, "change");

				if (actionList == null) continue;

				for (int j = 0; j < actionList.getLength(); ++j) {
					Element action = (Element) actionList.item(j);

					Element ce = null;

					String changeID = action.getAttribute("changeid");

					// A changeid that names no element in the document skips just this change; an
					// empty changeid targets e itself.
					if (changeID != null && changeID.length() >= 1) {
						ce = e.getOwnerDocument().getElementById(changeID);

						if (ce == null) {
							continue;
						}
					} else {
						ce = e;
					}

					// A change with no text or CDATA child is skipped.
					String val = getTextValue(action);

					if (val == null) continue;

					String typeAction = action.getAttribute("type");

					// Without its own type, the change borrows satis:type, attr and ns from e
					// while still writing to the target ce. With its own type, it reads attr and
					// ns from the change element without the satis namespace.
					if (typeAction == null || typeAction.length() < 1) {
						String svgType = e.getAttributeNS(satisNS, "type");

						if (svgType == null || svgType.length() < 1) {
							svgType = "text";
						}

						if (svgType.equals("text")) {
							XMLHelper.changeText(ce, val);
						} else if (svgType.equals("attr")) {
							String attr = e.getAttributeNS(satisNS, "attr");

							if (attr == null || attr.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttr(ce, attr, val);
							continue;
						} else if (svgType.equals("attrns")) {
							String attr = e.getAttributeNS(satisNS, "attr");
							String ns = e.getAttributeNS(satisNS, "ns");

							if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttrNS(ce, ns, attr, val);
						}
					} else {
						// Change types other than text, attr and attrns are ignored.
						if (typeAction.equals("text")) {
							XMLHelper.changeText(ce, val);
						} else if (typeAction.equals("attr")) {
							String attr = action.getAttribute("attr");

							if (attr == null || attr.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttr(ce, attr, val);
						} else if (typeAction.equals("attrns")) {
							String attr = action.getAttribute("attr");
							String ns = action.getAttribute("ns");

							if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttrNS(ce, ns, attr, val);
						}
					}

				}
			}
		}
	}

	/**
	 * Находит свойство с переданным именем paramID, если имеется, а затем ищет действие для параметра (по значению) и применяет его
	 * @param doc где ищем
	 * @param paramID как ищем
	 * @param value что ищем
	 */
	public static void changeParameter(Document doc, String paramID, String value) {
		// An id absent from the document does nothing. The rest repeats the element overload, but
		// resolves changeid through doc.
		Element e = doc.getElementById(paramID);

		if (e == null) return;

		NodeList optionList = e.getElementsByTagNameNS(satisNS, "option");
		if (optionList == null || optionList.getLength() < 1) {
			String svgType;

			svgType = e.getAttributeNS(satisNS, "type");

			if (svgType == null || svgType.length() < 1) {
				svgType = "text";
			}

			if (svgType.equals("text")) {
				XMLHelper.changeText(e, value);
				return;
			} else if (svgType.equals("attr")) {
				String attr = e.getAttributeNS(satisNS, "attr");

				if (attr == null || attr.length() <= 0) {
					return;
				}

				XMLHelper.changeAttr(e, attr, value);
				return;
			} else if (svgType.equals("attrns")) {
				String attr = e.getAttributeNS(satisNS, "attr");
				String ns = e.getAttributeNS(satisNS, "ns");

				if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
					return;
				}

				XMLHelper.changeAttrNS(e, ns, attr, value);
				return;
			}
		} else {
			for (int i = 0; i < optionList.getLength(); ++i) {
				Element o = (Element) optionList.item(i);
				String s = o.getAttribute("value");

				if (s == null || !s.equals(value)) {
					// это не наш option
					continue;
				}

				NodeList actionList = o.getElementsByTagNameNS(satisNS, "change");

				if (actionList == null) continue;

				for (int j = 0; j < actionList.getLength(); ++j) {
					Element action = (Element) actionList.item(j);

					Element ce = null;

					String changeID = action.getAttribute("changeid");

					if (changeID != null && changeID.length() >= 1) {
						ce = doc.getElementById(changeID);

						if (ce == null) {
							continue;
						}
					} else {
						ce = e;
					}

					String val = getTextValue(action);

					if (val == null) continue;

					String typeAction = action.getAttribute("type");

					if (typeAction == null || typeAction.length() < 1) {
						String svgType = e.getAttributeNS(satisNS, "type");

						if (svgType == null || svgType.length() < 1) {
							svgType = "text";
						}

						if (svgType.equals("text")) {
							XMLHelper.changeText(ce, val);
						} else if (svgType.equals("attr")) {
							String attr = e.getAttributeNS(satisNS, "attr");

							if (attr == null || attr.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttr(ce, attr, val);
							continue;
						} else if (svgType.equals("attrns")) {
							String attr = e.getAttributeNS(satisNS, "attr");
							String ns = e.getAttributeNS(satisNS, "ns");

							if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttrNS(ce, ns, attr, val);
						}
					} else {
						if (typeAction.equals("text")) {
							XMLHelper.changeText(ce, val);
						} else if (typeAction.equals("attr")) {
							String attr = action.getAttribute("attr");

							if (attr == null || attr.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttr(ce, attr, val);
						} else if (typeAction.equals("attrns")) {
							String attr = action.getAttribute("attr");
							String ns = action.getAttribute("ns");

							if (attr == null || attr.length() <= 0 || ns == null || ns.length() <= 0) {
								continue;
							}

							XMLHelper.changeAttrNS(ce, ns, attr, val);
						}
					}

				}
			}
		}
	}

	/**
	 * @param e где ищем
	 *  @return значение текста первой text или CDATA ноды в переданном e, либо null
	 */
	public static String getTextValue(Element e) {
		// Only direct children are checked, and the first text or CDATA node wins even if it is
		// just whitespace. So for a change holding a newline, then <b/>, then red, the newline is
		// returned trimmed to nothing rather than red.
		NodeList textList = e.getChildNodes();

		for (int m = 0; m < textList.getLength(); ++m) {
			Node text = textList.item(m);

			if (text.getNodeType()==Node.CDATA_SECTION_NODE || text.getNodeType() == Node.TEXT_NODE) {
				return text.getNodeValue().trim();
			}
		}

		return null;
	}
}
