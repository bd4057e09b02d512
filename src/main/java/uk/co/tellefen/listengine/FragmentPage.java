/*
 * A page type with no views of its own: bindView does nothing and the layout id is 0. Each
 * position is instead shown by a ScreenAggregatorFragment built from the shared screen list,
 * aggregator id and font size, for at most five pages.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

public class FragmentPage extends ListItemBase
{
	@Override
	void bindView(View view, Context context, int position)
	{
	}
	
	@Override
	int getMaxPageCount()
	{
		return 5;
	}
	
	@Override
	public int getPageStyle()
	{
		return 2;
	}

	@Override
	boolean hasNotes()
	{
		return false;
	}

	@Override
	boolean hasFooter()
	{
		return true;
	}	

	@Override
	int getLayoutId(Integer flags)
	{
		return 0;
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public int getSortMode()
	{
		return 0;
	}
	
	@Override
	public Fragment createFragment(int position)
	{
		return new ScreenAggregatorFragment(position, screenList, aggregatorId, fontSize, true);
	}
}
