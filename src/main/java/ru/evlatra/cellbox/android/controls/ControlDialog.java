/*
 * Dialog that reports user activity by calling touch on the application object. It does so on
 * start, after each key, touch and trackball dispatch, and on context menu events. doOnPrepare is
 * an empty hook that ControlActivity.onPrepareDialog calls with the current control bundle.
 */
package ru.evlatra.cellbox.android.controls;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;

public class ControlDialog extends Dialog{
	protected final String TAG = this.getClass().getName();
	public ControlDialog(Activity context) {
		// Without a theme argument the app's own dialog theme is used.
		super(context, R.style.Theme_Cellbox_Dialog);
	}
	public ControlDialog(Activity context, int theme) {
		super(context, theme);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Showing the dialog counts as user activity.
		onUserInteraction();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	public void doOnPrepare(ControlActivity context, Bundle bundle){
	}
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event){
		// Super runs first and its result is returned unchanged, so the touch never alters event
		// handling.
		boolean b = super.dispatchKeyEvent(event);
		onUserInteraction();
		return b;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		boolean b = super.dispatchTouchEvent(event);
		onUserInteraction();
		return b;
	}
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event){
		boolean b = super.dispatchTrackballEvent(event);
		onUserInteraction();
		return b;
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item){
		boolean b = super.onContextItemSelected(item);
		onUserInteraction();
		return b;
	}
	@Override
	public void onContextMenuClosed(android.view.Menu menu){
		super.onContextMenuClosed(menu);
		onUserInteraction();
	}
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu,
            						android.view.View v, 
            						android.view.ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		onUserInteraction();
	}
	/**
	 * Every event hook routes through here, so overriding it changes what counts as activity.
	 */
	protected void onUserInteraction(){
		Me.getMe().touch();
	}
}
