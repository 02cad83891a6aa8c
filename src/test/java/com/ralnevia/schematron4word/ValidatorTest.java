/*
 * Tests the command-line validator end to end by launching it in a separate JVM and checking its
 * stdout, stderr and exit code. Each test calls run, which fills the shared out and err fields
 * before returning the exit status, so assertions on those fields must follow a run call. Exit 0
 * is expected whenever reports are produced, even for invalid documents; 255 is expected for
 * missing paths, unreadable files and malformed XML.
 */
package com.ralnevia.schematron4word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs Validator.main in a child JVM, as a user does, since it calls System.exit. */
public class ValidatorTest {
	private static final String DIR = "src/test/resources/";
	/**
	 * Expected report for invalid.xml, where %s takes the haltOnInvalid flag and tstamp is empty
	 * because run blanks timestamps.
	 */
	private static final String INVALID = "<errors systemId='" + DIR + "invalid.xml' haltOnInvalid='%s' tstamp=''>"
			+ "<error location='/w:document[1]/w:p[@w:rsidR=&apos;00A1&apos;]'>Attribute \"style\" is required and must be specified for element type \"p\".</error>"
			+ "<error location='/w:document[1]/w:p[@w:rsidR=&apos;00A1&apos;]'>Attribute \"size\" must be declared for element type \"p\".</error>"
			+ "<error location='/w:document[1]'>The content of element type \"doc\" must match \"(title,p*)\".</error>"
			+ "<error location='/'>An element with the identifier \"none\" must appear in the document.</error></errors>\n";
	private String out;
	private String err;

	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Validator.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		// Timestamps differ on every run, so each tstamp attribute is blanked to make the output
		// comparable with fixed strings.
		out = new String(p.getInputStream().readAllBytes()).replaceAll("tstamp='[^']*'", "tstamp=''");
		err = new String(p.getErrorStream().readAllBytes());
		return p.waitFor();
	}

	@Test
	public void validate() throws Exception {
		assertEquals(0, run(DIR + "valid.xml", DIR + "invalid.xml"));
		assertEquals("<errors systemId='" + DIR + "valid.xml' haltOnInvalid='false' tstamp=''></errors>\n"
				+ String.format(INVALID, false), out);
	}

	@Test
	public void haltOnInvalid() throws Exception {
		// With the flag, only invalid.xml is reported and valid.xml, listed after it, adds nothing
		// to out, yet the exit code stays 0.
		assertEquals(0, run("--halt-on-invalid", DIR + "invalid.xml", DIR + "valid.xml"));
		assertEquals(String.format(INVALID, true), out);
		assertTrue(err, err.contains("[info]:Halting on first invalid document"));
	}

	@Test
	public void missingPaths() throws Exception {
		assertEquals(255, run());
		assertEquals("[FATAL]:no paths supplied for validation\n", err);
		// A nonexistent file fails with the same 255 status as an empty argument list.
		assertEquals(255, run(DIR + "none.xml"));
		assertTrue(err, err.startsWith("[FATAL]:") && err.contains("none.xml (No such file or directory)"));
	}

	@Test
	public void malformed() throws Exception {
		// Malformed XML writes a fatalError element with its line and column to stdout and also a
		// FATAL line to stderr.
		assertEquals(255, run(DIR + "broken.xml"));
		assertEquals("<errors systemId='" + DIR + "broken.xml' haltOnInvalid='false' tstamp=''><fatalError line='3' column='69'>"
				+ "The element type \"title\" must be terminated by the matching end-tag \"&lt;/title&gt;\".</fatalError></errors>\n", out);
		assertTrue(err, err.startsWith("[FATAL]:The element type \"title\""));
	}
}
