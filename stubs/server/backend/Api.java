// Stands in for the REST API of app-backend.example/api: every method and path the app calls,
// mapped onto the Store and the stand-ins, with the app's conventions (design/api.md): 200 for
// success, query parameters instead of headers, raw token in Authorization, Base64 file bodies,
// JSON answers, never an all-hex or 1-character body.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Api {

    /** A request as the handlers see it: query parameters, raw body text, caller from the token. */
    static final class Req {
        String method, path, body;
        Map<String, String> q = new LinkedHashMap<>();
        Store.User user;

        String q(String k) {
            String v = q.get(k);
            if (v == null) throw new Fail(400, "missing " + k);
            return v;
        }

        String q(String k, String def) {
            return q.getOrDefault(k, def);
        }

        long l(String k) {
            try {
                return Long.parseLong(q(k).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + k);
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(q(k).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + k);
            }
        }

        Store.User me() {
            if (user == null) throw new Fail(401, "no valid token");
            return user;
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "JSON object expected");
            }
        }

        byte[] base64Body() {
            return Base64.getMimeDecoder().decode(body.trim());
        }
    }

    /** An answer: status, body bytes and content type. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(Object o) {
            String s = o instanceof JsonElement ? Store.GSON.toJson((JsonElement) o) : Store.GSON.toJson(o);
            return new Reply(200, s.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply text(int status, String s) {
            return new Reply(status, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        static Reply ok() {
            return text(200, "OK");
        }
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        Reply run(Req r) throws Exception;
    }

    final Map<String, Handler> routes = new HashMap<>();
    /** Countries whose ranges get a storm warning besides the computed ones (test hook StubBackend.storm). */
    final Set<Long> storms = new TreeSet<>();
    /** The login texts of the password reset requests, in order (test hook StubBackend.passwordResets). */
    final List<String> passwordResets = new ArrayList<>();
    private final Store s;

    private void on(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    Api(Store store) {
        this.s = store;

        // ---- login, registration, profile ----
        on("GET", "/userregisterannonimous", r -> Reply.json(s.view(s.registerAnonymous())));
        on("GET", "/userlogin", r -> {
            Store.User u = s.login(r.q("userName"), r.q("passwd"));
            if (u == null) throw new Fail(401, "wrong name or password");
            return Reply.json(s.view(u));
        });
        on("POST", "/userregister", r -> {
            JsonObject b = r.json();
            String name = b.has("userName") ? b.get("userName").getAsString() : "";
            if (name.isEmpty() || !b.has("passwd") || s.byName(name) != null) throw new Fail(409, "login name used");
            return Reply.json(s.view(s.newUser(name, b.get("passwd").getAsString(), false)));
        });
        on("POST", "/userUpdate", r -> {
            Store.User me = r.me();
            if (r.l("id") != me.id || !r.q("tkn").equals(me.token)) throw new Fail(403, "not this user");
            int status = s.updateUser(me, r.json());
            return status == 200 ? Reply.json(s.view(me)) : Reply.text(status, "login name already used");
        });
        on("PUT", "/userDelete", r -> {
            Store.User me = r.me();
            if (r.l("id") != me.id || !r.q("passwd").equals(me.passwd)) throw new Fail(403, "wrong password");
            s.deleteUser(me, Boolean.parseBoolean(r.q("noHistory", "false")));
            return Reply.ok();
        });
        on("POST", "/passwordResetRequest", r -> {
            String who = r.q("email", "");
            passwordResets.add(who);
            Store.User u = s.byName(who);
            if (u == null) u = s.users.values().stream().filter(x -> who.equalsIgnoreCase(x.email)).findFirst().orElse(null);
            System.out.println("[stub] password reset " + (u == null ? "for unknown " + who : "mail to user " + u.id));
            return Reply.ok();
        });
        on("GET", "/getUserPoints", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("points", s.points(r.me().id));
            o.addProperty("places", s.checkInsOf(r.me().id).size());
            return Reply.json(o);
        });
        on("POST", "/userAvatar", r -> {
            byte[] data = r.base64Body();
            if (data.length == 0) throw new Fail(400, "empty avatar");
            r.me().avatar = data;
            return Reply.ok();
        });
        on("GET", "/userAvatar", r -> avatar(r.me(), true));
        on("GET", "/friendAvatar", r -> {
            r.me();
            Store.User u = s.users.get(r.l("id"));
            if (u == null) throw new Fail(404, "no such user");
            return avatar(u, false);
        });

        // ---- catalog ----
        on("GET", "/tableVersions", r -> Reply.json(s.tableVersions(r.user)));
        on("POST", "/countriesUpdateDate", r -> Reply.json(Store.dateSync(s.countries.values(), r.l("versionDate"))));
        on("POST", "/localitiesUpdateDate", r -> Reply.json(Store.dateSync(s.localities.values(), r.l("versionDate"))));
        on("POST", "/mountainsUpdateDate", r -> Reply.json(Store.dateSync(s.mountains.values(), r.l("versionDate"))));
        on("POST", "/peaksUpdateDate", r -> Reply.json(Store.dateSync(s.placesIn(r.q("mountains", null)), r.l("versionDate"))));
        on("GET", "/dataUpdaterFormData", r -> Reply.json(s.formData()));
        on("POST", "/peakPost", r -> {
            Store.Place p = s.addPlace(r.me(), Store.GSON.fromJson(r.json(), Store.Place.class));
            if (p == null) throw new Fail(422, "place needs a title");
            return Reply.json(p);
        });
        on("GET", "/findGeographicPosition", r -> Reply.json(s.geoPosition(r.d("lat"), r.d("log"))));
        on("GET", "/getAltitude", r -> Reply.text(200,
                String.format(Locale.ROOT, "%.1f", StandIns.altitude(s.places.values(), r.d("lat"), r.d("log")))));
        on("GET", "/mapPOIs", r -> Reply.json(s.mapPOIs(r.q("title", ""),
                Boolean.parseBoolean(r.q("exactMatch", "false")), r.q.containsKey("countryID") ? r.l("countryID") : null)));

        // ---- check-ins and overall ratings ----
        on("POST", "/userCheckPeak", r -> {
            JsonObject b = r.json();
            if (!b.has("peakID") || !b.has("date")) throw new Fail(400, "peakID and date needed");
            s.checkIn(r.me(), b);
            return Reply.ok();
        });
        on("POST", "/userCheckPeakUpdate", r -> Reply.json(s.checkInSync(r.me(), Store.itm(r.body))));
        on("GET", "/ratingsOverall", r -> Reply.json(s.overallAll()));
        on("GET", "/ratingOverall", r -> Reply.json(s.overall(r.l("placeId"))));

        // ---- ratings ----
        on("POST", "/rating", r -> Reply.json(s.rate(r.me(), Store.GSON.fromJson(r.json(), Store.Rating.class))));
        on("POST", "/ratingsPlaceUpdate", r -> {
            r.me();
            Set<Long> ids = new TreeSet<>();
            for (String p : r.q("placeId").split(",")) if (!p.isBlank()) ids.add(Long.parseLong(p.trim()));
            ids.remove(-1L);
            return Reply.json(s.ratingsSync(ids, Store.itm(r.body)));
        });

        // ---- photos ----
        on("POST", "/image", r -> {
            Store.User me = r.me();
            Store.Image meta = Store.GSON.fromJson(r.q("imageJson"), Store.Image.class);
            byte[] data = r.base64Body();
            if (data.length == 0 || meta.fileName == null) throw new Fail(400, "empty photo");
            Store.Image old = s.imageByFile(meta.placeId, meta.fileName);
            if (old != null && old.userId == me.id) return Reply.json(old); // a repeated upload
            return Reply.json(s.addImage(me, meta, data, StandIns.thumbnail(data)));
        });
        on("POST", "/imagesPlaceUpdate", r -> Reply.json(s.imagesSync(r.l("placeId"), Store.itm(r.body))));
        on("GET", "/image", r -> photo(r, false));
        on("GET", "/imageThumbnail", r -> photo(r, true));
        on("DELETE", "/image", r -> {
            int status = s.deleteImage(r.me(), r.l("imageId"), r.q("updateToken", null));
            if (status != 200) throw new Fail(status, "photo not deleted");
            return Reply.ok();
        });
        on("PUT", "/imageRotate90", r -> {
            Store.Image i = s.imageByFile(r.l("placeId"), r.q("file"));
            if (i == null) throw new Fail(404, "no such photo");
            if (i.userId != r.me().id) throw new Fail(403, "not your photo");
            byte[] turned = StandIns.rotate90(i.data);
            if (turned == null) throw new Fail(422, "not a readable image");
            i.data = turned;
            i.thumb = StandIns.thumbnail(turned);
            i.rev++;
            return Reply.ok();
        });
        on("GET", "/imagesPlaceLast", r -> Reply.json(s.lastImages((int) Math.max(1, Math.min(100, r.l("limit"))))));

        // ---- badges, stats, quiz ----
        on("GET", "/badgesUpdateNew", r -> Reply.json(s.badges(r.me())));
        on("GET", "/stats", r -> Reply.json(s.stats(r.q("lng", "cs"))));
        on("POST", "/quizInsert", r -> Reply.json(s.quiz(r.me(), Store.GSON.fromJson(r.json(), Store.Quiz.class))));

        // ---- friends and messages ----
        on("POST", "/userCreateFriendRequest", r -> {
            Store.User me = r.me();
            Store.Friend f = s.friendRequest(me, s.byName(r.q("toUserName").trim()));
            if (f == null) throw new Fail(409, "unknown user or existing request");
            return Reply.json(s.friendView(f, me.id));
        });
        on("POST", "/userUpdateFriendRequest", r -> {
            Store.User me = r.me();
            long id = r.l("id");
            int status = s.updateFriend(me, id, r.q("action"));
            if (status != 200) throw new Fail(status, "friend request not changed");
            Store.Friend f = s.friends.get(id);
            return f == null ? Reply.ok() : Reply.json(s.friendView(f, me.id));
        });
        on("POST", "/friendsUpdate", r -> Reply.json(s.friendsSync(r.me(), Store.itm(r.body))));
        on("POST", "/postMessage", r -> {
            Store.User me = r.me();
            Store.Message m = Store.GSON.fromJson(r.json(), Store.Message.class);
            if (m.text == null || m.text.trim().isEmpty()) throw new Fail(400, "empty message");
            return Reply.json(s.addMessage(me.id, -1, m.messageType, m.text, m.created));
        });
        on("GET", "/getMessages", r -> Reply.json(s.messagesFor(r.me())));

        // ---- routes and directions ----
        on("GET", "/getMapHikingDirections", r -> {
            JsonObject d = StandIns.directions(s.places.values(), lonLat(r.q("start")), lonLat(r.q("end")),
                    r.q("type", "foot-hiking"));
            if (d == null) throw new Fail(404, "no route found");
            return Reply.json(d);
        });
        on("POST", "/routePost", r -> {
            JsonObject route = s.saveRoute(r.me(), r.json());
            if (route == null) throw new Fail(403, "not your route");
            return Reply.json(route);
        });
        on("POST", "/routesListUpdate", r -> {
            r.me();
            return Reply.json(s.routesSync(r.l("countryID"), Store.itm(r.body)));
        });
        on("GET", "/routeDetail", r -> {
            JsonObject route = s.routes.get(r.l("routeID"));
            if (route == null) throw new Fail(404, "no such route");
            return Reply.json(route);
        });

        // ---- weather ----
        on("GET", "/getWeatherSimple", r -> {
            double lat = r.d("lat"), lon = r.d("lon");
            Store.Place near = nearest(lat, lon);
            Store.Country c = near == null ? null : s.countries.get(near.countryID);
            return Reply.json(StandIns.weatherSimple(lat, lon, StandIns.altitude(s.places.values(), lat, lon),
                    near == null ? "" : near.title, c == null ? "" : c.code));
        });
        on("GET", "/getWeatherComplete", r -> {
            double lat = r.d("lat"), lon = r.d("lon");
            return Reply.json(StandIns.weatherComplete(lat, lon, StandIns.altitude(s.places.values(), lat, lon)));
        });
        on("GET", "/getWeatherAlerts", r -> {
            JsonArray out = weatherAlerts(r.l("countryID"));
            if (out.isEmpty()) throw new Fail(404, "no alerts");
            JsonObject o = new JsonObject();
            o.add("alerts", out);
            return Reply.json(o);
        });

        // ---- offline maps, probe ----
        on("GET", "/getMapFilesMetadata3", r -> Reply.json(mapMetadata()));
        on("GET", "/ping", r -> Reply.ok());
    }

    private Reply avatar(Store.User u, boolean emptyWhenNone) {
        if (u.avatar == null) {
            if (emptyWhenNone) return new Reply(200, new byte[0], "text/plain");
            throw new Fail(404, "no avatar");
        }
        return Reply.text(200, Base64.getEncoder().encodeToString(u.avatar));
    }

    private Reply photo(Req r, boolean thumb) {
        Store.Image i = s.imageByFile(Long.parseLong(r.q("placeId", "0").trim()), r.q("file"));
        if (i == null) throw new Fail(404, "no such photo");
        return Reply.text(200, Base64.getEncoder().encodeToString(thumb ? i.thumb : i.data));
    }

    private static double[] lonLat(String v) {
        String[] p = v.split(",");
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            throw new Fail(400, "expected lon,lat");
        }
    }

    private Store.Place nearest(double lat, double lon) {
        Store.Place best = null;
        for (Store.Place p : s.places.values())
            if (best == null || Store.distance(lat, lon, p.lat, p.log) < Store.distance(lat, lon, best.lat, best.log)) best = p;
        return best;
    }

    /** One entry per mountain range of the country whose highest peak has warnings. */
    private JsonArray weatherAlerts(long countryID) {
        JsonArray out = new JsonArray();
        Store.Country c = s.countries.get(countryID);
        for (Store.Mountains m : s.mountains.values()) {
            if (m.countryId != countryID) continue;
            List<Store.Place> ps = s.places.values().stream().filter(p -> p.mountainsID == m.id).toList();
            Store.Place top = ps.stream().max((a, b) -> Integer.compare(a.height, b.height)).orElse(null);
            if (top == null) continue;
            JsonArray alerts = StandIns.alerts(top.lat, top.log, top.height);
            long now = System.currentTimeMillis() / 1000;
            if (storms.contains(countryID)) alerts.add(StandIns.alert(new long[]{now, now + 6 * 3600}, "Storm", "Gusts over 30 m/s.", "Wind"));
            if (alerts.isEmpty()) continue;
            double w = ps.stream().mapToDouble(p -> p.log).min().getAsDouble() - 0.05,
                    e = ps.stream().mapToDouble(p -> p.log).max().getAsDouble() + 0.05,
                    so = ps.stream().mapToDouble(p -> p.lat).min().getAsDouble() - 0.03,
                    n = ps.stream().mapToDouble(p -> p.lat).max().getAsDouble() + 0.03;
            String border = String.format(Locale.ROOT, "{\"type\":\"Feature\",\"properties\":{\"name\":\"%s\"},"
                    + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[%f,%f],[%f,%f],[%f,%f],[%f,%f],[%f,%f]]]}}",
                    m.title, w, so, e, so, e, n, w, n, w, so);
            JsonObject o = new JsonObject();
            o.addProperty("countryID", countryID);
            o.addProperty("countryTitle", c == null ? "" : c.title);
            o.addProperty("mountainsID", m.id);
            o.addProperty("mountainsTitle", m.title);
            o.addProperty("placeID", top.id);
            o.addProperty("placeTitle", top.title);
            o.addProperty("log", top.log);
            o.addProperty("lat", top.lat);
            o.addProperty("locationBorders", border);
            o.add("alerts", alerts);
            out.add(o);
        }
        return out;
    }

    // ---- offline map files: one per mountain range, and per country a "whole" group over them ----
    /** {west, south, east, north, minZoom, maxZoom} of a map file name, or null. */
    double[] mapRegion(String name) {
        if (name.startsWith("mountains-") && name.endsWith(".mbtiles")) {
            Store.Mountains m = s.mountains.get(parseId(name.substring(10, name.length() - 8)));
            return m == null ? null : new double[]{m.log - 0.2, m.lat - 0.1, m.log + 0.2, m.lat + 0.1, 8, 12};
        }
        if (name.startsWith("country-") && name.endsWith(".mbtiles")) {
            long id = parseId(name.substring(8, name.length() - 8));
            double[] box = null;
            for (Store.Mountains m : s.mountains.values())
                if (m.countryId == id) {
                    double[] b = mapRegion("mountains-" + m.id + ".mbtiles");
                    box = box == null ? b : new double[]{Math.min(box[0], b[0]), Math.min(box[1], b[1]),
                            Math.max(box[2], b[2]), Math.max(box[3], b[3]), 0, 0};
                }
            if (box != null) {
                box[4] = 7;
                box[5] = 10;
            }
            return box;
        }
        return null;
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    byte[] mapFile(String name) {
        double[] b = name == null ? null : mapRegion(name);
        return b == null ? null : StandIns.mapFile(name, b, (int) b[4], (int) b[5]);
    }

    private JsonArray mapMetadata() {
        JsonArray out = new JsonArray();
        for (Store.Country c : s.countries.values()) {
            JsonArray children = new JsonArray();
            for (Store.Mountains m : s.mountains.values())
                if (m.countryId == c.id) children.add(metadata(m.id, m.title, "mountains-" + m.id + ".mbtiles", "region", c));
            if (children.isEmpty()) continue;
            JsonObject whole = metadata(1000 + c.id, c.title, "country-" + c.id + ".mbtiles", "whole", c);
            whole.add("childrens", children);
            out.add(whole);
        }
        return out;
    }

    private JsonObject metadata(long id, String title, String file, String group, Store.Country c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("rev", 1);
        o.addProperty("name", title);
        o.addProperty("size", mapFile(file).length);
        o.addProperty("fileName", file);
        o.addProperty("mapGroup", group);
        o.addProperty("icon", c.icn);
        o.addProperty("countryID", c.id);
        o.add("childrens", new JsonArray());
        return o;
    }
}
