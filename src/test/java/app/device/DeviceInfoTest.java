/*
 * Runs DeviceInfo under Robolectric shadows. It checks the sections of its device JSON, then
 * location, Wi-Fi scan and GSM cell readings injected through shadows. It also checks the HTTP
 * cache-entry rules built from response headers, charset detection from Content-Type, and HTTP
 * date parsing.
 */
package app.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import network.NetworkResult;
import network.ResponseCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceJson() throws Exception {
		JSONObject json = new DeviceInfo(app).toJson();
		for (String key : new String[] { "display", "telephone", "bluetooth", "wifi", "sensor", "statfs", "prop" }) {
			assertTrue(key, json.has(key));
		}
		// The display section must report the real display metrics width, not just contain the
		// key.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels,
				json.getJSONObject("display").getInt("widthpixels"));
	}

	@Test
	public void locationWifiAndCellUnderShadows() throws Exception {
		DeviceInfo info = new DeviceInfo(app);
		// With no provider enabled and no last location set, the location array starts empty.
		assertEquals(0, info.getLocationInfo().length());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(31.5);
		loc.setLongitude(121.25);
		// Every provider gets the same location, so the first entry is known whichever provider
		// DeviceInfo reads first.
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, loc);
		}
		JSONObject where = info.getLocationInfo().getJSONObject(0);
		assertEquals(31.5, where.getDouble("lat"), 0);
		assertEquals(121.25, where.getDouble("lon"), 0);

		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult sr = new ScanResult();
		sr.BSSID = "00:11:22:33:44:55";
		sr.level = -40;
		sr.frequency = 2412;
		shadowOf(wm).setScanResults(Arrays.asList(sr));
		// getWifiScanResults returns JSON array text, so it is parsed before the first access
		// point is read.
		JSONObject ap = new JSONArray(info.getWifiScanResults()).getJSONObject(0);
		assertEquals("00:11:22:33:44:55", ap.getString("bssid"));
		assertEquals(-40, ap.getInt("level"));
		assertEquals(2412, ap.getInt("frequency"));

		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9, 77);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		JSONArray cells = info.getCellInfo();
		assertEquals(77, cells.getJSONObject(0).getInt("cid"));
		assertEquals(9, cells.getJSONObject(0).getInt("lac"));
	}

	/**
	 * Builds a status-200 result with a one-byte body and headers given as name, value pairs, then
	 * converts it.
	 */
	private static ResponseCache.Entry entry(String... kv) {
		Map<String, String> h = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
		return DeviceInfo.toCacheEntry(new NetworkResult(200, new byte[] { 7 }, h));
	}

	@Test
	public void cacheEntryRules() {
		// no-cache, or no-store anywhere in the list, means the response is not cached at all.
		assertNull(entry("Cache-Control", "no-cache"));
		assertNull(entry("Cache-Control", "public, no-store"));

		// max-age 优先于 Expires
		long now = System.currentTimeMillis();
		ResponseCache.Entry e = entry("Cache-Control", "max-age=60", "ETag", "\"v1\"",
				"Date", "Sun, 06 Nov 1994 08:49:37 GMT", "Expires", "Sun, 06 Nov 1994 10:49:37 GMT");
		// Expires is two hours after Date, yet softTtl is about now plus 60 seconds, within a
		// 1-second tolerance.
		assertEquals(now + 60000, e.softTtl, 1000);
		assertEquals("\"v1\"", e.etag);
		// serverDate is the Date header in epoch milliseconds, the same value parseHttpDate gives
		// below.
		assertEquals(784111777000L, e.serverDate);
		// must-revalidate 把 max-age 归零：立即过期
		assertEquals(now, entry("Cache-Control", "max-age=60, must-revalidate").softTtl, 1000);

		// 无 Cache-Control：Expires - Date
		now = System.currentTimeMillis();
		e = entry("Date", "Sun, 06 Nov 1994 08:49:37 GMT", "Expires", "Sun, 06 Nov 1994 09:49:37 GMT");
		// Expires one hour after Date gives about now plus 3,600,000 ms.
		assertEquals(now + 3600000, e.softTtl, 1000);
		// An Expires earlier than Date leaves softTtl at exactly 0.
		assertEquals(0, entry("Date", "Sun, 06 Nov 1994 08:49:37 GMT",
				"Expires", "Sun, 06 Nov 1994 07:49:37 GMT").softTtl);
	}

	@Test
	public void charsetAndDate() {
		Map<String, String> h = new HashMap<String, String>();
		// Without Content-Type, or with one lacking a charset parameter, the charset falls back to
		// ISO-8859-1.
		assertEquals("ISO-8859-1", DeviceInfo.getCharset(h));
		h.put("Content-Type", "application/json");
		assertEquals("ISO-8859-1", DeviceInfo.getCharset(h));
		h.put("Content-Type", "text/plain; charset=UTF-8");
		assertEquals("UTF-8", DeviceInfo.getCharset(h));
		assertEquals(784111777000L, DeviceInfo.parseHttpDate("Sun, 06 Nov 1994 08:49:37 GMT"));
		// An unparsable date gives 0 rather than an exception.
		assertEquals(0, DeviceInfo.parseHttpDate("yesterday"));
	}
}
