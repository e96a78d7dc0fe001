package ru.evlatra.cellbox.data;

/**
 * A text field holding a web address; written as type "url".
 */
public class FieldDataURL extends FieldDataString {

	public FieldDataURL(String key, String name, String hint) {
		super(key, name, hint, DataParser.URL);
	}

}
