/*
 * Plain data holder for one news row. It carries the row and news ids and the listing start and
 * end dates. getRowId overrides the BaseEntity version.
 */
package jp.jalbenor.members.db.entity;

import java.util.Date;

/**
 * お知らせ情報エンティティ
 * 
 */
public class NewsEntity extends BaseEntity {
	/** 行ID */
	private int rowId;
	/** お知らせID */
	private int newsId;
	/** 掲載開始日 */
	private Date periodStart;
	/** 掲載終了日 */
	private Date periodEnd;

	@Override
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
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
	 * Both dates are stored as given references, with no check that the start precedes the end.
	 */
	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}
}
