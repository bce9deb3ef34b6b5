/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Documento XML letto senza namespace: gli XPath nominano gli elementi senza prefisso */
public class DomMessage {

	private Document document;
	private XPath xpath = XPathFactory.newInstance().newXPath();

	public DomMessage(String xml) throws ParserConfigurationException, SAXException, IOException {
		this(new InputSource(new StringReader(xml)));
	}

	public DomMessage(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		this(new ByteArrayInputStream(xml));
	}

	public DomMessage(InputStream xml) throws ParserConfigurationException, SAXException, IOException {
		this(new InputSource(xml));
	}

	private DomMessage(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
	}

	public XPath xpath() {
		return xpath;
	}

	public Node xpathGetNode(String expr) throws XPathExpressionException {
		return (Node) xpath.evaluate(expr, document, XPathConstants.NODE);
	}

	public NodeList xpathGetNodeList(String expr) throws XPathExpressionException {
		return (NodeList) xpath.evaluate(expr, document, XPathConstants.NODESET);
	}

	public String xpathGetString(String expr) throws XPathExpressionException {
		return xpath.evaluate(expr, document);
	}
}
