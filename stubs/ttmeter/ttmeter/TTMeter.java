/*
 * Stand-in for the TTMeter Bluetooth LE thermometer, a device that is not rebuilt here (see README.md).
 * It builds the advertisement a TTMeter sends and hands it to each active scan of the app's
 * BluetoothLeScanner (Robolectric's ShadowBluetoothLeScanner) whose filters match.
 */
package ttmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TTMeter {

    public static final String NAME = "TTMeter";

    /**
     * AD structures: flags, the complete local name, and manufacturer data that puts the
     * temperature in tenths of a degree, little-endian and signed, at bytes 18-19.
     */
    public static byte[] advertisement(float temperature) {
        int tenths = Math.round(temperature * 10);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(20)
                .put(new byte[]{2, 0x01, 0x06})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                .put(new byte[]{7, (byte) 0xFF, 0, 0, 0, 0})
                .put((byte) tenths).put((byte) (tenths >> 8))
                .array();
    }

    public static void advertise(String address, float temperature) {
        advertise(address, advertisement(temperature));
    }

    /** Hands the scan record, sent from the given address, to every active scan whose filters match. */
    public static void advertise(String address, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(scanRecord),
                -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
