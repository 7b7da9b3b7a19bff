/*
 * Wraps one AppKeyLoginAsyncTask run with two flags that callers can poll. loggingIn is true from
 * login until the result arrives, and loggedIn holds the last outcome. The callback runs on the UI
 * thread, dismisses the optional progress dialog, and passes the result through.
 */
package jp.jalbenor.members;

import android.app.ProgressDialog;

import org.apache.http.client.CookieStore;

/**
 * AppKeyLoginAsyncTaskを実行し、ログイン中・ログイン済みの状態を保持する
 */
public class AppKeyLogin {

    private boolean loggingIn = false;
    private boolean loggedIn = false;

    /**
     * A second call while one login is still running starts another task, and whichever finishes
     * last sets the flags.
     */
    public void login(AppKey appKey, final ProgressDialog progressDialog, final OnResultListener listener) {
        loggingIn = true;
        AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
        task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
            @Override
            public void onResult(boolean success, CookieStore cookieStore) {
                loggingIn = false;
                loggedIn = success;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // listener must not be null, or this throws after the flags have already been
                // updated.
                listener.onResult(success, cookieStore);
            }
        });
        task.execute();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public interface OnResultListener {
        void onResult(boolean success, CookieStore cookieStore);
    }
}
