package ru.evlatra.cellbox.example;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlPullParserException;

import ru.evlatra.cellbox.data.BulkData;
import ru.evlatra.cellbox.data.DataParser;
import ru.evlatra.cellbox.data.FolderData;
import ru.evlatra.cellbox.data.TemplateData;

/**
 * Example for the data library: reads the templates, a record and a folder from the sample files
 * in the folder given as the first argument (default "example"), and prints the record as XML and
 * as CSV, and the folder as XML.
 */
public class DataExample {

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "example";
		ArrayList<TemplateData> templates = DataParser.parseTemplates(open(dir + "/templates.xml"));
		System.out.println("Templates: " + templates.size() + ", first: "
				+ templates.get(0).getName() + " with " + templates.get(0).getFields().size()
				+ " fields");

		BulkData record = DataParser.parseBulk(open(dir + "/bulk.xml"), 42, templates);
		StringWriter csv = new StringWriter();
		record.inflateToCSV(csv, ";", "\n", "/Documents/");
		StringWriter xml = new StringWriter();
		record.inflateToXML(xml);
		System.out.println("Record '" + record.getName() + "' as XML:\n" + xml);
		System.out.println("Record as CSV:\n" + csv);

		FolderData folder = DataParser.parseFolder(open(dir + "/folder.xml"), 3, 0);
		System.out.println("Folder " + folder.getId() + " in " + folder.getParentId() + ":\n"
				+ folder.inflateToXML(new StringWriter()));
	}

	private static XmlPullParser open(String path) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new FileReader(path, java.nio.charset.StandardCharsets.UTF_8));
		return parser;
	}

}
