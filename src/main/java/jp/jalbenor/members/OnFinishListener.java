/*
 * Callback interface invoked when the app is about to finish.
 */
package jp.jalbenor.members;

/** アプリ終了時のリスナー */
public interface OnFinishListener {
    void onFinish();
}
