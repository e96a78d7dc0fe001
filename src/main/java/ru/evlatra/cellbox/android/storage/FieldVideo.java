package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TableRow;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlTextView;
import ru.evlatra.cellbox.android.controls.ControlVideoView;
import ru.evlatra.cellbox.android.file.FileUtils;

/**
 * Video field whose value is a Uri. rawId identifies the video data kept in Storage.
 */
public class FieldVideo extends Field {
	/**
	 * URI of video.
	 */
	private Uri videoUri;
	
	/**
	 * Video view that will display video.
	 */
	private VideoView videoView;
	
	/**
	 * Setup menu items for editing mode.
	 */
	private final int[] setupMenuEdit = {
		R.string.addField,    
		R.string.renameField,
		R.string.deleteField
	};
	
	/**
	 * Setup menu items for viewing mode.
	 */
	private final int[] setupMenuView = {
	};

	private static final String PLACEHOLDER = "file:///android_asset/sample_video.3gp";
	private static final String DEFAULT_VIDEO = "/sdcard/sample_video.3gp";

	/**
	 * Raw ID of the stored video data.
	 */
	protected long rawId;
	
	/**
	 * Creates a video field pointing to the default video with the given raw ID.
	 */
	public FieldVideo(String key, String name, String hint, long rawId) {
		super(key,  name, hint);
		videoView = null;
		videoUri = Uri.parse(DEFAULT_VIDEO);
		this.rawId = rawId;
	}

	/**
	 * Creates a video field pointing to the placeholder video.
	 */
	public FieldVideo(String key, String name, String hint) {
		// rawId keeps Java's default 0 here. getStream treats only -1 as "no stored data".
		super(key,  name, hint);
		videoView = null;
		videoUri = Uri.parse(PLACEHOLDER);
	}

	/**
	 * Restore FieldVideo object from Parcel object.
	 * 
	 * @param myParcel Parcel object that will be used to restore FieldVideo object.
	 */
	protected FieldVideo(Parcel myParcel) {
		super(myParcel);
		
		// Read order must match writeToParcel: super fields, presence flag, optional Uri, rawId.
		if (!readBoolean(myParcel)) {
			videoUri = null;
		} else {
			videoUri = Uri.CREATOR.createFromParcel(myParcel);
		}
		rawId = myParcel.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if (videoUri == null) {
			writeBoolean(dest, false);
		} else {
			writeBoolean(dest, true);
			videoUri.writeToParcel(dest, flags);
		}
		dest.writeLong(rawId);
	}

	public int describeContents() {
		return R.string.fieldVideo;
	}

	/**
	 * Returns object with current value. Method inherits from Field class and define in child classes of Field.
	 * 
	 * @return URI object with current value of field.
	 */
	public Object getValue() {
		return videoUri;
	}
	
