/*
 * Copies master data from a JSONObject into the local SQLite database, one table after another in
 * the order of TABLE_COLUMNS. save() reads the array under each table key and cuts it into chunks
 * of at most COMMIT_ROW_SIZE objects with JSONArrayListIterator. It hands each chunk to the
 * matching save method. That method merges the JSON fields into the stored entity with the same
 * id, or into a new one, writes the chunk in one transaction through its DAO, and closes the
 * database. After all of a table's chunks are written, the optional OnSaved listener is called
 * once, so it has to be set before save() runs.
 */
package jp.jalbenor.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jp.jalbenor.members.CommonUtilities;
import jp.jalbenor.members.db.dao.BeaconActionDao;
import jp.jalbenor.members.db.dao.BeaconDao;
import jp.jalbenor.members.db.dao.BeaconNotificationHisDao;
import jp.jalbenor.members.db.dao.BeaconShopDao;
import jp.jalbenor.members.db.dao.EventDao;
import jp.jalbenor.members.db.dao.NewsDao;
import jp.jalbenor.members.db.dao.ShopActionDao;
import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.db.entity.BeaconActionEntity;
import jp.jalbenor.members.db.entity.BeaconEntity;
import jp.jalbenor.members.db.entity.BeaconNotificationHisEntity;
import jp.jalbenor.members.db.entity.BeaconShopEntity;
import jp.jalbenor.members.db.entity.EventEntity;
import jp.jalbenor.members.db.entity.NewsEntity;
import jp.jalbenor.members.db.entity.ShopActionEntity;
import jp.jalbenor.members.db.entity.ShopEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マスタデータのDBへの保存を行います。
 *
 */
public class MasterAdapter {
    /**
     * DB保存時にコミット単位毎に処理を区切るための定数値
     */
    private static final int COMMIT_ROW_SIZE = 1000;

    /**
     * Parses timestamp columns such as UPDATE_DATETIME. Text that does not match this pattern
     * makes parse throw ParseException, which the save methods wrap in IllegalStateException.
     */
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses the date-only PERIOD_START and PERIOD_END columns of news and events.
     */
    private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * DISABLE_FLG value, compared as a string, that marks a shop action or beacon action record
     * for deletion.
     */
    private static final String DISABLE_FLG_ON = "1";

    /**
     * Used only to obtain the DatabaseOpenHelper instance each time a chunk is written.
     */
    private Context context;
    /**
     * Source data; each key in TABLE_COLUMNS must map to an array of record objects.
     */
    private JSONObject json;
    /**
     * Null until setOnSavedListener is called; save() skips the callback while it is null.
     */
    private OnSaved listener;

    /**
     * Each name is both the JSON key read by save() and the value that save() compares by
     * reference to pick the save method.
     */
    private String T_TD_SHP_SHOP = "T_TD_SHP_SHOP";
    private String T_TD_SHP_SHOP_ACTION = "T_TD_SHP_SHOP_ACTION";
    private String T_TD_BCN_BEACON = "T_TD_BCN_BEACON";
    private String T_TD_BCN_BEACON_ACTION = "T_TD_BCN_BEACON_ACTION";
    private String T_TD_BCN_BEACON_SHOP = "T_TD_BCN_BEACON_SHOP";
    private String T_TT_BCN_BEACON_NOTIFICATION_HIS = "T_TT_BCN_BEACON_NOTIFICATION_HIS";
    private String T_TD_NWS_NEWS = "T_TD_NWS_NEWS";
    private String T_TD_EVT_EVENT = "T_TD_EVT_EVENT";

    /**
     * Fixes the processing order, which is also the order of the listener callbacks. save()
     * compares these entries with ==. That matches only because the array holds the very String
     * references of the fields above. A table name that is not one of those references would still
     * be read from the JSON, but it would match no branch.
     */
    private String[] TABLE_COLUMNS = {
        T_TD_SHP_SHOP,
        T_TD_SHP_SHOP_ACTION,
        T_TD_BCN_BEACON,
        T_TD_BCN_BEACON_ACTION,
        T_TD_BCN_BEACON_SHOP,
        T_TT_BCN_BEACON_NOTIFICATION_HIS,
        T_TD_NWS_NEWS,
        T_TD_EVT_EVENT
    };

