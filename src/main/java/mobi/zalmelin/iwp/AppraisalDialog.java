/*
 * Builds a rating dialog from a custom layout with two choices. One opens the app's store page
 * with an ACTION_VIEW intent. The other starts whatever activity handles a custom feedback action.
 * Either choice closes the dialog. Build it with the constructor, then call showDialog.
 */
package mobi.zalmelin.iwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

public class AppraisalDialog implements View.OnClickListener {
    /**
     * An implicit action with no target class: startActivity in onClick throws
     * ActivityNotFoundException if no installed activity declares it.
     */
    private String feedbackAction = "android.intent.action.UserFeedback";
    private Uri storeUri = Uri.parse("https://play.google.com/store/apps/details?id=mobi.zalmelin.iwp");
    private Context context;
    private Dialog dialog;

    public AppraisalDialog(Context context) {
        this.context = context;
        // The layout is inflated with a null parent because setView on the builder supplies the
        // container.
        View contentView = LayoutInflater.from(this.context).inflate(R.layout.appraisal_dialog, null);
        dialog = new AlertDialog.Builder(this.context)
                .setTitle(this.context.getString(R.string.BTN_Appraisal))
                .setView(contentView)
                .setNegativeButton(this.context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppraisalDialog.this.dialog.dismiss();
                    }
                })
                .create();
        // Only the cancel button, the back key or one of the two choices closes the dialog; taps
        // outside it do not.
        dialog.setCanceledOnTouchOutside(false);

        contentView.findViewById(R.id.appraisal_good).setOnClickListener(this);
        contentView.findViewById(R.id.appraisal_slit).setOnClickListener(this);
    }

    public void showDialog() {
        if (null != dialog) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Each choice launches first and dismisses second, so if startActivity throws,
        // dismissDialog is not reached and the dialog stays open.
        switch (view.getId()) {
            case R.id.appraisal_good:
                context.startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
                dismissDialog();
                break;
            case R.id.appraisal_slit:
                context.startActivity(new Intent(feedbackAction));
                dismissDialog();
                break;
        }
    }
}
