package uk.co.tellefen.listengine;

/**
 * How attachments are stored and picked. The app targets scoped storage: attachments live in the
 * app's own files folder, so no storage permission is asked for, and picked files are read
 * through their content URIs rather than by path.
 */
public class MMManageAttachments {

    /** Pick files with MabFilePickerDialogNew rather than MabFilePickerDialog. */
    public static final boolean useNewFilePicker = true;

    /** Keep attachments and recordings in the app's files folder, not on shared storage. */
    public static final boolean useInternalStorage = true;

    /** Skip adding saved drawings to the media store (the gallery). */
    public static final boolean skipMediaStore = false;

    /** Go on without asking for the storage permission. */
    public static final boolean skipStoragePermission = true;

    /** Read imported files by their path instead of through the content resolver. */
    public static final boolean useStorageDirectly = false;

    /** Whether writing to shared storage needs the storage permission. */
    public static final boolean storagePermissionRequired = false;

    /** Shared storage is scoped: files are shared through content URIs. */
    public static final boolean useScopedStorage = true;
}
