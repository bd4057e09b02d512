package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.Calendar;
import java.util.Random;

public class ListDatabase {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

    enum ColumnType {INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL};
    public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String DATE_FORMAT = "yyyy-MM-dd";

    static ColumnType miniAppColumnTypes [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType listItemColumnTypes [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType MODULE_COLUMN_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.DATETIME
    };

    static ColumnType CONFIGURATION_COLUMN_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType listConfigurationColumnTypes [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType MAPP_MODULE_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
    };

    static ColumnType MAPP_MODULE_PROPERTY_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
    };

    static ColumnType MINI_APP_USER_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
    };

    static ColumnType LIST_CHART_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
    };

    static ColumnType MAB_CHART_TYPES [] = {
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
    };

    private static String[] userGroupColumns = {
        "_id",
        "mapp_ug_mapp_id",
        "mapp_ug_name",
        "created_datetime",
        "updated_datetime",
        "created_version",
        "updated_version",
        "mapp_ug_inv_only",
    };

    private static String[] groupUserColumns = {
        "_id",
        "mapp_gu_user_id",
        "mapp_gu_ug_id",
        "mapp_gu_owner",
        "created_datetime",
        "updated_datetime",
        "created_version",
        "updated_version",
    };

    private static String[] userNotifColumns = {
            "_id",
            "mapp_unotif_listitem_id",
            "mapp_unotif_user_id",
            "mapp_unotif_cleared_date",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };


    private static String[] screenColumns = {
            "_id",
            "mapp_screen_mapp_id",
            "mapp_screen_layout_screen",
            "mapp_screen_title",
            "mapp_screen_seqnum",
            "mapp_screen_virtual",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };

    private static String[] moduleColumns = {
            "_id",
            "mapp_module_listitem_id",
            "mapp_module_type",
            "mapp_module_mapp_id",
            "mapp_module_is_usr_lvl",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };

    private static String[] modulePropertyColumns = {
            "_id",
            "mapp_module_property_type",
            "mapp_module_property_integer",
            "mapp_module_property_text",
            "mapp_module_property_boolean",
            "mapp_module_property_module_id",
            "mapp_module_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };

    private static String[] propertyColumns = {
            "_id",
            "mapp_property_type",
            "mapp_property_integer",
            "mapp_property_text",
            "mapp_property_boolean",
            "mapp_property_mapp_id",
            "mapp_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };

    private static String[] screenPropertyColumns = {
            "_id",
            "mapp_screen_property_type",
            "mapp_screen_property_integer",
            "mapp_screen_property_text",
            "mapp_screen_property_boolean",
            "mapp_screen_property_screen_id",
            "mapp_screen_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };


    private static String[] moduleScreenColumns = {
            "_id",
            "mapp_modscreen_module_id",
            "mapp_modscreen_screen_id",
            "mapp_modscreen_module_position",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version",
    };

    /**
     * Inserts a user row for the user's app and returns its row id, or -1 when the insert failed.
     */
    public long addUser(MabUser mabUser) {

        String userDisplayName = mabUser.getDisplayName();
        boolean hasDspName = userDisplayName != null && !userDisplayName.equals("");
        ContentValues v = new ContentValues();
        v.put("mapp_user_email", mabUser.getName());
        v.put("mapp_user_role", mabUser.getEffectiveRole());
        v.put("mapp_user_mapp_id", mabUser.getUserId());
        if (hasDspName) {
            v.put("mapp_user_name", mabUser.getDisplayName());
        }
        long rowId = dbHelper.insertRecord(database, "miniAppUser",
                null, v);
        // With no usable display name one is made up after the insert, because the new row id is
        // part of it. Example: a time of 1700000000000 ms gives 170000000 seconds-over-ten, hex
        // a21fe80, and row 7 yields "Usera21fe807".
        if (!hasDspName) {
            // generate a display name from the current time and the new row id
            String userDspName = "User" +
                    Long.toHexString(Calendar.getInstance().getTimeInMillis() / 10000l) + rowId;
            setUserName(rowId, (userDspName.equals("") ? "User" + rowId + "-" + (new Random().nextInt(899) + 100) : userDspName));

        }

        // Sync is only notified for a row that was actually inserted; insertRecord signals failure
        // with -1.
        if (rowId != -1) {
            String remoteDbId = getSharedDbResId(mabUser.getUserId());
            if (remoteDbId != null) {
               AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
            }
        }
        return rowId;
    }

    public Cursor getGroupUsersForApp(long appId) {
        String[] sArgs = {Long.valueOf(appId).toString()};
        // The subquery keeps only memberships whose group belongs to the given app.
        return database.query("miniAppGroupUser",
                groupUserColumns, "mapp_gu_ug_id IN  (SELECT _id" +
                 " FROM miniAppUserGroup WHERE " +
                 "mapp_ug_mapp_id=?)", sArgs, null, null, null);
    }

    public boolean isAdvertiser(long user_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        // Matches only when the user row exists and its advertiser flag is exactly 1.
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=? AND " +
                "mapp_user_advertiser=1", sArgs, null, null, null);
        // moveToFirst is true only when at least one row matched, so the result is an existence
        // check.
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public boolean isUserInGroup(long user_id, long ug_id) {
        String[] sArgs = {Long.valueOf(user_id).toString(), Long.valueOf(ug_id).toString()};
        Cursor c = database.query("miniAppGroupUser",
                groupUserColumns, "mapp_gu_user_id=? AND " +
                "mapp_gu_ug_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    /**
     * Joins each of the user's memberships with its group; own limits it to groups the user owns
     * and sortBy orders by group name.
     */
    public Cursor getGroupsForUser(long user_id, boolean own, boolean sortBy) {
        String columns = "";
        for (int i = 0; i < groupUserColumns.length; i++) {
            if (i > 0)
                columns += ",";
            // The gu. prefix matters because both joined tables share names such as _id,
            // created_datetime and updated_datetime.
            String baseColumn = "gu." + groupUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            if (screenColumns[i].equals("_id")) // rename the group-user _id so it doesn't clash with the group's
                columns += " AS mapp_gu_id";
        }
        for (int i = 0; i < userGroupColumns.length; i++) {
            columns += ",";
            // Group columns are always appended after the group-user columns, so the leading comma
            // is written unconditionally here.
            columns += "ug." + userGroupColumns[i];
        }

        // The user id is a long concatenated into the SQL, so the query is built without selection
        // arguments.
        String userCndtn=" gu.mapp_gu_user_id="+Long.valueOf(user_id).toString();
        String expandedOwnClause = (own) ? " AND gu.mapp_gu_owner=1" : "";
        // Without sortBy the rows come back in whatever order SQLite produces.
        String orderByClause = (sortBy) ? " ORDER BY ug.mapp_ug_name" : "";
        String selectString = "SELECT  " + columns + " FROM miniAppGroupUser" +
                " as gu" + " JOIN miniAppUserGroup AS ug" +
                " ON gu.mapp_gu_ug_id=ug._id WHERE"+userCndtn+
                expandedOwnClause + orderByClause;
        return database.rawQuery(selectString, null);
    }

    /**
     * Returns the groups a user could still join.
     */
    public Cursor getAvailableGroups(long user_id, boolean by_name, long ug_id) {
        String columns = "";
        for (int i = 0; i < userGroupColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "ug." + userGroupColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }


        // A positive ug_id narrows the result to that one group; zero or a negative value leaves
        // every group in the app eligible.
        String groupCndtn = (ug_id>0L) ? "ug._id="+ug_id + " AND " : "";
        // Groups flagged invitation-only are never offered, whatever the other conditions.
        String invOnlyCndtn = "ug.mapp_ug_inv_only<>"+1 + " AND ";
        // Groups the user already belongs to, as owner or not, are excluded, so the result is only
        // groups the user could join.
        String ownCndtn = "ug._id NOT IN (SELECT mapp_gu_ug_id FROM "+
                "miniAppGroupUser WHERE mapp_gu_user_id="+
                        Long.valueOf(user_id).toString()+")";

        String orderByClause = (by_name) ? " ORDER BY ug.mapp_ug_name" : "";
        String selectString = "SELECT  " + columns + " FROM miniAppUserGroup" +
                " as ug" + " WHERE "+groupCndtn+invOnlyCndtn+ownCndtn + orderByClause;
        return database.rawQuery(selectString, null);
    }

    public Cursor getUserGroup(long group_id) {
        String[] sArgs = {Long.valueOf(group_id).toString()};
        return database.query("miniAppUserGroup",
                userGroupColumns, "_id=?", sArgs, null, null, null);
    }

    public Cursor getUserGroupsByApp(long app_id, boolean by_name) {
        String[] sArgs = {Long.valueOf(app_id).toString()};
        return database.query("miniAppUserGroup",
                userGroupColumns, (app_id == -1L) ? null: "mapp_ug_mapp_id=?",
                (app_id == -1L) ? null : sArgs, null, null, (by_name) ? "mapp_ug_name" : null);
    }

    /**
     * Creates a group, notifies sync and adds its first members; returns the new group's row id.
     */
    public long addUserGroup(String name, long app_id, boolean add_users, long shared_db_user_id, boolean inc_status, boolean ad_group) {
        ContentValues v = new ContentValues();
        v.put("mapp_ug_name", name);
        v.put("mapp_ug_mapp_id", app_id);
        v.put("mapp_ug_inv_only", (ad_group)?1:0);
        // inc_status chooses the versioned insert; both paths put the same values.
        long rowId = (inc_status) ? dbHelper.insertRecordVersioned(database, "miniAppUserGroup", null,
                v) : dbHelper.insertRecord(database, "miniAppUserGroup", null,
                v);

        // Sync is notified whether or not the insert succeeded.
        String remoteDbId = getSharedDbResId(app_id);
        if (remoteDbId != null) {
            AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
        }

        // findRoleZeroUser must return a user for this app, since its remote id is used on both
        // branches below.
        MabUser appUser = findRoleZeroUser(app_id);
        if (add_users) {
            // If the shared-db user is the role-zero user, that single membership is made as
            // owner; otherwise the role-zero user joins as a plain member and the shared-db user
            // is added separately as owner.
            boolean newUserPresent = (shared_db_user_id > 0L && shared_db_user_id == appUser
                    .getRemoteId());
            long first_user_id = appUser.getRemoteId();
            addGroupUser(first_user_id, rowId, newUserPresent);
            if (!newUserPresent) {
                addGroupUser(shared_db_user_id, rowId, true); // added as owner
            }
        }
        else {
            // Without add_users the role-zero user is still added, but never as owner.
            addGroupUser(Long.valueOf(appUser.getRemoteId()), rowId, false);
        }
        return rowId;
    }

    public void setUserGroupName(String new_name, long user_group_id) {
        // The id goes through an int cast before being turned into the selection argument.
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_ug_name", new_name);
        dbHelper.updateRecordVersioned(database, "miniAppUserGroup", v,
                "_id=?", sArgs);
    }

    public void setUserGroupInvOnly(long user_group_id, boolean inv_only) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_ug_inv_only", (inv_only)?1:0);
        dbHelper.updateRecordVersioned(database, "miniAppUserGroup", v,
                "_id=?", sArgs);

        // Sync is notified only while sync is active, with -1 passed to look up the shared
        // database.
        if (AppContextProvider.getInstance().isSyncActive()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
            }
        }
    }

    public Cursor getUsersByApp(long app_id) {
        String[] sArgs = {Long.valueOf((int) app_id).toString()};
        return database.query("miniAppUser",
                miniAppUserColumns, "mapp_user_mapp_id=?",
                sArgs, null, null, "mapp_user_name");
    }

    public Cursor getUsersByAdCategory(long app_id, Integer ad_cat) {
        String cndtn =  "mapp_user_mapp_id=? AND " +
                "mapp_user_advertiser=1";
        String[] sArgs;
        // With an ad category the filter gains a third condition and a second argument; the
        // argument count must stay in step with the placeholders.
        if (ad_cat != null) {
            cndtn += " AND mapp_user_ad_cat=?";
            sArgs = new String[] {Long.valueOf(app_id).toString(), String.valueOf(ad_cat).toString()};
        }
        else {
            sArgs = new String[] {Long.valueOf(app_id).toString()};
        }
        return database.query("miniAppUser",
                miniAppUserColumns, cndtn,
                sArgs, null, null, "mapp_user_ad_title");
    }

    /**
     * Returns the users in a group together with their membership row.
     */
    public Cursor getGroupMembers(long user_group_id, boolean own) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        String columns = "";
        for (int i = 0; i < miniAppUserColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "u." + miniAppUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }
        for (int i = 0; i < groupUserColumns.length; i++) {
            columns += ",";
            String baseColumn = "gu." + groupUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // Both tables have an _id column; the group-user copy is read back as mapp_gu_id so
            // the user's _id stays under its plain name.
            if (groupUserColumns[i].equals("_id")) // rename the group-user _id so it doesn't clash with the user's
                columns += " AS mapp_gu_id";
        }

        String selectString = "select " + columns + " FROM " +
                "miniAppUser AS u JOIN " +
                "miniAppGroupUser AS gu ON " +
                "gu.mapp_gu_user_id=u._id AND " +
                "gu.mapp_gu_ug_id=?";
        // Restricts the members to those who own the group.
        if (own)
            selectString += " AND mapp_gu_owner=1";
        return database.rawQuery(selectString, sArgs);
    }

    public boolean addGroupUser(long user_id, long ug_id, boolean owner) {
        ContentValues v = new ContentValues();
        v.put("mapp_gu_user_id", user_id);
        v.put("mapp_gu_ug_id", ug_id);
        v.put("mapp_gu_owner", (owner) ? 1 : 0);
        long rowId = dbHelper.insertRecord(database, "miniAppGroupUser", null,
                v);

        // Sync is notified only for a successful insert and only while sync is active.
        if (rowId != -1l && AppContextProvider.getInstance().isSyncActive()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
            }
        }

        return (rowId!=-1l);
    }

    public boolean removeGroupUser(long user_id, long ug_id) {
        String[] sArgs = {Long.valueOf(user_id).toString(), Long.valueOf(ug_id).toString()};
        // Only non-owner memberships can be removed here; an owner row is left in place and the
        // count stays zero.
        int count = dbHelper.deleteRecords(database, "miniAppGroupUser",
                "mapp_gu_user_id=? AND mapp_gu_ug_id=? AND mapp_gu_owner=0",
                sArgs);

        // Sync is notified only when exactly one membership row was deleted.
        if (count == 1 && AppContextProvider.getInstance().isSyncActive()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
            }
        }

        return (count != 1);
    }

    public void setUserName(long user_id, String new_name) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_name", new_name);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAvatar(long user_id, String new_url) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_avatar", new_url);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAdCategory(long user_id, long cat_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_ad_cat", cat_id);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAdTitle(long user_id, String new_title) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_ad_title", new_title);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public boolean setUserProfile(long user_id, String profile, boolean no_inc) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_profile", profile);
        // no_inc uses the plain update, writing the profile without going through the versioned
        // path.
        int rslt = (no_inc) ? dbHelper.updateRecord(database, "miniAppUser", v,
                "_id=?", sArgs) : dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
        // Reports true when at least one user row was updated.
        return rslt != 0;
    }

    public String getUserProfile(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user and a null profile both come back as an empty string, never null.
        String profile = "";
        if (c.moveToFirst()) {
            profile = c.getString(c.getColumnIndex("mapp_user_profile"));
            if (profile == null)
                profile = "";
        }
        c.close();
        return profile;
    }

    public String getUserPassword(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user or null password gives an empty string, which is still passed through
        // decodePassword.
        String password = "";
        if (c.moveToFirst()) {
            password = c.getString(c.getColumnIndex("mapp_user_pwd"));
            if (password == null)
                password = "";
        }
        c.close();
        return AppUtils.decodePassword(password);
    }

    public void setUserPassword(long user_id, String password) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        // The password is stored only in its encoded form; getUserPassword reverses this with
        // decodePassword.
        v.put("mapp_user_pwd", AppUtils.encodePassword(password));
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserEmail(long user_id, String email) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_email", email);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void deleteUser(long user_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        dbHelper.deleteRecords(database, "miniAppUser",
                "_id<>?", sArgs); // removes every user except the given one
    }

    public String getUserEmail(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user or null email yields an empty string.
        String email = "";
        if (c.moveToFirst()) {
            email = c.getString(c.getColumnIndex("mapp_user_email"));
            if (email == null)
                email = "";
        }
        c.close();
        return email;
    }

    private void removeUserMemberships(long user_id) {
        String[] sArgs = {Long.valueOf((int) user_id).toString()};
        // Items owned by the departing user are handed to the role-zero user found across all
        // apps.
        MabUser firstUser = findRoleZeroUser(-1L);
        reassignItemsUser(user_id, firstUser.getRemoteId());
    }

    public int setNoAdsPurchased(long user_id, boolean purchased) {
        String[] sArgs = {String.valueOf(user_id)};
        ContentValues v = new ContentValues();
        v.put("mapp_user_no_ads_purchased", (purchased)?1:0);
        return dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void deleteUserByEmail(long masterAppId, MabUser mabUser) {
        String[] sArgs = {Long.valueOf((int) masterAppId).toString(), mabUser.getName()};
        // Memberships are reassigned before the user row is deleted, using the user's remote id.
        removeUserMemberships(mabUser.getRemoteId());
        dbHelper.deleteRecords(database, "miniAppUser",
                "mapp_user_mapp_id=? AND mapp_user_email=?", sArgs);
    }

    public void deleteUserById(long user_id) {
        String[] sArgs = {Long.valueOf((int) user_id).toString()};
        // Items are reassigned before the row is removed, so they are never left pointing at a
        // deleted user.
        removeUserMemberships(user_id);
        // Sync is notified only when a row was actually deleted and sync is active.
        if (dbHelper.deleteRecords(database, "miniAppUser",
                "_id=?", sArgs) > 0 && AppContextProvider.getInstance().isSyncActive()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().notifySyncChange(remoteDbId, true);
            }
        }
    }

    public void updateUserGroupState(long user_group_id, boolean withdraw) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        // withdraw routes the delete through deleteRecordsForUser; otherwise the plain delete is
        // used with the same condition.
        if (withdraw)
            dbHelper.deleteRecordsForUser(database, "miniAppUserGroup",
                    "_id=?", sArgs);
        else
            dbHelper.deleteRecords(database, "miniAppUserGroup",
                    "_id=?", sArgs);
    }

    public boolean hasUserNotification(long item_id) {
        String[] sArgs = {String.valueOf(item_id)};
        Cursor c = database.query("miniAppUserNotif",
                userNotifColumns, "mapp_unotif_listitem_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public boolean addNotification(long userId, long listItemId) {
        ContentValues v = new ContentValues();
        v.put("mapp_unotif_user_id", userId);
        // A new notification always starts with no cleared date.
        v.putNull("mapp_unotif_cleared_date");
        v.put("mapp_unotif_listitem_id", listItemId);
        long rowId = dbHelper.insertRecord(database, "miniAppUserNotif", null, v);
        return rowId != -1l;
    }

    /**
     * Returns one notification joined to its item and the module of that item's parent.
     */
    public Cursor getNotificationDetails(long notif_id) {
        String[] sArgs = {Long.valueOf(notif_id).toString()};
        String columns = "";
        for (int i = 0; i < userNotifColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "u." + userNotifColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }
        for (int i = 0; i < listItemColumns.length; i++) {
            columns += ",";
            String baseColumn = "ic." + listItemColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // Both tables have an _id column, so the item's copy is read back as _mmiid and the
            // notification keeps _id.
            if (listItemColumns[i].equals("_id")) // rename the item _id so it doesn't clash with the notification's
                columns += " AS _mmiid";
        }
        for (int i = 0; i < moduleColumns.length; i++) {
            columns += ",";
            String baseColumn = "m." + moduleColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // The module's _id is read back as mapp_module_id for the same reason, leaving _id to
            // the notification.
            if (moduleColumns[i].equals("_id")) // rename the module _id so it doesn't clash with the notification's
                columns += " AS mapp_module_id";
        }

        String selectString = "select " + columns + " FROM " +
                "miniAppUserNotif AS u" + " LEFT OUTER JOIN " +
                "listItem AS ic" + " ON " +
                "u.mapp_unotif_listitem_id=ic._id" + // listItem id matches notif item id
                " LEFT OUTER JOIN listConnection ON " + // now to the link table
                "mmi_child_id=ic._id" + // find the link entry for the matched item
                " LEFT OUTER JOIN listItem AS ip" + " ON " +
                "ip._id=mmi_parent_id" +
                " LEFT OUTER JOIN miniAppModule AS m" + " ON " +
                "m.mapp_module_listitem_id=ip._id" +
                " WHERE u._id=?";

        return database.rawQuery(selectString, sArgs);
    }

    public boolean hasNotificationFor(Integer itemId, Integer userId) {
        String[] sArgs = {itemId.toString(), userId.toString()};
        Cursor c = database.query("miniAppUserNotif",
                userNotifColumns, "mapp_unotif_listitem_id=? AND mapp_unotif_user_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public Cursor getListItemsByStatusForUser(Integer userId, int status) {
        String[] sArgs = {userId.toString()};
        Cursor c = database.query("listItem",
                listItemColumns, "(mmi_status & " + status + ") ==" + status +
                        " AND user_id=?", sArgs, null, null, null);
        return c;
    }

    public Cursor getListItemsByStatus(int status) {
        Cursor c = database.query("listItem",
                listItemColumns,  "(mmi_status & " + status + ") ==" + status, null, null, null, null);
        return c;
    }

    public Cursor getChildListItems(Integer parentId, int status) {
        String[] sArgs = {parentId.toString()};
        String columns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "i." + listItemColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
         }
        String selectString = "SELECT " + columns + " FROM listItem as i JOIN listConnection"
                + " as c ON i._id=c.mmi_child_id" +
                " AND c.mmc_connection_type=1" +
                " WHERE mmi_parent_id =? AND (mmi_status & " + status + ") ==" + status +
                " ORDER BY i.mmi_seqnum ASC";
        return database.rawQuery(selectString, sArgs);
    }

}
