/*
 * Stand-in for the app's own tile server, which can't be had here. It serves, on this machine, the
 * roads of a small data file (roads.txt beside this file) tile by tile, as the tile downloader in
 * SpeedLimitManager reads them:
 *   GET <url>?q=<quadkey>  ->  zlib-deflated {"response":{"link":[...],"link_old":[...]}}
 * Start it with: java -cp target/classes tileserver.TileServer [port] [data file]
 */
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public final class TileServer implements HttpHandler
{
	/**
	 * One line of the data file, tab separated: list (link or link_old), linkId, speedLimit,
	 * speedLimitConditional, speedLimitConditionalFrom, speedLimitConditionalTo, and the shape as
	 * "lat,lon" points separated by spaces. Empty conditional fields mean the road has none.
	 */
	private static final class Road
	{
		String list;
		String[] fields;
		double[][] points;
	}

	private final List<Road> roads = new ArrayList<Road>();
	private final HttpServer server;

	public TileServer(int port, File data) throws IOException
	{
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] f = line.split("\t", -1);
			Road road = new Road();
			road.list = f[0];
			road.fields = f;
			String[] pts = f[6].trim().split(" +");
			road.points = new double[pts.length][];
			for (int i = 0; i < pts.length; i++)
			{
				String[] latlon = pts[i].split(",");
				road.points[i] = new double[]{Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1])};
			}
			roads.add(road);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tiles", this);
		server.start();
	}

	/** The address to give AppConstants.SERVER_URL. */
	public String url()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/tiles";
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		String quadKey = query == null || !query.startsWith("q=") ? "" : query.substring(2);
		// Each quadkey digit carries one bit of x (value 1) and one bit of y (value 2), most
		// significant first; the number of digits is the zoom.
		int x = 0, y = 0;
		for (char c : quadKey.toCharArray())
		{
			int digit = c - '0';
			x = (x << 1) | (digit & 1);
			y = (y << 1) | ((digit >> 1) & 1);
		}
		StringBuilder link = new StringBuilder(), linkOld = new StringBuilder();
		for (Road road : roads)
		{
			if (inTile(road, x, y, quadKey.length()))
			{
				StringBuilder list = road.list.equals("link_old") ? linkOld : link;
				list.append(list.length() == 0 ? "" : ",").append(json(road));
			}
		}
		String body = "{\"response\":{\"link\":[" + link + "],\"link_old\":[" + linkOld + "]}}";

		exchange.sendResponseHeaders(200, 0);
		OutputStream os = new DeflaterOutputStream(exchange.getResponseBody());
		os.write(body.getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	/** A road lies in a tile when one of its points does (web map tiles, 2^zoom a side). */
	private static boolean inTile(Road road, int x, int y, int zoom)
	{
		for (double[] p : road.points)
		{
			double lat = Math.toRadians(p[0]);
			int px = (int) Math.floor((p[1] + 180) / 360 * (1 << zoom));
			int py = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom));
			if (px == x && py == y)
			{
				return true;
			}
		}
		return false;
	}

	private static String json(Road road)
	{
		String[] f = road.fields;
		StringBuilder shape = new StringBuilder();
		for (double[] p : road.points)
		{
			shape.append(shape.length() == 0 ? "" : ",").append("\"").append(p[0]).append(",").append(p[1]).append("\"");
		}
		String json = "{\"linkId\":\"" + f[1] + "\",\"shape\":[" + shape + "],\"speedLimit\":\"" + f[2] + "\"";
		if (!f[3].isEmpty())
		{
			json += ",\"speedLimitConditional\":\"" + f[3] + "\",\"speedLimitConditionalFrom\":\"" + f[4]
					+ "\",\"speedLimitConditionalTo\":\"" + f[5] + "\"";
		}
		return json + "}";
	}

	public static void main(String[] args) throws IOException
	{
		TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/tileserver/roads.txt"));
		System.out.println("Tile server stand-in at " + server.url());
	}
}
