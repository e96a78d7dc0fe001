/*
 * Models a directory entry in a browsable file list, linked through parent to the directory it was
 * opened from, where a null parent marks a root. list turns the directory's contents into element
 * objects and puts a ".." entry first when the directory is not a root. The static factories build
 * root entries for the phone, the data area, the app home, the memory card and any extra
 * filesystem roots. Parcelling extends the element record with the whole parent chain, which is
 * written recursively and read back in the same order.
 */
package ru.evlatra.cellbox.android.file;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.BitSet;

public class FileListDirectory extends FileListElement implements Parcelable {
	private static final String TAG = FileListDirectory.class.getName();

	/**
	 * Directory this entry was listed from. A null value makes the entry a root, and isRoot and
	 * list rely on that.
	 */
	protected FileListDirectory parent;

	public FileListDirectory(File file, FileListDirectory parent) {
		super(file);
		this.parent = parent;
	}

	/**
	 * Builds a new list from one listFiles call, and a null filter includes every entry.
	 * Subdirectories become FileListDirectory objects with this as parent, other entries become
	 * plain FileListElement, and all keep the order listFiles gave.
	 */
	public ArrayList<FileListElement> list(FileFilter filter) {
		File[] directoryContents = null;
		if (filter == null) {
			directoryContents = file.listFiles();
		} else {
			directoryContents = file.listFiles(filter);
		}

		ArrayList<FileListElement> directoryElements = new ArrayList<FileListElement>();

		// The up entry reuses this directory's file and its parent, so a root never gets one.
		if (!isRoot()) { // We're not on root, we have access to parent.
			FileListDirectory upDir = new FileListDirectoryUpper(getFile(), parent);
			directoryElements.add(upDir);
		}

		// listFiles gives null when the path is not a readable directory, and the list then holds
		// at most the up entry.
		if (directoryContents != null) {
			for (int i = 0; i < directoryContents.length; i++) {
				if (directoryContents[i].isDirectory()) {
					FileListDirectory element = new FileListDirectory(directoryContents[i], this);
					directoryElements.add(element);
				} else {
					FileListElement element = new FileListElement(directoryContents[i]);
					directoryElements.add(element);
				}
			}
		}
		return directoryElements;
	}

	/**
	 * Roots are built with a null parent, so lists opened from them carry no up entry.
	 */
	public static ArrayList<FileListElement> listRoots() {
		File[] directoryContents = File.listRoots();

		ArrayList<FileListElement> directoryElements = new ArrayList<FileListElement>();
		for (int i = 0; i < directoryContents.length; i++) {
			if (directoryContents[i].isDirectory()) {
				FileListDirectory element = new FileListDirectory(directoryContents[i], null);
				directoryElements.add(element);
			} else {
				FileListElement element = new FileListElement(directoryContents[i]);
				directoryElements.add(element);
			}
		}
		return directoryElements;
	}

	public static FileListDirectory getPhoneRoot() {
		return new FileListDirectory(new File("//"), null);
	}

	public static FileListDirectory getAppHome() {
		File appDir = new File(Environment.getDataDirectory() + "/data/com.example.cellbox.android.lite");
		return new FileListDirectory(appDir, null);
	}

	public static FileListDirectory getDataRoot() {
		return new FileListDirectory(Environment.getDataDirectory(), null);
	}

	/**
	 * Returns null unless external storage is mounted, either read-write or read-only.
	 */
	public static FileListDirectory getMemoryCardRoot() {
		File sdRoot = getSDRoot();
		FileListDirectory result = null;
		if (sdRoot != null) {
			result = new FileListDirectory(sdRoot, null);
		}
		return result;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public FileListDirectory getParent() {
		return parent;
	}

	private static File getSDRoot() {
		String state = Environment.getExternalStorageState();
		if (state != null && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
			return Environment.getExternalStorageDirectory();
		} else {
			return null;
		}
	}

	/**
	 * Both paths get a trailing separator before the prefix test. With the card at /mnt/sdcard,
	 * /mnt/sdcard/a matches but /mnt/sdcard2 does not, and the card path itself also matches.
	 */
	public static boolean isOnMemoryCard(File file) {
		boolean result = false;
		FileListDirectory memroot = getMemoryCardRoot();
		String mempath = null;
		if (memroot != null) {
			mempath = memroot.getFile().getAbsolutePath();
		}
		if (mempath != null) {
			result = (file.getAbsolutePath() + File.separator).startsWith(mempath + File.separator);
		}
		return result;
	}

	public static FileListDirectory[] getExtraRoots() {
		FileListDirectory[] result = null;
		File roots[] = File.listRoots();
		// Returns null when listRoots gives null or a single root, and also later when no root
		// survives the filter.
		if (roots == null || roots.length == 1) {
			return result;
		}
		File mainRoot = Environment.getRootDirectory();

		BitSet mask = new BitSet(roots.length);

		File badFiles[];
		File sdRoot = getSDRoot();
		if (sdRoot != null) {
			badFiles = new File[] { mainRoot, sdRoot };
		} else {
			badFiles = new File[] { mainRoot };
		}

		// Index 0 is never masked, so the first root is always kept. A later root is dropped when
		// its name equals the name of the system root directory or of the mounted memory card.
		for (int i = 1; i < roots.length; i++) {
			for (int j = 0; j < badFiles.length; j++) {
				if (roots[i].getName().compareTo(badFiles[j].getName()) == 0) {
					mask.set(i);
				}
			}
		}

		// Example: with three roots where only the third matches a dropped name, found = 2 and the
		// result holds the first two in order.
		int found = roots.length;
		for (int i = 0; i < roots.length; i++) {
			if (mask.get(i)) {
				found--;
			}
		}

		if (found != 0) {
			result = new FileListDirectory[found];
			found = 0;
		} else {
			return result;
		}

		for (int i = 0; i < roots.length; i++) {
			if (!mask.get(i)) {
				result[found++] = new FileListDirectory(roots[i], null);
			}
		}
		return result;
	}

	protected FileListDirectory(Parcel in) {
		super(in);
		// Mirrors writeToParcel. A negative flag means there is no parent, otherwise the parent's
		// full record follows.
		int isNotNull = in.readInt();
		if (isNotNull < 0) {
			parent = null;
		} else {
			in.readInt(); // skip the type marker written by the parent's writeToParcel
			// The parent is always rebuilt as a plain FileListDirectory, whatever marker it was
			// written with.
			parent = new FileListDirectory(in);
		}
	}

	@Override
	public int describeContents() {
		return FileUtils.FILE_LIST_DIRECTORY;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The parent's record is appended after this one, so a chain of n ancestors nests n
		// records, and the Parcel constructor recurses the same way.
		if (parent == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(0);
			parent.writeToParcel(dest, flags);
		}
	}
}
