/*
 * Holds one chat message and converts it to and from JSON with short keys such as "u_id" and
 * "mtm". The constructor stores the fields and computes a relative time string once; updateTimeAgo
 * recomputes it later. User names can be looked up in a ListDatabase or generated for user id -1.
 * Static helpers keep a chat time and a last-chat value for each list and group in
 * SharedPreferences files whose names are built from the list UUID and group id.
 */
package uk.co.tellefen.listengine;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a chat message and its metadata, with JSON conversion and stored chat times.
 */
public class ChatMessage
{
	private static String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * Times are milliseconds since the epoch, as DateUtils and System.currentTimeMillis use them.
	 */
	private long   lastReadTime  = 0L;
	private long   timestamp     = 0L;
	private long   id            = 0;
	private long   userId        = 0;
	private String uuid          = "";
	private String message       = "...";
	private String userName      = "";
	private String imageUrl      = "";

	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
	/**
	 * Cached text; it goes stale as time passes until updateTimeAgo is called.
	 */
	private String    timeAgo     = "";

	/**
	 * Constructor only, to initialise required members.
	 *
	 * @param id
	 * @param userId
	 * @param lastReadTime
	 * @param uuid
	 * @param message
	 * @param timestamp
	 * @param userName
	 * @param imageUrl
	 */
	public ChatMessage(long id, long userId, long lastReadTime, String uuid, final String message,final  long timestamp, @NonNull final String userName, @NonNull final String imageUrl)
	{
		// setTimestamp must run before updateTimeAgo, because relativeTime reads the timestamp.
		// The user name is stored as given and not resolved here.
		this.id       = id;
		this.userId   = userId;
		setLastReadTime(lastReadTime);
		this.uuid         = uuid;
		this.message      = message;
		this.imageUrl     = imageUrl;
		setTimestamp(timestamp);
		updateTimeAgo();
		this.userName = userName;
	}

	public String getImageUrl()
	{
		return this.imageUrl;
	}

	public long getId()
	{
		return id;
	}

