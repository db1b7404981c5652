/*
 * Writes the outgoing SoapObject as a SOAP 1.1 envelope by hand, posts it with the given timeout
 * for both connecting and reading, and parses the answer's first Body element into nested
 * SoapObjects through read.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for ksoap2, which no registry here serves: posts the envelope's request as SOAP 1.1
 * over HTTP and reads the answer into the envelope. A fault throws an IOException with its
 * faultstring.
 */
public class HttpTransportSE {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private String url;

	private int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		SoapObject request = (SoapObject) envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\""
				+ SOAP_NS + "\"><soap:Body><n:" + request.getName() + " xmlns:n=\"" + request.getNamespace() + "\">");
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < request.getPropertyCount(); i++) {
			request.getPropertyInfo(i, info);
			// A null parameter is left out.
			if (request.getProperty(i) != null)
				xml.append("<" + info.getName() + ">" + escape(request.getProperty(i).toString()) + "</" + info.getName()
						+ ">");
		}
		xml.append("</n:" + request.getName() + "></soap:Body></soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}

		// A fault comes with status 500, so its body is the error stream.
		Element answer;
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			answer = firstElement(body);
		} catch (Exception e) {
			throw new IOException("Cannot read the answer of " + url + ": " + e.getMessage(), e);
		}
		if ("Fault".equals(answer.getLocalName()))
			throw new IOException(answer.getElementsByTagName("faultstring").item(0).getTextContent());
		envelope.bodyIn = read(answer);
	}

	/**
	 * An element with children gives a SoapObject, one with text its String, an empty one an
	 * "anyType" SoapObject.
	 */
	private static Object read(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				object.addProperty(child.getLocalName(), read((Element) child));
		if (object.getPropertyCount() > 0 || element.getParentNode().getLocalName().equals("Body"))
			return object;
		String text = element.getTextContent();
		// Leaf text comes back as a plain String, where ksoap2 gives a SoapPrimitive; toString
		// gives the text in both cases.
		return text.isEmpty() ? new SoapObject(null, "anyType") : text;
	}

	private static Element firstElement(Node node) {
		Node child = node.getFirstChild();
		while (!(child instanceof Element))
			child = child.getNextSibling();
		return (Element) child;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
