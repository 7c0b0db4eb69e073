/*
 * AlertDialog subclass that only adds a log line for each window focus change before passing it on
 * to the default handling.
 */
package com.belberio.yeahsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class YWAlertDialog extends AlertDialog {

    /**
     * The constructors pass straight to AlertDialog and are protected, so only this package or
     * subclasses create instances.
     */
    protected YWAlertDialog(Context context) {
        super(context);
    }

    protected YWAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected YWAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        YeahSDK.Log("hasFocus:" + hasFocus, false);
        super.onWindowFocusChanged(hasFocus);
    }
}
