/*
 * Starts or stops BeaconMonitoringService with the application context from MyApplication, so
 * callers need no activity; a repeated start reaches the running service instead of creating a
 * second one.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.Intent;

/**
 * 画面の外（ジオフェンスのサービス）からBeaconMonitoringServiceを開始・停止する
 */
public class BeaconController {

    public static void startMonitoring() {
        Context context = MyApplication.getInstance();
        context.startService(new Intent(context, BeaconMonitoringService.class));
    }

    public static void stopMonitoring() {
        Context context = MyApplication.getInstance();
        context.stopService(new Intent(context, BeaconMonitoringService.class));
    }
}
