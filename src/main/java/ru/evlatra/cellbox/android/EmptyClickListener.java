/*
 * Dialog button listener whose onClick ignores its arguments and does nothing.
 */
package ru.evlatra.cellbox.android;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
