/*
 * Receives Firebase Cloud Messaging messages and token refreshes for the app. A data payload is
 * handled only when it carries a non-empty uuid. Its appId, type and ugId are parsed, and the type
 * selects one of four paths: list update, chat broadcast plus database notification, reply
 * notification, or dismiss then notify. Notification payloads are only logged. The current token
 * is kept in default shared preferences under one key, and onNewToken reads the old token before
 * overwriting it so both reach the server.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.catalistapp.mab.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class MabFCMService extends FirebaseMessagingService {

    static String TAG = "FCM";

    public static void saveToken(final String mToken){

        // commit() writes synchronously on the calling thread, so getStoredToken sees the value as
        // soon as this returns. Its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext())
                .edit()
                .putString("fcm_token", mToken)
                .commit();
    }

    public static String getStoredToken(){

        // Returns the default when no token has been saved yet. On first run, onNewToken passes
        // that default as the previous token.
        return PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext()).getString("fcm_token", "");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // if the msg contains data payload, then:
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            if (data != null){

                String uuid = data.get("uuid");
                if (uuid != null && !AppUtils.isEmpty(uuid)){

                    // A missing or non-numeric appId, type or ugId makes these parses throw
                    // NumberFormatException, which ends handling of the message.
                    Long appId = Long.valueOf(data.get("appId"));

                    int type = Integer.valueOf(data.get("type"));

                    long ugId = Long.valueOf(data.get("ugId"));

                    // groupName - name of the group
                    String ugName = data.get("ugName");

                    String fromEmail = data.get("fromEmail");

                    String msg = data.get("msg");

                    if (appId != null) {

                        String userName = AppUtils.mabexFileName(this, uuid);

                        // Only the four known kinds do anything. TYPE_NONE or any other value
                        // falls through without action.
                        if (type == MabFCMData.TYPE_FOREGROUND){

                            // When the global flag allows it, preloading starts before the list
                            // update. TYPE_MESSAGE below does the same.
                            if (AppContextProvider.preloadEnabled){

                                MabPreloadService.startPreloadService();
                            }

                            AppUtils.handleListUpdate(this, userName, appId, true, uuid, true);
                        }
                        else if (type == MabFCMData.TYPE_BROADCAST){

                            AppContextProvider provider = AppContextProvider.getInstance();

                            // The in-app broadcast goes out only while the app is active for this
                            // same user. The database notification below runs in either case.
                            if (provider.isActive() && provider.getCurrentUserId().equals(uuid)){

                                Intent chatIntent = new Intent();
                                // setPackage limits delivery to receivers in the package named by
                                // this string resource.
                                chatIntent.setPackage(getString(R.string.app_play_store_package));
                                chatIntent.setAction(MabBaseActivity.actionChatNotif);
                                // The fields are reused here: ownerName carries the uuid,
                                // timestamp carries appId and userName carries ugName. Title,
                                // subtitle, groupName and contextId are empty, and there are no
                                // recipients.
                                chatIntent.putExtra("EXTR_FB_DATA",
                                        new MabFCMData("",
                                                "",
                                                uuid,
                                                appId,
                                                "",
                                                fromEmail,
                                                "",
                                                new ArrayList<String>(),
                                                MabFCMData.TYPE_BROADCAST,
                                                ugId,
                                                ugName));

                                sendBroadcast(chatIntent);
                            }

                            MabProjectVersionNotifsService.loadAndNotifyDb(
                                    uuid, ugId, ugName, userName);
                        }
                        else if (type == MabFCMData.TYPE_MESSAGE){

                            if (AppContextProvider.preloadEnabled){

                                MabPreloadService.startPreloadService();
                            }

                            MabProjectVersionNotifsService.showReplyNotification(uuid, msg, ugId, ugName);
                        }
                        else if (type == MabFCMData.TYPE_DISMISS){

                            // The notification for this group name is cancelled before the new one
                            // is shown.
                            AppUtils.cancelNotification(false, ugName);

                            MabProjectVersionNotifsService.showTestNotification(uuid, msg, ugId, ugName);
                        }
                    }
                }
            }
        }

        // check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(final String mFCMToken){

        // When the device is offline, the new token is neither saved nor sent.
        if (AppUtils.isOnline(this)){

            AuditLog.logItem(2, 0, "FCM onNewToken()=" + mFCMToken, false);

            // save FCM Token
            String storedToken = MabFCMService.getStoredToken();
            saveToken(mFCMToken);

            // DriveUtils.init() runs before the account name is read, and that name is sent along
            // with both tokens.
            DriveUtils.init();
            String email = ((DriveUtils.AccountStore) null).loadAccountName();

            // pass the new token along with the previously stored one
            CatalistApi.updateFcmTokenAsync(email, mFCMToken, storedToken);
        }
    }
}
