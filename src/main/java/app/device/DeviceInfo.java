/*
 * Gathers hardware, radio, network and storage details from Android system services into JSON. It
 * also holds static helpers for HTTP caching, request headers and per-install identifiers. The
 * Context constructor fetches the telephony and location managers once, and the collectors read
 * them. toJson combines the display, telephony, Bluetooth, Wi-Fi, sensor, storage and property
 * sections into one object. Each collector catches its own failures and returns an empty or
 * partial result instead of throwing, and identifiers such as the app key and installation UUID
 * are kept in PrefStore.
 */
package app.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import crypto.AesCrypto;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import network.NetworkResult;
import network.ResponseCache;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private Context context;
    private TelephonyManager telephonyManager;
    private LocationManager locationManager;
    /**
     * Leaves context and both managers null, so only the static helpers are meant to be used on
     * such an instance.
     */
    public DeviceInfo() {}
    public DeviceInfo(Context context){
        this.context = context;
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Builds a cache entry from the response headers; returns null when caching is forbidden.
    public static ResponseCache.Entry toCacheEntry(NetworkResult response) {
        // The soft expiry is measured from the local clock plus a duration, not from the server
        // Date, so clock skew between the two does not shift it.
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        long serverExpires = 0;
        long softExpire = 0;
        long maxAge = 0;
        boolean hasCacheControl = false;

        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = parseHttpDate(headerValue);
        }

        headerValue = headers.get("Cache-Control");
        if (headerValue != null) {
            hasCacheControl = true;
            // Tokens are read in order: "must-revalidate, max-age=60" ends with maxAge 60, while
            // "max-age=60, must-revalidate" ends with 0. A max-age that is not a number leaves the
            // earlier value in place.
            String[] tokens = headerValue.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                // no-cache or no-store anywhere in the header makes the whole response
                // uncacheable, whatever the other tokens say.
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (Exception e) {
                    }
                } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                    maxAge = 0;
                }
            }
        }

        headerValue = headers.get("Expires");
        if (headerValue != null) {
            serverExpires = parseHttpDate(headerValue);
        }

        // The ETag is kept as sent, or null when the header is absent.
        serverEtag = headers.get("ETag");

        // Cache-Control wins over Expires: "max-age=60" gives now + 60000 ms. Without
        // Cache-Control, a Date and an Expires one hour apart give now + 3600000 ms. A missing
        // Date, or an Expires before Date, leaves softExpire at 0.
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            softExpire = now + (serverExpires - serverDate);
        }

        ResponseCache.Entry entry = new ResponseCache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = entry.softTtl;
        entry.serverDate = serverDate;
        // The entry holds a reference to the same header map, not a copy.
        entry.responseHeaders = headers;

        return entry;
    }
    /**
     * The sections are added in order inside one try, so a JSONException on one key leaves every
     * later key out of the object.
     */
    public final JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("display", getDisplayInfo());
            obj.put("telephone", getTelephonyInfo());
            obj.put("bluetooth", getBluetoothInfo());
            obj.put("wifi", getWifiInfo());
            obj.put("sensor", getSensorInfo());
            obj.put("statfs", getStorageInfo());
            obj.put("prop", getSystemProperties());
        } catch (JSONException e) {
        }

        return obj;
    }

    /**
     * Returns an empty string when the telephony call throws, for example when the phone-state
     * permission is missing.
     */
    public final String getDeviceId() {
        String deviceId = "";

        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }

        return deviceId;
    }

    /**
     * Pixel sizes and density come from the application resources; density is a scale factor, such
     * as 2.0, where densitydpi would be 320.
     */
    private JSONObject getDisplayInfo() {
        DisplayMetrics dm = context.getApplicationContext().getResources()
                .getDisplayMetrics();

        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;

        JSONObject obj = new JSONObject();

        try {
            obj.put("widthpixels", widthPixels);
            obj.put("heightpixels", heightPixels);
            obj.put("density", density);
            obj.put("densitydpi", densityDpi);
        } catch (Exception e) {
        }

        return obj;
    }

    private static JSONObject getStorageInfo() {
        JSONObject obj = new JSONObject();

        try {
            // Measures the data partition. Multiplying a count by blocksize gives bytes: 1000
            // available blocks of 4096 bytes is 4096000 bytes.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            @SuppressWarnings("deprecation")
            int blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            int totalBlocks = stat.getBlockCount();
            @SuppressWarnings("deprecation")
            int availableBlocks = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            int freeBlocks = stat.getFreeBlocks();

            obj.put("blocksize", blockSize);
            obj.put("blockcount", totalBlocks);
            obj.put("availableblocks", availableBlocks);
            obj.put("freeblocks", freeBlocks);
        } catch (Exception e) {

        }

        return obj;
    }

    /**
     * Returns 0 when the text is not a parseable HTTP date, and toCacheEntry reads that 0 as no
     * Date or no Expires header.
     */
    public static long parseHttpDate(String httpDate) {
        long timeStamp = 0;
        try {
            timeStamp = DateUtils.parseDate(httpDate).getTime();
        } catch (DateParseException e1) {
        }
        return timeStamp;
    }

    /**
     * Skips the media type at index 0 and returns the value of the first parameter named exactly
     * "charset": "text/html; charset=utf-8" gives "utf-8". The name is matched case-sensitively,
     * and a missing header or parameter falls back to ISO-8859-1.
     */
    public static String getCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");

        if (contentType != null) {
            String[] params = contentType.split(";");

            for (int i = 1; i < params.length; i++) {
                String pair = params[i].trim();
                String[] nameValue = pair.split("=");
                if (nameValue.length == 2) {
                    if (nameValue[0].equals("charset")) {
                        return nameValue[1];
                    }
                }
            }
        }

        return "ISO-8859-1";
    }
    private static JSONObject getBluetoothInfo() {
        // getDefaultAdapter returns null on a device without Bluetooth; the exception that follows
        // is caught and the object comes back empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        JSONObject bluetoothInfo = new JSONObject();
        try {
            String address = bluetoothAdapter.getAddress();
            String name = bluetoothAdapter.getName();

            bluetoothInfo.put("address", address);
            bluetoothInfo.put("name", name);
        } catch (Exception e) {
        }

        return bluetoothInfo;
    }

    private JSONObject getWifiInfo() {
        // Each value re-reads the current connection info; ip is the int form that WifiInfo
        // reports, not a dotted string.
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        JSONObject obj = new JSONObject();

        try {
            obj.put("mac", wifi.getConnectionInfo().getMacAddress());
            obj.put("bssid", wifi.getConnectionInfo().getBSSID());
            obj.put("ssid", wifi.getConnectionInfo().getSSID());
            obj.put("ip", wifi.getConnectionInfo().getIpAddress());
            obj.put("linkspeed", wifi.getConnectionInfo().getLinkSpeed());
            obj.put("networkid", wifi.getConnectionInfo().getNetworkId());
        } catch (Exception e) {
        }

        return obj;
    }

    private JSONObject getTelephonyInfo() {
        JSONObject obj = new JSONObject();

        // A failing call stops the rest, so the object holds only the keys added before the first
        // exception.
        try {
            obj.put("deviceid", telephonyManager.getDeviceId());
            obj.put("subscriberid", telephonyManager.getSubscriberId());
            obj.put("networkoperator", telephonyManager.getNetworkOperator());
            obj.put("simstate", telephonyManager.getSimState());
            obj.put("networkoperatorname",
                    telephonyManager.getNetworkOperatorName());
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Adds one object per sensor of every type; an exception partway through keeps the sensors
     * already added.
     */
    private JSONArray getSensorInfo() {
        JSONArray sensors = new JSONArray();
        JSONObject obj;

        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        try {
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

            for (Sensor sensor : list) {
                obj = new JSONObject();
                obj.put("name", sensor.getName());
                obj.put("power", sensor.getPower());
                obj.put("vendor", sensor.getVendor());
                obj.put("verson", sensor.getVersion());
                obj.put("type", sensor.getType());
                obj.put("resolution", sensor.getResolution());

                sensors.put(obj);
            }
        } catch (Exception e) {
        }

        return sensors;
    }

    // Runs the "getprop" command and returns its output line by line.
    private static String getSystemProperties() {
        Process process = null;
        DataOutputStream os = null;
        StringBuilder sb = null;
        BufferedReader reader = null;

        try {
            // Runs getprop as a child process; its stdin is flushed and later closed in finally,
            // and only stdout is read, until end of stream.
            process = Runtime.getRuntime().exec("getprop");
            os = new DataOutputStream(process.getOutputStream());
            os.flush();

            sb = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the streams and destroys the process whether or not reading succeeded, so the
            // child is not left running after the call.
            try {
                if (os != null) {
                    os.close();
                }

                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }

        // An empty string means the process could not be started; a failure while reading still
        // returns the lines read so far.
        return sb == null ? "" : sb.toString();
    }
    public final JSONArray getLocationInfo() {
        JSONObject obj;
        JSONArray list = new JSONArray();

        try {
            // Looks only among enabled providers for the best fine-accuracy, low-power match; the
            // array holds at most one entry.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(false);
            Location location = null;
            String providerName = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(providerName)) {
                location = locationManager.getLastKnownLocation(providerName);
            }
            obj = new JSONObject();
            // When no provider matches or no last location is known, location is null, this line
            // throws, and the array is returned empty.
            obj.put("lat", location.getLatitude());
            obj.put("lon", location.getLongitude());
            list.put(obj);
        } catch (Exception e) {
        }

        return list;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final String getWifiScanResults() {
        JSONArray list = new JSONArray();
        try {
            JSONObject obj;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanWifiResults = wifiManager.getScanResults();
            if (scanWifiResults != null && scanWifiResults.size() > 0) {
                for (ScanResult result : scanWifiResults) {
                    obj = new JSONObject();
                    obj.put("bssid", result.BSSID);
                    obj.put("level", result.level);
                    obj.put("frequency", result.frequency);
                    obj.put("SSID", result.SSID);
                    obj.put("capabilities", result.capabilities);
                    // timestamp is added only on API 17 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        obj.put("timestamp",result.timestamp);
                    }
                    list.put(obj);
                }
            }
        } catch (Exception | Error e) {
        }
        return list.toString();
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final JSONArray getCellInfo() {
        JSONArray list = new JSONArray();
        JSONObject obj;
        try {
            CellLocation location = telephonyManager.getCellLocation();
            if (location != null) {
                int cid = 0;
                int lac = 0;
                int psc = 0;
                if (location instanceof GsmCellLocation) {
                    cid = ((GsmCellLocation) location).getCid();
                    lac = ((GsmCellLocation) location).getLac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        psc = ((GsmCellLocation) location).getPsc();
                    }
                } else if (location instanceof CdmaCellLocation) {
                    // A CDMA cell maps its base station id to cid and its network id to lac, and
                    // psc stays 0. A GSM cell below API 9 also keeps psc at 0.
                    cid = ((CdmaCellLocation) location).getBaseStationId();
                    lac = ((CdmaCellLocation) location).getNetworkId();
                }
                obj = new JSONObject();
                obj.put("cid", cid);
                obj.put("lac", lac);
                obj.put("psc", psc);
                list.put(obj);
            }
            // A null neighbour list throws into the catch, which leaves only the serving cell
            // entry.
            List<NeighboringCellInfo> listNieghboringCellInfo = telephonyManager.getNeighboringCellInfo();
            if (listNieghboringCellInfo.size() > 0) {
                for (int i = 0; i < listNieghboringCellInfo.size(); i++) {
                    NeighboringCellInfo cellInfo = listNieghboringCellInfo.get(i);
                    obj = new JSONObject();
                    obj.put("cid", cellInfo.getCid());
                    obj.put("lac", cellInfo.getLac());
                    obj.put("psc", cellInfo.getPsc());
                    obj.put("nettype", cellInfo.getNetworkType());
                    obj.put("rssi", cellInfo.getRssi());
                    list.put(obj);
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    /**请求头*/
    public static Map<String, String> buildHeaders(Context context, String url) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/plain; charset=UTF-8");
        // Release 13 and package com.example.app give "Android/13 (com.example.app)".
        headers.put("User-Agent", "Android/" + Build.VERSION.RELEASE + " (" + context.getPackageName() + ")");
        return headers;
    }

    /**Bmob.initialize保存的应用ID*/
    public static String getAppKey(Context context) {
        return new PrefStore(context).getValue("appkey", "");
    }

    /**应用签名：应用ID与包名的md5*/
    public static String getAppSign(Context context) {
        // An app key "abc" and package "com.x" are hashed as the single string "abccom.x".
        return AesCrypto.md5(getAppKey(context) + context.getPackageName());
    }

    /**本机安装标识，首次使用时生成并保存*/
    public static String getUuid(Context context) {
        PrefStore store = new PrefStore(context);
        String uuid = store.getValue("uuid", "");
        // A stored empty string counts as no id, so a new random UUID is made and saved; later
        // calls return the saved one.
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            store.setValue("uuid", uuid);
        }
        return uuid;
    }

    /**当前时间（秒）*/
    public static long getTimeStamp() {
        // Integer division drops the milliseconds: 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    /**请求body：参数的JSON文本*/
    public static String buildBody(String params) {
        return params;
    }

    public static String buildSecretBody(Context context, String value, String params) {
        return buildBody(params);
    }

    public static String getDeviceId(Context context) {
        // Builds a fresh DeviceInfo on every call just to read the id.
        return new DeviceInfo(context).getDeviceId();
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static boolean isPhone(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // False for devices with no phone radio, such as a Wi-Fi-only tablet.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
