/*
 * Records notifications linked to a beacon or a shop and maps each row to a
 * BeaconNotificationHisEntity, giving BaseDao the table name, rowid key, columns, delete-flag
 * filter and conversions its generic save, find and delete methods need. Its finders return a
 * record by notification id, or the newest one overall, per beacon or per shop, ranked by
 * notification_datetime. The notification, beacon and shop ids are nullable and are written and
 * read only when present, while control, action and member ids are always written. The
 * per-instance softDelete flag, on by default, adds delete_flg = 0 to every finder.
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
import jp.jalbenor.members.db.entity.BeaconNotificationHisEntity;

/**
 * This class's methods will not be closing database.
 */
public class BeaconNotificationHisDao extends BaseDao<BeaconNotificationHisEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;

    /**
     * SQLite's implicit row id; selected for reading but never put, so inserts get a fresh one.
     */
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BEACON_NOTIFICATION_ID = "beacon_notification_id";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_SHOP_ID = "shop_id";
    public static final String COLUMN_CONTROL_ID = "control_id";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_MEMBER_ID = "member_id";
    public static final String COLUMN_NOTIFICATION_DATETIME = "notification_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_BEACON_NOTIFICATION_ID,
            COLUMN_BEACON_ID,
            COLUMN_SHOP_ID,
            COLUMN_CONTROL_ID,
            COLUMN_ACTION_ID,
            COLUMN_MEMBER_ID,
            COLUMN_NOTIFICATION_DATETIME,
            COLUMN_DELETE_DATETIME,
            COLUMN_DELETE_FLG
    };

    /**
     * Starts true; while set, rows whose delete_flg is not 0 are invisible to every finder here
     * and in BaseDao.
     */
    private boolean softDelete = true;
    private SQLiteDatabase db;

    public BeaconNotificationHisDao(SQLiteDatabase db) {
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
        String whereClause;
        if(softDelete) {
            whereClause = COLUMN_DELETE_FLG + " = 0";
        } else {
            // An always-true clause, so the " AND " joins in the finders stay valid when nothing
            // is filtered.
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

    public BeaconNotificationHisEntity findByBeaconNotificationId(int beaconNotificationId) {
        String whereClause = COLUMN_BEACON_NOTIFICATION_ID + " = " + beaconNotificationId;
        whereClause += " AND " + getWhereDeleteFlag();
        // No ordering is given, so with several live rows for this id the first SQLite returns
        // wins.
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

    public BeaconNotificationHisEntity findByLatestUpdate() {
        String whereClause = getWhereDeleteFlag();
        // notification_datetime is zero-padded text, so descending string order matches time order
        // and the "1" limit keeps only the newest live record.
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, "notification_datetime DESC", "1");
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

    public BeaconNotificationHisEntity findByBeaconIdOfLatestUpdate(int beaconId) {
        // For beacon 4 this reads "beacon_id = 4 AND delete_flg = 0", ordered newest notification
        // first with limit "1"; rows whose beacon_id is NULL never match.
        String whereClause = COLUMN_BEACON_ID + " = " + beaconId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, "notification_datetime DESC", "1");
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

    public BeaconNotificationHisEntity findByShopIdOfLatestUpdate(int shopId) {
        // Same shape keyed on shop_id, e.g. "shop_id = 12 AND delete_flg = 0"; null if the shop
        // has no live record.
        String whereClause = COLUMN_SHOP_ID + " = " + shopId;
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, "notification_datetime DESC", "1");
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

    @Override
    ContentValues entityToContentValues(BeaconNotificationHisEntity entity) {
        ContentValues values = new ContentValues();
        // Null ids are left out: an insert then gets the column's default and an update keeps the
        // stored id, so these columns cannot be cleared through save.
        if(entity.getBeaconNotificationId() != null) {
            values.put(COLUMN_BEACON_NOTIFICATION_ID, entity.getBeaconNotificationId());
        }
        if(entity.getBeaconId() != null) {
            values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        }
        if(entity.getShopId() != null) {
            values.put(COLUMN_SHOP_ID, entity.getShopId());
        }
        // These three are put with no null check.
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_MEMBER_ID, entity.getMemberId());
        // Notification time is written without a null check. "kk" gives hours 00-23 in Android's
        // DateFormat, as the "HH" used when parsing.
        values.put(COLUMN_NOTIFICATION_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getNotificationDatetime()));
        if(entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
        }
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());
        return values;
    }

    @Override
    BeaconNotificationHisEntity cursorToEntity(Cursor cursor) {
        try {
            // A new formatter per call; stored text carries whole seconds only, so milliseconds
            // are lost on a round trip.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconNotificationHisEntity entity = new BeaconNotificationHisEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            // Each nullable id is set only when its text is non-empty, so an absent id leaves the
            // entity field unset rather than getting the value getInt returns.
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BEACON_NOTIFICATION_ID)))) {
                entity.setBeaconNotificationId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_NOTIFICATION_ID)));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BEACON_ID)))) {
                entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_SHOP_ID)))) {
                entity.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
            }
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setMemberId(cursor.getInt(cursor.getColumnIndex(COLUMN_MEMBER_ID)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATETIME)))) {
                entity.setNotificationDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATETIME))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // Deleted means a stored 1 exactly; anything else reads as false.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
            return entity;
        } catch (ParseException e) {
            // A malformed stored date makes the enclosing finder throw unchecked; its finally
            // still closes the cursor.
            throw new RuntimeException(e);
        }
    }

    @Override
    String getPrimaryKey() {
        // BaseDao turns this into "rowid = <id>" for update, findById and delete.
        return COLUMN_ID;
    }
}
