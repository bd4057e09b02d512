/*
 * Dialog that lets the user pick a module, or in grouped mode a module type, from a list and hands
 * the choice to a subclass's applySelection. initDialog binds the views of the picker layout and
 * wires the two radio buttons. onCreateDialog then restores or seeds the selection, starts a
 * ModuleLoadTask and shows the dialog. The task opens the database on the UI thread and builds
 * ListItem4 rows in the background. The rows come from the mini app's screens, from the module
 * types of each group, or from an explicit id list. On completion they are copied into modules,
 * which the row click handler indexes by position. The selected* fields hold the current choice
 * and are saved with the instance state.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseValuePickerDialog extends BaseDialogFragment2 {
	
	private ListView listView;

	private TextView selectedNameView;

	private TextView selectedIdView;
	
	/**
	 * 0 means no initial module for the id view; confirmSelection rejects only null and -1.
	 */
	private Integer selectedModuleId = 0;

	private String selectedModuleName = "";

	private Integer selectedLayoutPosition = -1;

	private Integer selectedScreenId = 0;

	/**
	 * This is the row the list scrolls to after each load; it is only set here, so it is always
	 * the first row.
	 */
	private int selectedIndex = 0;

	/**
	 * These module ids are listed instead of querying the mini app; null means every allowed
	 * module in the mini app is listed.
	 */
	ArrayList<Integer> moduleIds;

	private LinearLayout progressContainer;

	private ProgressBar progressBar;

	private ModuleLoadTask loadTask;

	private ModuleListAdapter adapter;

	/**
	 * Rows shown by the adapter, replaced on each load; the click handler's position indexes into
	 * this list.
	 */
	List<ListItem4> modules;
	
	private boolean groupHeaders = true;
	
	private boolean rowIcons = true;

	private String title;

	private RadioButton rbModules;

	private RadioButton rbModuleTypes;

	private boolean fixedModule = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The super call runs initDialog, which binds the views and the builder used below.
		super.onCreateDialog(savedInstanceState);

		if (savedInstanceState != null) {
			selectedScreenId = savedInstanceState.getInt("SELECTEDSCREENID");
			selectedModuleId = savedInstanceState.getInt("SELECTEDMODULEID");
			selectedLayoutPosition = savedInstanceState.getInt("SELECTEDLAYOUTPOSITION");
			selectedModuleName = savedInstanceState.getString("SELECTEDMODULENAME");
		} else {
			// A fresh dialog takes the initial module id from the arguments, or 0 when it is
			// absent.
			selectedModuleId = arguments.getInt(KEY_INITIAL_VALUE);
		}
		
		if (selectedModuleId != null && selectedModuleId != 0) {
			selectedIdView.setText(selectedModuleId.toString());
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// get the selected list row's value, group header rows have no module type
				if (modules.get(position).getModuleType() != -1) {

					// Only non-header rows reach this point. In grouped mode a type row has module
					// id 0 and screen id -1, so the selection then holds 0.
					selectedModuleId =
						(int)modules.get(position).getModuleId();
					selectedLayoutPosition =
						modules.get(position).getLayoutPosition();
					selectedModuleName =
						modules.get(position).getModuleName();
             
					selectedScreenId = (int)modules.get(position).getScreenId();  
						
					// An empty name shows the unset title string instead.
					selectedNameView.setText(selectedModuleName.equals("") ? 
							getResources().getString(R.string.mab_general_unset_title):
							selectedModuleName);

					selectedIdView.setText(selectedModuleId.toString());
                    
					// With a fixed module there is no OK button, so a tap confirms and closes the
					// dialog at once.
					if (getFixedModule()) {
						confirmSelection();
					}
				}
			}
		});
		
		// onCheckedChanged gets called whenever the radio buttons
		// are toggled so set the tags in the event handlers
		// to block the default actions
		
		rbModules.setTag(true);
		rbModules.setChecked(true);
		// Because the tag set above was true, the rbModules listener skipped its load and cleared
		// the tag. This is therefore the only initial load, and later checks of rbModules reload
		// the list.
		loadTask = new ModuleLoadTask(false);
		loadTask.execute();

		// Build the dialog and set up the button click handlers
		dialogBuilder.setTitle(resolveTitle());

		if (! getFixedModule()) {
			dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						confirmSelection();
					}
				});
		}

		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						// ignore, just dismiss
					}
				});

		// Creates the dialog from the builder, displays it and returns it to the fragment.
		return dialogBuilder.show();
	}
	
	String resolveTitle() {
		if (getTitle() != null) {
			return getTitle();
		} else {
			return getResources().getString(R.string.mab_general_select_module);
		}
	}

	protected void confirmSelection() {
		// Confirms when the module is fixed or the selection is neither null nor -1. Only the
		// fixed case dismisses here, because an AlertDialog button already closes the dialog after
		// its click.
		if (getFixedModule() || (getSelectedModuleId() != null &&
						getSelectedModuleId() != -1)) {
			applySelection();
			if (getFixedModule()) {
				dismiss();
			}
		} else {
			DialogUtils.showLongToast(getActivity(),
					getString(R.string.mab_general_no_module_selected));
		}
	}
	
	abstract void applySelection();

	@Override
	public void onSaveInstanceState(Bundle state) {
		// putInt unboxes these fields, so they must be non-null when state is saved.
		state.putInt("SELECTEDSCREENID", selectedScreenId);
		state.putInt("SELECTEDMODULEID", selectedModuleId);
		state.putInt("SELECTEDLAYOUTPOSITION", selectedLayoutPosition);
		state.putString("SELECTEDMODULENAME", selectedModuleName);
		super.onSaveInstanceState(state);
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_module_picker;
	}

	@Override
	public void initDialog() {
		super.initDialog();

		// Read as an ArrayList of Integer; an absent key gives null, which makes the task list all
		// modules.
		moduleIds = arguments.getIntegerArrayList(KEY_MODULE_LIST_CSV);

		listView = (ListView)dialogView.findViewById(R.id.lv_modules);
		
		TextView emptyView = (TextView) findViewById(R.id.tv_empty_itemlist);
		listView.setEmptyView(emptyView);

		selectedNameView = (TextView) dialogView.findViewById(
				R.id.tv_ma_selected_module_name);
		
		selectedIdView = (TextView) dialogView.findViewById(
				R.id.tv_ma_selected_module_id);

		progressContainer = (LinearLayout) dialogView.findViewById(
				R.id.ll_progbar);

		progressBar = (ProgressBar) dialogView.findViewById(
				R.id.mab_agg_prog_bar);

		rbModules = (RadioButton)
				dialogView.findViewById(R.id.rb_modules);

		rbModules.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// A true tag marks the programmatic check in onCreateDialog, which skips
						// the load. The tag is then cleared so that later user checks load the
						// ungrouped list.
						boolean tag = (Boolean)arg0.getTag();
						if (arg1 && !tag) {
							loadTask = new ModuleLoadTask(false);
							loadTask.execute();
						}
						if (tag) {
							arg0.setTag(false);
						}
					}
				});

		rbModuleTypes = (RadioButton)
				dialogView.findViewById(R.id.rb_module_types);

		rbModuleTypes.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// Checking module types reloads the list grouped by type. Unchecking does
						// nothing, since the paired rbModules check starts its own load.
						if (arg1) {
							loadTask = new ModuleLoadTask(true);
							loadTask.execute();
						}
					}
				});
		
		// Without module-type support both buttons are hidden, so only the ungrouped list is
		// shown.
		rbModules.setVisibility(supportsModuleTypes() ? View.VISIBLE: View.GONE);
		rbModuleTypes.setVisibility(supportsModuleTypes() ? View.VISIBLE: View.GONE);

	}
	
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		// Progress runs out of 1000: 200 before the background work, 500 and 900 during it, then
		// 1000 and 0 as loading finishes.
		progressBar.setMax(1000);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	private void setProgress(Integer value) {
		progressBar.setProgress(value);
	}

	abstract boolean supportsModuleTypes();

	private class ModuleLoadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Opened in onPreExecute on the UI thread and closed at the end of doInBackground.
		 */
		ListDatabase database;

		private boolean groupByType;

		// loaded list of modules
		private List<ListItem4> items;

		private ModuleLoadTask(boolean groupByType) {
			// group modules by category rather than location
			super();
			this.groupByType = groupByType;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (!isCancelled()) {
				publishProgress(500);
				// Without a database no rows are built, and the list ends up empty.
				if (database != null) {
					
					// if we have no set of module IDs to list do all
					if (moduleIds == null) {
						if (groupByType) {
							// Group list by type: a header row for each group
							// followed by the allowed module types of that group
							String[] groupNames =
								AppContextProvider.getInstance().getResources().
								getStringArray(R.array.mab_module_group_names);
							
							for (int i = 0; i <  groupNames.length; i++) {
								
								// Group i's allowed module types are listed after a header row
								// named groupNames[i]. Header rows carry type -1, so clicks ignore
								// them.
								int[] groupModules = AppUtils.getModuleTypeIdsForGroup(i);
								
								ListItem4 gitem = new ListItem4();
								gitem.setLayoutPosition(0);
								gitem.setModuleType(-1);
								gitem.setModuleId(0L);
								gitem.setScreenId(-1L);
								gitem.setScreenTitle("");
								gitem.setModuleName(groupNames[i]);
								gitem.setCaption(gitem.getModuleName());
								items.add(gitem);
								
								for (int m = 0; m < groupModules.length; m++) {
									int moduleType = groupModules[m];
									if (isModuleAllowed(moduleType)) {
										ListItem4 item = new ListItem4();
										// Type rows use the encoded group as their layout
										// position. The type itself indexes mab_module_names, so
										// each type id must be a valid index into that array.
										item.setLayoutPosition(Integer.valueOf(ModuleRecord.encodeGroup(moduleType)));
										item.setModuleType(moduleType);
										
										item.setModuleId(0L);

										item.setScreenId(-1L);
										item.setScreenTitle("");
										
										String[] moduleTypeNames =
											AppContextProvider.getInstance().getResources().
											getStringArray(R.array.mab_module_names);

										item.setModuleName(moduleTypeNames[moduleType]);
										item.setCaption(item.getModuleName());
	
										items.add(item);
									}
								}
							}
						} else {
							// get all modules in the mini app
							Cursor cursor = database.queryMiniAppScreens(
									Integer.valueOf(
											(int) miniAppId));

							// A screen row is kept when its module type is allowed for the
							// property type and either no screen filter is set (-1) or its
							// mapp_screen_id equals the filter.
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								int moduleType = cursor.getInt(
										cursor.getColumnIndex(
												"mapp_module_type"));

								if (isModuleAllowed(moduleType) &&
										(screenIdFilter == defaultScreenFilter ||
										 screenIdFilter == cursor.getInt(
												cursor.getColumnIndex(
														"mapp_screen_id"))
									)) {

									ListItem4 item = new ListItem4();
									
									Integer position = cursor.getInt(cursor.getColumnIndex(
											"mapp_modscreen_module_position"));
									
									String screenTitle = cursor.getString(
											cursor.getColumnIndex(
											"mapp_screen_title"));
									
									item.setModuleType(moduleType);
									item.setModuleId((long) cursor.getInt(cursor.getColumnIndex(
											"mapp_module_id")));
									
									item.setLayoutPosition(position);
									
									item.setScreenId((long) cursor.getInt(cursor.getColumnIndex(
											"mapp_screen_id")));
									
									item.setScreenTitle(screenTitle);

									String moduleName = database.getPropertyText(
											item.getModuleId(),
											item.getModuleType(),
											4, 0);
									item.setModuleName(moduleName);
									// The caption combines the screen title, the module's position
									// in the screen and the module name.
									item.setCaption(AppUtils.formatModuleCaption(getActivity(),
											screenTitle,
											position,
											moduleName));

									items.add(item);
								}
								cursor.moveToNext();
							}
							cursor.close();
						}
						// if a list of module IDs is supplied use it
					} else {
						// Explicit ids bypass isModuleAllowed and the screen filter. Only id,
						// type, name and caption are set, and screen id and layout position are
						// left unset.
						for (Integer moduleId : moduleIds) {
							ListItem4 item = new ListItem4();
							item.setModuleId((long) moduleId);
							item.setModuleType(database.getModuleType((long) moduleId));
							String moduleTitle = database.getPropertyText(
									item.getModuleId(),
									item.getModuleType(),
									4, 0);
							item.setModuleName(moduleTitle);
							item.setCaption(moduleTitle);

							items.add(item);
						}
					}
					
					database.closeDatabase();
				}
				publishProgress(900);
			}
			return null;
		}

		protected void finishLoad(Void result) {
			// Results are dropped if the fragment is detached or the task was cancelled; items is
			// released either way.
			if (isAdded()) {
				if (! isCancelled()) {
					super.onPostExecute(result);

					// A copy is taken, so the list and the click handler read their own list
					// rather than the task's buffer.
					modules = new ArrayList<>(items);
					
					populateList();

					listView.setSelection(selectedIndex);
					listView.setSelected(true);

					publishProgress(1000);
					
					progressContainer.setVisibility(View.GONE);
					
					publishProgress(0);
					hideProgress();
				}
			}
			
			items = null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When the host is a MabActivity, the task is registered with it.
			if (getActivity() instanceof MabActivity) {
				((MabActivity)getActivity()).trackAsyncTask(this);
			}

			items = new ArrayList<ListItem4>();
			database = new ListDatabase(getActivity());
			AppUtils.openDatabase(database, null, null);

			progressContainer.setVisibility(View.VISIBLE);
			showProgress();

			publishProgress(200);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

	}

	// property types 170, 180, 195 and 174 only apply to certain module types
	public boolean isModuleAllowed(int moduleType) {
		// Property types 170 and 180 allow only toggleable types, 195 only coupleable types and
		// 174 only submittable types; any other property type allows every module type. For
		// example, propertyType 195 with a module type that is not coupleable gives false.
		return ((propertyType != 170 &&
			     propertyType != 180)
				 || AppUtils.isToggleableModuleType(moduleType))
				 && !(propertyType == 195
				 && !AppUtils.isCoupleableModuleType(moduleType))
				 && !(propertyType == 174
					 && !AppUtils.isSubmittableModuleType(moduleType));
	}

	private void populateList() {

		// A new adapter is built for each load, with separate row layouts for modules and group
		// headers.
		adapter = new ModuleListAdapter(
				getActivity(),
				R.layout.mab_module_row,  
				R.layout.mab_module_group_header_row,
				R.id.tv_ma_module_row_id,
				modules);

		adapter.setShowLocation(groupHeaders);
		adapter.setShowType(rowIcons);
		
		listView.setAdapter(adapter);
		 
		// After a load, the empty view switches from tv_empty_itemlist to
		// tv_fields_empty_itemlist.
		TextView emptyView = (TextView)
				 dialogView.findViewById(R.id.tv_fields_empty_itemlist);

		listView.setEmptyView(emptyView);
	}

	public Integer getSelectedModuleId() {
		return selectedModuleId;
	}

	public Integer getSelectedScreenId() {
		return selectedScreenId;
	}

	public Integer getSelectedLayoutPosition() {
		return selectedLayoutPosition;
	}

	public String getSelectedModuleName() {
		return selectedModuleName;
	}


	
	public void setGroupHeaders(boolean groupHeaders) {
		this.groupHeaders = groupHeaders;
	}

	
	public void setRowIcons(boolean rowIcons) {
		this.rowIcons = rowIcons;
	}

	@Override
	public int getRequestCode() {
		// Request code 5 is used when this dialog is set as its owning fragment's target.
		return 5;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getFixedModule() {
		return fixedModule;
	}

	public void setFixedModule(boolean fixedModule) {
		this.fixedModule = fixedModule;
	}
}
