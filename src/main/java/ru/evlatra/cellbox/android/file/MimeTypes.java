/*
 * Maps file extensions to MimeType entries. getMimeTypes builds the map by walking the pull-parser
 * events of an XML resource, where each type tag supplies extension, mimetype and icon attributes.
 * Lookups lowercase the file's extension the same way and fall back to MimeType.getDefault when
 * nothing matches.
 */
package ru.evlatra.cellbox.android.file;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import ru.evlatra.cellbox.android.R;

/**
 * The table of file extensions to MIME types and icons, read from res/xml/mimetypes.xml.
 */
public class MimeTypes {

	private static final String TAG = MimeTypes.class.getName();

	private final HashMap<String, MimeType> types = new HashMap<String, MimeType>();

	public static MimeTypes getMimeTypes(Context context) {
		MimeTypes mimeTypes = new MimeTypes();
		try {
			XmlResourceParser xpp = context.getResources().getXml(R.xml.mimetypes);
			// Only START_TAG events named type are used; a repeated extension overwrites the
			// earlier entry.
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && xpp.getName().equals("type")) {
					// Locale.ROOT keeps lowercasing independent of the device locale, so "JPG" and
					// "jpg" share one key.
					mimeTypes.types.put(xpp.getAttributeValue(null, "extension").toLowerCase(Locale.ROOT),
							new MimeType(xpp.getAttributeValue(null, "mimetype"),
									xpp.getAttributeValue(null, "icon")));
				}
			}
			xpp.close();
		} catch (Exception e) {
			// A parse error keeps the entries read so far, and the partly filled table is still
			// returned.
			Log.e(TAG, "Error reading mime types", e);
		}
		return mimeTypes;
	}

	/**
	 * The type of the file's extension, or the default for an unknown one.
	 */
	public MimeType getMimeType(String fileName) {
		// Example: "Photo.JPG" looks up "jpg", so the table's keys and the query agree in case.
		MimeType type = types.get(FileUtils.getExtension(fileName).toLowerCase(Locale.ROOT));
		return type == null ? MimeType.getDefault() : type;
	}

	public String getMimeTypeString(String fileName) {
		return getMimeType(fileName).getType();
	}

	/**
	 * After clearing, every lookup returns the default type.
	 */
	public void clear() {
		types.clear();
	}

}
