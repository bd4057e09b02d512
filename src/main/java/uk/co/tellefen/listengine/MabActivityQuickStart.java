/*
 * Fills in the install screen's hooks for making an app from a template: a default show type, a
 * filter that keeps only templates, a template-copy rule and a title.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

/**
 * Creates a new app from a template: the template catalogue narrowed to the template "EX_TUUID"
 * when one is given, installed with the title, description and icon passed in.
 */
public class MabActivityQuickStart extends MabActivityInstallMabex {

    @Override
    int getDefaultShowType() {
        return 3;
    }

    /** A template is a listing of share type 1, as the main screen treats an app of that type. */
    @Override
    boolean matchesFilter(ListingItem listing) {
        String templateUuid = getIntent().getStringExtra("EX_TUUID");
        // With no EX_TUUID every listing of state 1 passes; with one, only the template of that
        // uuid passes.
        return listing.getState() == 1 && (templateUuid == null || templateUuid.equals(listing.getUuid()));
    }

    /** The title, description and icon come with the intent (EXTR_SA_NPN, EX_MADESC, EX_ICNAME), so a pick copies the template with them. */
    @Override
    boolean isTemplateCopyPending() {
        // An intent carrying a new name always copies; otherwise the parent decides.
        return getIntent().getStringExtra("EXTR_SA_NPN") != null || super.isTemplateCopyPending();
    }

    @Override
    int getTitleResource() {
        return R.string.menu_create_new_mabex;
    }
}
