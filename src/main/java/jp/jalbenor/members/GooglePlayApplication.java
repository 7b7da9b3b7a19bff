/*
 * Fetches an app's Google Play details page and pulls out its current version and its minimum
 * Android version. The constructor does all the work: scrape starts an AsyncHttpRequest, blocks
 * until the request finishes, and then runs the two regex extractors on the HTML it got back. Each
 * extractor fills its field only if it finds a match. The two getters throw a RuntimeException
 * when their field was never set, so a page without the expected markup fails when the getter is
 * called, not during construction.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Google Play からアプリケーションのバージョン情報をスクレイピングします
 */
public class GooglePlayApplication {

	/**
	 * Used only to build the details URL; it is appended unencoded as the id parameter.
	 */
	private String packageName;
	/**
	 * Both version fields stay null until the matching extractor finds its markup.
	 */
	private String version;
	private String requiredOSVersion;
    private Activity activity;

	/**
	 * Construction does network I/O and blocks. It throws a RuntimeException when no HTML could be
	 * fetched.
	 */
	public GooglePlayApplication(Activity activity, String packageName){
        this.activity = activity;
		this.packageName = packageName;
		this.scrape();
	}

	/**
	 * GooglePlayからバージョン情報などをスクレイピング
	 */
	private void scrape(){

		String url = "https://play.google.com/store/apps/details?id=" + this.packageName;
		Log.d(this.getClass().toString(), url);
		String html = "";

        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(activity);
        asyncHttpRequest.execute(url);
        try {
            // get() blocks until doInBackground has finished, so resultStr is complete when it is
            // read. The page arrives through that field of the inner class, not through the task's
            // return value.
            asyncHttpRequest.get();
            html = asyncHttpRequest.resultStr;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

		// A non-200 reply leaves resultStr null, and an interrupted wait leaves html empty; both
		// cases end here.
		if(html == null || html.isEmpty()){
			throw new RuntimeException("HTML取得エラー");
		}

		this._version(html);
		this._requiredOSVersion(html);
	}

	/**
	 * バージョン情報を取得するメソッド
	 * @param html String
	 */
	private void _version(String html){

		// Needs whitespace on both sides of the number, e.g. <div itemprop="softwareVersion">
		// 1.2.3 </div> gives 1.2.3.
		String regex = "<[^<]+?itemprop=['\"]softwareVersion['\"].*?>\\s+([0-9.]+)\\s+<.+?>";
	    Matcher matcher = Pattern.compile(regex).matcher(html);

	    if(matcher.find()){
	    	Log.d(this.getClass().toString(), matcher.group(1));
	    	this.version = matcher.group(1);
	    }
	}

	/**
	 * Androidの要求バージョンを抽出するメソッド
	 * @param html String
	 */
	private void _requiredOSVersion(String html){

		// Unlike the version pattern, trailing text may follow the number, e.g. <div
		// itemprop="operatingSystems"> 4.0.3 and up </div> gives 4.0.3.
		String regex = "<[^<]+?itemprop=['\"]operatingSystems['\"].*?>\\s+([0-9.]+)[^<]+<.+?>";
	    Matcher matcher = Pattern.compile(regex).matcher(html);

	    if(matcher.find()){
			Log.d(this.getClass().toString(), matcher.group(1));
	    	this.requiredOSVersion = matcher.group(1);
	    }
	}

	/**
	 * アプリケーションのバージョンを取得
	 * @return バージョン
	 */
	public String getVersion(){

		// 変数が設定されていない場合（スクレイピングが失敗した場合）
		if(this.version==null) throw new RuntimeException("アプリバージョンの取得エラー");

		// 「1.0.1」などのバージョン情報か判定し違う場合
		Pattern pattern = Pattern.compile("^[0-9.]+$");
		Matcher matcher = pattern.matcher(this.version);
		// A value made only of digits and dots passes; anything else throws.
		if(matcher.find() == false) throw new RuntimeException("バージョン情報が不正");

		return this.version;
	}

	/**
	 * AndroidのOSバージョンを取得
	 * @return バージョン
	 */
	public String getRequiredOSVersion(){

		// 変数が設定されていない場合（スクレイピングが失敗した場合）
		if(this.requiredOSVersion==null) throw new RuntimeException("Android要件の取得エラー");

		// 「1.0.1」などのバージョン情報か判定し違う場合
		Pattern pattern = Pattern.compile("^[0-9.]+$");
		Matcher matcher = pattern.matcher(this.requiredOSVersion);
		if(matcher.find() == false) throw new RuntimeException("Android要件情報が不正");

		return this.requiredOSVersion;
	}

    /**
     * A non-static inner class, so the enclosing instance can read its private resultStr directly.
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

        private Activity activity;
        private String resultStr;

        public AsyncHttpRequest(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first argument is used; the caller passes exactly one URL.
            String url = params[0];
            try {
                HttpGet httpGetRequest = new HttpGet(url);

                DefaultHttpClient httpClient = new DefaultHttpClient();

                httpGetRequest.setHeader("Connection", "Keep-Alive");

                HttpResponse httpResponse = httpClient.execute(httpGetRequest);
                int status = httpResponse.getStatusLine().getStatusCode();
                // Any status other than 200 is routed into the catch below, which leaves resultStr
                // unset.
                if (status != HttpStatus.SC_OK) {
                    throw new Exception("");
                }
                // responseの内容を文字列で取得
                resultStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The return value carries nothing; callers read resultStr instead.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
