/*
 * Holds one beacon notification history row to send, as plain mutable fields, each with a getter
 * and setter. It has the history entity's beacon, shop, control, action and member fields but no
 * delete fields, and its row id drives BaseEntity.isNewRecord.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * ビーコン通知履歴送信エンティティ
 * 
 */
public class BeaconNotificationHisTransFilEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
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
	/** 行更新日時 */
	private Date updateDatetime;

	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * Beacon and shop ids are nullable Integers that start as null, while the int fields start at
	 * 0.
	 */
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

	public Date getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(Date updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

}
