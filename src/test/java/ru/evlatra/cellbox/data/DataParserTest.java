/*
 * Reads the example templates, record and folder from XML files under example/ and from strings.
 * It checks that each one writes back to XML that parses to the same output again. It also checks
 * the CSV rows of a record, which fields count as empty, and the Base64 text helpers.
 */
package ru.evlatra.cellbox.data;

import static org.junit.Assert.*;

import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataParserTest {

	private static XmlPullParser file(String name) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		// The path is relative to the working directory, so the tests must run from the folder
		// that holds example/.
		p.setInput(new FileReader("example/" + name, StandardCharsets.UTF_8));
		return p;
	}

	private static XmlPullParser text(String xml) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new StringReader(xml));
		return p;
	}

	@Test
	public void parsesTemplatesWithEveryTypeAndWritesThemBack() throws Exception {
		// Only the first template in the file is checked.
		TemplateData t = DataParser.parseTemplates(file("templates.xml")).get(0);
		StringBuilder types = new StringBuilder();
		for (FieldData f : t.getFields()) {
			// Stripping the FieldData suffix from each class name gives the type words, so the
			// expected line follows the order of the fields in the template.
			types.append(f.getClass().getSimpleName().replace("FieldData", "")).append(' ');
		}
		assertEquals("Name String Password URL Memo Date Choice Integer Float File Image ",
				types.toString());
		assertEquals("icons/login.png", t.getIndexIconData().getKey());
		String xml = t.inflateToXML(new StringWriter()).toString();
		// The id comes from the second argument, not from the XML.
		TemplateData again = DataParser.parseTemplate(text(xml), 7);
		assertEquals(7, again.getId());
		// Writing, parsing and writing again must give the same text, which shows that the written
		// form is read back whole.
		assertEquals(xml, again.inflateToXML(new StringWriter()).toString());
	}

	@Test
	public void namesWithMarkupRoundTrip() throws Exception {
		String xml = "<template key=\"t\" name=\"A &amp; &quot;B&quot; &lt;C&gt;\">"
				+ "<field key=\"k\" name=\"Kind\" type=\"choice\"><choice key=\"w\" name=\"&lt;Work&gt;\"/></field>"
				+ "</template>";
		TemplateData t = DataParser.parseTemplate(text(xml), 1);
		// Entities in attributes are decoded on reading: &amp;, &quot;, &lt; and &gt; become &, ",
		// < and >.
		assertEquals("A & \"B\" <C>", t.getName());
		String out = t.inflateToXML(new StringWriter()).toString();
		// Writing escapes them again, and the escaped text parses back to the same output.
		assertTrue(out, out.contains("name=\"&lt;Work&gt;\""));
		assertEquals(out, DataParser.parseTemplate(text(out), 1).inflateToXML(new StringWriter()).toString());
	}

	@Test
	public void recordRoundTripsThroughXml() throws Exception {
		ArrayList<TemplateData> templates = DataParser.parseTemplates(file("templates.xml"));
		BulkData record = DataParser.parseBulk(file("bulk.xml"), 42, templates);
		assertEquals("Mail account", record.getName());
		assertEquals(42, record.getId());
		assertEquals("icons/login.png", record.getIndexIconData().getKey());
		String xml = record.inflateToXML(new StringWriter()).toString();
		// The record's XML holds this field's value as Base64 text.
		assertTrue(xml.contains(">czNjcsOpdA==</field>"));
		BulkData again = DataParser.parseBulk(text(xml), 42, templates);
		assertEquals(xml, again.inflateToXML(new StringWriter()).toString());
	}

	@Test
	public void recordAsCsvSkipsEmptyFields() throws Exception {
		BulkData record = DataParser.parseBulk(file("bulk.xml"), 1,
				DataParser.parseTemplates(file("templates.xml")));
		// Each field becomes one row of label, value, the given folder path and type, joined by
		// the separator, and a blank line ends the record.
		String csv = record.inflateToCSV(new StringWriter(), ";", "\n", "/Documents/").toString();
		// The template's File and Image fields get no rows because they are empty in this record,
		// and the memo's line break stays inside its value.
		assertEquals("Title;Mail account;/Documents/;name\n" + "User;ivan;/Documents/;string\n"
				+ "Password;s3crét;/Documents/;password\n"
				+ "Site;https://mail.example.org/;/Documents/;url\n"
				+ "Note;line1\nline2;/Documents/;memo\n" + "Since;2011-03-05;/Documents/;date\n"
				+ "Kind;Home;/Documents/;choice\n" + "PIN;1234;/Documents/;integer\n"
				+ "Ratio;2.5;/Documents/;float\n" + "\n", csv);
	}

	@Test
	public void choiceWithoutSelectionIsEmpty() {
		FieldDataChoice choice = new FieldDataChoice("k", "Kind", null);
		// Adding a choice does not select it, so the field stays empty until a value is set by the
		// choice's name.
		choice.addChoiceData(new ChoiceData("w", "Work", false));
		assertTrue(choice.isEmpty());
		choice.setValue("Work");
		assertFalse(choice.isEmpty());
	}

	@Test
	public void imageWithoutRawDataIsEmpty() {
		// With -1 as its last argument the image counts as empty, and with 3 it does not.
		assertTrue(new FieldDataImage("p", "Photo", null, -1).isEmpty());
		assertFalse(new FieldDataImage("p", "Photo", null, 3).isEmpty());
	}

	@Test
	public void folderRoundTripsThroughXml() throws Exception {
		FolderData folder = DataParser.parseFolder(file("folder.xml"), 3, 0);
		assertEquals("docs", folder.getKey());
		assertEquals("Documents", folder.getName());
		assertEquals(0, folder.getParentId());
		String xml = folder.inflateToXML(new StringWriter()).toString();
		FolderData again = DataParser.parseFolder(text(xml), 3, 0);
		assertEquals(xml, again.inflateToXML(new StringWriter()).toString());
	}

	@Test
	public void base64TextRoundTripAndBadInput() {
		// The Cyrillic text is encoded through its UTF-8 bytes.
		assertEquals("0J/RgNC40LLQtdGC", DataParser.stringToBase64("Привет"));
		// Spaces and line breaks in the input are ignored when decoding.
		assertEquals("Привет", DataParser.base64ToString("  0J/R\n  gNC40LLQtdGC\n"));
		// A character outside the Base64 alphabet gives null rather than an exception.
		assertNull(DataParser.base64ToString("0J/R*gNC"));
		// Empty text encodes to an empty string.
		assertEquals("", DataParser.stringToBase64(""));
	}

}
