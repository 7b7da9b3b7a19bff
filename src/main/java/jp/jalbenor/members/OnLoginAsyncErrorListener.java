/*
 * Callback interface receiving the error text of a failed registration or login request.
 */
package jp.jalbenor.members;

/** 会員登録・ログインの通信エラー時のリスナー */
public interface OnLoginAsyncErrorListener {
    Void onLoginAsyncErrorListener(String error);
}
