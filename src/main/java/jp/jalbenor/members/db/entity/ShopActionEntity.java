/*
 * Holds one shop action row as plain mutable fields, each with a getter and setter, and has no
 * logic of its own. It carries the same control, action and control value fields as the beacon
 * action entity, but ties them to a shop id and has no purchase item code.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * 店舗アクション情報エンティティ
 * 
 */
public class ShopActionEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** 店舗アクションID */
	private int shopActionId;
	/** 店舗ID */
	private int shopId;
	/** メッセージ種類 */
	private int controlId;
	/** アクション種類 */
	private int actionId;
	/** 制御補足値1 */
	private int controlVal;
	/** 更新日時 */
	private Date updateDatetime;
	/** 削除日時 */
	private Date deleteDatetime;
	/** 削除フラグ */
	private boolean deleteFlg;

	/**
	 * The default of 0 makes BaseEntity.isNewRecord return true; any row id of 0 or below counts
	 * as new.
	 */
	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getShopActionId() {
		return shopActionId;
	}

	public void setShopActionId(int shopActionId) {
		this.shopActionId = shopActionId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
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

	public int getControlVal() {
		return controlVal;
	}

	public void setControlVal(int controlVal) {
		this.controlVal = controlVal;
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
	 * False by default, so a new instance is not marked deleted until setDeleteFlg(true) is
	 * called.
	 */
	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}

}
