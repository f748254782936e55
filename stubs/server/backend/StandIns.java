// Stands in for what the backend only fronts: the tile renderer (a small PNG computed from
// z/x/y), the offline map file builder (an MBTiles/SQLite file computed from the requested
// region), the weather service, the hiking directions router, the altitude service, and the photo
// processing (thumbnails, rotation). Every value is computed from the request, nothing is canned.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class StandIns {

    static final ZoneId ZONE = ZoneId.of("Europe/Prague");

    private StandIns() {
    }

    // ---- tiles ----
    /** A 256 px tile: one colour derived from z/x/y with a darker edge line, as a 1-bit palette PNG. */
    static byte[] tile(int z, int x, int y) {
        float hue = Math.floorMod(x * 37 + y * 61 + z * 97, 360) / 360f;
        int fill = java.awt.Color.HSBtoRGB(hue, 0.18f, 0.96f), edge = java.awt.Color.HSBtoRGB(hue, 0.35f, 0.70f);
        byte[] r = {(byte) (fill >> 16), (byte) (edge >> 16)}, g = {(byte) (fill >> 8), (byte) (edge >> 8)},
                b = {(byte) fill, (byte) edge};
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        for (int i = 0; i < 256; i++) {
            img.setRGB(255, i, edge);
            img.setRGB(i, 255, edge);
        }
        return write(img, "png");
    }

    private static byte[] write(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- photos ----
    private static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A JPEG at most 320 px wide or high; bytes that are no readable image are kept as they are. */
    static byte[] thumbnail(byte[] data) {
        BufferedImage src = read(data);
        if (src == null) return data;
        double k = Math.min(1.0, 320.0 / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = dst.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        gr.drawImage(src, 0, 0, w, h, null);
        gr.dispose();
        return write(dst, "jpg");
    }

    /** The image turned 90° clockwise as JPEG; null when the bytes are no readable image. */
    static byte[] rotate90(byte[] data) {
        BufferedImage src = read(data);
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage dst = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) dst.setRGB(h - 1 - y, x, src.getRGB(x, y));
        return write(dst, "jpg");
    }

    // ---- offline map files (MBTiles, i.e. an SQLite database with tables metadata and tiles) ----
    private static final Map<String, byte[]> MAP_FILES = new ConcurrentHashMap<>();
    private static final int PAGE = 4096;

    /** The file for a region {west, south, east, north} at zoom levels minZ..maxZ; built once per name. */
    static byte[] mapFile(String name, double[] box, int minZ, int maxZ) {
        return MAP_FILES.computeIfAbsent(name, n -> mbtiles(n, box, minZ, maxZ));
    }

    private static int tileX(double lon, int z) {
        return Math.max(0, Math.min((1 << z) - 1, (int) Math.floor((lon + 180) / 360 * (1 << z))));
    }

    private static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
        return Math.max(0, Math.min((1 << z) - 1, y));
    }

    private static byte[] mbtiles(String name, double[] box, int minZ, int maxZ) {
        List<byte[]> meta = new ArrayList<>();
        String[][] kv = {{"name", name}, {"format", "png"}, {"type", "baselayer"}, {"version", "1"},
                {"minzoom", "" + minZ}, {"maxzoom", "" + maxZ},
                {"bounds", String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f", box[0], box[1], box[2], box[3])}};
        for (int i = 0; i < kv.length; i++) meta.add(cell(i + 1, record(kv[i][0], kv[i][1])));
        List<byte[]> tiles = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++)
            for (int x = tileX(box[0], z); x <= tileX(box[2], z); x++)
                for (int y = tileY(box[3], z); y <= tileY(box[1], z); y++)
                    tiles.add(cell(tiles.size() + 1, record((long) z, (long) x, (long) ((1 << z) - 1 - y), tile(z, x, y))));
        // pages: 1 schema, 2 metadata, 3 tiles root (a leaf, or an interior page over leaves 4..)
        List<List<byte[]>> leaves = new ArrayList<>();
        List<Long> lastRowid = new ArrayList<>();
        List<byte[]> cur = new ArrayList<>();
        int used = 8;
        for (int i = 0; i < tiles.size(); i++) {
            if (used + 2 + tiles.get(i).length > PAGE) {
                leaves.add(cur);
                lastRowid.add((long) i);
                cur = new ArrayList<>();
                used = 8;
            }
            cur.add(tiles.get(i));
            used += 2 + tiles.get(i).length;
        }
        leaves.add(cur);
        lastRowid.add((long) tiles.size());
        List<byte[]> pages = new ArrayList<>();
        List<byte[]> schema = List.of(
                cell(1, record("table", "metadata", "metadata", 2L, "CREATE TABLE metadata (name text, value text)")),
                cell(2, record("table", "tiles", "tiles", 3L,
                        "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)")));
        pages.add(page(0x0D, schema, 100, 0));
        pages.add(page(0x0D, meta, 0, 0));
        if (leaves.size() == 1) pages.add(page(0x0D, leaves.get(0), 0, 0));
        else {
            List<byte[]> ptrs = new ArrayList<>();
            for (int i = 0; i < leaves.size() - 1; i++) {
                byte[] key = varint(lastRowid.get(i));
                byte[] c = new byte[4 + key.length];
                putInt(c, 0, 4 + i);
                System.arraycopy(key, 0, c, 4, key.length);
                ptrs.add(c);
            }
            pages.add(page(0x05, ptrs, 0, 4 + leaves.size() - 1));
            for (List<byte[]> l : leaves) pages.add(page(0x0D, l, 0, 0));
        }
        byte[] file = new byte[pages.size() * PAGE];
        for (int i = 0; i < pages.size(); i++) System.arraycopy(pages.get(i), 0, file, i * PAGE, PAGE);
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, file, 0, 16);
        file[16] = (byte) (PAGE >> 8);
        file[17] = (byte) PAGE;
        file[18] = 1;                       // write version: legacy
        file[19] = 1;                       // read version: legacy
        file[21] = 64;                      // payload fractions, fixed by the format
        file[22] = 32;
        file[23] = 32;
        putInt(file, 24, 1);                // change counter
        putInt(file, 28, pages.size());     // size in pages
        putInt(file, 40, 1);                // schema cookie
        putInt(file, 44, 4);                // schema format
        putInt(file, 56, 1);                // UTF-8
        putInt(file, 92, 1);                // version-valid-for = change counter
        putInt(file, 96, 3_040_000);
        return file;
    }

    /** A b-tree page: header at off, cell pointers after it, cells packed at the end of the page. */
    private static byte[] page(int type, List<byte[]> cells, int off, int rightChild) {
        byte[] p = new byte[PAGE];
        int hdr = type == 0x05 ? 12 : 8, end = PAGE;
        p[off] = (byte) type;
        putShort(p, off + 3, cells.size());
        for (int i = 0; i < cells.size(); i++) {
            byte[] c = cells.get(i);
            end -= c.length;
            System.arraycopy(c, 0, p, end, c.length);
            putShort(p, off + hdr + 2 * i, end);
        }
        putShort(p, off + 5, end);
        if (type == 0x05) putInt(p, off + 8, rightChild);
        return p;
    }

    private static byte[] cell(long rowid, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(varint(payload.length));
        out.writeBytes(varint(rowid));
        out.writeBytes(payload);
        return out.toByteArray();
    }

    /** An SQLite record: header of serial types, then the values (Long, String or byte[]). */
    private static byte[] record(Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v instanceof Long) {
                long n = (Long) v;
                if (n == 0 || n == 1) types.writeBytes(varint(8 + n));
                else {
                    int len = n >= -128 && n < 128 ? 1 : n >= -32768 && n < 32768 ? 2 : n >= -8388608 && n < 8388608 ? 3 : 4;
                    types.writeBytes(varint(len));
                    for (int i = len - 1; i >= 0; i--) body.write((int) (n >> (8 * i)));
                }
            } else {
                byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                types.writeBytes(varint(2L * b.length + (v instanceof String ? 13 : 12)));
                body.writeBytes(b);
            }
        }
        int hl = types.size() + 1;
        if (varint(hl).length > 1) hl++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(varint(hl));
        out.writeBytes(types.toByteArray());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] varint(long v) {
        byte[] tmp = new byte[9];
        int n = 0;
        do {
            tmp[n++] = (byte) (v & 0x7f);
            v >>>= 7;
        } while (v != 0);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) (tmp[n - 1 - i] | (i < n - 1 ? 0x80 : 0));
        return out;
    }

    private static void putShort(byte[] a, int off, int v) {
        a[off] = (byte) (v >> 8);
        a[off + 1] = (byte) v;
    }

    private static void putInt(byte[] a, int off, int v) {
        for (int i = 0; i < 4; i++) a[off + i] = (byte) (v >> (24 - 8 * i));
    }

    // ---- altitude ----
    /** Terrain height in metres: a gentle base with a cone round every known peak (a peak's own point gives its height). */
    static double altitude(Collection<Store.Place> peaks, double lat, double lon) {
        double base = 300 + 120 * Math.sin(lat * 2.1) * Math.cos(lon * 1.7), h = base;
        for (Store.Place p : peaks)
            if (p.height > base) {
                double d = Store.distance(lat, lon, p.lat, p.log);
                h = Math.max(h, base + (p.height - base) * Math.exp(-Math.pow(d / 3000, 2)));
            }
        return h;
    }

    // ---- weather ----
    /** Weather at a point and time, from season, hour, altitude and slow waves over place and time. */
    static final class Sample {
        double temp, feels, humidity, dew, clouds, rain, wind, gust, deg, uvi, pop;
        int pressure, visibility, code;
        boolean day;

        Sample(double lat, double lon, double alt, long sec) {
            ZonedDateTime t = Instant.ofEpochSecond(sec).atZone(ZONE);
            double days = sec / 86400.0, hour = t.getHour() + t.getMinute() / 60.0;
            double w1 = Math.sin(days * 0.9 + lat * 1.3), w2 = Math.sin(days * 0.61 + lon * 0.8 + 1),
                    w3 = Math.sin(days * 1.7 + lat + lon), w4 = Math.sin(days * 0.37 + 2);
            temp = 9 - 11 * Math.cos(2 * Math.PI * (t.getDayOfYear() - 20) / 365.25)
                    + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24) - 0.0065 * alt + 3 * w1;
            clouds = Math.max(0, Math.min(100, 55 + 48 * w2));
            rain = clouds > 85 ? (clouds - 85) * 0.08 : 0;
            humidity = Math.max(20, Math.min(100, 50 + 0.45 * clouds - 0.5 * (temp - 10)));
            dew = temp - (100 - humidity) / 5;
            wind = 1.5 + alt / 450 + 3 * (1 + w3);
            gust = wind * 1.6;
            deg = Math.floorMod((int) (230 + 120 * w4), 360);
            feels = temp < 10 && wind > 1.3 ? temp - 0.7 * wind : temp;
            pressure = (int) Math.round(1013 + 12 * w4);
            visibility = rain > 0 ? 5000 : 10000;
            pop = rain > 0 ? 0.8 : Math.round(clouds / 2) / 100.0;
            long[] sun = sun(lat, lon, sec);
            day = sec >= sun[0] && sec < sun[1];
            double sunHeight = day ? Math.sin(Math.PI * (sec - sun[0]) / (sun[1] - sun[0])) : 0;
            uvi = Math.round(8 * sunHeight * (1 - clouds / 150) * 10) / 10.0;
            code = rain > 0 ? (temp <= 0 ? 600 : rain < 0.5 ? 500 : 501)
                    : clouds < 11 ? 800 : clouds < 25 ? 801 : clouds < 51 ? 802 : clouds < 85 ? 803 : 804;
        }

        JsonArray weather() {
            String main = code >= 800 ? (code == 800 ? "Clear" : "Clouds") : code >= 600 ? "Snow" : "Rain";
            String desc = switch (code) {
                case 800 -> "clear sky";
                case 801 -> "few clouds";
                case 802 -> "scattered clouds";
                case 803 -> "broken clouds";
                case 804 -> "overcast clouds";
                case 600 -> "light snow";
                case 500 -> "light rain";
                default -> "moderate rain";
            };
            String icon = switch (code) {
                case 800 -> "01";
                case 801 -> "02";
                case 802 -> "03";
                case 803, 804 -> "04";
                case 600 -> "13";
                default -> "10";
            };
            JsonObject w = new JsonObject();
            w.addProperty("id", code);
            w.addProperty("main", main);
            w.addProperty("description", desc);
            w.addProperty("icon", icon + (day ? "d" : "n"));
            JsonArray a = new JsonArray();
            a.add(w);
            return a;
        }
    }

    private static double r1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Sunrise and sunset (epoch seconds) of the day holding sec, from the solar declination. */
    static long[] sun(double lat, double lon, long sec) {
        ZonedDateTime t = Instant.ofEpochSecond(sec).atZone(java.time.ZoneOffset.UTC);
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + t.getDayOfYear()) / 365.0);
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15 * 3600;
        // Noon is taken as 12:00 UTC minus longitude/15 hours, with no equation of time and no
        // refraction, so these times can be several minutes off what a real weather service
        // reports for the place.
        long noon = t.toLocalDate().atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond() + (long) ((12 - lon / 15) * 3600);
        return new long[]{noon - (long) halfDay, noon + (long) halfDay};
    }

    static int tzOffset(long sec) {
        return ZONE.getRules().getOffset(Instant.ofEpochSecond(sec)).getTotalSeconds();
    }

    /** Current conditions, shaped like a "current weather" answer (sys, weather, wind, clouds, main). */
    static JsonObject weatherSimple(double lat, double lon, double alt, String name, String country) {
        long now = System.currentTimeMillis() / 1000;
        Sample s = new Sample(lat, lon, alt, now);
        double min = s.temp, max = s.temp;
        // temp_min and temp_max here are the range over today's 24 hourly samples, whereas the
        // real current-weather answer gives the spread of temperatures observed at that moment.
        long midnight = Instant.ofEpochSecond(now).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
        for (int h = 0; h < 24; h++) {
            double t = new Sample(lat, lon, alt, midnight + h * 3600L).temp;
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        JsonObject o = new JsonObject(), coord = new JsonObject(), main = new JsonObject(), wind = new JsonObject(),
                clouds = new JsonObject(), sys = new JsonObject();
        coord.addProperty("lon", lon);
        coord.addProperty("lat", lat);
        o.add("coord", coord);
        o.add("weather", s.weather());
        o.addProperty("base", "stations");
        main.addProperty("temp", r1(s.temp));
        main.addProperty("feels_like", r1(s.feels));
        main.addProperty("temp_min", r1(min));
        main.addProperty("temp_max", r1(max));
        main.addProperty("pressure", s.pressure);
        main.addProperty("humidity", Math.round(s.humidity));
        o.add("main", main);
        o.addProperty("visibility", s.visibility);
        wind.addProperty("speed", r1(s.wind));
        wind.addProperty("deg", s.deg);
        wind.addProperty("gust", r1(s.gust));
        o.add("wind", wind);
        clouds.addProperty("all", Math.round(s.clouds));
        // No rain object is added even when the sample has rain, whereas a real current-weather
        // answer carries rain.1h while it rains.
        o.add("clouds", clouds);
        o.addProperty("dt", now);
        long[] sun = sun(lat, lon, now);
        sys.addProperty("type", 2);
        // This id and the top-level id below are computed from the coordinates, not real station
        // or city identifiers.
        sys.addProperty("id", Math.abs((long) (lat * 1000) * 31 + (long) (lon * 1000)) % 1_000_000);
        sys.addProperty("country", country);
        sys.addProperty("sunrise", sun[0]);
        sys.addProperty("sunset", sun[1]);
        o.add("sys", sys);
        // This is always the Europe/Prague offset, whatever the coordinates, whereas the real
        // service gives the UTC shift of the requested place's own zone.
        o.addProperty("timezone", tzOffset(now));
        o.addProperty("id", Math.abs((long) (lat * 10000) * 7 + (long) (lon * 10000)) % 10_000_000);
        o.addProperty("name", name);
        o.addProperty("cod", 200);
        return o;
    }

    private static JsonObject hour(double lat, double lon, double alt, long sec) {
        Sample s = new Sample(lat, lon, alt, sec);
        JsonObject h = new JsonObject();
        h.addProperty("dt", sec);
        h.addProperty("temp", r1(s.temp));
        h.addProperty("feels_like", r1(s.feels));
        h.addProperty("pressure", s.pressure);
        h.addProperty("humidity", (int) Math.round(s.humidity));
        h.addProperty("dew_point", r1(s.dew));
        h.addProperty("uvi", s.uvi);
        h.addProperty("clouds", (int) Math.round(s.clouds));
        h.addProperty("visibility", s.visibility);
        h.addProperty("wind_speed", r1(s.wind));
        h.addProperty("wind_deg", s.deg);
        h.addProperty("wind_gust", r1(s.gust));
        h.add("weather", s.weather());
        h.addProperty("pop", s.pop);
        if (s.rain > 0) {
            JsonObject r = new JsonObject();
            r.addProperty("1h", r1(s.rain));
            h.add("rain", r);
        }
        return h;
    }

    /** Forecast shaped like a "one call" answer: current, 48 hours, 8 days and alerts (times in seconds). */
    static JsonObject weatherComplete(double lat, double lon, double alt) {
        long now = System.currentTimeMillis() / 1000, hourStart = now - now % 3600;
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lon", lon);
        // The zone name and offset are Europe/Prague for every point, whereas the real forecast
        // answer uses the zone of the requested coordinates.
        o.addProperty("timezone", ZONE.getId());
        o.addProperty("timezone_offset", tzOffset(now));
        JsonObject current = hour(lat, lon, alt, now);
        long[] sunNow = sun(lat, lon, now);
        current.addProperty("sunrise", sunNow[0]);
        current.addProperty("sunset", sunNow[1]);
        o.add("current", current);
        // No minutely array is built here, whereas a full one-call answer also lists precipitation
        // minute by minute for the next hour.
        JsonArray hourly = new JsonArray();
        for (int i = 0; i < 48; i++) hourly.add(hour(lat, lon, alt, hourStart + i * 3600L));
        o.add("hourly", hourly);
        JsonArray daily = new JsonArray();
        long midnight = Instant.ofEpochSecond(now).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
        double synodic = 29.530588 * 86400, newMoon = 947_182_440; // 2000-01-06 18:14 UTC
        for (int d = 0; d < 8; d++) {
            long day0 = midnight + d * 86400L, noon = day0 + 12 * 3600;
            Sample s = new Sample(lat, lon, alt, noon);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, rain = 0;
            for (int h = 0; h < 24; h++) {
                Sample x = new Sample(lat, lon, alt, day0 + h * 3600L);
                min = Math.min(min, x.temp);
                max = Math.max(max, x.temp);
                rain += x.rain;
            }
            long[] sun = sun(lat, lon, noon);
            double phase = ((noon - newMoon) % synodic) / synodic;
            JsonObject e = new JsonObject(), temp = new JsonObject(), feels = new JsonObject();
            e.addProperty("dt", noon);
            e.addProperty("sunrise", sun[0]);
            e.addProperty("sunset", sun[1]);
            // Moonrise and moonset are only offsets from sunrise, by the phase as a fraction of a
            // day and then twelve hours more, not computed lunar events.
            e.addProperty("moonrise", sun[0] + (long) (phase * 86400));
            e.addProperty("moonset", sun[0] + (long) (phase * 86400) + 12 * 3600);
            e.addProperty("moon_phase", Math.round(phase * 100) / 100.0);
            int[] at = {6, 12, 18, 23};
            String[] names = {"morn", "day", "eve", "night"};
            for (int i = 0; i < 4; i++) {
                Sample x = new Sample(lat, lon, alt, day0 + at[i] * 3600L);
                temp.addProperty(names[i], r1(x.temp));
                feels.addProperty(names[i], r1(x.feels));
            }
            temp.addProperty("min", r1(min));
            temp.addProperty("max", r1(max));
            e.add("temp", temp);
            e.add("feels_like", feels);
            e.addProperty("pressure", s.pressure);
            e.addProperty("humidity", (int) Math.round(s.humidity));
            e.addProperty("dew_point", r1(s.dew));
            e.addProperty("wind_speed", r1(s.wind));
            e.addProperty("wind_deg", s.deg);
            e.addProperty("wind_gust", r1(s.gust));
            e.add("weather", s.weather());
            e.addProperty("clouds", (int) Math.round(s.clouds));
            e.addProperty("pop", s.pop);
            e.addProperty("uvi", s.uvi);
            if (rain > 0) e.addProperty("rain", r1(rain));
            daily.add(e);
        }
        o.add("daily", daily);
        // alerts is always present here, possibly empty, whereas the real one-call answer leaves
        // the key out when there are no warnings.
        o.add("alerts", alerts(lat, lon, alt));
        return o;
    }

    /** Warnings for the next 24 hours at a point: gusts of 20 m/s or more, frost of -15 °C or less. */
    static JsonArray alerts(double lat, double lon, double alt) {
        long now = System.currentTimeMillis() / 1000, hourStart = now - now % 3600;
        long[] wind = {0, 0}, frost = {0, 0};
        double maxGust = 0, minTemp = 0;
        for (int i = 0; i < 24; i++) {
            long t = hourStart + i * 3600L;
            Sample s = new Sample(lat, lon, alt, t);
            if (s.gust >= 20) {
                if (wind[0] == 0) wind[0] = t;
                wind[1] = t + 3600;
                maxGust = Math.max(maxGust, s.gust);
            }
            if (s.temp <= -15) {
                if (frost[0] == 0) frost[0] = t;
                frost[1] = t + 3600;
                minTemp = Math.min(minTemp, s.temp);
            }
        }
        JsonArray a = new JsonArray();
        if (wind[0] != 0) a.add(alert(wind, "Strong wind",
                String.format(Locale.ROOT, "Gusts up to %.0f m/s.", maxGust), "Wind"));
        if (frost[0] != 0) a.add(alert(frost, "Severe frost",
                String.format(Locale.ROOT, "Temperatures down to %.0f °C.", minTemp), "Extreme low temperature"));
        return a;
    }

    static JsonObject alert(long[] span, String event, String description, String tag) {
        JsonObject o = new JsonObject();
        o.addProperty("sender_name", "Mountain weather service");
        o.addProperty("event", event);
        o.addProperty("start", span[0]);
        o.addProperty("end", span[1]);
        o.addProperty("description", description);
        JsonArray tags = new JsonArray();
        tags.add(tag);
        o.add("tags", tags);
        return o;
    }

    // ---- hiking directions ----
    /** A straight route between the points, sampled every ~100 m with terrain heights (geoPoints); null when too long. */
    static JsonObject directions(Collection<Store.Place> peaks, double[] start, double[] end, String profile) {
        double total = Store.distance(start[1], start[0], end[1], end[0]);
        if (total > 300_000) return null;
        int n = (int) Math.max(2, Math.min(200, Math.ceil(total / 100) + 1));
        JsonArray coords = new JsonArray();
        double duration = 0, minLon = 180, minLat = 90, maxLon = -180, maxLat = -90, prevLat = 0, prevLon = 0, prevEle = 0;
        double speed = switch (profile) {
            case "foot-walking" -> 5.0;
            case "cycling-regular" -> 15.0;
            case "driving-car" -> 60.0;
            default -> 4.0;
        };
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1), lon = start[0] + (end[0] - start[0]) * f, lat = start[1] + (end[1] - start[1]) * f;
            double ele = Math.round(altitude(peaks, lat, lon) * 10) / 10.0;
            JsonObject c = new JsonObject();
            c.addProperty("latitude", lat);
            c.addProperty("longitude", lon);
            c.addProperty("altitude", ele);
            coords.add(c);
            if (i > 0) {
                double d = Store.distance(prevLat, prevLon, lat, lon);
                double v = speed;
                if (profile.startsWith("foot") && d > 0) // Tobler's hiking function, scaled to the profile speed
                    v = speed / 5.0 * 6 * Math.exp(-3.5 * Math.abs((ele - prevEle) / d + 0.05));
                duration += d / (v / 3.6);
            }
            prevLat = lat;
            prevLon = lon;
            prevEle = ele;
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
        }
        double dist = Math.round(total * 10) / 10.0, dur = Math.round(duration * 10) / 10.0;
        JsonArray bbox = new JsonArray();
        for (double v : new double[]{minLon, minLat, maxLon, maxLat}) bbox.add(v);
        JsonObject summary = new JsonObject();
        summary.addProperty("distance", dist);
        summary.addProperty("duration", dur);
        JsonArray steps = new JsonArray();
        String[] dirs = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        double bearing = Math.toDegrees(Math.atan2((end[0] - start[0]) * Math.cos(Math.toRadians(start[1])), end[1] - start[1]));
        steps.add(step(11, dist, dur, "Head " + dirs[Math.floorMod((int) Math.round(bearing / 45), 8)], 0, n - 1));
        steps.add(step(10, 0, 0, "Arrive at your destination", n - 1, n - 1));
        JsonObject segment = new JsonObject();
        segment.addProperty("distance", dist);
        segment.addProperty("duration", dur);
        segment.add("steps", steps);
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonObject props = new JsonObject();
        props.add("summary", summary);
        props.add("segments", segments);
        props.add("way_points", ints(0, n - 1));
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "LineString");
        geometry.add("geoPoints", coords); // the app reads heights only from geoPoints
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("bbox", bbox);
        feature.add("properties", props);
        feature.add("geometry", geometry);
        JsonArray features = new JsonArray();
        features.add(feature);
        JsonObject query = new JsonObject(), engine = new JsonObject(), metadata = new JsonObject();
        JsonArray qc = new JsonArray();
        for (double[] p : new double[][]{start, end}) {
            JsonArray c = new JsonArray();
            c.add(p[0]);
            c.add(p[1]);
            qc.add(c);
        }
        query.add("coordinates", qc);
        query.addProperty("profile", profile);
        query.addProperty("format", "json");
        engine.addProperty("version", "1.0");
        engine.addProperty("build_date", "2024-01-01T00:00:00Z");
        engine.addProperty("graph_date", "2024-01-01T00:00:00Z");
        metadata.addProperty("attribution", "straight-line router stand-in");
        metadata.addProperty("service", "routing");
        metadata.addProperty("timestamp", System.currentTimeMillis());
        metadata.add("query", query);
        metadata.add("engine", engine);
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("bbox", bbox);
        o.add("features", features);
        o.add("metadata", metadata);
        return o;
    }

    private static JsonObject step(int type, double dist, double dur, String text, int from, int to) {
        JsonObject s = new JsonObject();
        s.addProperty("type", type);
        s.addProperty("distance", dist);
        s.addProperty("duration", dur);
        s.addProperty("instruction", text);
        s.addProperty("name", "-");
        s.add("way_points", ints(from, to));
        return s;
    }

    private static JsonArray ints(int a, int b) {
        JsonArray x = new JsonArray();
        x.add(a);
        x.add(b);
        return x;
    }
}
