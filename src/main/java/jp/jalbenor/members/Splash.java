/*
 * Shows the launch screen, records a push-notification open, and after 750 ms moves on to
 * MainActivity with the link parameters and every extra it was started with. onCreate reads
 * webUrl, itemId and coordinateId from the query of an ACTION_VIEW link, falling back to the url
 * extra for webUrl. It keeps them in fields that the delayed Runnable copies into the next intent
 * with runMasterDownload set to true. A SurfaceHolder callback can instead play a raw video on a
 * surface and do the same handover when playback ends. The back key is swallowed so the screen
 * cannot be left early.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.nifcloud.mbaas.core.NCMBPush;

public class Splash extends Activity {
    private static final String TAG = Splash.class.getSimpleName();
    // Splash 画面の表示後、次画面を引き渡す為のインテント・エクストラ
    private String webUrl=null; // PUSH 通知や VIEW インテントで開いたときの遷移先パラメータ
    private String itemId=null;
    private String coordinateId=null;

    /**
     * Plays R.raw.splashepsiv on the surface once it is created. If setup throws, the error is
     * only printed and this callback does not navigate. The player is released when the surface is
     * destroyed.
     */
    private final SurfaceHolder.Callback splashViewCallback = new SurfaceHolder.Callback() {
        private MediaPlayer mp;
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.splashepsiv);

            try {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mp.setDataSource(Splash.this, uri);
                mp.setDisplay(holder);
                mp.prepare();
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        // putExtras copies every original extra first, so the explicit puts after
                        // it overwrite any extras already using those keys.
                        intent.putExtras(getIntent());
                        intent.putExtra("webUrl", webUrl);
                        intent.putExtra("itemId", itemId);
                        intent.putExtra("coordinateId", coordinateId);
                        intent.putExtra("runMasterDownload", true);
                        startActivity(intent);
                        finish();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        NCMBHelper.init(this);
        // Called after NCMBHelper.init and given the launching intent, so an open from a
        // notification is recorded.
        NCMBPush.trackAppOpened(getIntent());

        Intent intent = getIntent();
        // VIEW インテントで呼び出されたら、そのパラメータを引き継ぐ。
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                // A parameter missing from the link comes back null and is passed on as a null
                // extra.
                webUrl = uri.getQueryParameter("url");
                coordinateId = uri.getQueryParameter("coordinateId");
                itemId = uri.getQueryParameter("itemId");
            }
        }
        if (webUrl == null) {
            // Used only when no VIEW link supplied a url parameter.
            webUrl = intent.getStringExtra("url");
        }

        setContentView(R.layout.splash_image);
        // 一定時間後に次画面へ遷移する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, MainActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("webUrl", webUrl);
                intent.putExtra("itemId", itemId);
                intent.putExtra("coordinateId", coordinateId);
                intent.putExtra("runMasterDownload", true);
                Bundle bundle = intent.getExtras();
                try {
                    // A null value, such as an itemId missing from the link, makes toString throw.
                    // The catch stops logging at that key but still lets navigation go ahead.
                    for (String key: bundle.keySet()) {
                        Object value = bundle.get(key);
                        Log.d(TAG, String.format("postDelayed run intent %s %s (%s)", key, value.toString(), value.getClass().getName()));
                    }
                } catch (NullPointerException e) {
                   Log.d(TAG, "postDelayed run intent no data");
                }
                startActivity(intent);
                // finish removes the splash from the back stack, so returning from MainActivity
                // does not show it again.
                finish();
            }
        }, 750); // スプラッシュの表示時間（ミリ秒）
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming KEYCODE_BACK on key down stops the user leaving before the handover; other
        // keys get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
