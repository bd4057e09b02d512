/*
 * Turns media URIs into usable file references, and gathers every local media file the database
 * points at so that a fragment can be built for each. The four resolve methods share one pattern.
 * Each queries the content resolver for the MediaStore _data column, and only when that query
 * throws or gives no value does it check the URI itself as a file on disk. They differ in which
 * exceptions they absorb and which extra schemes they accept. buildAttachmentItems merges several
 * database queries into one list without duplicates, and attachItems turns that list into
 * LocalAttachFragment instances, then closes listDb. getTypeLabel supplies the localized type word
 * that starts each item's description.
 */
package uk.co.tellefen.listengine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for resolving media file paths from URIs and for collecting local attachments.
 */
public class AttachmentHelper {
    /**
     * Resolve a _data column path from the content provider for the given URI, with non-existent file
     * guards. Returns null when the column is missing, the file cannot be found on disk, or no
     * content can be read.
     */
    public static String resolveDataPath(Context context, Uri mNewMediaUri){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean contentException = false;
        String strTheFile = null;
        String [] proj = {MediaStore.Images.Media.DATA};
        try {
            // Any exception from the query, such as a provider rejecting the URI or the
            // projection, is swallowed and only recorded in contentException, so the file fallback
            // below still runs.
            cursor = contentResolver.query(mNewMediaUri, proj, null, null, null);
        } catch (Exception e) {
            // Probably no content
            contentException = true;
        }
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // _data column. Catching it here leaves strTheFile null, so the fallback still
                // gets a chance. An empty cursor also leaves it null, because moveToFirst returns
                // false.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    strTheFile = cursor.getString(column_index);
                }
            } catch (IllegalArgumentException e) {
                // ignore
                e.printStackTrace();
            }
        }
        // Fall back to a file URI that exists on disk
        URI uri = null;
        // The fallback runs only when the provider gave nothing. It re-parses the Android Uri as a
        // java.net.URI because File(URI) needs that type. A string that URI rejects leaves uri
        // null, and the method then returns null.
        if (contentException || strTheFile == null) {
            try {
                uri = new URI(mNewMediaUri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (uri != null && uri.getScheme() != null) {
                File f = null;
                if (uri.getScheme().equals("file")) {
                    try {
                        f = new File(uri);
                    } catch (IllegalArgumentException e) {
                        // ignore
                        e.printStackTrace();
                    }
                    if (f != null && f.exists()) {
                        strTheFile = mNewMediaUri.toString();
                    }
                }
            }
        }
        return strTheFile;
    }

    /**
     * Resolve a _data column path from the content provider for the given URI, falling back to a
     * file URI that exists on disk. Unlike resolveDataPath, a missing _data column is not caught.
     */
    public static String resolveDataPathUnguarded(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean contentException = false;
        String strTheFile = null;
        String [] proj = {MediaStore.Images.Media.DATA};
        try {
            cursor = contentResolver.query(uri, proj, null, null, null);
        } catch (Exception e) {
            // Probably no content
            contentException = true;
        }
        if (cursor != null) {
            // Unlike resolveDataPath, a missing _data column makes getColumnIndexOrThrow throw
            // IllegalArgumentException out of this method, so callers must expect it when the
            // provider lacks that column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                strTheFile = cursor.getString(column_index);
            }
        }
        URI myUri = null;
        if (contentException || strTheFile == null) {
            try {
                myUri = new URI(uri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (myUri != null && myUri.getScheme() != null) {
                File f = null;
                if (myUri.getScheme().equals("file")) {
                    try {
                        f = new File(myUri);
                    } catch (IllegalArgumentException e) {
                        // ignore
                        e.printStackTrace();
                    }
                    if (f != null && f.exists()) {
                        strTheFile = uri.toString();
                    }
                } else if (myUri.getScheme().equals("content")) {
                    // A content-scheme URI whose provider returned no _data value is still
                    // accepted and returned as its own string. The result may therefore be a
                    // content URI rather than a file path or a file URI.
                    strTheFile = uri.toString();
                }
            }
        }
        return strTheFile;
    }

    /**
     * Resolve a _data column path from the content provider for the given URI, with a fallback that
     * treats the URI as a file path on disk, or accepts it as a sound recording when no file URI can
     * be built from it. Returns null when neither path resolves.
     */
    public static String resolveFileOrRecording(Context context, Uri mNewMediaUri){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean contentException = false;
        String strTheFile = null;
        String [] proj = {MediaStore.Images.Media.DATA};

        try{
            cursor = contentResolver.query(mNewMediaUri, proj, null, null, null);
        } catch(Exception e){
            //probably no content
            contentException = true;
            e.printStackTrace();
        }
        if(cursor != null){
            // A provider without a _data column makes this throw IllegalArgumentException to the
            // caller; it is not caught here.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                strTheFile = cursor.getString(column_index);
            }
        }
        File f = null;
        if(contentException || strTheFile == null){
            try {
                f = new File(new URI("file:" + mNewMediaUri.toString()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            // An existing file returns the unprefixed URI string. The recording branch is taken
            // only when f stayed null, that is, when building the URI or the File threw; a File
            // that was built but does not exist never reaches it. There the string is accepted
            // when AppUtils.getFileExtension of it equals the app_sound_recording_file_extension
            // string resource.
            if(f != null && f.exists()){
                strTheFile = mNewMediaUri.toString();
            } else if(f == null && AppUtils.getFileExtension(mNewMediaUri.toString()).equals(context.getResources().getString(R.string.app_sound_recording_file_extension))){
                strTheFile = mNewMediaUri.toString();
            }
        }
        return strTheFile;
    }

    /**
     * Resolve a _data column path from the content provider for the given URI, falling back to a
     * direct file URI that exists on disk. Returns null if neither yields a path.
     */
    public static String resolveExistingFile(Context context, Uri mNewMediaUri){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean contentException = false;
        String strTheFile = null;
        String [] proj = {MediaStore.Images.Media.DATA};

        try{
            cursor = contentResolver.query(mNewMediaUri, proj, null, null, null);
        } catch(Exception e){
            //probably no content
            contentException = true;
            e.printStackTrace();
        }
        if(cursor != null){
            // As in resolveFileOrRecording, a provider without a _data column makes this throw
            // IllegalArgumentException to the caller.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                strTheFile = cursor.getString(column_index);
            }
        }
        File f = null;
        if(contentException || strTheFile == null){
            try {
                // The URI string is used as is, with no file: prefix, so only absolute file-scheme
                // URIs can succeed. A content URI or a bare path such as /storage/a.jpg makes
                // File(URI) throw IllegalArgumentException, which is caught and leaves the result
                // null.
                f = new File(new URI(mNewMediaUri.toString()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            if(f != null && f.exists()){
                strTheFile = mNewMediaUri.toString();
            }
        }
        return strTheFile;
    }

    /**
     * Build a list of attachment items (image, audio, video and property files) from a database.
     *
     * @param listDb The database to read attachments from.
     * @return A list without duplicates of SyncFileEntry entries describing each attachment.
     */
    public static List<ItemProperty> buildAttachmentItems(ListDatabase listDb) {
        // textStr is shared by every loop below, and each row overwrites it before its item is
        // added.
        String textStr = "";
        List<ItemProperty> localAttachments = new ArrayList<ItemProperty>();
        Cursor c;
        ListDatabase db = listDb;
        // Attached images
        c = db.queryListItemsByColumn("mmi_media_image_file");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Content-item rows use type 2 for image, 1 for audio and 3 for video, matching
            // getTypeLabel, with 0 as the third ItemProperty argument. The item name is the file
            // column's value, and the description is the type label, a line break, then the row's
            // mmi_title.
            textStr = getTypeLabel(2) + AppUtils.LINE_BREAK + "Content item title: " + c.getString(c.getColumnIndex("mmi_title"));
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mmi_media_image_file"))
                    , 2, 0, textStr));
            c.moveToNext();
        }
        // Attached sounds
        c = db.queryListItemsByColumn("mmi_media_audio_file");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            textStr = getTypeLabel(1) + AppUtils.LINE_BREAK + "Content item title: " + c.getString(c.getColumnIndex("mmi_title"));
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mmi_media_audio_file"))
                    , 1, 0, textStr));
            c.moveToNext();
        }
        // Attached videos
        c = db.queryListItemsByColumn("mmi_media_video_file");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            textStr = getTypeLabel(3) + AppUtils.LINE_BREAK + "Content item title: " + c.getString(c.getColumnIndex("mmi_title"));
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mmi_media_video_file"))
                    , 3, 0, textStr));
            c.moveToNext();
        }
        // Attached audio file module properties: these are a little different from the ones on the content items
        c = db.queryModulePropertiesByType(37);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Module-property rows describe themselves by module type name and module title
            // instead of an item title. The module type indexes R.array.mab_module_names and the
            // property type indexes mab_property_captions_fluid, so any failed lookup is caught
            // and printed. In that case textStr keeps the previous row's description and the item
            // is still added with it.
            try {
                long mab_module_id = c.getLong(c.getColumnIndex("mapp_module_property_module_id"));
                int module_property_type = c.getInt(c.getColumnIndex("mapp_module_property_type"));
                int module_type = db.getModuleType(mab_module_id);
                String module_title = db.getPropertyText(mab_module_id, module_type, 4, 0);
                String module_name = AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_module_names)[module_type];
                // An empty module title is shown as the mab_general_unset_title string inside the
                // parentheses.
                textStr = getTypeLabel(1) + AppUtils.LINE_BREAK + "Module type: "
                        + module_name + " (" + (module_title.equals("") ? AppContextProvider.getAppContext().getString(R.string.mab_general_unset_title) : module_title) + ")" + AppUtils.LINE_BREAK
                        + "Property: " + AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[module_property_type];
            } catch (Exception e){
                e.printStackTrace();
            }
            // Third argument 1 marks module-property rows. Screen rows use 2, app properties 3 and
            // module JSON text 4, so equal file names from different sources can differ as items.
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mapp_module_property_text"))
                    , 1, 1, textStr));
            c.moveToNext();
        }
        // Attached image file module properties: these are a little different from the ones on the content items
        c = db.queryModulePropertiesByType(10);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                long mab_module_id = c.getLong(c.getColumnIndex("mapp_module_property_module_id"));
                int module_property_type = c.getInt(c.getColumnIndex("mapp_module_property_type"));
                int module_type = db.getModuleType(mab_module_id);
                String module_title = db.getPropertyText(mab_module_id, module_type, 4, 0);
                String module_name = AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_module_names)[module_type];
                textStr = getTypeLabel(2) + AppUtils.LINE_BREAK + "Module type: "
                        + module_name + " (" + (module_title.equals("") ? AppContextProvider.getAppContext().getString(R.string.mab_general_unset_title) : module_title) + ")" + AppUtils.LINE_BREAK
                        + "Property: " + AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[module_property_type];
            } catch (Exception e){
                e.printStackTrace();
            }
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mapp_module_property_text"))
                    , 2, 1, textStr));
            c.moveToNext();
        }
        // Attached image file screen properties: these are a little different from the ones on the content items
        c = db.queryScreenPropertiesByType(10);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Only Resources.NotFoundException is caught here, so other failures, such as a
            // caption index outside the array, propagate out of buildAttachmentItems.
            try {
                int screen_property_type = c.getInt(c.getColumnIndex("mapp_screen_property_type"));
                int screen_id = c.getInt(c.getColumnIndex("mapp_screen_property_screen_id"));
                String screen_name = db.getScreen(screen_id).getTitle();
                textStr = getTypeLabel(2) + AppUtils.LINE_BREAK + "Screen name: "
                        + screen_name + AppUtils.LINE_BREAK + "Property: " + AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[screen_property_type];
            } catch (Resources.NotFoundException e){
                e.printStackTrace();
            }
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mapp_screen_property_text"))
                    , 2, 2, textStr));
            c.moveToNext();
        }
        // Attached image file app properties
        c = db.queryPropertiesByType(10);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int app_property_type = c.getInt(c.getColumnIndex("mapp_property_type"));
            try {
                // The app property type is read outside the try, and only the caption lookup is
                // guarded by NotFoundException.
                textStr = getTypeLabel(2) + AppUtils.LINE_BREAK + "Property: " + AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[app_property_type];
            } catch (Resources.NotFoundException e){
                e.printStackTrace();
            }
            localAttachments.add(new ItemProperty(c.getString(c.getColumnIndex("mapp_property_text"))
                    , 2, 3, textStr));
            c.moveToNext();
        }
        // Double check if modules properties are used as local resources
        c = db.queryModuleTextProperties();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Each module text property is parsed as JSON into a ListItem3. Text that is not a
            // JSON object throws JSONException, which skips the row without adding anything.
            String moduleJson = c.getString(c.getColumnIndex("mapp_module_property_text"));
            ListItem3 media = null;
            try {
                media = ListItem3.fromJson(new JSONObject(moduleJson));
                long mab_module_id = c.getLong(c.getColumnIndex("mapp_module_property_module_id"));
                int module_property_type = c.getInt(c.getColumnIndex("mapp_module_property_type"));
                int module_type = db.getModuleType(mab_module_id);
                String module_title = db.getPropertyText(mab_module_id, module_type, 4, 0);
                String module_name = AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_module_names)[module_type];
                textStr = getTypeLabel(2) + AppUtils.LINE_BREAK + "Module type: "
                        + module_name + " (" + (module_title.equals("") ? AppContextProvider.getAppContext().getString(R.string.mab_general_unset_title) : module_title) + ")" + AppUtils.LINE_BREAK
                        + "Property: " + AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_property_captions_fluid)[module_property_type];
                // Only media whose kind is 0 and whose content source DialogUtils.isDriveId does
                // not recognise are added, with the content source as the name and type 2.
                if(media.getKind() == 0 && !DialogUtils.isDriveId(media.getContentSource()))
                    localAttachments.add(new ItemProperty(media.getContentSource(), 2, 4, textStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        // Get rid of duplicated files from the array
        Set<ItemProperty> files = new HashSet<ItemProperty>();
        // Duplicates are removed through a HashSet, so equality is decided by ItemProperty's
        // equals and hashCode. The returned order follows the set's iteration, not the order of
        // the queries above.
        files.addAll(localAttachments);
        localAttachments.clear();
        localAttachments.addAll(files);

        return localAttachments;
    }

    /**
     * Build attachment items and create fragments for them in the given fragment manager container.
     *
     * @param childAppStates Fragment manager to add fragments to.
     * @param listDb Database used for reading attachments (and closed afterwards if provided).
     * @param localDb Database passed to each fragment, and read from when listDb is null.
     * @param stateOfPlayType Current app state-of-play type.
     * @param listener Callbacks listener for local attachment fragments.
     * @param mmResName Resource name passed to the local attachment fragments.
     */
    public static void attachItems(FragmentManager childAppStates, ListDatabase listDb, ListDatabase localDb, int stateOfPlayType, TitleListener listener, String mmResName) {
        // listDb takes precedence; when it is null the attachments are read from localDb instead.
        List<ItemProperty> localAttachments = buildAttachmentItems((listDb != null) ? listDb : localDb);

        // Create fragment for each unique item in the local attachments
        for (ItemProperty localAttachment : localAttachments){
            Log.d("AUDIOX", "Looping attachment items: localAttachment = " + localAttachment);

            // Each item gets its own fragment, added to ll_upload_local_frags_container with the
            // item name as its tag. Each is added in a separate transaction, which commit
            // schedules rather than runs at once.
            LocalAttachFragment localFrag = new LocalAttachFragment(localDb, mmResName);
            Bundle bundle = new Bundle();
            // The order field is overwritten with AppUtils.typeOfFile of the name. That value, not
            // the type set in buildAttachmentItems, is what the fragment receives as ARG_LAT.
            localAttachment.setOrder(AppUtils.typeOfFile(localAttachment.getName()));
            bundle.putString("ARG_LA_STR", localAttachment.getName());
            bundle.putInt("ARG_LAT", localAttachment.getOrder());
            bundle.putInt("ARG_LA_SH_TYP", stateOfPlayType);
            localFrag.setArguments(bundle);
            localFrag.setListener(listener);

            // Add fragment to top-level container
            childAppStates.beginTransaction().add(R.id.ll_upload_local_frags_container, localFrag, localAttachment.getName()).commit();
        }

        // Closing listDb here means the caller hands it over when passing it. localDb is never
        // closed in this method, because every fragment keeps a reference to it.
        if (listDb != null) {
            listDb.closeDatabase();
        }
    }

    /**
     * Translate a state-of-play type (1 audio, 2 image, 3 video) to a human readable label used when
     * describing attachments.
     */
    static String getTypeLabel(int type) {
        String result = "";
        Resources resources = AppContextProvider.getAppContext().getResources();
        // Any type other than 1, 2 or 3 yields an empty string, so the description then starts
        // with the line break.
        switch (type) {
            case 2:
                result = resources.getString(R.string.general_image);
                break;
            case 1:
                result = resources.getString(R.string.general_audio);
                break;
            case 3:
                result = resources.getString(R.string.general_video);
                break;
        }
        return result;
    }
}