	public long getUserId()
	{
		return userId;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Formats the gap between timestamp and now at minute resolution; for example, a timestamp
	 * five minutes back gives "5 minutes ago" in an English locale.
	 */
	private String relativeTime()
	{
		String timeString = "";
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		timeString        = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		return timeString;
	}

	public void updateUserName(ListDatabase db)
	{
		this.setUserName(resolveUserName(db));
	}

	/**
	 * Passing null leaves the name empty, except for user id -1, which gets a newly generated
	 * name.
	 */
	public void resetUserName()
	{
		this.setUserName(resolveUserName(null));
	}

	/**
	 * Retrieve username for a message.
	 *
	 * @param db database to look the user name up in, may be null
	 * @return a generated name for user id -1, else the name from the database, or empty without one.
	 */
	public String resolveUserName(ListDatabase db)
	{
		String value = "";

		//a user id of -1 gets a generated name
		if( getUserId() == -1 )
		{
			// Dividing milliseconds by 10000 makes the name change every ten seconds; for example,
			// 1700000000000 ms gives 170000000, which is "a21fe80" in hex, so the name is
			// "Usera21fe80".
			Long time = Calendar.getInstance().getTimeInMillis() / 10000L;
			value     = "User" + Long.toHexString( time );
		}
		else
		if( db == null )
		{
			value = "";
		}
		else
		{
			value = db.getUserName(getUserId());
		}

		return value;
	}

	/**
	 * Serialises a message to JSON.
	 *
	 * @param msg
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject toJson(ChatMessage msg) throws JSONException
	{
		// Neither lastReadTime nor a "g_id" key is written, so a round trip through fromJson gives
		// a lastReadTime of 0.
		JSONObject json = new JSONObject();

		json.put("_id",       msg.getId());
		json.put("uuid",  msg.getUuid());
		json.put("u_id",      msg.getUserId());
		json.put("msg",       msg.getMessage());
		json.put("mtm",  msg.getTimestamp());
		json.put("user_name", msg.getUserName());
		json.put("img",   msg.getImageUrl());

		return json;
	}

	public static ChatMessage fromJson(JSONObject json)
	{
		ChatMessage msg = null;
		if(json == null)
		{
			// A null object yields an empty message with all ids zero and message "", not the
			// "..." default.
			msg = new ChatMessage(0,0,0,"","",0,"","");
		}
		else
		{
			// Each key is read on its own; a missing or wrongly typed key keeps that field's
			// default and does not stop the others.
			int    _id = 0;
			try    {_id = json.getInt("_id");} catch (JSONException e){}
			String uuid = "";
			try    {uuid = json.getString("uuid");} catch (JSONException e){}
			int    u_id = 0;
			try    {u_id = json.getInt("u_id");} catch (JSONException e){}
			int    g_id = 0;
			try    {g_id = json.getInt("g_id");} catch (JSONException e){}
			String msg0 = "";
			try    {msg0 = json.getString("msg");} catch (JSONException e){}
			long   mtm = 0;
			try    {mtm  =json.getLong("mtm");} catch (JSONException e){}
			String user_name = "";
			try    {user_name = json.getString("user_name");} catch (JSONException e){}
			String img = "";
			try    {img  = (String) json.getString("img");} catch (JSONException e){}
			// The "g_id" value is passed as the lastReadTime argument, and the ids are widened
			// from int to long.
			msg        = new ChatMessage( (long)_id,  (long)u_id,  (long)g_id, uuid, msg0, mtm, user_name, img);
		}

		return msg;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Compares the sender id with the user's remote id; a null user always gives false.
	 */
	public boolean isSentBy(MabUser user)
	{
		if(user == null)
		{
			return false;
		}

		return getUserId() == user.getRemoteId();
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * The two name formats differ in their middle part so that their files stay apart; for
	 * example, list "L" and group 3 give "Lchtmod3" here and "Lcht3" from chatPrefsName.
	 */
	public static String chatModPrefsName(String listUuid, long groupId)
	{
		return listUuid + "chtmod" + String.valueOf(groupId);
	}

	public static String chatPrefsName(String listUuid, long groupUserId)
	{
		return listUuid + "cht" + String.valueOf(groupUserId);
	}

	/**
	 * Mode 0 is MODE_PRIVATE, and commit writes synchronously before it returns.
	 */
	public static void storeChatTime(String listUUID, long groupId, long chatTime)
	{
		String chatPrefsName = ChatMessage.chatPrefsName(listUUID, groupId);
		AppContextProvider.getAppContext()
						  .getSharedPreferences(chatPrefsName, 0)
						  .edit()
						  .putLong(
								  "CHAT_DT",
								  chatTime)
						  .commit();
	}

	/**
	 * Returns 0 when no chat time has been stored for this list and group.
	 */
	public static long loadChatTime(String listUUID, long groupId)
	{
		String chatPrefsName = ChatMessage.chatPrefsName(listUUID, groupId);
		return AppContextProvider.getAppContext()
								 .getSharedPreferences(chatPrefsName, 0)
								 .getLong("CHAT_DT", 0);
	}

	public static void storeLastChat(String listUUID, long groupId, long lastChat)
	{
		String chatPrefsName = ChatMessage.chatModPrefsName(listUUID, groupId);
		AppContextProvider.getAppContext()
						  .getSharedPreferences(chatPrefsName, 0)
						  .edit()
						  .putLong(
								  "CHAT_LAST",
								  lastChat)
						  .commit();
	}

	/**
	 * Falls back to ALL_USERS_GROUP_ID when no last chat has been stored.
	 */
	public static long loadLastChat(String listUUID, long groupId)
	{
		String chatPrefsName = ChatMessage.chatModPrefsName(listUUID, groupId);
		return AppContextProvider.getAppContext()
								 .getSharedPreferences(chatPrefsName, 0)
								 .getLong("CHAT_LAST", MabActivityUserManagement.ALL_USERS_GROUP_ID);
	}

	static String getKeyString()
	{
		return AppUtils.buildKeyString("KtWOdwL59j2k8HDy");
	}

	public String getTimeAgo()
	{
		return timeAgo;
	}

	/**
	 * Call this to refresh the text, since getTimeAgo returns the cached value without recomputing
	 * it.
	 */
	public void updateTimeAgo()
	{
		timeAgo = relativeTime();
	}
}
