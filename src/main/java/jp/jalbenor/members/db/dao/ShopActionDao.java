/*
 * Stores and looks up per-shop action settings in the shop action table; each row holds a shop id,
 * control id, action id and control value. It plugs into the BaseDao superclass through the table,
 * column, key and filter hooks. Rows are soft-deleted: while softDelete is true, each finder
 * appends delete_flg = 0. Finders build a where clause, take only the first result row and close
 * the cursor in finally. deleteByShopActionId instead removes rows outright, and the mapping
 * methods convert entities to ContentValues and cursor rows back.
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
import jp.jalbenor.members.db.entity.ShopActionEntity;

public class ShopActionDao extends BaseDao<ShopActionEntity> {

    private SQLiteDatabase db;

    public ShopActionDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION;

    public static final String COLUMN_ID = "rowid";

    public static final String COLUMN_SHOP_ACTION_ID = "shop_action_id";

    public static final String COLUMN_SHOP_ID = "shop_id";

    public static final String COLUMN_CONTROL_ID = "control_id";

    public static final String COLUMN_ACTION_ID = "action_id";

    public static final String COLUMN_CONTROL_VAL = "control_val";

    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";

    public static final String COLUMN_DELETE_FLG = "delete_flg";

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_SHOP_ACTION_ID, COLUMN_SHOP_ID, COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID, COLUMN_CONTROL_VAL,
            COLUMN_UPDATE_DATETIME, COLUMN_DELETE_DATETIME, COLUMN_DELETE_FLG};

    /**
     * Instance state that defaults to true; toggling it changes the filter for every later finder
     * call on this object.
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

    @Override
    String getPrimaryKey() {
        return COLUMN_ID;
    }

    @Override
    String getWhereDeleteFlag() {
        // Returns a fragment that finders join with AND, for example shop_id = 5 AND delete_flg =
        // 0. The "1 = 1" branch keeps that join valid when flagged rows should also be returned.
        if(softDelete) {
            return COLUMN_DELETE_FLG + " = 0";
        } else {
            return "1 = 1";
        }
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public ShopActionEntity findByShopActionId(int shopActionId) {
        // Shop action id 9 with softDelete on gives shop_action_id = 9 AND delete_flg = 0; no live
        // match returns null.
        String whereCluase = COLUMN_SHOP_ACTION_ID + " = " + shopActionId;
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

    public ShopActionEntity findByShopId(int shopId) {
        // If several live rows share the shop id, only the first one the query yields is returned,
        // in no fixed order; none gives null.
        String whereCluase = COLUMN_SHOP_ID + " = " + shopId;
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

    public ShopActionEntity findByLatestUpdate() {
        String whereCluase = getWhereDeleteFlag();
        // Zero-padded year-to-second text sorts chronologically, so descending order with limit
        // "1" picks the most recently updated live row, or null if there is none.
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

    public int deleteByShopActionId(int shopActionId) {
        // Removes matching rows physically, whatever the softDelete setting. It returns the row
        // count SQLiteDatabase.delete reports, which is 0 when no row has that id.
        return db.delete(getTableName(), COLUMN_SHOP_ACTION_ID + " = " + shopActionId, null);
    }

    @Override
    ContentValues entityToContentValues(ShopActionEntity entity) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_SHOP_ACTION_ID, entity.getShopActionId());
        values.put(COLUMN_SHOP_ID, entity.getShopId());
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_CONTROL_VAL, entity.getControlVal());
        // Unlike the delete time, the update time is written with no null check. A null delete
        // time is simply left out of the values.
        values.put(COLUMN_UPDATE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()).toString());
        if(entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()).toString());
        }
        // The flag is stored as given; cursorToEntity treats only a stored 1 as true.
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());

        return values;
    }

    @Override
    ShopActionEntity cursorToEntity(Cursor cursor) {
        try {
            // Parses timestamps in the same field order they were written in. Text that does not
            // match throws ParseException, which is rethrown as a RuntimeException.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ShopActionEntity entity = new ShopActionEntity();

            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));

            // The id, control and value columns are all read unconditionally with getInt, unlike
            // the optional ids in the notification history table.
            entity.setShopActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ACTION_ID)));
            entity.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setControlVal(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_VAL)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            entity.setDeleteFlg((cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1));

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
