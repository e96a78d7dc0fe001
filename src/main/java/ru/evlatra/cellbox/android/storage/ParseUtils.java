package ru.evlatra.cellbox.android.storage;

import android.app.Activity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.evlatra.cipher.Base64;

/**
 * Reads templates, bulks and folders from XML through a pull parser, and holds the tag and
 * attribute names used to write them. Field text is stored as Base64 of UTF-8 bytes.
 */
public class ParseUtils
{	
	// XML tags
	public final static String HEADER     	 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public final static String TEMPLATE      = "template";				// + 	KEY:	key=""		// + NAME:		name=""
	public final static String ICON			 = "icon";					 //			KEY:	key=""		 //		RAW:		raw=""
	public final static String FIELD		 = "field";					//			KEY:	key=""		 //		NAME:		name=""			HINT:			hint=""				TYPE:		type=""		 HIDDEN: hidden=""
	public final static String BULK			 = "bulk";					// +	KEY:	key=""
	public final static String CHOICE        = "choice";			//			KEY:	key=""		SELECTED:	selected="">
	public final static String FOLDER        = "folder";				// +	KEY:	key=""		// + NAME:		name=""
	public final static String CHECKER       = "checker";
	public final static String CHECKFIELD    = "checkfield";
	
	// XML tags style
	public final static String OPEN_TAG 	 = "<";
	public final static String FINAL_OPEN_TAG = "</";
	public final static String CLOSE_TAG 	 = ">";
	public final static String FINAL_CLOSE_TAG = "/>\n";
	
	/** Template Tag*/
	public final static String TEMPLATE_OPEN = OPEN_TAG + TEMPLATE;
	public final static String TEMPLATE_CLOSE = FINAL_OPEN_TAG + TEMPLATE + CLOSE_TAG + "\n";
	
	/** Icon Tag*/
	public final static String ICON_OPEN   = OPEN_TAG + ICON;
	public final static String ICON_CLOSE  = FINAL_OPEN_TAG + ICON + CLOSE_TAG + "\n";
	
	/** Field Tag*/
	public final static String FIELD_OPEN    = OPEN_TAG + FIELD;
	public final static String FIELD_CLOSE   = FINAL_OPEN_TAG + FIELD + CLOSE_TAG + "\n";
	
	/** Bulk Tag*/
	public final static String BULK_OPEN   = OPEN_TAG + BULK;
	public final static String BULK_CLOSE  = FINAL_OPEN_TAG + BULK + CLOSE_TAG + "\n";
	
	/** FieldChoice Tag*/
	public final static String CHOICE_OPEN   = OPEN_TAG + CHOICE;
	public final static String CHOICE_CLOSE  = FINAL_OPEN_TAG + CHOICE + CLOSE_TAG + "\n";
	
	/** Folder Tag*/
	public final static String FOLDER_OPEN   = OPEN_TAG + FOLDER;
	
	/** Checker Tag*/
	public final static String CHECKER_OPEN   = OPEN_TAG + CHECKER;
	public final static String CHECKER_CLOSE  = FINAL_OPEN_TAG + CHECKER + CLOSE_TAG + "\n";
	
	/** Checkfield Tag*/
	public final static String CHECKFIELD_OPEN   = OPEN_TAG + CHECKFIELD;
	public final static String CHECKFIELD_CLOSE  = FINAL_OPEN_TAG + CHECKFIELD + CLOSE_TAG + "\n";
		
	/** Attributes*/
	public final static String KEY    = "key";
	public final static String KEY_EQUAL    = " key=" + '"';
	public final static String NAME  = "name";
	public final static String NAME_EQUAL  = " name=" +'"';
	public final static String HINT  = "hint";
	public final static String HINT_EQUAL  = " hint=" +'"';
	public final static String TYPE  = "type";
	public final static String TYPE_EQUAL  = " type=" +'"';
	public final static String HIDDEN  = "hidden";
	public final static String HIDDEN_EQUAL  = " hidden=" +'"';
	public final static String PARENT	= "parent";
	public final static String PARENT_EQUAL	= " parent=" +'"';
	public final static String RAW  = "raw";
	public final static String RAW_EQUAL  = " raw=" +'"';
	public final static String URL  = "url";
	public final static String SELECTED  = "selected";
	public final static String SELECTED_EQUAL  = " selected=" +'"';
	public final static String VALUE  = "value";
	public final static String SIZE   = "size";
	public final static String SIZE_EQUAL   = " size=" +'"';
	public final static String TIMESTAMP   = "timestamp";
	public final static String TIMESTAMP_EQUAL   = " timestamp=" +'"';

