/*
 * Converts a JDOM tree of module and parameter elements into Datas, Module and Parameter objects,
 * and writes such objects back into a JDOM document rooted at a data element. Reading recurses
 * through convertElement, which gathers each level's children into a vector, and setChildren,
 * which splits that vector into the module and parameter lists of its parent. Writing walks
 * getChildren of Datas and of each Module through convert, using the same element and attribute
 * names the reader expects.
 */
package satis.spectrum.sm;

import java.util.Iterator;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import satis.xmlconf.Datas;
import satis.xmlconf.Limit;
import satis.xmlconf.Module;
import satis.xmlconf.Option;
import satis.xmlconf.Parameter;

public class XmlTOData {

	/**
	 * Any exception while reading, such as a type attribute that is not an integer, is printed and
	 * makes the whole result null rather than a partial Datas.
	 */
	public static Datas convertXML(org.jdom.Element xml) {
		try {
			Datas datas = new Datas();
			Vector<Module> data = new Vector<Module>();
			data = convertElement(xml, data);
			setChildren(datas, data);
			return datas;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Sorts the mixed vector by class: Parameter objects go to the parameter list, Module objects
	 * to the module list, and anything else is dropped. A parent that is neither Datas nor Module
	 * gets nothing set.
	 */
	private static void setChildren(Object parent, Vector<?> children) {
		Vector<Module> m = new Vector<Module>();
		Vector<Parameter> p = new Vector<Parameter>();

		for (Object o : children) {
			if (o instanceof Parameter) {
				p.add((Parameter) o);
			} else if (o instanceof Module) {
				m.add((Module) o);
			}
		}

		if (parent instanceof Datas) {
			Datas datas = (Datas) parent;
			datas.setModules(m);
			datas.setParameters(p);
		} else if (parent instanceof Module) {
			Module module = (Module) parent;

			module.setModules(m);
			module.setParameters(p);
		}

	}

	/**
	 * рассматирвает XML Обект
	 * 
	 * @param xml
	 *            Объект
	 */
	public static Vector convertElement(Element xml, Vector module) {
		// Appends to the given vector one Module per module child and one Parameter per parameter
		// child of xml, ignoring every other child name, and returns that same vector. Only direct
		// children are scanned here; deeper levels are reached by recursing on each module.
		Iterator<?> childs = xml.getChildren().iterator();

		while (childs.hasNext()) {
			Element child = (Element) childs.next();
			String name = child.getName();
			if (name.compareTo("module") == 0) {
				String mname = child.getAttributeValue("name");
				String stype = child.getAttributeValue("type");

				Module mod = new Module();
				mod.setName(mname);

				if (stype != null) {
					// A non-numeric type throws NumberFormatException, which is not caught here
					// and so aborts the whole conversion in convertXML.
					mod.setType(new Integer(stype));
				}

				Vector<Module> newmod = new Vector<Module>();
				// Each nested module gets its own fresh vector, so its children never mix with the
				// siblings being collected in module.
				Vector<Module> modChilds = convertElement(child, newmod);
				setChildren(mod, modChilds);

				module.add(mod);

			}

			if (name.compareTo("parameter") == 0) {
				String mname = child.getAttributeValue("name");
				String caption = child.getAttributeValue("caption");
				String dimention = child.getAttributeValue("dimention");
				String type = child.getAttributeValue("type");
				String access = child.getAttributeValue("access");
				String mult = child.getAttributeValue("mult");
				Parameter param = new Parameter();
				param.setAccess(access);
				param.setName(mname);
				param.setType(type);
				param.setCaption(caption);
				param.setDimension(dimention);

				// A missing mult attribute makes parseDouble throw, as does text that is not a
				// number; both are swallowed and the multiplier stays as the new Parameter holds
				// it.
				try {
					param.setMultiplier(Double.parseDouble(mult));
				} catch (Exception e) {
				}

				String value = child.getChildTextNormalize("value");
				String def = child.getChildTextNormalize("default");

				param.setValue(value);
				param.setDef(def);

				// Every child of options becomes an Option whatever its tag, with the value
				// attribute as value and its normalized text as name.
				Element options = child.getChild("options");
				if (options != null) {
					Iterator<?> op = options.getChildren().iterator();
					Vector<Option> paramOptions = new Vector<Option>();

					while (op.hasNext()) {
						Option option = new Option();
						Element eop = (Element) op.next();
						String valOP = eop.getAttributeValue("value");
						String textOP = eop.getTextNormalize();
						option.setValue(valOP);
						option.setName(textOP);
						paramOptions.add(option);
					}

					param.setOptions(paramOptions);
				}

				// Likewise every child of limits becomes a Limit holding its max and min
				// attributes as strings, either of which may be null.
				Element limits = child.getChild("limits");
				if (limits != null) {
					Iterator<?> lim = limits.getChildren().iterator();
					Vector<Limit> paramLimits = new Vector<Limit>();

					while (lim.hasNext()) {
						Limit limit = new Limit();
						Element elim = (Element) lim.next();
						String max = elim.getAttributeValue("max");
						String min = elim.getAttributeValue("min");
						limit.setMax(max);
						limit.setMin(min);
						paramLimits.add(limit);
					}

					param.setLimits(paramLimits);
				}

				module.add(param);
			}

		}

		return module;
	}

	/**
	 * Преобразует классы данных в xml дерево
	 */
	public static Document DatasTOXml(Datas data) {
		try {
			Element root = new Element("data");
			Iterator<?> idata = data.getChildren().iterator();
			while (idata.hasNext()) {
				Object o = idata.next();
				root.addContent(convert(o));
			}
			return new Document(root);
		} catch (Exception Exc) {
			Exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a module element with its children converted recursively, or a parameter element
	 * with value, default, options and limits as child elements; any other object yields null.
	 * Null fields become absent attributes or children.
	 */
	public static Element convert(Object o) {

		if (o instanceof Module) {
			Module mod = (Module) o;

			Element module = new Element("module");

			if (mod.getName() != null) {
				module.setAttribute("name", mod.getName());
			}
			if (mod.getType() != null) {
				module.setAttribute("type", mod.getType().toString());
			}

			Iterator<?> c = mod.getChildren().iterator();
			while (c.hasNext()) {
				Object o1 = c.next();
				module.addContent(convert(o1));
			}
			return module;
		} else {

			if (o instanceof Parameter) {

				Parameter p = (Parameter) o;

				Element param = new Element("parameter");

				if (p.getName() != null) {
					param.setAttribute("name", p.getName());
				}

				if (p.getType() != null) {
					param.setAttribute("type", p.getType());
				}

				if (p.getAccess() != null) {
					param.setAttribute("access", p.getAccess());
				}

				if (p.getDimension() != null) {
					param.setAttribute("dimention", p.getDimension());
				}

				if (p.getCaption() != null) {
					param.setAttribute("caption", p.getCaption());
				}

				// 1 is what a missing mult reads as, so only another multiplier is written.
				if (p.getMultiplier() != 1.) {
					param.setAttribute("mult", Double.toString(p.getMultiplier()));
				}

				if (p.getValue() != null) {
					Element val = new Element("value");
					val.addContent(p.getValue());
					param.addContent(val);
				}

				if (p.getDef() != null) {
					Element def = new Element("default");
					def.addContent(p.getDef());
					param.addContent(def);
				}

				// A null or empty option or limit vector is written as no options or limits
				// element at all, not as an empty one.
				Vector<?> option = p.getOptions();

				if (option != null && option.size() > 0) {
					Element options = new Element("options");

					Iterator<?> iop = option.iterator();

					while (iop.hasNext()) {
						Option op = (Option) iop.next();

						Element eop = new Element("option");
						if (op.getValue() != null) {
							eop.setAttribute("value", op.getValue());
						}
						eop.addContent(op.getName());

						options.addContent(eop);
					}
					param.addContent(options);

				}

				Vector<?> limits = p.getLimits();

				if (limits != null && limits.size() > 0) {

					Element elimits = new Element("limits");

					Iterator<?> ili = limits.iterator();

					while (ili.hasNext()) {
						Limit lim = (Limit) ili.next();

						Element elim = new Element("limit");
						if (lim.getMax() != null) {
							elim.setAttribute("max", lim.getMax());
						}
						if (lim.getMin() != null) {
							elim.setAttribute("min", lim.getMin());
						}

						elimits.addContent(elim);
					}
					param.addContent(elimits);
				}

				return param;

			}
		}

		return null;

	}
}
