/*
 * Callback interface given the device token send result and its loop count.
 */
package jp.jalbenor.members;

/** 端末トークン送信結果のリスナー */
public interface OnSendDeviceTokenListener {
    Void onSendDeviceTokenListener(boolean status, int loopCount);
}
