/*
 * Holds the identifiers and coordinates of one region-triggered notification and turns them into
 * an action kind, a target URL and the texts shown to the user. getActionType classifies the
 * control id and action id, and getActionUrl, getStatusMessage and getDialogMessage each call it
 * first, so a control id other than 1 or 2 makes all three throw. The constructor sets every field
 * and the getters return them unchanged, while hashCode combines all of them into one number that
 * RegionNotifier uses as its notification and request id.
 */
package jp.jalbenor.members;

import android.net.Uri;

public class RegionNotificationContent {
    private static final String TAG = RegionNotificationContent.class.getSimpleName();
    private Integer mShopId;
    private Integer mBeaconId;
    private int mMemberId;
    private int mActionId;
    private int mControlId;
    private Double mLatitude;
    private Double mLongitude;

    public RegionNotificationContent(Integer shopId, Integer beaconId, int memberId,
                                     int eventId, int controlId, Double latitude, Double longitude) {
        mShopId = shopId;
        mBeaconId = beaconId;
        mMemberId = memberId;
        // The constructor's eventId argument is stored as the action id, which later picks list
        // versus detail and becomes the eventId or newsId query value.
        mActionId = eventId;
        mControlId = controlId;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public enum ActionType {
        CouponDetail,
        CouponList,
        NewsDetail,
        NewsList
    }

    /**
     * Control id 1 means news and 2 means coupons; within each, action id 0 picks the list and any
     * other value picks the detail for that id. Example: control 2 with action 15 gives
     * CouponDetail, control 1 with action 0 gives NewsList, and control 3 throws a
     * RuntimeException.
     */
    public ActionType getActionType() {
        if (mControlId == 1) {
            if (mActionId == 0) {
                return ActionType.NewsList;
            } else {
                return ActionType.NewsDetail;
            }
        }else if (mControlId == 2){
            if (mActionId == 0) {
                return ActionType.CouponList;
            } else {
                return ActionType.CouponDetail;
            }
        }else{
            throw new RuntimeException("can not determined type");
        }
    }

    public String getActionUrl(){
        final String t = "YOUR_APP_TOKEN";

        // Classifying first means an unknown control id throws here, before any part of the URL is
        // built.
        ActionType actionType = getActionType();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("shop-portal.example");
        // Coupon pages carry shop, member and location, and only the detail page adds the action
        // id as eventId; news detail sends the action id as newsId, and news list sends only the
        // member id.
        if ( ActionType.CouponDetail == actionType ){
            builder.path("/myPoint/couponDetail/viewCouponDetail");
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("eventId", Integer.toString(mActionId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        }else if ( ActionType.CouponList == actionType ){
            builder.path("/myPoint/couponList/viewCouponList");
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        }else if ( ActionType.NewsDetail == actionType ){
            builder.path("/myPoint/news/viewNewsDetail");
            builder.appendQueryParameter("newsId", Integer.toString(mActionId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        }else if ( ActionType.NewsList == actionType ){
            builder.path("/myPoint/news/viewNewsList");
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        }else{
            throw new RuntimeException("logic error");
        }
        // The token parameter is appended after whichever branch ran, so it is the last query
        // parameter of every URL.
        builder.appendQueryParameter("t", t);
        // The built URI is percent-decoded before it is returned, so the string holds the raw
        // query values rather than escaped ones.
        return Uri.decode(builder.build().toString());
    }

    public String getStatusMessage(){
        ActionType actionType = getActionType();
        // Both coupon kinds share one status text and both news kinds share another.
        if ( (ActionType.CouponDetail == actionType) || (ActionType.CouponList == actionType) ){
            return "クーポンがあります。";
        }else if ( (ActionType.NewsDetail == actionType) || (ActionType.NewsList == actionType)){
            return "お知らせがあります。";
        }else{
            return null;
        }
    }

    public String getDialogMessage(){
        ActionType actionType = getActionType();
        // Same grouping as getStatusMessage, with a second line asking whether the user wants to
        // view the item.
        if ( (ActionType.CouponDetail == actionType) || (ActionType.CouponList == actionType) ){
            return "クーポンがあります。\nクーポンを確認しますか？";
        }else if ( (ActionType.NewsDetail == actionType) || (ActionType.NewsList == actionType)){
            return "お知らせがあります。\nお知らせを確認しますか？";
        }else{
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed into the result, with null references adding 0. Example:
        // shop, beacon and both coordinates null, member 3, action 0 and control 1 give 3 ^ 0 ^ 1
        // = 2.
        int result = 0;

        result ^= (mShopId == null) ? 0 : mShopId.hashCode();
        result ^= (mBeaconId == null) ? 0 : mBeaconId.hashCode();
        result ^= (mLatitude == null) ? 0 : mLatitude.hashCode();
        result ^= (mLongitude == null) ? 0 : mLongitude.hashCode();
        result ^= mMemberId;
        result ^= mActionId;
        result ^= mControlId;

        return result;
    }

    public Integer getShopId() {
        return mShopId;
    }

    public Integer getBeaconId() {
        return mBeaconId;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public int getActionId() {
        return mActionId;
    }

    public int getControlId() {
        return mControlId;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }
}
