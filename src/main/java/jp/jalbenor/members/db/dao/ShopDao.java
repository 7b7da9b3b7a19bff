/*
 * Maps rows of the shop table to ShopEntity objects and back, and offers two lookups: by shop id
 * and by latest update time. The overrides give BaseDao the database, table name, rowid key,
 * column list and delete-flag condition. cursorToEntity and entityToContentValues convert between
 * a row and an entity. The softDelete field is shared state: while it is true, getWhereDeleteFlag
 * limits rows to delete_flg = 0, and both finders append that condition.
 */
package jp.jalbenor.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jp.jalbenor.members.CommonUtilities;
import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.entity.ShopEntity;

/**
 * 店舗情報データアクセスオブジェクト
 * 
 */
public class ShopDao extends BaseDao<ShopEntity> {
	public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_SHOP;
	/**
	 * SQLite's built-in row id. It is read back into the entity's rowId but never written by
	 * entityToContentValues.
	 */
	public static final String COLUMN_ID = "rowid";
	public static final String COLUMN_SHOP_ID = "shop_id";
	public static final String COLUMN_BRAND_IDS = "brand_ids";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
	public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
	public static final String COLUMN_DELETE_FLG = "delete_flg";
	public static final String[] COLUMNS = new String[] { COLUMN_ID,
			COLUMN_SHOP_ID, COLUMN_BRAND_IDS, COLUMN_LATITUDE, COLUMN_LONGITUDE,
			COLUMN_UPDATE_DATETIME, COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG };

	/**
	 * SQLite
	 */
	private SQLiteDatabase db;
	/**
	 * 論理削除有効フラグ。trueの場合、削除フラグが「0」を条件に自動加算される。
	 */
	private boolean softDelete = true;

	public ShopDao(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	SQLiteDatabase getDb() {
		return db;
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	String getPrimaryKey() {
		return COLUMN_ID;
	}

	@Override
	String[] getColumns() {
		return COLUMNS;
	}

	@Override
	String getWhereDeleteFlag() {
		// The always-true "1 = 1" still works after AND, so callers such as findByShopId need no
		// special case when the filter is off.
		return softDelete ? COLUMN_DELETE_FLG + " = 0" : "1 = 1";
	}

	public boolean isSoftDelete() {
		return softDelete;
	}

	public void setSoftDelete(boolean softDelete) {
		this.softDelete = softDelete;
	}

	@Override
	ShopEntity cursorToEntity(Cursor cursor) {
		try {

			// Dates are parsed with this pattern; a value that does not fit throws ParseException,
			// which is rethrown unchecked below.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			ShopEntity e = new ShopEntity();
			e.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
			e.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
			// Optional columns are read only when their text is not empty by
			// CommonUtilities.isEmpty; otherwise the entity keeps its default for that field.
			if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BRAND_IDS)))) {
				e.setBrandIds(cursor.getString(cursor.getColumnIndex(COLUMN_BRAND_IDS)));
			}
			if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)))) {
				e.setLatitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)));
			}
			if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)))) {
				e.setLongitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE)));
			}
			if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
				e.setUpdateDatetime(f.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
			}
			if (!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
				e.setDeleteDatetime(f.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
			}
			// Only a stored 1 gives true; 0 or any other integer gives false.
			e.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
			return e;
		} catch (ParseException exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	ContentValues entityToContentValues(ShopEntity e) {
		ContentValues ret = new ContentValues();
		ret.put(COLUMN_SHOP_ID, e.getShopId());
		// Null optional fields are left out of the values instead of being written as NULL.
		if (!(e.getLatitude() == null)) {
			ret.put(COLUMN_LATITUDE, e.getLatitude());
		}
		if (!(e.getBrandIds() == null)) {
			ret.put(COLUMN_BRAND_IDS, e.getBrandIds());
		}
		if (!(e.getLongitude() == null)) {
			ret.put(COLUMN_LONGITUDE, e.getLongitude());
		}
		// The update datetime is formatted with no null check, so the entity is expected to have
		// it set.
		ret.put(COLUMN_UPDATE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", e.getUpdateDatetime()).toString());
		if (!(e.getDeleteDatetime() == null)) {
			ret.put(COLUMN_DELETE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", e.getDeleteDatetime()).toString());
		}
		ret.put(COLUMN_DELETE_FLG, e.getDeleteFlg());
		return ret;
	}

	public ShopEntity findByShopId(int shopId) {
		// For shopId 42 with soft delete on, the selection becomes "shop_id = 42 AND delete_flg =
		// 0".
		String sel = COLUMN_SHOP_ID + " = " + shopId;
		sel += " AND " + getWhereDeleteFlag();
		Cursor c = db.query(
				getTableName(), 
				getColumns(), 
				sel, 
				null, 
				null, 
				null, 
				null);
		try {
			ShopEntity e = null;
			// Only the first matching row is mapped; with no match the method returns null.
			if (c.moveToNext()) {
				e = cursorToEntity(c);
			}
			return e;
		} finally {
			// Closing in finally frees the cursor even when cursorToEntity throws.
			c.close();
		}
	}
	
	/**
	 * 最新の更新日付を持つ店舗情報を検索する。
	 * 
	 * @return 最新の更新日付を持つ店舗情報
	 */
	public ShopEntity findByLatestUpdate() {
		String where = getWhereDeleteFlag();
		// Sorting update_datetime descending with limit "1" picks the latest row, because
		// yyyy-MM-dd HH:mm:ss text sorts in time order; SQLite puts NULL update times last.
		Cursor c = db.query(
				getTableName(), 
				getColumns(), 
				where, 
				null, 
				null, 
				null, 
				COLUMN_UPDATE_DATETIME + " DESC",
				"1");
		try {
			ShopEntity e = null;
			if (c.moveToNext()) {
				e = cursorToEntity(c);
			}
			return e;
		} finally {
			c.close();
		}
	}
}
