package com.obtevik.maven.plugins.api;

import com.obtevik.maven.plugins.rewriting.ModifiedPomXMLEventReader;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.ReaderFactory;

/**
 * Reads a pom file, and reads or replaces the project's own version in its text.
 */
public class PomHelper {

	private static final String PROJECT_VERSION_PATH = "/project/version";

	public static StringBuilder readXmlFile(File file) throws IOException {

		Reader reader = ReaderFactory.newXmlReader(file);
		try {
			return new StringBuilder(IOUtil.toString(reader));
		}
		finally {
			IOUtil.close(reader);
		}
	}

	/**
	 * Returns the text of /project/version, or null when the pom has none.
	 */
	public static String getProjectVersion(ModifiedPomXMLEventReader pom) throws XMLStreamException {

		StringBuilder version = new StringBuilder();
		return findProjectVersion(pom, version) != null ? version.toString().trim() : null;
	}

	/**
	 * Replaces the text of /project/version, leaving the rest of the pom text as it was.
	 */
	public static void setProjectVersion(ModifiedPomXMLEventReader pom, String value) throws XMLStreamException {

		int[] span = findProjectVersion(pom, new StringBuilder());
		if (span == null) {
			throw new XMLStreamException(String.format("Project version element '%s' not found in pom", PROJECT_VERSION_PATH));
		}
		pom.replace(span[0], span[1], value);
	}

	/**
	 * Reads the pom from the top to /project/version, collects its text and returns the character
	 * offsets where that text starts and ends, or null when the pom has no such element.
	 */
	private static int[] findProjectVersion(ModifiedPomXMLEventReader pom, StringBuilder text) throws XMLStreamException {

		// Earlier searches or replacements leave the reader partway through the document, so each
		// search parses again from the top.
		pom.rewind();
		String path = "";
		while (pom.hasNext()) {
			XMLEvent event = pom.nextEvent();
			if (event.isStartElement()) {
				// The path holds the local names of the open elements, so a version nested deeper,
				// such as a parent's, does not match.
				path = path + "/" + event.asStartElement().getName().getLocalPart();
				if (PROJECT_VERSION_PATH.equals(path)) {
					// Peek rather than consume: the offset of the first event after the start tag
					// is where the element's content begins.
					int start = pom.peek().getLocation().getCharacterOffset();
					while (!(event = pom.nextEvent()).isEndElement()) {
						if (event.isCharacters()) {
							text.append(event.asCharacters().getData());
						}
					}
					// The end tag's offset closes the span, so a replacement covers all the
					// content, surrounding whitespace included.
					return new int[] { start, event.getLocation().getCharacterOffset() };
				}
			}
			else if (event.isEndElement()) {
				path = path.substring(0, path.lastIndexOf('/'));
			}
		}
		return null;
	}
}
