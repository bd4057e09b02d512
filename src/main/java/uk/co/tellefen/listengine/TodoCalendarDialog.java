package uk.co.tellefen.listengine;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TodoCalendarDialog
		  extends BaseFragment
		  implements View.OnClickListener,View.OnLongClickListener,
		  			 SelectionListPanel.SelectionCallback,VisibilityListener
{
	private LinearLayout		calendarContainer;
	private LinearLayout		calendarTable;
	private ImageButton			prevMonthButton;
	private ImageButton			nextMonthButton;
	private ImageButton			gotoCurrentButton;
	private TextView			monthLabel;
	
	/**
	 * Set to the first of the shown month by showMonth; its time feeds the month label.
	 */
	private Calendar			calendar;
	/**
	 * Rebuilt on each showMonth. Entries are "day-kind-month-year", with a zero-based month and
	 * kind G (neighbouring month), N (shown month) or R (today).
	 */
	private List<String>		dayCells;
	/**
	 * Theme background resource ids resolved in initFragment; 0 when the theme lacks the
	 * attribute.
	 */
	private int					buttonBgResId				= 0;
	private int					transparentBgResId			= 0;
	/**
	 * Today's month (1-based) and year, fixed when initFragment runs.
	 */
	private int 				currentMonth, currentYear;
	/**
	 * Non-leap month lengths indexed by zero-based month; February's extra day is added where
	 * needed.
	 */
	private final int[] 		daysPerMonth={31,28,31,30,31,30,31,31,30,31,30,31};
	private int 				todayDay	, displayMonth, displayYear;
	private int					daysInCurrentMonth;
	private int 				dayOfWeek;
	/**
	 * The month on screen, 1-based; -1 until restoreDisplayState first fills it.
	 */
	private int					savedMonth					= -1, savedYear = -1;
	
		
	/**
	 * Keys for the saved month and year, and for the Bundle tagged onto each day cell.
	 */
	static final class Consts
	{
		static final String	MONTH			= "MONTH";
		static final String	YEAR			= "YEAR"; 
		static final String	TODO_DATE		= "TDT";
		static final String	TODO_IDS		= "TIIC";
		static final String	TODO_TEXT		= "TDTXT";
		static final String TODO_IPM		= "TDIPM";
		static final String TODO_INM		= "TDINM";
	}
	
	//
	//	Template methods
	//
	@Override
	int getLayoutId()
	{
		return R.layout.mab_module_todo_calendar_dlg;
	}

	@Override
	public boolean isTitleHidden()
	{
		return false;
	}
	
	@Override
	public boolean isCloseable() 
	{
		return true;
	}

	@Override
	public boolean isScrollable() 
	{
		return false;
	}
	
	@Override
	public void onReset()
	{
	}
	
	@Override
	public void bindViews()
	{
		this.calendarContainer = (LinearLayout)findView(R.id.ll_calendar_container);
		this.gotoCurrentButton = (ImageButton)findView(R.id.ib_goto_current_month);
		this.prevMonthButton = (ImageButton)findView(R.id.btn_prev_month);
		this.monthLabel = (TextView)findView(R.id.tv_displaying_month);
        // Reads the calendar created in initFragment, so that method must already have run.
        this.monthLabel.setText(DateFormat.format("MMM yyyy", calendar.getTime()));
		this.nextMonthButton = (ImageButton)findView(R.id.btn_next_month);
		this.calendarTable = (LinearLayout)findView(R.id.tbl_calendar);
	}
	
	@Override
	public void bindListeners() 
	{
        this.gotoCurrentButton.setOnClickListener(this);
        this.prevMonthButton.setOnClickListener(this);
        this.nextMonthButton.setOnClickListener(this);
	}
		
	@Override
	public boolean initFragment()
	{
		boolean res = super.initFragment();
		
		this.calendar = Calendar.getInstance(Locale.getDefault());
		
        //Calendar.MONTH returns the month index by 0 so we have to +1
        this.currentMonth = this.calendar.get(Calendar.MONTH) + 1;
        this.currentYear = this.calendar.get(Calendar.YEAR);
        
        // Retrieving the theme drawables to apply them to calendar grid cells
        int[] themeResources = {R.attr.Mab_button_bg_selector_alt,
				                R.attr.Mab_button_bg_selector_trans};
		// Both attributes are resolved in one call; getResourceId returns 0 for any the theme does
		// not define, and the array is recycled once read.
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(themeResources);
		this.buttonBgResId = a.getResourceId(0, 0);
		this.transparentBgResId = a.getResourceId(1, 0);
		a.recycle();
		
		return res;
	}
	
	@Override
	public void restoreDisplayState(Bundle state)
	{
		if(state != null)
		{
			// These values were written by onSaveInstanceState.
			this.savedMonth = state.getInt(Consts.MONTH);
			this.savedYear = state.getInt(Consts.YEAR);
		}
		else
		{		
			// Without saved state, the current month is used only the first time; later calls keep
			// the month the user navigated to.
			if(this.savedMonth == -1) this.savedMonth = this.currentMonth;
			if(this.savedYear == -1) this.savedYear = this.currentYear;
		}		
		showMonth(this.savedMonth, this.savedYear);
	}
	
	private void nextMonth()
	{
        // savedMonth runs from 1 to 12, so moving past 12 wraps to January of the next year.
        if (this.savedMonth > 11) 
        {
            this.savedMonth = 1;
            this.savedYear++;
        } else 
        {
            this.savedMonth++;
        }
        showMonth(this.savedMonth, this.savedYear);
	}
	
	private void previousMonth()
	{
        // Moving back from 1 wraps to 12 of the previous year.
        if (this.savedMonth <= 1) 
        {
            this.savedMonth = 12;
            this.savedYear--;
        } else 
        {
            this.savedMonth--;
        }
        showMonth(this.savedMonth, this.savedYear);		
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		// Returning true consumes the long press, so no click fires for the same touch.
		handleCellAction(v, true);
		return true;
	}

	private void handleCellAction(View v, boolean longPress)
	{
		// The tag is the Bundle that showMonth stores on the cell and its children, so every view
		// wired to this handler carries one.
		Bundle b = (Bundle)v.getTag();
		b.getString(Consts.TODO_TEXT);
		String itemIDs = b.getString(Consts.TODO_IDS);
		long time = b.getLong(Consts.TODO_DATE); 
		
		// Grey padding cells in the first row move back a month and those in later rows move
		// forward, instead of opening anything.
		if(b.getBoolean(Consts.TODO_IPM))
		{
			previousMonth();
		}else if(b.getBoolean(Consts.TODO_INM))
		{
			nextMonth();
		}else if(selectedModuleId != -1 || longPress || !itemIDs.equals(""))
		{
			String[] dateItemIds = itemIDs.split(",");
			ArrayList<Integer> ids = new ArrayList<Integer>();
	
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			// Without a selected module, each screen of the app is checked. A short press collects
			// modules linked to any of the day's item ids, stopping at the first match per module.
			// A long press collects every module of type 5.
			if(selectedModuleId == -1)
			{								
				Cursor c = db.queryScreensOfApp(miniAppId);
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					long moduleId = c.getLong(c.getColumnIndex("mapp_module_id"));
					if(!longPress)
					{
						for(int idx=0;idx < dateItemIds.length;idx++)
						{
							if(!dateItemIds[idx].toString().equals(""))
							{			
								long itemId = Long.valueOf(dateItemIds[idx]);
								if(db.isModuleLinked(moduleId, itemId) && !ids.contains(moduleId))
								{
									ids.add((int)moduleId);
									break;
								}
							}
						}
					}
					// on long press, add any todo-list ids to picker list
					else if(db.getModuleType(moduleId) == 5)
					{
						ids.add((int)moduleId);
					}
					c.moveToNext();
				}
				c.close();
			}else
			{
				// With a selected module, only that module is offered, on both short and long
				// press.
				ids.add(selectedModuleId);	
			}
			if(ids.size() > 0)
			{
				// Several candidates open a picker, whose onItemSelected callback then calls
				// openEditor with the cell time passed through setItemId.
				if(ids.size() > 1)
				{				
					SelectionListPanel picker = new SelectionListPanel();		
					picker.setShowsDialog(true);
					picker.setListener(this);				
					picker.setGroupHeaders(false);
					picker.setRowIcons(false);
					picker.setFixedModule(true);
					picker.setTitle(getString(R.string.mab_general_select_list_to_edit));
					picker.setItemId(time);
			
					Bundle args = new Bundle();
					args.putLong(BaseValuePickerDialog.KEY_MODULE_ID, parentId);
					args.putLong(BaseValuePickerDialog.KEY_MINI_APP_ID, miniAppId);
					args.putIntegerArrayList(BaseValuePickerDialog.KEY_MODULE_LIST_CSV, ids);
					picker.setArguments(args);
			
					androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction(); 
					ft.add(picker, "ModulePickerDialog");
					ft.commit();
				}else
				{
					// A single candidate opens its editor directly with the cell date.
					int moduleId = ids.get(0);
					openEditor((long)moduleId, db.getModuleType((long)moduleId), time);
					
				}
			}else if(!longPress)
			{
				// With no candidate, a short press shows a message while a long press stays
				// silent.
				DialogUtils.showLongToast(getActivity(), getString(R.string.mab_calendar_no_edit_msg));
			}
			db.closeDatabase();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Navigation buttons are matched by identity; any other view is a day cell or one of its
		// children.
		if(v == this.prevMonthButton)
		{
            previousMonth();
			
		}else if(v == this.nextMonthButton)
        {
            nextMonth();

        }else if(v == this.gotoCurrentButton)
        {
			// Returns to today's month and makes it the saved month.
			savedYear = this.currentYear;
            savedMonth = this.currentMonth;				
			showMonth(savedMonth, savedYear);
		}else
		{				
			handleCellAction(v, false);
		}
	}

	private void openEditor(long itemId, int mtype, Long time)
	{
		// A module type of -99999 opens no editor.
		if(mtype != -99999)
		{
			// The editor arguments carry the module id and type, the app, the activity's current
			// screen, the theme and this fragment's editing flags.
			Bundle editorArgs = new Bundle();
			editorArgs.putInt("ARG_M_T", mtype);
			editorArgs.putLong("ARG_M_ID", itemId);
			editorArgs.putLong("ARG_A_ID", miniAppId);
			editorArgs.putLong("ARG_S_ID", ((MabActivity)getActivity()).screenId);
			editorArgs.putBoolean("ARG_I_S_M", false);
			editorArgs.putBoolean("ARG_I_I_O_O_M", editorModeFlag);
			editorArgs.putInt("ARG_T_T", themeIndex);			
			editorArgs.putLong("ARG_N_S_I_ID", nextScreenItemId);
			editorArgs.putBoolean("ARG_S_I_V",screenItemVisible);

			// The created fragment is treated as a ModuleListFragment to receive the cell date,
			// and this dialog is registered as its visibility listener.
			androidx.fragment.app.DialogFragment screenEditor = AppUtils.createModuleFragment(mtype,true,true);
			if(screenEditor != null)
			{
				((ModuleListFragment)screenEditor).setPlaylistDate(time);
				((BaseFragment)screenEditor).setVisibilityListener((VisibilityListener)this);
				screenEditor.setArguments(editorArgs);
				screenEditor.show(getActivity().getSupportFragmentManager(), Long.valueOf(itemId).toString());
			}
		}
	}
	
	private void showMonth(int month, int year)
	{
		// Calendar months are zero-based, hence month-1; the day is set to 1 so the label shows
		// the first of the month.
		this.calendar.set(year, month-1, 1);
        monthLabel.setText(DateFormat.format("MMM yyyy", this.calendar.getTime()));
        
        this.dayCells=new ArrayList<String>();
        
        this.displayMonth = month;
        this.displayYear = year;
        
        // A fresh Calendar supplies today's day and weekday, since the field calendar now points
        // at the shown month.
        Calendar calendar = Calendar.getInstance();
        setTodayDay(calendar.get(Calendar.DAY_OF_MONTH));
        setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        
		fillDayGrid(this.displayMonth, this.displayYear);
        
        int listPos = 0;
        // listPos walks dayCells in row-major order, so the table must hold no more than the 42
        // cells fillDayGrid produces.
        for(int rows = 0; rows < this.calendarTable.getChildCount(); rows++)
        {
        	LinearLayout row = (LinearLayout) this.calendarTable.getChildAt(rows);
        	row.setVisibility(View.VISIBLE);
        	// Reset for each row; a row made only of grey padding cells is hidden after the inner
        	// loop.
        	boolean isCurrentMonthDisplayed = false;
        	for(int i=0; i < row.getChildCount(); i++)
            {
            	LinearLayout cell = (LinearLayout) row.getChildAt(i);
                // The cell, its scroll view and its text view all get the click and long-click
                // handlers and the same tag, so a touch on any of them reaches handleCellAction.
                cell.setOnClickListener(this);
                cell.setOnLongClickListener(this);
                TextView dayText = (TextView) cell.findViewById(R.id.tv_day_gridcell);
                ScrollView todoScrollView = (ScrollView) cell.findViewById(R.id.vsv_todo_items);
                todoScrollView.setOnClickListener(this);
                todoScrollView.setOnLongClickListener(this);
                TextView listItemNames = (TextView) cell.findViewById(R.id.tv_todo_items_for_day);
                listItemNames.setOnClickListener(this);
                listItemNames.setOnLongClickListener(this);
                //Set hoizontal scroll
                listItemNames.setHorizontallyScrolling(true);
                //parse day,month and year for the cellDate
                String[] dayMonthYear = this.dayCells.get(listPos).split("-");
                // The parts are day, kind, zero-based month and year, in that order.
                String day = dayMonthYear[0];
                String monthTmp = dayMonthYear[2];
                String yearTmp = dayMonthYear[3];
                
                dayText.setText(day);
                
                // Cells of the shown month get the button background; padding cells get the
                // transparent one.
                if(!dayMonthYear[1].equals("G"))
                {
                	AppUtils.setBackground(cell, getResources().getDrawable(this.buttonBgResId));
                    
                    isCurrentMonthDisplayed = true;
                }else
                {
                	AppUtils.setBackground(cell, getActivity().getResources().getDrawable(transparentBgResId));
                }                                   
                
                // Text colour follows the kind: N is normal, G is grey (a different grey for light
                // and dark themes), and R is red for today.
                if(isLightTheme())
                {
	                if(dayMonthYear[1].equals("N"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.mab_default_text_color_light_theme));
	                	listItemNames.setTextColor(getResources().getColor(R.color.mab_default_text_color_light_theme));
	                }                	
	                else if(dayMonthYear[1].equals("G"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.mm_general_darker_gray_text));
	                	listItemNames.setTextColor(getResources().getColor(R.color.mm_general_darker_gray_text));
	                }else if(dayMonthYear[1].equals("R"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.red));
	                	listItemNames.setTextColor(getResources().getColor(R.color.red));
	                }
                }else
                {
	                if(dayMonthYear[1].equals("N"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.mab_default_text_color));
	                	listItemNames.setTextColor(getResources().getColor(R.color.mab_default_text_color));
	                }                	
	                else if(dayMonthYear[1].equals("G"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.mm_general_dark_gray_text));
	                	listItemNames.setTextColor(getResources().getColor(R.color.mm_general_dark_gray_text));
	                }else if(dayMonthYear[1].equals("R"))
	                {
	                	dayText.setTextColor(getResources().getColor(R.color.red));
	                	listItemNames.setTextColor(getResources().getColor(R.color.red));
	                }
                }
                // clear drops the time of day, so the date is midnight; the zero-based month from
                // the cell string suits Calendar.set directly.
                Calendar cellDate = Calendar.getInstance();
                cellDate.clear();
                cellDate.set(Integer.valueOf(yearTmp), Integer.valueOf(monthTmp), Integer.valueOf(day));
                // Each cell opens and closes its own database connection for its query.
                ListDatabase db = new ListDatabase(getActivity());
                AppUtils.openDatabase(db, null, null);
                // get name and ids of todo-items scheduled againts cell date
                Cursor c = null;
                if(selectedModuleId != -1)
                {
                	int itemId = (int)db.getModuleListItemId(selectedModuleId);
                	c = db.getTodoItemsForDate(cellDate.getTime(), itemId, null, false);
                }else
                {
                	c = db.getTodoItemsDueOn(cellDate.getTime());
                }
                // Titles are joined with line separators, each behind a bullet, and ids are joined
                // with commas, so items 7 and 9 give "7,9". An empty title shows as "[]".
                String listItemsForDay = "";
                String itemIds = "";
                c.moveToFirst();
                while(!c.isAfterLast())
                {
                	if(!listItemsForDay.equals(""))
                	{
                		listItemsForDay = listItemsForDay + System.getProperty("line.separator").toString();
                	}
                	if(!itemIds.equals(""))
                	{
                		itemIds = itemIds + ",";
                	}
                	String itemName = c.getString(c.getColumnIndex("mmi_title"));
                	if(itemName.equals(""))
                	{
                		itemName = "[]";
                	}
                	listItemsForDay = listItemsForDay + getResources().getString(R.string.general_bullet_symbol) + " " + itemName;
                	itemIds = itemIds + String.valueOf(c.getLong(c.getColumnIndex("_id")));
                	c.moveToNext();
                }
                c.close();
                db.closeDatabase();
                if(listItemNames != null){listItemNames.setText(listItemsForDay);}
                // The pop-up text is a heading with the full date, then two line breaks and the
                // item list.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy");
                	
                String dayPopUpText = getResources().getString(R.string.todo_calendar_day_popup_heading) +
                		" " + sdf.format(cellDate.getTime()) + ":" + AppUtils.LINE_BREAK
						+ AppUtils.LINE_BREAK
						;
                dayPopUpText = dayPopUpText + listItemsForDay;
                Bundle b = new Bundle();
                b.putString(Consts.TODO_IDS, itemIds);
                b.putString(Consts.TODO_TEXT, dayPopUpText);
                // IPM and INM mark grey cells before and after the shown month. Row 0 is the only
                // row that can hold previous-month days, since at most six precede the 1st.
                b.putBoolean(Consts.TODO_IPM,(dayMonthYear[1].equals("G") && rows == 0));
                b.putBoolean(Consts.TODO_INM,(dayMonthYear[1].equals("G") && rows != 0));
                // The date is stored as epoch milliseconds and later passed on to the editor.
                b.putLong(Consts.TODO_DATE, cellDate.getTime().getTime());
                if(listItemNames != null){listItemNames.setTag(b);}
                cell.setTag(b);
                todoScrollView.setTag(b);
                
            	listPos = listPos + 1;
            }
        	if(!isCurrentMonthDisplayed)
        	{
        		//Hide empty rows
        		row.setVisibility(View.GONE);
        	}
        }		
	}
	
	/**
	 * Takes a zero-based month; callers add February's leap day themselves.
	 */
	private int getDaysInMonth(int month)
    {
        return this.daysPerMonth[month];
    }
	
	public int getTodayDay() {
		return todayDay;
	}
	private void setTodayDay(int todayDay) {
		this.todayDay = todayDay;
	}
	
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	
	private void fillDayGrid(int month, int year){
	/*
	 * Method to fill the dayCells list with the days of the corresponding 
	 * month and year
	 * @month current displaying month
	 * @year current displaying year
	 */
		this.daysInCurrentMonth = getDaysInMonth(month - 1);
		int monthTmp = month-1;
		GregorianCalendar gcalendar = new GregorianCalendar(year, monthTmp, 1);
		
		//Initializing the previous, next, and actual months
		int previousMonth, nextMonth, previousYear, nextYear;
		previousYear = year;
		nextYear = year;
        // Month indices here are zero-based. December rolls the next month over to January of the
        // following year, and January rolls the previous month back to December of the year
        // before.
        if (monthTmp == 11) 
        {
        	previousMonth = monthTmp - 1;
        	nextMonth = 0;
        	nextYear = year+1;
        }
        else if (monthTmp == 0) 
        {
        	previousMonth = 11;
        	previousYear = year-1;
        	nextMonth = 1;
        }
        else
        {
        	previousMonth = monthTmp - 1;
        	nextMonth = monthTmp + 1;
        }
		int previousMonthDayCount = getDaysInMonth(previousMonth);
		// February (index 1) of a leap previous year gets 29 days.
		if(previousMonth == 1 && gcalendar.isLeapYear(previousYear))
		{
			previousMonthDayCount = previousMonthDayCount + 1;
		}
		
        // Get the week day of the first day of the month
		int startDayCount = gcalendar.get(Calendar.DAY_OF_WEEK) - 1;
			
		//Getting the day count of the current month and add +1 if it is February of a leap year
		if(gcalendar.isLeapYear(gcalendar.get(Calendar.YEAR)) && month == 2)
		{
			// month is 1-based here, so 2 is February.
			this.daysInCurrentMonth =  this.daysInCurrentMonth + 1;
		}
				
		// Fill the days for the previous month into the dayCells list
		int j=1;
		// startDayCount is the weekday of the 1st, counting Sunday as 0. If the 1st is a Wednesday
		// it is 3, and with a 31-day previous month the loop adds days 31-3+1 = 29, then 30 and
		// 31.
		for(int i = 0; i < startDayCount; i++)
		{
			int firstDayInCalendar = previousMonthDayCount-startDayCount+j;
			String cell = String.valueOf(firstDayInCalendar) +"-"+ "G" +"-" +previousMonth + "-" + previousYear;
			this.dayCells.add(cell);
			j=j+1;
		}
				
		// Fill the days for the current month into the dayCells list
		for(int i = 1; i <= this.daysInCurrentMonth; i++)
		{
			// Today is marked R only when the shown month and year are the current ones.
			if((i==getTodayDay())&&(month == this.currentMonth)&&(year == this.currentYear)) //Compare to actual date to mark today
			{
				String cell = i + "-"+ "R" +"-" + monthTmp + "-" + year;
				this.dayCells.add(cell);
			}else
			{
				String cell = i + "-"+ "N" +"-" + monthTmp + "-" + year;
				this.dayCells.add(cell);
			}
		}
				
		// (7x6=42) Fill the days for the next month into the dayCells list
		// until the last week is complete
		j=0;
		// dayCells grows inside the loop, so the condition is re-evaluated each pass. The loop
		// adds 7 minus the remainder, or nothing when the count is already a multiple of 7. From
		// 33 cells it adds days 1 and 2, leaving j at 2.
		for(int i = 0; i < this.dayCells.size() % 7; i = j){
			j=i+1;
			String cell = j + "-" + "G" +"-" + nextMonth + "-" + nextYear;
			this.dayCells.add(cell);
		}		
		// Fill up more rows (up to 6) here, continuing the day numbers
		int filledDaysCount = this.dayCells.size();
		// Pads the grid to 42 cells, continuing the next-month numbering after j: from 35 cells
		// with j at 2, it adds days 3 to 9.
		if(filledDaysCount<42){
			int i = j;
			while(i < j + 42 - filledDaysCount){
				i=i+1;
				String cell = i + "-" + "G" +"-" + nextMonth + "-" + nextYear;
				this.dayCells.add(cell);
			}
		}
	}
	
	//
	// Activity lifecycle handlers
	//
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// Stored under the keys that restoreDisplayState reads back.
		state.putInt(Consts.MONTH, this.savedMonth);
		state.putInt(Consts.YEAR, this.savedYear); 
	}

	@Override
	public void onResult(int field, String value)
	{
		super.onResult(field, value);
		// Field 180 chooses the list the calendar shows; an empty value leaves selectedModuleId
		// unchanged.
		if(field == 180)
		{
			if(!value.equals(""))
			{
				ModuleRecord item = ModuleRecord.parse(value);

				if(item != null)
				{
					// A group is resolved to a module on this screen through its index. Index 0,
					// or a group that resolves to -1, leaves the selection as it was.
					if(item.isGroup())
					{
						int groupIdx = item.getGroupIndex();
						if(groupIdx != 0)
						{
							ListDatabase db = new ListDatabase(getActivity());
							AppUtils.openDatabase(db,null,null);
							long itemId = findModuleIdForGroup(groupIdx,db,screenId);
							db.closeDatabase();
							if(itemId != -1)
							{
								selectedModuleId = (int)itemId;
							}
						}
					}else
					{
						selectedModuleId = item.getModuleId();
					}				
				}else
				{
					// A value that cannot be parsed is shown as-is in a message dialog.
					ConfirmDialogBase e = new ConfirmDialogBase();
					e.setMessage((value == null ? "null" : value));
					e.show(getFragmentManager().beginTransaction(), "ERR");
				}
			}
		}		
	}
	
	@Override
	public void onItemSelected(ListItem4 item, Long time)
	{
		// Picker callback; time is the cell date that was given to the picker.
		openEditor(item.getModuleId(),item.getModuleType(),time);
	}

	@Override
	public void onComplete()
	{
		if(getShowsDialog())
		{
			restoreDisplayState(null);
		}
	}

	@Override
	public void onPrepare()
	{
	}

	@Override
	public void onVisible()
	{
	}
}
