/*
 * After the base preparation succeeds, replaces the sections with a single section of count zero
 * and sets the section count to 1. It also hides the tab indicator, returns the same screen list
 * for every position and offset, and reads its category template from a string resource.
 */
package uk.co.tellefen.listengine;

import android.view.View;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryPage extends ListItemBase
{
	@Override
	String getCategoryTemplate() 
	{
		return getFragmentContext().getString(R.string.mab_new_category_template);
	}
	
	@Override
	void hideTabIndicator()
	{
		tabIndicator.setVisibility(View.GONE);
	}
		
	@Override
	List<MabScreen> getScreens(int position, int offset)
	{
		return screenList;
	}	
	
	@Override
	public boolean prepareContent()
	{
		if (super.prepareContent())
		{		
			Section section = Section.withCount(0);
			sections  = new ArrayList<Section>();
			sections.add(section);
			this.sectionCount = 1;
			return true;
		}
		return false;		
	}
	
	int getPlayableItems()
	{
		return 0;
	}
}
