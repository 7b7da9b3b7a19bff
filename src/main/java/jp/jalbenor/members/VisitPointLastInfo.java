/*
 * Stores and reads the last visit time for each beacon in SharedPreferences. The key is the beacon
 * id written as a decimal string, and the value uses the pattern "yyyy-MM-dd HH:mm:ss". exists
 * checks for a stored value before load; load throws when there is none. checkElapsed compares the
 * stored time with the current time.
 */
package jp.jalbenor.members;

import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitPointLastInfo {
	
	private SharedPreferences pref;
	// ビーコン情報
	private int beaconId;
	// 来店日時
	private Date visitedDatetime;
	
	public VisitPointLastInfo(SharedPreferences pref, int beaconId, Date visitedDatetime) {
		this.pref = pref;
		this.beaconId = beaconId;
		this.visitedDatetime = visitedDatetime;
	}
	
	public void save() {
        SharedPreferences.Editor editor = pref.edit();
        // The pattern keeps whole seconds only, so a visit at 10:00:00.750 reloads as
        // 10:00:00.000.
        editor.putString(Integer.toString(beaconId), (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", visitedDatetime));
        editor.apply();
	}
	
	public static VisitPointLastInfo load(SharedPreferences pref, int beaconId) throws ParseException {
		// 指定されたビーコンIDの日付をsharedpreferencesから取得
		String dateStr = pref.getString(Integer.toString(beaconId), "");

        // An empty string counts as "not saved", the same test that exists uses. It throws
        // IllegalArgumentException; a stored string that does not parse throws ParseException
        // instead.
        if (dateStr.isEmpty()) {
			throw new IllegalArgumentException("データが保存されていません: "
					+ Integer.toString(beaconId));
		}
		
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateStr);
     
        return new VisitPointLastInfo(pref, beaconId, date);
	}
	
	public static boolean exists(SharedPreferences pref, int beaconId) {
        String dateStr = pref.getString(Integer.toString(beaconId), "");

		return !dateStr.isEmpty();
	}
	
	public boolean checkElapsed(int elapsedSeconds) {
        // Integer division truncates. A visit 59.9 s ago gives 59, so checkElapsed(60) is false. A
        // visit time in the future gives a negative value.
        long diff 		 = new Date().getTime() - getVisitedDatetime().getTime();
        long passedSeconds = diff / 1000;
        return passedSeconds >= elapsedSeconds;
	}
	
	/**
	 * beaconIdを取得します。
	 *
	 * @return beaconId
	 */
	public int getBeaconId() {
		return beaconId;
	}
	/**
	 * beaconIdをセットします。
	 *
	 * @param  beaconId beaconId
	 */
	public void setBeaconId(int beaconId) {
		this.beaconId = beaconId;
	}

	/**
	 * visitedDatetimeを取得します。
	 *
	 * @return visitedDatetime
	 */
	public Date getVisitedDatetime() {
		return visitedDatetime;
	}
	/**
	 * visitedDatetimeをセットします。
	 *
	 * @param  visitedDatetime visitedDatetime
	 */
	public void setVisitedDatetime(Date visitedDatetime) {
		this.visitedDatetime = visitedDatetime;
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof VisitPointLastInfo))
            return false;
        final VisitPointLastInfo other = (VisitPointLastInfo) obj;
        // Equality and hashCode use only the beacon id, so two records for the same beacon with
        // different times are equal.
        return this.beaconId == other.getBeaconId();
	}

	@Override
	public int hashCode() {
		return this.beaconId;
	}
}
