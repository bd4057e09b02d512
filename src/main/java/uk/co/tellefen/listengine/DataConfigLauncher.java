/*
 * Builds or starts the intents and the dialog that edit a data table's configuration, all keyed by
 * the mini app id under EX_MAID and most also passing the theme override. The two create methods
 * only return intents for the caller to start, while openFieldList starts its screen itself.
 * openNewField shows a ConfigFieldDialog in the activity's support fragment manager.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Opens the data configuration screens for a module's data table from the property editor. The
 * extras are the ones those screens read: the mini app ("EX_MAID"), the theme override
 * ("EX_LT_THM_OVRIDE") and the configuration they work on.
 */
public class DataConfigLauncher {

    /**
     * The list of data configurations, run as a dialog so that a configuration can be picked or
     * added for the module.
     */
    public static Intent createConfigIntent(Context context, long miniAppId, long configId, String moduleName, int theme) {
        Intent intent = new Intent(context, ConfigurationsScreen.class);
        intent.putExtra("EX_MAID", miniAppId);
        // Unlike the table editor's RUNNINGASDIALOG, this screen's dialog flag goes under
        // RUNASDIALOG.
        intent.putExtra("RUNASDIALOG", true);
        intent.putExtra("EX_LT_THM_OVRIDE", theme);
        return intent;
    }

    /**
     * The editor of a data table's title and ordering.
     */
    public static Intent createTableEditIntent(MabDriveRootSherlockActivity activity, long miniAppId, long tableId, int ordering, String tableName, int theme) {
        Intent intent = new Intent(activity, EditConfigTitle.class);
        intent.putExtra("EX_MAID", miniAppId);
        // ROWID, like CONFIGID below, is sent as an int extra narrowed from the long table id.
        intent.putExtra("ROWID", (int) tableId);
        intent.putExtra("TITLE", tableName);
        intent.putExtra("ORDERING", ordering);
        intent.putExtra("RUNNINGASDIALOG", true);
        intent.putExtra("EX_LT_THM_OVRIDE", theme);
        return intent;
    }

    /**
     * Shows the fields of a data table.
     */
    public static void openFieldList(Context context, long miniAppId, long tableId, long moduleId, int theme) {
        Intent intent = new Intent(context, ConfigFieldsScreen.class);
        intent.putExtra("CONFIGID", (int) tableId);
        intent.putExtra("EX_MAID", miniAppId);
        intent.putExtra("EX_LT_THM_OVRIDE", theme);
        context.startActivity(intent);
    }

    /**
     * Shows the new field dialog for a data table from a module's properties. lastRank is the
     * sequence number of the table's last field, so the new field goes after it. The module's tag
     * names its properties dialog, which shows nothing that a new field changes, so no fragment is
     * told when the field is saved.
     */
    public static void openNewField(FragmentActivity activity, long miniAppId, long tableId, long moduleId, int lastRank) {
        // The String cast routes this call to the other overload, with a null tag stored under
        // ARG_P_M_T.
        openNewField(activity, miniAppId, tableId, (String) null, lastRank);
    }

    /**
     * Shows the new field dialog for a data table; the fragment of the tag (a
     * ConfigFieldDialog.FieldSavedListener, such as the table's field list) is told when the
     * field is saved.
     */
    public static void openNewField(FragmentActivity activity, long miniAppId, long tableId, String listenerTag, int lastRank) {
        ConfigFieldDialog dialog = new ConfigFieldDialog((int) tableId, miniAppId);
        Bundle args = new Bundle();
        args.putString("ARG_P_M_T", listenerTag);
        // The new field's sequence number is one past the last; for example, lastRank 4 gives
        // ARG_F_S_N 5.
        args.putInt("ARG_F_S_N", lastRank + 1);
        dialog.setArguments(args);
        // Shown under the tag NEWFIELD; the dialog gets the table and mini app ids through its
        // constructor and everything else through the arguments.
        dialog.show(activity.getSupportFragmentManager(), "NEWFIELD");
    }
}
