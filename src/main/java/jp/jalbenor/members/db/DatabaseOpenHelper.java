/*
 * Builds and migrates a local SQLite schema of shop, beacon, action, beacon-shop link,
 * notification history, event and news tables. onCreate makes a fresh database by running the
 * version-1 table creation and then every later step from 2 to 6 in order, all in one transaction,
 * so a new install ends with the same schema an upgraded one reaches. onUpgrade runs, in ascending
 * order and inside one transaction, only the steps numbered above the stored version. getInstance
 * hands out one shared helper per process, and the public table-name constants let other code
 * build queries against these tables.
 */
package jp.jalbenor.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DatabaseOpenHelper
 * DB制御を行うためのデータベースオープンヘルパー
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper{
  /** DBバージョン */
  private static final int DB_VERSION = 6;
  /** DB名 */
  private static final String DB_NAME = "masterdata";

  /**
   * Each name puts the fixed code "30021" into its pattern through String.format, so this one
   * becomes "t_30021_t_td_shp_shop"; the notification filter table below is the only name without
   * that code.
   */
  public static final String TABLE_NAME_SHOP =
      String.format("t_%s_t_td_shp_shop", "30021");
  public static final String TABLE_NAME_BEACON =
      String.format("t_%s_t_td_bcn_beacon", "30021");
  public static final String TABLE_NAME_SHOP_ACTION =
      String.format("t_%s_t_td_shp_shop_action", "30021");
  public static final String TABLE_NAME_BEACON_ACTION =
      String.format("t_%s_t_td_bcn_beacon_action", "30021");
  public static final String TABLE_NAME_BEACON_SHOP =
      String.format("t_%s_t_td_bcn_beacon_shop", "30021");
  public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS =
      String.format("t_%s_t_tt_bcn_beacon_notification_his", "30021");
  public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL =
      "t_beacon_notification_his_trans_fil";
  public static final String TABLE_NAME_EVENT =
      String.format("t_%s_t_td_evt_event", "30021");
  public static final String TABLE_NAME_NEWS =
      String.format("t_%s_t_td_nws_news", "30021");

  /**
   * Created lazily by getInstance and kept for the life of the process.
   */
  private static DatabaseOpenHelper instance = null;

  /**
   * Being synchronized stops two threads from both seeing null and building two helpers; only the
   * context from the first call is used, and later context arguments are ignored.
   */
  public static synchronized DatabaseOpenHelper getInstance(Context context) {
    if (instance == null) {
      instance = new DatabaseOpenHelper(context);
    }
    return instance;
  }

  /**
   * コンストラクタ
   * @param context
   * コンテキスト
   */
  public DatabaseOpenHelper(Context context) {
    // SQLiteOpenHelper compares DB_VERSION with the version stored in the file, then calls
    // onCreate for a missing database or onUpgrade for a lower one; raising it needs a new
    // updateDbVersionN step called from both methods.
    super(context, DB_NAME, null, DB_VERSION);
  }

  /*
  * (non-Javadoc)
  * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
  */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // One transaction around all steps means a failing statement rolls back every table, so a
    // later open retries from an empty database.
    db.beginTransaction();

    try {
      // バージョン1時点のテーブル作成
      updateDbVersion1(db);
      // The order matters because later steps alter tables made earlier; for example, step 4
      // alters the event table that step 3 creates, and step 2 alters the two tables that step 1
      // creates.
      updateDbVersion2(db);
      updateDbVersion3(db);
      updateDbVersion4(db);
      updateDbVersion5(db);
      updateDbVersion6(db);
      // Without this mark, endTransaction rolls back, so any exception thrown above leaves no
      // tables behind and still propagates to the caller.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /*
   * (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // When newVersion is equal to or lower than oldVersion, this method changes nothing.
    if (oldVersion < newVersion) {
      db.beginTransaction();

      try {
        // Each guard checks only oldVersion, so steps build on each other; for example, oldVersion
        // 3 skips steps 2 and 3 and runs steps 4, 5 and 6 in that order.
        if (oldVersion < 2) {
          // 2への変更点
          updateDbVersion2(db);
        }

        if (oldVersion < 3) {
          // 3への変更点
          updateDbVersion3(db);
        }

        if (oldVersion < 4) {
          // 4への変更点
          updateDbVersion4(db);
        }

        if (oldVersion < 5) {
          // 5への変更点
          updateDbVersion5(db);
        }

        if (oldVersion < 6) {
          // 6への変更点
          updateDbVersion6(db);
        }
        // This commits all applied steps together, so a failure in step 5 also discards step 4,
        // and the stored version stays at its old value.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * DBバージョン1時点のDB作成
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion1(SQLiteDatabase db) {
    // The shop table keys on a unique non-null shop_id, keeps coordinates as text and marks
    // removal with delete_flg, which defaults to 0, and a nullable delete_datetime.
    StringBuilder sbCreateShopSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_SHOP));
    sbCreateShopSql.append("shop_id integer unique not null,");
    sbCreateShopSql.append("latitude text,");
    sbCreateShopSql.append("longitude text,");
    sbCreateShopSql.append("update_datetime text not null,");
    sbCreateShopSql.append("delete_datetime text,");
    sbCreateShopSql.append("delete_flg boolean not null default 0");
    sbCreateShopSql.append(");");
    db.execSQL(sbCreateShopSql.toString());

    StringBuilder sbCreateBeaconSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_BEACON));
    // The beacon identity is stored as proximity_uuid text with integer major and minor values,
    // and all three are required.
    sbCreateBeaconSql.append("beacon_id integer unique not null,");
    sbCreateBeaconSql.append("proximity_uuid text not null,");
    sbCreateBeaconSql.append("major_val integer not null,");
    sbCreateBeaconSql.append("minor_val integer not null,");
    sbCreateBeaconSql.append("update_datetime text not null,");
    sbCreateBeaconSql.append("delete_datetime text,");
    sbCreateBeaconSql.append("delete_flg boolean not null default 0");
    sbCreateBeaconSql.append(");");
    db.execSQL(sbCreateBeaconSql.toString());

    StringBuilder sbCreateShopActionSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_SHOP_ACTION));
    // The shop action rows point to a shop by shop_id; control_val defaults to 0 when the insert
    // leaves it out.
    sbCreateShopActionSql.append("shop_action_id integer unique not null,");
    sbCreateShopActionSql.append("shop_id integer not null,");
    sbCreateShopActionSql.append("control_id integer not null,");
    sbCreateShopActionSql.append("action_id integer not null,");
    sbCreateShopActionSql.append("control_val integer default 0,");
    sbCreateShopActionSql.append("update_datetime text not null,");
    sbCreateShopActionSql.append("delete_datetime text,");
    sbCreateShopActionSql.append("delete_flg boolean not null default 0");
    sbCreateShopActionSql.append(");");
    db.execSQL(sbCreateShopActionSql.toString());

    StringBuilder sbCreateBeaconActionSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_BEACON_ACTION));
    sbCreateBeaconActionSql.append("beacon_action_id integer unique not null,");
    sbCreateBeaconActionSql.append("beacon_id integer not null,");
    sbCreateBeaconActionSql.append("control_id integer not null,");
    sbCreateBeaconActionSql.append("action_id integer not null,");
    sbCreateBeaconActionSql.append("control_val integer default 0,");
    sbCreateBeaconActionSql.append("update_datetime text not null,");
    sbCreateBeaconActionSql.append("delete_datetime text,");
    sbCreateBeaconActionSql.append("delete_flg boolean not null default 0");
    sbCreateBeaconActionSql.append(");");
    db.execSQL(sbCreateBeaconActionSql.toString());

    StringBuilder sbCreateBeaconShopSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_BEACON_SHOP));
    // The link table pairs beacon_id with shop_id under its own unique id, so one beacon can be
    // tied to several shops.
    sbCreateBeaconShopSql.append("beacon_shop_id integer unique not null,");
    sbCreateBeaconShopSql.append("beacon_id integer not null,");
    sbCreateBeaconShopSql.append("shop_id integer not null,");
    sbCreateBeaconShopSql.append("update_datetime text not null,");
    sbCreateBeaconShopSql.append("delete_datetime text,");
    sbCreateBeaconShopSql.append("delete_flg boolean not null default 0");
    sbCreateBeaconShopSql.append(");");
    db.execSQL(sbCreateBeaconShopSql.toString());

    StringBuilder sbCreateBeaconNotiHisSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS));
    // Every column here except member_id may be null, and SQLite lets a unique column hold many
    // NULLs, so rows without an id do not clash.
    sbCreateBeaconNotiHisSql.append("beacon_notification_id integer unique,");
    sbCreateBeaconNotiHisSql.append("beacon_id integer,");
    sbCreateBeaconNotiHisSql.append("shop_id integer,");
    sbCreateBeaconNotiHisSql.append("member_id integer not null,");
    sbCreateBeaconNotiHisSql.append("notification_datetime text,");
    sbCreateBeaconNotiHisSql.append("delete_datetime text,");
    sbCreateBeaconNotiHisSql.append("delete_flg boolean not null default 0");
    sbCreateBeaconNotiHisSql.append(");");
    db.execSQL(sbCreateBeaconNotiHisSql.toString());

    // The filter table has no unique column, so the same beacon, shop and member may appear in
    // more than one row.
    StringBuilder sbCreateBeaconNotiFilterSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
    sbCreateBeaconNotiFilterSql.append("beacon_id integer,");
    sbCreateBeaconNotiFilterSql.append("shop_id integer,");
    sbCreateBeaconNotiFilterSql.append("member_id integer not null,");
    sbCreateBeaconNotiFilterSql.append("update_datetime text not null");
    sbCreateBeaconNotiFilterSql.append(");");
    db.execSQL(sbCreateBeaconNotiFilterSql.toString());
  }

  /**
   * DBバージョン2への更新処理
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion2(SQLiteDatabase db) {
    // SQLite's ALTER TABLE ADD takes one column per statement, so each new column gets its own
    // execSQL call.
    StringBuilder sbBeaconNotiHis = new StringBuilder(
        String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS));
    // SQLite lets a NOT NULL column be added to an existing table only when it has a non-null
    // default, so old rows receive control_id 1 here and action_id 0 below.
    sbBeaconNotiHis.append(" add control_id integer not null default 1");
    db.execSQL(sbBeaconNotiHis.toString());

    StringBuilder sbBeaconNotiHis2 = new StringBuilder(
        String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS));
    sbBeaconNotiHis2.append(" add action_id integer not null default 0");
    db.execSQL(sbBeaconNotiHis2.toString());

    StringBuilder sbBeaconNotiHisFilter = new StringBuilder(
        String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
    sbBeaconNotiHisFilter.append(" add control_id integer not null default 1");
    db.execSQL(sbBeaconNotiHisFilter.toString());

    StringBuilder sbBeaconNotiHisFilter2 = new StringBuilder(
        String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
    sbBeaconNotiHisFilter2.append(" add action_id integer not null default 0");
    db.execSQL(sbBeaconNotiHisFilter2.toString());
  }

  /**
   * DBバージョン3への更新処理
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion3(SQLiteDatabase db) {
    // The event and news tables have the same shape, with period bounds kept as text; a missing
    // start or end is stored as NULL.
    StringBuilder sbCreateEventSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_EVENT));
    sbCreateEventSql.append("event_id integer unique,");
    sbCreateEventSql.append("period_start text,");
    sbCreateEventSql.append("period_end text");
    sbCreateEventSql.append(");");
    db.execSQL(sbCreateEventSql.toString());

    StringBuilder sbCreateNewsSql = new StringBuilder(
        String.format("create table %s (", TABLE_NAME_NEWS));
    sbCreateNewsSql.append("news_id integer unique,");
    sbCreateNewsSql.append("period_start text,");
    sbCreateNewsSql.append("period_end text");
    sbCreateNewsSql.append(");");
    db.execSQL(sbCreateNewsSql.toString());
  }

  /**
   * DBバージョン4への更新処理
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion4(SQLiteDatabase db) {
    // Existing event rows take the default value 0 for the new flag.
    StringBuilder sbAlterTable = new StringBuilder(
        String.format("alter table %s add mypage_non_disp_flg integer not null default 0",
            TABLE_NAME_EVENT));
    db.execSQL(sbAlterTable.toString());
  }

  /**
   * DBバージョン5への更新処理
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion5(SQLiteDatabase db) {
    // brand_ids has no default, so shop rows that already exist read NULL until they are
    // rewritten.
    StringBuilder sbAlterTable = new StringBuilder(
        String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP));
    db.execSQL(sbAlterTable.toString());
  }

  /**
   * DBバージョン6への更新処理
   * @param db
   *  データベースオブジェクト
   */
  private void updateDbVersion6(SQLiteDatabase db) {
    // purchase_item_cd is added as nullable text on the beacon action table, so rows that already
    // exist read NULL.
    StringBuilder sbAlterTable = new StringBuilder(
        String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION));
    db.execSQL(sbAlterTable.toString());
  }
}
