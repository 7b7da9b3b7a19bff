/*
 * Immutable pair of login keys: AppKeyLoginAsyncTask sends the first as "id" and the second as
 * "pw", and CommonUtilities stores them under separate preference keys.
 */
package jp.jalbenor.members;

/**
 * ポイントサービスへのログインに使うキー（AppLoginKey1 / AppLoginKey2）
 */
public class AppKey {
    private final String appKey1;
    private final String appKey2;

    public AppKey(String appKey1, String appKey2) {
        this.appKey1 = appKey1;
        this.appKey2 = appKey2;
    }

    public String getAppKey1() {
        return appKey1;
    }

    public String getAppKey2() {
        return appKey2;
    }
}
