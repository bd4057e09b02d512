/*
 * A confirmation dialog about the product named by the "PID" argument: the title is that product's
 * title. The message names the mini app found in the local database file for uuid, followed by one
 * of two fixed texts.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.Cursor;

import com.catalistapp.mab.R;

public class MiniAppInfoDialog extends ConfirmDialogBase {

    public MiniAppInfoDialog(
            String message,
            String mtitle,
            ConfirmListener listener,
            int requestCode,
            long item,
            boolean autoRefresh) {
        super(message, mtitle, listener, requestCode, item, autoRefresh);
    }

    @Override
    String onRefresh2() {
        return uuid;
    }

    @Override
    String getDialogTitle() {
        return ProductCatalog.getProductTitle(getActivity(), ProductCatalog.productIndex(getArguments().getString("PID")));
    }

    @Override
    String getMessage2() {

        boolean cloudSync = AppContextProvider.getInstance().isCloudSyncEnabled();
        // The second text is used only when cloud sync is on and uuid differs from the current
        // user's id.
        boolean miniAppSync = cloudSync && !AppContextProvider.getInstance().getCurrentUserId().equals(uuid);

        String applicationName = "";
        ListDatabase dbLocal = new ListDatabase(getActivity());
        String tempMAName = AppUtils.mabexFileName((Context) getActivity(), uuid);
        AppUtils.openDatabase(dbLocal, tempMAName, null);
        Cursor cApplications = dbLocal.getAllMiniApps();
        // Only the first mini app row is read; with no rows, the message is just the fixed text.
        if (cApplications.moveToFirst()) {

            long miniAppID = cApplications.getLong(cApplications.getColumnIndex("_id"));
            applicationName = getString(R.string.mab_general_mini_app_name) + ": " + dbLocal.getPropertyText(miniAppID, Integer.valueOf(0), 4, 1) + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK;
        }
        cApplications.close();
        dbLocal.closeDatabase();

        return applicationName + getString(miniAppSync ? R.string.mab_bds_pend_purch_2 : R.string.mab_bds_pend_purch_1);
    }
}
