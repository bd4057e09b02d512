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

    @Override
    boolean matchesFilter(ListingItem listing) {
        String templateUuid = getIntent().getStringExtra("EX_TUUID");
        return templateUuid == null || templateUuid.equals(listing.getUuid());
    }

    @Override
    int getTitleResource() {
        return R.string.menu_create_new_mabex;
    }
}
