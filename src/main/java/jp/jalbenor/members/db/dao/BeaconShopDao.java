/*
 * Reads and writes beacon-to-shop link rows in the beacon shop table through the BaseDao
 * superclass hooks for table, columns, key and filter. Rows are soft-deleted: while softDelete is
 * on, each finder here appends delete_flg = 0 so flagged rows stay hidden, and turning it off
 * exposes them. Each finder builds a where clause and runs one query. It maps at most the first
 * row with cursorToEntity and closes the cursor in a finally block. entityToContentValues is the
 * reverse mapping for writes.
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
import jp.jalbenor.members.db.entity.BeaconShopEntity;

public class BeaconShopDao extends BaseDao<BeaconShopEntity> {

    private SQLiteDatabase db;

    public BeaconShopDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP;

    public static final String COLUMN_ID = "rowid";

    public static final String COLUMN_BEACON_SHOP_ID = "beacon_shop_id";

    public static final String COLUMN_BEACON_ID = "beacon_id";

    public static final String COLUMN_SHOP_ID = "shop_id";

    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";

    public static final String COLUMN_DELETE_FLG = "delete_flg";

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_BEACON_SHOP_ID, COLUMN_BEACON_ID, COLUMN_SHOP_ID,
                                            COLUMN_UPDATE_DATETIME, COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG};

    /**
     * Defaults to true and is plain instance state, so a change through setSoftDelete affects
     * every later query on this DAO object.
     */
    private boolean softDelete = true;

    String getTableName() {
        return TABLE_NAME;
    }

    String[] getColumns() {
        return COLUMNS;
    }

    SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Returns a fragment meant to be joined with AND. "1 = 1" is a no-op condition, so the same
     * join still forms valid SQL when the filter is off.
     */
    String getWhereDeleteFlag() {
        if(softDelete) {
            return COLUMN_DELETE_FLG + " = 0";
        } else {
            return "1 = 1";
        }
    }

    @Override
    String getPrimaryKey() {
        return COLUMN_ID;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public BeaconShopEntity findByBeaconShopId(int beaconShopId) {
        // The int id is concatenated into the SQL. For example, 42 with softDelete on gives
        // beacon_shop_id = 42 AND delete_flg = 0.
        String whereCluase = COLUMN_BEACON_SHOP_ID + " = " + beaconShopId;
        whereCluase = whereCluase + " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(getTableName(), getColumns(),  whereCluase, null, null, null, null);
        try {
            // No match returns null; with several matches, only the first row the query yields is
            // returned.
            if(!cursor.moveToNext()) {
                return null;
            } else {
                return cursorToEntity(cursor);
            }
        } finally {
            // Closing in finally releases the cursor on both return paths and when cursorToEntity
            // throws.
            cursor.close();
        }
    }

    /**
     * Same pattern as findByBeaconShopId but keyed on beacon id. If several live rows share the
     * beacon id, the query does not fix which one comes back.
     */
    public BeaconShopEntity findByBeaconId(int beaconId) {
        String whereCluase = COLUMN_BEACON_ID + " = " + beaconId;
        whereCluase = whereCluase + " AND " + getWhereDeleteFlag();
        Cursor cursor = db.query(getTableName(), getColumns(),  whereCluase, null, null, null, null);
        try {
            if(!cursor.moveToNext()) {
                return null;
            } else {
                return cursorToEntity(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    public BeaconShopEntity findByLatestUpdate() {
        String whereCluase = getWhereDeleteFlag();
        // Descending order on the text timestamps is chronological because the stored form is
        // zero-padded from year down to second. The limit of "1" keeps only the newest row; an
        // empty or fully flagged table yields null.
        Cursor cursor = db.query(getTableName(), getColumns(),  whereCluase, null, null, null,
                COLUMN_UPDATE_DATETIME + " DESC", "1");
        try {
            if(!cursor.moveToNext()) {
                return null;
            } else {
                return cursorToEntity(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    ContentValues entityToContentValues(BeaconShopEntity entity) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_BEACON_SHOP_ID, entity.getBeaconShopId());
        values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        values.put(COLUMN_SHOP_ID, entity.getShopId());
        // Unlike the delete time below, the update time is formatted with no null check.
        values.put(COLUMN_UPDATE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()).toString());
        // A null delete time is left out of the values rather than written as null.
        if(entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()).toString());
        }
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());

        return values;
    }

    @Override
    BeaconShopEntity cursorToEntity(Cursor cursor) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconShopEntity entity = new BeaconShopEntity();

            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setBeaconShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_SHOP_ID)));
            entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // The flag reads back as true only when the stored integer is exactly 1; any other
            // value gives false.
            entity.setDeleteFlg((cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1));

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
