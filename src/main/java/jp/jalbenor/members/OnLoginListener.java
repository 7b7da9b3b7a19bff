/*
 * Callback interface invoked once login has completed.
 */
package jp.jalbenor.members;

/** ログイン完了時のリスナー */
public interface OnLoginListener {
    void onLogin();
}
