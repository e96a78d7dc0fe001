/*
 * Icon of an index element, kept as an image field whose bytes come from an asset path, from
 * chunked raw records in storage keyed by rawId, or from an Android raw resource. getStream
 * chooses among these sources and falls back to the default app icon; getBitmap and saveRaws both
 * read through it. saveRaws copies the stream into storage as numbered RecordData chunks under
 * rawId, while inflateToXML writes only a reference to that rawId. In parcel form, path and
 * resourceId follow the parent's data.
 */
package ru.evlatra.cellbox.android.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;

public class IndexIcon extends FieldImage {
	public IndexIcon(long rawId) {
		super("icon", "icon", null, rawId);
	}

    public IndexIcon(int resourceId) {
        super("icon", "icon", null);
        this.resourceId = resourceId;
    }

    public IndexIcon(String path) {
        super(path, path, null);
        this.path = path;
    }

    protected IndexIcon(Parcel source) {
        super(source);

        // The read order must mirror writeToParcel: the parent's data, then the path flag, the
        // path and resourceId.
        if (!readBoolean(source))
            path = null;
        else
            path = source.readString();
        resourceId = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (path == null)
            writeBoolean(dest, false);
        else {
            writeBoolean(dest, true);
            dest.writeString(path);
        }
        dest.writeInt(resourceId);
    }

    @Override
    public int describeContents() {
        return R.string.indexIcon;
    }

    @Override
    public Writer inflateToXML(Writer writer) throws IOException {
		// An icon without a raw id is given a fresh one, so the XML always carries a number; the
		// image bytes themselves are written only by saveRaws.
		if (rawId == -1L) {
			Storage storage = Me.getMe().getStorage();
			rawId = storage.getNextRaw();
		}

		StringBuilder sb = new StringBuilder("<icon");
		sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
		sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
		sb.append(" raw=\"").append(rawId).append('\"');
		sb.append("/>\n");
		
		return writer.append(sb.toString());
	}

	@Override
	public String toString() {
		return "IndexIcon key="+key+", name="+getName()+", rawId="+rawId;
	}

    @Override
    public boolean saveRaws(Storage storage) {
        boolean result = false;

        InputStream inputStream = getStream();
        if (inputStream == null)
            return result;

        try {
            byte[] buffer = new byte[Storage.CHUNK_SIZE];

            // The id is allocated before the first chunk so that every chunk shares it.
            if (rawId == -1L)
                rawId = storage.getNextRaw();

            // only -1 marks the end of the stream; a short read may come before it
            int n = Storage.CHUNK_SIZE;
            int sequence = 0;
            while (n != -1) {
                n = inputStream.read(buffer);
                if (n == -1)
                    break;
                // Chunks get sequence numbers 0, 1, 2 and so on. An image 2.5 chunks long is saved
                // as three records, the last holding a shorter n.
                RecordData recordData = new RecordData(storage, rawId, sequence++, buffer, n);
                recordData.save();
            }

            // This is reached only if every chunk was saved without an exception.
            result = true;
        }
        catch (Exception e) {
            Log.e(TAG, "Error saving icon: "+path, e);
        }
        finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    private InputStream getStream() {
        InputStream inputStream = null;

        // Priority order: asset path, then stored raw chunks, then resourceId, then the default
        // icon.
        if (path != null) {
            try {
                inputStream = Me.getMe().getResources().getAssets().open(path);
            } catch (IOException e) {
                // On this error the stream stays null, so saveRaws returns false and getBitmap
                // decodes a null stream.
                Log.e(TAG, "Error reading icon from " + path);
            }
        }
        else
        if (rawId != -1L) {
            Storage storage = Me.getMe().getStorage();
            ArrayList<Long> rawIds = storage.getRecordDataIdsByRawId(rawId);
            // A raw id with no stored chunks falls back to the default icon.
            if (rawIds.size() == 0)
                inputStream = Me.getMe().getResources().openRawResource(R.drawable.icon);
            else
                inputStream = new RecordDatasInputStream(storage, rawIds);
        }
        else
        if (resourceId != 0) {
            inputStream = Me.getMe().getResources().openRawResource(resourceId);
        }
        else
            inputStream = Me.getMe().getResources().openRawResource(R.drawable.icon);

        return inputStream;
    }

	public Bitmap getBitmap() {
        Bitmap bitmap = null;

        InputStream inputStream = getStream();
        // BitmapFactory returns null when the stream cannot be decoded.
        bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
        }
		return bitmap;
	}

    public IndexIcon updateFrom(IndexIcon indexIcon) {
        // Only the image source is copied; resourceId, key and name keep their current values.
        rawId = indexIcon.getRawId();
        path = indexIcon.getPath();

        return this;
    }

    public String getPath() {
        return path;
    }

	private int resourceId;
	private String path;
}
