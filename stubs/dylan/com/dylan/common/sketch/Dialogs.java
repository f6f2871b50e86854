// Stand-in for the com.dylan common library (not served by any registry): wait and message dialogs.
package com.dylan.common.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Dialogs {
    public static WaitingDialog showWait(Context context) {
        return showWait(context, null);
    }

    public static WaitingDialog showWait(Context context, String tips) {
        WaitingDialog dialog = new WaitingDialog(context);
        dialog.setTips(tips);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showMessage(Context context, String title, String message, String positiveText, String negativeText,
                                          DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, onPositive).setNegativeButton(negativeText, onNegative).show();
    }

    /** A modal spinner with an optional line of text under it. */
    public static class WaitingDialog extends Dialog {
        private final TextView tips;

        public WaitingDialog(Context context) {
            super(context);
            setCancelable(false);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            box.addView(new ProgressBar(context));
            tips = new TextView(context);
            tips.setGravity(Gravity.CENTER);
            box.addView(tips);
            setContentView(box);
        }

        public void setTips(String text) {
            tips.setText(text);
            tips.setVisibility(text == null || text.isEmpty() ? TextView.GONE : TextView.VISIBLE);
        }

        @Override
        public void dismiss() {
            if (isShowing()) super.dismiss();
        }
    }
}
