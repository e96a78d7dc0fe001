/*
 * Static helpers for the file list: type markers for parcelled entries, path and URI conversion,
 * icon lookup by MIME type, size formatting and file copying. It also manages one temporary
 * directory under external storage. prepareExternalStorage or createTemporaryFile creates it,
 * createTemporaryFile puts files in it, and cleanTemporaryDirectory removes it. Those methods,
 * isExternalStorageReady and copyFile are synchronized on the class, so none of them runs at the
 * same time as another.
 */
package ru.evlatra.cellbox.android.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import ru.evlatra.cellbox.android.R;

public class FileUtils {
	static final String TAG = FileUtils.class.getName();
	/**
	 * Type markers written first in each parcelled entry and read by FileListElement.CREATOR. Each
	 * class's describeContents returns its own value.
	 */
	public static final int FILE_LIST_ELEMENT = 0;
	public static final int FILE_LIST_ELEMENT_CHECKED = 1;
	public static final int FILE_LIST_DIRECTORY = 2;
	public static final int FILE_LIST_DIRECTORY_CHECKED = 3;
	public static final int FILE_LIST_DIRECTORY_UPPER = 4;
	/**
	 * Directory name appended to the external storage path, with both slashes included.
	 */
	private static final String tempPath = "/.tempcb/";

	public static boolean isLocal(String url) {
		if (url == null || url.startsWith("http://")) {
			return false;
		}
		return true;
	}

	public static String getExtension(String fileName) {
		String ext;
		if (fileName == null) {
			ext = "";
		} else {
			// Returns the suffix from the last dot, dot included: a.tar.gz gives .gz, and a name
			// without a dot, or null, gives an empty string.
			int i = fileName.lastIndexOf(".");
			if (i >= 0) {
				ext = fileName.substring(fileName.lastIndexOf(".")); // Get Extension
			} else {
				ext = "";
			}
		}
		return ext;
	}

