/*
 * Background task that uploads all coupon records stored by CouponUtils in one request, then
 * clears the stored file when the server accepts them. doInBackground loads the stock and skips
 * the upload when it is empty. It deletes the records only on success, so after a failed send they
 * stay for a later run. onPostExecute then resets the pref_now_sending flag on the UI thread,
 * whatever the outcome.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponStackAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;

    public CouponStackAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void ...params) {
        CouponUtils couponUtils = new CouponUtils(mContext);

        // Returning early here also guarantees that getCouponInfo(0) in sendServer finds an entry.
        if(couponUtils.getSize() <= 0) {
            return null;
        }

        boolean ret = sendServer(couponUtils);
        if(ret) {
            couponUtils.deleteAll();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_now_sending", false).commit();
    }

    private boolean sendServer(CouponUtils couponUtils) {
        try {
            String url = "https://coupon-service.example/myPoint/couponDetail/insEventCouponUsed?";
            SharedPreferences pref = mContext.getSharedPreferences("brand_pref",Context.MODE_PRIVATE);
            pref.getString("id","");
            JSONObject json = new JSONObject();
            JSONArray items = new JSONArray();
            int size = couponUtils.getSize();

            for(int i=0; i<size; i++) {
                CouponInfo info = couponUtils.getCouponInfo(i);
                JSONObject item = new JSONObject();
                item.put("eventId", info.mEventId);
                item.put("shopId", info.mShopId);
                item.put("useCount", String.valueOf(info.mUsedCount));
                item.put("maxCount", String.valueOf(info.mMaxCount));
                items.put(item);
            }
            // The member id comes from the first record only. With two stored records the payload
            // is {"memberId":...,"items":[{...},{...}]}, and the counts are sent as strings such
            // as "3".
            json.put("memberId", couponUtils.getCouponInfo(0).mMemberId);
            json.put("items", items);

            // The whole JSON text is URL-encoded into the json query parameter of a GET request.
            url += "t=YOUR_API_TOKEN&json=" + URLEncoder.encode(json.toString(), "UTF-8") + "&app=1";
            HttpGet httpGet = new HttpGet(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpGet.setHeader("Connection", "Keep-Alive");
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String searchResult = EntityUtils.toString(response.getEntity(), "UTF-8");

                // Success needs both HTTP 200 and a body of exactly "true". Anything else,
                // including an exception, returns false, and the stock is kept.
                if(searchResult.equals("true")) {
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
