/*
 * Maps rows of the beacon notification history table to and from entity objects through the
 * BaseDao superclass hooks. Those hooks supply the table name, the column list, SQLite's rowid as
 * key and a filter that matches every row, because the table has no delete flag.
 * entityToContentValues turns an entity into ContentValues with the update time as text.
 * cursorToEntity turns the current cursor row back into an entity by parsing that text.
 */
package jp.jalbenor.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jp.jalbenor.members.CommonUtilities;
import jp.jalbenor.members.db.entity.BeaconNotificationHisTransFilEntity;

public class BeaconNotificationHisTransFilDao extends BaseDao<BeaconNotificationHisTransFilEntity> {

    /**
     * Connection passed to the constructor and returned by getDb; this class neither opens nor
     * closes it.
     */
    private SQLiteDatabase db;

    public BeaconNotificationHisTransFilDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * rowid is SQLite's built-in row key, so the schema needs no declared column for it; it is
     * read into the entity but entityToContentValues never writes it.
     */
    public static final String COLUMN_ID = "rowid";

    public static final String COLUMN_BEACON_ID = "beacon_id";

    public static final String COLUMN_SHOP_ID = "shop_id";

    public static final String COLUMN_CONTROL_ID = "control_id";

    public static final String COLUMN_ACTION_ID = "action_id";

    public static final String COLUMN_MEMBER_ID = "member_id";

    public static final String COLUMN_UPDATE_DATETIME = "update_datetime";

    public static final String TABLE_NAME = "t_beacon_notification_his_trans_fil";

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_BEACON_ID, COLUMN_SHOP_ID, COLUMN_CONTROL_ID, COLUMN_ACTION_ID, COLUMN_MEMBER_ID, COLUMN_UPDATE_DATETIME};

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

    /**
     * Always true: with no delete flag in this table, every row counts as live.
     */
    @Override
    String getWhereDeleteFlag() {
        return "1 = 1";
    }

    @Override
    ContentValues entityToContentValues(BeaconNotificationHisTransFilEntity entity) {
        ContentValues values = new ContentValues();

        // Beacon and shop ids are optional: a null id leaves the column out of the values instead
        // of writing an explicit null.
        if(entity.getBeaconId() != null) {
            values.put(COLUMN_BEACON_ID, entity.getBeaconId());
        }
        if(entity.getShopId() != null) {
            values.put(COLUMN_SHOP_ID, entity.getShopId());
        }
        values.put(COLUMN_CONTROL_ID, entity.getControlId());
        values.put(COLUMN_ACTION_ID, entity.getActionId());
        values.put(COLUMN_MEMBER_ID, entity.getMemberId());
        // The update time is stored as text in year-month-day hour:minute:second order, the field
        // order cursorToEntity parses back.
        values.put(COLUMN_UPDATE_DATETIME, DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getUpdateDatetime()).toString());

        return values;
    }

    @Override
    BeaconNotificationHisTransFilEntity cursorToEntity(Cursor cursor) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();

            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));

            // A null or empty column leaves the id unset on the entity, which matches the optional
            // write in entityToContentValues.
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_BEACON_ID)))) {
                entity.setBeaconId(cursor.getInt(cursor.getColumnIndex(COLUMN_BEACON_ID)));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_SHOP_ID)))) {
                entity.setShopId(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOP_ID)));
            }
            entity.setControlId(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTROL_ID)));
            entity.setActionId(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION_ID)));
            entity.setMemberId(cursor.getInt(cursor.getColumnIndex(COLUMN_MEMBER_ID)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME)))) {
                entity.setUpdateDatetime(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_DATETIME))));
            }

            return entity;

        } catch (ParseException e) {
            // A stored time that does not match the pattern comes out as an unchecked exception,
            // so callers need no checked handling.
            throw new RuntimeException(e);
        }
    }

}
