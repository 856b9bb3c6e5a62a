/*
 * Tests SpeedLimitManager against a tile server and its SQLite files. Each test gets the shared
 * manager, opens it, looks up points and then polls until a tile's download is answered.
 * Afterwards it reads the tiles and roads tables through separate connections. Two tests point
 * AppConstants.SERVER_URL at a local socket for the first tile, so they can hold back or write
 * that tile's answer by hand. The conditional-limit test fixes the default time zone for one
 * SpeedResult.update call and restores it afterwards.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import app.settings.AppConstants;
import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.Stmt;
import jsqlite.TableResult;

public class SpeedLimitManagerTest extends AppTestBase {

    /** Polls until the downloader has stored the tile and the lookup finds a speed. */
    static SpeedLimitManager.SpeedResult awaitSpeed(SpeedLimitManager manager, double lat, double lon) throws InterruptedException {
        SpeedLimitManager.SpeedResult result = manager.getSpeedLimit(lat, lon);
        // The loop keeps polling while found stays true: 200 tries at 50 ms each cap the wait near
        // 10 s, and the last result is returned either way.
        for (int i = 0; i < 200 && result.found; i++) {
            Thread.sleep(50);
            result = manager.getSpeedLimit(lat, lon);
        }
        return result;
    }

    static Database open(Context context, String name) throws jsqlite.Exception {
        Database db = new Database();
        // Each call makes a fresh connection to a file in the app's files directory, so the test
        // sees only what the manager has written to that file.
        db.open(context.getFilesDir() + "/" + name, Constants.SQLITE_OPEN_READWRITE);
        return db;
    }

    /** Rows of a table in the current database, read as the app stores them. */
    static int count(Context context, String table) throws jsqlite.Exception {
        // The count is nrows, which get_table sets from the rows it has read.
        return open(context, AppConstants.DB_FILE_NAME).get_table("SELECT * FROM " + table).nrows;
    }

    @Test
    public void downloadsTheTileIntoBothDatabasesThenFindsEachRoadsLimit() throws Exception {
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();

        // This lookup runs before the tile is downloaded, so it reports found true and unlimited
        // false.
        SpeedLimitManager.SpeedResult result = manager.getSpeedLimit(52.3705, 4.8900);
        assertFalse(result.unlimited);
        assertTrue(result.found);

        result = awaitSpeed(manager, 52.3705, 4.8900);
        assertFalse(result.found);
        assertEquals(50, result.effectiveSpeed, 0);
        // One successful tile feeds both files: four roads in the current database and one in the
        // old one.
        assertEquals(1, open(app, AppConstants.DB_FILE_NAME).get_table("SELECT * FROM tiles WHERE succes=1").nrows);
        assertEquals(4, count(app, "roads"));
        assertEquals(1, open(app, AppConstants.OLD_DB_FILE_NAME).get_table("SELECT * FROM roads").nrows);

        // 60 from 22:00 to 06:00, else 80.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour >= 22 || hour < 6 ? 60 : 80, manager.getSpeedLimit(52.3705, 4.8950).effectiveSpeed, 0);
        // No speed in the current database: the old one's road fills in.
        assertEquals(30, manager.getSpeedLimit(52.3705, 4.8850).effectiveSpeed, 0);

        // Clearing the cache must empty both tables of the current database.
        manager.clearCache();
        assertEquals(0, count(app, "tiles"));
        assertEquals(0, count(app, "roads"));
    }

    @Test
    public void aTileWithNoRoadsStaysLoading() throws Exception {
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        // This lookup queues a tile with no roads; the half-second sleep gives the downloader time
        // to take it first.
        manager.getSpeedLimit(52.3705, 4.9500);
        Thread.sleep(500);
        // The downloader takes one tile at a time, so the empty one was answered before this one.
        awaitSpeed(manager, 52.3705, 4.8900);

        SpeedLimitManager.SpeedResult result = manager.getSpeedLimit(52.3705, 4.9500);
        assertTrue(result.found);
        assertFalse(result.unlimited);
        // The empty tile is stored with succes=0, and lookups on it still answer found true.
        assertEquals(1, open(app, AppConstants.DB_FILE_NAME).get_table("SELECT * FROM tiles WHERE succes=0").nrows);
    }

    /**
     * Opens the manager with SERVER_URL at a local socket, looks up the tile at 52.3705, 4.9500
     * and returns that tile's request, still unanswered; later tiles go to the tile server again.
     */
    private Socket firstTileRequest(SpeedLimitManager manager) throws Exception {
        String server = AppConstants.SERVER_URL;
        // Port 0 takes a free port, with a backlog of one on loopback; the ten-second timeout
        // makes accept throw instead of hanging if no request comes.
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            first.setSoTimeout(10000);
            // The URL is swapped before open and before the lookup, so the first tile's request
            // reaches this socket; the finally block restores it for later tiles.
            AppConstants.SERVER_URL = "http://localhost:" + first.getLocalPort() + "/tiles";
            manager.open();
            manager.getSpeedLimit(52.3705, 4.9500);
            // The accepted socket outlives the closed ServerSocket, so the caller can still answer
            // or drop the request.
            return first.accept();
        } finally {
            AppConstants.SERVER_URL = server;
        }
    }

    @Test
    public void whileOneTileIsSlowTheNewestOfTheTilesQueuedAfterItIsFetched() throws Exception {
        // The server holds back its answer for the first tile while the phone moves through two
        // more tiles.
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        Socket held = firstTileRequest(manager);
        manager.getSpeedLimit(52.3705, 4.9300);
        manager.getSpeedLimit(52.3705, 4.8900);
        // Closing without an answer fails the held tile, which frees the downloader for the tiles
        // queued behind it.
        held.close();

        // The point at 4.8900 is the newest of the queued lookups, and its tile must end up
        // stored.
        assertFalse(awaitSpeed(manager, 52.3705, 4.8900).found);
    }

    @Test
    public void aTileThatFailsInTheOldDatabaseLeavesItWritableForTheNextTile() throws Exception {
        // The first tile's old road has no speed field: it fails once the old database's
        // transaction has begun.
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        Socket client = firstTileRequest(manager);
        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
        // Reads the request line and its headers, up to the blank line that ends them.
        while (!request.readLine().isEmpty()) { }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream before body.size() goes into
        // Content-Length.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(body)) {
            // Holds no current roads and one old road, "9", with no speedLimit field.
            deflater.write("{\"response\":{\"link\":[],\"link_old\":[{\"linkId\":\"9\",\"shape\":[]}]}}".getBytes("UTF-8"));
        }
        OutputStream out = client.getOutputStream();
        // With Connection: close and an exact length, the downloader reads just this body.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        body.writeTo(out);
        out.flush();

        // The next tile's road that only the old database holds is still stored and found.
        assertEquals(30, awaitSpeed(manager, 52.3705, 4.8850).effectiveSpeed, 0);
        client.close();
    }

    @Test
    public void aCursorWithNoTableOrReleasedHasNoRows() {
        // A null table yields no rows.
        assertFalse(new TableResultCursor(null).next());
        TableResult table = new TableResult();
        table.rows.add(new String[] {"1"});
        // Adding a row leaves the counts alone, so they are set by hand.
        table.nrows = table.ncolumns = 1;
        TableResultCursor rs = new TableResultCursor(table);
        // After release, next must return false even though a row is present.
        rs.release();
        assertFalse(rs.next());
    }

    /** Effective speed of a road of 80 with 60 from..to, at the given local time of day. */
    private double effectiveAt(int hhmm, int from, int to) {
        TimeZone zone = TimeZone.getDefault();
        // Minutes since UTC midnight.
        long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
        // The target time minus the UTC time, wrapped into -720..719 minutes; adding 36*60 keeps
        // the sum positive after Java's signed %. Example: hhmm 2330 at 10:00 UTC gives
        // 1410-600=810, then (810+2160)%1440-720 = -630, and 10:00 minus 10:30 is 23:30 local.
        long offset = ((hhmm / 100 * 60 + hhmm % 100 - utcMinutes) % (24 * 60) + 36 * 60) % (24 * 60) - 12 * 60;
        try {
            // A SimpleTimeZone without rules has a fixed offset, so the local clock reads hhmm.
            TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "at" + hhmm));
            SpeedLimitManager.SpeedResult result = SpeedLimitManager.getInstance(app).new SpeedResult();
            // Passes 80 and 60 together with the from..to window.
            result.update(false, 80, 60, from, to, 0, false, false);
            return result.effectiveSpeed;
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void conditionalLimitAppliesInsideItsWindowAlsoAcrossMidnight() {
        // Checks inside and outside a daytime window, both sides of midnight in a window that
        // crosses it, and a window whose start equals its end, which does not apply even at that
        // exact time.
        assertEquals(60, effectiveAt(1200, 700, 1900), 0);
        assertEquals(80, effectiveAt(2330, 700, 1900), 0);
        assertEquals(60, effectiveAt(2330, 2200, 600), 0);
        assertEquals(60, effectiveAt(500, 2200, 600), 0);
        assertEquals(80, effectiveAt(1200, 2200, 600), 0);
        assertEquals(80, effectiveAt(1200, 1200, 1200), 0);
    }

    @Test
    public void openingPurgesTilesAndRoadsFromTheFutureOrPastTheirAge() throws Exception {
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        long now = System.currentTimeMillis();
        // The three times are one hour ahead, one hour past TILE_MAX_AGE, and one hour ago; only
        // the last, with x = 2, may survive.
        long[] refreshed = {now + 3600000, now - AppConstants.TILE_MAX_AGE - 3600000, now - 3600000};
        Database db = open(app, AppConstants.DB_FILE_NAME);
        for (int i = 0; i < refreshed.length; i++) {
            // Each row gets its own x from i, with y fixed at 1.
            Stmt stmt = db.compile("INSERT INTO tiles (x, y, refreshed, succes) VALUES (?, 1, ?, 1)");
            stmt.bind(1, i);
            stmt.bind(2, refreshed[i]);
            stmt.step();
            stmt = db.compile("INSERT INTO roads (id, speed, refreshed) VALUES (?, 50, ?)");
            stmt.bind(1, "road" + i);
            stmt.bind(2, refreshed[i]);
            stmt.step();
        }

        // Opening again is what runs the purge.
        manager.open();

        assertEquals("[2]", java.util.Arrays.toString((String[]) db.get_table("SELECT x FROM tiles").rows.get(0)));
        assertEquals(1, count(app, "tiles"));
        assertEquals(1, count(app, "roads"));
    }
}
