/*
 * Wraps the app's server endpoints as static calls that each build a URL, put every argument in
 * its query string and return the server's reply as text. Every network call goes through
 * postForText or getText, which open the connection with openPostConnection or openGetConnection
 * and read the whole reply. Failures come back as a value, not an exception: depending on the
 * method this is "", "fail", -1, false or null. A few methods run on an AsyncTask and report
 * through a callback. The rest block the calling thread and must run off the main thread.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;

import com.catalistapp.mab.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and nothing is created per instance, so the only shared state is the
 * three static fields below.
 */
public class CatalistApi {
   /**
    * Every network method checks this flag first and skips the request when it is false, leaving
    * its default result. Nothing in this class assigns it after it is set up.
    */
   private static boolean networkEnabled = true;
   /**
    * Gates sendDebugEmailAsync before it starts a task, and sendDebugEmail before it sends
    * anything.
    */
   static  boolean debugEnabled = true;
   /**
    * Pending debug text. sendDebugEmail puts it in front of the next line it sends, then resets it
    * to empty before the request goes out.
    */
   static  String debugLog = "";

   /**
    * Fetches a URL with GET and returns the body. getText already turns network errors into "", so
    * "fail" appears only when an exception gets past getText.
    */
   public static String fetchUrl(String urlRoot)
   {
      String result;
      try {
         result = getText(urlRoot);
      }
      catch(Exception e){
         e.printStackTrace();
         result = "fail";
      }
      return result;
   }

