package jp.jalbenor.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.jalbenor.members.db.entity.BaseEntity;

/**
 * Generic DAO over one SQLite table whose rows map to a BaseEntity subclass. Subclasses supply the
 * table, key, columns, soft-delete filter and the row/entity mapping. The database is never opened
 * or closed here.
 */
public abstract class BaseDao<T extends BaseEntity> {
    /**
     * insert data to database. Excepting primary key field
     *
     * @param entity
     * @return rowid Inserted row's ID. -1 is failed.
     */
    public long insert(T entity) {
        ContentValues values = entityToContentValues(entity);
        long rowId = getDb().insert(getTableName(), null, values);
        return rowId;
    }

    /**
     * update
     *
     * @param entity
     * @return int the number of rows affected
     */
    public int update(T entity) {
        ContentValues values = entityToContentValues(entity);
        // The row id is concatenated into the SQL rather than bound. If it matches no row, zero
        // rows are updated and nothing is inserted.
        String whereClause = getPrimaryKey() + " = " + entity.getRowId();
        int rows = getDb().update(getTableName(), values, whereClause, null);
        return rows;
    }

    /**
     *
     * @param entity
     * @return insert or update result. it is same as the insert or update result.
     */
    public long save(T entity) {
        long result = 0L;
        // The entity's new-record state alone picks insert or update. The result is either a row
        // id (-1 on failure) or an affected-row count, so callers must know which branch ran.
        if(entity.isNewRecord()) {
            result = insert(entity);
        } else {
            result = update(entity);
        }
        return result;
    };

    /**
     * Each entity is saved separately with no transaction, so a failure partway leaves the earlier
     * rows written. Results are discarded.
     */
    public void saveAll(List<T> list) {
        for(T entity: list) {
            save(entity);
        }
    }


    /**
     * @return List<T> extends BaseEntity
     */
    public List<T> findAll() {
        String whereDeleteFlg = getWhereDeleteFlag();
        List<T> list = new ArrayList<T>();
        // Rows are filtered by the subclass's delete-flag clause and ordered by primary key.
        Cursor c = getDb().query(getTableName(), getColumns(), whereDeleteFlg, null, null, null, getPrimaryKey());
        try {
            while(c.moveToNext()) {
                T entity = cursorToEntity(c);
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     *
     * @param id
     * @return T extends BaseEntity
     */
    public T findById(int id) {
        String whereClause = getPrimaryKey() + " = " + id;
        // The delete-flag clause is ANDed in, so a soft-deleted row is returned as null while soft
        // delete is on.
        whereClause += " AND " + getWhereDeleteFlag();
        Cursor c = getDb().query(getTableName(), getColumns(), whereClause, null, null, null, null);
        try {
            // Only the first matching row is read. The cursor is closed in finally on both the
            // found and not-found paths.
            if (c.moveToNext()) {
                return cursorToEntity(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     *
     * @param id
     * @return int the number of rows affected
     */
    public int delete(int id) {
        String whereClause = getPrimaryKey() + " = " + id;
        // This is a physical delete with no delete-flag check, unlike the finders.
        int rows = getDb().delete(getTableName(), whereClause, null);
        return rows;
    }

    /**
     * Deletes all rows on table.
     *
     * @return int the number of rows affected
     */
    public int deleteAll() {
        // A null where clause removes every row, including soft-deleted ones.
        int rows = getDb().delete(getTableName(), null, null);
        return rows;
    }

    /**
     * @return String Table name
     */
    abstract String getTableName();

    /**
     * @return Primary key name. Typically used on conjunction with ROWID alias.
     */
    abstract String getPrimaryKey();

    /**
     * @return SQLiteDatabase
     */
    abstract SQLiteDatabase getDb();

    /**
     * @return String array for query columns
     */
    abstract String[] getColumns();

    /**
     * @return String where clause for select where DELETE_FLG=0
     */
    abstract String getWhereDeleteFlag();
    /**
     * @param cursor
     * @return T extends BaseEntity
     */
    abstract T cursorToEntity(Cursor cursor);

    /**
     *
     * @param entity
     * @return ContentValues
     */
    abstract ContentValues entityToContentValues(T entity);

}
