/*
 * Holds one beacon action row as plain mutable fields, each with a getter and setter, and has no
 * checks or logic of its own. Its only tie to BaseEntity is the row id, which decides whether the
 * entity counts as a new record.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * ビーコンアクション情報エンティティ
 */
public class BeaconActionEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** ビーコンアクションID */
	private int beaconActionId;
	/** ビーコンID */
	private int beaconId;
	/** メッセージ種類 */
	private int controlId;
	/** アクション種類 */
	private int actionId;
	/** 制御補足値1 */
	private int controlVal;
	/** 購入対象商品コード */
	private Integer purchaseItemCd;
	/** 更新日時 */
	private Date updateDatetime;
	/** 削除日時 */
	private Date deleteDatetime;

	/** 削除フラグ */
	private boolean deleteFlg;

	/**
	 * A newly constructed entity has rowId 0, so BaseEntity.isNewRecord reports it as new until
	 * setRowId stores a positive id.
	 */
	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getBeaconActionId() {
		return beaconActionId;
	}

	public void setBeaconActionId(int beaconActionId) {
		this.beaconActionId = beaconActionId;
	}

	public int getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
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

	public int getControlVal() {
		return controlVal;
	}

	public void setControlVal(int controlVal) {
		this.controlVal = controlVal;
	}

	/**
	 * Unlike the int codes, this is a nullable Integer and can be absent; unboxing it while it is
	 * null throws NullPointerException.
	 */
	public Integer getPurchaseItemCd() {
		return purchaseItemCd;
	}

	public void setPurchaseItemCd(Integer purchaseItemCd) {
		this.purchaseItemCd = purchaseItemCd;
	}

	public Date getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(Date updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

	public Date getDeleteDatetime() {
		return deleteDatetime;
	}

	public void setDeleteDatetime(Date deleteDatetime) {
		this.deleteDatetime = deleteDatetime;
	}

	/**
	 * Defaults to false for a new instance.
	 */
	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}

}
