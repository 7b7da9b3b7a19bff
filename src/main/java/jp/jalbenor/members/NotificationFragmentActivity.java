/*
 * Shows a push notification that arrived while the app is in use. It puts the title and body from
 * the starting intent into an alert dialog that cannot be cancelled. The open button forwards the
 * notification's payload extras to MainActivity and finishes. The close button only finishes. Back
 * or an outside tap cannot dismiss the dialog, so the user must choose a button.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * アプリ使用中に届いたプッシュ通知を表示し、開く場合はMainActivityに内容を渡す
 */
public class NotificationFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept final so the button listener can still read the payload extras after onCreate has
        // returned.
        final Intent push = getIntent();
        new AlertDialog.Builder(this)
                .setTitle(push.getStringExtra("pushTitle"))
                .setMessage(push.getStringExtra("pushBody"))
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(NotificationFragmentActivity.this, MainActivity.class);
                        // With CLEAR_TOP and SINGLE_TOP, a MainActivity instance that is already
                        // running is reused and receives this intent through onNewIntent. No
                        // second copy is stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Only the two payload extras are forwarded; a missing extra is passed on
                        // as null.
                        intent.putExtra("pushData", push.getStringExtra("pushData"));
                        intent.putExtra("com.nifcloud.mbaas.Data", push.getStringExtra("com.nifcloud.mbaas.Data"));
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
