// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: an MPD (Movex program definition) sent by a BCI client, i.e. the main program with its
// input values, panels and called programs, environment properties (CONO, DIVI, LANG) and the
// host/port of an interactive client. It travels as XML (toXML / fromXML).
package com.intentia.movex.mpd.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MPD {

	public String Name;

	public MPDProgram MainProgram;

	private Hashtable properties = new Hashtable();

	/** Host of the interactive client, null when the MPD runs without one. */
	private String interactiveHost;

	private int interactivePort = -1;

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return (String)properties.get(name);
	}

	public boolean isInteractive() {
		return interactiveHost != null && interactiveHost.length() > 0;
	}

	public String getInteractiveHost() {
		return interactiveHost;
	}

	public int getInteractivePort() {
		return interactivePort;
	}

	/**
	 * Writes the MPD as an XML document.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<MPD");
		attr(sb, "Name", Name);
		attr(sb, "InteractiveHost", interactiveHost);
		if (interactiveHost != null)
			attr(sb, "InteractivePort", "" + interactivePort);
		sb.append(">\n");
		Enumeration e = properties.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			sb.append(" <Property");
			attr(sb, "Name", key);
			attr(sb, "Value", (String)properties.get(key));
			sb.append("/>\n");
		}
		if (MainProgram != null)
			programXML(sb, MainProgram, " ");
		sb.append("</MPD>\n");
		return sb.toString();
	}

	private static void programXML(StringBuffer sb, MPDProgram pgm, String ind) {
		sb.append(ind).append("<Program");
		attr(sb, "Name", pgm.Name);
		sb.append(">\n");
		fieldsXML(sb, pgm.inputs, ind + " ");
		for (int i = 0; i < pgm.Panels.size(); i++) {
			MPDPanel p = (MPDPanel)pgm.Panels.get(i);
			sb.append(ind).append(" <Panel");
			attr(sb, "Name", p.Name);
			attr(sb, "Mode", "" + p.Mode);
			attr(sb, "PXFKey", p.PXFKey);
			sb.append(">\n");
			fieldsXML(sb, p.Fields, ind + "  ");
			sb.append(ind).append(" </Panel>\n");
		}
		for (int i = 0; i < pgm.Programs.size(); i++) {
			programXML(sb, (MPDProgram)pgm.Programs.get(i), ind + " ");
		}
		sb.append(ind).append("</Program>\n");
	}

	private static void fieldsXML(StringBuffer sb, Vector fields, String ind) {
		for (int i = 0; i < fields.size(); i++) {
			MPDField f = (MPDField)fields.get(i);
			sb.append(ind).append("<Field");
			attr(sb, "Name", f.Name);
			attr(sb, "Value", f.value);
			sb.append("/>\n");
		}
	}

	/** Appends name="value", nothing for a null value. */
	private static void attr(StringBuffer sb, String name, String value) {
		if (value == null)
			return;
		sb.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\t': sb.append("&#9;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Reads an MPD from the XML written by toXML.
	 */
	public static MPD fromXML(String xml) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // report by exception, not on stderr
			root = db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw (IOException)new IOException("Invalid MPD XML: " + e.getMessage()).initCause(e);
		}
		if (!root.getTagName().equals("MPD"))
			throw new IOException("Invalid MPD XML: root is " + root.getTagName());
		try {
			return read(root);
		} catch (NumberFormatException e) {
			throw (IOException)new IOException("Invalid MPD XML: " + e.getMessage()).initCause(e);
		}
	}

	private static MPD read(Element root) {
		MPD mpd = new MPD();
		mpd.Name = value(root, "Name");
		mpd.interactiveHost = value(root, "InteractiveHost");
		if (mpd.interactiveHost != null)
			mpd.interactivePort = Integer.parseInt(root.getAttribute("InteractivePort"));
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element el = (Element)n;
			if (el.getTagName().equals("Property"))
				mpd.setProperty(el.getAttribute("Name"), el.getAttribute("Value"));
			else if (el.getTagName().equals("Program"))
				mpd.MainProgram = readProgram(el);
		}
		return mpd;
	}

	private static MPDProgram readProgram(Element pe) {
		MPDProgram pgm = new MPDProgram();
		pgm.Name = value(pe, "Name");
		for (Node n = pe.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element el = (Element)n;
			if (el.getTagName().equals("Field")) {
				pgm.inputs.add(new MPDField(el.getAttribute("Name"), value(el, "Value")));
			} else if (el.getTagName().equals("Panel")) {
				MPDPanel p = new MPDPanel();
				p.Name = value(el, "Name");
				if (el.hasAttribute("Mode"))
					p.Mode = Integer.parseInt(el.getAttribute("Mode"));
				if (el.hasAttribute("PXFKey"))
					p.PXFKey = el.getAttribute("PXFKey");
				for (Node fn = el.getFirstChild(); fn != null; fn = fn.getNextSibling()) {
					if (fn instanceof Element && ((Element)fn).getTagName().equals("Field")) {
						Element fe = (Element)fn;
						p.Fields.add(new MPDField(fe.getAttribute("Name"), value(fe, "Value")));
					}
				}
				pgm.Panels.add(p);
			} else if (el.getTagName().equals("Program")) {
				pgm.Programs.add(readProgram(el));
			}
		}
		return pgm;
	}

	/** Attribute value, null when absent. */
	private static String value(Element el, String name) {
		return el.hasAttribute(name) ? el.getAttribute(name) : null;
	}
}