	/** Types values of Field */
	public final static String PASSWORD = "password";
	public final static String MEMO     = "memo";
	public final static String PHONE    = "phone"; 
	public final static String EMAIL    = "email";
	public final static String NUMERIC  = "numeric";
	public final static String INTEGER  = "integer";
	public final static String FLOAT    = "float";
	public final static String DATE     = "date";
	public final static String IMAGE    = "image";
	public final static String VIDEO    = "video";
	public final static String FILE    = "file";
	public final static String STRING   = "string";
	
	private final static String EMPTY  = "";

	/** Specify Char encoding */
	private static final String ENCODING = "UTF-8";
	public static final char CR = '\n';
	public static final char SPACE = ' ';
	public static final char QUOTE = '"';
	public static final char EQUAL = '=';
	
	private final static String TAG = ParseUtils.class.getName();
	
	/** CDATA MARKERS */
	public final static String CDATA_START = "<![CDATA[";
	public final static String CDATA_END   = "]]>";
	
	/** Comments */
	public final static String COMMENT_OPEN = "<!--\n";
	public final static String COMMENT_CLOSE = "\n-->\n";
	public final static String BLAH_BLAH     = "*random comment*";
	
	/**
	 * Created for extracting a single template definition
	 * @param activity
	 * @param xmlPullParser
	 * @param parserState
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Template parseSingleTemplate(Activity activity, XmlPullParser xmlPullParser, int parserState, long uid) throws XmlPullParserException, IOException
	{
		Template template = null;
		Field field 	  = null;
		FieldChoice complex_field = null; 
		Choice choice 	  = null;
		IndexIcon icon    = null;
		
		// The parser must already stand on a template start tag. Otherwise nothing is read and
		// null is returned.
		if ((parserState == XmlPullParser.START_TAG) && (xmlPullParser.getName().compareTo(TEMPLATE) == 0))
		{
			
			// The loop ends only at the template end tag or at a key-less element. The caller's
			// parser is left on that tag.
			while (true)
			{
				if (parserState == XmlPullParser.START_TAG)
				{				
					if (xmlPullParser.getName().compareTo(TEMPLATE) == 0) // Template begin
					{							
						String key = xmlPullParser.getAttributeValue(null, KEY);
						// A missing key on the template, a field, an icon or a choice abandons the
						// whole template and returns null.
						if (key == null)  return null;
						
						String name = xmlPullParser.getAttributeValue(null, NAME);
						template = new Template(key, name);
						template.setId(uid);
					}
					else if (xmlPullParser.getName().compareTo(FIELD) == 0) // Field begin
					{
						String key = xmlPullParser.getAttributeValue(null, KEY);
						if (key == null)   return null;
						
						String name = xmlPullParser.getAttributeValue(null, NAME);
						String ftype = xmlPullParser.getAttributeValue(null, TYPE);
						String hint  = xmlPullParser.getAttributeValue(null, HINT);
						
						// Boolean(String) is true only for "true" in any case. A missing or other
						// value gives false.
						boolean isHidden = new Boolean (xmlPullParser.getAttributeValue(null, HIDDEN)); 
						// -1 means no raw id was given or it was not a number.
						long   raw       = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, RAW), -1);
						
						if (ftype == null) // if type is not specified then type = string by default
						{
							ftype = STRING;
						}
						
						/** Creating a field of the specified type  */
						if (template != null)
						{
							if (ftype.equalsIgnoreCase(NAME))
							{
								field = new FieldName (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(URL))
							{
								field = new FieldURL (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(MEMO))
							{
								field = new FieldMemo (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(PHONE))
							{
								field = new FieldPhone (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(EMAIL))
							{
								field = new FieldEmail (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(PASSWORD))
							{
								field = new FieldPassword (key, name, hint, isHidden);
							}
							else if (ftype.equalsIgnoreCase(CHOICE))
							{
								// As in bulk parsing, a choice field is the current field at once,
								// so one without choices is still added at its end tag.
								field = complex_field = new FieldChoice (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(NUMERIC))
							{
								field = new FieldNumeric (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(INTEGER))
							{
								field = new FieldInteger (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(FLOAT))
							{
								field = new FieldFloat (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(DATE))
							{
								field = new FieldDate (key, name, hint);
							}
							else if (ftype.equalsIgnoreCase(IMAGE))
							{
								field = new FieldImage (key, name, hint, raw);
							}
							else if (ftype.equalsIgnoreCase(VIDEO))
							{
								field = new FieldVideo(key, name, hint, raw);
							}
							else if (ftype.equalsIgnoreCase(FILE))
							{
								long fsize = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, SIZE), 0);
								// A missing size gives 0. A missing timestamp gives the time of
								// parsing.
								long ftime = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, TIMESTAMP), System.currentTimeMillis());								
								field = new FieldFile(key, name, hint, raw, fsize, ftime);
							}
							else // if type not containing in list then string.
							{
								field = new FieldString (key, name, hint);
							}					
						}
					}
					else if (xmlPullParser.getName().compareTo(ICON) == 0) // Icon begin
					{							

						String key = xmlPullParser.getAttributeValue(null, KEY);
						if (key == null)  return null;
						
						long raw = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, RAW), -1);

						// Without a raw id the icon is built from its key.
						if (raw == -1)
						{
							icon = new IndexIcon(key);  
						}
						else
						{
							icon = new IndexIcon(raw);  
						}
					}
					else if ((xmlPullParser.getName().compareTo(CHOICE) == 0) && (template != null) && (complex_field != null))
					{
						String key = xmlPullParser.getAttributeValue(null, KEY);
						if (key == null)   return null;
						
						String name = xmlPullParser.getAttributeValue(null, NAME);
						String is_selected = xmlPullParser.getAttributeValue(null, SELECTED);

						choice = new Choice (key, name, new Boolean(is_selected).booleanValue());
					}
				}
				
				///CHARACTERS HANDLER 
				else if (XmlPullParser.TEXT == parserState)
				{				
					// Choice text goes to the open choice as it is. Other text is decoded from
					// Base64 into the open field, or else into the open icon. Text outside them is
					// dropped.
					String value = xmlPullParser.getText();
					if (choice != null)
					{
						choice.setValue(value);
					}
					else if (field != null)
					{
						field.setValue(activity, ParseUtils.base64ToString(value));
					}
					else if (icon != null)
					{
						icon.setValue(activity, ParseUtils.base64ToString(value));
					}				
				}
				
				///TAG END HANDLER 
				else if (parserState == XmlPullParser.END_TAG)
				{	
					if (xmlPullParser.getName().compareTo(TEMPLATE) == 0) // Template end
					{
						// Leaves before next(), so the parser still stands on the template end
						// tag.
						break; // exit from parser loop
					}
					if (xmlPullParser.getName().compareTo(ICON) == 0)
					{
						// template is non-null here, because the loop only starts on a template
						// start tag with a key.
						template.setIndexIcon(icon);
						icon = null;
					}
					else if (xmlPullParser.getName().compareTo(FIELD) == 0) // Field end
					{
						template.addField(field);
						field = null;
						// Clearing complex_field stops a later choice tag from attaching to a
						// finished field.
						complex_field = null;
					}
					else if (xmlPullParser.getName().compareTo(CHOICE) == 0)
					{
						// Every choice end replaces field with complex_field, so several choices
						// still yield one field.
						complex_field.addChoice(choice);
						choice = null;
						// the choice field becomes the current field, so it is added at the field end
						field = complex_field;
					}
				}

			
				parserState = xmlPullParser.next();
			}
		}

		return template;
	}

	/**
	 * Deserialization procedure of all templates from specified XML given in xmlPullParser
	 * @param activity
	 * @param xmlPullParser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ArrayList<Template> parseTemplates(Activity activity, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException 
	{
		ArrayList<Template> templates = new ArrayList<Template>();
		int parserState = xmlPullParser.getEventType();
        
		Template temp = null;
		while (parserState != XmlPullParser.END_DOCUMENT)
        {
        	if ((parserState == XmlPullParser.START_TAG) && (xmlPullParser.getName().compareTo(TEMPLATE) == 0))
			{
				// Each template is given id -1.
				temp = ParseUtils.parseSingleTemplate(activity, xmlPullParser, parserState, -1);
				// A template without a key is skipped. Parsing goes on with the next template
				// start tag.
				if (temp != null)
				{
					templates.add(temp);
				}
			}
			parserState = xmlPullParser.next();
        }
		
		return templates;
	}
	
	/**
	 * Create template and its ID
	 * @param activity
	 * @param xmlPullParser
	 * @param uid
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Template parseTemplate(Activity activity, XmlPullParser xmlPullParser, long uid) throws XmlPullParserException, IOException 
	{
		// Returns the first template that has a key and stops there. Returns null if the document
		// has none.
		int parserState   = xmlPullParser.getEventType();        
		Template temp = null;
		
		while (parserState != XmlPullParser.END_DOCUMENT)
        {
        	if ((parserState == XmlPullParser.START_TAG) && (xmlPullParser.getName().compareTo(TEMPLATE) == 0))
			{
				temp = ParseUtils.parseSingleTemplate(activity, xmlPullParser, parserState, uid);
				if (temp != null)
				{
					break;
				}
			}
			parserState = xmlPullParser.next();
        }
		
		return temp;
	}	
	
	/**
	 * Creates bulk with fields with the defined values given by name tag
	 * @param activity
	 * @param xmlPullParser
	 * @param uid
	 * @param templates
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Bulk parseBulk(Activity activity, XmlPullParser xmlPullParser, long uid, ArrayList<Template> templates) throws XmlPullParserException, IOException
	{
		Bulk bulk 		  = null;
		Field field 	  = null;
		FieldChoice complex_field = null; 
		Choice choice 	  = null;
		Template template = null;
		// Each field is added here at its start tag. Text set on it later therefore shows in the
		// list, because it is the same object.
		ArrayList<Field> Fields = new ArrayList<Field>();
		int parserState   = xmlPullParser.getEventType();        
		
		while (parserState != XmlPullParser.END_DOCUMENT)
        {
			if (parserState == XmlPullParser.START_TAG)
			{				
				if (xmlPullParser.getName().compareTo(BULK) == 0) // Bulk
				{							
					String tkey  = xmlPullParser.getAttributeValue(null, KEY);
					// The bulk's template is found by the key attribute of the bulk tag.
					template    = Template.getTemplateByKey(templates, tkey);
				}
				else if (xmlPullParser.getName().compareTo(FIELD) == 0) // Field begin
				{
					String key  = xmlPullParser.getAttributeValue(null, KEY);
					if (key == null)   return null;
					
					String name  = xmlPullParser.getAttributeValue(null, NAME);
					String hint  = xmlPullParser.getAttributeValue(null, HINT);
					
					String type  = xmlPullParser.getAttributeValue(null, TYPE);
					boolean isHidden = new Boolean(xmlPullParser.getAttributeValue(null, HIDDEN));
					long   raw       = tryParseLong(xmlPullParser.getAttributeValue(null, RAW), -1); 
					
					if (type == null)
					{
						type = STRING;
					}					

					/** Creating a field of the specified type  */
					if (Fields != null)
					{
						if (type.equalsIgnoreCase(NAME))
						{
							field = new FieldName (key, name, hint);
						}
						else if (type.equalsIgnoreCase(URL))
						{
							field = new FieldURL (key, name, hint);
						}
						else if (type.equalsIgnoreCase(MEMO))
						{
							field = new FieldMemo (key, name, hint);
						}
						else if (type.equalsIgnoreCase(PHONE))
						{
							field = new FieldPhone (key, name, hint);
						}
						else if (type.equalsIgnoreCase(EMAIL))
						{
							field = new FieldEmail (key, name, hint);
						}
						else if (type.equalsIgnoreCase(PASSWORD))
						{
							field = new FieldPassword (key, name, hint, isHidden);
						}
						else if (type.equalsIgnoreCase(CHOICE))
						{
							// Unlike template parsing, a choice field is the current field at
							// once. Its choices are attached later through complex_field.
							field = complex_field = new FieldChoice (key, name, hint);
						}
						else if (type.equalsIgnoreCase(NUMERIC))
						{
							field = new FieldNumeric (key, name, hint);
						}
						else if (type.equalsIgnoreCase(INTEGER))
						{
							field = new FieldInteger (key, name, hint);
						}
						else if (type.equalsIgnoreCase(FLOAT))
						{
							field = new FieldFloat (key, name, hint);
						}
						else if (type.equalsIgnoreCase(DATE))
						{
							field = new FieldDate (key, name, hint);
						}
						else if (type.equalsIgnoreCase(IMAGE))
						{
							field = new FieldImage (key, name, hint, raw);
						}
						else if (type.equalsIgnoreCase(VIDEO))
						{
							field = new FieldVideo (key, name, hint, raw);
						}
						else if (type.equalsIgnoreCase(FILE))
						{
							long fsize = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, SIZE), 0);
							long ftime = ParseUtils.tryParseLong(xmlPullParser.getAttributeValue(null, TIMESTAMP), System.currentTimeMillis());								
							field = new FieldFile(key, name, hint, raw, fsize, ftime);
						}
						else // if type not contain in list then string.
						{
							field = new FieldString (key, name, hint);
						}
					
						// A field is kept even when no text follows, so it keeps whatever value
						// its constructor gives.
						Fields.add(field);
					}
				}
				else if ((xmlPullParser.getName().compareTo(CHOICE) == 0) && (complex_field != null))
				{
					String key = xmlPullParser.getAttributeValue(null, KEY);
					if (key == null)   return null;
					
					String name = xmlPullParser.getAttributeValue(null, NAME);
					String is_selected = xmlPullParser.getAttributeValue(null, SELECTED); 

					choice = new Choice (key, name, new Boolean(is_selected).booleanValue());
				}
			}
			
			///CHARACTERS HANDLER 
			else if (XmlPullParser.TEXT == parserState)
			{	
				String value = xmlPullParser.getText();
				// Choice text takes precedence over field text and is stored as it is, not
				// Base64-decoded.
				if (choice != null)
				{
					choice.setValue(value);
				}
				else if (field != null)
				{
					field.setValue(activity, base64ToString(value));
				}
			}
			
			///TAG END HANDLER 
			else if (parserState == XmlPullParser.END_TAG)
			{	
				if (xmlPullParser.getName().compareTo(FIELD) == 0) // Field end
				{
					// complex_field is not cleared here, so later choice tags still attach to the
					// last choice field.
					field = null;
				}
				else if (xmlPullParser.getName().compareTo(CHOICE) == 0)
				{
					complex_field.addChoice(choice);
					choice = null;
				}
				else if (xmlPullParser.getName().compareTo(BULK) == 0)
				{
					// Parsing goes on to the end of the document. A further bulk end tag builds a
					// new Bulk over the same growing Fields list.
					bulk = new Bulk(Fields, uid, template);
				}
			}

			parserState =  xmlPullParser.next(); 
		}	
		
		return bulk;	
	}
	
	/**	
	 * Extracting a folder definition
	 * @param xmlPullParser
	 * @param parent
	 * @param uid
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Folder parseFolder(XmlPullParser xmlPullParser, long parent, long uid) throws XmlPullParserException, IOException 
	{
		String key  = null;
		String title  = null;
		long id = 0;
		
		Folder folder=null;
		int parserState = xmlPullParser.getEventType();        

		while (parserState != XmlPullParser.END_DOCUMENT)
        {
			// The id is taken from uid, not from the XML.
			if ((parserState == XmlPullParser.START_TAG) && (xmlPullParser.getName().compareTo(FOLDER) == 0)) // Folder begin
			{
				key  = xmlPullParser.getAttributeValue(null, KEY);
				// A missing key or name returns null, because folder is built only at the end tag.
				if (key == null)   return folder;

				title  = xmlPullParser.getAttributeValue(null, NAME);
				if (title == null) return folder;

				id = uid;
			}
			if ((parserState == XmlPullParser.END_TAG) && (xmlPullParser.getName().compareTo(FOLDER) == 0)) // Folder end
			{
				// Without a folder end tag before the end of the document, null is returned.
				folder = new Folder(key, title, id, parent);
				break;
			}
		
			parserState = xmlPullParser.next();
		}	
		
		return folder;
	}
	
	/** 
	 * Gets Field by it key attribute
	 * @param fields - Field list
	 * @param key - search key
	 * @return Field
	 */
	private static Field getFieldByKey(ArrayList<Field> fields, String key)
	{
		// A null key returns null without scanning. For any other key, fields must be non-null.
		if (key != null)
		{
			for (Field field : fields)
			{
				if (field.getKey().compareTo(key) == 0)
				{
					return field;
				}	
			}
		}

		return null;
	}

	/**
	 * Builds an XML comment holding the current time and a random number
	 * @return
	 */
	protected static String getRandomComment()
	{
		StringBuilder comment = new StringBuilder();
		double random = Math.random();
		comment.append(COMMENT_OPEN);
		comment.append(System.currentTimeMillis());
		comment.append(BLAH_BLAH);
		comment.append(random);
		comment.append(COMMENT_CLOSE);
		return comment.toString();
	}
	
	/**
	 * Trying parse string into digit
	 * @param value
	 * @param def
	 * @return default value if value = null or declared cast exception
	 */
	public static int tryParseInt(String value, int def)
	{
		// A null, malformed or out-of-range value makes parseInt throw, and def is kept. For
		// example "3000000000" gives def.
		int d = def;
		try
		{
			d = Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			
		}
		
		return d;
	}
	
	/**
	 * Trying parse string into long
	 * @param value
	 * @param def
	 * @return default value if value = null or declared cast exception
	 */
	public static long tryParseLong(String value, long def)
	{
		long d = def;
		try
		{
			// null and text such as "12a" or "" give def.
			if (value != null) d = Long.parseLong(value);
		}
		catch (Exception ex)
		{
			
		}
		
		return d;
	}
	
	/**
	 * Escapes an attribute value, so that a quote, an ampersand or an angle bracket in a name
	 * reads back unchanged. Null is written as "null", as before.
	 */
	public static String escapeAttribute(Object value)
	{
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Quotes a CSV cell that holds the delimiter, a quote or a line break, doubling its quotes, so
	 * that it stays one cell. Other text is written as it is; null gives "null", as before.
	 */
	public static String escapeCSV(Object value, String delimiter)
	{
		String text = String.valueOf(value);
		if (text.contains(delimiter) || text.contains("\"") || text.contains("\n") || text.contains("\r"))
		{
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

	public static String stringToBase64(String value)
	{
		String ret = null;
		try
		{
			// UTF-8 is always supported, so the catch does not run in practice. A null value
			// throws NullPointerException, which is not caught.
			ret = Base64.encodeBytes(value.getBytes(ENCODING));
		}
		catch (UnsupportedEncodingException e)
		{
		
		}
		return ret;
	}
	
	public static String base64ToString(String value)
	{
		// too short or null values are returned unchanged
		String ret = value;
		try
		{
			// Text whose trimmed length is under 4 is returned undecoded. For example "abc" comes
			// back as "abc", since a Base64 group is 4 characters.
			if ((value != null) && (value.trim().length() >= 4))
			{
				byte[] bytes = Base64.decode(value);
				ret = new String(bytes, ENCODING);
			}
		}
		catch (Exception e)
		{
			// Any decoding failure yields null, which callers pass straight to setValue.
			ret = null;
		}
		return ret;
	}
	
}
