package com.obtevik.maven.plugins.rewriting;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;

/**
 * Reads the pom text held in a StringBuilder as XML events and replaces spans of that same text.
 */
public class ModifiedPomXMLEventReader extends EventReaderDelegate {

	private final StringBuilder pom;

	private final XMLInputFactory factory;

	public ModifiedPomXMLEventReader(StringBuilder input, XMLInputFactory factory) throws XMLStreamException {
		this.pom = input;
		this.factory = factory;
		rewind();
	}

	/**
	 * Starts reading again from the top of the current pom text.
	 */
	public void rewind() throws XMLStreamException {
		// Parses a snapshot of the current text; edits to the builder are seen only after the next
		// rewind.
		setParent(factory.createXMLEventReader(new StringReader(pom.toString())));
	}

	/**
	 * Replaces the text between two character offsets and starts reading again from the top.
	 */
	public void replace(int start, int end, String text) throws XMLStreamException {
		pom.replace(start, end, text);
		// Offsets from the earlier parse no longer match the edited text.
		rewind();
	}
}
