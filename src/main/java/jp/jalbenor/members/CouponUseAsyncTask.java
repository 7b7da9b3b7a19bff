/*
 * Background task that reports a single coupon use to the same endpoint as CouponStackAsyncTask
 * and, when the server accepts it, removes that record from the local stock. Callers must pass the
 * CouponUtils first and the CouponInfo second, because doInBackground casts the arguments by
 * position. After a failed send the record stays in the stored file.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponUseAsyncTask extends AsyncTask<Object, Void, Void> {
    private Context mContext;

    public CouponUseAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Object ...param) {
        // A wrong argument order or a missing argument fails here with a ClassCastException or
        // ArrayIndexOutOfBoundsException, thrown on the worker thread.
        CouponUtils couponUtils = (CouponUtils)param[0];
        CouponInfo couponInfo = (CouponInfo)param[1];

        boolean ret = sendServer(couponInfo);
        if(ret) {
            // The record is matched by its pair of event id and shop id, the same key CouponUtils
            // uses to keep records unique.
            couponUtils.deleteCoupon(couponInfo.mEventId, couponInfo.mShopId);
        }

        return null;
    }

    private boolean sendServer(CouponInfo couponInfo) {
        try {
            String url = "https://coupon-service.example/myPoint/couponDetail/insEventCouponUsed?";
            SharedPreferences pref = mContext.getSharedPreferences("brand_pref",Context.MODE_PRIVATE);
            pref.getString("id","");
            JSONObject json = new JSONObject();
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("eventId", couponInfo.mEventId);
            item.put("shopId", couponInfo.mShopId);
            item.put("useCount", String.valueOf(couponInfo.mUsedCount));
            item.put("maxCount", String.valueOf(couponInfo.mMaxCount));
            items.put(item);
            // The payload has the same shape as the stock upload but holds a single item, e.g.
            // {"memberId":"...","items":[{"eventId":...,"shopId":...,"useCount":"1","maxCount":"5"}]}.
            json.put("memberId", couponInfo.mMemberId);
            json.put("items", items);
            url += "t=YOUR_API_TOKEN&json=" + URLEncoder.encode(json.toString(), "UTF-8") + "&app=1";
            HttpGet httpGet = new HttpGet(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpGet.setHeader("Connection", "Keep-Alive");
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // As in CouponStackAsyncTask, only the exact body "true" counts as success.
                if (EntityUtils.toString(response.getEntity(), "UTF-8").equals("true")) {
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.v("Splash", "CouponUseAsyncTask:exception");
            return false;
        }

        return false;
    }
}
