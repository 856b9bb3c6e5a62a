/*
 * Looks up road speed limits near a position in a local SpatiaLite database that is filled tile by
 * tile from a server. getSpeedLimit turns the position into a tile and asks the background
 * TileDownloader to fetch that tile first. Once the tiles table marks the tile as succeeded, it
 * queries the nearest roads inside a small circle and fills SpeedResult objects, falling back to a
 * second database for roads that have no speed. TileDownloader runs a polling loop on the
 * AsyncTask thread pool, inflating and parsing each server reply and writing roads into both
 * databases inside transactions. open() or openDatabases() must run before getSpeedLimit, which
 * otherwise returns a default result; license state arrives separately through a local broadcast.
 */
package com.zennolix.mapsspeedlimits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import jsqlite.Database;
import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppConstants;
import app.settings.AppLogger;
import app.settings.LicenseChecker;

public class SpeedLimitManager {
    /**
     * Created once by getInstance and never replaced, so it keeps the Context passed on the first
     * call.
     */
    private static SpeedLimitManager instance;
    private static final String[] PRODUCT_IDS = {"speedlimits99"};
    private Database db;
    private Database oldDb;
    private boolean dbOpen = false;
    private boolean oldDbOpen = false;
    private Context context;
    /**
     * Turns ST_Distance results, which are in degrees for SRID 4326, into SpeedResult.distance,
     * and turns 20 into the search radius in degrees: 20 / 111111.111111 ≈ 0.00018.
     */
    private double mapScale = 111111.111111;
    /**
     * Geodesic length of one degree of longitude at the last queried latitude, written by
     * getSpeedLimit.
     */
    private double segmentLength = 0;
    /**
     * Counts consecutive calls in which neither the primary nor the secondary road had a speed, so
     * the previous result was returned. It stops at 3 and resets to 0 once either road has a
     * speed.
     */
    private int retryCount = 0;
    /**
     * Written only by licenseReceiver. resetLicense clears licenseReceived before it starts a new
     * check.
     */
    private Boolean licenseValid = false;
    private Boolean licenseReceived = false;
    private LicenseChecker licenseChecker;
    private LocalBroadcastManager broadcaster;
    private String statusText = "";
    /**
     * Formatted with Locale.ENGLISH so the decimal separator is always a dot, as the SQL and WKT
     * text built from them requires.
     */
    private String latText;
    private String lonText;
    /**
     * Listens only on the app-local LocalBroadcastManager, registered in the constructor.
     */
    private BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        public void onReceive (Context context, Intent intent) {
            if(intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_LICENSE")) {
                String command = intent.getStringExtra("license");
                licenseReceived = true;

                // Any value of the "license" extra other than "valid" counts as invalid.
                if(command.equals("valid")) licenseValid = true;
                else licenseValid = false;
            }
        }
    };
    /**
     * The result most recently handed out by getSpeedLimit. It is returned again while a lookup is
     * retried or repeated, and marked stale when the primary road lacks a speed.
     */
    private SpeedResult lastResult = new SpeedResult();
    /**
     * Number of consecutive calls that returned a secondary road whose effective speed matched
     * lastResult. It allows at most five such calls before the normal path runs.
     */
    private int repeatCount = 0;
    private SpeedPair oldResults;

    /**
     * Copies the bundled asset "db.sqlite" into path, under the old or the current file name. Both
     * databases therefore start from the same asset. It returns false only when opening or copying
     * threw. Close errors are logged but do not change the result.
     */
    private boolean copyDatabase(String path, Boolean old) {
        AssetManager am = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        boolean copied = true;

        try {
            is = am.open("db.sqlite");
            os = new FileOutputStream(path + "/" + (old ? AppConstants.OLD_DB_FILE_NAME : AppConstants.DB_FILE_NAME));
            SpeedLimitHelper.copyStream(is, os);
        }
        catch (IOException e) {
            AppLogger.log("Database/CopyDB/Exception1", e.toString());
            copied = false;
        }

        // The streams are closed also after a failed copy.
        try {
            if (is != null) is.close();
            if (os != null) {
                os.flush();
                os.close();
            }
        }
        catch (IOException e) {
            AppLogger.log("Database/CopyDB/Exception2", e.toString());
        }
        // The callers in openDatabases check that the file exists after the copy, rather than
        // using this value.
        return copied;
    }

    private SpeedPair results;
    private SpeedResult result;
    private TileDownloader tileDownloader;

    /**
     * These fields belong to the outer class, so every SpeedResult.update overwrites the same
     * calendar and hhmm.
     */
    Calendar calendar;
    int hhmm;

    /**
     * Synchronized, so two threads calling it at once cannot create two managers.
     */
    public static synchronized SpeedLimitManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeedLimitManager(context);
        }
        return instance;
    }

    /**
     * A freshly made result has speed -1, unlimited true and found true. getSpeedLimit returns it
     * unchanged when the database is not open.
     */
    public class SpeedResult {
        private boolean pendingFlag = false;
        public double speed = -1;
        public double conditionalSpeed = -1;
        public int conditionFrom = -1;
        public int conditionTo = -1;
        public double distance = 0;
        public boolean conditionActive = false;
        public double effectiveSpeed = -1;
        public boolean unlimited = true;
        public boolean failed = false;
        public boolean stale = false;
        /**
         * getSpeedLimit passes true here when the speed column is null, empty or zero, so true
         * marks a road without a usable speed.
         */
        public boolean found = true;

        public boolean isFailed() {
            return failed;
        }

        public boolean isUnlimited() {
            return unlimited;
        }

        /**
         * Stores the row values and then derives effectiveSpeed. It is the conditional speed while
         * the current time lies inside the from/to window, and the plain speed otherwise, or when
         * conditionalSpeed is not above zero.
         */
        public void update(boolean found, double speed, double conditionalSpeed, int conditionFrom, int conditionTo, double distance, boolean failed, boolean pendingFlag) {
            this.found = found;
            this.speed = speed;
            this.failed = failed;
            this.pendingFlag = pendingFlag;
            this.conditionalSpeed = conditionalSpeed;
            this.conditionFrom = conditionFrom;
            this.conditionTo = conditionTo;
            this.distance = distance;

            // Current time of day as hours * 100 + minutes
            calendar = Calendar.getInstance();
            // Example: 14:30 gives 14 * 100 + 30 = 1430, which matches the HHMM form expected in
            // conditionFrom and conditionTo.
            hhmm = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

            // The conditional limit applies between conditionFrom and conditionTo, possibly across midnight
            if (conditionalSpeed > 0) {
                // Example: a window from 700 to 900 is active at 800 through the first clause. A
                // window from 2200 to 600 wraps midnight, so the second clause makes it active at
                // 2300 (2300 >= 2200) and at 500 (500 < 600), but not at 1200.
                if ((hhmm >= conditionFrom && hhmm < conditionTo) || (conditionTo < conditionFrom && (hhmm >= conditionFrom || hhmm < conditionTo))) {
                    conditionActive = true;
                    effectiveSpeed = conditionalSpeed;
                }
                else {
                    conditionActive = false;
                    effectiveSpeed = speed;
                }
            }
            else {
                conditionActive = false;
                effectiveSpeed = speed;
            }
        }
    }

    /**
     * Holds the nearest road and a second road, preferably one with a different speed.
     */
    public class SpeedPair {
        public SpeedResult primary = new SpeedResult();
        public SpeedResult secondary = new SpeedResult();
    }

    /**
     * Runs a loop until cancelled. requestTile, called on the caller's thread, adds tiles to the
     * queue, and doInBackground takes them off and downloads them.
     */
    private class TileDownloader extends AsyncTask {
        private String query;
        private String speedText = "";
        private String speedCondText = "";
        private String fromText = "";
        private String toText = "";
        /**
         * Synchronized because requestTile and doInBackground change it from different threads.
         * Immediate requests go to index 0.
         */
        private List pendingTiles = Collections.synchronizedList(new ArrayList());
        /**
         * FIFO of the keys added to tileKeys, touched only by requestTile. It caps that map at 100
         * remembered tiles.
         */
        private ArrayList recentTiles = new ArrayList();
        /**
         * Keys of the form "x-y" for tiles already queued or recently requested. A request for a
         * key present here returns at once.
         */
        private Map tileKeys = Collections.synchronizedMap(new HashMap());

        private class TileKey {
            public int tileX, tileY;

            public TileKey(int x, int y) {
                tileX = x;
                tileY = y;
            }
        }

        /**
         * Queues tile (x, y) unless it is already known or its tiles row is still fresh. Before
         * queuing, it writes the row with the current time and succes=0, so getSpeedLimit treats
         * the tile as not yet available until the download sets succes=1.
         */
        public void requestTile(int x, int y, boolean immediate) {
            if (tileKeys.containsKey(x + "-" + y)) {
                return;
            }

            String query;
            try {
                boolean exists = false;
                boolean fromSuccess = false;

                query = "SELECT refreshed, succes FROM tiles WHERE x=" + String.valueOf(x) + " AND y=" + String.valueOf(y);
                TableResultCursor rs = new TableResultCursor(db.get_table(query));
                if (rs.next()) {
                    long refresh = rs.getLong(0);
                    fromSuccess = (rs.getInt(1) == 1);

                    // A successful tile is fresh for TILE_MAX_AGE and a failed one for
                    // FAILED_TILE_MAX_AGE. A fresh tile is not requested again, whichever way it
                    // ended.
                    if ((refresh > System.currentTimeMillis() - AppConstants.TILE_MAX_AGE && fromSuccess) || (refresh > System.currentTimeMillis() - AppConstants.FAILED_TILE_MAX_AGE && !fromSuccess)) {
                        rs.release();
                        return;
                    }
                    exists = true;
                }
                rs.release();

                AppLogger.log("Database/AddTile", String.valueOf(x) + "," + String.valueOf(y));

                // A new tile gets a row here. An existing stale row is reset below, which keeps
                // its old roads but clears its success flag.
                if (!exists) {
                    query = "INSERT INTO tiles (x, y, refreshed, succes) VALUES (" + String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(System.currentTimeMillis()) + ",0)";
                }
                else {
                    query = "UPDATE tiles SET refreshed=" + String.valueOf(System.currentTimeMillis()) + ", succes=0 WHERE x=" + String.valueOf(x) + " AND y=" + String.valueOf(y);
                }
                db.exec(query, null);
            }
            catch (jsqlite.Exception e) {
                AppLogger.log("Database/AddTile/InsertUpdateTile/Exception", e.toString());
                // On a database error nothing is queued or remembered, so a later call retries.
                return;
            }
            tileKeys.put(x + "-" + y, true);
            recentTiles.add(x + "-" + y);
            // Example: adding the 101st key removes the first key from both collections, so that
            // tile can be requested again.
            if (recentTiles.size() > 100) {
                tileKeys.remove(recentTiles.get(0));
                recentTiles.remove(0);
            }

            if (immediate) {
                pendingTiles.add(0, new TileKey(x, y));
            }
            else {
                pendingTiles.add(new TileKey(x, y));
            }
        }

        private String quadKey;

        /**
         * Binds SQL NULL for a null or empty value, so optional JSON fields end up as NULL columns
         * rather than empty strings.
         */
        private void bindOptional(Stmt stmt, int pos, String value) throws jsqlite.Exception {
            if (value == null || value.equals("")) {
                stmt.bind(pos);
            }
            else {
                stmt.bind(pos, value);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Captures the first and second numbers of a "number,number" pair. Each shape entry is
            // matched against it.
            Pattern p = Pattern.compile("([0-9\\.\\-]+),([0-9\\.\\-]+)");

            // cancel(false) only sets the flag checked here. A download already in progress
            // completes its pass first.
            while (!this.isCancelled()) {
                // While more than one tile is queued, the last (the oldest) is dropped without
                // downloading and its key is freed. Only the head, the newest request, gets fetched.
                if (pendingTiles.size() > 1) {
                    TileKey requested = (TileKey) pendingTiles.get(pendingTiles.size() - 1);
                    tileKeys.remove(String.valueOf(requested.tileX) + "-" + String.valueOf(requested.tileY));
                    pendingTiles.remove(pendingTiles.size() - 1);
                    // Skipping the sleep lets the queue shrink to one entry without waiting
                    // between drops.
                    continue;
                }
                else if (pendingTiles.size() > 0) {
                    boolean success = false;
                    Database transDb = null;
                    TileKey requested = (TileKey) pendingTiles.get(0);
                    // The tile row's refreshed time is copied into every road written for this
                    // tile. openDatabases then expires roads by the same rule as their tiles.
                    long refresh = 0;
                    try {
                        query = "SELECT refreshed FROM tiles WHERE x=" + String.valueOf(requested.tileX) + " AND y=" + String.valueOf(requested.tileY);
                        TableResultCursor rs = new TableResultCursor(db.get_table(query));

                        if (rs.next()) {
                            refresh = rs.getLong(0);
                        }
                        else {
                            // The row can be gone, for example after clearCache. The request is
                            // then dropped instead of fetched.
                            rs.release();
                            tileKeys.remove(String.valueOf(requested.tileX) + "-" + String.valueOf(requested.tileY));
                            pendingTiles.remove(requested);
                            SystemClock.sleep(AppConstants.POLL_INTERVAL);
                            continue;
                        }
                        rs.release();

                        // The key is freed before the fetch. A new requestTile for this tile is
                        // then held back only by the age check on its just-written row.
                        tileKeys.remove(String.valueOf(requested.tileX) + "-" + String.valueOf(requested.tileY));
                        pendingTiles.remove(requested);

                        // The quad key at TILE_ZOOM is the only parameter sent to the server.
                        quadKey = SpeedLimitHelper.tileToQuadKey(requested.tileX, requested.tileY, AppConstants.TILE_ZOOM);
                        URL url = new URL(AppConstants.SERVER_URL + "?q=" + quadKey);

                        AppLogger.log("Database/speed", "Get tile " + String.valueOf(requested.tileX) + ", " + String.valueOf(requested.tileY) + ", qk=" + quadKey);

                        URLConnection conn = url.openConnection();

                        conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                        conn.setReadTimeout(AppConstants.READ_TIMEOUT);

                        // The body is read as zlib-deflated data, and newlines are dropped while
                        // joining lines into one JSON string. The reader closes the stream also
                        // when reading fails.
                        InflaterInputStream iis = new InflaterInputStream(conn.getInputStream());
                        String json = "", chunk;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(iis))) {
                            while ((chunk = reader.readLine()) != null) {
                                json += chunk;
                            }
                        }

                        // A body that is not a JSON object throws JSONException, which ends this
                        // tile as a failure.
                        JSONObject result = new JSONObject(json);

                        if (result.has("response")) {
                            JSONObject o = result.getJSONObject("response");

                            // Without "link" the tile keeps succes=0, so the request age check
                            // alone decides when it is tried again.
                            if (!o.has("link")) {
                                SystemClock.sleep(AppConstants.POLL_INTERVAL);
                                continue;
                            }

                            // "link" holds roads for the current database, "link_old" for the old one
                            for (int l = 0; l <= 1; l++) {
                                JSONArray links;
                                Database dbRef = (l == 1 ? oldDb : db);

                                // getJSONArray throws JSONException when the key is absent, so a
                                // reply needs both "link" and "link_old".
                                links = o.getJSONArray("link" + (l == 1 ? "_old" : ""));

                                // An empty array opens no transaction. If both arrays are empty,
                                // the tile is never marked successful.
                                if (links.length() > 0) {
                                    dbRef.exec("BEGIN", null);
                                    // Remembers the database that last began a transaction, so the
                                    // failure path below rolls back only that one.
                                    transDb = dbRef;

                                    for (int i = 0; i < links.length(); i++) {
                                        JSONObject link = links.getJSONObject(i);

                                        // Links without an id or a shape are skipped. speedLimit,
                                        // by contrast, is required, because getString throws when
                                        // it is absent.
                                        if (link.has("linkId") && link.has("shape")) {
                                            JSONArray shp = link.getJSONArray("shape");
                                            String shape = "";
                                            for (int j = 0; j < shp.length(); j++) {
                                                Matcher m = p.matcher(shp.getString(j));

                                                if (m.find()) {
                                                    // Example: the entries "52.1,4.3" and "52.2,4.4"
                                                    // give "4.3 52.1,4.4 52.2". Each pair is written in
                                                    // reverse order, as WKT takes x before y.
                                                    shape = shape + (shape.equals("") ? "" : ",") + m.group(2) + " " + m.group(1);
                                                }
                                            }

                                            String linkId = link.getString("linkId");
                                            String speedLimit = link.getString("speedLimit");
                                            String speedCond = link.has("speedLimitConditional") ? link.getString("speedLimitConditional") : null;
                                            String speedCondFrom = link.has("speedLimitConditionalFrom") ? link.getString("speedLimitConditionalFrom") : null;
                                            String speedCondTo = link.has("speedLimitConditionalTo") ? link.getString("speedLimitConditionalTo") : null;

                                            // A bound parameter is used here because linkId comes
                                            // from the server.
                                            query = "SELECT id FROM roads WHERE id=?";
                                            Stmt stmt = dbRef.compile(query);
                                            boolean known;
                                            try {
                                                stmt.bind(1, linkId);
                                                known = stmt.step();
                                            }
                                            finally {
                                                stmt.close();
                                            }

                                            // A known road is updated in place. Otherwise it is
                                            // inserted, and OR IGNORE makes an insert that would
                                            // violate a constraint a no-op instead of an error.
                                            if (known) {
                                                query =
                                                        "UPDATE roads SET " +
                                                                "speed=?," +
                                                                "speedcond=?," +
                                                                "speedcondfrom=?," +
                                                                "speedcondto=?," +
                                                                "geom=GeomFromText(?, 4326)," +
                                                                "refreshed=?" +
                                                                " WHERE id=?";
                                            }
                                            else {
                                                query =
                                                        "INSERT OR IGNORE INTO roads (speed, speedcond, speedcondfrom, speedcondto, geom, refreshed, id) VALUES (" +
                                                                "?,?,?,?,GeomFromText(?, 4326),?,?)";
                                            }
                                            stmt = dbRef.compile(query);
                                            try {
                                                bindOptional(stmt, 1, speedLimit);
                                                bindOptional(stmt, 2, speedCond);
                                                bindOptional(stmt, 3, speedCondFrom);
                                                bindOptional(stmt, 4, speedCondTo);
                                                // If no shape entry matched the pattern, this binds
                                                // "LINESTRING()".
                                                stmt.bind(5, "LINESTRING(" + shape + ")");
                                                stmt.bind(6, refresh);
                                                stmt.bind(7, linkId);
                                                stmt.step();
                                            }
                                            finally {
                                                stmt.close();
                                            }
                                        }
                                    }

                                    // The tiles table always lives in db, so this runs against db
                                    // even while the transaction is on oldDb. This flag is what
                                    // getSpeedLimit checks before it trusts the roads.
                                    query = "UPDATE tiles SET succes=1 WHERE x=" + String.valueOf(requested.tileX) + " AND y=" + String.valueOf(requested.tileY);
                                    db.exec(query, null);

                                    dbRef.exec("COMMIT", null);

                                    success = true;
                                }
                            }
                        }
                    }
                    catch (MalformedURLException e) {
                        AppLogger.log("Database/GetFromServer/MalformedURLException", e.toString());
                        success = false;
                    }
                    catch (IOException e) {
                        AppLogger.log("Database/GetFromServer/IOException", e.toString());
                        success = false;
                    }
                    catch (jsqlite.Exception e) {
                        AppLogger.log("Database/GetFromServer/JSQLException", e.toString());
                        success = false;
                    }
                    catch (JSONException e) {
                        AppLogger.log("Database/GetFromServer/JSONException", e.toString());
                        success = false;
                    }

                    // Writes made before the failure in this pass are undone only on the last
                    // database that began a transaction.
                    if (!success && transDb != null) {
                        try {
                            transDb.exec("ROLLBACK", null);
                        }
                        catch (jsqlite.Exception e) {
                            AppLogger.log("Database/GetFromServer/Rollback/JSSQLException", e.toString());
                        }
                    }

                }

                // Paces the loop whether the queue was empty or a tile was just handled.
                SystemClock.sleep(AppConstants.POLL_INTERVAL);
            }

            return null;
        }
    }

    /** Returns false when the cache could not be cleared. */
    public boolean clearCache() {
        try {
            db.exec("DELETE FROM tiles", null);
            db.exec("DELETE FROM roads", null);
        }
        catch (jsqlite.Exception e) {
            AppLogger.log("Database/ClearCache/Exception", e.toString());
            return false;
        }
        return true;
    }

    public void stop() {
        cancelDownload();
    }

    /**
     * Does nothing when db never opened, since tileDownloader is created only after a successful
     * open.
     */
    public void cancelDownload() {
        if (dbOpen) {
            tileDownloader.cancel(false);
        }
    }

    /**
     * Each call builds new result objects. It queues the tile under the position at the front of
     * the queue and returns a result only once that tile's download has succeeded. Between calls
     * it uses lastResult, retryCount and repeatCount to hold a previous answer while the data is
     * incomplete or repeats.
     */
    public SpeedResult getSpeedLimit(double lat, double lon) {
        results = new SpeedPair();
        oldResults = new SpeedPair();
        result = new SpeedResult();

        String query;

        if (!dbOpen) {
            return result;
        }

        // The latitude and longitude are formatted to six decimals for use in the WKT strings
        // below.
        latText = String.format(Locale.ENGLISH, "%.6f", lat);
        lonText = String.format(Locale.ENGLISH, "%.6f", lon);

        // Example: at lat 52 and lon 4.3 this measures LINESTRING(3.800000 52.000000, 4.800000
        // 52.000000), one degree of longitude at that latitude. The same query also checks that
        // SpatiaLite functions answer before the real lookup.
        query = "SELECT GeodesicLength(GeomFromText('LINESTRING(" +
                String.format(Locale.ENGLISH, "%.6f", lon - 0.5) +
                " " + latText + ", " +
                String.format(Locale.ENGLISH, "%.6f", lon + 0.5) +
                " " + latText + ")',4326))";

        try {
            TableResultCursor rs = new TableResultCursor(db.get_table(query));

            if (rs.next()) {
                segmentLength = rs.getDouble(0);
            }
            else {
                rs.release();
                result.failed = true;
                return result;
            }
            rs.release();
        }
        catch (jsqlite.Exception e) {
            AppLogger.log("Database/GetSpeed/GetLength/Exception", e.toString());
            result.failed = true;
            return result;
        }

        IntPair requestedTile = SpeedLimitHelper.latLonToTile(lat, lon);

        // The current tile goes to the front of the queue. requestTile ignores it while it is
        // fresh or already queued.
        tileDownloader.requestTile(requestedTile.first, requestedTile.second, true);

        TableResultCursor rs = null;

        try {
            query = "SELECT x FROM tiles WHERE x=" + String.valueOf(requestedTile.first) + " AND y=" + String.valueOf(requestedTile.second) + " AND succes=1";

            rs = new TableResultCursor(db.get_table(query));

            // Until the tile is marked succes=1, the caller gets a result with unlimited false and
            // the default speed -1.
            if (!rs.next()) {
                rs.release();
                result.unlimited = false;
                return result;
            }
            rs.release();
        }
        catch (jsqlite.Exception e) {
            AppLogger.log("Database/GetSpeed/GetTile/Exception", e.toString());
            result.failed = true;
            return result;
        }

        // Finds roads whose spatial index box meets a circle of 20 / mapScale degrees around the
        // point, nearest first. Column 5 is the distance in degrees.
        query = "SELECT id, speed, speedcond, speedcondfrom, speedcondto, ST_Distance(geom, GeomFromText('POINT(" +
                lonText + " " + String.format(Locale.ENGLISH, "%.6f", lat) + ")')) as dist " + 
                "FROM roads WHERE ROWID IN " +
                "(SELECT ROWID FROM SpatialIndex WHERE f_table_name='roads' AND " +
                "search_frame=BuildCircleMbr(" +
                lonText + "," + latText + "," +
                String.valueOf(20 / mapScale) +
                ") ) " +
                "ORDER BY dist";

        try {
            rs = new TableResultCursor(db.get_table(query));

            if (rs.next()) {
                // Column 1 is read both as a string and as a number, so that null, empty and zero
                // all mark the road as lacking a speed.
                results.primary.update(
                        (rs.getString(1) == null || rs.getString(1).equals("") || rs.getDouble(1) == 0),
                        rs.getDouble(1),
                        rs.getDouble(2),
                        rs.getInt(3),
                        rs.getInt(4),
                        rs.getDouble(5) * mapScale,
                        false,
                        false);

                if (rs.next()) {
                    results.secondary.update(
                            (rs.getString(1) == null || rs.getString(1).equals("") || rs.getDouble(1) == 0),
                            rs.getDouble(1),
                            rs.getDouble(2),
                            rs.getInt(3),
                            rs.getInt(4),
                            rs.getDouble(5) * mapScale,
                            false,
                            false);

                    // Prefer a second road with a different speed limit
                    if (results.secondary.speed == results.primary.speed) {
                        // The third row replaces the secondary whatever its speed. With only two
                        // rows, the secondary keeps the same speed as the primary.
                        if (rs.next()) {
                            results.secondary.update(
                                    (rs.getString(1) == null || rs.getString(1).equals("") || rs.getDouble(1) == 0),
                                    rs.getDouble(1),
                                    rs.getDouble(2),
                                    rs.getInt(3),
                                    rs.getInt(4),
                                    rs.getDouble(5) * mapScale,
                                    false,
                                    false);
                        }
                    }
                }
            }

            rs.release();

        }
        catch (jsqlite.Exception e) {
            AppLogger.log("Database/GetSpeed/SpeedQuery/Exception", e.toString());
            results.primary.failed = true;
        }

        // Fall back to the old database when no speed was found
        if (results.primary.found || results.secondary.found) {
            try {
                // The same query and search circle run against oldDb.
                rs = new TableResultCursor(oldDb.get_table(query));

                if (rs.next()) {
                    // Only the first oldDb row is used. It replaces the primary if the primary
                    // lacks a speed, and otherwise the secondary.
                    if (results.primary.found) {
                        results.primary.update(
                                (rs.getString(1) == null || rs.getString(1).equals("") || rs.getDouble(1) == 0),
                                rs.getDouble(1),
                                rs.getDouble(2),
                                rs.getInt(3),
                                rs.getInt(4),
                                rs.getDouble(5) * mapScale,
                                false,
                                false);
                    }
                    else if (results.secondary.found) {
                        results.secondary.update(
                                (rs.getString(1) == null || rs.getString(1).equals("") || rs.getDouble(1) == 0),
                                rs.getDouble(1),
                                rs.getDouble(2),
                                rs.getInt(3),
                                rs.getInt(4),
                                rs.getDouble(5) * mapScale,
                                false,
                                false);
                    }
                }

                rs.release();
            }
            catch (jsqlite.Exception e) {
                AppLogger.log("Database/GetSpeed/SpeedQuery/Exception", e.toString());
                oldResults.primary.failed = true;
            }
        }

        // As soon as either road has a speed, the retry budget for the both-missing case is
        // restored.
        if (!results.primary.found || !results.secondary.found) {
            retryCount = 0;
        }

        if (!lastResult.found && !results.secondary.found) {
            // Compares effective speeds rounded to three decimals. For example, 50.0004 and 50.0
            // both round to 50.0, so the secondary is returned and stored as lastResult for up to
            // five calls in a row.
            if (Math.round(results.secondary.effectiveSpeed * 1000.0) / 1000.0 == Math.round(lastResult.effectiveSpeed * 1000.0) / 1000.0 && repeatCount <= 4) {
                repeatCount++;
                return lastResult = results.secondary;
            }
        }
        repeatCount = 0;

        // When both roads lack a speed, lastResult is returned for up to three calls before the
        // checks below take over.
        if (results.primary.found && results.secondary.found && retryCount < 3) {
            retryCount++;
            rs.release();
            return lastResult;
        }
        // When the primary lacks a speed, the previous answer is reused and flagged as stale
        // rather than replaced.
        if (results.primary.found) {
            lastResult.stale = true;
            return lastResult;
        }

        // Only here does a new primary with a speed become lastResult.
        lastResult = results.primary;
        return results.primary;
    }

    /**
     * Restarts the license check before opening, so licenseReceived is false until the next
     * broadcast arrives.
     */
    public void open() {
        AppLogger.log("Database/Open", "start");
        resetLicense();
        openDatabases();
    }

    /**
     * Reuses connections that are already open and only opens what is not. Starts a new
     * tileDownloader on every successful call, in place of the earlier one.
     */
    public void openDatabases() {
        if (!dbOpen) {
            db = new Database();
        }
        if (!oldDbOpen) {
            oldDb = new Database();
        }

        // Both database files live in the app's private files directory.
        String dbPath = context.getFilesDir().toString();

        try {
            // A file named "db" in that directory is deleted on every open.
            File db_file = new File(dbPath + "/db");
            if (db_file.exists()) {
                db_file.delete();
            }

            db_file = new File(dbPath + "/" + AppConstants.DB_FILE_NAME);
            // A missing database file is recreated from the bundled asset, so a first open starts
            // with the shipped data.
            if (!db_file.exists()) {
                copyDatabase(dbPath, false);
            }

            AppLogger.log("Database/OpenDatabase", db_file.toString() + (db_file.exists() ? " exists" : " does not exist"));

            if (db_file.exists()) {
                if (!dbOpen) {
                    AppLogger.log("Database/OpenDatabase", "Database not yet open, creating new connection");
                    db.open(db_file.toString(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                }
                else {
                    AppLogger.log("Database/OpenDatabase", "Databaseconnection already opened, reusing");
                }

                // dbOpen is set before the queries below. An exception in them then sets it back
                // to false in the catch.
                dbOpen = true;

                AppLogger.log("Database/OpenDatabase", "Database opened");

                TableResultCursor rs = new TableResultCursor(db.get_table("SELECT spatialite_version();"));

                if (rs.next()) {
                    AppLogger.log("Database/OpenDatabase", "SL version: " + rs.getString(0));
                }

                rs.release();

                // Removes tiles and roads refreshed in the future, for example after a clock
                // change, or longer ago than TILE_MAX_AGE. This runs on db only.
                String query = "DELETE FROM tiles WHERE refreshed > " + String.valueOf(System.currentTimeMillis()) + " OR refreshed < " + String.valueOf(System.currentTimeMillis() - AppConstants.TILE_MAX_AGE);
                db.exec(query, null);

                query = "DELETE FROM roads WHERE refreshed > " + String.valueOf(System.currentTimeMillis()) + " OR refreshed < " + String.valueOf(System.currentTimeMillis() - AppConstants.TILE_MAX_AGE);
                db.exec(query, null);

                db_file = new File(dbPath + "/" + AppConstants.OLD_DB_FILE_NAME);
                if (!db_file.exists()) {
                    copyDatabase(dbPath, true);
                }

                // If the old file could not be copied, oldDbOpen stays false, yet the downloader
                // below is still started.
                if (db_file.exists()) {
                    if (!oldDbOpen) {
                        AppLogger.log("Database/OpenDatabase", "Old database not yet open, creating new connection");
                        oldDb.open(db_file.toString(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                    }
                    else {
                        AppLogger.log("Database/OpenDatabase", "Old databaseconnection already opened, reusing");
                    }

                    oldDbOpen = true;
                }

                // A downloader from an earlier open is stopped, so only one loop runs.
                if (tileDownloader != null) tileDownloader.cancel(false);
                tileDownloader = new TileDownloader();
                // The thread pool executor lets this loop run alongside other AsyncTasks instead
                // of blocking the serial executor.
                tileDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                // dbOpen stays false when the file is missing, so getSpeedLimit returns default
                // results and cancelDownload does nothing.
                dbOpen = false;
            }
        }
        catch (jsqlite.Exception e) {
            dbOpen = false;
            AppLogger.log("Database/OpenDatabase/Open/Exception", e.getMessage());
            Log.v("error", e.getMessage());
        }

    }

    /**
     * The outcome is not returned here. It arrives later through licenseReceiver, which sets both
     * flags.
     */
    public void resetLicense() {
        licenseReceived = false;
        licenseChecker.startCheck();
    }

    public void shutdown() {
        stop();
    }

    /**
     * Protected so that instances come from getInstance. The receiver is registered here, once per
     * manager, so license broadcasts are seen even before open().
     */
    protected SpeedLimitManager(Context context) {
        this.context = context;

        broadcaster = LocalBroadcastManager.getInstance(context);
        licenseChecker = new LicenseChecker(context);
        broadcaster.registerReceiver(licenseReceiver, new IntentFilter("ACTION_MAPS_SPEED_LIMITS_LICENSE"));
    }
}