	public static boolean isMediaUri(String path) {
		if (path.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) || path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
				|| path.startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) || path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
			return true;
		}
		return false;
	}

	public static Uri getUri(File file) {
		if (file != null) {
			return Uri.fromFile(file);
		}
		return null;
	}

	public static File getFile(Uri uri) {
		if (uri != null) {
			String filepath = uri.getPath();
			if (filepath != null) {
				return new File(filepath);
			}
		}
		return null;
	}

	public static File getPathWithoutFilename(File file) {
		// For /a/b.txt the name b.txt is cut off, which leaves /a/, and the trailing slash is
		// dropped to give /a. A path that is a directory on disk is returned unchanged.
		if (file != null) {
			if (file.isDirectory()) {
				// no file to be split off. Return everything
				return file;
			} else {
				String filename = file.getName();
				String filepath = file.getAbsolutePath();

				// Construct path without file name.
				String pathwithoutname = filepath.substring(0, filepath.length() - filename.length());
				if (pathwithoutname.endsWith("/")) {
					pathwithoutname = pathwithoutname.substring(0, pathwithoutname.length() - 1);
				}
				return new File(pathwithoutname);
			}
		}
		return null;
	}

	public static File getFile(String curdir, String file) {
		// Adds a slash only when curdir lacks one, so /a and /a/ joined with x both give /a/x.
		String separator = "/";
		if (curdir.endsWith("/")) {
			separator = "";
		}
		return new File(curdir + separator + file);
	}

	public static File getFile(File curdir, String file) {
		return getFile(curdir.getAbsolutePath(), file);
	}

	public static Drawable getDrawableForMimetype(Context context, File file, MimeType mimetype) {
		Drawable drawable = null;
		// A directory gets the folder icon whatever the MIME type, and a null type gives null.
		// Otherwise it uses the icon of the last activity able to view the file's URI with that
		// type. With no such activity it decodes the type's icon from assets and falls back to the
		// app icon when the asset can't be opened.
		if (file.isDirectory()) {
			drawable = context.getResources().getDrawable(R.drawable.folder);
		} else if (mimetype == null) {
			drawable = null;
		} else {
			PackageManager pm = context.getPackageManager();
			Uri dataUri = getUri(file);
			Intent intentForUri = new Intent(Intent.ACTION_VIEW);
			intentForUri.setDataAndType(dataUri, mimetype.getType());
			List<ResolveInfo> infos = pm.queryIntentActivities(intentForUri, PackageManager.MATCH_DEFAULT_ONLY);
			if (infos != null && infos.size() > 0) {
				drawable = infos.get(infos.size() - 1).loadIcon(pm);
			} else {
				ImageView view = new ImageView(context);
				try {
					Bitmap bitmap;
					bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(mimetype.getIconPath()));
					view.setImageBitmap(bitmap);
				} catch (IOException e) {
					view.setImageResource(R.drawable.icon);
				}
				drawable = view.getDrawable();
			}
		}
		return drawable;
	}

	public static String formatFileSize(File file) {
		// Directories show <DIR> in place of a size.
		if (file.isDirectory()) {
			return "<DIR>";
		} else {
			return formatSize(file.length());
		}
	}

	/**
	 * Decimal units: 1234567 gives "1 234 k", 12345 gives "12 345", 12005 gives "12 005", and 999
	 * gives "999".
	 */
	public static String formatSize(long size) {
		long mb, kb, b;
		// Each unit is what remains after the larger ones: for 1234567, mb = 1, kb = 234 and b =
		// 567, and the bytes aren't shown once there is a megabyte.
		mb = size / (1000 * 1000);
		kb = (size - (mb * 1000 * 1000)) / 1000;
		b = size - (mb * 1000 * 1000) - (kb * 1000);
		StringBuilder text = new StringBuilder();
		String result;
		if (mb > 0) {
			result = text.append(mb).append(' ').append(String.format("%03d", kb)).append(" k").toString();
		} else if (kb > 0) {
			result = text.append(kb).append(' ').append(String.format("%03d", b)).toString();
		} else {
			result = text.append(b).toString();
		}
		return result;
	}

	public static boolean cleanFile(File f) {
		try {
			f.delete();
		} catch (Exception e) {
			return false;
		} finally {
			f.delete();
		}
		return true;
	}

	public static synchronized boolean isExternalStorageReady() {
		boolean ready = false;
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts, so a read-only mount gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ready = true;
		}
		return ready;
	}

	/**
	 * Prepare external storage for temporary files. Create the temporary directory if absent.
	 * @return true if storage is ready
	 */
	public static synchronized boolean prepareExternalStorage() {
		boolean result = false;
		if (isExternalStorageReady()) {
			File sd = Environment.getExternalStorageDirectory();
			if (sd != null) {
				File dir = new File(sd.getAbsolutePath() + tempPath);
				if (!dir.exists()) {
					// mkdir creates only this last level, so it needs the storage root to exist
					// already.
					result = dir.mkdir();
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	public static synchronized File createTemporaryFile(String prefix, String ext) throws Exception {
		// The storage state isn't checked first, and any failure surfaces as the exception from
		// File.createTempFile.
		File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + tempPath);
		if (!temp.exists()) {
			temp.mkdir();
		}
		return File.createTempFile(prefix, ext, temp);
	}

	public static synchronized String cleanTemporaryDirectory() {
		// Returns null on success or when the directory is absent. Otherwise it returns the path
		// of the first entry it could not delete, or the directory's own path. It stops at the
		// first child that fails, and a subdirectory that isn't empty fails.
		String result = null;
		File sd = Environment.getExternalStorageDirectory();
		if (sd != null) {
			File dir = new File(sd.getAbsolutePath() + tempPath);
			if (dir != null && dir.exists()) {
				File[] children = dir.listFiles();
				if (children != null) {
					for (File childFile : children) {
						if (!childFile.delete()) {
							return childFile.getAbsolutePath();
						}
					}
					if (!dir.delete()) {
						result = dir.getAbsolutePath();
					}
				}
			}
		}
		return result;
	}

	public static synchronized void copyFile(File source, File target) throws IOException {
		// The input is opened first. If the output cannot be opened, the input is closed before
		// the exception is rethrown.
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		if (in != null) {
			FileChannel channelIn = in.getChannel();
			if (out != null) {
				FileChannel channelOut = out.getChannel();
				try {
					// transferTo may move fewer bytes than asked, so it is called until all are copied.
					long position = 0;
					while (position < channelIn.size()) {
						position += channelIn.transferTo(position, channelIn.size() - position, channelOut);
					}
				} finally {
					// Errors from syncing or closing are only logged, but an exception from the
					// transfer itself still propagates to the caller.
					try {
						// The output is synced while its descriptor is still open. It is closed
						// first, so a failing input close cannot leave it open.
						try {
							out.getFD().sync();
						} finally {
							if (channelOut != null) {
								channelOut.close();
							}
							if (channelIn != null) {
								channelIn.close();
							}
						}
					} catch (Throwable ignore) {
						Log.v(TAG, "Error closing file copy streams", ignore);
					}
				}
			} else {
				Log.v(TAG, "Error opening output file=" + target.getAbsolutePath());
			}
		} else {
			Log.v(TAG, "Error opening input file=" + source.getAbsolutePath());
		}
	}

	public static boolean isValidFileName(String name) {
		// Prohibit names with '*?' signs and others, 1st symbol must be alphanumeric
		return name != null && name.length() != 0
				&& name.indexOf('*') <= 0
				&& name.indexOf('?') <= 0
				&& name.indexOf("..") <= 0
				&& name.indexOf('\\') <= 0
				&& name.indexOf('/') <= 0
				&& Character.isLetterOrDigit(name.charAt(0));
	}
}
