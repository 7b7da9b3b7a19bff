/*
 * Callback interface invoked once the master data download has finished.
 */
package jp.jalbenor.members;

/** マスタダウンロード完了時のリスナー */
public interface OnDownloadListener {
    void onPostDownload();
}
