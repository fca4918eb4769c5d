/*
 * Shows a two-button confirmation AlertDialog at once; the int overload resolves the title,
 * message and button labels as resource ids with getText and then calls the CharSequence overload.
 */
package com.jalnedex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class DialogUtil {

	public static void Confirm(Context ctx, CharSequence title,
			CharSequence msg, CharSequence okText, OnClickListener okListener,
			CharSequence cancelText, boolean cancelable,
			OnClickListener cancelListener) {
		// When cancelable is true, the back key dismisses the dialog without calling either
		// listener.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.setCancelable(cancelable).show();
	}

	public static void Confirm(Context ctx, int title, int msg, int okText,
			OnClickListener okListener, int cancelText, boolean cancelable,
			OnClickListener cancelListener) {
		Confirm(ctx, ctx.getText(title), ctx.getText(msg), ctx.getText(okText),
				okListener, ctx.getText(cancelText), cancelable, cancelListener);
	}
}
