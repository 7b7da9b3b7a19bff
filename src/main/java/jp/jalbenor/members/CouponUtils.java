/*
 * Keeps a local stock of coupon-usage records in the app file coupon.json, mirrored in an
 * in-memory list. The constructor loads the file. Adds, updates and deletes that change the list
 * rewrite the whole file through writeCouponInfo, and deleteAll removes the file directly. Records
 * are keyed by the pair of event id and shop id. Each instance holds its own list, so two
 * instances created at different times can disagree.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponUtils {
    private Context mContext;
    private ArrayList<CouponInfo> mCouponInfo;

    public CouponUtils(Context context) {
        mContext = context;

        // 保存されているファイルからCouponLimitストックを読み込み
        mCouponInfo = new ArrayList<CouponInfo>();
        String jsonText = CommonUtilities.readText(mContext, "coupon.json");

        // A missing or empty file leaves the list empty.
        if(TextUtils.isEmpty(jsonText)) {
            return;
        }

        // JSONを読み込む
        try {
            JSONObject json = new JSONObject(jsonText);
            JSONArray jsonArray = json.getJSONArray("items");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                CouponInfo info = new CouponInfo();
                // Keys in the file are upper-case, unlike the camel-case names sent to the server.
                info.mEventId = object.getString("EVENT_ID");
                info.mShopId = object.getString("SHOP_ID");
                info.mMemberId = object.getString("MEMBER_ID");
                info.mUsedCount = object.getInt("COUPON_COUNT");
                info.mMaxCount = object.getInt("GRANT_COUNT_LIMIT");
                mCouponInfo.add(info);
            }
        } catch (JSONException e) {
            // If an entry is malformed, the records parsed before it stay loaded and the rest are
            // dropped.
            e.printStackTrace();
        }
    }

    public int getSize() {
        return mCouponInfo.size();
    }

    // クーポンをファイルに書き出し
    private boolean writeCouponInfo() {
        // An empty list removes the file instead of writing an empty items array, so the next load
        // finds no file.
        if(mCouponInfo.isEmpty()) {
            mContext.deleteFile("coupon.json");
            return true;
        }

        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (int i=0; i<mCouponInfo.size(); i++) {
                CouponInfo info = mCouponInfo.get(i);
                JSONObject object = new JSONObject();
                object.put("EVENT_ID", info.mEventId);
                object.put("SHOP_ID", info.mShopId);
                object.put("MEMBER_ID", info.mMemberId);
                object.put("COUPON_COUNT", info.mUsedCount);
                object.put("GRANT_COUNT_LIMIT", info.mMaxCount);
                jsonArray.put(object);
            }
            json.put("items", jsonArray);
            // The JSON is written indented by four spaces per level.
            CommonUtilities.writeText(mContext, "coupon.json", json.toString(4), CommonUtilities.L_OVERWRITE);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the first record whose event id and shop id both match, or null if none does.
     */
    public CouponInfo searchCoupon(String eventId, String shopId) {
        // クーポンリストから指定のイベントIDとショップIDの情報のみ取り出し
        for(CouponInfo info : mCouponInfo) {
            if (info.mEventId.equals(eventId) && info.mShopId.equals(shopId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Matches on event id alone, so when one event has several shops only the first in list order
     * is returned.
     */
    public CouponInfo searchCoupon(String eventId) {
        // クーポンリストから指定のイベントIDの情報のみ取り出し
        for(CouponInfo info : mCouponInfo) {
            if (info.mEventId.equals(eventId)) {
                return info;
            }
        }
        return null;
    }

    public boolean addCoupon(String eventId, String shopId, String memberId, int usedCount, int maxCount) {
        // 既にあると駄目
        if(searchCoupon(eventId, shopId) != null) {
            return false;
        }

        CouponInfo info = new CouponInfo();
        info.mEventId = eventId;
        info.mShopId = shopId;
        info.mMemberId = memberId;
        info.mUsedCount = usedCount;
        info.mMaxCount = maxCount;

        mCouponInfo.add(info);

        return writeCouponInfo();
    }

    // クーポンを更新
    public boolean updateCoupon(String eventId, String shopId, int useCount) {
        CouponInfo info = searchCoupon(eventId, shopId);
        if(info == null) {
            return false;
        }

        // 使用回数更新
        info.mUsedCount = useCount;

        return writeCouponInfo();
    }

    // クーポンを更新
    public boolean updateCoupon(String eventId, String shopId, int useCount, int maxCount) {
        CouponInfo info = searchCoupon(eventId, shopId);
        if(info == null) {
            return false;
        }

        // 使用回数と上限回数を更新
        info.mUsedCount = useCount;
        info.mMaxCount = maxCount;

        return writeCouponInfo();
    }

    // クーポンCouponLimitの削除
    public boolean deleteCoupon(String eventId, String shopId) {
        boolean change = false;
        for(int i=0; i<mCouponInfo.size(); i++) {
            CouponInfo info = mCouponInfo.get(i);
            if (info.mEventId.equals(eventId) && info.mShopId.equals(shopId)) {
                mCouponInfo.remove(i);
                change = true;
            }
        }
        // The file is rewritten only when a record was removed; with no match the method returns
        // true and leaves the file alone.
        if(change) {
            return writeCouponInfo();
        }
        return true;
    }

    /**
     * Skips writeCouponInfo and deletes the file directly, which leaves the same result an empty
     * list would.
     */
    public void deleteAll() {
        mCouponInfo.clear();
        mContext.deleteFile("coupon.json");
    }

    public CouponInfo getCouponInfo(int pos) {
        // An out-of-range position, including any position on an empty stock, gives null instead
        // of throwing.
        if(pos >= mCouponInfo.size() || pos < 0) {
            return null;
        }
        return mCouponInfo.get(pos);
    }
}
