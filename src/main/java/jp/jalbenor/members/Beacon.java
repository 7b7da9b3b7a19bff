/*
 * Decodes an iBeacon frame from a raw BLE scan record into an identity (UUID, major, minor) plus
 * measured power and RSSI, and estimates distance from those two. equals and hashCode use only
 * UUID, major and minor. That way, repeated sightings of one beacon match in sets and maps, while
 * detectedDatetime, the only mutable field, can be refreshed.
 */
package jp.jalbenor.members;

import java.util.Date;
import java.util.Locale;

/**
 * iBeaconのアドバタイズデータ
 */
public class Beacon {

    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;
    /**
     * Starts as the construction time; the setter lets a caller record a later sighting.
     */
    private Date detectedDatetime;

    private Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
        this.detectedDatetime = new Date();
    }

    /**
     * スキャンレコードのAD構造からiBeaconのフレーム（Apple 0x004C, 0x02 0x15）を探してデコードする
     */
    public static Beacon create(int rssi, byte[] scanRecord) throws BeaconDecodeException {
        if (scanRecord == null) {
            throw new BeaconDecodeException("no scan record");
        }
        int pos = 0;
        // Each AD structure begins with a length byte counting its type byte plus payload, so the
        // next one starts length + 1 further on. A zero length byte ends the walk.
        while (pos < scanRecord.length && scanRecord[pos] != 0) {
            int length = scanRecord[pos] & 0xff;
            // -1 when the length byte is the last byte of the array.
            int type = pos + 1 < scanRecord.length ? scanRecord[pos + 1] & 0xff : -1;
            int data = pos + 2;
            // A frame needs 25 bytes from data: 4 header, 16 UUID, 2 major, 2 minor and 1 power,
            // which makes 26 with the type byte. The bounds test ensures index data + 24 exists.
            if (type == 0xff && length >= 26 && data + 25 <= scanRecord.length
                    && scanRecord[data] == 0x4c && scanRecord[data + 1] == 0x00
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex layout.
                    if (i == 4 || i == 6 || i == 8 || i == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02x", scanRecord[data + 4 + i] & 0xff));
                }
                // Major and minor are big-endian unsigned 16-bit values from 0 to 65535; for
                // example, bytes 0x01 0x02 give 258.
                int major = ((scanRecord[data + 20] & 0xff) << 8) | (scanRecord[data + 21] & 0xff);
                int minor = ((scanRecord[data + 22] & 0xff) << 8) | (scanRecord[data + 23] & 0xff);
                // The power byte is passed signed, so 0xC5 becomes -59.
                return new Beacon(uuid.toString(), major, minor, scanRecord[data + 24], rssi);
            }
            pos += length + 1;
        }
        throw new BeaconDecodeException("not an iBeacon advertisement");
    }

    /**
     * 受信強度と1mでの受信強度（measured power）から距離（メートル）を推定する
     */
    public double calculateDistance() {
        // Each 20 dB below measured power means ten times the distance. With measuredPower -59 and
        // rssi -79, this gives 10^1 = 10 m. When rssi equals measuredPower, it gives 1 m, and a
        // stronger signal gives less than 1 m.
        return Math.pow(10d, (measuredPower - rssi) / 20d);
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public Date getDetectedDatetime() {
        return detectedDatetime;
    }

    public void setDetectedDatetime(Date detectedDatetime) {
        this.detectedDatetime = detectedDatetime;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) obj;
        return proximityUUID.equals(other.proximityUUID) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Shifting major into the upper 16 bits keeps equal major and minor from cancelling each
        // other in the XOR.
        return proximityUUID.hashCode() ^ (major << 16) ^ minor;
    }

    public static class BeaconDecodeException extends Exception {
        public BeaconDecodeException(String message) {
            super(message);
        }
    }
}
