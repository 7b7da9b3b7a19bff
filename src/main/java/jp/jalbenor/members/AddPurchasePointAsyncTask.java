/*
 * Runs a four-step purchase-point grant on a background thread and hands the merged reply to a
 * listener on the UI thread. doInBackground reads the member ID from "brand_pref", then calls
 * request in a fixed order over one shared HTTP client: grant-point lookup, slip-number fetch,
 * purchase registration built from both earlier replies, and confirmation for that slip. request
 * turns each XML reply into a flat tag-to-text map, or null on failure. onPostExecute counts any
 * non-null result as success, and the listener set through setListener receives it.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 来店ポイント（購入ポイント付与）：付与ポイント取得、伝票番号取得、購入ポイント登録、付与確定を順に行う
 */
public class AddPurchasePointAsyncTask extends AsyncTask<String, Void, HashMap<String, String>> {

    private static final String TAG = AddPurchasePointAsyncTask.class.getSimpleName();

    private Context mContext;
    private OnResultListener mListener;

    public AddPurchasePointAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        // params[0] is the item code, so calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String itemCd = params[0];
        String memberId = CommonUtilities.getNetShopMemberId(mContext.getSharedPreferences("brand_pref", Context.MODE_PRIVATE));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // Both lookups run before either result is checked, so the slip number is fetched even
            // when the grant lookup has already failed.
            HashMap<String, String> grant = request(httpClient, ServerUtils.getGrantPointByDetailUrl(memberId, itemCd));
            HashMap<String, String> slip = request(httpClient, ServerUtils.getSlipNoUrl());
            if (grant == null || slip == null) {
                return null;
            }
            String slipNo = slip.get("SlipNo");
            HashMap<String, String> purchase = request(httpClient, ServerUtils.updPurchasePointByDetailUrl(
                    memberId,
                    DateFormat.format("yyyyMMddkkmmss", new Date()).toString(),
                    "1",
                    grant.get("PointId"),
                    grant.get("BaseGrantPoint"),
                    grant.get("SpecialGrantPoint"),
                    itemCd,
                    "来店ポイント",
                    slipNo));
            // Because of the short-circuit, confirmation is sent only after registration
            // succeeded; its map is thrown away and only whether it is null matters.
            if (purchase == null || request(httpClient, ServerUtils.fixGrantPointUrl(memberId, slipNo)) == null) {
                return null;
            }
            // Registration keys overwrite grant keys of the same name, and SlipNo is put last so
            // the number actually used for registration wins over any SlipNo in the replies.
            grant.putAll(purchase);
            grant.put("SlipNo", slipNo);
            return grant;
        } finally {
            // Runs on every path, including both early null returns.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * CPAPIを呼び、応答XMLのタグと値を返す。通信エラーや Status が error の場合はnull
     */
    private HashMap<String, String> request(DefaultHttpClient httpClient, String url) {
        try {
            HttpResponse response = httpClient.execute(new HttpGet(url));
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.d(TAG, "response=" + body);
            HashMap<String, String> map = new HashMap<String, String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            // tag holds the element opened most recently and is cleared at any end tag, so only
            // text directly inside a leaf element is kept. For example,
            // <R><Status>ok</Status><PointId>7</PointId></R> gives {Status=ok, PointId=7}. A
            // repeated tag name keeps its last value.
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    map.put(tag, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            // Only a Status of exactly "error" fails; a reply without Status counts as success,
            // even when the HTTP status signals an error, as long as the body parses.
            if ("error".equals(map.get("Status"))) {
                return null;
            }
            return map;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        // With no listener set, the result is dropped.
        if (mListener != null) {
            mListener.onResult(result != null, result);
        }
    }

    public void setListener(OnResultListener listener) {
        mListener = listener;
    }

    public interface OnResultListener {
        void onResult(boolean success, HashMap<String, String> responseMap);
    }
}
