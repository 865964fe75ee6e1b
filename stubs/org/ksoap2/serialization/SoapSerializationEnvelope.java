// Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served here): writes and reads SOAP 1.1.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public boolean dotNet;

	/** Only SOAP 1.1 envelopes are written, whatever the version. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The envelope of bodyOut; with dotNet its properties are qualified by its namespace. */
	public String toXml() {
		SoapObject out = (SoapObject) bodyOut;
		String name = (dotNet ? "" : "n0:") + out.name;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body><" + name
				+ (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + escape(out.namespace) + "\">");
		for (int i = 0; i < out.names.size(); i++) {
			xml.append("<" + out.names.get(i) + ">" + escape(out.values.get(i)) + "</" + out.names.get(i) + ">");
		}
		return xml + "</" + name + "></v:Body></v:Envelope>";
	}

	/** Reads the answer's body element into bodyIn, its children's text as properties; a fault is thrown. */
	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node answer = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild();
		while (!(answer instanceof Element)) {
			answer = answer.getNextSibling();
		}
		if (ENV.equals(answer.getNamespaceURI()) && answer.getLocalName().equals("Fault")) {
			throw new IOException(((Element) answer).getElementsByTagName("faultstring").item(0).getTextContent());
		}
		SoapObject body = new SoapObject(answer.getNamespaceURI(), answer.getLocalName());
		for (Node child = answer.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				// Values are plain Strings; ksoap2 gives SoapPrimitive objects for simple
				// elements.
				body.addProperty(child.getLocalName(), child.getTextContent());
			}
		}
		bodyIn = body;
	}

	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
