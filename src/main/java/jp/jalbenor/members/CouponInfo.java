/*
 * Plain holder for one stored coupon-usage record, with package-visible fields.
 */
package jp.jalbenor.members;

public class CouponInfo {
    String mEventId;
    String mShopId;
    String mMemberId;
    int mUsedCount;
    int mMaxCount;
}
