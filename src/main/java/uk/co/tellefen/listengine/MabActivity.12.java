package uk.co.tellefen.listengine;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.catalistapp.mab.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MabActivity extends BaseActivity implements
		View.OnClickListener, DrawerPanel.OnDrawerItemListener, LayoutPanel.OnLayoutChangeListener,
		ModuleLoadHost.OnModuleSelectListener, ConfirmDialog.ConfirmDialogListener, ResultDialog.OnDialogResultListener,
		FilterDialog.OnFilterListener, ScreenEventListener,
		DialogResultListener, ModuleData, ModuleChangeListener, ExpandableHost.OnSyncListener, ExpandableHost.OnSyncCompleteListener {

	public long lastId;
	public long backScreenId;
	public long fragmentId;
	private MenuItem menuItem;	
	private ExpandableListView drawerList;
	long[] selectedIds = new long[] {};
	boolean changed;
    private List<MabScreen> screens;
    private LinearLayout panelLayout;

	private boolean loadInBackground = false;
	private boolean designMode = false;
	private boolean busy = false;
    protected int screenId;
    protected boolean isPublished = false;
    protected boolean designMode2 =  false;
    protected boolean editable2 = false;
    private String currentTitle;
    private int activeModuleType;
    private int activeModuleId = -1;
    private boolean[] pageLoaded = { false, false, false, false, false, false,
		false, false, false };
	private ImageButton fabButton;	
	private Bundle savedState;
	private void initPanelLayout()
	{
		
	}

	private void resetState() {
		
	}
	private int designPropertiesViewId(int inPosn) {
		int viewId = 0;
		if (inPosn == 1) {
			viewId = R.id.ll_ma_design_properties_posn_1;
		} else if (inPosn == 2) {
			viewId = R.id.ll_ma_design_properties_posn_2;
		} else if (inPosn == 3) {
			viewId = R.id.ll_ma_design_properties_posn_3;
		} else if (inPosn == 4) {
			viewId = R.id.ll_ma_design_properties_posn_4;
		} else if (inPosn == 5) {
			viewId = R.id.ll_ma_design_properties_posn_5;
		} else if (inPosn == 6) {
			viewId = R.id.ll_ma_design_properties_posn_6;
		} else if (inPosn == 7) {
			viewId = R.id.ll_ma_design_properties_posn_7;
		} else if (inPosn == 8) {
			viewId = R.id.ll_ma_design_properties_posn_8;
		} else if (inPosn == 9) {
			viewId = R.id.ll_ma_design_properties_posn_9;
		}
		return viewId;
	}
	private void resetSlot(int inPosn, int inFirst) 
	{
		
	}
	private int positionViewId(int inPosn) 
	{
		int viewId = 0;
		switch (inPosn) {
		case 1:
			viewId = R.id.ll_ma_position_1;
			break;
		case 2:
			viewId = R.id.ll_ma_position_2;
			break;
		case 3:
			viewId = R.id.ll_ma_position_3;
			break;
		case 4:
			viewId = R.id.ll_ma_position_4;
			break;
		case 5:
			viewId = R.id.ll_ma_position_5;
			break;
		case 6:
			viewId = R.id.ll_ma_position_6;
			break;
		case 7:
			viewId = R.id.ll_ma_position_7;
			break;
		case 8:
			viewId = R.id.ll_ma_position_8;
			break;
		case 9:
			viewId = R.id.ll_ma_position_9;
			break;
		}
		return viewId;
	}
	private class ScreenListLoadTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
		private ArrayList<ArrayList<DrawerItem>> groups = new ArrayList<ArrayList<DrawerItem>>();

		public ScreenListLoadTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			trackAsyncTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = true;
			if (!isCancelled()) {
				try {
					loadSharedMaps();						
				} catch (Exception e) {
					return false;
				}
			    ListDatabase dbHelper = new ListDatabase(MabActivity.this);
			    AppUtils.prepareDatabase(dbHelper, null, null);
			    Cursor cursor = dbHelper.queryScreensWithProperties(Integer.valueOf((int) MabActivity.this.appId), false);
			    if (cursor.moveToFirst()) {
			    	for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
			    		Integer isPublicApp = cursor.getInt(cursor.getColumnIndex("mapp_screen_property_boolean"));
			    		boolean accessAllowed = true;
			    		if (dbHelper.getPropertyBoolean(cursor.getInt(cursor.getColumnIndex("")), null, 168, 2) &&
			    				!MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0)) accessAllowed = false; 
			    		// Screens are listed in design mode, or when access is allowed and the screen property is set
			    		if (designMode2 || (accessAllowed && (isPublicApp.equals(null) || isPublicApp.equals(new Integer(1))))) {
			    			if (!isCancelled()) {
					    		String imgFile = dbHelper.getScreenTextProperty(cursor.getInt(cursor.getColumnIndex("")));					    		
					    		int imgId = getResources().getIdentifier(imgFile, "drawable", getPackageName());
					    		ArrayList<DrawerItem> children = new ArrayList<DrawerItem>();
					    		if (screens != null) {
					    			Iterator<MabScreen> it = screens.iterator();
					    			while (it.hasNext()) {
					    				MabScreen screen = it.next();
					    				if (designMode2 || screen.isVisible()) {
						    				if (screen.getParentScreenId() == cursor.getInt(cursor.getColumnIndex(""))) {
						    		    		String childImgFile = dbHelper.getScreenTextProperty(Integer.valueOf((int) screen.getId()));
						    		    		int childImgId = getResources().getIdentifier(childImgFile, "drawable", getPackageName());
						    					children.add(new DrawerItem((int) screen.getId(),  
						    							screen.getTitle(), screen.getLayoutScreen(), 
						    							childImgId, true, true, null, 
						    						null, (int) screen.getParentScreenId()));				    		    				
						    				}
					    				}
					    			}
					    		}
					    		items.add(new DrawerItem(cursor.getInt(cursor.getColumnIndex("")), 
					    				cursor.getString(cursor.getColumnIndex("mapp_screen_title")),
			    						cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen")), imgId,
					    						false, false, null, null, -1));
					    		groups.add(children);
			    			}
			    		} 
			    	} 
			    } else success = false;
				cursor.close();
				dbHelper.closeDatabase();					
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (!isCancelled()) {
				if (success) {
					DrawerListAdapter listAdapter = new DrawerListAdapter(items, groups);
					drawerList.setAdapter(listAdapter);					
					listAdapter.notifyDataSetChanged();
					drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							onDrawerItemClick(parent, v, groupPosition, id, false);
							return true;
						}
					});
					drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition,  long id) {
							int count = parent.getAdapter().getCount();
							boolean published = false;
							for(int pos = 0; pos < count; pos++)
								{
									DrawerItem item = (DrawerItem) parent.getAdapter().getItem(pos);
									if (item.id == id) {
										 published = item.isHidden() && item.index == screenId;
										 break;
									}
								}
							onDrawerItemClick(parent, v, groupPosition, id, (!hasOptionsMenu && published));
							return true;
						}
					});
					if (actionBar != null ) actionBar.a(buildTitle());
					hasOptionsMenu = false;
					int idx = 0;
					Iterator<ArrayList<DrawerItem>> it = groups.iterator();
					while (it.hasNext()) {
						Iterator<DrawerItem> itt = it.next().iterator();
						while (itt.hasNext()) {
							DrawerItem theItem = itt.next();
							if (theItem.key == null && theItem.id == screenId) {
						    	hasOptionsMenu = true;
						    	break;
							}
						}
						if (hasOptionsMenu) break;
						idx++;
					}
					if (hasOptionsMenu) drawerList.expandGroup(idx);
				}
			}
			untrackAsyncTask(this);
		}

		void loadSharedMaps() {
			if (hasSharedStorage()) {
		       String baseDir =  AppUtils.getStorageDir((Context) MabActivity.this);
				ArrayList<String> files = AppUtils.listFilesWithExtension(baseDir, "", 
						MabActivity.this.getResources().getString(R.string.mab_extracted_database_file_extension), false, false);
				ArrayList<QueryResult> optionList = new ArrayList<QueryResult>();
				Iterator<String> it = files.iterator();
		    	while (it.hasNext()) {
		    		String fileFull = it.next();
				    ListDatabase dbHelper = new ListDatabase(MabActivity.this);
				    AppUtils.prepareDatabase(dbHelper, fileFull, true);
				    Cursor cursor = dbHelper.getMiniAppDetails(true, -1);
				    if (cursor.moveToFirst()) {
				    	if (AppUtils.isShareableType(cursor.getInt(cursor.getColumnIndex("mapp_share_type")))) {
				    		optionList.add(new QueryResult(dbHelper, cursor, fileFull));
				    	} //if shareable type	    	   
				    }
				} // for all database defs in the directory
		    	ArrayList<DrawerItem> grandChildren = new ArrayList<DrawerItem>();
		    	Iterator<QueryResult> itt = optionList.iterator();  
		    	while (itt.hasNext()) {
		    		QueryResult item = itt.next();
		    		long myAppId = item.getCursor().getLong(item.getCursor().getColumnIndex("mapp_screen_mapp_id"));
		            String theUuid = item.database.getMiniAppUuid(myAppId);
		    		if (item.getCursor().moveToFirst() && !theUuid.equals(AppContextProvider.getInstance().getCurrentUserId())) {
			    		String imgFile = item.database.getPropertyText(myAppId, null, 50, 1);
			    		int imgId = getResources().getIdentifier(imgFile, "drawable", getPackageName());
			    		String heading = item.database.getPropertyText(myAppId, null, 4, 1);
			    		String role = item.database.getPropertyText(myAppId, null, 192, 1);
	               		grandChildren.add(new DrawerItem(item.getCursor().getInt(item.getCursor().getColumnIndex("")), 
	    					heading, item.getCursor().getString(item.getCursor().getColumnIndex("mapp_screen_layout_screen")), 
	    					imgId, true, true, theUuid, role, -1));
		    		}
		    		item.getDatabase().closeDatabase();
		    		item.getCursor().close();	    		
		    	}
		    	if (grandChildren.size() > 0) {
		    		items.add(new DrawerItem(0,getResources().getString(R.string.mab_switch_shared), null, 0, false, false, "MABEXS", null, -1));
		    		groups.add(grandChildren);
		    	}
			}
		}
	} //end of ScreenListLoadTask




	private class ModuleLoadTask extends AsyncTask<Void, Void, Boolean> {
		int screenPosition;
		int position;
		long requestedId = -1;
		long mapId = -1;
		int moduleType = -99999;
		String mapIdText = "";
		Fragment fragment;
		private boolean noUserEdit;

		boolean fromCurrent;
		ListDatabase dbHelper;
		boolean forceLoad;

		public ModuleLoadTask(ModuleData parent, int inSlot, int inPosn,
				boolean inForce, long reqModuleId, boolean inCurrent,
				boolean inUserInputActive) {
			super();
			if (!isCancelled()) {
				screenPosition = inSlot;
				position = inPosn;
				requestedId = reqModuleId;
				fromCurrent = inCurrent;
			    this.noUserEdit =inUserInputActive;
			    dbHelper = new ListDatabase(MabActivity.this);
			    forceLoad =inForce;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.prepareDatabase(dbHelper, null, null);
			trackAsyncTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
		    if (!isCancelled()) {
				boolean failed = false;
				if (requestedId != -1)
					mapId = requestedId;
				else if (fromCurrent)
					mapId = activeModuleId;
				else
					mapId = dbHelper
							.getModuleIdAt(screenId, screenPosition);
				if (mapId != -1) {
					// -2 and -3 mark a module that is not yet saved
					if (mapId == -2L
							|| mapId == -3L)
						moduleType = activeModuleType;
					else
						moduleType = dbHelper
								.getModuleType(mapId);
					setSlot(screenPosition - 1, mapId, moduleType);
					mapIdText = ((Long) mapId).toString();
					boolean wrapHeightSaved = false;
					wrapHeightSaved = (getSlotLayout(screenPosition).getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT);
					if (wrapHeightSaved)
						forceLoad = true;
					if (forceLoad || l().a(mapIdText) == null) {
						if (moduleType != -99999) {
							if (AppUtils.isSingleSlotType(moduleType)) selectedIds[screenPosition - 1] = mapId;
							Bundle args = new Bundle();
							args.putLong("ARG_F_I_ID",
									fragmentId);
							args.putInt("ARG_M_T",
									moduleType);
							args.putLong("ARG_M_ID", mapId);
							args.putLong("ARG_A_ID", appId);
							args.putLong("ARG_S_ID", screenId);
							args.putBoolean("ARG_I_S_M",
									false);
							args.putBoolean("ARG_I_I_O_O_M",
									changed);
							args.putInt("ARG_T_T",
									displayMode);
							args.putLong("ARG_N_S_I_ID", lastId);
							args.putLong("ARG_B_S_ID", backScreenId);
							args.putBoolean("ARG_S_I_V", busy);
							args.putBoolean("ARG_H_K",
									fromCurrent);
							args.putBoolean("ARG_NO_U_EDIT",
									noUserEdit);
							args.putBoolean("ARG_W_H",
									wrapHeightSaved);
							if (mapId == -2L || mapId == -3L) 
								args.putBundle("ARG_I_P", savedState);

							fragment = AppUtils
									.createModuleFragment(
											moduleType, true, false);
							if (fragment == null)
								failed = true;
							else {
								fragment.g(args);

							}
						} else
							failed = true;
					}
				}
				return !failed;
		    } else return false;
		}

		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {	
				super.onPostExecute(result);
				if (!result)
					DialogUtils
							.showLongToast(
									AppContextProvider.getAppContext(),
									"Sorry - error loading module type "
											+ moduleType);
				else {
					if (mapId != -1) {
						showSlot(screenPosition, position);
						if (fragment != null && !MabActivity.this.isFinishing()) { 
							try {
                               if (moduleType != 63 || !pageLoaded[screenPosition - 1]) {
								androidx.fragment.app.l trans = l()
										.a();
								trans.a(R.anim.fade_in_slow,
										R.anim.fade_out_slow);
								trans.b(position,
										fragment, mapIdText)
										.c();
                               }
							} catch (IllegalStateException e) {
             					Log.e("MabActivity",
									"Fragment trasaction error - probably called after save instance state");
								
							}
						}
					} else
						hideSlot(screenPosition, position);
				}
				if (dbHelper != null)
					dbHelper.closeDatabase();
			}
			untrackAsyncTask(this);
			onSlotChanged(screenPosition, moduleType, requestedId == -1);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dbHelper != null)
				dbHelper.closeDatabase();
			
			untrackAsyncTask(this);
			onSlotChanged(screenPosition, moduleType, requestedId == -1);
		}

	} //end of ModuleLoadTask


	static class DrawerItem {
		int id;
		String title = "";
		String subtitle = "";
		int count = 0;
		private boolean expanded = false;
		private boolean enabled = false;
		String key = null;
		String extra;
		int index;

		public DrawerItem(int id, String title, String subtitle, int count, boolean hidden, boolean enabled, String key, String extra, int index) {
			super();
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.count = count;
			this.expanded = hidden;
			this.enabled = enabled;
			this.key = key;
			this.extra = extra;
			this.index = index;
		}

		public boolean isHidden() {
			return expanded;
		}

	}

	public class DrawerListAdapter extends BaseExpandableListAdapter {

		private ArrayList<DrawerItem> headerItems;
		private ArrayList<ArrayList<DrawerItem>> childGroups;
		private LayoutInflater inflater;
		int collapseIconId = 0;
		int expandIconId = 0;
		int selectedColorId = 0;
		private ArrayList<DrawerItem> sharedItems;
		
		public DrawerListAdapter(ArrayList<DrawerItem> items,
				ArrayList<ArrayList<DrawerItem>> groups) {
			super();
			this.headerItems = items;
			this.childGroups = groups;
			TypedArray a = getTheme()
					.obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon, R.attr.Clst_list_expand_icon, R.attr.Mab_nav_panel_selected_color});
					collapseIconId = a.getResourceId(0,0);
					expandIconId = a.getResourceId(1, 0);
					selectedColorId = a.getResourceId(2, 0);
					a.recycle();
			inflater = (LayoutInflater) MabActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return childGroups.get(groupPosition).get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childGroups.get(groupPosition).get(childPosition).id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			sharedItems = childGroups.get(groupPosition);
			DrawerItem item = sharedItems.get(childPosition);
			return bindDrawerItem(R.layout.mab_drawer_list_item, inflater, item, groupPosition, convertView, parent, selectedColorId);

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupPosition < childGroups.size() ? childGroups.get(groupPosition).size(): 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return headerItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return headerItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return headerItems.get(groupPosition).id;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded,
					View view, final ViewGroup parent) {
					final DrawerItem item = (DrawerItem) headerItems.get(groupPosition);

					view = bindDrawerItem(R.layout.mab_drawer_expandable_list_item, inflater, item, groupPosition, view, parent, selectedColorId);

					ImageView arrow = (ImageView) view.findViewById(R.id.left_menu_list_header_arrow);
					arrow.setFocusable(false);
					if (getChildrenCount(groupPosition) > 0)	{
							arrow.setVisibility(View.VISIBLE);
							if (isExpanded){
								arrow.setImageResource(collapseIconId);
							}else{
								arrow.setImageResource(expandIconId);
							}
							arrow.setOnClickListener(new View.OnClickListener() {							
								@Override
								public void onClick(View v) {
									if (isExpanded) {
										((ExpandableListView) parent).collapseGroup(groupPosition);
									} else {
										((ExpandableListView) parent).expandGroup(groupPosition, true);
									}	
								}
							});


					} else arrow.setVisibility(View.GONE);
					return view;
				}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}



