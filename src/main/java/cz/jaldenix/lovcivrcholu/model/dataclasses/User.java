/*
 * Models an app user stored in the User table with ID as primary key: account data, profile,
 * region IDs, counters and a login flag. Visited check-in points are held in two ways.
 * userVrcholek is annotated as a one-to-many join on the UserVrcholek table. checkInPoints has no
 * annotation and is loaded lazily from the database helper by getNavstiveneVrcholky, then cached.
 * The copy constructor, the getters and setters and Gson all read and write the same fields, and
 * toJson carries every non-static field, both lists included.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnJoinAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.utils.LatLng;

import java.util.List;

import org.json.JSONObject;

@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = User.TABLENAME)
public class User {
    public static final String TABLENAME = "User";
    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;
    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int rev;
    @ColumnAnnotation(columnName = "token", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String token;
    @ColumnAnnotation(columnName = "userName", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String userName;
    @ColumnAnnotation(columnName = "email", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String email;
    @ColumnAnnotation(columnName = "passwd", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String passwd;
    @ColumnAnnotation(columnName = "regDate", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long regDate;
    @ColumnAnnotation(columnName = "lastGPSDate", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long lastGPSDate;
    @ColumnAnnotation(columnName = "lastLoginDate", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long lastLoginDate;
    @ColumnAnnotation(columnName = "fb", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String fb;
    @ColumnAnnotation(columnName = "gp", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String gp;
    /**
     * Default avatar file name. It applies to objects made by the no-argument constructor,
     * including those Gson creates in fromJson, unless the JSON supplies its own icn.
     */
    @ColumnAnnotation(columnName = "icn", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String icn = "avatar.jpg";
    @ColumnAnnotation(columnName = "nameSurname", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String nameSurname;
    /**
     * The Java type is int while the column type is LONG, so every value held in this field and
     * the two below must fit in an int.
     */
    @ColumnAnnotation(columnName = "country_id", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public int countryID;
    @ColumnAnnotation(columnName = "district_id", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public int districtID;
    @ColumnAnnotation(columnName = "locality_id", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public int localityID;
    /**
     * Annotated as a one-to-many join against the UserVrcholek table on its USERID column. It is
     * kept apart from checkInPoints, and nothing in this class copies one list into the other.
     */
    @ColumnJoinAnnotation(joinTable = "UserVrcholek", joinType = ColumnJoinAnnotation.JOINTYPE.ONE_TO_MANY, joinColumn = "USERID")
    public List<CheckInPoint> userVrcholek;
    @ColumnAnnotation(columnName = "logged", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean logged;
    @ColumnAnnotation(columnName = "points", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int points;
    @ColumnAnnotation(columnName = "places", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int places; //number of visited places
    @ColumnAnnotation(columnName = "anonymous", dataType = ColumnAnnotation.DataType.BOOLEAN, modificators = {})
    public boolean anonymous;

    /**
     * Package-private and without an annotation, so it has no column. Null means not loaded yet,
     * which getNavstiveneVrcholky relies on.
     */
    List<CheckInPoint> checkInPoints; //points which user visited


    /**
     * Gson calls this in fromJson, so field initializers such as the icn default run before JSON
     * values are applied.
     */
    public User() {

    }

    public User(long id, int rev, String token, String userName, String email, LatLng location, String passwd) {
    }


    public User(long id, int rev, String token, String userName, String email, LatLng location, String passwd, boolean logged) {
        this.logged = logged;
    }


    /**
     * Copy constructor. userVrcholek and checkInPoints are shared with the source, so changes to
     * those lists show in both objects.
     */
    public User(User user) {
        // Copies field by field in declaration order. A field added to the class must also be
        // added here, or copies will lack it.
        this.id = user.id;
        this.rev = user.rev;
        this.token = user.token;
        this.userName = user.userName;
        this.email = user.email;
        this.passwd = user.passwd;
        this.regDate = user.regDate;
        this.lastGPSDate = user.lastGPSDate;
        this.lastLoginDate = user.lastLoginDate;
        this.fb = user.fb;
        this.gp = user.gp;
        // Copies icn even when it is null, overwriting the default avatar set by the field
        // initializer.
        this.icn = user.icn;
        this.nameSurname = user.nameSurname;
        this.countryID = user.countryID;
        this.districtID = user.districtID;
        this.localityID = user.localityID;
        this.userVrcholek = user.userVrcholek;
        this.logged = user.logged;
        this.points = user.points;
        this.places = user.places;
        this.anonymous = user.anonymous;
        this.checkInPoints = user.checkInPoints;
    }


    /**
     * Loads the visited points only while the field is null, then returns the cached list. If the
     * helper returns null, the next call queries again, and setCheckInPoints(null) forces a reload
     * on the next call. Unlike getCheckInPoints, this can reach the database.
     */
    public List<CheckInPoint> getNavstiveneVrcholky() {
        if (checkInPoints == null) {
            checkInPoints = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(this);
        }
        return checkInPoints;

    }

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setRegDate(long regDate) {
        this.regDate = regDate;
    }

    public long getLastGPSDate() {
        return lastGPSDate;
    }

    public void setLastGPSDate(long lastGPSDate) {
        this.lastGPSDate = lastGPSDate;
    }

    public long getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public String getFb() {
        return fb;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }

    public String getGp() {
        return gp;
    }

    public void setGp(String gp) {
        this.gp = gp;
    }

    public String getIcn() {
        return icn;
    }

    public void setIcn(String icn) {
        this.icn = icn;
    }

    public String getNameSurname() {
        return nameSurname;
    }

    public void setNameSurname(String nameSurname) {
        this.nameSurname = nameSurname;
    }

    public int getCountryID() {
        return countryID;
    }

    public void setCountryID(int countryID) {
        this.countryID = countryID;
    }

    public int getDistrictID() {
        return districtID;
    }

    public void setDistrictID(int districtID) {
        this.districtID = districtID;
    }

    public int getLocalityID() {
        return localityID;
    }

    public void setLocalityID(int localityID) {
        this.localityID = localityID;
    }

    public List<CheckInPoint> getUserVrcholek() {
        return userVrcholek;
    }

    public void setUserVrcholek(List<CheckInPoint> userVrcholek) {
        this.userVrcholek = userVrcholek;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    /**
     * Replaces the cached list that getNavstiveneVrcholky returns; a non-null value stops any
     * further loading from the helper.
     */
    public void setCheckInPoints(List<CheckInPoint> checkInPoints) {
        this.checkInPoints = checkInPoints;
    }

    /**
     * Returns the field as is, without loading, so it is null until getNavstiveneVrcholky or
     * setCheckInPoints fills it.
     */
    public List<CheckInPoint> getCheckInPoints() {
        return checkInPoints;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getPlaces() {
        return places;
    }

    public void setPlaces(int places) {
        this.places = places;
    }

    /**
     * Serializes every non-static field, token, passwd and both lists included. Default Gson
     * settings omit null fields, so an unloaded checkInPoints does not appear.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Uses the no-argument constructor, so keys absent from the JSON leave icn at avatar.jpg and
     * the other fields at 0, null or false.
     */
    public static User fromJson(JSONObject object) {
        return new Gson().fromJson(object.toString(), User.class);
    }

    @Override
    public String toString() {
        // Leaves out points, places and anonymous. The two lists print through List.toString,
        // which calls toString on each CheckInPoint, and print as null when unset.
        return "User{" +
                "id=" + id +
                ", rev=" + rev +
                ", token='" + token + '\'' +
                ", userName='" + userName + '\'' +
                ", email='" + email + '\'' +
                ", passwd='" + passwd + '\'' +
                ", regDate=" + regDate +
                ", lastGPSDate=" + lastGPSDate +
                ", lastLoginDate=" + lastLoginDate +
                ", fb='" + fb + '\'' +
                ", gp='" + gp + '\'' +
                ", icn='" + icn + '\'' +
                ", nameSurname='" + nameSurname + '\'' +
                ", countryID=" + countryID +
                ", districtID=" + districtID +
                ", localityID=" + localityID +
                ", userVrcholek=" + userVrcholek +
                ", logged=" + logged +
                ", checkInPoints=" + checkInPoints +
                '}';
    }
}
