/*
 * Carries one push-notification payload between the messaging service, activities and JSON. It is
 * Serializable so it can travel as an Intent extra, as MabFCMService does with its chat broadcast.
 * toJson flattens an instance into a JSONObject with short keys. Recipient addresses pass through
 * AppUtils.encodeEmail once, at construction, so every stored recipient is already encoded.
 */
package uk.co.tellefen.listengine;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabFCMData implements Serializable{

    interface ResultListener {

        void onResult(boolean mOk, String mTitle, int mDataSize);
    }

    interface DataListener {

        void onData(MabFCMData mData);
    }

    /**
     * These message kinds are compared against the integer type field. MabFCMService dispatches on
     * values 1 to 4, and TYPE_NONE is only the field's initial value.
     */
    static int TYPE_NONE = 0;
    static int TYPE_FOREGROUND = 1;
    static int TYPE_BROADCAST = 2;
    static int TYPE_MESSAGE = 3;
    static int TYPE_DISMISS = 4;

    private long groupId = MabActivityUserManagement.ALL_USERS_GROUP_ID;
    private int type = TYPE_NONE;
    private String title;
    private String subtitle;
    private String ownerName;
    private long timestamp;
    private String groupName;
    private String fromEmail;
    private String contextId;
    private String userName;
    /**
     * Holds encoded addresses only. It is filled in the constructor and returned directly by
     * getRecipients.
     */
    private ArrayList<String> recipients = new ArrayList<>();

    public MabFCMData(
            final String title,
            final String subtitle,
            final String ownerName,
            final long timestamp,
            final String groupName,
            final String fromEmail,
            final String contextId,
            final ArrayList<String> recipients,
            final int type,
            final long groupId,
            final String userName) {

        this.userName = userName;
        this.type = type;
        this.groupId = groupId;
        this.title = title;
        this.subtitle = subtitle;
        setGroupName(groupName);
        setFromEmail(fromEmail);
        setOwnerName(ownerName);
        setTimestamp(timestamp);
        this.contextId = contextId;

        // Each entry is encoded before it is stored. An empty list leaves recipients empty, and a
        // null list throws NullPointerException in this loop.
        for (String recipient : recipients) {

            this.recipients.add(AppUtils.encodeEmail(recipient));
        }
    }

    public String getTitle() {

        return title;
    }

    public String getSubtitle() {

        return subtitle;
    }

    public String getOwnerName() {

        return ownerName;
    }

    public void setOwnerName(final String ownerName) {

        this.ownerName = ownerName;
    }

    public String getGroupName() {

        return groupName;
    }

    public void setGroupName(final String groupName) {

        this.groupName = groupName;
    }

    public String getFromEmail() {

        return fromEmail;
    }

    public void setFromEmail(final String fromEmail) {

        this.fromEmail = fromEmail;
    }

    public String getContextId() {

        return contextId;
    }

    /**
     * Returns the internal list itself, so adding to or clearing the result changes this object
     * and what toJson writes.
     */
    public ArrayList<String> getRecipients() {

        return recipients;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public void setTimestamp(final long timestamp) {

        this.timestamp = timestamp;
    }

    public int getType() {

        return type;
    }

    public long getGroupId() {

        return groupId;
    }

    public String getUserName() {

        return userName;
    }

    public static JSONObject toJson(MabFCMData mFBData) throws JSONException {

        JSONObject json = new JSONObject();
        // In Android's org.json, putting a null value removes the key. Null string fields are
        // therefore absent from the output rather than written as null.
        json.put("T", mFBData.getTitle());
        json.put("TX", mFBData.getSubtitle());
        json.put("U", mFBData.getOwnerName());
        json.put("A", mFBData.getTimestamp());
        json.put("I", mFBData.getGroupName());
        json.put("S", mFBData.getFromEmail());
        json.put("CI", mFBData.getContextId());

        // The JSONArray copies the recipients at this moment, so later changes to the list do not
        // reach this JSON.
        JSONArray jsonRecipients = new JSONArray(mFBData.getRecipients());
        json.put("TE", jsonRecipients);

        json.put("TY", mFBData.getType());
        json.put("UG", mFBData.getGroupId());
        json.put("UN", mFBData.getUserName());

        return json;
    }
}
