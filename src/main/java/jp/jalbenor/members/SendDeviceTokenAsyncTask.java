/*
 * Sends the member id and device token to the server with an HTTP GET whose URL comes from
 * ServerUtils.updMember, then judges the XML reply. Each attempt runs in doInBackground, and on
 * failure retry sleeps five minutes and calls doInBackground again with the saved params, up to
 * five extra attempts counted in loopCount. Because retries nest, the listener is called once per
 * attempt as the calls unwind, each time with the shared final isSuccess and loopCount.
 */
package jp.jalbenor.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class SendDeviceTokenAsyncTask extends AsyncTask<String, Void, Void> {

	String TAG = "SendDeviceTokenAsyncTask";
	int loopCount = 0;
	boolean isSuccess = false;
	String [] params;
	public OnSendDeviceTokenListener listener;
	
	public void setListener(OnSendDeviceTokenListener listener){
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
					
		String netShopId = params[0];
		String deviceTokenId = params[1];
		String url = ServerUtils.updMember(netShopId, deviceTokenId);
		if(url != null){
			Log.i(TAG + " CPAPI-updMember", url);
		}else{
			Log.i(TAG + " CPAPI-updMember", "null");
		}
		// A new client is made for each attempt, with a 5-second connect timeout, a 60-second read
		// timeout and browser-compatible cookie handling.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000); 
		try {
	        HttpGet request = new HttpGet(url);
	        HttpResponse response = httpClient.execute(request);
	        
	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        response.getEntity().writeTo(output);
	        String resp = new String(output.toByteArray(), "UTF-8");
	        Log.d(TAG, "response="+resp);

	        // Success depends only on the tags in the response body, not on the HTTP status code;
	        // any exception counts as failure.
	        this.isSuccess = this.isResponseBodyTrue(resp);
	        
		} catch (Exception ex) {	
			Log.e(TAG, ex.getMessage(), ex);
			this.isSuccess = false;
		} finally {
			// Shutting down the connection manager releases this attempt's connections, since the
			// next attempt creates its own client.
			httpClient.getConnectionManager().shutdown();
		}
		
		// ＣＰＡＰＩが正常に完了しなければリトライを実行する
		if (!this.isSuccess){		
			this.params = params;
			retry();
		}else{			
			// The optional third parameter is the send pattern and is only used in this log line.
			if(params.length > 2){
				long timeMilli =System.currentTimeMillis();
				Date date = new Date(timeMilli);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Log.d("sendDeviceTokenStatus","netShopID = "+netShopId+"\nsend Time = "+ sdf.format(date)+"\ndevice Token = "+deviceTokenId+"\nsend Pattern = "+params[2]+", CP");
				
			}
		}
		
		if(listener != null){
			this.listener.onSendDeviceTokenListener(this.isSuccess, this.loopCount);
		}
		
		return null;
	}
	
	private boolean isResponseBodyTrue(String resp){
		// Checks InsStatus, UpdStatus and Dummy in that order; the first one equal to "error"
		// makes the reply a failure, and any other values count as success.
		String status = ServerUtils.searchXmlTag(resp, "InsStatus");
		if(status.equals("error")){
			Log.i(TAG,"Cross Point error.");
			return false;
		}
		
		status = ServerUtils.searchXmlTag(resp, "UpdStatus");
		if(status.equals("error")){
			return false;
		}
		
		status = ServerUtils.searchXmlTag(resp, "Dummy");
		if(status.equals("error")){
			return false;
		}
		
		return true;
	}
	
	private void retry(){
		// loopCount goes from 0 to 5, so there are at most six attempts with up to 25 minutes of
		// waiting in total; an interrupt ends a wait early and the next attempt starts at once.
		if(this.loopCount < 5){
			this.loopCount++;
			try {
				// 300000 ms is five minutes, which blocks this worker thread for the whole wait.
				Thread.sleep(300000);	//５分待機
			} catch (InterruptedException e) {}
			this.doInBackground(this.params);
		}
	}
}
