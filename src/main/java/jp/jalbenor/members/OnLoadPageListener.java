/*
 * Callback interface whose two methods report that a particular page finished loading.
 */
package jp.jalbenor.members;

/** WebViewで特定のページを読み込んだときのリスナー */
public interface OnLoadPageListener {
    void onPostLoadStartPage();

    void onPostLoadSmStartPage();
}
