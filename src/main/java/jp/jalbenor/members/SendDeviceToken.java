/*
 * Decides whether the device token must be sent to the server for the current member and, if so,
 * starts SendDeviceTokenAsyncTask and records what was sent. The constructor takes a snapshot of
 * the current and last member id and token, the last success flag and the last multi-brand app id,
 * so later preference changes do not affect an existing instance. execute stores the current
 * values as the last ones right after starting the task, and the task's callback later writes the
 * real success flag, which makes the next instance send again if the request failed.
 */
package jp.jalbenor.members;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class SendDeviceToken implements OnSendDeviceTokenListener{
	
	private String TAG = "SendDeviceToken";
	private SharedPreferences sp;
	private int loopCount = 0;
	private boolean isSuccess = false;
	private boolean isLastTokenUpdateSuccess = false;
	private String currentMemberId = "";
	private String currentTokenId = "";
	private String lastMemberId = "";
	private String lastTokenId = "";
	private String sendPattern = "";
	private String lastMultiBrandAppId = "";
	
	//コンストラクタ
	public SendDeviceToken(SharedPreferences sp, String sendPtn){
		this.sp = sp;
		this.currentMemberId = CommonUtilities.getNetShopMemberId(sp);
		this.currentTokenId = CommonUtilities.getPreferencesTokenId(sp);
		this.lastMemberId = CommonUtilities.getLastNetShopMemberId(sp);
		this.lastTokenId = CommonUtilities.getPreferencesLastTokenId(sp);
		this.sendPattern = sendPtn;
		this.isLastTokenUpdateSuccess = CommonUtilities.getPreferencesLastTokenUpdateSuceess(sp);
		this.lastMultiBrandAppId = CommonUtilities.getPreferencesLastMultiBrandAppId(sp);
	}
	
	public Void execute(){
		// When the judgement says no, nothing is sent and the stored last values stay as they
		// were.
		boolean executeFlag = judgeToExecuteOrNote();
		if (!executeFlag) {
			Log.d(TAG,"Execute is canceled. check following params..  currentMemberId:"+ this.currentMemberId + ",lastMemberId:"+this.lastMemberId + ",currentTokenId:" + this.currentTokenId +  ",lastTokenId:" + this.lastTokenId + ",isLastTokenUpdateSuccess:" + Boolean.toString(this.isLastTokenUpdateSuccess) + ",sendPattern:"+this.sendPattern);
			return null;
		}
		
		SendDeviceTokenAsyncTask sdtat = new SendDeviceTokenAsyncTask();
		sdtat.setListener(this);
		// The task sleeps between retries, so it runs on the pool rather than the serial executor.
		sdtat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentMemberId, currentTokenId, sendPattern);
		
		// 直後の実行では成功とみなす。
		CommonUtilities.editPreferencesLastNetShopMemberId(sp, currentMemberId);
		CommonUtilities.editPreferencesLastTokenId(sp, currentTokenId);
		// Clearing the app id means that marker triggers a send only once.
		CommonUtilities.editPreferencesLastMultiBrandAppId(sp, "");
		Log.d(TAG,"sendToken is executed. sendPattern:"+this.sendPattern);

		return null;
	}
	
	/**
	 * Rules in order: a missing member id or token skips; a failed last send resends; a pending
	 * multi-brand app id sends; a changed member id or token sends; otherwise it skips. Example:
	 * same id and token, success flag true and empty app id give false.
	 */
	public boolean judgeToExecuteOrNote() {
		
		Boolean executeFlag = false;

		if (TextUtils.isEmpty(this.currentMemberId) || TextUtils.isEmpty(this.currentTokenId)) {
			executeFlag = false;
		} else if (!isLastTokenUpdateSuccess) {
			executeFlag = true;
		} else if (!"".equals(lastMultiBrandAppId)) {
			executeFlag = true;
		} else if (!currentMemberId.equals(lastMemberId) || !currentTokenId.equals(lastTokenId)) { // 会員IDかTokenのいずれかの変更があった
			executeFlag = true;
		} else { // 同じ会員IDでtokenもアプリの変更もない場合
			executeFlag = false;
		}

		return executeFlag;
	}
	
	@Override
	public Void onSendDeviceTokenListener(boolean status, int loopCount){
		this.isSuccess = status;
		this.loopCount = loopCount;
		CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, status);
		return null;
	}
	
	//以下はゲッター
	public boolean isSuccess(){
		return this.isSuccess;
	}
	
	public int getLoopCount(){
		return this.loopCount;
	}
}
