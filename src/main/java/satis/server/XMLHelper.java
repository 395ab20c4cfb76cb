/*
 * Static helpers that parse XML and SVG documents, serialize DOM trees as UTF-8 and edit element
 * text and attributes. The two File loaders share one cache map keyed by absolute path and return
 * deep clones, so callers can edit results without touching the cached tree. The map and each
 * entry are soft references, so the garbage collector may clear either, and clearCache empties or
 * recreates the map. XMLToString delegates to writeXML, which copies the tree into a JAXP document
 * when the original implementation lacks Load and Save support. Parse and I/O errors are logged
 * and turned into null returns.
 */
package satis.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.util.XMLResourceDescriptor;
import org.jboss.logging.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class XMLHelper
{
	private static Logger log = Logger.getLogger(XMLHelper.class);
	/**
	 * Every reader must null-check both get() calls, since the map or any single document can be
	 * cleared at any time.
	 */
	private static SoftReference<Map<String, SoftReference<Document>>> documentCache = new SoftReference<Map<String, SoftReference<Document>>>(new HashMap<String,SoftReference<Document>>());

	public static void clearCache()
	{
		Map<String, SoftReference<Document>> cache = documentCache.get();
		// If the map was already collected, a fresh one is installed so later loads have a map to
		// use.
		if (cache != null)
		{
			cache.clear();
		}
		else
		{
			cache = new HashMap<String, SoftReference<Document>>();
			documentCache = new SoftReference<Map<String, SoftReference<Document>>>(cache);
		}
	}

	public static Document loadXMLDocument(File file)
	{
		Map<String, SoftReference<Document>> cache = documentCache.get();
		if (cache != null)
		{
			// Keying by absolute path lets relative and absolute names for the same file hit one
			// entry.
			SoftReference<Document> softDoc = cache.get(file.getAbsolutePath());
			if (softDoc != null)
			{
				Document doc = softDoc.get();
				if (doc != null)
				{
					try
					{
						// A deep clone is returned so edits by the caller never reach the cached
						// original.
						return (Document) doc.cloneNode(true);
					}
					catch (Exception exc)
					{
						// On a failed clone the method falls through and parses the file again.
						exc.printStackTrace();
						// try to load document from file.
					}
				}
			}
		}

		// Any miss replaces the whole map, so after this call the cache holds only this file and
		// earlier entries are gone.
		cache = new HashMap<String, SoftReference<Document>>();
		documentCache = new SoftReference<Map<String, SoftReference<Document>>>(cache);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			try
			{
				Document doc = builder.parse(file);
				SoftReference<Document> softDoc = new SoftReference<Document>(doc);
				synchronized (cache)
				{
					cache.put(file.getAbsolutePath(), softDoc);
				}
				// The parsed original stays cached and the caller gets a copy, just as on a hit.
				return (Document) doc.cloneNode(true);
			}
			catch (SAXException e)
			{
				log.error(e);
				// Callers must check for null, which stands for any parse or read failure.
				return null;
			}
			catch (IOException e)
			{
				log.error(e);
				return null;
			}
		}
		catch (ParserConfigurationException e)
		{
			log.error(e);
			return null;
		}
	}

	/**
	 * A stream has no path to key on, so this overload neither caches nor clones and returns the
	 * parsed document itself.
	 */
	public static Document loadXMLDocument(InputStream in)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			try
			{
				return builder.parse(in);
			}
			catch (SAXException e)
			{
				log.error(e);
				return null;
			}
			catch (IOException e)
			{
				log.error(e);
				return null;
			}
		}
		catch (ParserConfigurationException e)
		{
			log.error(e);
			return null;
		}
	}

	public static Document loadSVGDocument(InputStream in)
	{
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory sax = new SAXSVGDocumentFactory(parser);
		try
		{
			return sax.createDocument("http://www.w3.org/2000/svg", in);
		}
		catch (IOException e)
		{
			log.error(e);
			return null;
		}
	}

	/**
	 * Uses the same map as the File overload of loadXMLDocument, so a file first loaded there is
	 * served from cache here as a plain clone without SVG parsing.
	 */
	public static Document loadSVGDocument(File file)
	{
		Map<String, SoftReference<Document>> cache = documentCache.get();
		if (cache != null)
		{
			SoftReference<Document> softDoc = cache.get(file.getAbsolutePath());
			if (softDoc != null)
			{
				Document doc = softDoc.get();
				if (doc != null)
				{
					try
					{
						return (Document) doc.cloneNode(true);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						// try to load document from file.
					}
				}
			}
		}

		cache = new HashMap<String, SoftReference<Document>>();
		documentCache = new SoftReference<Map<String, SoftReference<Document>>>(cache);

		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory sax = new SAXSVGDocumentFactory(parser);
		try
		{
			Document doc = sax.createDocument(file.toURL().toString());
			SoftReference<Document> softDoc = new SoftReference<Document>(doc);
			synchronized (cache)
			{
				cache.put(file.getAbsolutePath(), softDoc);
			}
			return (Document) doc.cloneNode(true);
		}
		catch (IOException e)
		{
			log.error(e);
			// On an I/O error the file is retried as plain XML, which replaces the cache map once
			// more.
			return loadXMLDocument(file);
		}

	}

	public static String XMLToString(Document doc)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			writeXML(doc, b);
			b.flush();
			// Decoded with UTF-8 because writeXML always sets that output encoding.
			return b.toString("UTF-8");
		}
		catch (IOException e)
		{
			log.error(e);
			return null;
		}
	}

	public static void writeXML(Document doc, OutputStream out) throws IOException
	{
		// DOM Level 3 Load and Save is used directly when the document's own implementation
		// provides it.
		if (doc.getImplementation() instanceof DOMImplementationLS)
		{
			DOMImplementationLS domLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domLS.createLSSerializer();
			LSOutput lsOut = domLS.createLSOutput();
			lsOut.setEncoding("UTF-8");
			lsOut.setByteStream(out);
			serializer.write(doc, lsOut);
			try
			{
				out.flush();
			}
			catch (UnsupportedEncodingException e)
			{
				log.error(e);
			}
		}
		else
		{
			// Otherwise the tree is deep-copied into a document from the default JAXP
			// implementation, which the cast expects to offer Load and Save, and the copy goes
			// back through the first branch.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				DOMImplementationLS domLS = (DOMImplementationLS) builder.getDOMImplementation();
				Document newDoc = DOMUtilities.deepCloneDocument(doc, (DOMImplementation) domLS);
				writeXML(newDoc, out);
			}
			catch (ParserConfigurationException e)
			{
				// On this error nothing is written to the stream.
				log.error(e);
			}
		}

	}

	/**
	 * Replaces every direct text and CDATA child with one new CDATA section, keeps child elements
	 * in place, and does nothing for a null element.
	 */
	public static void changeText(Element e, String text)
	{
		if (e != null)
		{
			NodeList valList = e.getChildNodes();
			List<Node> remove = new ArrayList<Node>();
			for (int i = 0; i < valList.getLength(); i++)
			{
				Node n = valList.item(i);
				// Matching nodes are collected first because the child NodeList is live, and
				// removing nodes while walking it would skip siblings.
				if (Node.TEXT_NODE == n.getNodeType() || Node.CDATA_SECTION_NODE == n.getNodeType()) remove.add(n);
			}
			for (int i = 0; i < remove.size(); i++)
				e.removeChild(remove.get(i));
			remove = null;
			Document d = e.getOwnerDocument();
			Node cdata = d.createCDATASection(text);
			// The new text always ends up as the last child, after any remaining child elements.
			e.appendChild(cdata);
		}				
	}

	public static void changeAttr(Element e, String attr, String value)
	{
		if (e != null)
			e.setAttribute(attr, value);
	}

	/**
	 * Joins only direct text and CDATA children, each trimmed first, so children "a " and " b"
	 * give "ab"; text inside nested elements is not included.
	 */
	public static String getText(Element e)
	{
		StringBuffer text = new StringBuffer();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) text.append(n.getNodeValue().trim());
		}
		return text.toString();
	}

	/**
	 * Like changeAttr, a null element is silently skipped.
	 */
	public static void changeAttrNS(Element e, String ns, String attr, String value)
	{
		if (e != null)
			e.setAttributeNS(ns, attr, value);
	}
}
