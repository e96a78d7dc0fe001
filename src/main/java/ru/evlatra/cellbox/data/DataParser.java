/*
 * Defines the XML vocabulary (tag, attribute and type names plus ready-made fragments) shared by
 * the data classes' writers, and reads that XML back through an XmlPullParser into TemplateData,
 * BulkData and FolderData objects. parseTemplates and parseTemplate scan for a template start tag
 * and hand the parser to parseSingleTemplate, which consumes events up to the matching end tag;
 * parseBulk and parseFolder read their own elements directly. Field text in both templates and
 * bulks is Base64 of UTF-8 bytes, decoded with base64ToString, while stringToBase64 does the
 * reverse for writers. The type attribute picks the FieldData subclass by a case-insensitive
 * match, with string fields as the fallback.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.evlatra.cipher.Base64;

public class DataParser {

	public static final String TEMPLATE = "template";
	public static final String FIELD = "field";
	public static final String ICON = "icon";
	public static final String FOLDER = "folder";
	public static final String BULK = "bulk";

	public static final String CLOSE_TAG = ">";
	/**
	 * Ends a self-closing tag and adds a newline, so each such element lands on its own line.
	 */
	public static final String FINAL_CLOSE_TAG = "/>\n";
	public static final String FINAL_OPEN_TAG = "</";
	public static final String OPEN_TAG = "<";
	private static final String EMPTY = "";

	public static final String BLAH_BLAH = "*random comment*";

	/**
	 * Charset for both Base64 directions, so text encoded by stringToBase64 decodes back to the
	 * same characters.
	 */
	private static final String ENCODING = "UTF-8";

	// TAGS
	public static final String TEMPLATE_OPEN = "<template";
	public static final String TEMPLATE_CLOSE = "</template>\n";
	public static final String FIELD_OPEN = "<field";
	public static final String FIELD_CLOSE = "</field>\n";
	public static final String ICON_OPEN = "<icon";
	public static final String ICON_CLOSE = "</icon>\n";
	public static final String CHOICE_OPEN = "<choice";
	public static final String CHOICE_CLOSE = "</choice>\n";
	public static final String CHECKER_OPEN = "<checker";
	public static final String CHECKER_CLOSE = "</checker>\n";
	public static final String CHECKFIELD_OPEN = "<checkfield";
	public static final String CHECKFIELD_CLOSE = "</checkfield>\n";
	public static final String FOLDER_OPEN = "<folder";
	public static final String BULK_OPEN = "<bulk";
	public static final String BULK_CLOSE = "</bulk>\n";

	public static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	// ATTRIBUTES
	public static final String KEY = "key";
	public static final String NAME = "name";
	public static final String HINT = "hint";
	public static final String RAW = "raw";
	public static final String SIZE = "size";
	public static final String SELECTED = "selected";
	public static final String HIDDEN = "hidden";
	public static final String TIMESTAMP = "timestamp";
	public static final String VALUE = "value";
	public static final String PARENT = "parent";
	public static final String TYPE = "type";

	public static final String CHOICE = "choice";
	public static final String NUMERIC = "numeric";
	public static final String DATE = "date";
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String FILE = "file";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String URL = "url";
	public static final String INTEGER = "integer";
	public static final String FLOAT = "float";
	public static final String STRING = "string";
	public static final String PHONE = "phone";
	public static final String MEMO = "memo";

	public static final char SPACE = ' ';
	public static final char CR = '\n';
	public static final char QUOTE = '"';
	public static final char EQUAL = '=';
	/**
	 * Each *_EQUAL fragment starts with a space and ends with the opening quote; callers append
	 * the value and then QUOTE, giving for example key="abc".
	 */
	public static final String KEY_EQUAL = " key=\"";
	public static final String PARENT_EQUAL = " parent=\"";
	public static final String HINT_EQUAL = " hint=\"";
	public static final String TIMESTAMP_EQUAL = " timestamp=\"";
	public static final String NAME_EQUAL = " name=\"";
	public static final String SIZE_EQUAL = " size=\"";
	public static final String HIDDEN_EQUAL = " hidden=\"";
	public static final String RAW_EQUAL = " raw=\"";
	public static final String TYPE_EQUAL = " type=\"";
	public static final String SELECTED_EQUAL = " selected=\"";

	public static final String CDATA_START = "<![CDATA[";
	public static final String CDATA_END = "]]>";

	public static final String COMMENT_OPEN = "<!--\n";
	public static final String COMMENT_CLOSE = "\n-->\n";

	/**
	 * Escapes an attribute value, so that a quote, an ampersand or an angle bracket in a name
	 * reads back unchanged. Null is written as "null", as before.
	 */
	public static String escapeAttribute(Object value) {
		// The ampersand is replaced first; done later, it would also rewrite the ampersands the
		// other replacements add. Example: a"b<c becomes a&quot;b&lt;c. Single quotes are left as
		// they are, since the attributes here are written in double quotes.
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Expects the parser to sit on a template start tag, with eventType equal to its current
	 * event; otherwise it returns null without moving the parser. On success the parser is left on
	 * the closing template tag, and id is stored on the template.
	 */
	public static TemplateData parseSingleTemplate(XmlPullParser parser,
			int eventType, long id) throws XmlPullParserException, IOException {
		TemplateData template = null;
		FieldData field = null;
		IndexIconData indexIcon = null;
		FieldDataChoice fieldChoice = null;
		ChoiceData choice = null;
		if (eventType == XmlPullParser.START_TAG
				&& parser.getName().compareTo(TEMPLATE) == 0) {
			// Reads events until the closing template tag
			while (true) {
				// field, fieldChoice, choice and indexIcon hold the element currently open, so
				// TEXT and END_TAG events know where to go; each is cleared when its element
				// closes, fieldChoice together with its field.
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().compareTo(TEMPLATE) == 0) {
						String key = parser.getAttributeValue(null, DataParser.KEY);
						if (key == null) {
							throw new XmlPullParserException("Missing obligatory attribute '"
											+ DataParser.KEY + "' in '<" + TEMPLATE
											+ ">' tag!");
						}
						String name = parser.getAttributeValue(null, DataParser.NAME);
						template = new TemplateData(key, name);
						template.setId(id);
					}
					// If it's FIELD tag
					else if (parser.getName().compareTo(FIELD) == 0) {
						String key = parser.getAttributeValue(null, DataParser.KEY);
						if (key == null) {
							throw new XmlPullParserException("Missing obligatory attribute '"
											+ DataParser.KEY + "' in '<" + FIELD
											+ ">' tag!");
						}
						String name = parser.getAttributeValue(null, DataParser.NAME);
						String type = parser.getAttributeValue(null, DataParser.TYPE);
						String hint = parser.getAttributeValue(null, DataParser.HINT);
						// Boolean parsing makes hidden true only for the text "true" in any case;
						// a missing attribute gives false.
						boolean hidden = new Boolean(parser.getAttributeValue(null,
								DataParser.HIDDEN));
						// A missing or non-numeric raw attribute yields -1, which the image, video
						// and file constructors receive as is.
						long raw = tryParseLong(parser.getAttributeValue(null,
								DataParser.RAW), -1);
						if (type == null) {
							type = DataParser.STRING;
						}
						// Fields are built only after the template tag has been seen; the type is
						// matched case-insensitively, so type="Email" picks FieldDataEmail, and a
						// missing or unknown type ends in FieldDataString.
						if (template != null) {
							if (type.equalsIgnoreCase(DataParser.NAME)) {
								field = new FieldDataName(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.URL)) {
								field = new FieldDataURL(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.MEMO)) {
								field = new FieldDataMemo(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.PHONE)) {
								field = new FieldDataPhone(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.EMAIL)) {
								field = new FieldDataEmail(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.PASSWORD)) {
								field = new FieldDataPassword(key, name, hint, hidden);
							} else if (type.equalsIgnoreCase(DataParser.CHOICE)) {
								// fieldChoice keeps a typed reference so nested choice tags can be
								// added to this field.
								fieldChoice = new FieldDataChoice(key, name, hint);
								field = fieldChoice;
							} else if (type.equalsIgnoreCase(DataParser.NUMERIC)) {
								field = new FieldDataNumeric(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.INTEGER)) {
								field = new FieldDataInteger(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.FLOAT)) {
								field = new FieldDataFloat(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.DATE)) {
								field = new FieldDataDate(key, name, hint);
							} else if (type.equalsIgnoreCase(DataParser.IMAGE)) {
								field = new FieldDataImage(key, name, hint, raw);
							} else if (type.equalsIgnoreCase(DataParser.VIDEO)) {
								field = new FieldDataVideo(key, name, hint, raw);
							} else if (type.equalsIgnoreCase(DataParser.FILE)) {
								// A missing size defaults to 0, and a missing or unreadable
								// timestamp defaults to the current time in milliseconds.
								long size = tryParseLong(parser.getAttributeValue(null,
										DataParser.SIZE), 0);
								long timestamp = tryParseLong(parser
										.getAttributeValue(null, DataParser.TIMESTAMP),
										System.currentTimeMillis());
								field = new FieldDataFile(key, name, hint, raw, size,
										timestamp);
							} else {
								field = new FieldDataString(key, name, hint);
							}
						}
					}
					// If it's ICON tag
					else if (parser.getName().compareTo(ICON) == 0) {
						String key = parser.getAttributeValue(null, DataParser.KEY);
						if (key == null) {
							throw new XmlPullParserException("Missing obligatory attribute '"
											+ DataParser.KEY + "' in '<" + ICON
											+ ">' tag!");
						}
						long raw = tryParseLong(parser.getAttributeValue(null,
								DataParser.RAW), -1);
						// A numeric raw attribute takes priority: raw="12" builds the icon from
						// 12, while no raw builds it from the key.
						if (raw == -1) {
							indexIcon = new IndexIconData(key);
						} else {
							indexIcon = new IndexIconData(raw);
						}
					}
					// If it's CHOICE tag
					else if (parser.getName().compareTo(CHOICE) == 0) {
						if (template != null && fieldChoice != null) {
							String key = parser.getAttributeValue(null, DataParser.KEY);
							if (key == null) {
								throw new XmlPullParserException("Missing obligatory attribute '"
										+ DataParser.KEY + "' in '<" + CHOICE
										+ ">' tag!");
							}
							String name = parser.getAttributeValue(null,
									DataParser.NAME);
							String selected = parser.getAttributeValue(null,
									DataParser.SELECTED);
							// The selected attribute follows the same Boolean rule, so only "true"
							// in any case marks the choice.
							choice = new ChoiceData(key, name, new Boolean(selected));
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text goes to the open field first and to the icon only when no field is
					// open, and is Base64-decoded before being set.
					String value = parser.getText();
					if (field != null) {
						field.setValue(base64ToString(value));
					} else if (indexIcon != null) {
						indexIcon.setValue(base64ToString(value));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().compareTo(TEMPLATE) == 0) {
						return template;
					} else if (parser.getName().compareTo(ICON) == 0) {
						template.setIndexIconData(indexIcon);
						indexIcon = null;
					} else if (parser.getName().compareTo(FIELD) == 0) {
						// The field is added to the template only when its element closes, so its
						// value and choices are complete by then.
						template.addFieldData(field);
						field = null;
						fieldChoice = null;
					} else if (parser.getName().compareTo(CHOICE) == 0 && choice != null) {
						// Only a choice that was read, inside a choice field, is added.
						fieldChoice.addChoiceData(choice);
						choice = null;
					}
				}
				eventType = parser.next();
			}
		}
		return null;
	}

	public static ArrayList<TemplateData> parseTemplates(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Each template start tag in the document is parsed in turn, with -1 as the id.
		ArrayList<TemplateData> templates = new ArrayList<TemplateData>();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().compareTo(TEMPLATE) == 0) {
					TemplateData template = parseSingleTemplate(parser,
							eventType, -1);
					if (template != null)
						templates.add(template);
				}
			}
			// After parseSingleTemplate returns, the parser sits on the closing template tag, so
			// next() moves past it and the scan resumes with what follows.
			eventType = parser.next();
		}
		return templates;
	}

	public static TemplateData parseTemplate(XmlPullParser parser, long id)
			throws XmlPullParserException, IOException {
		// Returns the first template found, carrying the given id, or null when the document holds
		// none.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().compareTo(TEMPLATE) == 0) {
					TemplateData template = parseSingleTemplate(parser,
							eventType, id);
					if (template != null)
						return template;
				}
			}
			eventType = parser.next();
		}
		return null;
	}

	/**
	 * Reads the whole document, not just one element. The bulk tag's key selects the template from
	 * templates; each field tag becomes a FieldData added to the list at once, and later TEXT
	 * fills it through that same reference. The BulkData is built at the closing bulk tag with
	 * that list, id and template, and null is returned when no bulk element closes.
	 */
	public static BulkData parseBulk(XmlPullParser parser, long id,
			ArrayList<TemplateData> templates) throws XmlPullParserException,
			IOException {
		TemplateData template = null;
		ArrayList<FieldData> bulkFields = new ArrayList<FieldData>();
		BulkData result = null;
		FieldData field = null;
		FieldDataChoice fieldChoice = null;
		ChoiceData choice = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().compareTo(BULK) == 0) {
					// The looked-up template is handed to BulkData as is; BulkData accepts a null
					// one and then writes a null key.
					template = TemplateData.getTemplateByKey(templates,
							parser.getAttributeValue(null, DataParser.KEY));
				}
				// If it's FIELD tag
				else if (parser.getName().compareTo(FIELD) == 0) {
					if (bulkFields != null) {
						String key = parser.getAttributeValue(null,
								DataParser.KEY);
						if (key == null) {
							throw new XmlPullParserException("Missing obligatory attribute '"
											+ DataParser.KEY
											+ "' in '<"
											+ FIELD
											+ ">' tag!");
						}
						String name = parser.getAttributeValue(null,
								DataParser.NAME);
						String hint = parser.getAttributeValue(null,
								DataParser.HINT);
						String type = parser.getAttributeValue(null,
								DataParser.TYPE);
						boolean hidden = new Boolean(parser.getAttributeValue(
								null, DataParser.HIDDEN));
						long raw = tryParseLong(parser.getAttributeValue(null,
								DataParser.RAW), -1);

						if (type == null) {
							type = DataParser.STRING;
						}

						if (type.equalsIgnoreCase(DataParser.NAME)) {
							field = new FieldDataName(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.URL)) {
							field = new FieldDataURL(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.MEMO)) {
							field = new FieldDataMemo(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.PHONE)) {
							field = new FieldDataPhone(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.EMAIL)) {
							field = new FieldDataEmail(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.PASSWORD)) {
							field = new FieldDataPassword(key, name, hint,
									hidden);
						} else if (type.equalsIgnoreCase(DataParser.CHOICE)) {
							fieldChoice = new FieldDataChoice(key, name, hint);
							field = fieldChoice;
						} else if (type.equalsIgnoreCase(DataParser.NUMERIC)) {
							field = new FieldDataNumeric(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.INTEGER)) {
							field = new FieldDataInteger(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.FLOAT)) {
							field = new FieldDataFloat(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.DATE)) {
							field = new FieldDataDate(key, name, hint);
						} else if (type.equalsIgnoreCase(DataParser.IMAGE)) {
							field = new FieldDataImage(key, name, hint, raw);
						} else if (type.equalsIgnoreCase(DataParser.VIDEO)) {
							field = new FieldDataVideo(key, name, hint, raw);
						} else if (type.equalsIgnoreCase(DataParser.FILE)) {
							long size = tryParseLong(parser.getAttributeValue(
									null, DataParser.SIZE), 0);
							long timestamp = tryParseLong(parser
									.getAttributeValue(null,
											DataParser.TIMESTAMP), System
									.currentTimeMillis());
							field = new FieldDataFile(key, name, hint, raw,
									size, timestamp);
						} else {
							field = new FieldDataString(key, name, hint);
						}
						bulkFields.add(field);
					}
				}
				// If it's CHOICE tag
				else if (parser.getName().compareTo(CHOICE) == 0) {
					if (fieldChoice != null) {
						String key = parser.getAttributeValue(null,
								DataParser.KEY);
						if (key == null) {
							throw new XmlPullParserException("Missing obligatory attribute '"
											+ DataParser.KEY
											+ "' in '<"
											+ CHOICE + ">' tag!");
						}
						String name = parser.getAttributeValue(null,
								DataParser.NAME);
						String selected = parser.getAttributeValue(null,
								DataParser.SELECTED);
						choice = new ChoiceData(key, name, new Boolean(
								selected));
					}
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// Text inside a choice sets its selected flag from the raw text, without Base64
				// decoding; otherwise it is decoded into the open field.
				String value = parser.getText();
				if (choice != null) {
					choice.setValue(value);
				} else if (field != null) {
					field.setValue(base64ToString(value));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().compareTo(FIELD) == 0) {
					field = null;
				} else if (parser.getName().compareTo(CHOICE) == 0 && choice != null) {
					fieldChoice.addChoiceData(choice);
					choice = null;
				} else if (parser.getName().compareTo(BULK) == 0) {
					// If the document holds more than one bulk element, each closing tag builds a
					// new BulkData over the same growing list, and the last one is returned.
					result = new BulkData(bulkFields, id, template);
				}
			}
			eventType = parser.next();
		}
		return result;
	}

	/**
	 * Returns at the first closing folder tag with the key and name read from its start tag, the
	 * given id, and parentID as parent; both key and name are required. Null is returned when the
	 * document ends without a closed folder.
	 */
	public static FolderData parseFolder(XmlPullParser parser, long id,
			long parentID) throws XmlPullParserException, IOException {
		FolderData result = null;
		long parent = 0;
		String key = null;
		String name = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().compareTo(FOLDER) == 0) {
					key = parser.getAttributeValue(null, DataParser.KEY);
					if (key == null) {
						throw new XmlPullParserException("Missing obligatory attribute '"
										+ DataParser.KEY + "' in '<" + FOLDER
										+ ">' tag!");
					}
					name = parser.getAttributeValue(null, DataParser.NAME);
					if (name == null) {
						throw new XmlPullParserException("Missing obligatory attribute '"
										+ DataParser.NAME + "' in '<" + FOLDER
										+ ">' tag!");
					}
					parent = parentID;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().compareTo(FOLDER) == 0) {
					result = new FolderData(key, name, parent, id);
					return result;
				}
			}
			eventType = parser.next();
		}
		return result;
	}

	/**
	 * Returns defaultResult for null, non-numeric or out-of-range input: "42" gives 42, "4x" gives
	 * the default, and "9223372036854775808" overflows a long and also gives the default.
	 */
	public static long tryParseLong(String in, long defaultResult) {
		long result = defaultResult;
		try {
			if (in != null)
				result = Long.parseLong(in);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns null only if the JVM lacks UTF-8, which every Java platform is required to support,
	 * so in practice it returns the Base64 text of the string's UTF-8 bytes.
	 */
	public static String stringToBase64(String s) {
		String result;
		result = null;
		try {
			result = Base64.encodeBytes(s.getBytes(ENCODING));
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Null input returns null; input whose trimmed length is under 4, such as "" or "abc", is
	 * returned as is; longer input is Base64-decoded as UTF-8, and any exception during decoding
	 * returns null.
	 */
	public static String base64ToString(String s) {
		try {
			// Values too short to be Base64 are returned unchanged
			String result = s;
			byte[] xmlBytes;
			if (s != null && s.trim().length() >= 4) {
				xmlBytes = Base64.decode(s);
				result = new String(xmlBytes, ENCODING);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

}
