/*
 * Pairs a MIME type string with the asset path of its icon. FileUtils uses the type to find a
 * viewing activity and uses the path for the fallback icon.
 */
package ru.evlatra.cellbox.android.file;

public class MimeType {
	private String type;
	private String iconPath;

	public MimeType(String type, String iconPath) {
		super();
		this.type = type;
		this.iconPath = iconPath;
	}

	public String getType() {
		return type;
	}

	public void setMimeType(String type) {
		this.type = type;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Gives the wildcard type with a generic icon.
	 */
	public static MimeType getDefault() {
		return new MimeType("*/*", "mime/mimetype_misc.png");
	}

}
