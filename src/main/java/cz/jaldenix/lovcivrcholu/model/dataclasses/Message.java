/*
 * A stored message between two users, with visibility, created and readed times, a type and text,
 * converted to JSON and back through Gson. getFriendUsername finds the user on the other side of
 * the message and asks the database helper for the name shown for that friend to the logged-in
 * user.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "Message", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class Message {

    /**
     * Unlike the ID column of Image, this column has no PRIMARY_KEY modifier.
     */
    @ColumnAnnotation(columnName = "id", dataType = ColumnAnnotation.DataType.LONG)
    public long id;

    @ColumnAnnotation(columnName = "rev", dataType = ColumnAnnotation.DataType.INTEGER)
    public int rev;

    @ColumnAnnotation(columnName = "visible", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public boolean visible;

    @ColumnAnnotation(columnName = "fromUserID", dataType = ColumnAnnotation.DataType.LONG)
    public long fromUserID;

    @ColumnAnnotation(columnName = "toUserID", dataType = ColumnAnnotation.DataType.LONG)
    public long toUserID;

    @ColumnAnnotation(columnName = "created", dataType = ColumnAnnotation.DataType.LONG)
    public long created;

    @ColumnAnnotation(columnName = "readed", dataType = ColumnAnnotation.DataType.LONG)
    public long readed;

    @ColumnAnnotation(columnName = "messageType", dataType = ColumnAnnotation.DataType.STRING)
    public String messageType;

    @ColumnAnnotation(columnName = "text", dataType = ColumnAnnotation.DataType.STRING)
    public String text;

    /**
     * Needed by Gson in fromJson, which creates the object through this constructor before filling
     * its fields.
     */
    public Message() {

    }

    public Message(long id, int rev, boolean visible, long fromUserID, long toUserID, long created, long readed, String messageType, String text) {
        this.id = id;
        this.rev = rev;
        this.visible = visible;
        this.fromUserID = fromUserID;
        this.toUserID = toUserID;
        this.created = created;
        this.readed = readed;
        this.messageType = messageType;
        this.text = text;
    }

    /**
     * A fromUserID of -1 returns null without touching the database. Otherwise the logged user and
     * a stored friend record with the other id must exist, since the chained calls have no null
     * checks.
     */
    public String getFriendUsername() {
        if (fromUserID != -1) {
            long myID = LovciVrcholu.getDatabaseHelper().getLoggedUser().id;
            long friendID;
            // Picks whichever side is not the logged user. Example: with logged id 7, a message
            // from 7 to 12 gives 12, and a message from 12 to 7 also gives 12.
            if (fromUserID == myID) {
                friendID = toUserID;
            } else {
                friendID = fromUserID;
            }

            return LovciVrcholu.getDatabaseHelper().getFriend(friendID).getFriendName(LovciVrcholu.getDatabaseHelper().getLoggedUser());
        }
        return null;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Message fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), Message.class);
    }
}
