// Stand-in for www.heavens-above.com, which no machine here reaches: a small HTTP server on a
// loopback port that answers iridium.asp (the table of Iridium flares over the 7 days from today)
// and flaredetails.asp (one flare's details) in the shapes FlaresData parses. The flares are made
// up, not predicted from orbits: they come from a generator seeded by the requested lat/lng and
// today's date, with each flare centre placed at its given distance and bearing from you.
// The app keeps its URLs; startAsProxy points the JVM's standard proxy setting at this server.
package heavensabove;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HeavensAboveServer {
	private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	private static final double KM_PER_DEGREE = 111.32;

	private final HttpServer server;

	/** One made-up flare as seen from the requested place. */
	private static class Flare {
		long time;
		int satellite;
		int magnitude;
		int altitude;
		int azimuth;
		double distanceKm;
		int bearing;
		int magnitudeAtCentre;
	}

	private HeavensAboveServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server and sets http.proxyHost and http.proxyPort to it. */
	public static HeavensAboveServer startAsProxy() throws IOException {
		HeavensAboveServer heavensAbove = new HeavensAboveServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(heavensAbove.server.getAddress().getPort()));
		return heavensAbove;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String page = null;
		try {
			double latitude = Double.parseDouble(query.get("lat"));
			double longitude = Double.parseDouble(query.get("lng"));
			if (path.endsWith("/iridium.asp")) {
				page = flareTable(latitude, longitude);
			} else if (path.endsWith("/flaredetails.asp")) {
				page = flareDetails(latitude, longitude, Integer.parseInt(query.get("fid")));
			}
		} catch (RuntimeException e) {
			page = null;
		}
		byte[] body = (page == null ? "<html><body>Page not found.</body></html>" : page).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** The flares over the 7 days from today, the same list for the same place and day. */
	private static List<Flare> flares(double latitude, double longitude) {
		LocalDate today = LocalDate.now();
		Random random = new Random((Math.round(latitude * 100) * 31 + Math.round(longitude * 100)) * 100003 + today.toEpochDay());
		List<Flare> flares = new ArrayList<Flare>();
		for (int day = 0; day < 7; day++) {
			int count = 1 + random.nextInt(2);
			// Flares are seen in twilight: one in the evening and sometimes one before dawn.
			int[] hours = {18 + random.nextInt(5), 4 + random.nextInt(2)};
			for (int i = 0; i < count; i++) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth(), hours[i], random.nextInt(60), random.nextInt(60));
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.add(Calendar.DAY_OF_MONTH, i == 0 ? day : day + 1);
				Flare flare = new Flare();
				flare.time = calendar.getTimeInMillis();
				flare.satellite = 2 + random.nextInt(97);
				flare.magnitude = -1 - random.nextInt(7);
				flare.altitude = 10 + random.nextInt(60);
				flare.azimuth = random.nextInt(360);
				flare.distanceKm = random.nextInt(300) / 10.0;
				flare.bearing = random.nextInt(360);
				flare.magnitudeAtCentre = Math.max(-8, flare.magnitude - 1 - (int) ((30 - flare.distanceKm) / 10));
				flares.add(flare);
			}
		}
		flares.sort((a, b) -> Long.compare(a.time, b.time));
		return flares;
	}

	private static String compass(int degrees) {
		return COMPASS[(int) Math.round(degrees / 22.5) % 16];
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(time);
	}

	private static String flareTable(double latitude, double longitude) {
		StringBuilder html = new StringBuilder("<html><head><title>Iridium flares</title></head><body>\n");
		html.append("<h2>Iridium flares for the next 7 days</h2>\n<table BORDER CELLPADDING=5>\n");
		html.append("<tr><TH>Date</TH><TH>Time</TH><TH>Mag</TH><TH>Alt.</TH><TH>Azimuth</TH>"
				+ "<TH>Distance to flare centre</TH><TH>Mag. at flare centre</TH><TH>Satellite</TH></tr>\n");
		List<Flare> flares = flares(latitude, longitude);
		for (int id = 0; id < flares.size(); id++) {
			Flare flare = flares.get(id);
			html.append("<tr>\n<td>").append(format("d MMM", flare.time))
				.append("</td><td><A  HREF=\"flaredetails.asp?fid=").append(id).append("&lat=").append(latitude).append("&lng=").append(longitude)
				.append("\">").append(format("HH:mm:ss", flare.time)).append("</A></td>")
				.append("<td align=center>").append(flare.magnitude).append("</td>")
				.append("<td align=center>").append(flare.altitude).append("</td>")
				.append("<td align=center>").append(flare.azimuth).append("&#176; (").append(compass(flare.azimuth)).append(")</td>")
				.append("<td align=center>").append(String.format(Locale.US, "%.1f", flare.distanceKm)).append(" km (").append(compass(flare.bearing)).append(")</td>")
				.append("<td align=center>").append(flare.magnitudeAtCentre).append("</td>")
				.append("<td><A  HREF=\"satinfo.asp?SatID=").append(24800 + flare.satellite).append("\">Iridium ").append(flare.satellite).append("</A></td></tr>\n");
		}
		return html.append("</table>\n</body></html>\n").toString();
	}

	private static String flareDetails(double latitude, double longitude, int id) {
		Flare flare = flares(latitude, longitude).get(id);
		// The centre line lies distanceKm away along the bearing; the flare peaks there a little
		// later and a little higher.
		double bearing = Math.toRadians(flare.bearing);
		double centreLatitude = latitude + flare.distanceKm * Math.cos(bearing) / KM_PER_DEGREE;
		double centreLongitude = longitude + flare.distanceKm * Math.sin(bearing) / (KM_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
		long centreTime = flare.time + Math.round(flare.distanceKm / 7.5 * 1000);
		int centreAltitude = Math.min(89, flare.altitude + (int) Math.round(flare.distanceKm / 10));
		int centreAzimuth = (flare.azimuth + (int) Math.round(flare.distanceKm / 10)) % 360;
		return "<html><head><title>Iridium flare</title></head><body>\n<h2>Iridium " + flare.satellite + " flare</h2>\n<table>\n"
			+ "<tr><td>Date:</td><td>" + format("EEEE, d MMMM, yyyy", flare.time) + "</td></tr>\n"
			+ "<tr><td></td><td>Your location</td><td>Flare centre</td></tr>\n"
			+ "<tr><td>Time:</td><td>" + format("HH:mm:ss", flare.time) + "</td><td>" + format("HH:mm:ss", centreTime) + "</td></tr>\n"
			+ "<tr><td>Altitude:</td><td>" + flare.altitude + "&#176;</td><td>" + centreAltitude + "&#176;</td></tr>\n"
			+ "<tr><td><a href=\"glossary.asp#azimuth\">Azimuth</a>:</td><td>" + flare.azimuth + "&#176; (" + compass(flare.azimuth) + ")</td><td>"
			+ centreAzimuth + "&#176; (" + compass(centreAzimuth) + ")</td></tr>\n"
			+ "<tr><td>Flare centre is at: </td><td>" + String.format(Locale.US, "%.4f&#176; %s, %.4f&#176; %s",
				Math.abs(centreLatitude), centreLatitude < 0 ? "S" : "N", Math.abs(centreLongitude), centreLongitude < 0 ? "W" : "E") + "</td></tr>\n"
			+ "</table>\n</body></html>\n";
	}
}
