/*
 * Holds a shop id, optional brand ids and optional coordinates, and measures the shop's distance
 * in metres from a given point. The nullable mLatitude and mLongitude record whether each
 * coordinate was supplied. mLocation always exists so that Location.distanceTo can be used.
 * distanceFrom also stores its result, which getDistance returns afterwards, or null before any
 * measurement.
 */
package jp.jalbenor.members;

import android.location.Location;
import android.location.LocationManager;

public class Shop {
    private int mShopId;
    private Double mLatitude;
    private Double mLongitude;
    private Float mDistance;
    private Location mLocation;
    private String mBrandIds;

    public Shop(int shopId, Location location) {
        mShopId = shopId;
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
    }

    // コンストラクタ
    public Shop(int shopId, String brandIds, Double latitude, Double longitude) {
        // A missing coordinate stays at Location's default of 0 in mLocation. The null kept in
        // mLatitude or mLongitude makes distanceFrom and the getters return null instead of using
        // that 0.
        mShopId = shopId;
        mBrandIds = brandIds;
        Location l = new Location(LocationManager.PASSIVE_PROVIDER);
        if (latitude != null)
            l.setLatitude(latitude);
        if (longitude != null)
            l.setLongitude(longitude);
        mLocation = l;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public Float distanceFrom(Location location) {
        if (mLatitude == null || mLongitude == null)
            return null;
        mDistance = location.distanceTo(mLocation);
        return mDistance;
    }

    public int getShopId() {
        return mShopId;
    }

    public String getBrandIds() {
        return mBrandIds;
    }

    public Location getLocation() {
        return mLocation;
    }
    public Double getLatitude() {
        return (mLatitude == null ? null: mLocation.getLatitude());
    }

    public Double getLongitude() {
        return (mLongitude == null ? null: mLocation.getLongitude() );
    }

    public Float getDistance() {
        return mDistance;
    }
}
