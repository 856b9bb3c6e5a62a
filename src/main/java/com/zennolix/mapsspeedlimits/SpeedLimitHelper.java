/*
 * Static helpers shared across the app: setup and permission checks, a country-based sign style
 * and speed unit, installer lookup, map tile math and stream copying. isFullyAuthorized chains
 * several checks in a fixed order and returns false at the first one that fails, reusing
 * isInstalledFromStore, isAccessibilityServiceEnabled and hasOverlayPermission. logPermissions
 * runs most of the same checks but only logs each result. getSignShape and getSpeedUnit both
 * derive from getCountryCode and fall back to the round sign and km/h when no code is available.
 * The public static fields are mutable shared state, and other classes such as SpeedSignView read
 * them directly.
 */
package com.zennolix.mapsspeedlimits;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.settings.AppLogger;
import app.settings.AppConstants;

public abstract class SpeedLimitHelper {
    /**
     * Length of the inactive-license countdown in seconds; SpeedSignView also multiplies it by
     * 1000 to set the duration of its scroll animation.
     */
    public static Integer trialSeconds = 15;
    public static Boolean initialFlag;
    /**
     * The chained assignment sets both initialFlag and initialFlagCopy to FALSE when the class
     * loads.
     */
    public static Boolean initialFlagCopy = initialFlag = Boolean.FALSE;
    /**
     * Time in epoch milliseconds of the last true result from shouldRefresh; starting at 0 makes
     * the first call return true.
     */
    public static long lastCheckTime = 0;
    public static Integer refreshIntervalSeconds = 60;
    public static boolean appInForeground = false;
    /**
     * Runtime permissions that isFullyAuthorized requires and logPermissions reports; both skip
     * BLUETOOTH_CONNECT below Android 12 (API 31).
     */
    public static String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.INTERNET
    };
    public static String packageName = "com.zennolix.mapsspeedlimits";
    public static String appVersion =  "2";

    public static final String [] dataFileNames = new String[] {
        "speedlimits99","speedlimits299"
    };

    /**
     * Copies until read returns -1, writing only the bytesRead bytes of each 1 KB chunk so a short
     * final read adds no stale bytes; neither stream is flushed or closed here, so the caller owns
     * both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }
    /**
     * Converts a latitude and longitude to the Web Mercator tile column and row at
     * AppConstants.zoom, with 2^zoom tiles per axis. Example at zoom 3: latitude 0 and longitude 0
     * give x = 180/360*8 = 4 and y = (1 - ln(1)/pi)/2*8 = 4, so tile 4, 4.
     */
    public static IntPair latLonToTile(double latitude, double longitude) {
        int tileX = (int) Math.floor((longitude + 180) / 360 * (1 << AppConstants.zoom));
        int tileY = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * (1 << AppConstants.zoom));
        // The clamps keep both indices in 0..2^zoom-1: longitude 180 yields x = 2^zoom, latitudes
        // beyond about ±85.05 degrees push y outside the grid, and at the poles the logarithm is
        // infinite and the int cast saturates, which the same clamps catch.
        if (tileX < 0) {
            tileX = 0;
        }
        if (tileX >= (1 << AppConstants.zoom)) {
            tileX = (1 << AppConstants.zoom) - 1;
        }
        if (tileY < 0) {
            tileY = 0;
        }
        if (tileY >= (1 << AppConstants.zoom)) {
            tileY = (1 << AppConstants.zoom) - 1;
        }
        return new IntPair(tileX, tileY);
    }

    // True at most once per minute
    public static Boolean shouldRefresh() {
        // lastCheckTime changes only when the result is true, so calls inside the window do not
        // push the next true result further out.
        Boolean result = (System.currentTimeMillis() - 60000 > lastCheckTime);
        if (result) {
            lastCheckTime = System.currentTimeMillis();
        }
        return result;
    }
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true; // < 6.0 - has permission at install time

        // From Android 8.1 (API 27) on, the answer from canDrawOverlays is taken as final.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return  Settings.canDrawOverlays(context);
        }
        // On Android 6.0 to 8.0, a true result from canDrawOverlays is accepted at once. A false
        // result is double-checked by adding a zero-size, non-focusable, non-touchable overlay
        // view and removing it again.
        if (Settings.canDrawOverlays(context))
            return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null)
                return false; // getSystemService might return null
            View viewToAdd = new View(context);
            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android 8.0 on, and
            // TYPE_SYSTEM_ALERT serves the older versions.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            // Reaching here means addView accepted the overlay window; any exception from it, such
            // as a refused window type, goes to the catch and reports no permission.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns true only when every check passes, in this order: installed from the store, the
     * skipaccept preference set, this app's accessibility service enabled, overlay permission,
     * each required runtime permission, and the GPS provider switched on. The preference is read
     * first but tested second.
     */
    public static boolean isFullyAuthorized(Context context) {
        Boolean skipAccept = context.getSharedPreferences(packageName,Context.MODE_PRIVATE).getBoolean("skipaccept",false);
        if (!isInstalledFromStore(context)) { return false; }
        if (!skipAccept) { return false; }
        if (!isAccessibilityServiceEnabled(context.getContentResolver())) {return false;}
        if (!hasOverlayPermission(context)) {return false;}
        for (String permission : SpeedLimitHelper.requiredPermissions) {
            // BLUETOOTH_CONNECT exists as a runtime permission only from Android 12 (API 31), so
            // it is not required on earlier versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (permission == Manifest.permission.BLUETOOTH_CONNECT)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Requires the GPS provider itself to be switched on, which location permission alone does
        // not ensure.
        if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return true;
    }
    /**
     * The US and Canada get the square sign; every other code, and a missing code, get the round
     * one. The detected code is logged first.
     */
    public static String getSignShape(Context context) {
        String countryCode = getCountryCode(context);
        AppLogger.log("country",countryCode);
        if (countryCode == null) return "round";
        if (countryCode.equals("ca") || countryCode.equals("us"))  return "square";
        return "round";
    }
    public static String getSpeedUnit(Context context) {
        String countryCode = getCountryCode(context);
        if (countryCode == null) return "kmh";
        // Codes are compared in lower case, the form getCountryCode returns; any code not listed
        // falls through to km/h.
        switch (countryCode) {
            case ("as"): // "American Samoa"
            case ("ag"): // "Antigua and Barbuda"
            case ("bs"): // "Bahamas"
            case ("bz"): // "Belize"
            case ("dm"): // "Dominica"
            case ("fk"): // "Falkland Islands (Malvinas)"
            case ("gd"): // "Grenada"
            case ("gu"): // "Guam"
            case ("gb"): // "United Kingdom"
            case ("ky"): // "Cayman Islands"
            case ("lc"): // "Saint Lucia"
            case ("mm"): // "Myanmar"
            case ("mp"): // "Northern Mariana Islands"
            case ("pr"): // "Puerto Rico"
            case ("tc"): // "Turks and Caicos Islands"
            case ("us"): // "United States"
            case ("vc"): // "Saint Vincent And The Grenadines"
            case ("vg"): // "British Virgin Islands"
            case ("vi"): // "Virgin Islands US"
            case ("ws"): // "Samoa"
                return "mph";
            default:
                return "kmh";
        }
    }
    /**
     * On Android 11 (API 30) and later the result is never null. A missing installer or an unknown
     * package is replaced by a labelled string containing the package name, and
     * isInstalledFromStore then rejects it. Below API 30 the older getInstallerPackageName is used
     * and may return null.
     */
    public static String getInstallerPackage(Context context) {
        String installer = null;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
                if (installer == null) installer = "InstallerPackageNull: "+context.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                installer = "NameNotFound: "+context.getPackageName();
            }
        } else {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        return installer;
    }
    /**
     * Uses the country of the current mobile network, not the device locale. Only a two-letter
     * value is accepted, and Locale.US lower-casing makes it match the lower-case codes in
     * getSpeedUnit and getSignShape on any device locale. An empty value, a missing network or any
     * exception yields null.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String cc = tm.getNetworkCountryIso();
            if (cc != null && cc.length() == 2) return cc.toLowerCase(Locale.US);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Requires the global accessibility switch to be 1 and this app's service to appear in the
     * colon-separated list of enabled services. The service is matched case-insensitively in
     * either its full or its short component form. A missing ACCESSIBILITY_ENABLED setting counts
     * as disabled.
     */
    public static boolean isAccessibilityServiceEnabled(ContentResolver contentResolver) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String componentName = splitter.next();
                    if (componentName.equalsIgnoreCase("com.zennolix.mapsspeedlimits/com.zennolix.mapsspeedlimits.MSLAccessibilityService")
                    ||  componentName.equalsIgnoreCase("com.zennolix.mapsspeedlimits/.MSLAccessibilityService")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Accepts only the two installer package names below; a null result from getInstallerPackage
     * on older Android counts as not installed from the store.
     */
    public static boolean isInstalledFromStore(Context context) {
        String installer = getInstallerPackage(context);
        return (installer != null && (installer.equals("com.android.vending") || installer.equals("com.google.android.feedback")));
    }
    /**
     * Logs PASSED or FAILED for each check without changing any state. It adds the two foreground
     * service permissions, which isFullyAuthorized does not require, and leaves out the installer,
     * preference and GPS checks.
     */
    public static void logPermissions(Context context) {
        AppLogger.log("Global/logPermissions",(ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED ? "FAILED" : "PASSED") + " " + Manifest.permission.FOREGROUND_SERVICE);
        AppLogger.log("Global/logPermissions",(ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED ? "FAILED" : "PASSED") + " " + Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        AppLogger.log("Global/logPermissions",(SpeedLimitHelper.isAccessibilityServiceEnabled(context.getContentResolver()) ? "PASSED" : "FAILED") + " accessibility enabled");
        AppLogger.log("Global/logPermissions",(SpeedLimitHelper.hasOverlayPermission(context) ? "PASSED" : "FAILED") + " can draw overlays");
        for(String permission : SpeedLimitHelper.requiredPermissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (permission == Manifest.permission.BLUETOOTH_CONNECT)) {
                AppLogger.log("Global/logPermissions","Skip BLUETOOTH_CONNECT permission");
                continue;
            } else {
                AppLogger.log("Global/logPermissions", (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED ? "FAILED" : "PASSED") + " " + permission);
            }
        }
    }
    /**
     * Builds the tile's quadkey, one digit per zoom level, most significant first. Each digit is
     * the tileX bit (0 or 1) plus 2 where the tileY bit is set. Example: tile 5, 4 at zoom 3 gives
     * "301". zoom must be 0..32; 0 returns "".
     */
    public static String tileToQuadKey(int tileX, int tileY, int zoom) {
        String result = "";
       // The mask walks from bit zoom-1 down to bit 0, so any coordinate bits above zoom are
       // ignored.
       for (int counter = zoom; counter > 0; counter--) {
           int bit = 0;
           int mask = 1 << (counter - 1);
           if ((tileX & mask) != 0) {
               bit = 1;
           }
           if ((mask & tileY) != 0) {
              bit += 2;
           }
           result += String.valueOf(bit);
       }
       return result;
    }
}
