// Stands in for the backend's database and business rules: it keeps in memory what the app sends
// (users with tokens, avatars, check-ins, ratings, photos, new places, friend requests, messages,
// routes, quiz answers), loads the catalog from catalog.json, and computes points, badges,
// statistics and overall ratings from the stored check-ins and ratings. Callers hold the lock.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- rows; field names are the JSON keys the app reads (design/api.md §13) ----
    static class Row { long id; int rev = 1; }
    static class Base extends Row { String lng = "cs", title, subtitle, icn; double lat, log; long versionDate; }
    static class Country extends Base { String code; }
    static class Locality extends Base { long countryID; }
    static class Mountains extends Base { long countryId, localityId; }
    static class Place extends Base {
        String note, placeType, wikiURL, titleNormalized;
        int height, points;
        long countryID, localityID, mountainsID, createdBy;
        boolean waitingToSend;
    }
    static class User extends Row {
        String token, userName, email, passwd, fb, gp, icn = "avatar.jpg", nameSurname;
        long regDate, lastGPSDate, lastLoginDate;
        int countryID, districtID, localityID, points, places;
        boolean logged, anonymous;
        transient byte[] avatar;
        transient long badgeVersion;
    }
    static class CheckIn extends Row {
        long userID, peakID, date, mountainsID;
        double log, lat;
        boolean sended = true, visible = true;
        String userName;
    }
    static class Image extends Row {
        long userId, placeId, date, countryId, localityId, districtId = -1;
        double log, lat;
        String fileName, authorName, updateToken;
        int position;
        boolean validated, sended, visible;
        transient byte[] data, thumb;
    }
    static class Rating extends Row {
        String lng, userName, text;
        long userId, placeId, date;
        double rating;
        boolean visible = true, sended = true;
    }
    static class Friend extends Row {
        boolean visible = true;
        long requestCreated, requestDeleted, requestAccepted, requestDeclines, fromUser, toUser;
    }
    static class Message extends Row {
        boolean visible = true;
        long fromUserID, toUserID, created, readed;
        String messageType, text;
    }
    static class Quiz extends Row { long userID; String quizType, date; int good, bad; }
    static class BadgeDef { long badgeID, mountainsID; String title, categoryName, rule, color, icon; double target; }
    static class Catalog {
        long versionDate;
        List<Country> countries; List<Locality> localities; List<Mountains> mountains; List<Place> peaks;
        List<BadgeDef> badges;
    }

    private final Path catalogFile;
    final Map<Long, Country> countries = new LinkedHashMap<>();
    final Map<Long, Locality> localities = new LinkedHashMap<>();
    final Map<Long, Mountains> mountains = new LinkedHashMap<>();
    final Map<Long, Place> places = new LinkedHashMap<>();
    List<BadgeDef> badgeDefs = new ArrayList<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, CheckIn> checkIns = new LinkedHashMap<>();
    final Map<Long, Image> images = new LinkedHashMap<>();
    final Set<Long> deletedImages = new HashSet<>();
    final Map<Long, Rating> ratings = new LinkedHashMap<>();
    final Map<Long, Friend> friends = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, Quiz> quizzes = new LinkedHashMap<>();
    final Map<Long, JsonObject> routes = new LinkedHashMap<>();
    private long catalogVersion, nextUser, nextCheckIn, nextImage, nextPlace, nextId;

    Store(Path catalogFile) throws IOException {
        this.catalogFile = catalogFile;
        reset();
    }

    /** Forgets everything the app sent and reloads the catalog. */
    void reset() throws IOException {
        for (Map<?, ?> m : List.of(countries, localities, mountains, places, users, checkIns, images, ratings,
                friends, messages, quizzes, routes)) m.clear();
        deletedImages.clear();
        Catalog c = GSON.fromJson(Files.readString(catalogFile, StandardCharsets.UTF_8), Catalog.class);
        catalogVersion = c.versionDate;
        for (Country x : c.countries) countries.put(x.id, dated(x));
        for (Locality x : c.localities) localities.put(x.id, dated(x));
        for (Mountains x : c.mountains) mountains.put(x.id, dated(x));
        for (Place p : c.peaks) {
            if (p.placeType == null) p.placeType = "PEAK";
            if (p.points == 0) p.points = p.height / 100;
            p.titleNormalized = normalize(p.title);
            places.put(p.id, dated(p));
        }
        badgeDefs = c.badges;
        nextUser = 1;
        nextCheckIn = 1_000_000;
        nextImage = 1_000_000;
        nextPlace = places.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        nextId = 1;
    }

    private <T extends Base> T dated(T row) {
        if (row.versionDate == 0) row.versionDate = catalogVersion;
        return row;
    }

    // ---- helpers ----
    static String normalize(String s) {
        if (s == null) return null;
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Parses {"itm":[{"id":..,"rev":..}]} into id -> rev; an empty or odd body gives an empty map. */
    static Map<Long, Integer> itm(String body) {
        Map<Long, Integer> m = new LinkedHashMap<>();
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject() && e.getAsJsonObject().has("itm"))
                for (JsonElement i : e.getAsJsonObject().getAsJsonArray("itm")) {
                    JsonObject o = i.getAsJsonObject();
                    m.put(o.get("id").getAsLong(), o.has("rev") ? o.get("rev").getAsInt() : 0);
                }
        } catch (RuntimeException ignored) {
            // not JSON: nothing known on the app's side
        }
        return m;
    }

    static JsonObject entry(long id, int status, Object item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("status", status);
        if (item != null) o.add("item", item instanceof JsonElement ? (JsonElement) item : GSON.toJsonTree(item));
        return o;
    }

    /**
     * The "itm" revision sync: 3 for server rows the app lacks, 2 when the rev differs (or always,
     * when always is set), and unknown(id) for ids only the app has (null leaves them out).
     */
    static JsonArray sync(Map<Long, Integer> app, Map<Long, Integer> server, LongFunction<Object> item,
                          LongFunction<Integer> unknown, boolean always) {
        JsonArray out = new JsonArray();
        server.forEach((id, rev) -> {
            Integer appRev = app.get(id);
            if (appRev == null) out.add(entry(id, 3, item.apply(id)));
            else if (always || appRev.intValue() != rev) out.add(entry(id, 2, item.apply(id)));
        });
        for (long id : app.keySet())
            if (!server.containsKey(id)) {
                Integer s = unknown.apply(id);
                if (s != null) out.add(entry(id, s, null));
            }
        return out;
    }

    /** The "versionDate" date sync: every row changed after since, as status 3 (empty app) or 2. */
    static JsonArray dateSync(Collection<? extends Base> rows, long since) {
        JsonArray out = new JsonArray();
        for (Base r : rows)
            if (r.versionDate > since) out.add(entry(r.id, since <= 0 ? 3 : 2, r));
        return out;
    }

    private static <T extends Row> Map<Long, Integer> revs(Collection<T> rows) {
        Map<Long, Integer> m = new LinkedHashMap<>();
        for (T r : rows) m.put(r.id, r.rev);
        return m;
    }

    // ---- users ----
    User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    User byName(String name) {
        for (User u : users.values()) if (u.userName != null && u.userName.equalsIgnoreCase(name)) return u;
        return null;
    }

    User newUser(String userName, String passwd, boolean anonymous) {
        User u = new User();
        u.id = nextUser++;
        u.token = randomHex(16);
        u.userName = userName;
        u.passwd = passwd;
        u.nameSurname = "";
        u.anonymous = anonymous;
        u.regDate = System.currentTimeMillis();
        u.lastLoginDate = u.regDate;
        u.countryID = u.districtID = u.localityID = -1;
        users.put(u.id, u);
        return u;
    }

    User registerAnonymous() {
        String name;
        do name = "hunter" + (100000 + RANDOM.nextInt(900000)); while (byName(name) != null);
        return newUser(name, md5(randomHex(8)), true);
    }

    User login(String userName, String passwd) {
        User u = byName(userName);
        if (u == null || passwd == null || !passwd.equals(u.passwd)) return null;
        u.lastLoginDate = System.currentTimeMillis();
        return u;
    }

    /** The user as the app reads it, with points and places computed from the check-ins. */
    User view(User u) {
        u.points = points(u.id);
        u.places = checkInsOf(u.id).size();
        return u;
    }

    /** Saves the profile the app sends; 226 when the login name is taken. id and token never change. */
    int updateUser(User me, JsonObject b) {
        String name = str(b, "userName");
        if (name != null && !name.isBlank()) {
            User other = byName(name);
            if (other != null && other != me) return 226;
            me.userName = name;
        }
        String passwd = str(b, "passwd");
        if (passwd != null && !passwd.isEmpty()) me.passwd = passwd;
        if (b.has("email")) me.email = str(b, "email");
        if (b.has("nameSurname")) me.nameSurname = str(b, "nameSurname");
        if (b.has("fb")) me.fb = str(b, "fb");
        if (b.has("gp")) me.gp = str(b, "gp");
        if (str(b, "icn") != null) me.icn = str(b, "icn");
        if (str(b, "anonymous") != null) me.anonymous = b.get("anonymous").getAsBoolean();
        if (str(b, "lastGPSDate") != null) me.lastGPSDate = b.get("lastGPSDate").getAsLong();
        if (str(b, "countryID") != null) me.countryID = b.get("countryID").getAsInt();
        if (str(b, "districtID") != null) me.districtID = b.get("districtID").getAsInt();
        if (str(b, "localityID") != null) me.localityID = b.get("localityID").getAsInt();
        me.rev++;
        for (CheckIn c : checkIns.values()) if (c.userID == me.id) c.userName = me.userName;
        for (Rating r : ratings.values()) if (r.userId == me.id) r.userName = me.userName;
        for (Image i : images.values()) if (i.userId == me.id) i.authorName = me.userName;
        return 200;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** Deletes the account; without noHistory its check-ins, photos and ratings stay, anonymized. */
    void deleteUser(User me, boolean noHistory) {
        long id = me.id;
        users.remove(id);
        friends.values().removeIf(f -> f.fromUser == id || f.toUser == id);
        messages.values().removeIf(m -> m.fromUserID == id || m.toUserID == id);
        quizzes.values().removeIf(q -> q.userID == id);
        if (noHistory) {
            checkIns.values().removeIf(c -> c.userID == id);
            ratings.values().removeIf(r -> r.userId == id);
            images.values().removeIf(i -> {
                if (i.userId == id) deletedImages.add(i.id);
                return i.userId == id;
            });
            routes.values().removeIf(r -> r.has("createdBy") && r.get("createdBy").getAsLong() == id);
        } else {
            for (CheckIn c : checkIns.values()) if (c.userID == id) c.userName = "anonymous";
            for (Rating r : ratings.values()) if (r.userId == id) { r.userName = "anonymous"; r.rev++; }
            for (Image i : images.values()) if (i.userId == id) { i.authorName = "anonymous"; i.rev++; }
        }
    }

    // ---- catalog ----
    JsonArray tableVersions(User me) {
        long badge = catalogVersion;
        if (me != null) badge = Math.max(badge, me.badgeVersion);
        JsonArray a = new JsonArray();
        Object[][] t = {{1, "country", countries}, {2, "locality", localities}, {3, "mountains", mountains},
                {4, "place", places}, {5, "badge", null}};
        for (Object[] r : t) {
            JsonObject o = new JsonObject();
            o.addProperty("id", (Integer) r[0]);
            o.addProperty("tableName", (String) r[1]);
            long v = r[2] == null ? badge : ((Map<?, ?>) r[2]).values().stream()
                    .mapToLong(x -> ((Base) x).versionDate).max().orElse(catalogVersion);
            o.addProperty("version", v);
            a.add(o);
        }
        return a;
    }

    /** Places whose mountains id is in the comma list (the -1 sentinel ignored); all when list is null. */
    List<Place> placesIn(String mountainsList) {
        if (mountainsList == null || mountainsList.isBlank()) return new ArrayList<>(places.values());
        Set<Long> ids = new HashSet<>();
        for (String s : mountainsList.split(","))
            if (!s.isBlank() && Long.parseLong(s.trim()) != -1) ids.add(Long.parseLong(s.trim()));
        return places.values().stream().filter(p -> ids.contains(p.mountainsID)).collect(Collectors.toList());
    }

    /** The tree of the download selection: countries and their mountain ranges with peak counts. */
    JsonArray formData() {
        JsonArray a = new JsonArray();
        for (Country c : countries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("title", c.title);
            o.addProperty("count", places.values().stream().filter(p -> p.countryID == c.id).count());
            JsonArray ms = new JsonArray();
            for (Mountains m : mountains.values())
                if (m.countryId == c.id) {
                    JsonObject mo = new JsonObject();
                    mo.addProperty("id", m.id);
                    mo.addProperty("title", m.title);
                    mo.addProperty("count", places.values().stream().filter(p -> p.mountainsID == m.id).count());
                    ms.add(mo);
                }
            o.add("mountains", ms);
            a.add(o);
        }
        return a;
    }

    /** A proposed place joins the catalog at once (this stand-in approves every proposal). */
    Place addPlace(User me, Place p) {
        if (p.title == null || p.title.isBlank()) return null;
        p.id = nextPlace++;
        p.rev = 1;
        p.createdBy = me.id;
        p.waitingToSend = false;
        p.versionDate = System.currentTimeMillis();
        p.titleNormalized = normalize(p.title);
        if (p.placeType == null) p.placeType = "PEAK";
        if (p.points <= 0) p.points = Math.max(0, p.height / 100);
        if (p.lng == null) p.lng = "cs";
        if (p.countryID <= 0 || !countries.containsKey(p.countryID)) {
            JsonObject g = geoPosition(p.lat, p.log);
            p.countryID = g.get("countryID").getAsLong();
            if (p.localityID <= 0) p.localityID = g.get("localityID").getAsLong();
            if (p.mountainsID <= 0) p.mountainsID = g.get("mountainsID").getAsLong();
        }
        places.put(p.id, p);
        return p;
    }

    /** Country and locality of the nearest known place; its mountains when within 25 km. */
    JsonObject geoPosition(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places.values()) {
            double d = distance(lat, lon, p.lat, p.log);
            if (d < bestD) { bestD = d; best = p; }
        }
        JsonObject o = new JsonObject();
        boolean near = best != null && bestD < 300_000;
        o.addProperty("countryID", near ? best.countryID : -1);
        o.addProperty("localityID", near ? best.localityID : -1);
        o.addProperty("mountainsID", near && bestD < 25_000 ? best.mountainsID : -1);
        return o;
    }

    /** Search: places whose normalized title contains (or equals) the normalized query. */
    JsonArray mapPOIs(String title, boolean exact, Long countryID) {
        String q = normalize(title == null ? "" : title);
        JsonArray a = new JsonArray();
        for (Place p : places.values()) {
            boolean hit = exact ? p.titleNormalized.equals(q) : p.titleNormalized.contains(q);
            if (!hit || (countryID != null && countryID != -1 && p.countryID != countryID)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("rev", p.rev);
            o.addProperty("lng", p.lng);
            o.addProperty("title", p.title);
            o.addProperty("subtitle", p.subtitle);
            o.addProperty("lat", p.lat);
            o.addProperty("log", p.log);
            o.addProperty("icn", p.icn);
            o.addProperty("countryID", p.countryID);
            o.addProperty("localityID", p.localityID);
            o.addProperty("mountainsID", p.mountainsID);
            o.addProperty("type", p.placeType);
            o.addProperty("titleNormalized", p.titleNormalized);
            a.add(o);
        }
        return a;
    }

    // ---- check-ins, points, overall ratings ----
    List<CheckIn> checkInsOf(long userId) {
        return checkIns.values().stream().filter(c -> c.userID == userId)
                .sorted(Comparator.comparingLong(c -> c.date)).collect(Collectors.toList());
    }

    int points(long userId) {
        int s = 0;
        for (CheckIn c : checkInsOf(userId)) {
            Place p = places.get(c.peakID);
            if (p != null) s += p.points;
        }
        return s;
    }

    /** Stores a visit; a repeated (user, peak, date) is accepted without a second row. */
    void checkIn(User me, JsonObject b) {
        long peak = b.get("peakID").getAsLong(), date = b.get("date").getAsLong();
        for (CheckIn c : checkIns.values())
            if (c.userID == me.id && c.peakID == peak && c.date == date) return;
        CheckIn c = new CheckIn();
        c.id = nextCheckIn++;
        c.userID = me.id;
        c.peakID = peak;
        c.date = date;
        c.lat = b.has("lat") ? b.get("lat").getAsDouble() : 0;
        c.log = b.has("log") ? b.get("log").getAsDouble() : 0;
        Place p = places.get(peak);
        c.mountainsID = p == null ? -1 : p.mountainsID;
        c.userName = me.userName;
        checkIns.put(c.id, c);
        me.badgeVersion = System.currentTimeMillis();
    }

    /** Check-in sync: ids the server never issued are local rows, so the app is asked to resend them. */
    JsonArray checkInSync(User me, Map<Long, Integer> app) {
        Map<Long, CheckIn> mine = new LinkedHashMap<>();
        for (CheckIn c : checkInsOf(me.id)) mine.put(c.id, c);
        return sync(app, revs(mine.values()), mine::get, id -> 4, false);
    }

    JsonObject overall(long placeId) {
        List<CheckIn> cs = checkIns.values().stream().filter(c -> c.peakID == placeId)
                .sorted(Comparator.comparingLong(c -> c.date)).collect(Collectors.toList());
        List<Rating> rs = ratings.values().stream().filter(r -> r.placeId == placeId && r.visible)
                .collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.addProperty("placeID", placeId);
        o.addProperty("rating", Math.round(rs.stream().mapToDouble(r -> r.rating).sum()));
        o.addProperty("numOfUniqueAscent", cs.stream().map(c -> c.userID).distinct().count());
        o.addProperty("numOfRatings", rs.size());
        o.addProperty("numOfAscent", cs.size());
        o.add("firstAscent", cs.isEmpty() ? null : GSON.toJsonTree(cs.get(0)));
        return o;
    }

    JsonArray overallAll() {
        Set<Long> ids = new TreeSet<>();
        checkIns.values().forEach(c -> ids.add(c.peakID));
        ratings.values().forEach(r -> ids.add(r.placeId));
        JsonArray a = new JsonArray();
        for (long id : ids) a.add(overall(id));
        return a;
    }

    // ---- ratings ----
    /** One rating per user and place: a second one edits the first and bumps its rev. */
    Rating rate(User me, Rating in) {
        Rating r = ratings.values().stream().filter(x -> x.userId == me.id && x.placeId == in.placeId)
                .findFirst().orElse(null);
        if (r == null) {
            r = new Rating();
            r.id = nextId++;
            r.rev = 0;
            ratings.put(r.id, r);
        }
        r.rev++;
        r.userId = me.id;
        r.userName = me.userName;
        r.placeId = in.placeId;
        r.lng = in.lng;
        r.text = in.text;
        r.rating = Math.max(0, Math.min(5, in.rating));
        r.date = in.date > 0 ? in.date : System.currentTimeMillis();
        r.visible = true;
        r.sended = true;
        return r;
    }

    JsonArray ratingsSync(Set<Long> placeIds, Map<Long, Integer> app) {
        Map<Long, Rating> rows = new LinkedHashMap<>();
        for (Rating r : ratings.values()) if (r.visible && placeIds.contains(r.placeId)) rows.put(r.id, r);
        return sync(app, revs(rows.values()), rows::get, id -> 1, false);
    }

    // ---- images ----
    Image addImage(User me, Image meta, byte[] data, byte[] thumb) {
        Image i = new Image();
        i.id = nextImage++;
        i.rev = 1;
        i.userId = me.id;
        i.placeId = meta.placeId;
        Place p = places.get(meta.placeId);
        i.countryId = meta.countryId != 0 ? meta.countryId : p == null ? -1 : p.countryID;
        i.localityId = meta.localityId != 0 ? meta.localityId : p == null ? -1 : p.localityID;
        i.districtId = -1;
        i.date = meta.date > 0 ? meta.date : System.currentTimeMillis();
        i.lat = meta.lat;
        i.log = meta.log;
        i.fileName = meta.fileName;
        i.position = (int) images.values().stream().filter(x -> x.placeId == i.placeId).count();
        i.validated = i.visible = i.sended = true;
        i.authorName = me.userName;
        i.updateToken = randomHex(12);
        i.data = data;
        i.thumb = thumb;
        images.put(i.id, i);
        return i;
    }

    Image imageByFile(long placeId, String file) {
        for (Image i : images.values()) if (i.fileName.equals(file) && (placeId <= 0 || i.placeId == placeId)) return i;
        return null;
    }

    /** Photo sync of one place: status 1 only for photos the server issued and later deleted. */
    JsonArray imagesSync(long placeId, Map<Long, Integer> app) {
        Map<Long, Image> rows = new LinkedHashMap<>();
        for (Image i : images.values()) if (i.placeId == placeId && i.visible) rows.put(i.id, i);
        return sync(app, revs(rows.values()), rows::get, id -> deletedImages.contains(id) ? 1 : null, false);
    }

    /** Deletes the owner's photo (or anyone's with its updateToken) and keeps a tombstone; returns a status. */
    int deleteImage(User me, long imageId, String updateToken) {
        Image i = images.get(imageId);
        if (i == null) return 404;
        if (i.userId != me.id && !Objects.equals(i.updateToken, updateToken)) return 403;
        images.remove(imageId);
        deletedImages.add(imageId);
        return 200;
    }

    JsonArray lastImages(int limit) {
        JsonArray a = new JsonArray();
        images.values().stream().filter(i -> i.visible)
                .sorted(Comparator.comparingLong((Image i) -> i.date).thenComparingLong(i -> i.id).reversed())
                .limit(limit).forEach(i -> {
                    JsonObject o = GSON.toJsonTree(i).getAsJsonObject();
                    Place p = places.get(i.placeId);
                    Country c = countries.get(i.countryId);
                    Locality l = localities.get(i.localityId);
                    o.addProperty("countryName", c == null ? "" : c.title);
                    o.addProperty("localityName", l == null ? "" : l.title);
                    o.addProperty("districtName", "");
                    o.addProperty("placeName", p == null ? "" : p.title);
                    a.add(o);
                });
        return a;
    }

    // ---- badges, statistics, quiz ----
    JsonArray badges(User u) {
        List<CheckIn> cs = checkInsOf(u.id);
        Set<Long> peaks = cs.stream().map(c -> c.peakID).collect(Collectors.toSet());
        int maxHeight = 0, heightSum = 0;
        for (CheckIn c : cs) {
            Place p = places.get(c.peakID);
            if (p != null) { maxHeight = Math.max(maxHeight, p.height); heightSum += p.height; }
        }
        JsonArray a = new JsonArray();
        Map<String, Integer> position = new HashMap<>();
        for (BadgeDef d : badgeDefs) {
            double progress;
            switch (d.rule) {
                case "ascents": progress = cs.size() / d.target; break;
                case "peaks": progress = peaks.size() / d.target; break;
                case "height": progress = maxHeight / d.target; break;
                case "altitudeSum": progress = heightSum / d.target; break;
                case "mountains": {
                    List<Long> all = places.values().stream().filter(p -> p.mountainsID == d.mountainsID)
                            .map(p -> p.id).collect(Collectors.toList());
                    progress = all.isEmpty() ? 0 : all.stream().filter(peaks::contains).count() / (double) all.size();
                    break;
                }
                default: progress = 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", d.badgeID);
            o.addProperty("title", d.title);
            o.addProperty("categoryName", d.categoryName);
            o.addProperty("badgeID", d.badgeID);
            o.addProperty("progress", Math.min(100.0, Math.round(progress * 1000) / 10.0));
            o.addProperty("position", position.merge(d.categoryName, 1, Integer::sum) - 1);
            o.addProperty("color", d.color);
            o.addProperty("icon", d.icon);
            a.add(o);
        }
        return a;
    }

    /** Leaderboards per type, keyed by the type's code; FIRST_ON_PEAKS_COMPLETE lists first ascents. */
    JsonObject stats(String lng) {
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        Map<Long, CheckIn> first = new LinkedHashMap<>();
        checkIns.values().stream().sorted(Comparator.comparingLong(c -> c.date))
                .forEach(c -> first.putIfAbsent(c.peakID, c));
        String[][] types = {{"POINTS", "Points"}, {"PEAKS", "Peaks"}, {"UPLOAD_PEAKS", "Uploaded peaks"},
                {"FIRST_ON_PEAKS", "First ascents"}, {"FIRST_ON_PEAKS_COMPLETE", "Latest first ascents"},
                {"BASIC_QUIZ", "Quiz"}};
        JsonObject out = new JsonObject();
        JsonArray ta = new JsonArray();
        for (int t = 0; t < types.length; t++) {
            String code = types[t][0];
            JsonObject type = new JsonObject();
            type.addProperty("id", t + 1);
            type.addProperty("rev", 1);
            type.addProperty("lng", lng);
            type.addProperty("title", types[t][1]);
            type.addProperty("code", code);
            ta.add(type);
            JsonArray rows = new JsonArray();
            if (code.equals("FIRST_ON_PEAKS_COMPLETE")) {
                List<CheckIn> list = new ArrayList<>(first.values());
                list.sort(Comparator.comparingLong((CheckIn c) -> c.date).reversed());
                for (CheckIn c : list) {
                    Place p = places.get(c.peakID);
                    JsonObject s = stat(t, rows.size(), lng, c.userName, p == null ? 0 : p.points, code,
                            new SimpleDateFormat("dd.MM.yyyy").format(new Date(c.date)));
                    JsonObject j = new JsonObject();
                    j.addProperty("title", p == null ? "" : p.title);
                    j.addProperty("name", c.userName);
                    j.addProperty("date", c.date);
                    j.addProperty("peakID", c.peakID);
                    s.add("jsonData", j);
                    rows.add(s);
                }
            } else {
                List<Map.Entry<User, Integer>> scores = new ArrayList<>();
                for (User u : users.values()) {
                    int v;
                    switch (code) {
                        case "POINTS": v = points(u.id); break;
                        case "PEAKS": v = (int) checkInsOf(u.id).stream().map(c -> c.peakID).distinct().count(); break;
                        case "UPLOAD_PEAKS": v = (int) places.values().stream().filter(p -> p.createdBy == u.id).count(); break;
                        case "FIRST_ON_PEAKS": v = (int) first.values().stream().filter(c -> c.userID == u.id).count(); break;
                        default: v = quizzes.values().stream().filter(q -> q.userID == u.id).mapToInt(q -> q.good).sum();
                    }
                    if (v > 0) scores.add(Map.entry(u, v));
                }
                scores.sort(Map.Entry.<User, Integer>comparingByValue().reversed());
                for (Map.Entry<User, Integer> e : scores)
                    rows.add(stat(t, rows.size(), lng, e.getKey().userName, e.getValue(), code, today));
            }
            out.add(code, rows);
        }
        out.add("types", ta);
        return out;
    }

    private static JsonObject stat(int type, int position, String lng, String player, int points, String code, String date) {
        JsonObject s = new JsonObject();
        s.addProperty("id", (type + 1) * 100_000L + position);
        s.addProperty("rev", 1);
        s.addProperty("lng", lng);
        s.addProperty("player", player);
        s.addProperty("points", points);
        s.addProperty("type", code);
        s.addProperty("position", position);
        s.addProperty("date", date);
        return s;
    }

    /** One tally per user, quiz type and day; a repeated day replaces it. */
    Quiz quiz(User me, Quiz q) {
        Quiz stored = quizzes.values().stream().filter(x -> x.userID == me.id
                && Objects.equals(x.quizType, q.quizType) && Objects.equals(x.date, q.date)).findFirst().orElse(null);
        if (stored == null) {
            stored = q;
            stored.id = nextId++;
            stored.rev = 0;
            quizzes.put(stored.id, stored);
        }
        stored.userID = me.id;
        stored.good = q.good;
        stored.bad = q.bad;
        stored.rev++;
        return stored;
    }

    // ---- friends and messages ----
    Friend friendRequest(User from, User to) {
        if (to == null || to == from) return null;
        for (Friend f : friends.values())
            if ((f.fromUser == from.id && f.toUser == to.id) || (f.fromUser == to.id && f.toUser == from.id)) return null;
        Friend f = new Friend();
        f.id = nextId++;
        f.fromUser = from.id;
        f.toUser = to.id;
        f.requestCreated = System.currentTimeMillis();
        friends.put(f.id, f);
        return f;
    }

    /** accept/decline only by the addressee; delete by either side removes the record. */
    int updateFriend(User me, long id, String action) {
        Friend f = friends.get(id);
        if (f == null || (f.fromUser != me.id && f.toUser != me.id)) return 404;
        switch (action == null ? "" : action) {
            case "accept":
            case "decline":
                if (f.toUser != me.id) return 403;
                if (action.equals("accept")) { f.requestAccepted = System.currentTimeMillis(); f.requestDeclines = 0; }
                else f.requestDeclines = System.currentTimeMillis();
                f.rev++;
                return 200;
            case "delete":
                friends.remove(id);
                return 200;
            default:
                return 400;
        }
    }

    JsonArray friendsSync(User me, Map<Long, Integer> app) {
        Map<Long, Friend> mine = new LinkedHashMap<>();
        for (Friend f : friends.values()) if (f.fromUser == me.id || f.toUser == me.id) mine.put(f.id, f);
        return sync(app, revs(mine.values()), id -> friendView(mine.get(id), me.id), id -> 1, true);
    }

    /** A friendship record as the viewer sees it: both sides' summary, lists only for the friend's side. */
    JsonObject friendView(Friend f, long viewer) {
        JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
        side(o, "from", users.get(f.fromUser), f.fromUser != viewer);
        side(o, "to", users.get(f.toUser), f.toUser != viewer);
        return o;
    }

    private void side(JsonObject o, String p, User u, boolean friendSide) {
        List<CheckIn> cs = u == null ? List.of() : checkInsOf(u.id);
        long uid = u == null ? -1 : u.id;
        CheckIn last = cs.isEmpty() ? null : cs.get(cs.size() - 1);
        Place lastPlace = last == null ? null : places.get(last.peakID);
        o.addProperty(p + "UserPoints", points(uid));
        o.addProperty(p + "UserName", u == null ? "" : u.userName);
        o.addProperty(p + "UserLastLogin", u == null ? 0 : u.lastLoginDate);
        o.addProperty(p + "UserLastAscent", last == null ? 0 : last.date);
        o.addProperty(p + "UserLastAscentName", lastPlace == null ? "" : lastPlace.title);
        o.addProperty(p + "PhotoCount", images.values().stream().filter(i -> i.userId == uid).count());
        o.addProperty(p + "CommentCount", ratings.values().stream().filter(r -> r.userId == uid).count());
        o.addProperty(p + "PeaksCount", cs.stream().map(c -> c.peakID).distinct().count());
        o.addProperty(p + "AscendCount", cs.size());
        JsonArray list = new JsonArray();
        if (friendSide && u != null) {
            Map<Long, JsonObject> visited = new LinkedHashMap<>();
            Map<Long, Integer> visits = new HashMap<>();
            for (CheckIn c : cs) {
                Place pl = places.get(c.peakID);
                if (pl == null) continue;
                JsonObject fp = new JsonObject();
                fp.addProperty("placeID", pl.id);
                fp.addProperty("title", pl.title);
                fp.addProperty("height", pl.height);
                fp.addProperty("points", pl.points);
                fp.addProperty("date", c.date);
                visited.put(pl.id, fp);
                visits.merge(pl.id, 1, Integer::sum);
            }
            visited.values().forEach(list::add);
            if (!visited.isEmpty()) {
                Comparator<JsonObject> byHeight = Comparator.comparingInt(x -> x.get("height").getAsInt());
                o.add(p + "FavouritePlace", visited.values().stream()
                        .max(Comparator.comparingInt((JsonObject x) -> visits.get(x.get("placeID").getAsLong()))
                                .thenComparingLong(x -> x.get("date").getAsLong())).get());
                o.add(p + "LowestPlace", visited.values().stream().min(byHeight).get());
                o.add(p + "HighestPlace", visited.values().stream().max(byHeight).get());
            }
        }
        o.add(p + "Places", list);
        o.add(p + "Badges", friendSide && u != null ? badges(u) : new JsonArray());
    }

    Message addMessage(long from, long to, String type, String text, long created) {
        Message m = new Message();
        m.id = nextId++;
        m.fromUserID = from;
        m.toUserID = to;
        m.messageType = type == null ? "TEXT" : type;
        m.text = text;
        m.created = created > 0 ? created : System.currentTimeMillis();
        messages.put(m.id, m);
        return m;
    }

    /** Only system messages to the user; the user's own feedback is not echoed back. */
    List<Message> messagesFor(User me) {
        return messages.values().stream().filter(m -> m.fromUserID == -1 && m.toUserID == me.id)
                .collect(Collectors.toList());
    }

    // ---- routes (documents kept as received) ----
    JsonObject saveRoute(User me, JsonObject r) {
        long id = r.has("id") && !r.get("id").isJsonNull() ? r.get("id").getAsLong() : 0;
        JsonObject old = routes.get(id);
        if (old != null && old.get("createdBy").getAsLong() != me.id) return null;
        if (old == null) id = nextId++;
        r.addProperty("id", id);
        r.addProperty("rev", old == null ? 1 : old.get("rev").getAsInt() + 1);
        r.addProperty("createdBy", me.id);
        if (r.has("nodes") && r.get("nodes").isJsonArray())
            for (JsonElement n : r.getAsJsonArray("nodes")) {
                JsonObject node = n.getAsJsonObject();
                if (!node.has("id") || node.get("id").getAsLong() <= 0) node.addProperty("id", nextId++);
                node.addProperty("routeID", id);
            }
        routes.put(id, r);
        return r;
    }

    JsonArray routesSync(long countryID, Map<Long, Integer> app) {
        Map<Long, Integer> server = new LinkedHashMap<>();
        routes.forEach((id, r) -> {
            long c = r.has("countryID") ? r.get("countryID").getAsLong() : -1;
            if (countryID < 0 || c == countryID) server.put(id, r.get("rev").getAsInt());
        });
        return sync(app, server, routes::get, id -> 1, false);
    }
}
