/*
 * Base activity that checks storage when created, shows a login dialog on start when needed, hands
 * dialogs a shared control bundle, and offers naming, call log and contact helpers. onCreate first
 * registers the activity for bulk closing. It then either sends the user to MessageActivity when
 * storage is not ready, or installs a new Storage and seeds the id counter; onDestroy unregisters
 * the activity. showControlDialog stores a bundle in the application object before showDialog, so
 * onCreateDialog and onPrepareDialog both read that same bundle through getControlBundle.
 * getUniqueName uses getNameMask and getLastVersion to append the next free "(n)" suffix among the
 * visible records.
 */
package ru.evlatra.cellbox.android.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.Log;
import android.view.View;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import ru.evlatra.cellbox.android.Bundleable;
import ru.evlatra.cellbox.android.BuyLicenseDialog;
import ru.evlatra.cellbox.android.ControllableUiElement;
import ru.evlatra.cellbox.android.FileImportActivity;
import ru.evlatra.cellbox.android.FinalMessageBox;
import ru.evlatra.cellbox.android.LoginDialog;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.MessageActivity;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.file.FileUtils;
import ru.evlatra.cellbox.android.file.MimeTypes;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.ParseUtils;
import ru.evlatra.cellbox.android.storage.RecordIndex;
import ru.evlatra.cellbox.android.storage.Storage;

/**
 * Base control activity, that should be parent for all program activities</br>
 * Override activity.OnCreate method to create your activity
 */
