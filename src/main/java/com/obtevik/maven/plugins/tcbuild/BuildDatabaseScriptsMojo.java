/*
 * When enabled, this goal copies an initial backup file into target/sql/database under the project
 * base directory. It then joins every matching non-directory file from the update folder into one
 * UTF-8 script in that same folder, ordering the files by the version order of their names. The
 * checks run in order: the update folder must exist, then the backup must exist and be non-empty,
 * and each failure raises MojoFailureException. The backup copy runs first and creates the target
 * directory that the combined script is later opened in. If no files match, the goal only logs a
 * warning and writes no script.
 */
package com.obtevik.maven.plugins.tcbuild;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * aggregator = true makes Maven run this goal once for the build rather than once per module.
 */
@Mojo(name = "build-database", aggregator = true)
public class BuildDatabaseScriptsMojo extends AbstractMojo {

	/**
	 * Source initial database backup file
	 */
	@Parameter(defaultValue = "")
	private File initialDatabaseBackupFile;

	/**
	 * File name of the built database update script.
	 */
	@Parameter(defaultValue = "db-update.sql")
	private String initialDatabaseUpdateFileName;

	/**
	 * Enable or disable database scripts build.
	 */
	@Parameter(defaultValue = "false")
	private boolean buildDatabaseScripts;

	/**
	 * Required property name to set up directory where database update sql scripts located.
	 */
	@Parameter(defaultValue = "")
	private File updateScriptsFolder;

	/**
	 * Custom include scripts regexp.
	 */
	@Parameter(defaultValue = ".*\\.sql")
	private String includeScriptsRegexp;

	/**
	 * Every output path in this goal is resolved against this base directory.
	 */
	@Parameter(property = "project.basedir")
	private File mavenProjectBasedir;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		// The default is false, so nothing is checked, copied or written unless the goal is
		// switched on.
		if (!buildDatabaseScripts) {
			getLog().info("Skipping build database scripts...");
			return;
		}

		getLog().info(String.format("Build database scripts from '%s' folder", updateScriptsFolder.getPath()));

		if (!updateScriptsFolder.exists()) {
			throw new MojoFailureException(
					String.format("Update sql scripts folder '%s' not found", updateScriptsFolder.getPath()));
		}

		// copy initial database backup file to target folder
		if (!initialDatabaseBackupFile.exists() || initialDatabaseBackupFile.length() == 0) {
			// A zero-length backup is treated like a missing one, so it also fails the build.
			throw new MojoFailureException(String.format("Initial database backup file '%s' not found or empty",
					initialDatabaseBackupFile.getPath()));
		}
		else {

			try {

				getLog().info(String.format("Copy initial database backup file '%s' to target", initialDatabaseBackupFile.getPath()));

				// new File(parent, child) resolves the child under the parent even when the child
				// starts with a slash, so this becomes basedir/target/sql/database/<backup name>.
				File backupFile = new File(mavenProjectBasedir, String.format("/target/sql/database/%s", initialDatabaseBackupFile.getName()));

				if (!backupFile.getParentFile().exists()) {
					backupFile.getParentFile().mkdirs();
				}

				// FileOutputStream truncates any earlier copy, and try-with-resources closes it
				// even if the copy throws.
				try (
					FileOutputStream outputStream = new FileOutputStream(backupFile);
				) {
					Files.copy(Paths.get(initialDatabaseBackupFile.getPath()), outputStream);
				}
			}
			catch (Exception e) {
				throw new MojoFailureException("Failed to copy initial database backup file to target", e);
			}

			// build update scripts

			final Pattern pattern = Pattern.compile(includeScriptsRegexp);
			// matches() must cover the whole name, so the default ".*\.sql" accepts "1.2.sql" but
			// not "1.2.sql.bak". listFiles returns null when the folder can't be listed, and the
			// null check below then handles it like an empty result.
			File[] scripts = updateScriptsFolder.listFiles((dir, name) -> {

				File f = new File(dir, name);
				if (f.isDirectory()) {
					// skip subdirs
					return false;
				}

				Matcher matcher = pattern.matcher(name);
				return matcher.matches();
			});

			if (scripts != null && scripts.length > 0) {

				getLog().info("Building database update script up to current application version...");

				List<File> list = Arrays.asList(scripts);
				// Arrays.asList is backed by the array, so sorting it in place works even though
				// the list has a fixed size.
				list.sort(new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						// Names are compared as versions once ".sql" is removed (every occurrence,
						// not only the suffix). For example, "1.9.sql" comes before "1.10.sql",
						// although a plain string sort would put "1.10" first.
						ComparableVersion v1 = new ComparableVersion(o1.getName().replace(".sql", ""));
						ComparableVersion v2 = new ComparableVersion(o2.getName().replace(".sql", ""));
						return v1.compareTo(v2);
					}
				});

				BufferedWriter writer = null;

				try {

					// This file goes in the directory created for the backup copy, and
					// append=false overwrites the result of any earlier run.
					File updateSqlDestinationFile = new File(mavenProjectBasedir, String.format("/target/sql/database/%s", initialDatabaseUpdateFileName));
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateSqlDestinationFile, false), StandardCharsets.UTF_8));

					// iterate through sorted list and piece together update sql file

					for (File updateScript : list) {

						getLog().info(String.format("Including '%s' update into '%s' result script...",
								updateScript.getName(), updateSqlDestinationFile.getName()));

						try (
							BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(updateScript), StandardCharsets.UTF_8));
						) {
							String line = null;
							while ((line = reader.readLine()) != null) {
								writer.write(line);
								// newLine writes the platform line separator, so line endings
								// follow the machine running the build rather than the source
								// files.
								writer.newLine();
							}
							// add new line by default per script
							writer.newLine();
						}
					}

					getLog().info(String.format("Database update script was successfully built: '%s'", updateSqlDestinationFile.getPath()));
				}
				catch (Exception ex) {
					throw new MojoFailureException("Failed to build update sql file content", ex);
				}
				finally {
					if (writer != null) {
						try { writer.close(); } catch (IOException e) {
							// close flushes the buffered writer, so the last part of the script
							// reaches disk only here, and a failure here also fails the build.
							throw new MojoFailureException("Failed to close update sql file writer", e);
						}
					}
				}
			}
			else {
				// The backup has already been copied at this point, and the build carries on after
				// this warning.
				getLog().warn(String.format("No corresponding update scripts found in '%s' folder", updateScriptsFolder.getPath()));
			}
		}
	}
}
