/*
 * Maps rows of the beacon action table to BeaconActionEntity objects and back, supplying the table
 * name, rowid key, column list, delete-flag filter and the two conversions that BaseDao's generic
 * insert, update, save, find and delete methods call back into. Its own finders build where
 * clauses by hand and append the same filter. Besides the database handle passed in by the caller,
 * the only mutable state is the softDelete flag, which decides for every finder whether rows
 * flagged deleted are hidden. Deletes here remove rows outright whatever that flag says.
 */
package jp.jalbenor.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.jalbenor.members.CommonUtilities;
import jp.jalbenor.members.db.DatabaseOpenHelper;
import jp.jalbenor.members.db.entity.BeaconActionEntity;

/**
 * This class's methods will not be closing database.
 */
public class BeaconActionDao extends BaseDao<BeaconActionEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION;

    /**
     * SQLite's implicit row id: it is selected so cursorToEntity can read it, but
     * entityToContentValues never writes it, so inserts let SQLite assign it and updates match on
     * it.
     */
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BEACON_ACTION_ID = "beacon_action_id";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_CONTROL_VAL = "control_val";
    public static final String COLUMN_PURCHASE_ITEM_CD = "purchase_item_cd";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    /**
     * Every query here and in BaseDao selects these names, and cursorToEntity looks each one up by
     * name, so a column dropped from this list makes its getColumnIndex return -1.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_BEACON_ACTION_ID,
            COLUMN_BEACON_ID,
            COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID,
            COLUMN_CONTROL_VAL,
            COLUMN_PURCHASE_ITEM_CD,
            COLUMN_UPDATE_DATETIME,
            COLUMN_DELETE_DATETIME,
            COLUMN_DELETE_FLG
    };

    /**
     * Starts true, so finders skip rows whose delete_flg is not 0 until setSoftDelete(false) is
     * called on this instance.
     */
    private boolean softDelete = true;
    private SQLiteDatabase db;

    public BeaconActionDao(SQLiteDatabase db) {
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
    String[] getColumns() {
        return COLUMNS;
    }

    @Override
    String getWhereDeleteFlag() {
        // The result is appended after " AND " or used alone, so the off case is the always-true
        // "1 = 1" rather than an empty string, giving valid clauses such as "beacon_action_id = 5
        // AND 1 = 1".
        String whereClause;
        if(softDelete) {
            whereClause = COLUMN_DELETE_FLG + " = 0";
        } else {
            whereClause = "1 = 1";
        }
        return whereClause;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public BeaconActionEntity findByBeaconActionId(int beaconActionId) {
        String whereClause = COLUMN_BEACON_ACTION_ID + " = " + beaconActionId;
        whereClause += " AND " + getWhereDeleteFlag();
        // No ORDER BY is given, so when several live rows share the id, which one comes back first
        // is up to SQLite.
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);
        try {
            if(c.moveToNext()) {
                return cursorToEntity(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    public List<BeaconActionEntity> findByBeaconActionId(List<Integer> beaconActionIds) {
        // Builds a comma list of the ids, e.g. [3, 7, 9] gives the clause "beacon_action_id
        // IN(3,7,9) AND delete_flg = 0"; rows come back in rowid order, not list order, and ids
        // with no live row are simply absent from the result.
        StringBuilder beaconActionIdStr = new StringBuilder();
        for (Integer beaconActionId : beaconActionIds) {
            if(beaconActionIdStr.length() > 0) {
                beaconActionIdStr.append(",");
            }
            beaconActionIdStr.append(Integer.toString(beaconActionId));
        }
        List<BeaconActionEntity> list = new ArrayList<BeaconActionEntity>();
        String whereClause = COLUMN_BEACON_ACTION_ID + " IN(" + beaconActionIdStr.toString() + ")";
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, COLUMN_ID);
        try {
            while (c.moveToNext()) {
                BeaconActionEntity entity = cursorToEntity(c);
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public BeaconActionEntity findByBeaconId(int beaconId) {
        String whereClause = COLUMN_BEACON_ID + " = " + beaconId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);
        try {
            if(c.moveToNext()) {
                return cursorToEntity(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    public BeaconActionEntity findByLatestUpdate() {
        String whereClause = getWhereDeleteFlag();
        // update_datetime is zero-padded text, so descending string order is newest first, since
        // hour 10 is written "10" and sorts after "09"; the "1" limit reads just that row.
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, "update_datetime DESC", "1");
        try {
            if(c.moveToNext()) {
                return cursorToEntity(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Physically removes the rows and ignores softDelete; returns how many went, 0 when no row has
     * the id.
     */
    public int deleteByBeaconActionId(int beaconActionId) {
        String whereClause = COLUMN_BEACON_ACTION_ID + " = " + beaconActionId;
        int rows = db.delete(TABLE_NAME, whereClause, null);
        return rows;
    }

    @Override
    ContentValues entityToContentValues(BeaconActionEntity entity) {
        // The rowid is never put, so the same values serve insert and update.
        ContentValues values = new ContentValues();
        values.put(COLUMN_BEACON_ACTION_ID, entity.getBeaconActionId());
        values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_CONTROL_VAL, entity.getControlVal());
        // A null item code is left out, so an insert leaves the column to its default and an
        // update keeps the stored value.
        if(entity.getPurchaseItemCd() != null) {
            values.put(COLUMN_PURCHASE_ITEM_CD, entity.getPurchaseItemCd());
        }
        // Update time is always written; no null check is made before formatting. Android's
        // DateFormat writes "kk" as hour 00-23, the "HH" that cursorToEntity parses with.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
        if(entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
        }
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());
        return values;
    }

    @Override
    BeaconActionEntity cursorToEntity(Cursor cursor) {
        try {
            // A fresh formatter per call means none is shared between threads; the stored text has
            // no milliseconds, so dates survive a round trip only to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconActionEntity entity = new BeaconActionEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setBeaconActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ACTION_ID)));
            entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setControlVal(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_VAL)));
            // The text is checked first so an empty column leaves the entity field unset instead
            // of taking whatever getInt returns for it.
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_ITEM_CD)))) {
                entity.setPurchaseItemCd(cursor.getInt(cursor.getColumnIndex(COLUMN_PURCHASE_ITEM_CD)));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // Only a stored 1 reads as deleted; 0 or any other number gives false.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
            return entity;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    String getPrimaryKey() {
        // BaseDao builds "rowid = <id>" from this for update, findById and delete.
        return COLUMN_ID;
    }
}
