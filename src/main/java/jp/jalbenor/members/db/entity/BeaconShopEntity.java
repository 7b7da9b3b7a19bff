/*
 * Holds one beacon-shop link row as plain mutable fields, each with a getter and setter, and has
 * no logic of its own. It pairs a beacon id with a shop id alongside update and soft-delete data.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * ビーコン店舗情報エンティティ
 * 
 */
public class BeaconShopEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** ビーコン店舗ID */
	private int beaconShopId;
	/** ビーコンID */
	private int beaconId;
	/** 店舗ID */
	private int shopId;
	/** 更新日時 */
	private Date updateDatetime;
	/** 削除日時 */
	private Date deleteDatetime;
	/** 削除フラグ */
	private boolean deleteFlg;

	/**
	 * Zero by default, so BaseEntity.isNewRecord treats the entity as new until a positive row id
	 * is set.
	 */
	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getBeaconShopId() {
		return beaconShopId;
	}

	public void setBeaconShopId(int beaconShopId) {
		this.beaconShopId = beaconShopId;
	}

	public int getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public Date getUpdateDatetime() {
		return updateDatetime;
	}

	/**
	 * Stores the given Date reference as is, so later changes to that Date object are seen here.
	 */
	public void setUpdateDatetime(Date updateDatetime) {
		this.updateDatetime = updateDatetime;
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
