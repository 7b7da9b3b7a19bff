/*
 * Caches distance-sorted shop lists keyed by an integer id. Each list is built from every database
 * shop that has both coordinates. get returns the cached list or builds one through create, which
 * loads shops via ShopDao, sorts them with ShopDistanceComparator and stores the result.
 * needsRecreate empties the cache so the next get for any id rebuilds. A cached list keeps the
 * order from the location it was built with, even when later calls pass another location.
 */
package jp.jalbenor.members;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.jalbenor.members.db.dao.ShopDao;
import jp.jalbenor.members.db.entity.ShopEntity;

public class ShopListFactory {

    private static final String TAG = ShopListFactory.class.getSimpleName();

    /**
     * Created lazily in get. create writes to it directly, so get must have run once before create
     * is called on its own.
     */
    private static HashMap<Integer, List<Shop>> pool;
    private static boolean needsRecreate = false;

    private ShopListFactory(){
        pool = new HashMap<Integer, List<Shop>>();
    }

    /**
     * Returns the pooled list itself, so a caller's changes to it are seen by later callers of the
     * same id.
     */
    public synchronized static List<Shop> get(int id, Location myLocation, SQLiteDatabase db) {
        if (pool == null)
            pool = new HashMap<Integer, List<Shop>>();
        List<Shop> list = pool.get(id);
        if (list == null || ShopListFactory.needsRecreate ){
            list = create(id, myLocation, db);
            // Resetting after one rebuild is enough, because needsRecreate also emptied the pool
            // and every other id will miss anyway.
            needsRecreate = false;
        }
        return list;
    }

    public static List<Shop> create(int id, Location location, SQLiteDatabase db) {
        List<Shop> list = createShopList(db);
        Collections.sort(list, new ShopDistanceComparator(location));
        pool.put(id, list);
        return list;
    }

    public synchronized static void needsRecreate() {
        needsRecreate = true;
        // Lists pooled for other ids are rebuilt on their next get as well.
        if (pool != null)
            pool.clear();
    }

    private static List<Shop> createShopList(SQLiteDatabase db) {
        Log.d(TAG, "createShopList()");
        List<ShopEntity> shopEntityArr;
        List<Shop> allList = new ArrayList<>();
        ShopDao shopDao = new ShopDao(db);
        shopEntityArr = shopDao.findAll();
        for(ShopEntity shopEntity: shopEntityArr  ){
            // 注意!! Geo が登録されていないもは、リストに追加されません。
            if (shopEntity.getLatitude() != null && shopEntity.getLongitude() != null) {
                allList.add(new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(), shopEntity.getLatitude(), shopEntity.getLongitude()));
            }
        }
        return allList;
    }
}
