package com.obtevik.maven.plugins.tcbuild;

import com.obtevik.maven.plugins.api.PomHelper;
import com.obtevik.maven.plugins.rewriting.ModifiedPomXMLEventReader;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.WriterFactory;
import org.codehaus.stax2.XMLInputFactory2;

/**
 * Increments one number in the version file and writes the version built from the values read
 * before the increment into the root pom.xml.
 */
@Mojo(name = "setup-version", aggregator = true)
public class ProjectVersionMojo extends AbstractMojo {
	
	/**
	 * Enable or disable build version number increment
	 */
	@Parameter(defaultValue = "true")
	private boolean buildVersionIncrement;

	/**
	 * Project version number properties source-file
	 */
	@Parameter(defaultValue = "version")
	private File buildVersionFile;

	/**
	 * New project version number pattern (e.g. parameter from version file $[category])
	 */
	@Parameter(defaultValue = "$[major].$[minor].$[maintenance].$[build]")
	private String buildVersionPattern;

	/**
	 * New project version number either major, minor, maintenance or build category
	 */
	@Parameter(defaultValue = "build")
	private String buildVersionIncrementCategory;

	public void execute() throws MojoExecutionException, MojoFailureException {

		getLog().info(String.format("Setup project version (increment current version number: %s)", buildVersionIncrement));

		if (buildVersionIncrement) {

			if (!buildVersionFile.exists()) {
				throw new MojoFailureException(String.format("Build version file '%s' not found", buildVersionFile.getName()));
			}

			try {

				// read current version parameters from version file

				Map<String, String> versionMap = new LinkedHashMap<>();

				List<String> lines = Files.readAllLines(Paths.get(buildVersionFile.getPath()), Charset.forName("UTF-8"));
				lines.forEach(line -> {
					// A line without "=" becomes a key with a null value. Text after a second "="
					// is dropped, so "a=b=c" is stored as a=b.
					String[] keyValue = line.split("="); //it should have two parts, the key and the value
					if (keyValue != null && keyValue.length > 0) {
						versionMap.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : null);
					}
				});

				// setup new version number explicitly

				String newVersion = buildVersionPattern;
				getLog().info(String.format("Project build version number pattern: %s", buildVersionPattern));

				for (String key : versionMap.keySet()) {
					// Keys without a value are skipped. Placeholders with no matching key, or with
					// a key that has no value, stay as literal text.
					if (versionMap.get(key) != null) {
						newVersion = newVersion.replace(String.format("$[%s]", key), versionMap.get(key));
					}
				}

				getLog().info(String.format("New project build version number: %s", newVersion));

				// increment version number by one in version file

				if (versionMap.containsKey(buildVersionIncrementCategory)) {

					getLog().info(String.format("Increment version number category '%s' by one", buildVersionIncrementCategory));

					// Integer.parseInt throws on a missing or non-numeric value, such as a key
					// written with no "=". The goal then fails before the file is rewritten.
					int newNumber = Integer.parseInt(versionMap.get(buildVersionIncrementCategory)) + 1;
					versionMap.put(buildVersionIncrementCategory, String.valueOf(newNumber));
				}
				else {
					throw new Exception(String.format("Build version increment category '%s' not found in version file", buildVersionIncrementCategory));
				}

				// rewrite back in original file

				List<String> newLines = versionMap.keySet().stream().map(key -> String.format("%s=%s", key, versionMap.get(key))).collect(Collectors.toList());
				// Keys are written back in the order they were read, but blank lines and comments
				// turn into plain key=value entries, e.g. "=null".
				Files.write(Paths.get(buildVersionFile.getPath()), newLines);

				// update root pom.xml project version

				// The path is resolved against the working directory, not the project base
				// directory, so the goal must be run from the root project.
				File outFile = new File("pom.xml");

				StringBuilder input = PomHelper.readXmlFile(outFile);

				ModifiedPomXMLEventReader pom = newModifiedPomXER(input);

				final String oldVersion = PomHelper.getProjectVersion(pom);

				// The pom is rewritten only when the version really changes; the version file
				// above has already been incremented either way.
				if (!newVersion.equals(oldVersion)) {

					getLog().info("Update root pom.xml with new project version");

					PomHelper.setProjectVersion(pom, newVersion);
					writeFile(outFile, input);
				}

			} catch (Exception e) {
				throw new MojoFailureException("Failed to setup project version", e);
			}
		}
	}

	/**
	 * Returns null when the parser cannot be built; the error is only logged, and the next pom
	 * call then fails with a null pointer.
	 */
	private final ModifiedPomXMLEventReader newModifiedPomXER(StringBuilder input) {

		ModifiedPomXMLEventReader newPom = null;

		try {

			XMLInputFactory inputFactory = XMLInputFactory2.newInstance();
			inputFactory.setProperty("org.codehaus.stax2.preserveLocation", Boolean.TRUE);
			// External entities are turned off, so entity references in the pom are not resolved
			// from outside files.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			newPom = new ModifiedPomXMLEventReader(input, inputFactory);

		} catch (XMLStreamException e) {

			getLog().error(e);
		}

		return newPom;
	}

	private final void writeFile(File outFile, StringBuilder input) throws IOException {

		Writer writer = WriterFactory.newXmlWriter(outFile);
		try {
			IOUtil.copy(input.toString(), writer);
		}
		finally {
			IOUtil.close(writer);
		}
	}
}