	/**
	 * Sets current value of field from a Uri, File or String.
	 * 
	 * @param uri new value of field.
	 */
	public void setValue(Activity thisActivity, Object uri) {
		// A Uri or File updates the view and marks the field dirty. A String is only parsed,
		// leaving view and dirty flag untouched, and a failed parse keeps the old value. Null and
		// other types are ignored.
		if (uri instanceof Uri) {
			videoUri = (Uri) uri;
			if (videoView != null) {
				videoView.setVideoURI(videoUri);
				videoView.invalidate();
			}
			setDirty();
		} else if (uri instanceof File) {
			videoUri = Uri.fromFile((File) uri);
			if (videoView != null) {
				videoView.setVideoURI(videoUri);
				videoView.invalidate();
			}
			setDirty();
		} else if (uri instanceof String) {
			try {
				videoUri = Uri.parse(uri.toString());
			} catch (Throwable t) {
			}
		}
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void enableEditing() {
	}
	
	public boolean isEmpty() {
		// Empty when no video is stored for it, or it holds only the default or placeholder URI.
		return videoUri == null || rawId == -1 || DEFAULT_VIDEO.equals(videoUri.toString())
				|| PLACEHOLDER.equals(videoUri.toString());
	}

	/**
	 * Video fields never match a search.
	 */
	public boolean search(SearchClause searchClause) {
		return false;
	}

	/**
	 * Returns string representation of FieldVideo object.
	 * 
	 * @return string representation of <code>this</code> object.
	 */
	public String toString() {
		return "FieldVideo "+
		"key="+key+ ", "+
		"name="+getName()+", "+
		"uri="+videoUri+", "+
		"rawId="+rawId;
	}

	/**
	 * Method converts share field to View object for displaying on screen. 
	 * 
	 * @param activity reference to ControlActivity object.
	 * @param table TableLayout object inside that field should be created.
	 *
	 * @return TableLayout object with inflated field.
	 */	
	public View inflateToView(ControlActivity activity, ViewGroup table) {
		final ViewGroup.LayoutParams fieldLayoutParams = getRowLayoutParams(activity);
		final ViewGroup.LayoutParams textEditLayoutParams = getFieldLayoutParams(activity);
		final ViewGroup.LayoutParams buttonLayoutParams = getButtonLayoutParams(activity);
		
		TableRow tableRow = new TableRow(activity);
		ControlTextView textView = new ControlTextView(this, activity);
		textView.setText(getName() + ": ");
		tableRow.addView(textView, textEditLayoutParams);
		table.addView(tableRow, fieldLayoutParams);

		tableRow = new TableRow(activity);
		
		videoView = new ControlVideoView(this, activity);
        videoView.setVideoURI(videoUri);
        // The file path is set after the URI, so the file resolved from videoUri is what the view
        // finally plays.
        File videoFile = FileUtils.getFile(videoUri);
        String path = videoFile.getPath();
        videoView.setVideoPath(path);
		MediaController mc = new MediaController(activity);
		videoView.setMediaController(mc);
		mc.setAnchorView(videoView);
		videoView.setEnabled(true);
        // Playback starts from the beginning as soon as the field is shown.
        videoView.seekTo(0);
		videoView.start();

		tableRow.addView(videoView, textEditLayoutParams);

		setupButton = createSetupButton(activity);
		tableRow.addView(setupButton, buttonLayoutParams);
		table.addView(tableRow, fieldLayoutParams);
		
		// Enable editing of field
		enableEditing();
		
		activity.registerForContextMenu(videoView);
		
		return table;
	}

	
	public View getView() {
		return videoView;
	}

	public void deflateFromView(ControlActivity activity) {
	}

	/**
	 * Returns clone of this field.
	 * 
	 * @return clone of <code>this</code> field.
	 */
	public Field clone(Activity activity) {
		// If videoUri is null, the clone keeps the default video its constructor sets.
		FieldVideo field = new FieldVideo(key, getName(), getHint(), rawId);
		if (videoUri != null) {
			field.setValue(activity, videoUri);
		}
		return field;
	}

	/**
	 * Method converts share field to XML representation and appends it to Writer. 
	 * 
	 * @param writer reference to Writer to that share field should added.
	 * 
	 * @return reference to Writer object.
	 */
	
	public Writer inflateToXML(Writer writer) throws IOException {
		// Each export with a Uri takes a new raw id from storage and overwrites rawId. With no
		// Uri, the current rawId is kept and the body is empty.
		if (videoUri != null) {
			rawId=Me.getMe().getStorage().getNextRaw();
		}
		
		// Converting Video field to XML representation
		StringBuilder attribute = new StringBuilder("<field");
		attribute.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		attribute.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		attribute.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
		
		attribute.append(" type=\"").append("video").append('"');
		attribute.append(" raw=\"").append(rawId).append('"');
		attribute.append(">");
		
		if (videoUri != null) {
            attribute.append(ParseUtils.stringToBase64(videoUri.toString()));
		}
		
		attribute.append("</field>\n");
		
		return writer.append(attribute.toString());
	}

	/**
	 * Videos have no CSV form, so the writer is returned untouched.
	 */
	public Writer inflateToCSV(Writer writer, String columnSeparator,String textDelimiter) throws IOException {
		// Nothing to do.
		return writer;
	}

	public Writer inflateStructureToXML(Writer writer) throws IOException {
		// Converting Video field to XML representation
				StringBuilder attribute = new StringBuilder("<field");
				attribute.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
				attribute.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
				attribute.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
				
				attribute.append(" type=\"").append("video").append('"');
				attribute.append("/>\n");
				
				return writer.append(attribute.toString());
	}

	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

	/**
	 * Returns null for rawId -1 or when storage holds no record data for it. Otherwise it returns
	 * one stream over those records in the order storage lists them.
	 */
	private InputStream getStream(long rawId) {
		InputStream inputStream = null;

		if (rawId != -1L) {
			Storage storage = Me.getMe().getStorage();
			ArrayList<Long> ids = storage.getRecordDataIdsByRawId(rawId);

			if (ids.size() != 0) {
				inputStream = new RecordDatasInputStream(storage, ids);
			}
		}

		return inputStream;
	}

	/**
	 * Returns null for a null Uri or a missing file. The missing file is logged.
	 */
	private InputStream getStream(Uri uri) {
		InputStream inputStream = null;
		if (uri != null) {
			try {
				inputStream = new FileInputStream(FileUtils.getFile(uri));
			} catch (FileNotFoundException fnfe) {
				Log.e(TAG, "Error reading video from " + uri.toString());
				inputStream = null;
			}
		}

		return inputStream;
	}

	/**
	 * Viewing mode offers no setup items.
	 */
	public int[] getSetupMenuItems() {
		return isEdit() ? setupMenuEdit : setupMenuView; 
	}

	public void onClick(DialogInterface dialogInterface, int menuItem) {
		// videoView exists only after inflateToView. The position is passed straight to doOnClick.
		if (!(videoView.getContext() instanceof ControlActivity)) {
			return;
		}
		ControlActivity activity = (ControlActivity) videoView.getContext();
		doOnClick(activity, menuItem);
	}
}
