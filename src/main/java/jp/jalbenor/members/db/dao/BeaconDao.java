/*
 * Stores beacon rows, a UUID text plus two integer values and timestamps, and converts them to
 * BeaconEntity and back, supplying the table name, rowid key, column list, delete-flag filter and
 * conversions that BaseDao's generic save, find and delete methods call. Its own finders look a
 * beacon up by beacon id, by newest update time, or by the UUID with its major and minor values,
 * each adding the same delete-flag filter. The softDelete flag, on by default, decides per
 * instance whether rows flagged deleted are hidden.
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
import jp.jalbenor.members.db.entity.BeaconEntity;

/**
 * This class's methods will not be closing database.
 */
public class BeaconDao extends BaseDao<BeaconEntity> {

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_BEACON;

    /**
     * Implicit SQLite row id: read by cursorToEntity but never written, so SQLite assigns it on
     * insert.
     */
    public static final String COLUMN_ID = "rowid";
    public static final String COLUMN_BEACON_ID = "beacon_id";
    public static final String COLUMN_PROXIMITY_UUID = "proximity_uuid";
    public static final String COLUMN_MAJOR_VAL = "major_val";
    public static final String COLUMN_MINOR_VAL = "minor_val";
    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";
    public static final String COLUMN_DELETE_DATETIME = "delete_datetime";
    public static final String COLUMN_DELETE_FLG = "delete_flg";

    /**
     * Shared by every query; cursorToEntity finds each column by name in this projection.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_BEACON_ID,
            COLUMN_PROXIMITY_UUID,
            COLUMN_MAJOR_VAL,
            COLUMN_MINOR_VAL,
            COLUMN_UPDATE_DATETIME,
            COLUMN_DELETE_DATETIME,
            COLUMN_DELETE_FLG
    };

    /**
     * True by default, hiding rows with delete_flg other than 0 from all finders of this instance.
     */
    private boolean softDelete = true;
    private SQLiteDatabase db;

    public BeaconDao(SQLiteDatabase db) {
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
            // Kept as a true expression so callers can still join it with " AND ".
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

    public BeaconEntity findByBeaconId(int beaconId) {
        String whereClause = COLUMN_BEACON_ID + " = " + beaconId;
        whereClause += " AND " + getWhereDeleteFlag();
        // Without ordering, the first live match is returned if several rows carry this beacon id.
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

    public BeaconEntity findByLatestUpdate() {
        String whereClause = getWhereDeleteFlag();
        // The fixed-width date text sorts in time order, so descending order with limit "1" yields
        // the most recently updated live beacon.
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

    public BeaconEntity findByBeaconInformation(String proximityUUID, int majorVal, int minorVal) {
        // For ("abc", 1, 2) with softDelete on this gives "proximity_uuid = ? AND major_val = 1
        // AND minor_val = 2 AND delete_flg = 0", with "abc" bound to the placeholder and compared
        // as exact text.
        String whereClause = COLUMN_PROXIMITY_UUID + " = ?" + " AND "
                + COLUMN_MAJOR_VAL + " = " + majorVal + " AND "
                + COLUMN_MINOR_VAL + " = " + minorVal;

        whereClause += " AND " + getWhereDeleteFlag();
        // the UUID is bound as an argument; null is matched as the text "null"
        String[] whereArgs = {String.valueOf(proximityUUID)};
        Cursor c = db.query(TABLE_NAME, COLUMNS, whereClause, whereArgs, null, null, null);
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
    ContentValues entityToContentValues(BeaconEntity entity) {
        // rowid is left out so these values suit both insert and update.
        ContentValues values = new ContentValues();
        values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        // Unlike the delete time, a null UUID is still put, storing SQL NULL and clearing the
        // column on update.
        values.put(COLUMN_PROXIMITY_UUID, entity.getProximityUUID());
        values.put(COLUMN_MAJOR_VAL, entity.getMajorVal());
        values.put(COLUMN_MINOR_VAL, entity.getMinorVal());
        // Update time is written without a null check. Its "kk" gives 00-23 in Android's
        // DateFormat, the "HH" it is read back with. A null delete time is omitted, so an update leaves the stored value in
        // place.
        values.put(COLUMN_UPDATE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()));
        if(entity.getDeleteDatetime() != null) {
            values.put(COLUMN_DELETE_DATETIME, (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDeleteDatetime()));
        }
        values.put(COLUMN_DELETE_FLG, entity.getDeleteFlg());
        return values;
    }

    @Override
    BeaconEntity cursorToEntity(Cursor cursor) {
        try {
            // Created per call; parsing drops nothing, but the written text already holds only
            // whole seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconEntity entity = new BeaconEntity();
            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            entity.setProximityUUID(cursor.getString(cursor.getColumnIndex(COLUMN_PROXIMITY_UUID)));
            entity.setMajorVal(cursor.getInt(cursor.getColumnIndex(COLUMN_MAJOR_VAL)));
            entity.setMinorVal(cursor.getInt(cursor.getColumnIndex(COLUMN_MINOR_VAL)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME)))) {
                entity.setDeleteDatetime(sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_DELETE_DATETIME))));
            }
            // The flag is true only for a stored 1.
            entity.setDeleteFlg(cursor.getInt(cursor.getColumnIndex(COLUMN_DELETE_FLG)) == 1);
            return entity;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    String getPrimaryKey() {
        // Used by BaseDao's update, findById and delete as "rowid = <id>".
        return COLUMN_ID;
    }
}
