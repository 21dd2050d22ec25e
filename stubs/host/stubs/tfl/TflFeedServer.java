// Stands in for the TfL feed servers the app calls: bus countdown (countdown.api.tfl.gov.uk), cycle
// hire and traffic cameras (www.tfl.gov.uk) and tube line status (cloud.tfl.gov.uk). Every reply is
// computed from the request and the files in ${stubs.dir}/data, read again on each request.
package stubs.tfl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class TflFeedServer {

    private static final String CCTV = "/tfl/livetravelnews/trafficcams/cctv/";
    private static final long MINUTE = 60000L;
    private static HttpServer server;

    private TflFeedServer() {
    }

    /** Binds port 80 where stubs/hosts maps the feeds' host names, once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("countdown.api.tfl.gov.uk"), 80), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // One context answers every path for every host name that resolves to this address, so
        // requests are told apart only by path and never by the Host header, unlike the separate
        // TfL hosts.
        server.createContext("/", TflFeedServer::handle);
        // Started from a daemon thread so that the server's own threads never keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            long now = System.currentTimeMillis();
            if (path.equals("/interfaces/ura/instant_V1")) {
                reply(exchange, 200, "application/json; charset=utf-8", countdown(query, now).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/tfl/syndication/feeds/cycle-hire/livecyclehireupdates.xml")) {
                reply(exchange, 200, "text/xml; charset=utf-8", cycleHire(now).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(CCTV + "jamcams-camera-list.xml")) {
                reply(exchange, 200, "text/xml; charset=utf-8", cameraList(now).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/TrackerNet/LineStatus")) {
                reply(exchange, 200, "text/xml; charset=utf-8", lineStatus().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] image = path.startsWith(CCTV) ? cameraImage(path.substring(CCTV.length()), now) : null;
                if (image != null) {
                    reply(exchange, 200, "image/jpeg", image);
                } else {
                    reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The data file's rows split into at most the given number of comma-separated columns. */
    private static List<String[]> rows(String file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.dir"), "data", file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(",", columns));
            }
        }
        return rows;
    }

    // ---- Bus countdown: one JSON array per line, the version array first.

    private static String countdown(Map<String, String> query, long now) throws IOException {
        StringBuilder sb = new StringBuilder("[4,\"1.0\"," + now + "]\n");
        // ReturnList only chooses which kind of array is sent, and each kind has fixed columns in
        // a fixed order, whereas TfL's countdown service returns just the fields that ReturnList
        // names.
        String returnList = query.getOrDefault("ReturnList", "");
        List<String[]> stopRows = rows("stops.csv", 6);
        Map<String, String[]> stops = new HashMap<>();
        for (String[] s : stopRows) {
            stops.put(s[0], s);
        }
        if (query.containsKey("Circle")) {
            String[] c = query.get("Circle").split(",");
            for (String[] s : stopRows) {
                if (metres(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(s[4]), Double.parseDouble(s[5])) <= Double.parseDouble(c[2])) {
                    sb.append(stopLine(s));
                }
            }
        } else if (query.containsKey("TripID")) {
            tripPredictions(sb, stops, query.get("TripID"), now);
        } else if (query.containsKey("StopID") && returnList.contains("EstimatedTime")) {
            stopPredictions(sb, stops, query.get("StopID"), now);
        } else if (query.containsKey("StopID") && returnList.contains("MessageUUID")) {
            long midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            for (String[] m : rows("messages.csv", 7)) {
                if (m[0].equals(query.get("StopID")) && stops.containsKey(m[0])) {
                    // Start and expiry are whole days before and after today's UTC midnight. For
                    // example, a row with 2 and 3 runs from two days before that midnight to three
                    // days after it.
                    long start = midnight - Long.parseLong(m[4]) * 24 * 60 * MINUTE;
                    long expire = midnight + Long.parseLong(m[5]) * 24 * 60 * MINUTE;
                    sb.append("[2,").append(q(stops.get(m[0])[1])).append(',').append(q(m[0])).append(',').append(q(m[1]))
                            .append(',').append(q(m[6])).append(',').append(start).append(',').append(m[2])
                            .append(',').append(m[3]).append(',').append(expire).append("]\n");
                }
            }
        } else if (stops.containsKey(query.get("StopID"))) {
            sb.append(stopLine(stops.get(query.get("StopID"))));
        }
        return sb.toString();
    }

    private static String stopLine(String[] s) {
        return "[0," + q(s[1]) + "," + q(s[0]) + "," + q(s[2]) + "," + q(s[3]) + "," + s[4] + "," + s[5] + "]\n";
    }

    /**
     * Route r (its row number in routes.csv) runs departure k from its first stop at
     * (k * EveryMinutes + r) minutes after the epoch; that departure's trip id is
     * (r + 1) * 100000 + k % 100000 and its vehicle id (r + 1) * 100 + k % 20.
     */
    private static void stopPredictions(StringBuilder sb, Map<String, String[]> stops, String stopId, long now) throws IOException {
        List<String[]> routes = rows("routes.csv", 4);
        for (int r = 0; r < routes.size(); r++) {
            String[] route = routes.get(r);
            long every = Long.parseLong(route[2]) * MINUTE;
            for (String visit : route[3].split(" ")) {
                String[] sm = visit.split(":");
                if (!sm[0].equals(stopId) || !stops.containsKey(stopId)) {
                    continue;
                }
                long offset = r * MINUTE + Long.parseLong(sm[1]) * MINUTE;
                // Predictions come from a timetable, not from live vehicles. Example: every 10
                // min, r = 1 and a stop 4 min out give an offset of 5 min. With now at 100 min, k
                // starts at floorDiv(95, 10) = 9, giving 95 min, which is skipped as past. Then
                // 105, 115 and 125 min are sent, and 135 passes the 30-minute horizon.
                for (long k = Math.floorDiv(now - offset, every); k * every + offset <= now + 30 * MINUTE; k++) {
                    if (k * every + offset >= now) {
                        predictionLine(sb, stops.get(stopId), route, r, k, k * every + offset);
                    }
                }
            }
        }
    }

    private static void tripPredictions(StringBuilder sb, Map<String, String[]> stops, String tripId, long now) throws IOException {
        List<String[]> routes = rows("routes.csv", 4);
        long trip = Long.parseLong(tripId);
        int r = (int) (trip / 100000) - 1;
        if (r < 0 || r >= routes.size()) {
            return;
        }
        String[] route = routes.get(r);
        long every = Long.parseLong(route[2]) * MINUTE;
        // The departure with this trip number that is nearest to now.
        long k = Math.floorDiv(now - r * MINUTE, every);
        long d = Math.floorMod(trip % 100000 - k, 100000);
        // Example: trip 200007 gives r = 1. If k from now is 100003, d = floorMod(7 - 100003,
        // 100000) = 4, so k becomes 100007, whose k % 100000 is 7 again.
        k += d > 50000 ? d - 100000 : d;
        for (String visit : route[3].split(" ")) {
            String[] sm = visit.split(":");
            long estimate = k * every + r * MINUTE + Long.parseLong(sm[1]) * MINUTE;
            if (estimate >= now && stops.containsKey(sm[0])) {
                predictionLine(sb, stops.get(sm[0]), route, r, k, estimate);
            }
        }
    }

    private static void predictionLine(StringBuilder sb, String[] stop, String[] route, int r, long k, long estimate) {
        long trip = (r + 1) * 100000L + Math.floorMod(k, 100000);
        // Vehicle ids repeat every 20 departures of a route, and trip ids repeat every 100000
        // departures.
        long vehicle = (r + 1) * 100L + Math.floorMod(k, 20);
        sb.append("[1,").append(q(stop[1])).append(',').append(q(stop[0])).append(",1,").append(q(route[0]))
                .append(',').append(q(route[1])).append(',').append(q(String.valueOf(vehicle))).append(',')
                .append(q(String.valueOf(trip))).append(',').append(estimate).append(',').append(estimate + MINUTE).append("]\n");
    }

    private static String q(String s) {
        return "\"" + s.replace("\"", "") + "\"";
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- Cycle hire, traffic cameras and tube line status: XML.

    private static String cycleHire(long now) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<stations lastUpdate=\"" + now + "\" version=\"2.0\">\n");
        for (String[] d : rows("docks.csv", 8)) {
            sb.append("<station><id>").append(d[0]).append("</id><name>").append(x(d[7])).append("</name><lat>").append(d[1])
                    .append("</lat><long>").append(d[2]).append("</long><installed>").append(d[3]).append("</installed><locked>")
                    .append(d[4]).append("</locked><installDate>1278947280000</installDate><removalDate></removalDate><nbBikes>")
                    .append(d[5]).append("</nbBikes><nbEmptyDocks>").append(d[6]).append("</nbEmptyDocks></station>\n");
        }
        return sb.append("</stations>\n").toString();
    }

    private static String cameraList(long now) throws IOException {
        String time = Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.SECONDS).toString();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<syndicatedFeed>\n<header><identifier>JamCams</identifier><publishDateTime>")
                .append(time).append("</publishDateTime></header>\n<cameraList>\n<rooturl>http://www.tfl.gov.uk").append(CCTV).append("</rooturl>\n");
        for (String[] c : rows("cameras.csv", 6)) {
            sb.append("<camera id=\"").append(c[0]).append("\" available=\"").append(c[1]).append("\"><location>").append(x(c[5]))
                    .append("</location><file>").append(c[0]).append(".jpg</file><captureTime>").append(time)
                    .append("</captureTime><lat>").append(c[2]).append("</lat><lng>").append(c[3]).append("</lng><postCode>")
                    .append(c[4]).append("</postCode></camera>\n");
        }
        return sb.append("</cameraList>\n</syndicatedFeed>\n").toString();
    }

    /** A JPEG showing the camera's location and the time, or null for an unknown file. */
    private static byte[] cameraImage(String file, long now) throws IOException {
        for (String[] c : rows("cameras.csv", 6)) {
            if ((c[0] + ".jpg").equals(file)) {
                // The picture is a drawn 352x288 card with the camera's location and the reply's
                // UTC time, not a frame from a camera.
                BufferedImage image = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(70, 80, 70));
                g.fillRect(0, 0, 352, 288);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
                g.drawString(c[5], 12, 30);
                g.drawString(Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.SECONDS).toString(), 12, 270);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String lineStatus() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfLineStatus>\n");
        List<String[]> branches = rows("tube-branches.csv", 10);
        for (String[] l : rows("tube.csv", 7)) {
            sb.append("<LineStatus ID=\"").append(l[0]).append("\" StatusDetails=\"").append(x(l[6])).append("\">\n<BranchDisruptions>");
            for (String[] b : branches) {
                if (b[0].equals(l[0])) {
                    sb.append("<BranchDisruption><StationFrom ID=\"").append(b[1]).append("\" Name=\"").append(x(b[2]))
                            .append("\"/><StationTo ID=\"").append(b[3]).append("\" Name=\"").append(x(b[4]))
                            .append("\"/><StationVia ID=\"").append(b[5]).append("\" Name=\"").append(x(b[6]))
                            .append("\"/>").append(status(b[7], b[8], b[9])).append("</BranchDisruption>");
                }
            }
            sb.append("</BranchDisruptions>\n<Line ID=\"").append(l[1]).append("\" Name=\"").append(x(l[2])).append("\"/>\n")
                    .append(status(l[3], l[4], l[5])).append("\n</LineStatus>\n");
        }
        return sb.append("</ArrayOfLineStatus>\n").toString();
    }

    private static String status(String id, String cssClass, String description) {
        return "<Status ID=\"" + id + "\" CssClass=\"" + cssClass + "\" Description=\"" + x(description) + "\" IsActive=\"true\"/>";
    }

    private static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
