/*
 * Callback interface receiving the member id after registration completes.
 */
package jp.jalbenor.members;

/** 会員登録完了時のリスナー */
public interface OnRegistrationMemberListener {
    void onRegistration(String netShopMemberId);
}
