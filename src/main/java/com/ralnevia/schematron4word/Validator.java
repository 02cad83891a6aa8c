/*
 * Validates each XML path given on the command line with a validating Xerces SAX parser, with
 * external entities turned off, and prints one errors element per document on standard output.
 * Validation errors wait in a pending list until the parser next reaches an element start or end.
 * They then take that element's xpath attribute as their location, and any still waiting at the
 * end get '/'. Fatal errors skip the pending list and close the report at once.
 */
package com.ralnevia.schematron4word;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Validates the XML documents given on the command line
 * and reports their errors as XML on standard output.
 *
 */
public class Validator extends DefaultHandler {
	/**
	 * Errors that have a location, printed in order by endDocument.
	 */
	private ArrayList<ParseError> errs;
	/**
	 * Errors reported since the last element boundary that have no location yet.
	 */
	private ArrayList<ParseError> pending;
	/**
	 * The xpath attribute values of the open elements, null where an element lacks that attribute.
	 */
	private Stack<String> context;
	private String systemId;
	private boolean haltOnInvalid;
	private static final String HALT_ON_INVALID = "--halt-on-invalid";

	Validator(boolean haltOnInvalid) {
		this.haltOnInvalid = haltOnInvalid;
		errs = new ArrayList<ParseError>();
		pending = new ArrayList<ParseError>();
		context = new Stack<String>();
	}
	
	private void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	/**
	 * Gives any leftover pending errors the root location, then writes the buffered errors and
	 * closes the element that startDocument opened; the exit status stays 0 even when halting.
	 */
	public void endDocument() throws SAXException {
		addError("/");
		Iterator<ParseError> iterator = errs.iterator();
		while (iterator.hasNext()) {
			ParseError error = iterator.next();
			System.out.print(error);
		}
		System.out.print("</errors>\n");
		if (haltOnInvalid && !errs.isEmpty()) {
			info("Halting on first invalid document");
			System.exit(0);
		}
	}
	
	public void startDocument() throws SAXException {
		StringBuilder sb = new StringBuilder("<errors");
		// escape turns a null systemId into the text null instead of failing.
		sb.append(" systemId='").append(escape(systemId)).append("'")
		  .append(" haltOnInvalid='").append(haltOnInvalid).append("'")
		  .append(" tstamp='").append(OffsetDateTime.now()).append("'>");
		System.out.print(sb.toString());
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		// Errors pending from before this start tag are given this element's xpath.
		context.push(atts.getValue("xpath"));
		addError(context.peek());
	}
	
	// attaches the pending validation errors, if any, to the given location
	private void addError(String xpath) {
		for (ParseError error : pending) {
			error.setXPath(xpath);
			errs.add(error);
		}
		pending.clear();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Pending errors go to the element being closed, so an error after <b/> inside <a> is
		// placed on a.
		String xpath = context.pop();
		addError(xpath);
	}
	
	private static void exit(String msg, int code) {
		System.err.println("[FATAL]:" + msg);
		System.exit(code);
	}

	private static void info(String msg) {
		System.err.println("[info]:" + msg);
	}
	
	// escapes a value for the XML report
	private static String escape(String s) {
		// String.valueOf maps null to "null"; & is replaced first so the entities added afterwards
		// are not escaped a second time.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
	
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		Validator v = null;
		SAXParser parser = new SAXParser();
		// The flag may appear anywhere among the arguments, and every other argument is treated as
		// a path.
		boolean haltOnInvalid = Arrays.asList(args).contains(HALT_ON_INVALID);
		try {
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			exit(e.getMessage(), -1);
		}
		String path = null;
		for (int i = 0; i < args.length; i++) {
			path = args[i];
			if (!HALT_ON_INVALID.equals(path)) {
				// A fresh handler for each path keeps each document's error lists and element
				// stack separate, while the single parser is reset after every parse.
				v = new Validator(haltOnInvalid);
				parser.setContentHandler(v);
				parser.setErrorHandler(v);
				v.setSystemId(path);
				try {
					parser.parse(path);
				} catch (SAXException e) {
					exit(e.getMessage(), -1);
				} catch (IOException e) {
					exit(e.getMessage(), -1);
				} finally {
					parser.reset();
				}
			}
		}
		// path stays null only when no arguments were given at all.
		if (path == null) {
			exit("no paths supplied for validation", -1);
		}
		info("Validation completed in " + (System.currentTimeMillis() - start) + " ms");
	}
	
	public void error(SAXParseException e) throws SAXException {
		pending.add(new ParseError(e));
	}
	
	/**
	 * Fatal errors bypass pending and keep their line and column instead of an xpath.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		errs.add(new FatalError(e));
		endDocument();
	}
	
	class ParseError {
		private SAXParseException e;
		private String xpath;
		
		ParseError(SAXParseException e) {
			this.e = e;
		}
		
		void setXPath(String xpath) {
			this.xpath = xpath;
		}
		
		public String toString() {
			
			StringBuilder sb = new StringBuilder("<error");
			sb.append(" location='").append(escape(xpath)).append("'>")
			  .append(escape(e.getMessage()))
			  .append("</error>");
			return sb.toString();
		}
	}
	
	/**
	 * Reports line and column, since no element location is ever set for it.
	 */
	class FatalError extends ParseError {
		private SAXParseException e;
		
		FatalError(SAXParseException e) {
			super(e);
			this.e = e;
		}
		
		public String toString() {
			
			StringBuilder sb = new StringBuilder("<fatalError");
			sb.append(" line='").append(e.getLineNumber()).append("'")
			  .append(" column='").append(e.getColumnNumber()).append("'>")
			  .append(escape(e.getMessage()))
			  .append("</fatalError>");
			return sb.toString();
		}
	}
}
