// Stand-in for Android's SAX parser factory on the JVM: Android's parsers report local names, the
// JVM's default one does not, so this hands out the JVM's parsers with namespaces on. Chosen by
// -Djavax.xml.parsers.SAXParserFactory in the test and start JVMs.
package com.prirevia.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory jvm_factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		jvm_factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm_factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm_factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm_factory.getFeature(name);
	}
}