   /**
    * Returns the raw server reply for new chat messages. A network failure gives "" (from
    * postForText), and "fail" appears only on the encoding exception. The exception cannot really
    * happen, because every Java platform must support UTF-8.
    */
   public static String getNewChatMessages(String uuid, long id, long startTime){
      String result;

      try {
         String baseUrl = ServerUrls.getBaseUrl();
         AppUtils.getUuid(AppContextProvider.getAppContext());
         // Every argument is passed through URLEncoder so that characters like '&' or spaces in
         // the uuid cannot break the query string. The same pattern is used throughout this class.
         result = CatalistApi.postForText(baseUrl + "mab_chat_get_new.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&g=" + URLEncoder.encode(String.valueOf(id), "UTF-8") + "&st_tm=" + URLEncoder.encode(String.valueOf(startTime), "UTF-8") +
            "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "fail";
      }

      return result;
   }

   /**
    * Unlike getNewChatMessages, this folds both a "fail" reply and an encoding error into "".
    * Callers therefore test for the empty string only, which also covers a network failure.
    */
   public static String insertChatMessage(long id, String uuid, long idGroup, String msg, String img){
      String result;

      try {
         String baseUrl = ServerUrls.getBaseUrl();
         AppUtils.getUuid(AppContextProvider.getAppContext());
         result = CatalistApi.postForText(baseUrl + "mab_chat_insert_final.php?u=" + URLEncoder.encode(String.valueOf(id), "UTF-8") +
            "&i=" + URLEncoder.encode(img, "UTF-8") + "&g=" + URLEncoder.encode(String.valueOf(idGroup), "UTF-8") + "&uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&m=" + URLEncoder.encode(String.valueOf(msg), "UTF-8") + "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));

         // The match is exact. A reply such as "fail: x" passes through unchanged, unlike the
         // prefix check used by updateApk.
         if(result.equals("fail")){
            result = "";
         }
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result;
   }


   /**
    * An empty address calls onDismiss at once on the calling thread, with no network call. A null
    * to_email would throw at equals, so it must not be null. Otherwise the request runs on an
    * AsyncTask, and the callback fires later on the main thread.
    */
   public static void sendConfirmEmail(final String uuid, final String to_email, final String entityName, final ApkRecord.ApkRecordCallback callback){

      if(to_email.equals("")){
         if(callback != null){
            callback.onDismiss();
         }
      }
      else {
         // Send the email via the server
         new AsyncTask() {
            // The outer callback reaches the task through execute's parameters and is stored here
            // in the background step. onPostExecute can then read it after doInBackground has
            // returned.
            ApkRecord.ApkRecordCallback callback;

            // Maps the Boolean from the background step to onAccept or onDismiss. Nothing happens
            // when the callback passed in was null.
            protected void deliverResult(Boolean success) {
               super.onPostExecute(success);

               if (callback != null) {
                  if (success) {
                     callback.onAccept();
                  } else {
                     callback.onDismiss();
                  }
               }
            }

            @Override
            protected void onPostExecute(Object result) {
               deliverResult((Boolean) result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
               return sendInBackground(params);
            }

            // Unpacks the four execute arguments in the order uuid, to_email, entityName,
            // callback. A different order would throw ClassCastException on the casts.
            protected Boolean sendInBackground(Object... params) {
               String result = "";
               String uuid = (String) params[0];
               String to_email = (String) params[1];
               String entityName = (String) params[2];
               callback = (ApkRecord.ApkRecordCallback) params[3];

               try {
                  result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "php/mab_send_eml_conf_email.php?to=" + URLEncoder.encode(to_email, "UTF-8") +
                     "&uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&n=" + URLEncoder.encode(entityName, "UTF-8") + "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));

                  if (result.equals("fail")) {
                  }
               } catch (UnsupportedEncodingException use) {
                  use.printStackTrace();
               }

               // Only an exact "success" counts. "", "fail" or any other text ends in onDismiss.
               Boolean b = result.equals("success");
               return b;
            }
         }.execute(uuid, to_email, entityName, callback);
      }
   }

   /**
    * Returns the raw reply, with "fail" only for the encoding error. A network failure yields "".
    */
   public static String getApk(String uuid)
   {
      String result;

      try {
         result =  CatalistApi.postForText(ServerUrls.getBaseUrl() + "/php/mab_apk_get.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "fail";
      }

      return result;
   }

   /**
    * Unlike getApk, this goes to the dev base URL, not the regular base URL.
    */
   public static String getAppInfo(String uuid)
   {
      String result;

      try {
         result =  CatalistApi.postForText(ServerUrls.getDevBaseUrl() + "php/mab_app_get_info.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "fail";
      }

      return result;
   }

   /**
    * A status of 99 sends no statFilter, so the server receives only p. Any other value is
    * appended as-is: status 3 adds "&statFilter=3". Integers need no URL encoding.
    */
   public static String listApks(int status)
   {
      String result;

      try {
         result =  CatalistApi.postForText(ServerUrls.getDevBaseUrl() + "/php/mab_apk_list.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") +
            ((status == 99) ? "" : "&statFilter=" + status));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "fail";
      }

      return result;
   }

   public static String updateApk(String uuid, int catwalkSequence, ApkRecord apkRecord, String entityName, String pubEmail) {
      String result = "";
      // Every String taken from apkRecord below goes through URLEncoder.encode, which throws
      // NullPointerException on null. All of them, plus uuid, entityName and pubEmail, must be
      // non-null.
      int status=apkRecord.getStatus();
      String title = apkRecord.getPackageName();
      int mt = apkRecord.getMerchantType();
      String db_admob = apkRecord.getAdmobId();
      String db_ad_banner = apkRecord.getBannerId();
      String db_ad_int = apkRecord.getInterstitialId();
      String oeml = apkRecord.getOwnerEmail();
      int rsn = apkRecord.getReason();
      String oth_rsn = apkRecord.getOtherReason();
      int install_tgt = apkRecord.getTarget();
      String oth_install_tgt = apkRecord.getOtherTarget();
      int business = apkRecord.getBusinessCategory();
      int dev_acct = apkRecord.getDevAccount();
      int mer_acct = apkRecord.getMerchAccount();
      int pyWall = apkRecord.getPaywall();
      int remAds = apkRecord.getRemAds();

      try {
         // The int fields are appended directly, while strings are encoded. The parameter names
         // (s, rsn, tgt, and so on) are what the update script reads, so they must match it.
         result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "/php/mab_apk_update.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&s=" + status + "&rsn=" + rsn +
            "&o_rsn=" + URLEncoder.encode(oth_rsn, "UTF-8") + "&tgt=" + install_tgt +
            "&o_tgt=" + URLEncoder.encode(oth_install_tgt, "UTF-8") + "&bus=" + business +
            "&da=" + dev_acct + "&ma=" + mer_acct + "&pkg=" + URLEncoder.encode(title, "UTF-8") +
            "&n=" + URLEncoder.encode(entityName, "UTF-8") + "&to=" + URLEncoder.encode(pubEmail, "UTF-8") +
            "&oeml=" + URLEncoder.encode(oeml, "UTF-8") + "&m=" + mt + "&pay=" + pyWall +
            "&r_ads=" + remAds + "&admob_id=" + URLEncoder.encode(db_admob, "UTF-8") +
            "&b_id=" + URLEncoder.encode(db_ad_banner, "UTF-8") + "&inter_id=" + URLEncoder.encode(db_ad_int, "UTF-8") +
            "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));

         // Any reply that starts with "fail" counts as failure and becomes "". The length test
         // stops substring from throwing on a shorter reply such as "ok". Success returns the
         // reply unchanged.
         if (result.length() >= 4 && result.substring(0, 4).equals("fail")) {
            result = "";
         }
      } catch (UnsupportedEncodingException use) {
         use.printStackTrace();
         result = "";
      }

      return result;
   }

   public static String deleteApk(String uuid){
      String result;

      try {
         result =  CatalistApi.postForText(ServerUrls.getBaseUrl() + "/php/mab_apk_delete.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
                 "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));
         // Uses the same prefix rule as updateApk: "fail…" becomes "", and the guarded substring
         // avoids an exception on replies under four characters.
         if(result.length()>=4 && result.substring(0,4).equals("fail")){
            result = "";
         }
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result;
   }

   public static String updateApkVersion(String uuid, String version)
   {
      String result;

      try {
         result =  CatalistApi.postForText(ServerUrls.getBaseUrl() + "/php/mab_apk_update_ver.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
            "&ver=" + URLEncoder.encode(version, "UTF-8") + "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8"));
         // Uses the same "fail"-prefix-to-empty mapping as deleteApk.
         if(result.length()>=4 && result.substring(0,4).equals("fail")){
            result = "";
         }
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result;
   }

   /**
    * Returns the server's version number for resId, or -1 when there is no reply, no network or a
    * non-numeric reply.
    */
   public static long getListingVersion(String resId) {
      String result = "";

      // With the network disabled, result stays "" and the method returns -1.
      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mabex_version.php?resId=" + URLEncoder.encode(resId, "UTF-8")
               + "&request=" + URLEncoder.encode("get", "UTF-8"));
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
            result = "";
         }
         catch(Exception e){
            e.printStackTrace();
            result = "";
         }
      }

      try {
         // Long.valueOf does not trim, so "42" gives 42 but "42\n" or "error" throw
         // NumberFormatException and give -1, as does "".
         return result.equals("")?-1:Long.valueOf(result);
      } catch (NumberFormatException nfe) {
         return -1;
      }
   }

   /**
    * True only when the server answers exactly "true". A network failure, the disabled flag or any
    * other text all give false.
    */
   public static boolean hasNotifOnOtherDevice(String uuid, String email)
   {
      String result;
      boolean hasNotifOnOtherDevice;

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(
               ServerUrls.getBaseUrl() + "notifs_os_on_other_device.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
                  "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8") +
                  "&email=" + URLEncoder.encode(email, "UTF-8"));

         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
            result = "";
         }
      }
      else{
         result = "";
      }

      // The device id from getDeviceIdOrCreate in the request above lets the server tell this
      // device from the account's others.
      hasNotifOnOtherDevice = (result.equals("true"));

      return hasNotifOnOtherDevice;
   }

   // Call to publish a listing
   //
   public static boolean addListing(ListingItem listing){
      // Stays "" when the network is off or toJson throws JSONException, so the method returns
      // false.
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mabex_add.php?resId=" + URLEncoder.encode(listing.getResId(), "UTF-8") +
               "&json=" + URLEncoder.encode(ListingItem.toJson(listing).toString(), "UTF-8"));

            // Only an exact "fail" is logged. Any other reply moves on to recording the publisher,
            // including the "" of a network failure.
            if(result.equals("fail")){
               AuditLog.logItem(7, 0, "ADD LISTING FAILED - " + result, true);
            }
            else {
               // Records the published listing together with the publishing account
               //
               DriveUtils.init();
               String pubName = ((DriveUtils.AccountStore) null).loadAccountName();

               // A null account name skips the record. Whether that second request succeeds does
               // not change the return value.
               if(pubName != null) {
                  // The record id combines the title and uuid, for example "Groceries: 1234".
                  String id = listing.getTitle() + ": " + listing.getUuid();
                  CatalistApi.postForText(ServerUrls.getBaseUrl() + "add_published.php?uuid=" + URLEncoder.encode(id, "UTF-8") +
                     "&email=" + URLEncoder.encode(pubName, "UTF-8"));
               }
            }
         } catch (JSONException je) {
            je.printStackTrace();
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      // Reflects only the reply to the listing upload, and only an exact "success" counts.
      return result.equals("success");
   }

