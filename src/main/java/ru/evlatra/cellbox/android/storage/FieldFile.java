/*
 * Stores a file attachment as one field of a record, keeping the file's URI, size and modification
 * time plus a raw id under which the file's bytes are saved in the database as numbered chunks.
 * inflateToView builds the name-and-icon button, and setValue takes a newly imported File and
 * marks the field dirty. inflateToXML then allocates a fresh raw id for a dirty field, and
 * saveRaws copies the file's bytes into chunks under that id. Stored content comes back out
 * through getRawStream, which exportRaw and copyRaws use, and viewFile exports it to a temporary
 * file on a worker thread before handing it to a viewer.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.DummyListener;
import ru.evlatra.cellbox.android.FileImportActivity;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.ViewerActivity;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlImageView;
import ru.evlatra.cellbox.android.controls.ControlTextView;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.file.FileUtils;
import ru.evlatra.cellbox.android.file.MimeType;

public class FieldFile extends Field implements DialogInterface.OnKeyListener, View.OnClickListener
{
    protected static final String TAG = FieldFile.class.getName();
	
	/**
	 * Groups the stored chunks of this file's content; -1 means no chunks have been allocated,
	 * which makes getRawStream return null.
	 */
	private long rawId;
	/**
	 * Location of the attached file; null means the field is empty, and it is the text that search
	 * matches against.
	 */
	private Uri fileUri;
	/**
	 * Resolved lazily from fileUri when a view or a save needs it, and set directly by setValue
	 * and clone.
	 */
	private File file;
	private SimpleButton fileNameEdit;
	private ControlImageView mimeIcon;
	private long timeStamp;
	private long size;
	/**
	 * Set by inflateToView and used by onClick(View), so clicks only work after the field has been
	 * inflated.
	 */
	private ControlActivity activity;
	/**
	 * doOnClick maps a menu position to an entry of this array, so the order here decides which
	 * command each position runs.
	 */
	private final int[] setupMenuEdit =
		{
			R.string.importFile,
			R.string.addField,
			R.string.renameField,
			R.string.deleteField,
			R.string.copyFileName,
		};
	private final int[] setupMenuView =
		{
			R.string.viewFile,
			R.string.exportFile,
			R.string.copyFileName,
		};

	/**
	 * When set, saveRaws deletes the source file after its bytes have been stored successfully.
	 */
	private boolean remove = false;
	
	protected FieldFile(Parcel parcel)
	{
		super(parcel);
		
		// Reads in exactly the order writeToParcel writes: the superclass data, a presence flag,
		// the URI if present, then rawId, timeStamp and size.
		if (!readBoolean(parcel))
		{
			fileUri = null;
		}
		else
		{
			fileUri = Uri.CREATOR.createFromParcel(parcel);
		}
		rawId = parcel.readLong();
		timeStamp = parcel.readLong();
		size = parcel.readLong();
	}
	
	/**
	 * A new field has no content yet, so rawId is -1 and the time stamp is the creation time.
	 */
	public FieldFile(String key, String name, String hint)
	{
        super(key, name, hint);
        fileUri = null;
		rawId = -1;
		timeStamp = System.currentTimeMillis();
		size = 0;
	}
	
	/**
	 * Used for fields loaded from storage and for clones, where the raw id, size and time stamp
	 * are already known.
	 */
	public FieldFile(String key, String name, String hint, long rawId, long size, long timeStamp)
	{
        super(key, name, hint);
        fileUri = null;
		this.rawId = rawId;
		this.timeStamp = timeStamp;
		this.size = size;
	}

	@Override
	public int describeContents()
	{
        return R.string.fieldFile;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		super.writeToParcel(parcel, flags);
		// A presence flag comes before the URI because a null URI cannot be written; the
		// constructor reads this flag to decide whether a URI follows.
		if (fileUri == null)
		{
			writeBoolean(parcel, false);
		}
		else
		{
			writeBoolean(parcel, true);
			fileUri.writeToParcel(parcel, flags);
		}
		parcel.writeLong(rawId);
		parcel.writeLong(timeStamp);
		parcel.writeLong(size);
	}

	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

    @Override
    public boolean isEmpty()
    {
        return fileUri == null;
    }

	@Override
	public boolean search(SearchClause clause)
	{
		boolean result = false;

		// Matches a substring of the whole URI string, so directory parts count too; an empty
		// field never matches. For example, a URI ending in Photo.JPG matches the clause photo
		// only when the search is not case sensitive.
		if (fileUri != null)
		{
            String fileName = fileUri.toString();
			if (!clause.isCaseSensitive())
			{
				int index = fileName.toLowerCase().indexOf(clause.toString().toLowerCase());
				if (index >=  0)
				{
					result = true;
				}
			}
			else
			{
	            int index = fileName.indexOf(clause.toString());
	            if (index >=  0)
	            {
                    result = true;
	            }
			}
		}

        return result;
	}

	@Override
	public void setValue(final Activity parent, Object value)
	{
		// A File comes from an import and refreshes the URI, size and time stamp from the file
		// itself. It needs inflateToView to have run first because it updates the button and icon,
		// and marking it dirty makes the next inflateToXML allocate a new raw id.
		if (value instanceof File)
		{
			file = (File)value;
			fileUri = FileUtils.getUri(file);
			size = file.length();
			timeStamp = file.lastModified();
			fillFileNameAndIcon(parent);

			dirty = true;
			fileNameEdit.invalidate();
			mimeIcon.invalidate();
		}
		// A String only replaces the URI and leaves size, time stamp and dirty state as they are;
		// values of any other type are ignored.
		if (value instanceof String)
		{
			fileUri = Uri.parse((String)value);
		}
	}

	@Override
	public void clear()
	{
		// Drops the view references and the file, but keeps rawId, size and timeStamp.
		fileNameEdit = null;
		mimeIcon = null;
		file = null;
		fileUri = null;
	}

	@Override
	public View inflateToView(final ControlActivity parent, final ViewGroup row)
	{
		activity = parent;
		final ViewGroup.LayoutParams rowLayout = getRowLayoutParams(parent);
		final ViewGroup.LayoutParams fieldLayout = getFieldLayoutParams(parent);
		final ViewGroup.LayoutParams buttonLayout = getButtonLayoutParams(parent);

		// Builds two table rows: one with the field name as a label, and one with the file button
		// followed by the setup button.
		TableRow tr = new TableRow(parent);
		final ControlTextView label = new ControlTextView(this, parent);
		label.setText(getName() + ": ");
		tr.addView(label, fieldLayout);
		row.addView(tr, rowLayout);

		tr = new TableRow(parent);
		// fillFileNameAndIcon reads file for the MIME lookup, so the file is resolved from the URI
		// before it is called.
		if (file == null)
		{
			file = FileUtils.getFile(fileUri);
		}
		mimeIcon = new ControlImageView(this, parent);
		fileNameEdit = new SimpleButton(parent);
		fileNameEdit.setOnClickListener(this);
		fileNameEdit.setEnabled(true);
		fileNameEdit.setMinLines(3);
		fileNameEdit.setMaxLines(3);
		fileNameEdit.setHorizontallyScrolling(false);
		fillFileNameAndIcon(parent);
		tr.addView(fileNameEdit, fieldLayout);

		setupButton = createSetupButton(parent);
		tr.addView(setupButton, buttonLayout);

		row.addView(tr, rowLayout);
		
		enableEditing();
		// Registering the button lets a long press reach doOnCreateContextMenu.
		parent.registerForContextMenu(fileNameEdit);
		
		return row;
	}

	@Override
	public void enableEditing()
	{
	}

	@Override
	public View getView()
	{
		return fileNameEdit;
	}

	@Override
	public void deflateFromView(ControlActivity parent)
	{
	}

	@Override
	public Field clone(Activity parent)
	{
		// The copy keeps rawId, size and timeStamp. A copied File marks the copy dirty; the copy
		// has no views yet, so setValue, which fills them, is not used for it. The URI string is
		// applied last.
		FieldFile field = new FieldFile(key, getName(), getHint(), rawId, size, timeStamp);
		if (file != null)
		{
			field.file = file;
			field.dirty = true;
		}
		if (fileUri != null)
		{
			field.setValue(parent, fileUri.toString());
		}
		return field;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException
	{
        // A new raw id is taken when the content changed or was never stored, and only if there is
        // a file. saveRaws later writes the chunks under this same id, so it must run after this
        // call.
        if ((dirty || rawId == -1) && fileUri != null)
        {
            rawId = Me.getMe().getStorage().getNextRaw();
        }

        // Writes attributes escaped plus the URI Base64-encoded as the element body, e.g. <field
        // key="k" name="Doc" hint="h" type="file" raw="5" size="1024" timestamp="..."> followed by
        // the encoded URI and </field>.
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("file").append('"');
        sb.append(" raw=\"").append(rawId).append('"');
        sb.append(" size=\"").append(size).append('"');
        sb.append(" timestamp=\"").append(timeStamp).append('"');
        sb.append(">");
        if (fileUri != null)
        {
            sb.append(ParseUtils.stringToBase64((fileUri.toString())));
        }
        sb.append("</field>\n");

        return writer.append(sb.toString());
	}

    @Override
    public Writer inflateToCSV(Writer writer, String fieldDelimiter, String quote) throws IOException
    {
        // File fields add nothing to CSV output.
        return writer;
    }

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException
	{
        // Describes only the field's schema, so no raw id, size, time stamp or URI is written.
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("file").append('"');
        sb.append("/>\n");

        return writer.append(sb.toString());
	}

	@Override
	public long getRawId()
	{
		return rawId;
	}

	@Override
	public void setRawId(long rawId)
	{
		this.rawId = rawId;
	}

	@Override
    public boolean saveRaws(final Storage storage)
    {
    	boolean result = false;

    	// Returns false without touching the database when there is neither a URI nor a file.
    	if (fileUri != null || file != null)
    	{
            SQLiteDatabase db = storage.getWritableDatabase();
            boolean saved = false;
            InputStream is = null;
    		try
            {
    			// All chunks are written in one transaction, so a failure midway leaves none of
    			// them stored.
    			db.beginTransaction();
    			if (file == null)
    			{
    				file = FileUtils.getFile(fileUri);
    			}
    			is = new FileInputStream(file);
    			int index = 0;
    			int length = Storage.CHUNK_SIZE;
    			byte[] buffer = new byte[Storage.CHUNK_SIZE];
    			// Each full read saves one chunk with the next index, and a short read ends the
    			// loop after saving its part. A file 2.5 times CHUNK_SIZE long gives chunks 0 and
    			// 1 full and chunk 2 half full; a length that is an exact multiple ends on the -1
    			// check instead.
    			while(length == Storage.CHUNK_SIZE)
    			{
    				length = is.read(buffer);
    				if (length == -1)
    				{
    					break;
    				}
    				RecordData rd = new RecordData(storage, rawId, index, buffer, length);
    				rd.save();
    				index++;
    			}
    			db.setTransactionSuccessful();
                // The source file is deleted only after the transaction is marked successful, so a
                // failed save keeps it for a retry.
                if (remove)
                {
                    file.delete();
                    remove = false;
                }
                saved = true;
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, "Error saving file: " + file.getAbsolutePath() + " to " + rawId, e);
    			// Staying dirty makes the next inflateToXML take a new raw id and the next save
    			// try again.
    			dirty = true;
    		}
            finally
            {
            	// Commits if the transaction was marked successful and rolls back otherwise,
            	// including after an exception.
            	db.endTransaction();
            	try
            	{
            		if (is != null) is.close();
            	}
            	catch (IOException e)
            	{
            	}
            }
            if (saved)
            {
            	result = true;
            	dirty = false;
            }
    	}

    	return result;
    }

	@Override
	public long copyRaws(Storage storage)
	{
		long result = 0;

		InputStream is = getRawStream();
		if (is == null)
		{
	        result = -1;
		}
		else
		{
	        SQLiteDatabase db = storage.getWritableDatabase();
	        try
	        {
	            db.beginTransaction();
	            // The copy gets a freshly allocated raw id, which is what the method returns. It
	            // returns -1 when this field has no stored chunks or the copy fails.
	            result = storage.getNextRaw();
	            int index = 0;
	            int length = Storage.CHUNK_SIZE;
	            byte[] buffer = new byte[Storage.CHUNK_SIZE];
	            // The chunks keep their indices but are stored under the new raw id held in
	            // result.
	            while(length == Storage.CHUNK_SIZE)
	            {
	            	length = is.read(buffer);
	            	if (length == -1)
	            	{
	            		break;
	            	}
	            	new RecordData(storage, result, index, buffer, length).save();
	            	index++;
	            }
	            is.close();
	    		db.setTransactionSuccessful();
	    	}
	        catch (Exception e)
	    	{
	    		Log.e(TAG, "Error copying raw data from: " + rawId + " to " + result, e);
	    		// The chunks were rolled back, so the copy has no raw data.
	    		result = -1;
	    	}
	        finally
	        {
	        	db.endTransaction();
	        }
		}

		return result;
	}

	@Override
    public boolean deleteRaws(Storage storage)
    {
        // Reports success only when at least one chunk row was removed, so a field that was never
        // saved returns false.
        return storage.deleteRaws(rawId) > 0;
    }
	
	private void fillFileNameAndIcon(final Activity parent)
	{
		if (fileUri == null)
		{
			fileNameEdit.setGravity(Gravity.CENTER);
			fileNameEdit.setText(getHint());
		}
		else
		{
			String fileName = FileUtils.getFile(fileUri).getName();
			// Without an activity only the name is shown, as no MIME type, date format or icon can
			// be looked up.
			if (parent == null)
			{
				fileNameEdit.setText(fileName);
			}
			else
			{
				final ControlTextView label = new ControlTextView(this, parent);
				MimeType mime = Me.getMe().getMimeTypes(parent).getMimeType(file.getName());
				Drawable icon = FileUtils.getDrawableForMimetype(parent, file, mime);
				mimeIcon.setImageDrawable(icon);
				mimeIcon.setAdjustViewBounds(true);
				// Caps the icon to three text lines so it matches the button, which is fixed at
				// three lines.
				mimeIcon.setMaxHeight(label.getLineHeight() * 3);

				// Builds three lines: name, size in bytes, then date and time. Here the variable
				// time holds the medium date and date holds the time with a leading space. The
				// italic span starts right after the first line, e.g. at 6 for a.txt, so only the
				// name stays upright.
				String name = fileName + "\n";
				String fileSize = size + "\n";
				int timePosition = name.length();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeStamp);
				String time = DateFormat.getMediumDateFormat(parent).format(calendar.getTime()).toString();
				String date = " " + DateFormat.getTimeFormat(parent).format(calendar.getTime()).toString();
				int textLength = name.length() + fileSize.length() + time.length() + date.length();
				SpannableString info = new SpannableString(name + fileSize + time + date);
				info.setSpan(new StyleSpan(Typeface.ITALIC), timePosition, textLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				fileNameEdit.setGravity(Gravity.LEFT);
				fileNameEdit.setText(info);
			}
		}
	}

    private InputStream getRawStream()
    {
        InputStream result = null;

        // Returns null when no raw id was assigned or no chunks exist for it; otherwise the stream
        // joins the chunks in the order of the listed ids.
        if(rawId != -1)
        {
            Storage storage = Me.getMe().getStorage();
            ArrayList<Long> ids = storage.getRecordDataIdsByRawId(rawId);
            if(ids.size() != 0)
            {
                result = new RecordDatasInputStream(storage, ids);
            }
        }

        return result;
    }

    /**
     * Runs on a worker thread started by viewFile: it fills the temporary file from the stored
     * chunks, then closes the progress dialog and opens the viewer.
     */
    class ExportRawWaiter implements Runnable
	{
		private ControlActivity activity;
		private ProgressDialog progressDialog;
		private Intent intent;
		private Field field;
		private File file;

		ExportRawWaiter(ControlActivity activity, ProgressDialog progressDialog, Intent intent, Field field, File file)
		{
			this.activity = activity;
			this.progressDialog = progressDialog;
			this.intent = intent;
			this.field = field;
			this.file = file;
		}

		@Override
		public void run()
		{
			field.exportRaw(file);
			progressDialog.dismiss();
			progressDialog = null;
			// An intent carrying the forward-result flag is started with startActivity, because
			// its result goes back to the original caller rather than to this field.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == Intent.FLAG_ACTIVITY_FORWARD_RESULT)
			{
				activity.startActivity(intent);
			}
			else
			{
				activity.startActivityForResult(field, intent, MenuViewFile);
			}
		}
	}

    @Override
    public boolean exportRaw(File file)
    {
        boolean result = false;

        InputStream is = getRawStream();
    	// Returns false when there are no stored chunks or the copy fails.
    	if (is != null)
        {
            FileOutputStream os = null;
            try
            {
                os = new FileOutputStream(file);
                int length = Storage.CHUNK_SIZE;
                byte[] buffer = new byte[Storage.CHUNK_SIZE];
                while(length == Storage.CHUNK_SIZE)
                {
                	length = is.read(buffer);
                    if (length == -1)
                    {
                        break;
                    }
                    os.write(buffer, 0, length);
                }
                is.close();
                if (os != null)
                {
                    // Syncing the descriptor puts the bytes on disk before the viewer opens the
                    // file.
                    os.getFD().sync();
                }
                os.close();
                result = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error saving raw data to: " + file.getName(), e);
                dirty = true;
                try
                {
                    is.close();
                    if (os != null) os.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        return result;
    }

    private boolean viewFile(ControlActivity parent)
    {
        File aFile = null;
        boolean result = true;
        Uri uri = null;
        Bundle bundle = new Bundle();
        // A dirty field's content is not stored yet, so the viewer gets the original URI.
        // Otherwise a temporary file with the URI's extension is created and filled from the
        // stored chunks.
        if (isDirty())
        {
            uri = fileUri;
            bundle.putBoolean("key.dirty", true);
        }
        else
        {
            String mime = FileUtils.getExtension(fileUri.toString());
            try
            {
                aFile = FileUtils.createTemporaryFile("cellbox", mime);
            }
            catch (Exception e)
            {
                Log.v(TAG, "Can't create temp file!", e);
                Toast.makeText(parent, "Please check SD card! File viewing is impossible!", 10000).show();
                // This is the only path that returns false.
                return false;
            }

            uri = FileUtils.getUri(aFile);
            bundle.putBoolean("key.dirty", false);
        }
        // The URI and dirty flag are kept on the activity so they can be used when the viewer
        // returns.
        bundle.putString("key.uri", uri.toString());
        parent.setControlBundle(bundle);
        Intent intent = parent.getDefaultViewIntent(uri);
        if (intent != null)
        {
        	if (aFile != null)
        	{
	        	Uri mediaFile = FileUtils.getUri(aFile);
	        	intent.setData(mediaFile);
	            intent.setAction(Intent.ACTION_VIEW);
	            
	            // The progress dialog stays up until ExportRawWaiter has written the temporary
	            // file.
	            final ProgressDialog progressDialog = new ProgressDialog(parent);
	            progressDialog.setOnKeyListener(new DummyListener());
	            progressDialog.setIndeterminate(true);
	            progressDialog.show();
	            
	            File file = FileUtils.getFile(mediaFile);
	            intent.setDataAndType(mediaFile, Me.getMe().getMimeTypes(parent).getMimeTypeString(file.getName()));
	    		new Thread(new ExportRawWaiter(parent, progressDialog, intent, this, aFile)).start();
        	}
        	else
        	{
                parent.startActivityForResult(this, intent, MenuViewFile);
        	}
        }
        else
        {
        	// no external viewer available, use the built-in one
        	if (aFile != null)
        	{
	        	// The temporary file is not needed, because the built-in viewer receives the URI
	        	// and raw id directly.
	        	aFile.delete();
        	}
        	
        	Intent startIntent = new Intent(parent, ViewerActivity.class);
        	startIntent.setAction(Constants.ACTION_VIEW_FILE);
        	startIntent.putExtra("extra.fileUri", fileUri.toString());
        	startIntent.putExtra("extra.rawId", rawId);
            parent.startActivity(startIntent);
        }

        return result;
    }

	@Override
	public String getHint()
	{
		// An empty or missing hint falls back to the generic file-field hint resource.
		return (hint != null && hint.length() != 0) ? hint : Me.getMe().getString(R.string.fieldFileHint);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Consumes every key event for dialogs this field listens to.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == fileNameEdit.getId())
		{
			// In edit mode a click opens the file import and returns without calling
			// super.onClick. In view mode it opens the viewer when there is a file and then falls
			// through to super.onClick.
			if (isEdit())
			{
				Intent intent = new Intent(activity, FileImportActivity.class);
				activity.startActivityForResult(this, intent, MenuImportFile);
				return;
			}
			else
			{
				if (fileUri != null)
					viewFile(activity);
			}
		}
		super.onClick(v);
	}

	@Override
	public int[] getSetupMenuItems()
	{
		return isEdit() ? setupMenuEdit : setupMenuView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("key.field", this);
		// The activity is taken from the button's context, and nothing happens if that context is
		// not a ControlActivity.
		if (fileNameEdit.getContext() instanceof ControlActivity)
		{
			ControlActivity activity = (ControlActivity)fileNameEdit.getContext(); 
			doOnClick(activity, which);
		}
	}
	
	@Override
	public boolean doOnClick(ControlActivity parent, int which)
	{
		// which is a position in the current setup menu, so edit and view modes map the same
		// position to different commands. Commands without a case here, such as adding, renaming
		// or deleting a field, go to the superclass.
		int command = getSetupMenuItems()[which];
		boolean result = true;
		switch (command)
		{
			case R.string.importFile:
				Intent intent = new Intent(parent, FileImportActivity.class);
				parent.startActivityForResult(this, intent, MenuImportFile);
				break;
			case R.string.exportFile:
				parent.showControlDialog(R.layout.lite_dialog, null);
				break;
			case R.string.viewFile:
                if (fileUri != null)
                    viewFile(parent);
                break;
            case R.string.copyFileName:
                if (fileUri != null && Me.getMe().getClipboard() != null)
                    Me.getMe().getClipboard().setText(FileUtils.getFile(fileUri).getName());
                break;
			default:
				result = super.doOnClick(parent, which);
		}
		return result;
	}
	
	@Override
	public void doOnCreateContextMenu(ContextMenu menu)
	{
        // Viewing, exporting and copying the name are offered only when a file is attached, and
        // importing only in edit mode.
        if (fileUri != null)
            menu.add(0, MenuViewFile, 0, R.string.viewFile);
		if (isEdit())
			menu.add(0, MenuImportFile, 0, R.string.importFile);
        if (fileUri != null)
        	menu.add(0, MenuExportFile, 0, R.string.exportFile);
		if (Me.getMe().getClipboard() != null && fileUri != null)
			menu.add(0, MenuCopyFileName, 0, R.string.copyFileName);
		super.doOnCreateContextMenu(menu);
	}

	@Override
	public boolean doOnContextItemSelected(ControlActivity parent, MenuItem item)
	{
		int command = item.getItemId();
		boolean result = true;
		switch (command)
		{
			case MenuExportFile:
				parent.showControlDialog(R.layout.lite_dialog, null);
				break;
			case MenuViewFile:
				// The result comes from viewFile, which is false only when no temporary file could
				// be created.
				result = viewFile(parent);
				break;
			case MenuImportFile:
				Intent intent = new Intent(parent, FileImportActivity.class);
				parent.startActivityForResult(this, intent, MenuImportFile);
				break;
            case MenuCopyFileName:
                if (fileUri != null && Me.getMe().getClipboard() != null)
                    Me.getMe().getClipboard().setText(FileUtils.getFile(fileUri).getName());
                break;
			default:
				result = super.doOnContextItemSelected(parent, item);
		}
		
		return result;
	}

	public boolean isRemove()
	{
		return remove;
	}

	public void setRemove(boolean remove)
	{
		this.remove = remove;
	}
}
