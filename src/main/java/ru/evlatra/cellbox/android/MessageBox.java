/*
 * Shows an information alert with a single OK button as soon as it is constructed. The click
 * callback does nothing, so the dialog simply closes.
 */
package ru.evlatra.cellbox.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageBox implements DialogInterface.OnClickListener {

    AlertDialog.Builder adb;

    public MessageBox(Context ctx, String message)
    {
        adb = new AlertDialog.Builder(ctx);
        adb.setMessage(message);
        adb.setPositiveButton(R.string.ok, this);
        adb.setIcon(R.drawable.info);
        adb.show();
    }

    /**
     * Left empty on purpose. An AlertDialog button click dismisses the dialog by itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
