package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends ListItemBase
{
	private FlowTextView articleView;
	/** The text appearance style of the article (0 for none). */
	int textStyleRes = 0;
	/** The font that the article is shown in ("" for the default). */
	String fontPath = "";
	
	@Override
	void bindView(View view, Context context, final int position)
	{
		ArrayList<ListItem3> flowItems = new ArrayList<ListItem3>();
		super.bindView(view, context, position);		
		articleView = (FlowTextView)view.findViewById(R.id.ftv_mab_module_pager);		
		// The description is set before the flow layout is populated, so the author line is laid
		// out around existing text.
		articleView.setText(items.get(position).getFormattedDescription());
		// The page's title is the text written for the item; its body, where the item has no
		// description, the module's article text (property 43) with its inserts (108 to 115), as
		// the preview shows them.
		((TextView) view.findViewById(R.id.tv_mab_module_pager_title)).setText(AppUtils.trimText(items.get(position).getFormattedName()));
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		if (items.get(position).getDescription() == null) {
			articleView.setText(AppUtils.trimText(Html.fromHtml(db.getPropertyText(moduleId, Integer.valueOf(40), 43, 0))));
		}
		
		String author = items.get(position).getCategory().toString();
		// Adds a single flow item carrying the category text as the author line; "#00000000" is
		// fully transparent.
		flowItems.add(new ListItem3(1, 8, 0, 0, 1, 0, 0, author, 2, 7, 7, "", 0, "#00000000", null)); 
		for (int propertyId = 108; propertyId <= 115; propertyId++) {
			String json = db.getPropertyText(moduleId, Integer.valueOf(40), propertyId, 0);
			if (json != null && !json.equals("")) {
				try {
					flowItems.add(ListItem3.fromJson(new JSONObject(json)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		db.closeDatabase();
		ListItem3.populateLayout(articleView, flowItems, this, miniAppId, "", fontSize, true, null);
				
		LinkClickListener listener = new LinkClickListener()
		{			
			@Override
			public void onLinkClick(String url)
			{
				// From Jelly Bean on, only the scheme is lowercased; older versions lowercase the
				// whole URL, path and query included.
				Uri uri =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 
							Uri.parse(url).normalizeScheme() : Uri.parse(url.toLowerCase());				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				openIntent(intent);	
			}
		};
		
		articleView.setOnLinkClickListener(listener);
		ItemTouchListener itl = articleView.getTouchListener();
		articleView.setOnTouchListener(itl);
		// Style is applied before the font, so the font call gets the last word on typeface and
		// size.
		AppUtils.applyTextStyle(articleView, 0, textStyleRes);
		AppUtils.applyTextStyle(articleView, miniAppId, fontPath, fontSize);
	}
	
	@Override
	public int getPageStyle()
	{
		return 1;
	}

	@Override
	boolean hasNotes()
	{
		return false;
	}
	
	@Override
	boolean hasTitle()
	{
		return true;
	}
	
	@Override
	boolean hasFooter()
	{
		return false;
	}
	
	@Override
	boolean hasUserName()
	{
		return true;
	}
	
	@Override
	int getLayoutId(Integer flags)
	{
		return R.layout.mab_module_pager_article;
	}

	/** An article page shows its text across the module, in either orientation. */
	@Override
	int getPortraitColumns()
	{
		return 1;
	}

	@Override
	int getLandscapeColumns()
	{
		return 1;
	}

	@Override
	public int getSortMode()
	{
		return 1;
	}
	
	@Override
	boolean getOffscreenPageLimit()
	{
		return true;
	}
}
