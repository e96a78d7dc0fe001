package ru.evlatra.cellbox.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cipher.Base64;
import ru.evlatra.cipher.ByteUtils;
import ru.evlatra.cipher.Cipher;
import ru.evlatra.cipher.CipherAnubis;
import ru.evlatra.cipher.Salt;

/**
 * The type -2 row of CBI: a salt and a hash of salt and master password, enciphered under that
 * password. A password opens the storage when the row deciphers to a matching hash.
 */
public class Checker extends IndexElement {

	private static final String SALT = "salt";
	private static final String CHECK = "check";
	private static final Pattern CHECKFIELD = Pattern.compile(
			ParseUtils.CHECKFIELD_OPEN + " key=\"(\\w+)\">([^<]*)<");

	private Cipher cipher;
	private String password;
	private String salt;
	private String check;

	private Checker(long id, String password) {
		this.id = id;
		this.password = password;
		this.cipher = password == null ? null : new CipherAnubis(password, 0);
	}

	/**
	 * A checker for a new password that keeps the old checker's row.
	 */
	public Checker(Checker old, String newPassword) {
		this(old.getId(), newPassword);
	}

	/**
	 * The checker for pwd if pwd opens this storage, else null.
	 */
	public static Checker getChecker(Storage storage, String pwd) {
		if (pwd == null) {
			return null;
		}
		try {
			Cursor c = storage.getReadableDatabase().query(RecordIndex.TABLE, RecordIndex.COLUMNS,
					RecordIndex.TYPE + Storage.SQL_ESCAPE,
					new String[] { Long.toString(RecordIndex.RECORD_TYPE_CHECKER) }, null, null, null);
			try {
				if (!c.moveToFirst()) {
					return null;
				}
				Checker checker = new Checker(c.getLong(RecordIndex.INDEX_ID_INDEX), pwd);
				String xml = ByteUtils.byteArrayToString(
						checker.cipher.decrypt(c.getBlob(RecordIndex.OBJECT_INDEX)), 0);
				Matcher m = CHECKFIELD.matcher(xml);
				while (m.find()) {
					if (SALT.equals(m.group(1))) {
						checker.salt = m.group(2);
					} else if (CHECK.equals(m.group(1))) {
						checker.check = m.group(2);
					}
				}
				if (checker.salt != null && hash(checker.salt, pwd).equals(checker.check)) {
					return checker;
				}
				return null;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first checker of a new storage, with its check ready to save.
	 */
	public static Checker getDefaultChecker(Storage storage, String pwd) {
		Checker checker = new Checker(-1L, pwd);
		checker.putCheck();
		return checker;
	}

	private static String hash(String salt, String pwd) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(ByteUtils.stringToByteArray(salt));
		return Base64.encodeBytes(md.digest(ByteUtils.stringToByteArray(pwd)));
	}

	/**
	 * A new salt and the hash of it with the password.
	 */
	public void putCheck() {
		salt = new Salt(32).getEncodedSaltString();
		try {
			check = hash(salt, password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeCheck() {
		check = null;
	}

	public void removeSalt() {
		salt = null;
	}

	@Override
	public RecordIndex save(Storage storage, long folderId) {
		if (check == null) {
			putCheck();
		}
		RecordIndex recordIndex = new RecordIndex(storage, id, RecordIndex.RECORD_TYPE_CHECKER,
				folderId, getBuffer());
		recordIndex.save(cipher);
		id = recordIndex.getId();
		return recordIndex;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		writer.append(ParseUtils.HEADER).append(ParseUtils.CHECKER_OPEN).append(">\n");
		writer.append(ParseUtils.CHECKFIELD_OPEN).append(" key=\"" + SALT + "\">").append(salt)
				.append(ParseUtils.CHECKFIELD_CLOSE);
		writer.append(ParseUtils.CHECKFIELD_OPEN).append(" key=\"" + CHECK + "\">").append(check)
				.append(ParseUtils.CHECKFIELD_CLOSE);
		return writer.append(ParseUtils.CHECKER_CLOSE);
	}

	public Cipher getCipher() {
		return cipher;
	}

	/**
	 * Drops the password, salt and check; the cipher stays in use.
	 */
	@Override
	public void clear() {
		password = null;
		salt = null;
		check = null;
	}

	/**
	 * True when the database holds exactly one checker row.
	 */
	public static boolean isValidDatabase(SQLiteDatabase db) {
		Cursor c = db.query(RecordIndex.TABLE, RecordIndex.COLUMNS, RecordIndex.TYPE + Storage.SQL_ESCAPE,
				new String[] { Long.toString(RecordIndex.RECORD_TYPE_CHECKER) }, null, null, null);
		boolean valid = c.getCount() == 1;
		c.close();
		return valid;
	}

	/**
	 * The checker row as an index element; its payload is read by getChecker alone.
	 */
	public static Checker parseChecker(Storage storage, XmlPullParser xpp) {
		return new Checker(-1L, null);
	}

	@Override
	public long getType() {
		return RecordIndex.RECORD_TYPE_CHECKER;
	}

	@Override
	public int describeContents() {
		return Constants.CHECKER;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("cellbox_preferences", Context.MODE_PRIVATE);
	}

	public static boolean isFingerPrintEnabled(Context context) {
		SharedPreferences settings = preferences(context);
		return settings.getBoolean(context.getString(R.string.pref_fingerPrint), false)
				&& settings.getString(context.getString(R.string.pref_fingerPrintHash), "").length() > 0
				&& settings.getString(context.getString(R.string.pref_fingerPrintSalt), "").length() > 0;
	}

	/**
	 * The master password kept for the fingerprint (SettingsActivity.putFingerPrintHash), or null.
	 */
	public static String getFingerPrintHash(Context context) {
		try {
			SharedPreferences settings = preferences(context);
			String encoded = settings.getString(context.getString(R.string.pref_fingerPrintHash), null);
			String salt = new Salt(Base64.decode(settings.getString(
					context.getString(R.string.pref_fingerPrintSalt), null))).getSaltString();
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			return new String(new CipherAnubis(androidId + salt, 0).decrypt(Base64.decode(encoded)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encryptTemp(String plain, String keyText) {
		return Base64.encodeBytes(new CipherAnubis(keyText, 0).encrypt(ByteUtils.stringToByteArray(plain)));
	}

}