/**
 * 
 * Class LayoutFragment
 *
 * Fragment that inflates the layout given by its layout id argument
 *
 */
public static class LayoutFragment extends androidx.fragment.app.Fragment {
	
	public  static final LayoutFragment newInstance(int layoutId) {
		LayoutFragment f = new LayoutFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("EXTRA_LAYOUT_ID", layoutId);
		f.g(bundle);
	    return f;
	}

	 int getLayoutId() {
		 return n().getInt("EXTRA_LAYOUT_ID");
	 }
	 
	 @Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       return MabActivity.inflateLayout(((MabActivity) s()), getLayoutId(), inflater, container);				
	 }
}

class LayoutPagerAdapter extends androidx.fragment.app.k{

private List<Fragment> fragments;


public LayoutPagerAdapter(androidx.fragment.app.g fm, 
                  List<Fragment> fragments) {
super(fm);
this.fragments = fragments;
}

@Override
public Fragment a(int position) {
return this.fragments.get(position);
}

@Override
public CharSequence c(int index) {
	return getResources().getStringArray(R.array.mab_layout_names)[index];
}

@Override
public int b() {
return this.fragments.size();
}
}

/**
 * 
 * Class PrivateToPublicOption
 *
 * Change to public option
 *
 */
public static class PrivateToPublicOption extends BaseMenuAction {

	@Override
	boolean saveInput(ListDatabase db) {
		if (s() != null && s() instanceof MabActivity) 
			((MabActivity) s()).startScreen(4, false, false, true, null, 1);
		return true;

	}

	@Override
	String getDialogTitle() {
		return a(R.string.menu_private_to_public);
	}

	@Override
	String getMessage2() {
		return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST " +
				"INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. " +
				"TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
	}
}

@Override
boolean isPublishAllowed() {
	return true;
}

@Override
public void onNegative(String tag, int type, long symbolicRecordId) {
	
}

public interface ItemListener {
	public void onCancel();

	public void onItemSelected(long id);

	public void onCancelled2();

	public void onItemRemoved(long id);

	public void onCancel2();
}

public interface SimpleCallback {
	public void onConfirm();
}

@Override
public void onSelectionChanged() {
	
}

@Override
public void onPointerCaptureChanged(boolean hasCapture) {
	
}

}