    /**
     * 保存完了時のコールバックインターフェースです。
     */
    public interface OnSaved {
        /**
         * テーブルごとの保存完了時にcallbackされます。
         */
        void onSavedOnce();
    }
    /**
     * コンストラクタです。
     * @param context コンテキスト
     * @param json マスタ情報が入っているJSONObject
     */
    public MasterAdapter(Context context, JSONObject json) {
        // Keeps references only; nothing is read or written until save() is called.
        this.context = context;
        this.json = json;
    }

    /**
     * JSONObjectに格納されたデータをDBに保存します。
     *
     */
    public void save() {
        // Walks the tables in array order. An empty array produces no chunk and no database
        // access, but the listener is still called for that table. A missing key or a non-array
        // value makes getJSONArray throw, which stops the whole run with IllegalStateException.
        // Tables handled before that point stay saved, since each chunk commits on its own.
        for (String table : TABLE_COLUMNS) {
            try {
                JSONArray jsonArray = json.getJSONArray(table);
                // With COMMIT_ROW_SIZE of 1000, an array of 2500 records yields chunks of 1000,
                // 1000 and 500, each written in its own transaction.
                JSONArrayListIterator iter
                    = new JSONArrayListIterator(jsonArray, COMMIT_ROW_SIZE);
                while (iter.hasNext()) {
                    final List<JSONObject> records = iter.next();
                    if (table == T_TD_SHP_SHOP) {
                        saveShop(records);
                    } else if (table == T_TD_SHP_SHOP_ACTION) {
                        saveShopAction(records);
                    } else if (table == T_TD_BCN_BEACON) {
                        saveBeacon(records);
                    } else if (table == T_TD_BCN_BEACON_ACTION) {
                        saveBeaconAction(records);
                    } else if (table == T_TD_BCN_BEACON_SHOP) {
                        saveBeaconShop(records);
                    } else if (table == T_TT_BCN_BEACON_NOTIFICATION_HIS) {
                        saveBeaconNotificationHis(records);
                    } else if (table == T_TD_NWS_NEWS) {
                        saveNews(records);
                    } else if (table == T_TD_EVT_EVENT) {
                        saveEvent(records);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Called once per table after its last chunk, even when the table had no records. An
            // exception in any chunk skips the callback for that table and for all later ones.
            if (listener != null) {
                listener.onSavedOnce();
            }
        }
    }

    /**
     * Upserts shop rows by SHOP_ID. The stored entity is loaded first, so optional columns that
     * are absent or empty in the JSON keep their stored values, while a new entity keeps its
     * defaults. Records are only collected in the loop and written in one transaction at the end,
     * so a JSON or parse error in any record leaves the whole chunk unsaved. No DISABLE_FLG check
     * is made here; deletion is carried as DELETE_FLG on the row.
     */
    private void saveShop(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            ShopDao dao = new ShopDao(db);
            List<ShopEntity> entities = new ArrayList<ShopEntity>();
            for (JSONObject record : records) {
                ShopEntity entity = dao.findByShopId(record.getInt("SHOP_ID"));
                if (entity == null) {
                    entity = new ShopEntity();
                }
                entity.setShopId(record.getInt("SHOP_ID"));
                if (hasCol(record, "BRAND_IDS")) {
                    entity.setBrandIds(record.getString("BRAND_IDS"));
                }
                if (hasCol(record, "LATITUDE")) {
                    // Coordinates arrive as strings. A non-numeric value throws
                    // NumberFormatException, which is not wrapped like the JSON and parse errors.
                    entity.setLatitude(Double.valueOf(record.getString("LATITUDE")));
                }
                if (hasCol(record, "LONGITUDE")) {
                    entity.setLongitude(Double.valueOf(record.getString("LONGITUDE")));
                }
                // UPDATE_DATETIME is required: a missing key throws JSONException, which is turned
                // into IllegalStateException below.
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(record.getString("UPDATE_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                // Only the value 1 sets the flag; 0 or any other integer clears it.
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            // The transaction covers only saveAll; the lookups above ran outside it.
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closes the connection after every chunk, so the next chunk opens it again through
            // DatabaseOpenHelper.
            db.close();
        }
    }

    /**
     * Same upsert flow as saveShop, keyed by SHOP_ACTION_ID, except that records flagged by
     * DISABLE_FLG are deleted instead of stored. All integer columns here are required, and a
     * missing one aborts the chunk.
     */
    private void saveShopAction(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            ShopActionDao dao = new ShopActionDao(db);
            List<ShopActionEntity> entities = new ArrayList<ShopActionEntity>();
            for (JSONObject record : records) {
                // Deletes run at once, outside the transaction used for saveAll. They stay applied
                // even if a later record in the chunk fails to parse and nothing else of the chunk
                // is saved.
                if (!validRecord(record)) {
                    // 削除対象
                    dao.deleteByShopActionId(record.getInt("SHOP_ACTION_ID"));
                    continue;
                }
                ShopActionEntity entity = dao.findByShopActionId(
                    record.getInt("SHOP_ACTION_ID"));
                if (entity == null) {
                    entity = new ShopActionEntity();
                }
                entity.setShopActionId(record.getInt("SHOP_ACTION_ID"));
                entity.setShopId(record.getInt("SHOP_ID"));
                entity.setControlId(record.getInt("CONTROL_ID"));
                entity.setActionId(record.getInt("ACTION_ID"));
                entity.setControlVal(record.getInt("CONTROL_VAL"));
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(record.getString("UPDATE_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts beacons keyed by BEACON_ID. PROXIMITY_UUID, MAJOR_VAL and MINOR_VAL are all
     * required, and only DELETE_DATETIME is optional.
     */
    private void saveBeacon(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconDao dao = new BeaconDao(db);
            List<BeaconEntity> entities = new ArrayList<BeaconEntity>();
            for (JSONObject record : records) {
                BeaconEntity entity = dao.findByBeaconId(record.getInt("BEACON_ID"));
                if (entity == null) {
                    entity = new BeaconEntity();
                }
                entity.setBeaconId(record.getInt("BEACON_ID"));
                entity.setProximityUUID(record.getString("PROXIMITY_UUID"));
                entity.setMajorVal(record.getInt("MAJOR_VAL"));
                entity.setMinorVal(record.getInt("MINOR_VAL"));
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(record.getString("UPDATE_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Mirrors saveShopAction for beacon actions keyed by BEACON_ACTION_ID. Disabled records are
     * deleted, and PURCHASE_ITEM_CD is an extra optional column.
     */
    private void saveBeaconAction(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconActionDao dao = new BeaconActionDao(db);
            List<BeaconActionEntity> entities = new ArrayList<BeaconActionEntity>();
            for (JSONObject record : records) {
                if (!validRecord(record)) {
                    // 削除対象
                    dao.deleteByBeaconActionId(record.getInt("BEACON_ACTION_ID"));
                    continue;
                }
                BeaconActionEntity entity = dao.findByBeaconActionId(
                    record.getInt("BEACON_ACTION_ID"));
                if (entity == null) {
                    entity = new BeaconActionEntity();
                }
                entity.setBeaconActionId(record.getInt("BEACON_ACTION_ID"));
                entity.setBeaconId(record.getInt("BEACON_ID"));
                entity.setControlId(record.getInt("CONTROL_ID"));
                entity.setActionId(record.getInt("ACTION_ID"));
                entity.setControlVal(record.getInt("CONTROL_VAL"));
                // An absent or empty PURCHASE_ITEM_CD leaves the stored code, or the default of a
                // new entity, unchanged.
                if (hasCol(record, "PURCHASE_ITEM_CD")) {
                    entity.setPurchaseItemCd(record.getInt("PURCHASE_ITEM_CD"));
                }
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(record.getString("UPDATE_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts beacon-to-shop links keyed by BEACON_SHOP_ID; both BEACON_ID and SHOP_ID must be
     * present.
     */
    private void saveBeaconShop(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconShopDao dao = new BeaconShopDao(db);
            List<BeaconShopEntity> entities = new ArrayList<BeaconShopEntity>();
            for (JSONObject record : records) {
                BeaconShopEntity entity = dao.findByBeaconShopId(
                    record.getInt("BEACON_SHOP_ID"));
                if (entity == null) {
                    entity = new BeaconShopEntity();
                }
                entity.setBeaconShopId(record.getInt("BEACON_SHOP_ID"));
                entity.setBeaconId(record.getInt("BEACON_ID"));
                entity.setShopId(record.getInt("SHOP_ID"));
                entity.setUpdateDatetime(DB_DATETIME_FORMAT.parse(record.getString("UPDATE_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts notification history keyed by BEACON_NOTIFICATION_ID. The beacon, shop, control and
     * action ids are optional, while MEMBER_ID and NOTIFICATION_DATETIME are required. This table
     * has no UPDATE_DATETIME.
     */
    private void saveBeaconNotificationHis(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            BeaconNotificationHisDao dao = new BeaconNotificationHisDao(db);
            List<BeaconNotificationHisEntity> entities = new ArrayList<BeaconNotificationHisEntity>();
            for (JSONObject record : records) {
                BeaconNotificationHisEntity entity = dao.findByBeaconNotificationId(
                    record.getInt("BEACON_NOTIFICATION_ID"));
                if (entity == null) {
                    entity = new BeaconNotificationHisEntity();
                }
                entity.setBeaconNotificationId(record.getInt("BEACON_NOTIFICATION_ID"));
                if (hasCol(record, "BEACON_ID")) {
                    entity.setBeaconId(record.getInt("BEACON_ID"));
                }
                if (hasCol(record, "SHOP_ID")) {
                    entity.setShopId(record.getInt("SHOP_ID"));
                }
                if (hasCol(record, "CONTROL_ID")) {
                    entity.setControlId(record.getInt("CONTROL_ID"));
                }
                if (hasCol(record, "ACTION_ID")) {
                    entity.setActionId(record.getInt("ACTION_ID"));
                }
                entity.setMemberId(record.getInt("MEMBER_ID"));
                entity.setNotificationDatetime(DB_DATETIME_FORMAT.parse(record.getString("NOTIFICATION_DATETIME")));
                if (hasCol(record, "DELETE_DATETIME")) {
                    entity.setDeleteDatetime(DB_DATETIME_FORMAT.parse(record.getString("DELETE_DATETIME")));
                }
                entity.setDeleteFlg(record.getInt("DELETE_FLG") == 1);
                
                entities.add(entity);
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Upserts news keyed by ACTION_ID, which becomes the news id. Duplicate ids inside one chunk
     * are collapsed before saving.
     */
    private void saveNews(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            NewsDao dao = new NewsDao(db);
            List<NewsEntity> entities = new ArrayList<NewsEntity>();
            for (JSONObject record : records) {
                // The stored row is looked up, not an entity built earlier in this chunk, so a
                // repeated id starts again from the database values.
                NewsEntity entity = dao.findByNewsId(
                    record.getInt("ACTION_ID"));
                if (entity == null) {
                    entity = new NewsEntity();
                }
                entity.setNewsId(record.getInt("ACTION_ID"));
                // Dates are parsed with the date-only format; absent or empty periods keep the
                // current value.
                if (hasCol(record, "PERIOD_START")) {
                    entity.setPeriodStart(DB_DATE_FORMAT.parse(record.getString("PERIOD_START")));
                }
                if (hasCol(record, "PERIOD_END")) {
                    entity.setPeriodEnd(DB_DATE_FORMAT.parse(record.getString("PERIOD_END")));
                }

                // 同じIDのデータは上書き
                boolean contains = false;
                // A linear scan of the chunk, bounded by its 1000 records: a later record replaces
                // an earlier one with the same id in place. For ids 5, 7, 5 the list ends as the
                // second 5 at index 0 followed by 7. A repeat in a later chunk is instead found by
                // the database lookup, since the earlier chunk is already committed.
                for (int i = 0; i < entities.size(); ++i) {
                    if (entity.getNewsId() == entities.get(i).getNewsId()) {
                        entities.set(i, entity);
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    entities.add(entity);
                }
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Same flow as saveNews for events keyed by ACTION_ID. MYPAGE_NON_DISP_FLG is an extra
     * optional flag: 1 sets it and any other integer clears it.
     */
    private void saveEvent(List<JSONObject> records) {
        final SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        try {
            EventDao dao = new EventDao(db);
            List<EventEntity> entities = new ArrayList<EventEntity>();
            for (JSONObject record : records) {
                EventEntity entity = dao.findByEventId(record.getInt("ACTION_ID"));
                if (entity == null) {
                    entity = new EventEntity();
                }
                entity.setEventId(record.getInt("ACTION_ID"));
                if (hasCol(record, "PERIOD_START")) {
                    entity.setPeriodStart(DB_DATE_FORMAT.parse(record.getString("PERIOD_START")));
                }
                if (hasCol(record, "PERIOD_END")) {
                    entity.setPeriodEnd(DB_DATE_FORMAT.parse(record.getString("PERIOD_END")));
                }
                if (hasCol(record, "MYPAGE_NON_DISP_FLG")) {
                    entity.setMypageNonDispFlg(record.getInt("MYPAGE_NON_DISP_FLG") == 1);
                }

                // 同じIDのデータは上書き
                boolean contains = false;
                // Same in-place replacement of repeated ids as in saveNews.
                for (int i = 0; i < entities.size(); ++i) {
                    if (entity.getEventId() == entities.get(i).getEventId()) {
                        entities.set(i, entity);
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    entities.add(entity);
                }
            }
            
            db.beginTransaction();
            try {
                dao.saveAll(entities);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * JSONArrayの要素を指定数分ずつ取り出すIteratorのラップです。
     *
     */
    public class JSONArrayListIterator implements Iterator<List<JSONObject>> {

        /**
         * Backing array; it is only read, never changed, by the iterator.
         */
        private final JSONArray list;
        /**
         * Maximum chunk length. It must be positive: with zero, nextIndex never advances and
         * hasNext stays true.
         */
        private final int size;

        /**
         * Start index of the next chunk. It grows by size on each next() call and may pass
         * list.length() after the last chunk.
         */
        private int nextIndex;

        /**
         * コンストラクタです。
         * @param list JSONArray
         * @param size 取り出す最大件数
         */
        public JSONArrayListIterator(JSONArray list, int size) {
            this.list = list;
            this.size = size;
            this.nextIndex = 0;
        }

        @Override
        public boolean hasNext() {
            // True while the start of the next chunk lies inside the array, so an empty array
            // yields nothing.
            return nextIndex < list.length();
        }

        @Override
        public List<JSONObject> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            final int fromIndex = nextIndex;
            // Clamps the last chunk: with length 2500 and size 1000, the third call copies indexes
            // 2000 to 2499.
            final int toIndex = Math.min(fromIndex + size, list.length());
            // Advances by the full size even on the last chunk. hasNext only checks nextIndex
            // against the length, so overshooting to 3000 in that example ends the iteration
            // normally.
            nextIndex += size;

            try {
                List<JSONObject> sublist = new ArrayList<JSONObject>();
                for (int i = fromIndex; i < toIndex; ++i) {
                    // An element that is not a JSON object throws here and ends the iteration with
                    // IllegalStateException.
                    sublist.add(list.getJSONObject(i));
                }
                return sublist;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void remove() {
            // Removing a chunk from the source array is not supported.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Treats a record as valid unless DISABLE_FLG reads as "1"; a record without the key counts as
     * valid. Used only by the shop action and beacon action savers.
     */
    private boolean validRecord(final JSONObject record) {
        return !DISABLE_FLG_ON.equals(record.optString("DISABLE_FLG"));
    }

    /**
     * Optional-column test: the key must exist and its string form must not be empty according to
     * CommonUtilities.isEmpty. A false result makes the caller leave the entity field as it was.
     */
    private boolean hasCol(final JSONObject record, final String colName) {
        try {
            return record.has(colName)
                && !CommonUtilities.isEmpty(record.getString(colName));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 保存完了時のコールバックをセットします。
     * <p>
     * テーブルごとの保存完了時にcallbackされます。
     * </p>
     * @param listener コールバック
     */
    public void setOnSavedListener(OnSaved listener) {
        // Replaces any earlier listener, and passing null turns the callbacks off. It must be set
        // before save() to receive them.
        this.listener = listener;
    }
}
