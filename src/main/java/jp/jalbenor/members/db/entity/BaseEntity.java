package jp.jalbenor.members.db.entity;

/**
 * エンティティ基底クラス
 * 
 */
public abstract class BaseEntity {

	/**
	 * 新規レコードか判定する。
	 * 
	 * @return 新規レコードの場合はtrue
	 */
	public boolean isNewRecord() {
		// The int row ID defaults to 0, so an entity not yet read from or stored in the table
		// counts as new.
		return getRowId() <= 0;
	}

	/*
	 * 行ID
	 */
	public abstract int getRowId();
}
