/*
 * Keeps one image value for a record field and moves it between the screen, the parcel, the XML
 * text and chunked raw storage. The image can be held as a file uri, as a decoded bitmap, or as a
 * raw id that keys chunks saved through Storage. The dirty flag decides which source is shown:
 * unsaved values come from memory or the uri, and saved ones are read back from the raw chunks.
 * Camera capture, gallery import, export and view start from the context menu, the setup dialog or
 * a tap on the image, and the picked image comes back through setValue and grabImage.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.DummyListener;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.MessageBox;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.ViewerActivity;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlImageView;
import ru.evlatra.cellbox.android.controls.ControlTextView;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.file.FileUtils;

public class FieldImage extends Field {

	protected static final String TAG = FieldImage.class.getName();

	/**
	 * Asset file name opened by getStream() and shown whenever no stored or picked image can be
	 * decoded.
	 */
	private static final String PLACEHOLDER = "android_logo.gif";
	/**
	 * File uri of the current picture; the camera actions set it before the capture activity
	 * starts, and the export and view entries are only offered while it is non-null.
	 */
	protected Uri imageUri;
	protected ControlImageView imageView;
	/**
	 * Decoded in-memory copy; it is written to the parcel and, as PNG, is the fallback source for
	 * saveRaws.
	 */
	protected Bitmap bmValue;
	/**
	 * Key of the stored chunks in Storage; -1 means nothing has been stored for this field.
	 */
	protected long rawId;
	private boolean empty = true;
	private ControlActivity activity;
	/**
	 * Position-indexed lists of string ids; onClick(DialogInterface, int) maps the chosen position
	 * back through getSetupMenuItems to one of these ids.
	 */
	private final int[] setupMenuEdit = { R.string.shootImage,
			R.string.importImage, R.string.addField, R.string.renameField,
			R.string.deleteField };
	private final int[] setupMenuView = { R.string.viewImage,
			R.string.exportImage };

	/**
	 * Reads in exactly the order writeToParcel writes: a presence flag and uri, the raw id, then a
	 * presence flag and bitmap, so both methods must change together.
	 */
	protected FieldImage(Parcel in) {
		super(in);
		if (readBoolean(in))
			imageUri = Uri.CREATOR.createFromParcel(in);
		else
			imageUri = null;
		rawId = in.readLong();
		if (readBoolean(in))
			bmValue = Bitmap.CREATOR.createFromParcel(in);
		else
			bmValue = null;
		// The field counts as filled if any one source exists, e.g. rawId 5 with no uri and no
		// bitmap is not empty.
		empty = imageUri == null && rawId == -1 && bmValue == null;
	}

	/**
	 * No stored raw yet, so rawId is -1 and empty keeps its default of true.
	 */
	public FieldImage(String key, String type, String hint) {
		super(key, type, hint);
		imageView = null;
		imageUri = null;
		rawId = -1;
	}

	/**
	 * A real raw id means stored chunks exist, so the field starts non-empty.
	 */
	public FieldImage(String key, String name, String hint, long rawId) {
		super(key, name, hint);
		imageView = null;
		imageUri = null;
		this.rawId = rawId;
		if (rawId != -1)
			empty = false;
	}

	/**
	 * Each nullable object is preceded by a boolean flag, which lets the parcel constructor tell
	 * whether to read it.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		if (imageUri == null)
			writeBoolean(parcel, false);
		else {
			writeBoolean(parcel, true);
			imageUri.writeToParcel(parcel, flags);
		}
		parcel.writeLong(rawId);
		if (bmValue == null)
			writeBoolean(parcel, false);
		else {
			writeBoolean(parcel, true);
			bmValue.writeToParcel(parcel, flags);
		}
	}

	@Override
	public int describeContents() {
		return R.string.fieldImage;
	}

	@Override
	public Object getValue() {
		return bmValue;
	}

	@Override
	public void setValue(Activity activity, Object v) {

		if (v instanceof Uri) {
			String dbPath = getPath((Uri) v, activity);
			if (dbPath != null) {
				// Any content or file uri is turned into a plain file uri, so later getStream
				// calls can open it directly.
				imageUri = Uri.fromFile(new File(dbPath));
				InputStream is = getStream(imageUri);
				if (is != null) {
					Bitmap bm = getBitmap(is);
					// Undecodable data shows a message and leaves bmValue and empty unchanged.
					if (bm == null) {
						new MessageBox(activity, activity
								.getString(R.string.unsupportedFormat));
						try {
							is.close();
						} catch (IOException e) {
						}
					} else {
						bmValue = bm;
						try {
							is.close();
						} catch (IOException e) {
							// we are reached this so just ignore
						}
						if (imageView != null) {
							imageView.setImageBitmap(bmValue);
							imageView.invalidate();
						}
						empty = false;
					}
				}
			}
		} else if (v instanceof File) {
			imageUri = Uri.fromFile((File) v);
			InputStream is = getStream(imageUri);
			if (is != null) {
				bmValue = getBitmap(is);
				try {
					is.close();
				} catch (IOException e) {
				}
				if (imageView != null) {
					imageView.setImageBitmap(bmValue);
					imageView.invalidate();
				}
			}
			// The field is marked filled even when the file could not be opened.
			empty = false;
		} else if (v instanceof InputStream) {
			// The caller's stream is decoded but not closed here; the caller keeps ownership of
			// it.
			bmValue = getBitmap((InputStream) v);
			if (imageView != null) {
				imageView.setImageBitmap(bmValue);
				imageView.invalidate();
			}
			empty = false;
		} else if (v instanceof Bitmap) {
			// The view is not refreshed for a bitmap; it only shows it on the next inflateToView.
			bmValue = (Bitmap) v;
			empty = false;
		} else if (v instanceof String) {
			try {
				// Only the uri changes; bmValue and the shown image stay as they were.
				imageUri = Uri.parse(v.toString());
			} catch (Throwable t) {
				return;
			}
			empty = false;
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void enableEditing() {
	}

	@Override
	public boolean isEmpty() {
		return empty;
	}

	@Override
	public boolean search(SearchClause sc) {
		return false;
	}

	@Override
	public String toString() {
		return "FieldImage key=" + key + ", name=" + getName() + ", rawId="
				+ rawId;
	}

	@Override
	public View inflateToView(ControlActivity activity, ViewGroup vg) {

		ViewGroup.LayoutParams tableLp = getRowLayoutParams(activity);
		ViewGroup.LayoutParams nameLp = getFieldLayoutParams(activity);
		ViewGroup.LayoutParams setupLp = getButtonLayoutParams(activity);

		TableRow tr = new TableRow(activity);
		ControlTextView lbl = new ControlTextView(this, activity);
		lbl.setText(getName() + ": ");
		tr.addView(lbl, nameLp);
		vg.addView(tr, tableLp);

		tr = new TableRow(activity);
		imageView = new ControlImageView(this, activity);
		imageView.setOnClickListener(this);
		imageView.setEnabled(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);
		Bitmap bm = null;
		// Unsaved values prefer the in-memory bitmap, then the uri file, then the placeholder.
		// Saved values read the stored chunks by rawId, else the placeholder.
		if (dirty) {
			if (bmValue != null)
				bm = bmValue;
			else if (imageUri != null)
				bm = getBitmap(imageUri);
			else
				bm = getBitmap();
		} else {
			if (rawId != -1)
				bm = getBitmap(rawId);
			else
				bm = getBitmap();
		}
		imageView.setImageBitmap(bm);
		imageView.setPadding(10, 10, 10, 10);

		// Space reserved for the name, scaled from 160 dpi: with a global size of 16 and ydpi 240
		// it is 16*240/160*4 = 96 px. On a 480 px screen the image then gets (480-96)/2 = 192 px.
		int nameLength = (int) (SimpleTextView.getGlobalSize()
				* activity.getResources().getDisplayMetrics().ydpi / 160 * 4);

		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int imageWidth = (screenWidth - nameLength) / 2;

		TableRow.LayoutParams imageLp = new TableRow.LayoutParams(imageWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageLp.gravity = Gravity.CENTER_VERTICAL;
		tr.addView(imageView, imageLp);

		setupButton = createSetupButton(activity);
		tr.addView(setupButton, setupLp);

		vg.addView(tr, tableLp);

		enableEditing();

		// Registering makes a long press on the image call doOnCreateContextMenu.
		activity.registerForContextMenu(imageView);
		return vg;
	}

	@Override
	public View getView() {
		return imageView;
	}

	@Override
	public void deflateFromView(ControlActivity activity) {
		return;
	}

	@Override
	public Field clone(Activity activity) {
		FieldImage nf = new FieldImage(key, getName(), getHint(), rawId);
		if (imageUri != null)
			nf.setValue(activity, imageUri);
		return nf;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {

		// A new raw id is drawn only when there is something to store and the field is unsaved or
		// has no id. saveRaws later writes chunks under whatever id is in rawId.
		if (dirty | rawId == -1) {
			if (imageUri != null | bmValue != null)
				rawId = Me.getMe().getStorage().getNextRaw();
		}

		StringBuilder xmlText = new StringBuilder("<field");
		xmlText.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
		xmlText.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
		xmlText.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
		xmlText.append(" type=\"").append("image")
				.append('\"');
		xmlText.append(" raw=\"").append(rawId).append('\"');
		xmlText.append('>');
		// Only the uri text, base64-encoded, goes into the element body; the image bytes live in
		// the raw chunks.
		if (imageUri != null) {
			xmlText.append(ParseUtils.stringToBase64(imageUri.toString()));
		}
		xmlText.append("</field>\n");
		return writer.append(xmlText.toString());

	}

	@Override
	public Writer inflateToCSV(Writer writer, String fileName, String dataSet)
			throws IOException {

		return writer;
	}

	@Override
	public boolean saveRaws(Storage storage) {
		// This function is critical to memory consumption
		// We are reading stream by chunks and save it one by one.
		InputStream in;
		if (imageUri != null) {
			in = getStream(imageUri);
			if (in == null)
				in = getStream(bmValue);
		} else
			in = getStream(bmValue);

		if (in == null)
			return false;

		try {

			byte[] inBuffer = new byte[Storage.CHUNK_SIZE];
			int sequence = 0;
			int readed = inBuffer.length;

			// Reading goes on while a full chunk came back. With chunk size C and 2.5C bytes,
			// records 0, 1 and 2 are saved and the short third read ends the loop. With exactly
			// 2C, the third read returns -1 and breaks.
			while (readed == inBuffer.length) {
				readed = in.read(inBuffer);

				if (readed == -1)
					break;

				// The record is given the count read, because the shared buffer is reused and its
				// tail may hold bytes from the previous chunk.
				new RecordData(storage, rawId, sequence, inBuffer, readed)
						.save();
				sequence++;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error saving raw image to: " + rawId, e);
			// On failure the field stays marked unsaved.
			dirty = true;
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		dirty = false;
		return true;
	}

	@Override
	public boolean deleteRaws(Storage storage) {
		// True only when storage reports at least one record removed for this raw id.
		return storage.deleteRaws(rawId) > 0;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder xmlText = new StringBuilder("<field");
		xmlText.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
		xmlText.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
		xmlText.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
		xmlText.append(" type=\"").append("image")
				.append('\"');
		xmlText.append("/>\n");

		return writer.append(xmlText.toString());

	}

	/**
	 * Opens the uri's file; a missing file is logged and gives null, as does a null uri.
	 */
	private InputStream getStream(Uri uri) {

		InputStream in = null;
		if (uri != null) {
			try {
				in = new FileInputStream(FileUtils.getFile(uri));
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error reading image from " + uri.toString());
				in = null;
			}
		}
		return in;
	}

	/**
	 * Compresses the whole bitmap to PNG in memory. A null bitmap throws inside the try, which is
	 * caught and gives null.
	 */
	private InputStream getStream(Bitmap bm) {
		InputStream in = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bitmapdata = baos.toByteArray();

			in = new ByteArrayInputStream(bitmapdata);

		} catch (Exception e) {
			Log.e(TAG, "Error reading image from "
					+ (bm == null ? "null bitmap!" : bm.toString()));
			in = null;
		}
		return in;
	}

	/**
	 * Streams the stored chunks in the order storage returns their ids. Gives null for rawId -1 or
	 * when no chunks exist.
	 */
	private InputStream getStream(long rawId) {
		RecordDatasInputStream in = null;
		if (rawId != -1) {
			Storage storage = Me.getMe().getStorage();
			ArrayList<Long> recordDataIds = storage
					.getRecordDataIdsByRawId(rawId);
			if (recordDataIds.size() != 0)
				in = new RecordDatasInputStream(storage, recordDataIds);
		}
		return in;
	}

	/**
	 * Opens the placeholder from the application assets; an IOException is logged and gives null.
	 */
	private InputStream getStream() {
		InputStream is;
		try {
			AssetManager assetManager = Me.getMe().getResources().getAssets();
			is = assetManager.open(PLACEHOLDER);
		} catch (IOException e) {
			Log.e(TAG, "Error reading placeholder image from " + PLACEHOLDER);
			is = null;
		}
		return is;
	}

	/**
	 * The three wrappers open a stream, decode it and close it. Any failure, including a null
	 * stream, is logged and gives a null bitmap.
	 */
	private Bitmap getBitmap() {
		Bitmap bm = null;
		try {
			InputStream is = getStream();
			bm = getBitmap(is);
			is.close();

		} catch (Exception e) {
			Log.d(TAG, "Error during bitmap decoding", e);
		}
		return bm;
	}

	private Bitmap getBitmap(long rawId) {
		Bitmap bm = null;
		try {
			InputStream is = getStream(rawId);
			bm = getBitmap(is);
			is.close();

		} catch (Exception e) {
			Log.d(TAG, "Error during bitmap decoding", e);
		}
		return bm;
	}

	private Bitmap getBitmap(Uri uri) {
		Bitmap bm = null;
		try {
			InputStream is = getStream(uri);
			bm = getBitmap(is);
			is.close();

		} catch (Exception e) {
			Log.d(TAG, "Error during bitmap decoding", e);
		}
		return bm;
	}

	/**
	 * inSampleSize 2 halves each side, so 800x600 decodes to 400x300, a quarter of the pixels.
	 * inPurgeable lets the system reclaim the pixel memory.
	 */
	private Bitmap getBitmap(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPurgeable = true;
		return BitmapFactory.decodeStream(is, null, options);
	}

	@Override
	public long getRawId() {
		return rawId;
	}

	@Override
	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

	@Override
	public boolean doOnContextItemSelected(ControlActivity activity,
			MenuItem item) {
		switch (item.getItemId()) {
		// The temp file is deleted right after creation so that only its path is handed to the
		// camera as the output target. imageUri points there, so grabImage can read the shot when
		// the result comes back.
		case MenuShootImage:

			if (Me.getMe().hasCamera()) {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmpFile = null;
				try {
					tmpFile = FileUtils.createTemporaryFile("cellbox", ".jpg");
					tmpFile.delete();
				} catch (Exception e) {
					Log.v(TAG, "Can't create file to take picture!");
					Toast.makeText(activity,
							"Please check SD card! Image shot is impossible!",
							10000).show();
					return false;
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(tmpFile));
				imageUri = Uri.fromFile(tmpFile);
				activity.startActivityForResult(this, intent,
						MenuShootImage);
				return true;
			}
			// No camera means the item is reported as not handled.
			return false;

		case MenuImportImage:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(this, Intent.createChooser(intent,
					activity.getResources().getString(R.string.importImage)),
					MenuImportImage);
			return true;

		case MenuExportImage:
			activity.showControlDialog(R.layout.lite_dialog, null);
			return true;

		case MenuViewImage:

			return viewImage(activity);

		}
		// Ids not handled here go to the base field's menu handling.
		return super.doOnContextItemSelected(activity, item);
	}

	@Override
	public void doOnCreateContextMenu(ContextMenu cm) {
		// Shoot and import are only offered in edit mode. Export and view need a uri.
		if (isEdit()) {
			cm.add(0, MenuShootImage, 0, R.string.shootImage);
			cm.add(0, MenuImportImage, 0, R.string.importImage);
		}
		if (imageUri != null) {
			cm.add(0, MenuExportImage, 0, R.string.exportImage);
			cm.add(0, MenuViewImage, 0, R.string.viewImage);
		}
		super.doOnCreateContextMenu(cm);
	}

	/**
	 * Content uris are queried for the MediaStore DATA column of the first row. File uris give
	 * their path directly. Other schemes, a null cursor or a null activity give null after a
	 * toast.
	 */
	private String getPath(Uri uri, Activity activity) {

		String dbPath = null;
		String[] projection = { android.provider.MediaStore.Images.Media.DATA };

		if (activity != null) {
			if (uri.getScheme().startsWith("content")) {
				Cursor cursor = activity.managedQuery(uri, projection, null,
						null, null);
				if (cursor == null) {
					Toast.makeText(activity, "Wrong path to image!",
							10000).show();
				} else {
					int dbPathColumn = cursor
							.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);

					cursor.moveToFirst();
					dbPath = cursor.getString(dbPathColumn);
				}
			} else if (uri.getScheme().startsWith("file"))
				dbPath = uri.getPath();
			else
				Toast.makeText(activity,
						"File manager returned unsupported URI!",
						10000).show();
		}
		return dbPath;
	}

	@Override
	public void clear() {
		if (bmValue != null)
			bmValue.recycle();
		bmValue = null;
		imageView = null;
	}

	@Override
	public boolean exportRaw(File outputFile) {
		InputStream is = getStream(rawId);
		if (is != null) {
			OutputStream out = null;
			try {
				FileOutputStream fout = new FileOutputStream(outputFile);
				out = new BufferedOutputStream(fout, 8192);
				byte[] buffer = new byte[Storage.CHUNK_SIZE];
				int readed = Storage.CHUNK_SIZE;
				// пока поток не закончится читаем сами
				while (readed == buffer.length) {
					readed = is.read(buffer);

					if (readed == -1)
						break;
					// ...и будем просто писать его в OutputStream
					out.write(buffer, 0, readed);
				}
				is.close();
				// The buffered tail is flushed and the file descriptor synced, so the data reaches
				// storage before the viewer opens the file.
				out.flush();
				if(fout != null)
					fout.getFD().sync();
				out.close();
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Error saving raw data to: " + outputFile.getName(),
						e);
				// A failed export marks the field unsaved, the same as a failed saveRaws.
				dirty = true;
				try {
					is.close();
					if (out != null)
						out.close();
				} catch (IOException ignore) {
				}
			}
		}
		return false;
	}

	private boolean viewImage(ControlActivity activity) {
		// Unsaved images are viewed straight from the uri. Saved ones are first exported to a temp
		// file that takes the uri's extension. The control bundle records which case applied and
		// the uri handed to the viewer.
		if (imageUri == null)
			return false;
		File vf = null;
		Uri uri;
		Bundle extras = new Bundle();
		if (isDirty()) {
			uri = imageUri;
			extras.putBoolean("key.dirty", true);
		} else {
			String extension = FileUtils.getExtension(imageUri.toString());
			try {
				vf = FileUtils.createTemporaryFile("cellbox", extension);
			} catch (Exception e) {
				Log.v(TAG, "Can't create temp file!", e);
				Toast.makeText(activity,
						"Please check SD card! Image viewing is impossible!",
						1000 * 10).show();
				return false;
			}
			uri = FileUtils.getUri(vf);
			extras.putBoolean("key.dirty", false);
		}

		extras.putString("key.uri", uri.toString());
		activity.setControlBundle(extras);
		Intent intent = activity.getDefaultViewIntent(uri);
		if (intent != null) {
			if (vf != null) {
				ProgressDialog pd;
				pd = new ProgressDialog(activity);
				pd.setOnKeyListener(new DummyListener());
				pd.setIndeterminate(true);
				pd.show();
				// The export runs off the UI thread behind an indeterminate progress dialog, and
				// the viewer starts only after it returns.
				new Thread(new WaiterExportRaw(activity, pd, intent, this, vf))
						.start();
			} else
				activity.startActivityForResult(this, intent,
						MenuViewFile);
		} else {
			// With no viewer intent, the unused temp file is removed and the built-in viewer gets
			// the uri and the raw id instead.
			if (vf != null)
				vf.delete();
			Intent i = new Intent(activity, ViewerActivity.class);
			i.setAction(Constants.ACTION_VIEW_FILE);
			i.putExtra("extra.fileUri", imageUri.toString());
			i.putExtra("extra.rawId", rawId);
			activity.startActivity(i);
		}
		return true;
	}

	/**
	 * Worker for viewImage: it exports, dismisses the dialog, then launches the viewer. The export
	 * result is not checked, so the viewer starts either way.
	 */
	class WaiterExportRaw implements Runnable {

		private ProgressDialog pd;
		private Intent intent;
		private ControlActivity activity;
		private File vf;
		private Field field;

		WaiterExportRaw(ControlActivity a, ProgressDialog p, Intent i, Field f,
				File fi) {
			activity = a;
			pd = p;
			intent = i;
			field = f;
			vf = fi;
		}

		public void run() {
			field.exportRaw(vf);
			pd.dismiss();
			pd = null;
			activity.startActivityForResult(field, intent, MenuViewFile);
		}

	};

	/**
	 * Runs once the camera has written to imageUri. It shows the full MediaStore bitmap at once,
	 * then setValue(File) stores a subsampled copy in bmValue, and setDirty marks it for saving.
	 * Any failure shows a toast.
	 */
	public void grabImage(ControlActivity activity) {
		activity.getContentResolver().notifyChange(imageUri, null);
		ContentResolver contentResolver = activity.getContentResolver();
		Bitmap viewBitmap;
		try {
			viewBitmap = android.provider.MediaStore.Images.Media.getBitmap(
					contentResolver, imageUri);
			imageView.setImageBitmap(viewBitmap);
			setValue(activity, FileUtils.getFile(imageUri));
			setDirty();
		} catch (Exception e) {
			Toast.makeText(activity, "Failed to load", Toast.LENGTH_SHORT)
					.show();
			Log.d(TAG, "Failed to load", e);
		}
	}

	@Override
	public int[] getSetupMenuItems() {
		if (isEdit())
			return setupMenuEdit;
		return setupMenuView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (imageView.getContext() instanceof ControlActivity) {
			ControlActivity activity = (ControlActivity) imageView
					.getContext();
			switch (getSetupMenuItems()[which]) {

			case R.string.shootImage:
				if (Me.getMe().hasCamera()) {
					File tmpFile = null;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					try {
						tmpFile = FileUtils.createTemporaryFile("cellbox",
								".jpg");
						tmpFile.delete();
					} catch (Exception e) {
						Log.v(TAG, "Can't create file to take picture!");
						Toast.makeText(
								activity,
								"Please check SD card! Image shot is impossible!",
								10000).show();
						// Leaves the switch without starting the camera.
						break;
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tmpFile));
					imageUri = Uri.fromFile(tmpFile);
					activity.startActivityForResult(this, intent,
							MenuShootImage);
				}
				break;

			case R.string.importImage:
				Intent intent2 = new Intent();
				intent2.setType("image/*");
				intent2.setAction(Intent.ACTION_GET_CONTENT);
				activity.startActivityForResult(
						this,
						Intent.createChooser(intent2,
								activity.getResources().getString(
										R.string.importImage)),
						MenuImportImage);
				break;
				
			case R.string.exportImage:
				activity.showControlDialog(R.layout.lite_dialog, null);
				break;
			
			case R.string.viewImage:
				viewImage(activity);
				break;
				
			default:
				super.doOnClick(activity, which);

			}
		}
	}

	@Override
	public void onClick(View v) {
		if (imageView != null && v.getId() == imageView.getId()) {
			if (v.getContext() instanceof ControlActivity) {
				activity = (ControlActivity) v.getContext();
				if (isEdit()) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					activity.startActivityForResult(this, Intent.createChooser(
							intent,
							activity.getResources().getString(
									R.string.importImage)), MenuImportImage);
				} else {
					viewImage(activity);
				}
			}
		} else if (setupButton != null && v.getId() == setupButton.getId()) {
			final Context cont = v.getContext();
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(cont,
					android.R.layout.select_dialog_item);
			for (int i : getSetupMenuItems())
				if ((i != R.string.exportImage && i != R.string.viewImage)
						|| imageUri != null)
					listAdapter.add(cont.getString(i));
			// An empty list shows no dialog at all.
			if (!listAdapter.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						v.getContext());
				builder.setAdapter(listAdapter, this);
				builder.show();
			}
		}
	}

}
