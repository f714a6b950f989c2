package com.example.myfirstmui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The loading dialog shown while a request runs.
 */
public class WeiboDialogUtils {

    /**
     * Shows a dialog with a spinner and the given message, and returns it.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = View.inflate(context, R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_text)).setText(msg);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