   /**
    * A null email or report is replaced with fixed placeholder text before encoding, so null
    * inputs still send a request instead of throwing.
    */
   public static boolean sendErrorReport(String email, String report)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "error_reports.php?email=" +
               ((email == null) ? URLEncoder.encode("Null email", "UTF-8") : URLEncoder.encode(email, "UTF-8")) +
               "&report=" + ((report == null) ? URLEncoder.encode("Null report", "UTF-8") : URLEncoder.encode(report, "UTF-8")));
            if(result.equals("fail")){
            }
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result.equals("success");
   }

   // Sends the error report and then the audit report
   //
   public static boolean sendReports(String email, String errorReport, String auditReport)
   {
      // Both requests below write to result, so the returned value reflects only the audit upload.
      // The error-report reply is overwritten.
      String result = "";

      if(networkEnabled) {

         try {
            // Handles nulls the same way as sendErrorReport.
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "error_reports.php?email=" +
               ((email == null) ? URLEncoder.encode("Null email", "UTF-8") : URLEncoder.encode(email, "UTF-8")) +
               "&report=" + ((errorReport == null) ? URLEncoder.encode("Null report", "UTF-8") : URLEncoder.encode(errorReport, "UTF-8")));
            if (result.equals("fail")) {
            }
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }

         try {
            // Both branches of the null test encode "Audit", so the caller's email is never sent
            // with the audit report. A null auditReport sends placeholder text.
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "audit_reports.php?email=" +
               ((email == null) ? URLEncoder.encode("Audit", "UTF-8") : URLEncoder.encode("Audit", "UTF-8")) +
               "&report=" + ((auditReport == null) ? URLEncoder.encode("Null audit", "UTF-8") : URLEncoder.encode(auditReport, "UTF-8")));
            if (result.equals("fail")) {
            }
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      // If the audit request throws the encoding exception, result still holds the error-report
      // reply. Only then does that reply decide the return value.
      return result.equals("success");
   }

   /**
    * The uuid is sent as the pwd parameter. All four strings must be non-null for URLEncoder.
    * Returns true only on an exact "success".
    */
   public static boolean sendRecoveryEmail(String to_email, String uuid, String app_name, String entity_name)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "recovery_email.php?to=" + URLEncoder.encode(to_email, "UTF-8") +
               "&pwd=" + URLEncoder.encode(uuid, "UTF-8") + "&appName=" + URLEncoder.encode(app_name, "UTF-8") +
               "&userName=" + URLEncoder.encode(entity_name, "UTF-8"));

            if (result.equals("fail")) {
            }
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result.equals("success");
   }

   /**
    * Mirrors sendRecoveryEmail against the auth script, with uuid sent as auth.
    */
   public static boolean sendAuthEmail(String to_email, String uuid, String app_name, String entity_name)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mab_auth_email.php?to=" + URLEncoder.encode(to_email, "UTF-8") +
               "&auth=" + URLEncoder.encode(uuid, "UTF-8") + "&appName=" + URLEncoder.encode(app_name, "UTF-8") +
               "&userName=" + URLEncoder.encode(entity_name, "UTF-8"));

            if (result.equals("fail")) {
            }
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result.equals("success");
   }

   /**
    * The uuid comes from the signed-in user, not from a parameter. When no one is signed in, no
    * request is made and success stays false.
    */
   public static boolean addNotifAllDevices(String email, long comp)
   {
      String result;
      boolean success = false;
      String uuid;

      if( AppContextProvider.getInstance().isSignedIn()){
         uuid = AppContextProvider.getInstance().getCurrentUserId();

         if(networkEnabled) {
            try {
               result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "add_notif_all_devices.php?uuid=" + URLEncoder.encode(uuid, "UTF-8") +
                  "&email=" + URLEncoder.encode(email, "UTF-8"));

               // Success means any reply that is neither "fail" nor empty. Unlike the email
               // methods, this does not require "success".
               success = !result.equals("fail") && !result.equals("");
            } catch (UnsupportedEncodingException use) {
               use.printStackTrace();
            }
         }
      }

      // update the status
      ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
      // The local update runs on every call, even when not signed in or offline. It opens the
      // database, adjusts item comp with the negated success flag, and closes it again.
      AppUtils.openDatabase(db, null, null);
      db.adjustItemStatus(comp, 1, !success);
      db.closeDatabase();

      return success;
   }

   /**
    * Registers this device, identified by getDeviceIdOrCreate, for the email. True only on an
    * exact "success".
    */
   public static boolean addNotifForDevice(String uuid, String email)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "add_notif_for_device.php?email=" + URLEncoder.encode(email, "UTF-8") +
               "&uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8"));

            if (result.equals("fail")) {
            }

         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result.equals("success");
   }

   /**
    * The reverse of addNotifForDevice, with the same parameters and the same exact "success" test.
    */
   public static boolean removeNotifForDevice(String uuid, String email)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "remove_notif_for_device.php?email=" + URLEncoder.encode(email, "UTF-8") +
               "&uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8"));

         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result.equals("success");
   }

   // A reminder counts as cleared once the server lists no notification of the app for this device
   //
   public static boolean isReminderCleared(String uuid, String email)
   {
      // Compares uuid with each line of listNotifs for an exact match. A failed or empty fetch
      // gives a list that does not hold the uuid, so the reminder reads as cleared.
      return !listNotifs(email).contains(uuid);
   }

   // The users of a listing, as a JSON array of objects with their "email"
   //
   public static String fetchListingUsers(String uuid)
   {
      // Returns the raw reply, or "" when offline or on a request failure. The reply is not parsed
      // here.
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mabex_users.php?uuid=" + URLEncoder.encode(uuid, "UTF-8"));
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Asks the server for the entries tied to this email and device, one per line.
    */
   public static ArrayList<String> listNotifs(String email)
   {
      String s = "";
      ArrayList<String> a = new ArrayList<String>();

      if(networkEnabled) {
         try {
            s = CatalistApi.postForText(ServerUrls.getBaseUrl() + "list_notifs.php?email=" + URLEncoder.encode(email, "UTF-8") +
               "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8"));
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }
      // split takes LINE_BREAK as a regex and drops trailing empty strings. An empty reply still
      // yields a one-element list holding "", not an empty list.
      a.addAll(Arrays.asList(s.split(AppUtils.LINE_BREAK)));

      return a;
   }

   ///////////////////////////////////////////////////
   // FCM - Firebase Cloud Messaging
   ///////////////////////////////////////////////////
   //
   static void sendFcmNotifsAsync(MabFCMData mabFCMdata, MabFCMData.ResultListener whenResult, Integer attempt){
      // Runs sendFcmNotifs on a background thread and discards its returned string. The caller
      // learns the outcome only through whenResult.
      new AsyncTask() {
         @Override
         protected Object doInBackground(Object[] params) {
            return sendInBackground(params);
         }

         protected String sendInBackground(Object... params) {
            MabFCMData mabFCMData = (MabFCMData) params[0];
            MabFCMData.ResultListener whenResult = (MabFCMData.ResultListener) params[1];
            // The Integer is unboxed when passed to the int parameter, so a null attempt throws
            // NullPointerException inside the task.
            Integer attempt = (Integer) params[2];
            return (sendFcmNotifs(mabFCMData, whenResult, attempt));
         }
      }.execute(mabFCMdata, whenResult, attempt);
   }

   /**
    * Calls whenResult exactly once when it is non-null. The return value is "" on success and
    * otherwise a short reason. The network-off case also returns "", but reports false.
    */
   static String sendFcmNotifs(MabFCMData mabFCMData, MabFCMData.ResultListener whenResult, int attempt){
      String b = "";
      String result = "";
      boolean success = false;

      // Null data stops here, with the listener told "Null data". No request is made.
      if(mabFCMData == null){
         if(whenResult != null){
            whenResult.onResult(false, "Null data", attempt);
         }
         b =  "data null fail";
      }
      else {
         if (networkEnabled) {
            try {
               String e = mabFCMData.getFromEmail();
               String j = MabFCMData.toJson(mabFCMData).toString();

               // The sender email goes through AppUtils.encodeEmail and then URLEncoder. The
               // package name and the JSON form of the data go in the same query.
               String url = ServerUrls.getBaseUrl() + "mab_fcm_send_notifs_final.php?pk=" + URLEncoder.encode(AppContextProvider.getAppContext().getPackageName(), "UTF-8") +
                  "&e=" + URLEncoder.encode(AppUtils.encodeEmail(e), "UTF-8") + "&j=" + URLEncoder.encode(j, "UTF-8") +
                  "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8");

               result = CatalistApi.postForText(url);

               // Any non-empty reply other than "fail" counts as sent.
               if (result.equals("fail") || result.equals("")) {
                  b = "call failed";
               } else {
                  success = true;
               }
            } catch (JSONException je) {
               je.printStackTrace();
               b = "JSONException fail";
            } catch (UnsupportedEncodingException use) {
               use.printStackTrace();
               b = "UnsupportedEncodingException fail";
            }
         }

         // The message is always "". The listener gets only the flag and the same attempt number
         // it was given.
         if (whenResult != null) {
            whenResult.onResult(success, "", attempt);
         }
      }

      return b;
   }

   /**
    * Passes a String[] as execute's varargs array, which keeps its runtime type, so the cast to
    * String[] in doInBackground succeeds.
    */
   static void updateFcmTokenAsync(String email, String token, String channel){
      new AsyncTask() {
         @Override
         protected Object doInBackground(Object[] params) {
            return updateTokenInBackground((String[])params);
         }

         protected String updateTokenInBackground(String... params) {
            String email = params[0];
            String token = params[1];
            String channel = params[2];
            return( updateFcmToken(email, token, channel));
         }
      }.execute(new String[]{email, token, channel});
   }

   /**
    * A null email or token returns "fail" with no request. x goes through URLEncoder.encode, so it
    * must also be non-null.
    */
   static String updateFcmToken(String e, String token, String x){
      String result = "";

      if(e == null || token == null){
         return "fail";
      }

      if(networkEnabled) {
         try {
            String url = ServerUrls.getBaseUrl() + "mab_fcm_token_update.php?pk=" + URLEncoder.encode(AppContextProvider.getAppContext().getPackageName(), "UTF-8") +
               "&e=" + URLEncoder.encode(AppUtils.encodeEmail(e), "UTF-8") + "&t=" + URLEncoder.encode(token, "UTF-8") +
               "&p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") +
               "&x=" + URLEncoder.encode(x, "UTF-8");
            result = CatalistApi.postForText(url);

            // Returns the raw reply. "fail" passes through, and a network failure or the network
            // being off gives "".
            if (result.equals("fail")) {
               return result;
            }

         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Sends version for resId with request=put and parses the reply the same way as
    * getListingVersion: empty or non-numeric gives -1.
    */
   public static long putListingVersion(String resId, long version)
   {
      String result = "";

      if(networkEnabled) {
         try {
            result = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mabex_version.php?resId=" + URLEncoder.encode(resId, "UTF-8") + "&request=" + URLEncoder.encode("put", "UTF-8")
               + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8"));
         } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
            result = "";
         }
      }

      try {
         return result.equals("")?-1:Long.valueOf(result);
      } catch (NumberFormatException nfe) {
         return -1;
      }
   }

   public static String setAutoLock(String resId, boolean activate) {
      // A null resId or disabled network gives "". Otherwise the raw reply is returned, with
      // activate true sending "lock" and false sending "unlock".
      if (resId != null) {
         if (networkEnabled) {
            try {
               return CatalistApi.postForText(ServerUrls.getBaseUrl() + "lock_auto.php?resId=" + URLEncoder.encode(resId, "UTF-8") +
                  "&request=" + URLEncoder.encode((activate ? "lock" : "unlock"), "UTF-8"));
            } catch (UnsupportedEncodingException use) {
               use.printStackTrace();
            }
         }
      }

      return "";
   }

   public static HttpURLConnection openPostConnection(String urlRoot){

      // A failure to update the provider is only printed. The connection below is still opened
      // with whatever provider is present.
      try {
         // Make sure the security provider is up to date before opening secure connections
         //
         com.google.android.gms.security.ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());

      } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
         e.printStackTrace();
      } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
         e.printStackTrace();
      }

      // Stays null when the URL is malformed or openConnection throws, and postForText checks for
      // that.
      HttpURLConnection connection = null;
      try {
         URL url = null;
         url = new URL(urlRoot);
         // openConnection does not contact the server. The request is sent later, when postForText
         // asks for the input stream.
         connection = (HttpURLConnection) url.openConnection();
         connection.setReadTimeout( 10000 /* milliseconds */);
         connection.setConnectTimeout( 15000 /* milliseconds */);
         // The method is POST, but every caller puts its data in the query string and no body is
         // written.
         connection.setRequestMethod("POST");
         connection.setDoInput(true);
         connection.setDoOutput(true);
      } catch (ProtocolException e) {
         e.printStackTrace();
      } catch (MalformedURLException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return connection;
   }

   /**
    * Differs from openPostConnection in using GET, disabling caches and allowing 30 seconds for
    * both connect and read.
    */
   public static HttpURLConnection openGetConnection(String urlRoot){

      try {
         // Make sure the security provider is up to date before opening secure connections
         //
         com.google.android.gms.security.ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());

      } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
         e.printStackTrace();
      } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
         e.printStackTrace();
      }

      HttpURLConnection connection = null;
      try {
         URL url = null;
         url = new URL(urlRoot);
         connection = (HttpURLConnection) url.openConnection();
         connection.setUseCaches(false);
         connection.setReadTimeout( 30000 /* milliseconds */);
         connection.setConnectTimeout( 30000 /* milliseconds */);
         connection.setRequestMethod("GET");
         connection.setDoInput(true);
      } catch (ProtocolException e) {
         e.printStackTrace();
      } catch (MalformedURLException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch(Exception e){
         e.printStackTrace();
      }

      return connection;
   }

   /**
    * Sends the POST and returns the whole body, or "" when the connection could not be set up or
    * I/O fails. On Android, HttpURLConnection also throws on HTTP error statuses, so those give ""
    * too.
    */
   public static String postForText(String urlRoot){

      char[] ccRead = new char[1024];
      HttpURLConnection connection = null;
      InputStreamReader reader;
      int nReadSize;
      StringBuilder responseBuilder;
      String result = "";

      try {
         connection = CatalistApi.openPostConnection(urlRoot);

         if(connection != null) {
            // The reader has no charset argument, so it decodes with the platform default.
            reader = new InputStreamReader(connection.getInputStream());
            responseBuilder = new StringBuilder("");
            // Reads up to 1024 chars at a time and appends only the count actually read, until
            // read returns -1 at the end of the stream.
            while ((nReadSize = reader.read(ccRead)) != -1) {
               responseBuilder.append(ccRead, 0, nReadSize);
            }
            result = responseBuilder.toString();
         }
      }
      catch (ProtocolException e) {
         e.printStackTrace();
      }
      catch (MalformedURLException e) {
         e.printStackTrace();
      }
      catch (IOException e){
         e.printStackTrace();
      }
      finally {
         if (connection != null) {
            // Runs on every path that opened a connection, including exceptions, so the connection
            // is always released.
            connection.disconnect();
         }
      }

      return result;
   }

   /**
    * The GET counterpart of postForText. It returns "" on any caught Exception, so callers never
    * see a throw from here.
    */
   public static String getText(String urlRoot){

      char[] ccRead = new char[1024];
      HttpURLConnection connection = null;
      InputStreamReader reader;
      int nReadSize;
      StringBuilder responseBuilder;
      String result = "";
      String webURL = urlRoot + AppUtils.LINE_BREAK ;

      try {
         // webURL above is built but not used for the request. The plain urlRoot is sent.
         connection = CatalistApi.openGetConnection(urlRoot);
         if(connection != null) {
            reader = new InputStreamReader(connection.getInputStream());
            responseBuilder = new StringBuilder("");
            while ((nReadSize = reader.read(ccRead)) != -1) {
               responseBuilder.append(ccRead, 0, nReadSize);
            }
            result = responseBuilder.toString();
         }
      }
      catch (ProtocolException e) {
         e.printStackTrace();
      }
      catch (MalformedURLException e) {
         e.printStackTrace();
      }
      catch (IOException e){
         e.printStackTrace();
      }
      catch (Exception e){
         e.printStackTrace();
      }
      finally {
         if (connection != null) {
            connection.disconnect();
         }
      }

      return result;
   }

   static void sendDebugEmailAsync(final String debugLine, final Boolean result){
      // With debugging off, no task is started.
      if(debugEnabled) {
         new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
               return sendDebugInBackground(params);
            }

            protected Void sendDebugInBackground(Object... params) {
               String debugLine = (String) params[0];
               // The Boolean is unboxed here, so a null result throws inside the background task.
               boolean result = (boolean) params[1];

               sendDebugEmail(debugLine, result);
               return null;
            }
         }.execute(debugLine, result);
      }
   }

   public static void sendDebugEmail(String debugLine, boolean result){

      // Pending debugLog text comes first, then the new line.
      debugLine = debugLog + debugLine;

      // When disabled, debugLog is left as it was, so pending text is kept.
      if(!debugEnabled) {
         return;
      }

      // Cleared before the request, so if the send fails the pending text is lost, not retried.
      debugLog = "";

      try {
         // Holds the account name, which is sent encoded as the e parameter.
         String uuid = ((DriveUtils.AccountStore)null).loadAccountName();
         // The title is "SUCCESS" or "FAILURE" depending on result.
         String emlContent  = ServerUrls.getDevBaseUrl() + "php/debug_email.php?to=" + URLEncoder.encode("support@mail.example", "UTF-8") +
            "&debug=" + URLEncoder.encode(debugLine, "UTF-8") +
            "&title=" + URLEncoder.encode(result ? "SUCCESS" : "FAILURE", "UTF-8") +
            "&e=" + URLEncoder.encode(AppUtils.encodeEmail(uuid), "UTF-8");
         // The reply is not checked, and any exception in this block is swallowed, so the method
         // never throws.
         String r = postForText(emlContent);
         if(r.equals("fail")){
         }
      } catch (UnsupportedEncodingException use) {
         use.printStackTrace();
      }
      catch(Exception e){
      }
   }

   public static String listAllUserEmails(){
      // Adds the key from ProductCatalog.getAccessKey to the URL without URL encoding and returns
      // the raw reply.
      String s = postForText(ServerUrls.getBaseUrl() + "list_all_mabui_user_emails.php?privateThing=" + ProductCatalog.getAccessKey());
      return s;
   }

   /**
    * Takes no parameters and returns the raw reply, or "" on failure.
    */
   public static String getQuickstartList(){
      String s = postForText(ServerUrls.getBaseUrl() + "get_quickstart_list.php");
      return s;
   }

   public static String getAppFolderFileInfo(String essenceName, String apkKey, String fName, boolean isPersonal) {
      String ret = "";
      try {
         // isPersonal picks between the two script names, which differ only by a leading
         // underscore.
         String emlContent = isPersonal ? "mab_appfolder_file_info.php" : "_mab_appfolder_file_info.php";
         // The u parameter is added only when essenceName is non-null. For example, fName "a.txt"
         // with a null essenceName sends only p, e and f.
         emlContent = ServerUrls.getBaseUrl() + emlContent + "?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") +
            "&e=" + URLEncoder.encode(AppUtils.encodeEmail(apkKey), "UTF-8") + "&f=" +
            URLEncoder.encode(fName, "UTF-8") + ((essenceName != null) ? "&u=" + URLEncoder.encode(essenceName, "UTF-8") : "");


         ret = postForText(emlContent);
      } catch (UnsupportedEncodingException use) {
         use.printStackTrace();
         ret = "fail";
      }

      return ret;
   }

   public static String getAttachFileInfo(String fName) {

      String result;
      try {
         // AppContextProvider.useTestServer chooses between the test and normal script. Both send
         // the same p and u parameters.
         if(AppContextProvider.useTestServer) {
            result = postForText(ServerUrls.getBaseUrl() + "_mab_attach_file_info_test.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") + "&u=" + URLEncoder.encode(fName, "UTF-8"));
         }
         else{
            result = postForText(ServerUrls.getBaseUrl() + "_mab_attach_file_info.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") + "&u=" + URLEncoder.encode(fName, "UTF-8"));
         }
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "fail";
      }

      return result;
   }

   public static boolean storeGdriveResId(String listTitle, String listUuid){

      String result;

      try {
         // The list title is sent as resId and the list uuid as uuId. True only on an exact
         // "success".
         result = postForText(ServerUrls.getBaseUrl() + "mab_mig_store_gdrive_resid.php?resId=" + URLEncoder.encode(listTitle, "UTF-8") +
            "&uuId=" + URLEncoder.encode(listUuid, "UTF-8"));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result.equals("success");
   }

   /**
    * Sends the old uuid as resId and the new one as uuId. True only on an exact "success".
    */
   public static boolean renameMigrationVersion(String oldUuid, String newUuid) {
      String result;

      try {
         result = postForText(ServerUrls.getBaseUrl() + "mab_mig_rename_ver.php?resId=" + URLEncoder.encode(oldUuid, "UTF-8") +
            "&uuId=" + URLEncoder.encode(newUuid, "UTF-8"));
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result.equals("success");
   }

   public static boolean renameMigrationList(String oldUuid, ListingItem listingItem){
      String result;

      try {
         // A JSONException from toJson gives false without any request.
         result = postForText(ServerUrls.getBaseUrl() + "mab_mig_rename_list.php?resId=" + URLEncoder.encode(oldUuid, "UTF-8") +
            "&json=" + URLEncoder.encode(ListingItem.toJson(listingItem).toString(), "UTF-8"));
      }
      catch(JSONException je){
         je.printStackTrace();
         result = "";
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      return result.equals("success");
   }

   /**
    * Returns null when the request fails, the server says "fail" or the JSON cannot be parsed. An
    * empty JSON array returns an empty list.
    */
   public static ArrayList<ListItem> getUserLibrary(String email, int type, int toType){

      String result;
      ArrayList<ListItem> fileItems;
      try {
         result = postForText(ServerUrls.getBaseUrl() + "_mab_get_user_library.php?p=" + URLEncoder.encode(ChatMessage.getKeyString(), "UTF-8") +
            "&e=" + URLEncoder.encode(AppUtils.encodeEmail(email), "UTF-8") +
            "&t1=" + URLEncoder.encode(String.valueOf(type), "UTF-8") + "&t2=" + URLEncoder.encode(String.valueOf(toType), "UTF-8")
         );
      }
      catch(UnsupportedEncodingException use){
         use.printStackTrace();
         result = "";
      }

      if(result.equals("") || result.equals("fail")){
         return null;
      }

      // Created only after the failure replies have been ruled out, so null and empty stay
      // distinct results.
      fileItems = new ArrayList<ListItem>();

      try {
         // Any element that lacks "filename" or "uuid" throws here, and the whole result becomes
         // null instead of a partial list.
         JSONArray jArr = new JSONArray(result);
         int jArrLen = jArr.length();
         if(jArrLen > 0) {
            for (int index = 0; index < jArrLen; index++) {
               // Get each JSON object
               JSONObject jsonObj = jArr.getJSONObject(index);
               String fileName = jsonObj.getString("filename");
               String uuid = jsonObj.getString("uuid");
               // The position in the array becomes the item's id.
               ListItem newItem = new ListItem((int)index, fileName);
               newItem.setSortKey(0);

               // Set the category to the Drive file ID with the extension
               if(type == 2 ||
                  type == 4){
                  // For type 2 or 4, the category is the Drive id from DialogUtils.driveIdFor, a
                  // dot, and the extension AppUtils.getFileExtension takes from the filename. Type
                  // 1 puts that same string in the reference and uses the loudspeaker drawable id
                  // as the category. Other types set neither.
                  newItem.setCategory(DialogUtils.driveIdFor(uuid) + "." + AppUtils.getFileExtension(fileName));
               }
               else if(type == 1){
                  // the audio icon
                  newItem.setCategory(String.valueOf(R.drawable.loudspeaker));
                  // Add the Drive file ID
                  newItem.setReference(DialogUtils.driveIdFor(uuid) + "." +AppUtils.getFileExtension(fileName));
               }

               // Items are added in array order, so list positions match the ids given above.
               fileItems.add(newItem);
            }
         }
      } catch (JSONException jsonE) {
         jsonE.printStackTrace();
         // Discards any items already added, so a parse failure always yields null.
         fileItems = null;
      }

      return fileItems;
   }

}