public class ControlActivity extends Activity
                			 implements View.OnLongClickListener, DialogInterface.OnDismissListener, ControllableUiElement, Bundleable {
	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	protected final String TAG = this.getClass().getName();
	/**
	 * Casts the Application object; throws ClassCastException if the running application is not a
	 * Me.
	 */
	public Me getMe(){ return (Me)getApplication(); }
	private Handler mHandler;
	/**
	 * Set only on the storage-ready branch of onCreate, so getUniqueId needs that branch to have
	 * run.
	 */
	private AtomicInteger uniqueId;
	private static final String BASE64_PUBLIC_KEY = "1B8A2E52C3A0EA05FDEA690A5CE444AF95D86A5866BD4A111B9DD316EE2305947F3EE9DDBAAF4387DFD12183855B39A7AD7ECA8A5E4B30307BCD78F540BF46A9B2592DB04DA46FBBBF6C9BECFC78475E8BBCE14A5BE7A6216BEED708092F41470F7F565E1C3CBD0E8BB1D68F38954B84AAEA0B19DB179185ED91CF896BCDF7063636F220A2D17F31BDA03BC2944B3CB035915C23B814EA064EAB7429E5C0DB0A301E9D0FDE4C06A4891BA545C730B11BDD6C19A9AD30D063485413C841A4CDBAF0C27F1A88BCEFEB61272B304F0B23E0E833470B1B4DEB50C924D65B0FDCA736C1B9C3C3C54C31FF086476DD4DA757462028DD67F9E0482A0734B61951D914806FA05E7F1E849856C0E4C703B27C719E7B5D831BAEF97ED75A635A799DC7EEF53CBCA4988A9E7C44B74E8D798EF8B9FF0F363718790B26CBDF21114CE7AE4E14FAFA2375A52814788C6AA0AB06924F5DCA946CD6B9E1BA7BAD8EFA4FF4D2E7DB3AC2E03D3F03C88A71DA3950A135D9A174965060348FDD8B170F93EEB4FC1D63EEA6EB3D8B3FBC7B3189BCFCCA05B013";
	// Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Static, so one value is shared by every instance of this class and its subclasses.
	 */
	protected static Field field;
	protected ControlDialog dlg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the storage check, which is what lets the close below reach this
		// activity; onDestroy removes it again.
		getMe().addUiElementToClose(this);
		if(!getMe().isStorageReady()){
			getMe().showActiveNotification();
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("key.title", getString(R.string.warningTitle));
			intent.putExtra("key.message", getString(R.string.storageUnavailable));
			intent.setAction(".switch_storage_to_default");
			// Every registered element is closed before the message screen starts, including this
			// activity.
			// Before WaiterService is bound there is no waiter, and nothing is registered yet.
			if (Me.getMe().getWaiter() != null) Me.getMe().getWaiter().closeAllUiElements();
			startActivity(intent);
		}else{
			// A new Storage is built on every create that finds storage ready, replacing any
			// earlier one.
			getMe().setStorage(new Storage(this));
			// A random UUID hash may be negative, e.g. -40 becomes 40 on the next line, so the ids
			// handed out by getUniqueId start non-negative.
			int id = UUID.randomUUID().hashCode();
			if(id < 0) id = - id;
			uniqueId = new AtomicInteger(id);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
        // The login dialog is shown whenever the app is not running well, unless the canonical
        // class name contains FileImportActivity's canonical name, so FileImportActivity never
        // shows it.
        if(!getMe().isRunningWell() &&
    		 this.getClass().getCanonicalName().contains(
				 FileImportActivity.class.getCanonicalName()) != true){
			showControlDialog(R.layout.login_dialog, null);
		}
	}
	@Override
	public void onResume() {
		super.onResume();        
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getMe().removeUiElementToClose(this);
	}
	@Override
	protected Dialog onCreateDialog(final int id){
		// Only the buy-license and login layout ids build a dialog; any other id returns null.
		ControlDialog d = null;
		switch(id){
		case R.layout.buy_license_dialog:
			d = new BuyLicenseDialog(this, null);
			break;
		case R.layout.login_dialog:
			// The bundle is passed here only at first creation; later showings of the same dialog
			// get the current bundle through onPrepareDialog.
			d = new LoginDialog(this, getControlBundle());
			break;
		}
		return d;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		// Activity reuses a created dialog on later showDialog calls, so this hands each
		// ControlDialog the bundle that is current now.
		if(dialog instanceof ControlDialog){
			((ControlDialog)dialog).doOnPrepare(this, getControlBundle());
		}
	}
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	// выбираем программу , с которой открыть прикрепленный файл
	public Intent getDefaultViewIntent(Uri uri) {
		// Returns null when no MimeTypes are available. Otherwise it returns an ACTION_VIEW intent
		// for the URI typed from the file name, or, when a package resolves that intent and has a
		// launch intent, that launch intent carrying the same data and type.
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File f = FileUtils.getFile(uri);
		// The MIME type is looked up by file name only, so the name of the URI's file decides
		// which app is chosen.
		String fn = f.getName();
		MimeTypes mimeTypes = Me.getMe().getMimeTypes(this);
		if(mimeTypes == null){
			intent = null;
		}else{
			intent.setDataAndType(uri, mimeTypes.getMimeTypeString(fn));

			packageManager.queryIntentActivities(intent, 0);
			ResolveInfo ri = packageManager.resolveActivity(intent, 0);
			if(ri != null && ri.activityInfo != null && ri.activityInfo.packageName != null){
				Intent newintent = packageManager.getLaunchIntentForPackage(ri.activityInfo.packageName);
				if(newintent != null){
					// setFlags replaces any flags the launch intent had with
					// FLAG_ACTIVITY_FORWARD_RESULT alone.
					newintent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					newintent.setDataAndType(uri, mimeTypes.getMimeTypeString(fn));
					intent = newintent;
				}
			}
		}
		return intent;
	}
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		touch();
	}
	public void startActivityForResult(Field field,
			  						   Intent intent,
			  						   int uniqueId) {
		super.startActivityForResult(intent, uniqueId);
	}
	/**
	 * Worked example: for "Note(2)" the mask is "Note". With visible records "Note" and "Note(3)"
	 * the last version is 3 and the result is "Note(4)". With only "Note" it is 0, giving
	 * "Note(1)". With no match it is -1, so "Note" is returned as is.
	 */
	public static String getUniqueName(Activity context, String sourceName, Folder rootFolder){
		String curName = getNameMask(sourceName);
		int v  = getLastVersion(context, curName, rootFolder);
		if(v >= 0)
			curName += "("+(++v)+")";
		return curName;
	}
	/**
	 * Null or blank input becomes the no-name string. Otherwise a final "(n)" part is cut off only
	 * when the text between the parentheses parses to a non-negative int. The remainder is not
	 * trimmed again, so "Note (2)" yields "Note " with its space.
	 */
	private static String getNameMask(String sourceName){
		String name = null;
		if(sourceName == null)
			name = getNoName();
		else{
			name = sourceName.trim();
			if(name.length() == 0)
				name = getNoName();
			else{
				int l = name.lastIndexOf('(');
				if(l >= 0){
					int r = name.lastIndexOf(')');
					// The last '(' must come no later than the last ')'; in "A)B(" it does not,
					// and the name is kept whole.
					if(r >= 0 && l <= r){
						int v = ParseUtils.tryParseInt(name.substring(l+1, r), -1);
						if(v >= 0){
							name = name.substring(0, l);
						}
					}
				}
			}
		}
		return name;
	}
	/**
	 * Returns -1 when no visible record name starts with the given name, ignoring case. Returns at
	 * least 0 when a name equals it, and otherwise the largest number found between the last
	 * parentheses of a matching name. Matching is by prefix, so "Notebook(7)" under the mask
	 * "Note" also gives 7.
	 */
	private static int getLastVersion(Activity context, String sourceName, Folder rootFolder){
		int v = -1;
		String name = null;

		for(RecordIndex index : Me.getMe().getStorage().getVisibleRecordIndices(rootFolder)){
			IndexElement e = IndexElement.createIndexElement(context, index);
			// A record whose element cannot be created counts as an empty name and is skipped.
			name = e == null ? "" : e.getName();
			if(name != null && name.length() != 0){
				// does this element begin with this name?
				if(name.toLowerCase().startsWith(sourceName.toLowerCase())){
					if(name.equalsIgnoreCase(sourceName)){
						// An exact match only lifts -1 to 0; a higher version found earlier is
						// kept.
						if(0 > v)
							v = 0;
					}else{
						int l = name.lastIndexOf('(');
						if(l >= 0){
							int r = name.lastIndexOf(')');
							if(r >= 0 && l <= r){
								// Text that does not parse gives -1, which never raises the
								// result.
								int tv = ParseUtils.tryParseInt(name.substring(l+1, r), -1);
								if(tv > v)
									v = tv;
							}
						}
					}
				}
			}
		}
		return v;
	}
	public static String getNoName(){
		Me me = Me.getMe();
		return me.getString(R.string.noName);
	}
	@Override
	public void touch(){
		getMe().touch();
	}
	@Override
	public void close(){
		finish();
	}
	@Override
	public boolean moveTaskToBack(boolean nonRoot){
		return super.moveTaskToBack(nonRoot);
	}
	public int getUniqueId(){
		// Returns the current value and then increments it atomically, so successive calls give n,
		// n+1, n+2 even across threads.
		return uniqueId.getAndIncrement();
	}
	/**
	 * Deletes every call log entry whose number equals one of the application's last dialed
	 * numbers, then clears that list. The whole log is queried only to see whether it is empty.
	 */
	public void deleteCallLog(){
		Cursor cursor = null;
		Uri CALL_LOG_URI = Uri.parse("content://call_log/calls");
		String [] PROJECTION = {"_id", "number", "type"};
		String [] WHERE_ARGS = new String [1];
		// the dialed list is kept when the call log is empty
		boolean clearDialed = false;

		try
		{
			cursor = getContentResolver().query(CALL_LOG_URI, null, null, null, null);
			if(cursor.getCount()==0)
				return;
			for(int j=0; j<getMe().getLastDialed().size(); j++)
			{
				// The one-element args array is reused, each pass binding the next stored number
				// to NUMBER=?.
				WHERE_ARGS[0] = getMe().getLastDialed().get(j);

				getContentResolver().delete(CALL_LOG_URI, "NUMBER=?", WHERE_ARGS);
			}
			clearDialed = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error clearing call logs", e);
			// The finally block still clears the dialed list, so the list is emptied whether or
			// not the deletes succeeded.
			clearDialed = true;
		}
		finally
		{
			if(cursor!=null)
			{
				cursor.close();
			}
			if(clearDialed)
			{
				getMe().getLastDialed().clear();
			}
		}
	}
	/**
	 * Runs only when the device reports telephony; managedQuery ties the returned cursor to this
	 * activity's lifecycle.
	 */
	public void logCallLog(String number){
		if(Me.getMe().hasTelephony()){

			String[] projection = new String[] {
					CallLog.Calls._ID,
					CallLog.Calls.NUMBER,
					CallLog.Calls.DATE,
					CallLog.Calls.DURATION,
					CallLog.Calls.TYPE
			};
			String selection = CallLog.Calls.NUMBER+"=?";
			String[] selectionArgs = new String[] {number};
			Cursor cur = managedQuery(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs,
	                "Calls._ID DESC");
			while(cur.moveToNext()){
				cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
			}
		}
	}
	/**
	 * Queries contacts whose name equals the given name and issues a delete with the same
	 * selection for each row, so the first delete already removes every match.
	 */
	public void deleteContact(String person_name){
		String[] projection = new String[] {
				Contacts.PeopleColumns.NAME
		};
		String selection = Contacts.PeopleColumns.NAME+"=?";
		String[] selectionArgs = new String[] {person_name};
		Cursor cur = managedQuery(Contacts.CONTENT_URI, projection, selection, selectionArgs,
                Contacts.PeopleColumns.NAME + " DESC");
		while(cur.moveToNext()){
	        getContentResolver().delete(Contacts.CONTENT_URI, Contacts.PeopleColumns.NAME+"=?", selectionArgs);
		}
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	@Override
	public Bundle getControlBundle() {
		return Me.getMe().getControlBundle();
	}
	@Override
	public void setControlBundle(Bundle bundle) {
		Me.getMe().setControlBundle(bundle);
	}
	public void showControlDialog(int id, Bundle bundle){
		// The bundle is stored first because onCreateDialog and onPrepareDialog read it back
		// through getControlBundle while showDialog runs.
		setControlBundle(bundle);
		showDialog(id);
	}
	@Override
	public File getDatabasePath(String name)
	{
		// With a storage path set, every database name resolves to that one file; otherwise the
		// default per-name path is used.
		return Me.getMe().getStoragePath() == null ? 
			   super.getDatabasePath(name) : new File(Me.getMe().getStoragePath());
	}
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * dontAllow shows the buy-license dialog, and applicationError shows a message built from the
	 * error code; both are skipped while the activity is finishing. allow does nothing further.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			if (!isFinishing()) {
				// Should allow user access.
			}
		}

		public void dontAllow() {
			if (!isFinishing()) {
				// Should not allow access.
				showDialog(R.layout.buy_license_dialog);
			}
		}

		public void applicationError(
				LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			// The message is the base error text plus one reason text picked by comparing
			// ordinals; codes not listed get the unknown-error text.
			String result = getString(R.string.licenseCheckError);
			if (!isFinishing()) {
				if( errorCode.ordinal() == 
					LicenseCheckerCallback.ApplicationErrorCode.INVALID_PACKAGE_NAME.ordinal())
					result += getString(R.string.invalidPackageName);
				else if(errorCode.ordinal() ==			
						LicenseCheckerCallback.ApplicationErrorCode.INVALID_PUBLIC_KEY.ordinal() )
					result += getString(R.string.invalidPackageName);
				else if(errorCode.ordinal() ==			
						LicenseCheckerCallback.ApplicationErrorCode.NON_MATCHING_UID.ordinal() )
					result += getString(R.string.nonMatchingUID);
				else if(errorCode.ordinal() ==			
						LicenseCheckerCallback.ApplicationErrorCode.CHECK_IN_PROGRESS.ordinal() )
					result += getString(R.string.checkInProgress);
				else if(errorCode.ordinal() ==			
						LicenseCheckerCallback.ApplicationErrorCode.MISSING_PERMISSION.ordinal() )
					result += getString(R.string.missingPermission);
				else if(errorCode.ordinal() ==			
						LicenseCheckerCallback.ApplicationErrorCode.NOT_MARKET_MANAGED.ordinal() )
					result += getString(R.string.notMarketManaged);
				else
					result += getString(R.string.unknownError);
				
				new FinalMessageBox(ControlActivity.this, result);
			}
		}
	}
}
