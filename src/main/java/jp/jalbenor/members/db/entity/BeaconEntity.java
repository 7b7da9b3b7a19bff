/*
 * Plain data holder for one beacon row. It carries the row and beacon ids, the proximity UUID with
 * its major and minor values, and update and delete times with a delete flag. getRowId overrides
 * the BaseEntity version, so code that works through BaseEntity reads this class's own rowId.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * ビーコン情報エンティティ
 * 
 */
public class BeaconEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** ビーコンID */
	private int beaconId;
	/** Proximity UUID */
	private String proximityUUID;
	/** Major */
	private int majorVal;
	/** Minor */
	private int minorVal;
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

	public int getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
	}

	public String getProximityUUID() {
		return proximityUUID;
	}

	public void setProximityUUID(String proximityUUID) {
		this.proximityUUID = proximityUUID;
	}

	public int getMajorVal() {
		return majorVal;
	}

	public void setMajorVal(int majorVal) {
		this.majorVal = majorVal;
	}

	public int getMinorVal() {
		return minorVal;
	}

	public void setMinorVal(int minorVal) {
		this.minorVal = minorVal;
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

	/**
	 * Stores the given Date reference itself, so later changes to that Date object show through
	 * this entity.
	 */
	public void setDeleteDatetime(Date deleteDatetime) {
		this.deleteDatetime = deleteDatetime;
	}

	public boolean getDeleteFlg() {
		return deleteFlg;
	}

	/**
	 * deleteFlg and deleteDatetime are set independently; neither setter changes the other, and a
	 * new instance starts with the flag false.
	 */
	public void setDeleteFlg(boolean deleteFlg) {
		this.deleteFlg = deleteFlg;
	}
}
