/*
 * Plain data holder for one event row. It carries the row and event ids, the listing start and end
 * dates, and a flag for hiding the event from the my page. getRowId overrides the BaseEntity
 * version.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * イベント情報エンティティ
 * 
 */
public class EventEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** イベントID */
	private int eventId;
	/** 掲載開始日 */
	private Date periodStart;
	/** 掲載終了日 */
	private Date periodEnd;
	/** マイページ非表示フラグ */
	private boolean mypageNonDispFlg;

	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	/**
	 * The period dates are stored as given; nothing here checks that the start comes before the
	 * end.
	 */
	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	public boolean getMypageNonDispFlg() {
		return mypageNonDispFlg;
	}

	/**
	 * A new instance starts with the flag false until this is called.
	 */
	public void setMypageNonDispFlg(boolean mypageNonDispFlg) {
		this.mypageNonDispFlg = mypageNonDispFlg;
	}
}
