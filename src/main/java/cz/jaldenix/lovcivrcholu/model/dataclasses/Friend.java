/*
 * Holds one friendship row between two users: annotated fields map to columns of the Friend table,
 * and Gson converts the whole object to and from JSON by field name. Nested places and badges live
 * in two forms, a parsed object or list with no annotation and a Raw JSON string that is the
 * stored column. fromJson copies the nested JSON into the Raw strings, and the lazy getters later
 * parse those strings back into objects and cache them. The getFriend* methods take the current
 * user and return the to-side value when that user is fromUser, otherwise the from-side value, so
 * one row serves both participants.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only fields carrying ColumnAnnotation are columns; the List and FriendPlace fields have none, so
 * only their Raw string twins are stored, and the parsed forms must be rebuilt from those strings
 * after loading.
 */
@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "Friend")
public class Friend {

    /**
     * Primary key of the row; every other column is a plain value with an empty modifier list.
     */
    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = {ColumnAnnotation.MODIFICATORS.PRIMARY_KEY})
    public long id;
    /**
     * Stored and passed through unchanged; no method here reads or compares it.
     */
    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int rev;
    @ColumnAnnotation(columnName = "visible", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean visible;

    /**
     * The four request values are kept as given by the constructors, setters or JSON, and no shown
     * method interprets them.
     */
    @ColumnAnnotation(columnName = "requestCreated", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long requestCreated;
    @ColumnAnnotation(columnName = "requestDeleted", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long requestDeleted;
    @ColumnAnnotation(columnName = "requestAccepted", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long requestAccepted;
    @ColumnAnnotation(columnName = "requestDeclines", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long requestDeclines;

    /**
     * fromUser is the value every getFriend* method compares against the current user's id, so it
     * decides which side of the row counts as the friend.
     */
    @ColumnAnnotation(columnName = "fromUser", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long fromUser;

    /**
     * toUser is returned as the friend's ID whenever the current user matches fromUser.
     */
    @ColumnAnnotation(columnName = "toUser", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long toUser;

    /**
     * From-side profile snapshot; getFriend* returns these fields when the current user is not
     * fromUser.
     */
    @ColumnAnnotation(columnName = "fromUserPoints", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long fromUserPoints;
    @ColumnAnnotation(columnName = "fromUserName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromUserName;
    @ColumnAnnotation(columnName = "fromUserLastLogin", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long fromUserLastLogin;
    @ColumnAnnotation(columnName = "fromUserLastAscent", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long fromUserLastAscent;
    @ColumnAnnotation(columnName = "fromUserLastAscentName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromUserLastAscentName;

    /**
     * To-side mirror of the from-side snapshot, returned when the current user is fromUser.
     */
    @ColumnAnnotation(columnName = "toUserPoints", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long toUserPoints;
    @ColumnAnnotation(columnName = "toUserName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toUserName;
    @ColumnAnnotation(columnName = "toUserLastLogin", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long toUserLastLogin;
    @ColumnAnnotation(columnName = "toUserLastAscent", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long toUserLastAscent;
    @ColumnAnnotation(columnName = "toUserLastAscentName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toUserLastAscentName;


    /**
     * From-side counters, read by getFriendPhotoCount and the other count methods through the same
     * fromUser test.
     */
    @ColumnAnnotation(columnName = "fromPhotoCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int fromPhotoCount;
    @ColumnAnnotation(columnName = "fromCommentCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int fromCommentCount;
    @ColumnAnnotation(columnName = "fromPeaksCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int fromPeaksCount;
    @ColumnAnnotation(columnName = "fromAscendCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int fromAscendCount;

    /**
     * Not a column; filled by Gson from a "fromPlaces" key, or built by getFromPlaces from
     * fromPlacesRaw.
     */
    public List<FriendPlace> fromPlaces;
    /**
     * JSON array text stored in the fromPlaces column; fromJson writes it and getFromPlaces reads
     * it.
     */
    @ColumnAnnotation(columnName = "fromPlaces", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromPlacesRaw;

    /**
     * Parsed badge list, built on demand by getFromBadges from fromBadgesRaw.
     */
    public List<Badge> fromBadges;
    @ColumnAnnotation(columnName = "fromBadges", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromBadgesRaw;

    /**
     * Cached single place; once non-null, getFromFavouritePlace returns it without reading the Raw
     * string again.
     */
    public FriendPlace fromFavouritePlace;
    @ColumnAnnotation(columnName = "fromFavouritePlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromFavouritePlaceRaw;

    public FriendPlace fromLowestPlace;
    @ColumnAnnotation(columnName = "fromLowestPlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromLowestPlaceRaw;

    public FriendPlace fromHighestPlace;
    @ColumnAnnotation(columnName = "fromHighestPlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fromHighestPlaceRaw;


    /**
     * To-side counters, read by the count methods when the current user is fromUser.
     */
    @ColumnAnnotation(columnName = "toPhotoCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int toPhotoCount;
    @ColumnAnnotation(columnName = "toCommentCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int toCommentCount;
    @ColumnAnnotation(columnName = "toPeaksCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int toPeaksCount;
    @ColumnAnnotation(columnName = "toAscendCount", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int toAscendCount;

    /**
     * To-side nested data follows the same pairing: an unannotated parsed form plus its Raw JSON
     * column, parsed by the matching getTo* method.
     */
    public List<FriendPlace> toPlaces;
    @ColumnAnnotation(columnName = "toPlaces", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toPlacesRaw;

    public List<Badge> toBadges;
    @ColumnAnnotation(columnName = "toBadges", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toBadgesRaw;

    public FriendPlace toFavouritePlace;
    @ColumnAnnotation(columnName = "toFavouritePlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toFavouritePlaceRaw;

    public FriendPlace toLowestPlace;
    @ColumnAnnotation(columnName = "toLowestPlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toLowestPlaceRaw;

    public FriendPlace toHighestPlace;
    @ColumnAnnotation(columnName = "toHighestPlace", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String toHighestPlaceRaw;

    /**
     * Not a column and not set by any shown method; as a public non-transient field Gson still
     * writes it in toJsonString and reads it in fromJson.
     */
    public boolean avatarLoadRunned = false;

    /**
     * Leaves every field at its default (0, false or null); Gson uses this constructor, so
     * avatarLoadRunned starts as false for parsed instances too.
     */
    public Friend() {

    }


    /**
     * Sets only the request values and the two user IDs; names, points, counts and Raw strings
     * stay at their defaults, so the lazy place getters return null and the list getters return
     * empty lists.
     */
    public Friend(long id, int rev, boolean visible, long requestCreated, long requestDeleted, long requestAccepted, long requestDeclines, long fromUser, long toUser) {
        this.id = id;
        this.rev = rev;
        this.visible = visible;
        this.requestCreated = requestCreated;
        this.requestDeleted = requestDeleted;
        this.requestAccepted = requestAccepted;
        this.requestDeclines = requestDeclines;
        this.fromUser = fromUser;
        this.toUser = toUser;
    }


    /**
     * Fills both profile snapshots but leaves counts, places and badges empty; the nested Raw
     * fields must be set separately before the lazy getters can return anything.
     */
    public Friend(long id, int rev, boolean visible,
                  long requestCreated, long requestDeleted, long requestAccepted, long requestDeclines,
                  long fromUser, long fromUserPoints, String fromUserName, long fromUserLastLogin, long fromUserLastAscent, String fromUserLastAscentName,
                  long toUser, long toUserPoints, String toUserName, long toUserLastLogin, long toUserLastAscent, String toUserLastAscentName
    ) {
        this.id = id;
        this.rev = rev;
        this.visible = visible;
        this.requestCreated = requestCreated;
        this.requestDeleted = requestDeleted;
        this.requestAccepted = requestAccepted;
        this.requestDeclines = requestDeclines;
        this.fromUser = fromUser;
        this.fromUserPoints = fromUserPoints;
        this.fromUserName = fromUserName;
        this.fromUserLastLogin = fromUserLastLogin;
        this.fromUserLastAscent = fromUserLastAscent;
        this.fromUserLastAscentName = fromUserLastAscentName;
        this.toUser = toUser;
        this.toUserPoints = toUserPoints;
        this.toUserName = toUserName;
        this.toUserLastLogin = toUserLastLogin;
        this.toUserLastAscent = toUserLastAscent;
        this.toUserLastAscentName = toUserLastAscentName;
    }

    /**
     * Converts instance to Json string
     */
    public String toJsonString() {
        // Serializes every non-transient field, so a cached parsed place appears next to its Raw
        // string, and Gson by default leaves out fields that are null.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns instance initialized from JSON object
     */
    public static Friend fromJson(JSONObject responseObject) {
        Gson gson = new Gson();
        // Gson matches keys to field names, so "fromPlaces" fills the parsed List field and not
        // fromPlacesRaw; the block below copies the same JSON into the Raw columns so it can be
        // stored.
        Friend newUser = gson.fromJson(responseObject.toString(), Friend.class);

        // One try block covers every key, so a JSONException stops at the failing key and every
        // later Raw field stays null. A JSON null for any key leaves only its own Raw field null.
        // The Gson-filled object is still returned.
        try {
            // has() alone would let a JSON null reach getJSONArray, which throws; with both tests,
            // an absent or null key leaves the Raw field as Gson set it, and only a non-array
            // value throws. Example: {"fromPlaces":[{"a":1}]} gives fromPlacesRaw "[{"a":1}]".
            if (responseObject.has("fromPlaces") && !responseObject.isNull("fromPlaces")) {
                newUser.fromPlacesRaw = responseObject.getJSONArray("fromPlaces").toString();
            }

            if (responseObject.has("toPlaces") && !responseObject.isNull("toPlaces")) {
                newUser.toPlacesRaw = responseObject.getJSONArray("toPlaces").toString();
            }

            if (responseObject.has("fromBadges") && !responseObject.isNull("fromBadges")) {
                newUser.fromBadgesRaw = responseObject.getJSONArray("fromBadges").toString();
            }

            if (responseObject.has("toBadges") && !responseObject.isNull("toBadges")) {
                newUser.toBadgesRaw = responseObject.getJSONArray("toBadges").toString();
            }

            // Single places use getJSONObject, so here a value that is an array or a primitive is
            // the case that throws.
            if (responseObject.has("fromFavouritePlace") && !responseObject.isNull("fromFavouritePlace")) {
                newUser.fromFavouritePlaceRaw = responseObject.getJSONObject("fromFavouritePlace").toString();
            }

            if (responseObject.has("fromLowestPlace") && !responseObject.isNull("fromLowestPlace")) {
                newUser.fromLowestPlaceRaw = responseObject.getJSONObject("fromLowestPlace").toString();
            }

            if (responseObject.has("fromHighestPlace") && !responseObject.isNull("fromHighestPlace")) {
                newUser.fromHighestPlaceRaw = responseObject.getJSONObject("fromHighestPlace").toString();
            }

            if (responseObject.has("toFavouritePlace") && !responseObject.isNull("toFavouritePlace")) {
                newUser.toFavouritePlaceRaw = responseObject.getJSONObject("toFavouritePlace").toString();
            }

            if (responseObject.has("toLowestPlace") && !responseObject.isNull("toLowestPlace")) {
                newUser.toLowestPlaceRaw = responseObject.getJSONObject("toLowestPlace").toString();
            }

            if (responseObject.has("toHighestPlace") && !responseObject.isNull("toHighestPlace")) {
                newUser.toHighestPlaceRaw = responseObject.getJSONObject("toHighestPlace").toString();
            }
        }
        catch (JSONException e) {
            // The failure is only printed; callers get the object with whatever fields were set
            // before the failing key.
            e.printStackTrace();
        }
        return newUser;
    }

    /**
     * Returns ID of friend for given user
     */
    public long getFriendID(User currentUser) {
        // Example: fromUser 5, toUser 9; a current user with id 5 gets 9, with id 9 gets 5, and
        // with id 7 (in neither field) also gets 5, since any non-match falls to fromUser. A null
        // currentUser throws NullPointerException.
        if (this.fromUser == currentUser.id) {
            return this.toUser;
        }
        else {
            return this.fromUser;
        }
    }

    /**
     * Returns name of friend for given user
     */
    public String getFriendName(User currentUser) {
        // Same side choice as getFriendID; the result is null when that side's name was never set.
        if (this.fromUser == currentUser.id) {
            return this.toUserName;
        }
        else {
            return this.fromUserName;
        }
    }

    /**
     * Returns points of friend for given user
     */
    public long getFriendPoints(User currentUser) {
        // Same side choice; an unset side gives 0.
        if (this.fromUser == currentUser.id) {
            return this.toUserPoints;
        }
        else {
            return this.fromUserPoints;
        }
    }

    /**
     * Returns "last login" time of friend for given user
     */
    public long getFriendLastLogin(User currentUser) {
        // Returns the stored long unchanged; 0 when that side was never set.
        if (this.fromUser == currentUser.id) {
            return this.toUserLastLogin;
        }
        else {
            return this.fromUserLastLogin;
        }
    }

    /**
     * Returns "last ascent" time of friend for given user
     */
    public long getFriendLastAscent(User currentUser) {
        // Same side choice as getFriendLastLogin.
        if (this.fromUser == currentUser.id) {
            return this.toUserLastAscent;
        }
        else {
            return this.fromUserLastAscent;
        }
    }

    /**
     * Returns name of "last ascent" of friend for given user
     */
    public String getFriendLastAscentName(User currentUser) {
        // Same side choice; may be null.
        if (this.fromUser == currentUser.id) {
            return this.toUserLastAscentName;
        }
        else {
            return this.fromUserLastAscentName;
        }
    }

    /**
     * Returns favourite place of friend for given user
     */
    public FriendPlace getFriendFavouritePlace(User currentUser) {
        // Goes through the lazy getter, so the first call may parse the Raw JSON and cache the
        // place; the result is null when that side has no Raw string or its JSON fails to parse.
        if (this.fromUser == currentUser.id) {
            return this.getToFavouritePlace();
        }
        else {
            return this.getFromFavouritePlace();
        }
    }

    /**
     * Returns lowest place of friend for given user
     */
    public FriendPlace getFriendLowestPlace(User currentUser) {
        // Same delegation to the lazy getter as getFriendFavouritePlace.
        if (this.fromUser == currentUser.id) {
            return this.getToLowestPlace();
        }
        else {
            return this.getFromLowestPlace();
        }
    }

    /**
     * Returns highest place of friend for given user
     */
    public FriendPlace getFriendHighestPlace(User currentUser) {
        // Same delegation to the lazy getter as getFriendFavouritePlace.
        if (this.fromUser == currentUser.id) {
            return this.getToHighestPlace();
        }
        else {
            return this.getFromHighestPlace();
        }
    }

    /**
     * Returns photo count of friend for given user
     */
    public int getFriendPhotoCount(User currentUser) {
        // Counts use the same fromUser test; a side never filled gives 0.
        if (this.fromUser == currentUser.id) {
            return this.toPhotoCount;
        }
        else {
            return this.fromPhotoCount;
        }
    }

    /**
     * Returns comment count of friend for given user
     */
    public int getFriendCommentCount(User currentUser) {
        // Same side choice as getFriendPhotoCount.
        if (this.fromUser == currentUser.id) {
            return this.toCommentCount;
        }
        else {
            return this.fromCommentCount;
        }
    }

    /**
     * Returns peak count of friend for given user
     */
    public int getFriendPeaksCount(User currentUser) {
        // Same side choice as getFriendPhotoCount.
        if (this.fromUser == currentUser.id) {
            return this.toPeaksCount;
        }
        else {
            return this.fromPeaksCount;
        }
    }

    /**
     *  Returns ascend count of friend for given user
     */
    public int getFriendAscendCount(User currentUser) {
        // Same side choice as getFriendPhotoCount.
        if (this.fromUser == currentUser.id) {
            return this.toAscendCount;
        }
        else {
            return this.fromAscendCount;
        }
    }

    /**
     * Plain accessors; none of them touches the Raw strings or the parsed caches.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getRequestCreated() {
        return requestCreated;
    }

    public void setRequestCreated(long requestCreated) {
        this.requestCreated = requestCreated;
    }

    public long getRequestDeleted() {
        return requestDeleted;
    }

    public void setRequestDeleted(long requestDeleted) {
        this.requestDeleted = requestDeleted;
    }

    public long getRequestAccepted() {
        return requestAccepted;
    }

    public void setRequestAccepted(long requestAccepted) {
        this.requestAccepted = requestAccepted;
    }

    public long getRequestDeclines() {
        return requestDeclines;
    }

    public void setRequestDeclines(long requestDeclines) {
        this.requestDeclines = requestDeclines;
    }

    /**
     * Changing fromUser changes which side every getFriend* method treats as the friend.
     */
    public long getFromUser() {
        return fromUser;
    }

    public void setFromUser(long fromUser) {
        this.fromUser = fromUser;
    }

    public long getFromUserPoints() {
        return fromUserPoints;
    }

    public void setFromUserPoints(long fromUserPoints) {
        this.fromUserPoints = fromUserPoints;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public long getFromUserLastLogin() {
        return fromUserLastLogin;
    }

    public void setFromUserLastLogin(long fromUserLastLogin) {
        this.fromUserLastLogin = fromUserLastLogin;
    }

    public long getFromUserLastAscent() {
        return fromUserLastAscent;
    }

    public void setFromUserLastAscent(long fromUserLastAscent) {
        this.fromUserLastAscent = fromUserLastAscent;
    }

    public String getFromUserLastAscentName() {
        return fromUserLastAscentName;
    }

    public void setFromUserLastAscentName(String fromUserLastAscentName) {
        this.fromUserLastAscentName = fromUserLastAscentName;
    }

    /**
     * Changing toUser has no effect on the side choice, which tests fromUser only.
     */
    public long getToUser() {
        return toUser;
    }

    public void setToUser(long toUser) {
        this.toUser = toUser;
    }

    public long getToUserPoints() {
        return toUserPoints;
    }

    public void setToUserPoints(long toUserPoints) {
        this.toUserPoints = toUserPoints;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public long getToUserLastLogin() {
        return toUserLastLogin;
    }

    public void setToUserLastLogin(long toUserLastLogin) {
        this.toUserLastLogin = toUserLastLogin;
    }

    public long getToUserLastAscent() {
        return toUserLastAscent;
    }

    public void setToUserLastAscent(long toUserLastAscent) {
        this.toUserLastAscent = toUserLastAscent;
    }

    public String getToUserLastAscentName() {
        return toUserLastAscentName;
    }

    public void setToUserLastAscentName(String toUserLastAscentName) {
        this.toUserLastAscentName = toUserLastAscentName;
    }

    public List<FriendPlace> getFromPlaces() {
        // Rebuilds whenever the cache is null or empty, so an empty result is re-parsed on each
        // call and a non-empty list set by Gson is returned as is. It never returns null. If an
        // element fails to parse, the elements added before it are kept and the later ones are
        // lost.
        if (this.fromPlaces == null || this.fromPlaces.isEmpty()) {
            this.fromPlaces = new ArrayList<>();
            try {
                if (this.fromPlacesRaw != null && !this.fromPlacesRaw.isEmpty()) {
                    JSONArray responseObject = new JSONArray(this.fromPlacesRaw);
                    if (responseObject.length() != 0) {
                        for (int i = 0; i < responseObject.length(); i++) {
                            this.fromPlaces.add(FriendPlace.fromJson(responseObject.getJSONObject(i)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.fromPlaces;
    }

    public List<Badge> getFromBadges() {
        // Same lazy parse as getFromPlaces, using Badge.fromJson per array element.
        if (this.fromBadges == null || this.fromBadges.isEmpty()) {
            this.fromBadges = new ArrayList<>();
            try {
                if (this.fromBadgesRaw != null && !this.fromBadgesRaw.isEmpty()) {
                    JSONArray responseObject = new JSONArray(this.fromBadgesRaw);
                    if (responseObject.length() != 0) {
                        for (int i = 0; i < responseObject.length(); i++) {
                            this.fromBadges.add(Badge.fromJson(responseObject.getJSONObject(i)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.fromBadges;
    }

    public List<FriendPlace> getToPlaces() {
        // Same lazy parse as getFromPlaces, reading toPlacesRaw.
        if (this.toPlaces == null || this.toPlaces.isEmpty()) {
            this.toPlaces = new ArrayList<>();
            try {
                if (this.toPlacesRaw != null && !this.toPlacesRaw.isEmpty()) {
                    JSONArray responseObject = new JSONArray(this.toPlacesRaw);
                    if (responseObject.length() != 0) {
                        for (int i = 0; i < responseObject.length(); i++) {
                            this.toPlaces.add(FriendPlace.fromJson(responseObject.getJSONObject(i)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.toPlaces;
    }

    public List<Badge> getToBadges() {
        // Same lazy parse as getFromBadges, reading toBadgesRaw.
        if (this.toBadges == null || this.toBadges.isEmpty()) {
            this.toBadges = new ArrayList<>();
            try {
                if (this.toBadgesRaw != null && !this.toBadgesRaw.isEmpty()) {
                    JSONArray responseObject = new JSONArray(this.toBadgesRaw);
                    if (responseObject.length() != 0) {
                        for (int i = 0; i < responseObject.length(); i++) {
                            this.toBadges.add(Badge.fromJson(responseObject.getJSONObject(i)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this.toBadges;
    }

    public FriendPlace getFromFavouritePlace() {
        // The cache is checked before the Raw string, so an object set directly wins even over a
        // different Raw value.
        if (this.fromFavouritePlace != null) {
            return this.fromFavouritePlace;
        }
        // No Raw JSON means null, not an empty place.
        if (this.fromFavouritePlaceRaw == null) {
            return null;
        }
        try {
            // On a parse failure the field stays null, so the next call parses the same string
            // again.
            this.fromFavouritePlace = FriendPlace.fromJson(new JSONObject(this.fromFavouritePlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.fromFavouritePlace;
    }

    public FriendPlace getFromLowestPlace() {
        // Same three steps as getFromFavouritePlace: return the cache, return null without Raw
        // JSON, otherwise parse and cache.
        if (this.fromLowestPlace != null) {
            return this.fromLowestPlace;
        }
        if (this.fromLowestPlaceRaw == null) {
            return null;
        }
        try {
            this.fromLowestPlace = FriendPlace.fromJson(new JSONObject(this.fromLowestPlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.fromLowestPlace;
    }

    public FriendPlace getFromHighestPlace() {
        // Same three steps as getFromFavouritePlace.
        if (this.fromHighestPlace != null) {
            return this.fromHighestPlace;
        }
        if (this.fromHighestPlaceRaw == null) {
            return null;
        }
        try {
            this.fromHighestPlace = FriendPlace.fromJson(new JSONObject(this.fromHighestPlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.fromHighestPlace;
    }

    public FriendPlace getToFavouritePlace() {
        // Same three steps, on the to-side Raw string.
        if (this.toFavouritePlace != null) {
            return this.toFavouritePlace;
        }
        if (this.toFavouritePlaceRaw == null) {
            return null;
        }
        try {
            this.toFavouritePlace = FriendPlace.fromJson(new JSONObject(this.toFavouritePlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.toFavouritePlace;
    }

    public FriendPlace getToLowestPlace() {
        // Same three steps, on toLowestPlaceRaw.
        if (this.toLowestPlace != null) {
            return this.toLowestPlace;
        }
        if (this.toLowestPlaceRaw == null) {
            return null;
        }
        try {
            this.toLowestPlace = FriendPlace.fromJson(new JSONObject(this.toLowestPlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.toLowestPlace;
    }

    public FriendPlace getToHighestPlace() {
        // Same three steps; a failed parse leaves toHighestPlace null and returns it.
        if (this.toHighestPlace != null) {
            return this.toHighestPlace;
        }
        if (this.toHighestPlaceRaw == null) {
            return null;
        }
        try {
            this.toHighestPlace = FriendPlace.fromJson(new JSONObject(this.toHighestPlaceRaw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.toHighestPlace;
    }
}
