/*
 * Orders shops nearest first from a fixed reference point, placing shops without coordinates after
 * all others. Each compare recomputes distances through Shop.distanceFrom, so after a sort every
 * shop's getDistance holds its distance from this point.
 */
package jp.jalbenor.members;

import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;

public class ShopDistanceComparator implements Comparator<Shop> {

    private Location mLocation;

    public ShopDistanceComparator(Location location) {
        mLocation = location;
    }

    public ShopDistanceComparator(double latitude, double longitude) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        mLocation = location;
    }

    @Override
    public int compare(Shop object1, Shop object2) {
        // どちらも位置情報がないなら、同じと判定
        if (object1.distanceFrom(mLocation) == object2.distanceFrom(mLocation)) {
            // distanceFrom returns boxed Floats, so this identity test returns 0 when both are
            // null. Two measured distances are separate objects and go on to Float.compare; for
            // example, 120 m against 80 m gives 1.
            return 0;
        } else if (object1.distanceFrom(mLocation) == null) {
            // location が、nullなら、比較先が大きい（距離が遠い）
            return 1;
        } else if (object2.distanceFrom(mLocation) == null) {
            // location が、nullなら、比較先が小さい（距離が近い）
            return -1;
        } else {
            // どちらもロケーション情報がきているなら、距離の小さい順にする
            return Float.compare(object1.distanceFrom(mLocation), object2.distanceFrom(mLocation));
        }
    }

}
