/*
 * Shows the "message" extra of its starting intent in an alert and finishes the activity when OK
 * is pressed.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 来店ポイント付与の結果を表示する
 */
public class AddVisitPointDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the dialog is not cancelable, the back key cannot dismiss it, so OK is the only
        // way this activity finishes.
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
