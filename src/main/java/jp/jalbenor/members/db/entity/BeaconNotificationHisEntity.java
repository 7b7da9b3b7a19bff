/*
 * Holds one beacon notification history row as plain mutable fields, each with a getter and
 * setter, and has no logic of its own. The row id feeds BaseEntity.isNewRecord. The notification,
 * beacon and shop ids are nullable Integers, while the member, control and action values are
 * primitive ints that default to 0.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * ビーコン通知履歴エンティティ
 * 
 */
public class BeaconNotificationHisEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** ビーコン通知履歴ID */
	private Integer beaconNotificationId;
	/** ビーコンID */
	private Integer beaconId;
	/** 店舗ID */
	private Integer shopId;
	/** メッセージ種類 */
	private int controlId;
	/** アクション種類 */
	private int actionId;
	/** 会員ID */
	private int memberId;
	/** 配信日時 */
	private Date notificationDatetime;
	/** 削除日時 */
	private Date deleteDatetime;
	/** 削除フラグ */
	private boolean deleteFlg;

	/**
	 * Stays 0 until setRowId is called; BaseEntity counts any value of 0 or less as a new record.
	 */
	@Override
	public int getRowId() {
		return rowId;
	}

	/**
	 * Null until set; unboxing it into an int while it is null throws NullPointerException.
	 */
	public Integer getBeaconNotificationId() {
		return beaconNotificationId;
	}

	public void setBeaconNotificationId(Integer beaconNotificationId) {
		this.beaconNotificationId = beaconNotificationId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public Integer getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(Integer beaconId) {
		this.beaconId = beaconId;
	}

	public Integer getShopId() {
		return shopId;
	}

	public void setShopId(Integer shopId) {
		this.shopId = shopId;
	}

	public int getControlId() {
		return controlId;
	}

	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public Date getNotificationDatetime() {
		return notificationDatetime;
	}

	/**
	 * Stores the given Date reference as is, so later changes to that Date object show through
	 * here.
	 */
	public void setNotificationDatetime(Date notificationDatetime) {
		this.notificationDatetime = notificationDatetime;
	}

	public Date getDeleteDatetime() {
		return deleteDatetime;
	}

	public void setDeleteDatetime(Date deleteDatetime) {
		this.deleteDatetime = deleteDatetime;
	}

	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}

}
