/*
 * Maps event rows, each an event id, an optional display period and a flag, between the event
 * table and EventEntity objects through the BaseDao superclass hooks. The table has no delete
 * flag, so the filter hook matches every row. findByEventId queries by event id and returns the
 * first matching row or null. The two mapping methods store the period dates as day-only text and
 * parse them back with the same pattern.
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
import jp.jalbenor.members.db.entity.EventEntity;

public class EventDao extends BaseDao<EventEntity> {

    private SQLiteDatabase db;

    public EventDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_EVENT;

    public static final String COLUMN_ID = "rowid";

    public static final String COLUMN_EVENT_ID = "event_id";

    public static final String COLUMN_PERIOD_START = "period_start";

    public static final String COLUMN_PERIOD_END = "period_end";

    public static final String COLUMN_MYPAGE_NON_DISP_FLG = "mypage_non_disp_flg";

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_EVENT_ID,
            COLUMN_PERIOD_START, COLUMN_PERIOD_END, COLUMN_MYPAGE_NON_DISP_FLG};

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
        // Always true, since there is no delete flag; findByEventId does not append it.
        return "1 = 1";
    }

    public EventEntity findByEventId(int eventId) {
        // For event id 7, the where clause is event_id = 7.
        String whereCluase = COLUMN_EVENT_ID + " = " + eventId;
        Cursor cursor = db.query(getTableName(), getColumns(),  whereCluase, null, null, null, null);
        try {
            // Returns null when nothing matches. The cursor is closed in finally on every path,
            // including when mapping throws.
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
    ContentValues entityToContentValues(EventEntity entity) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_EVENT_ID, entity.getEventId());
        // Only the calendar date is written, so any time of day on the Date is dropped. A null
        // start or end leaves that column out of the values.
        if(entity.getPeriodStart() != null) {
            values.put(COLUMN_PERIOD_START, DateFormat.format("yyyy-MM-dd", entity.getPeriodStart()).toString());
        }
        if(entity.getPeriodEnd() != null) {
            values.put(COLUMN_PERIOD_END, DateFormat.format("yyyy-MM-dd", entity.getPeriodEnd()).toString());
        }
        values.put(COLUMN_MYPAGE_NON_DISP_FLG, entity.getMypageNonDispFlg());

        return values;
    }

    @Override
    EventEntity cursorToEntity(Cursor cursor) {
        try {
            // Parses day-only text, so each period date comes back as the start of that day in the
            // default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            EventEntity entity = new EventEntity();

            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setEventId(cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_ID)));
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_START)))) {
                entity.setPeriodStart(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_START))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_END)))) {
                entity.setPeriodEnd(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_END))));
            }
            // The flag reads as true only when the stored integer is exactly 1.
            entity.setMypageNonDispFlg((cursor.getInt(cursor.getColumnIndex(COLUMN_MYPAGE_NON_DISP_FLG)) == 1));

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
