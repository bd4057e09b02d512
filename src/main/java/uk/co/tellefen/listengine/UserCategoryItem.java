/*
 * Wide category grid for user pages with 4 portrait and 6 landscape columns; its page and
 * aggregator layouts switch on isPlayableItemsMode. The edit button looks for the screen whose
 * title is the current user's username. It opens that screen if found, or creates a new one when
 * no title matches.
 */
package uk.co.tellefen.listengine;

import android.view.View;
import android.widget.Button;

import com.catalistapp.mab.R;

public class UserCategoryItem extends CategoryGridItemWide {

	@Override
	int getPortraitColumns() {
		return 4;
	}

	@Override
	int getLandscapeColumns() {
		return 6;
	}

	@Override
	int getLayoutId(Integer id) {

		return isPlayableItemsMode() ?	R.layout.mab_user_category_page_wrap : R.layout.mab_user_category_page;
	}

	Button editButton;

	@Override
	int getAggregateHeight() {
		
		if (isPlayableItemsMode()) {
			return R.layout.mab_module_agg_gal_user_page_wrap_height;
		}
		return 0;
	}

	@Override
	public void bindViews() {

		super.bindViews();

		// Bound after super.bindViews(); bindListeners relies on editButton being set here.
		editButton = (Button) findView(R.id.btn_edit_user_page);
	}

	@Override
	public void bindListeners() {

		super.bindListeners();

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// idx goes up before each title check, so on a match it holds that screen's index;
				// for example, a match on the third screen leaves idx at 2.
				int idx = -1;

				boolean found = false;
				for (MabScreen screen : screens) {
					idx++;
					if (screen.getTitle().equals(AppContextProvider.getInstance().getCurrentUser().getUsername())) {
						found = true;
						break;
					}
				}
				// now edit
				if (found) {
					// A grid layout opens the screen through specialPage and openScreenAt, a row
					// layout through activeModuleIndex and openScreenById; the inherited
					// usesGridLayout returns true.
					if (usesGridLayout()) {
						specialPage = idx;
						openScreenAt(idx, screens.get(idx).getScreenId(), true);
					}
					else {
						activeModuleIndex = idx;
						openScreenById(screens.get(idx).getScreenId(), idx, false, -1L, true);
					}
				}
				else {
					// create user page
					createNewScreen();
				}
			}
		});
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell_user_category;
	}

	@Override
	public boolean usesDriveLayout() {
		return true;
	}

}
