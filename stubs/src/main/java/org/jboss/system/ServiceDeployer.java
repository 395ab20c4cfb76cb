/*
 * Stand-in for JBoss AS 5's service deployer (SARDeployer), written for this project: it reads
 * server/deploy/satis-service.xml (<server><mbean code= name= [interface=]><attribute name=>),
 * creates each MBean, sets its attributes, registers it and calls start(), in file order; stop()
 * runs the other way round at shutdown.
 */
package org.jboss.system;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.logging.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs only start() and stop() on each service, never the create() and destroy() steps of the
 * JBoss service lifecycle, and ignores any depends elements, so file order alone decides start
 * order; attribute text converts only to String, int, long and boolean, where JBoss uses property
 * editors for other types as well.
 */
public class ServiceDeployer {
	private static Logger log = Logger.getLogger(ServiceDeployer.class);

	private final MBeanServer server;
	private final List<Object> started = new ArrayList<Object>();

	public ServiceDeployer(MBeanServer server) {
		this.server = server;
	}

	public void deploy(File descriptor) throws Exception {
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
				.getDocumentElement().getElementsByTagName("mbean");
		for (int i = 0; i < mbeans.getLength(); i++) {
			Element mbean = (Element) mbeans.item(i);
			String name = mbean.getAttribute("name");
			try {
				Class<?> code = Class.forName(mbean.getAttribute("code"));
				Object service = code.getDeclaredConstructor().newInstance();
				NodeList attributes = mbean.getElementsByTagName("attribute");
				for (int j = 0; j < attributes.getLength(); j++) {
					Element a = (Element) attributes.item(j);
					setAttribute(service, a.getAttribute("name"), a.getTextContent().trim());
				}
				Object registered = service;
				if (mbean.hasAttribute("interface"))
					registered = new StandardMBean(service, (Class) Class.forName(mbean.getAttribute("interface")));
				server.registerMBean(registered, new ObjectName(name));
				Method start = method(code, "start");
				if (start != null)
					start.invoke(service);
				started.add(service);
				log.info("Started service " + name + " (" + code.getName() + ")");
			} catch (Throwable e) {
				log.error("Service " + name + " failed to start", e);
			}
		}
	}

	public void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Object service = started.get(i);
			try {
				Method stop = method(service.getClass(), "stop");
				if (stop != null)
					stop.invoke(service);
			} catch (Throwable e) {
				log.warn("stopping " + service.getClass().getName() + " failed", e);
			}
		}
		started.clear();
	}

	private static Method method(Class<?> c, String name) {
		try {
			return c.getMethod(name);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static void setAttribute(Object service, String name, String text) throws Exception {
		for (Method m : service.getClass().getMethods()) {
			if (!m.getName().equals("set" + name) || m.getParameterCount() != 1)
				continue;
			Class<?> t = m.getParameterTypes()[0];
			Object value;
			if (t == String.class)
				value = text;
			else if (t == int.class || t == Integer.class)
				value = Integer.valueOf(text);
			else if (t == long.class || t == Long.class)
				value = Long.valueOf(text);
			else if (t == boolean.class || t == Boolean.class)
				value = Boolean.valueOf(text);
			else
				continue;
			m.invoke(service, value);
			return;
		}
		throw new IllegalArgumentException("no attribute " + name + " on " + service.getClass().getName());
	}
}
