/*
 * One local stand-in for the web services the app calls: the OpenWeatherMap weather API (current
 * weather, daily forecast), its map tiles and weather icons, the Google Places details and photo
 * APIs, the Google Static Maps API and Firebase Storage's REST endpoints. Requests arrive as
 * /HOST/PATH?QUERY. It answers from a data folder (cities/<owm id>.properties,
 * places/<place id>.properties, storage/<object path>) and computes each reply from the request:
 * dates from the clock, image sizes and colours from the query, metadata from the files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each image route returns a PNG of one solid colour chosen from the request, unlike the real
 * services, which send drawn icons, map tiles, maps and photos. Replies are built fresh for every
 * request on four daemon threads, and isIdle lets a caller wait until none is running.
 */
public final class StandInServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, Integer> MAP_TYPES = colours("roadmap", 0xE8E4DA, "satellite", 0x2F4F2F,
            "hybrid", 0x4A6A4A, "terrain", 0xC9D6A3);
    private static final Map<String, Integer> LAYERS = colours("precipitation_new", 0x5A8CFF, "clouds_new", 0xC8C8C8,
            "temp_new", 0xFF8040, "wind_new", 0x70C0A0, "pressure_new", 0xA080C0);
    private static final Map<String, Integer> ICONS = colours("01", 0xFFD700, "02", 0xF0E68C, "03", 0xB0C4DE,
            "04", 0x7A8699, "09", 0x4682B4, "10", 0x1E90FF, "11", 0x483D8B, "13", 0xEEF6FF, "50", 0xA9A9A9);

    private final File data;
    private final HttpServer server;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port that answers from dataFolder (holding cities/, places/, storage/). */
    public static StandInServer start(File dataFolder) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            return new StandInServer(dataFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** True while no request is being answered. */
    public boolean isIdle() { return inFlight.get() == 0; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(ex);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            r = new Reply(500, "text/plain", "stand-in failed: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.code, head ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(r.body); }
    }

    private Reply route(String raw, Map<String, String> q) throws IOException {
        String at = raw.substring(1);
        String[] p = at.split("/", -1);
        if (at.equals("api.openweathermap.org/data/2.5/weather")) return weather(q, false);
        if (at.equals("api.openweathermap.org/data/2.5/forecast/daily")) return weather(q, true);
        if (at.matches("openweathermap\\.org/img/w/\\d\\d[dn]\\.png") && ICONS.containsKey(p[3].substring(0, 2))) {
            int c = ICONS.get(p[3].substring(0, 2));
            // A night icon is the day colour halved per channel, so 01n gives 0x7F6B00 from
            // 0xFFD700, where OpenWeatherMap serves its own drawn night artwork.
            return png(50, 50, p[3].charAt(2) == 'n' ? (c >> 1) & 0x7F7F7F : c);
        }
        if (at.matches("tile\\.openweathermap\\.org/map/\\w+/\\d+/\\d+/\\d+\\.png") && LAYERS.containsKey(p[2]))
            return png(256, 256, LAYERS.get(p[2]));
        if (at.equals("maps.googleapis.com/maps/api/staticmap")) return staticMap(q);
        if (at.equals("maps.googleapis.com/maps/api/place/details/json")) return details(q.get("placeid"));
        if (at.equals("maps.googleapis.com/maps/api/place/photo")) return photo(q);
        if (at.matches("firebasestorage\\.googleapis\\.com/v0/b/[^/]+/o/.+"))  // the object path, '/' sent as %2F
            return storage(p[3], URLDecoder.decode(at.substring(at.indexOf("/o/") + 3), "UTF-8"), "media".equals(q.get("alt")));
        return new Reply(404, "text/plain", "no stand-in for " + raw);
    }

    private Reply weather(Map<String, String> q, boolean daily) throws IOException {
        String id = q.get("id");
        Properties c = props("cities", id, "\\d+");
        if (c == null) return new Reply(404, JSON, j("{'cod':'404','message':'city not found'}"));
        long off = Long.parseLong(c.getProperty("timezone")), now = System.currentTimeMillis() / 1000;
        long today = Math.floorDiv(now + off, 86400L) * 86400L - off;  // epoch second of today's local midnight
        String coord = j("{'lon':%s,'lat':%s}", num(c.getProperty("lon")), num(c.getProperty("lat")));
        String name = str(c.getProperty("name")), country = str(c.getProperty("country"));
        if (!daily) {
            String[] n = c.getProperty("now").split("\\|");
            return json(j("{'coord':%s,'weather':[%s],'main':{'temp':%s,'pressure':%s,'humidity':%s},"
                    + "'wind':{'speed':%s,'deg':%s},'dt':%d,'sys':{'country':%s,'sunrise':%d,'sunset':%d},"
                    + "'timezone':%d,'id':%s,'name':%s,'cod':200}", coord, cond(n), num(n[4]),
                    n[5], n[6], num(n[7]), n[8], now, country, at(c, "sunrise", today), at(c, "sunset", today),
                    off, id, name));
        }
        String cntText = q.containsKey("cnt") ? q.get("cnt") : "7";
        int cnt = cntText.matches("\\d{1,2}") ? Integer.parseInt(cntText) : 0;
        if (cnt < 1 || cnt > 16) return new Reply(400, JSON, j("{'cod':'400','message':'cnt must be 1..16'}"));
        List<String[]> days = new ArrayList<>();
        for (int i = 0; c.containsKey("day." + i); i++) days.add(c.getProperty("day." + i).split("\\|"));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            // Stored days repeat in a cycle, so with three day.N entries and cnt 7 the fourth day
            // reuses day.0, where the real forecast has a distinct day for each.
            String[] d = days.get(i % days.size());
            long day = today + i * 86400L;
            // Only min and max are stored, and the other temperatures are fixed fractions of that
            // span: min 10 and max 20 give day 19, morn 12.5, eve 17 and night 11.5.
            double min = Double.parseDouble(d[4]), span = Double.parseDouble(d[5]) - min;
            list.append(i == 0 ? "" : ",").append(j("{'dt':%d,'sunrise':%d,'sunset':%d,'temp':{'day':%s,'min':%s,'max':%s,"
                    + "'night':%s,'eve':%s,'morn':%s},'pressure':%s,'humidity':%s,'weather':[%s],'speed':%s,'deg':%s,'clouds':%s}",
                    day + 43200, at(c, "sunrise", day), at(c, "sunset", day), num(min + 0.9 * span), num(min),
                    num(min + span), num(min + 0.15 * span), num(min + 0.7 * span), num(min + 0.25 * span),
                    d[6], d[7], cond(d), num(d[8]), d[9], d[10]));
        }
        return json(j("{'city':{'id':%s,'name':%s,'coord':%s,'country':%s,'timezone':%d},'cod':'200','message':0,"
                + "'cnt':%d,'list':[%s]}", id, name, coord, country, off, cnt, list));
    }

    private Reply details(String placeId) throws IOException {
        if (placeId == null || placeId.isEmpty()) return json(j("{'status':'INVALID_REQUEST'}"));
        Properties p = props("places", placeId, "[\\w-]+");
        if (p == null) return json(j("{'status':'NOT_FOUND'}"));
        StringBuilder address = new StringBuilder(), photos = new StringBuilder();
        for (int i = 0; p.containsKey("address." + i); i++) {
            String[] a = p.getProperty("address." + i).split("\\|");
            address.append(i == 0 ? "" : ",").append(j("{'long_name':%s,'short_name':%s,'types':[%s]}", str(a[0]), str(a[1]),
                    str(a[2]).replace(",", j("','"))));
        }
        for (int i = 0; p.containsKey("photo." + i); i++) {
            String[] f = p.getProperty("photo." + i).split("\\|");
            photos.append(i == 0 ? "" : ",").append(j("{'photo_reference':%s,'height':%s,'width':%s}", str(f[0]), f[2], f[1]));
        }
        return json(j("{'status':'OK','result':{'place_id':%s,'name':%s,'address_components':[%s],"
                + "'geometry':{'location':{'lat':%s,'lng':%s}},'photos':[%s]}}", str(placeId), str(p.getProperty("name")),
                address, num(p.getProperty("lat")), num(p.getProperty("lng")), photos));
    }

    private Reply photo(Map<String, String> q) throws IOException {
        String ref = q.get("photoreference");
        int w = size(q.get("maxwidth"), 1600);
        File[] places = new File(data, "places").listFiles();
        for (File f : w < 1 || places == null ? new File[0] : places) {
            Properties p = load(f);
            // The photo is always three quarters as tall as it is wide, so maxwidth 400 gives
            // 400x300, in a colour taken from the reference's hash, while Google scales the stored
            // photo and keeps its shape.
            for (int i = 0; p.containsKey("photo." + i); i++)
                if (p.getProperty("photo." + i).split("\\|")[0].equals(ref)) return png(w, Math.max(1, w * 3 / 4), ref.hashCode());
        }
        return new Reply(400, "text/plain", "needs maxwidth 1..1600 and a known photoreference");
    }

    private Reply staticMap(Map<String, String> q) throws IOException {
        String[] wh = (q.containsKey("size") ? q.get("size") : "").split("x", -1);
        int w = size(wh[0], 640), h = wh.length == 2 ? size(wh[1], 640) : 0;
        Integer colour = MAP_TYPES.get(q.containsKey("maptype") ? q.get("maptype") : "roadmap");
        if (w < 1 || h < 1 || colour == null) return new Reply(400, "text/plain", "needs size=WxH (1..640) and a known maptype");
        return png(w, h, colour);
    }

    /** The number in s if it is 1..max, else 0. */
    private static int size(String s, int max) {
        return s != null && s.matches("\\d{1,4}") && Integer.parseInt(s) <= max ? Integer.parseInt(s) : 0;
    }

    private Reply storage(String bucket, String path, boolean media) throws IOException {
        File f = new File(new File(data, "storage"), path);
        if (path.startsWith("/") || Arrays.asList(path.split("/")).contains("..") || !f.isFile())
            return new Reply(404, JSON, j("{'error':{'code':404,'message':'Not Found.'}}"));
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = ext.matches("jpe?g") ? "image/jpeg" : ext.equals("png") ? "image/png" : ext.equals("m4a") ? "audio/mp4"
                : ext.equals("json") ? "application/json" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (media) return new Reply(200, type, bytes);
        // The token is a name-based UUID of the path, so one object gets the same token on every
        // call, unlike Firebase, which issues random tokens.
        return json(j("{'name':%s,'bucket':%s,'contentType':%s,'size':'%d','downloadTokens':'%s'}",
                str(path), str(bucket), str(type), bytes.length, UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8))));
    }

    private Properties props(String dir, String id, String pattern) throws IOException {
        File f = new File(new File(data, dir), id + ".properties");
        return id != null && id.matches(pattern) && f.isFile() ? load(f) : null;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** Epoch seconds of the local "HH:mm" held under key, on the local day that starts at dayStart. */
    private static long at(Properties c, String key, long dayStart) {
        // Sunrise and sunset fall at the same local clock time every day, whereas real times shift
        // through the year.
        String[] hm = c.getProperty(key).split(":");
        return dayStart + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
    }

    private static String cond(String[] f) {
        return j("{'id':%s,'main':%s,'description':%s,'icon':%s}", f[0], str(f[1]), str(f[2]), str(f[3]));
    }

    private static String num(String s) { return Double.toString(Double.parseDouble(s)); }

    private static String num(double d) { return Double.toString(Math.round(d * 100) / 100.0); }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray())
            b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format(Locale.US, "\\u%04x", (int) ch) : "" + ch);
        return b.append('"').toString();
    }

    private static Reply json(String s) { return new Reply(200, JSON, s); }

    /** Formats a JSON template written with ' for " (values go in through %s, so they keep their own quotes). */
    private static String j(String template, Object... args) { return String.format(Locale.US, template.replace('\'', '"'), args); }

    private static Reply png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        Arrays.fill(row, rgb & 0xFFFFFF);
        for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static Map<String, Integer> colours(Object... kv) {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }
}
