/*
 * Plain data holder for one shop row. It carries the row and shop ids, brand ids kept together in
 * one String, latitude and longitude, update and delete times, and a delete flag. getRowId
 * overrides the BaseEntity version.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * 店舗情報エンティティ
 * 
 */
public class ShopEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** 店舗ID */
	private int shopId;
	/** ブランドID */
	private String brandIds;
	/** 緯度 */
	private Double latitude;
	/** 経度 */
	private Double longitude;
	/** 更新日時 */
	private Date updateDatetime;
	/** 削除日時 */
	private Date deleteDatetime;
	/** 削除フラグ */
	private boolean deleteFlg;

	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getBrandIds() {
		return brandIds;
	}

	public void setBrandIds(String brandIds) {
		this.brandIds = brandIds;
	}

	/**
	 * Latitude and longitude are boxed Doubles, so they are null until set, unlike the int ids,
	 * which start at 0. Unboxing a null throws NullPointerException.
	 */
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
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

	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	/**
	 * deleteFlg and deleteDatetime are independent; setting one leaves the other unchanged.
	 */
	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}
}
