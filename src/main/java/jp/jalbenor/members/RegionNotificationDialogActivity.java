/*
 * Asks the user whether to open a shop or beacon notice or coupon, in a dialog that cannot be
 * cancelled. The message and url come from the starting intent's extras. Yes opens the url in
 * SubWebViewActivity under IntentURLKey and finishes; no just finishes.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * 店舗・ビーコンのお知らせ／クーポンを知らせ、「はい」でそのページをアプリ内で開く
 */
public class RegionNotificationDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once before the dialog is built so the yes listener can use it. A missing extra
        // gives null, which is passed on unchanged.
        final String url = getIntent().getStringExtra("url");
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RegionNotificationDialogActivity.this, SubWebViewActivity.class);
                        intent.putExtra("IntentURLKey", url);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
