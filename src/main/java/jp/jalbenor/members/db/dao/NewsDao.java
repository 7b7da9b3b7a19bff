/*
 * Maps news rows, each a news id plus an optional validity period, between the news table and
 * NewsEntity objects through the BaseDao superclass hooks. The table has no soft-delete column, so
 * its filter hook matches every row. findByNewsId returns the first row for an id or null. The two
 * mapping methods convert the period dates to and from day-only text.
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
import jp.jalbenor.members.db.entity.NewsEntity;

public class NewsDao extends BaseDao<NewsEntity> {

    private SQLiteDatabase db;

    public NewsDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static final String TABLE_NAME = DatabaseOpenHelper.TABLE_NAME_NEWS;

    public static final String COLUMN_ID = "rowid";

    public static final String COLUMN_NEWS_ID = "news_id";

    public static final String COLUMN_PERIOD_START = "period_start";

    public static final String COLUMN_PERIOD_END = "period_end";

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_NEWS_ID, COLUMN_PERIOD_START, COLUMN_PERIOD_END};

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
        // Always true: every news row counts as live, and findByNewsId does not append this
        // filter.
        return "1 = 1";
    }

    public NewsEntity findByNewsId(int newsId) {
        // News id 12 gives the where clause news_id = 12.
        String whereCluase = COLUMN_NEWS_ID + " = " + newsId;
        Cursor cursor = db.query(getTableName(), getColumns(),  whereCluase, null, null, null, null);
        try {
            // A missing id gives null; if the id is duplicated, only the first row found is
            // returned.
            if(!cursor.moveToNext()) {
                return null;
            } else {
                return cursorToEntity(cursor);
            }
        } finally {
            // Closed in finally, so the cursor is released even if mapping the row throws.
            cursor.close();
        }
    }

    @Override
    ContentValues entityToContentValues(NewsEntity entity) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_NEWS_ID, entity.getNewsId());
        // Start and end are optional: null leaves the column out. Otherwise only year-month-day is
        // stored, and the time of day is lost.
        if(entity.getPeriodStart() != null) {
            values.put(COLUMN_PERIOD_START, DateFormat.format("yyyy-MM-dd", entity.getPeriodStart()).toString());
        }
        if(entity.getPeriodEnd() != null) {
            values.put(COLUMN_PERIOD_END, DateFormat.format("yyyy-MM-dd", entity.getPeriodEnd()).toString());
        }

        return values;
    }

    @Override
    NewsEntity cursorToEntity(Cursor cursor) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            NewsEntity entity = new NewsEntity();

            entity.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            entity.setNewsId(cursor.getInt(cursor.getColumnIndex(COLUMN_NEWS_ID)));
            // A null or empty column keeps the period unset. Non-empty text not in year-month-day
            // form throws ParseException, which is rethrown below as a RuntimeException.
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_START)))) {
                entity.setPeriodStart(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_START))));
            }
            if(!CommonUtilities.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_END)))) {
                entity.setPeriodEnd(fmt.parse(cursor.getString(cursor.getColumnIndex(COLUMN_PERIOD_END))));
            }

            return entity;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
