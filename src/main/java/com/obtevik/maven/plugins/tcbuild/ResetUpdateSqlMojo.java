/*
 * This goal writes the content of a source SQL file onto the end of a destination file, or over
 * it. It then empties the source and can copy the destination to target/sql/update.sql under the
 * project base directory. The steps run in that order and each failure raises
 * MojoFailureException. Because the source is emptied only after its content has been written and
 * the writer closed, a failed copy leaves the source unchanged. A missing source fails the build,
 * while an empty source ends the goal with nothing written, emptied or copied.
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

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "reset-update-sql", aggregator = true)
public class ResetUpdateSqlMojo extends AbstractMojo {

	/**
	 * Source update sql file
	 */
	@Parameter(defaultValue = "")
	private File updateSqlSourceFile;

	/**
	 * Destination update sql file (requires to set up directory where
	 * all previously built sql scripts located).
	 */
	@Parameter(defaultValue = "")
	private File updateSqlDestinationFile;

	/**
	 * Whether append update sql file to destination or just override it
	 */
	@Parameter(defaultValue = "true")
	private boolean updateSqlFileAppend;

	/**
	 * Whether to copy the destination update sql file to target
	 */
	@Parameter(defaultValue = "true")
	private boolean updateSqlFileCopyToTarget;

	/**
	 * This is used only to build the target copy path.
	 */
	@Parameter(property = "project.basedir")
	private File mavenProjectBasedir;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		getLog().info(String.format("Reset update sql file '%s' to '%s'",
				updateSqlSourceFile.getName(), updateSqlDestinationFile.getName()));

		// check source update sql file

		if (!updateSqlSourceFile.exists()) {
			throw new MojoFailureException(String.format("Update sql script file '%s' not found", updateSqlSourceFile.getPath()));
		}
		else if (updateSqlSourceFile.length() == 0){
			// This early return also skips the target copy, even when updateSqlFileCopyToTarget is
			// true.
			getLog().info(String.format("Update sql script file '%s' is empty", updateSqlSourceFile.getPath()));
			return;
		}

		if (!updateSqlDestinationFile.getParentFile().exists()) {
			updateSqlDestinationFile.getParentFile().mkdirs();
		}

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {

			getLog().info(String.format("Copy update sql file content to '%s' (append %s)",
					updateSqlDestinationFile.getPath(), updateSqlFileAppend));

			// Appending needs both the flag and an existing file. With the flag on and no file, a
			// new file is created; with the flag off, the file is truncated.
			boolean append = updateSqlDestinationFile.exists() && updateSqlFileAppend;

			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateSqlDestinationFile, append), StandardCharsets.UTF_8));

			// This is checked after the stream is opened. Without append, the stream has already
			// truncated the file to length 0, so the two separating blank lines are written only
			// when appending to existing content.
			if (updateSqlDestinationFile.exists() && updateSqlDestinationFile.length() > 0) {
				writer.newLine();
				writer.newLine();
			}

			// The header names the destination, not the source, so appending to "all.sql" writes
			// "-- all.sql" above each section.
			writer.write(String.format("-- %s", updateSqlDestinationFile.getName()));
			writer.newLine();
			writer.newLine();

			String line = null;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(updateSqlSourceFile), StandardCharsets.UTF_8));

			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
		}
		catch (Exception ex) {
			throw new MojoFailureException("Failed to copy update sql file content", ex);
		}
		finally {
			// The reader is closed before the writer, and a failure to close either one fails the
			// build.
			if (reader != null) {
				try { reader.close(); } catch (IOException e) {
					throw new MojoFailureException("Failed to close update sql file reader", e);
				}
			}
			if (writer != null) {
				try { writer.close(); } catch (IOException e) {
					throw new MojoFailureException("Failed to close update sql file writer", e);
				}
			}
		}

		// reset source update sql file

		getLog().info(String.format("Reset update sql file '%s' content to empty", updateSqlSourceFile.getPath()));

		// Opening a FileOutputStream without append truncates the source to zero length, and the
		// empty body closes it at once.
		try (
			OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(updateSqlSourceFile), StandardCharsets.UTF_8);
		) {}
		catch (Exception e) {
			throw new MojoFailureException("Failed to reset update sql source file content", e);
		}

		// copy build update sql from local path to target resource directory

		if (updateSqlFileCopyToTarget) {

			try {

				getLog().info(String.format("Copy update sql file '%s' to target", updateSqlDestinationFile.getPath()));

				// The path is fixed, so each run overwrites update.sql in target.
				File updateSqlFile = new File(mavenProjectBasedir, "/target/sql/update.sql");

				if (!updateSqlFile.getParentFile().exists()) {
					updateSqlFile.getParentFile().mkdirs();
				}

				try (
					FileOutputStream outputStream = new FileOutputStream(updateSqlFile);
				) {
					// The whole destination is copied, including sections appended by earlier
					// runs, not only this run's content.
					Files.copy(Paths.get(updateSqlDestinationFile.getPath()), outputStream);
				}
			}
			catch (Exception e) {
				throw new MojoFailureException("Failed to copy update sql file to target", e);
			}
		}
	}
}
