package com.sylaza;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host's part: the JDK's SAX parser, namespace-aware by default as Android's is (ParseHandler reads local names).
 * Named by -Djavax.xml.parsers.SAXParserFactory in the tests and the start.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		setNamespaceAware(true);
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mFactory.setNamespaceAware(isNamespaceAware());
		mFactory.setValidating(isValidating());
		return mFactory.newSAXParser();
	}

	public void setFeature(String pName, boolean pValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(pName, pValue);
	}

	public boolean getFeature(String pName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(pName);
	}
}
