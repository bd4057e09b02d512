/*
 * Lets the user tune the two-colour background gradient of five screens, indexed 0 to 4, for the
 * current light or dark theme. Each colour is held as separate red, green and blue int fields.
 * loadColors fills those fields from shared preferences through readStoredColor. syncSeekBars then
 * copies the selected screen's start or end channels into the three seek bars, and refreshPreview
 * paints the gradient and its hex values. Moving a bar stores its value through setChannel, the
 * radio groups choose the screen and the start, end or solid mode, and the save menu item writes
 * every screen's pair back under theme-specific keys before closing.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class ClstColors extends androidx.appcompat.app.AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Screen being edited: 0 main, 1 lists, 2 navpanel, 3 configs, 4 tabs. This matches the field
	 * groups below, the keys written on save and the index taken by readStoredColor and colorFor.
	 */
	int activityIndex = 0;
	/**
	 * 0 edits the start colour, 1 the end colour, and 2 a solid colour written to both start and
	 * end; it is set from the gradient radio group.
	 */
	int gradientMode = 0;

	/**
	 * Bar edits give channel values 0 to 127 in the dark theme and 128 to 255 in the light theme.
	 * Loaded values keep whatever channel the stored colour holds.
	 */
	int mainStartRed		= 0;
	int mainStartBlue		= 0;
	int mainStartGreen		= 0;
	int mainEndRed			= 0;
	int mainEndBlue			= 0;
	int mainEndGreen		= 0;
	
	int listsStartRed		= 0;
	int listsStartBlue		= 0;
	int listsStartGreen		= 0;
	int listsEndRed			= 0;
	int listsEndBlue		= 0;
	int listsEndGreen		= 0;
	
	int navpanelStartRed	= 0;
	int navpanelStartBlue	= 0;
	int navpanelStartGreen	= 0;
	int navpanelEndRed		= 0;
	int navpanelEndBlue		= 0;
	int navpanelEndGreen	= 0;	
	
	int configsStartRed		= 0;
	int configsStartBlue	= 0;
	int configsStartGreen	= 0;
	int configsEndRed		= 0;
	int configsEndBlue		= 0;
	int configsEndGreen		= 0;
	
	int tabsStartRed		= 0;
	int tabsStartBlue		= 0;
	int tabsStartGreen		= 0;
	int tabsEndRed			= 0;
	int tabsEndBlue			= 0;
	int tabsEndGreen		= 0;
	
	LinearLayout colorDisplay;
	SeekBar redBar;
	SeekBar greenBar;
	SeekBar blueBar;
	TextView hexValue;
	RadioGroup activityGroup;
	RadioGroup gradientGroup;
	RadioButton startRadio;
	
	/**
	 * Read once in onCreate. It selects both the preference keys and the 128 offset between bar
	 * progress and channel value.
	 */
	private boolean lightTheme;
	/**
	 * Kept so onDestroy can dismiss a help dialog that is still showing.
	 */
	private AlertDialog helpDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is applied before setContentView so that the layout inflates with it.
		lightTheme = prefs.getBoolean("LightTheme", false);
		if (lightTheme) setTheme(R.style.clst_light_theme);
		else setTheme(R.style.clst_dark_theme);
	    setContentView(R.layout.mab_colors);
	    
	    androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg));
	    ab.setDisplayHomeAsUpEnabled(true);
	    ab.setTitle(getResources().getString(R.string.title_activity_colors) 
				+" (" 
				+ getResources().getString(lightTheme ? R.string.theme_name_light : R.string.theme_name_dark)
				+ ")");
	    
	    // Screen to open on, defaulting to 0. Only 0, 1 and 3 have a radio button, so an extra of
	    // 2 or 4 edits that screen with no screen button checked.
	    activityIndex = getIntent().getIntExtra("Activity", 0);
	    
	    colorDisplay	= (LinearLayout)findViewById(R.id.ll_clst_color_display);
	    hexValue		= (TextView) findViewById(R.id.tv_color_hex_value);
	    redBar			= (SeekBar) findViewById(R.id.sb_red);
	    greenBar		= (SeekBar) findViewById(R.id.sb_green);
	    blueBar			= (SeekBar) findViewById(R.id.sb_blue);
	    activityGroup	= (RadioGroup) findViewById(R.id.rg_colors_activity_selection);
	    // Listeners are attached before the check calls below, so those calls already run
	    // onCheckedChanged while every colour field is still zero. loadColors later replaces those
	    // values.
	    activityGroup.setOnCheckedChangeListener(this);
	    
	    gradientGroup	= (RadioGroup) findViewById(R.id.rg_colors_grad_selection);
	    gradientGroup.setOnCheckedChangeListener(this);
	    gradientGroup.check(R.id.rb_colors_start);
	    
	    // This must be assigned before the switch below, because checking a screen button runs
	    // onCheckedChanged, which calls startRadio.setChecked.
	    startRadio	= (RadioButton)findViewById(R.id.rb_colors_start);
	    
	    switch(activityIndex){
	    
	    case 0: activityGroup.check(R.id.rb_colors_main); 		break;
	    case 1: activityGroup.check(R.id.rb_colors_lists); 		break;
	    case 3: activityGroup.check(R.id.rb_colors_configs); 	break;
	    
	    default: break;
	    
	    }

	    // Each bar spans 0 to 127 and setChannel adds 128 in the light theme, so a light-theme bar
	    // at 100 gives a channel of 228.
	    redBar.setMax(127);
	    greenBar.setMax(127);
	    blueBar.setMax(127);
		
	    // This runs before the bar listeners exist, so the setProgress calls made by syncSeekBars
	    // here do not write back through setChannel.
	    loadColors();
	    
	    // Each listener stores the bar value into the field picked by gradientMode and
	    // activityIndex, then repaints. Later setProgress calls from syncSeekBars also reach it
	    // when the progress changes, writing back the bar value plus the theme offset.
	    redBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar bar, int val, boolean fromUser) {
				setChannel(val, Color.RED);
				refreshPreview();
			}
		});
	    
	    greenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar bar, int val, boolean fromUser) {
				setChannel(val, Color.GREEN);
				refreshPreview();
			}
		});
	    
	    blueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar bar, int val, boolean fromUser) {
				setChannel(val, Color.BLUE);
				refreshPreview();
			}
		});
	  
	    
	}
	
	/**
	 * Writes one channel of the edited screen: mode 0 writes the start field, mode 1 the end field
	 * and mode 2 both. colour must be Color.RED, GREEN or BLUE, and unknown screens, modes or
	 * colours change nothing. Example: light theme, mode 1, screen 3, blue at 50 sets
	 * configsEndBlue to 178.
	 */
	private void setChannel (int value, int colour) {
		
		// The offset moves the 0 to 127 bar range onto the upper half of the channel range for the
		// light theme.
		if (lightTheme) value += 128;
		
		switch (gradientMode){
		
		case 0:
			switch(activityIndex){
			
			case 0:  
				switch(colour){
				
				case Color.RED:   mainStartRed		= value; 	break;
				case Color.GREEN: mainStartGreen	= value; 	break;
				case Color.BLUE:  mainStartBlue		= value; 	break;
				default: 	break;
				}
			
			break;
			case 1:  
				switch(colour){
				
				case Color.RED:   listsStartRed		= value;	break;
				case Color.GREEN: listsStartGreen	= value;	break;
				case Color.BLUE:  listsStartBlue	= value;	break;
				default: 	break;
				}
			break;
			case 2:
				switch(colour){
				
				case Color.RED:   navpanelStartRed		= value;	break;
				case Color.GREEN: navpanelStartGreen	= value;	break;
				case Color.BLUE:  navpanelStartBlue		= value;	break;
				default: 	break;
				}
			break;
			case 3:  
				switch(colour){
				
				case Color.RED:   configsStartRed	= value;	break;
				case Color.GREEN: configsStartGreen	= value;	break;
				case Color.BLUE:  configsStartBlue	= value;	break;
				default: 	break;
				}
			break;
			
			case 4:
				switch(colour){
				
				case Color.RED:   tabsStartRed		 	= value;	break;
				case Color.GREEN: tabsStartGreen		= value;	break;
				case Color.BLUE:  tabsStartBlue			= value;	break;
				default: 	break;
				}
			break;
			
			default: 				break;
			}
			
		break;
		case 1: 
			switch(activityIndex){
			
			case 0:  
				switch(colour){
				
				case Color.RED:   mainEndRed	= value; 	break;
				case Color.GREEN: mainEndGreen	= value; 	break;
				case Color.BLUE:  mainEndBlue	= value;	break;
				default: 	break;
				}
			
			break;
			case 1:  
				switch(colour){
				
				case Color.RED:   listsEndRed	= value;	break;
				case Color.GREEN: listsEndGreen	= value;	break;
				case Color.BLUE:  listsEndBlue	= value;	break;
				default: 	break;
				}
			break;
				
			case 2:
				switch(colour){
				
				case Color.RED:   navpanelEndRed	= value;	break;
				case Color.GREEN: navpanelEndGreen	= value;	break;
				case Color.BLUE:  navpanelEndBlue	= value;	break;
				default: 	break;
				}
			break;
			
			case 3:  
				switch(colour){
				
				case Color.RED:   configsEndRed		= value;	break;
				case Color.GREEN: configsEndGreen	= value;	break;
				case Color.BLUE:  configsEndBlue	= value;	break;
				default: 	break;
				}
			break;
			
			case 4:
				switch(colour){
				
				case Color.RED:   tabsEndRed		 = value;	break;
				case Color.GREEN: tabsEndGreen		 = value;	break;
				case Color.BLUE:  tabsEndBlue		 = value;	break;
				default: 	break;
				}
			break;
			
			default: 				break;
			}
		break;
		// Solid mode keeps start and end equal, so the preview and the saved gradient are flat.
		case 2: 
			switch(activityIndex){
			
			case 0:  
				switch(colour){
				
				case Color.RED:   mainStartRed	 = value; mainEndRed	= value; 	break;
				case Color.GREEN: mainStartGreen = value; mainEndGreen	= value; 	break;
				case Color.BLUE:  mainStartBlue	 = value; mainEndBlue	= value;	break;
				default: 	break;
				}
			
			break;
			case 1:  
				switch(colour){
				
				case Color.RED:   listsStartRed	  = value; listsEndRed		= value;	break;
				case Color.GREEN: listsStartGreen = value; listsEndGreen	= value;	break;
				case Color.BLUE:  listsStartBlue  = value; listsEndBlue		= value;	break;
				default: 	break;
				}
			break;
			
			case 2:
				switch(colour){
				
				case Color.RED:   navpanelStartRed	 = value; 	navpanelEndRed		= value;	break;
				case Color.GREEN: navpanelStartGreen = value; 	navpanelEndGreen	= value;	break;
				case Color.BLUE:  navpanelStartBlue  = value;	navpanelEndBlue		= value;	break;
				default: 	break;
				}
			break;
			
			case 3:  
				switch(colour){
				
				case Color.RED:   configsStartRed 	 = value; 	configsEndRed	= value;	break;
				case Color.GREEN: configsStartGreen	 = value; 	configsEndGreen	= value;	break;
				case Color.BLUE:  configsStartBlue	 = value;	configsEndBlue	= value;	break;
				default: 	break;
				}
			break;
			
			case 4:
				switch(colour){
				
				case Color.RED:   tabsStartRed	     = value;	tabsEndRed	= value;	break;
				case Color.GREEN: tabsStartGreen	 = value;	tabsEndGreen= value;	break;
				case Color.BLUE:  tabsStartBlue		 = value;	tabsEndBlue	= value;	break;
				default: 	break;
				}
			break;
			
			default: 				break;
			}
		break;
		
		}
	}

	/**
	 * Overwrites all thirty channel fields from the stored or default colours of the current
	 * theme, then shows the edited screen. Color.red, green and blue drop the stored alpha, which
	 * colorFor later replaces with 0xE0.
	 */
	private void loadColors(){
	
	//	Load active colours from shared prefs...
		
		boolean light = lightTheme;
		
	//	Tab colours from prefs
		
		int defStartColor = readStoredColor(this, 4, false, lightTheme);
		int defEndColor	  = readStoredColor(this, 4, true,  lightTheme);
		
		tabsStartRed	= Color.red(defStartColor);
		tabsStartGreen	= Color.green(defStartColor);
		tabsStartBlue	= Color.blue(defStartColor);
		
		tabsEndRed		= Color.red(defEndColor);
		tabsEndGreen	= Color.green(defEndColor);
		tabsEndBlue		= Color.blue(defEndColor);
		
	//	Load configs screen colours from prefs
		
		defStartColor = readStoredColor(this, 3, false, lightTheme);
		defEndColor	  = readStoredColor(this, 3, true,  lightTheme);
		
		configsStartRed		= Color.red(defStartColor);
		configsStartGreen	= Color.green(defStartColor);
		configsStartBlue	= Color.blue(defStartColor);
		
		configsEndRed		= Color.red(defEndColor);
		configsEndGreen		= Color.green(defEndColor);
		configsEndBlue		= Color.blue(defEndColor);
	
	//	Main screen colours...
		
		defStartColor = readStoredColor(this, 0, false, lightTheme);
		defEndColor	  = readStoredColor(this, 0, true,  lightTheme);
		
		mainStartRed	= Color.red(defStartColor);
		mainStartGreen	= Color.green(defStartColor);
		mainStartBlue	= Color.blue(defStartColor);
		
		mainEndRed		= Color.red(defEndColor);
		mainEndGreen	= Color.green(defEndColor);
		mainEndBlue		= Color.blue(defEndColor);
		
		defStartColor = readStoredColor(this, 1, false, lightTheme);
		defEndColor	  = readStoredColor(this, 1, true,  lightTheme);
		
		listsStartRed	= Color.red(defStartColor);
		listsStartGreen	= Color.green(defStartColor);
		listsStartBlue	= Color.blue(defStartColor);
		
		listsEndRed		= Color.red(defEndColor);
		listsEndGreen	= Color.green(defEndColor);
		listsEndBlue	= Color.blue(defEndColor);
		
		defStartColor = readStoredColor(this, 2, false, lightTheme);
		defEndColor	  = readStoredColor(this, 2, true,  lightTheme);
		
		navpanelStartRed	= Color.red(defStartColor);
		navpanelStartGreen	= Color.green(defStartColor);
		navpanelStartBlue	= Color.blue(defStartColor);
		
		navpanelEndRed		= Color.red(defEndColor);
		navpanelEndGreen	= Color.green(defEndColor);
		navpanelEndBlue		= Color.blue(defEndColor);
		
		// The bars take the loaded values before the preview is drawn from the same fields.
		syncSeekBars();
		refreshPreview();
		
	}

	
	/**
	 * Shows the end colour on the bars in mode 1 and the start colour in modes 0 and 2,
	 * subtracting the light-theme offset. For example, in the light theme a mainStartRed of 200
	 * gives a red progress of 72. An unknown screen leaves the bars as they were.
	 */
	private void syncSeekBars(){
		
		int factor = lightTheme ? 128 : 0;
		
		switch(activityIndex){
		
		case 0:
			blueBar.setProgress( 	(gradientMode==1 ? mainEndBlue : mainStartBlue) - factor);
			redBar.setProgress( 	(gradientMode==1 ? mainEndRed : mainStartRed) - factor);
			greenBar.setProgress( 	(gradientMode==1 ? mainEndGreen : mainStartGreen) - factor);
		break;
		case 1:
			blueBar.setProgress( 	(gradientMode==1 ? listsEndBlue : listsStartBlue) - factor);
			redBar.setProgress( 	(gradientMode==1 ? listsEndRed : listsStartRed) - factor);
			greenBar.setProgress( 	(gradientMode==1 ? listsEndGreen : listsStartGreen) - factor);
		break;
		case 2:
			blueBar.setProgress( 	(gradientMode==1 ? navpanelEndBlue : navpanelStartBlue) - factor);
			redBar.setProgress( 	(gradientMode==1 ? navpanelEndRed : navpanelStartRed) - factor);
			greenBar.setProgress( 	(gradientMode==1 ? navpanelEndGreen : navpanelStartGreen) - factor);
		break;
		case 3:
			blueBar.setProgress( 	(gradientMode==1 ? configsEndBlue : configsStartBlue) - factor);
			redBar.setProgress( 	(gradientMode==1 ? configsEndRed : configsStartRed) - factor);
			greenBar.setProgress( 	(gradientMode==1 ? configsEndGreen : configsStartGreen) - factor);
		break;
		case 4:
			blueBar.setProgress( 	(gradientMode==1 ? tabsEndBlue : tabsStartBlue) - factor);
			redBar.setProgress( 	(gradientMode==1 ? tabsEndRed : tabsStartRed) - factor);
			greenBar.setProgress( 	(gradientMode==1 ? tabsEndGreen : tabsStartGreen) - factor);
		break;
		
		default: break;
		
		}
		
	}
	
	/**
	 * Paints the edited screen's gradient top to bottom in the preview box and shows both ARGB
	 * values as lowercase hex, for example e0102030 - e0405060.
	 */
	public void refreshPreview(){
		
		int startColor	= colorFor(activityIndex, false);
		int endColor	= colorFor(activityIndex, true);
			
		colorDisplay.setBackgroundDrawable(createGradient(startColor, endColor, false, Orientation.TOP_BOTTOM));
		
		hexValue.setText(Integer.toHexString(startColor) + " - " + Integer.toHexString(endColor));

	}

	/**
	 * Builds the start colour (mode false) or the end colour (mode true) of a screen from its
	 * channel fields, then forces alpha to 0xE0 through withAlpha. An unknown screen gives
	 * 0xE0000000.
	 */
	private int colorFor(int theActivity, boolean mode){
		
		int result = 0;
		boolean isEnd = mode;
		
		switch(theActivity){
		
		case 0:
			result = Color.rgb(isEnd?mainEndRed:mainStartRed, 
						 isEnd?mainEndGreen:mainStartGreen, 
						 isEnd?mainEndBlue:mainStartBlue);
			
		break;
		case 1:
			result = Color.rgb(isEnd?listsEndRed:listsStartRed, 
					 isEnd?listsEndGreen:listsStartGreen, 
					 isEnd?listsEndBlue:listsStartBlue);
			
		break;
		case 2:
			result = Color.rgb(isEnd?navpanelEndRed:navpanelStartRed, 
					 isEnd?navpanelEndGreen:navpanelStartGreen, 
					 isEnd?navpanelEndBlue:navpanelStartBlue);
			
		break;
		case 3:
			result = Color.rgb(isEnd?configsEndRed:configsStartRed, 
					 isEnd?configsEndGreen:configsStartGreen, 
					 isEnd?configsEndBlue:configsStartBlue);
			
		break;
		case 4:
			result = Color.rgb(isEnd?tabsEndRed:tabsStartRed, 
					 isEnd?tabsEndGreen:tabsStartGreen, 
					 isEnd?tabsEndBlue:tabsStartBlue);
			
		break;
		default: break;
		
		}
		
		return withAlpha(result);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.colors_screen_menu, menu);
		
		return true;
			
	}
	
	/**
	 * Save stores the start and end colours of all five screens, not only the one shown, and then
	 * closes. Cancel closes without storing, so the edited fields are lost. The method always
	 * reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		int id = item.getItemId();
	    
		if (id == R.id.menu_save) {
	    	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	
    		// Each value is committed synchronously in its own edit, with a Light suffix on the
    		// key in the light theme. Saved colours always carry alpha 0xE0 from colorFor, even
    		// where the default that was read was opaque.
    		prefs.edit().putInt((lightTheme ? "ColorsTabsStartLight" : "ColorsTabsStart"), colorFor(4, false)).commit();
    		prefs.edit().putInt((lightTheme ? "ColorsTabsEndLight" : "ColorsTabsEnd"), colorFor(4, true)).commit();
	    	
	    	prefs.edit().putInt((lightTheme ? "ColorsConfigsStartLight" : "ColorsConfigsStart"), colorFor(3, false)).commit();
    		prefs.edit().putInt((lightTheme ? "ColorsConfigsEndLight" : "ColorsConfigsEnd"), colorFor(3, true)).commit();
    	
    		prefs.edit().putInt((lightTheme ? "ColorsMainStartLight" : "ColorsMainStart"), colorFor(0, false)).commit();
    		prefs.edit().putInt((lightTheme ? "ColorsMainEndLight" : "ColorsMainEnd"), colorFor(0, true)).commit();
	    	
    		prefs.edit().putInt((lightTheme ? "ColorsListsStartLight" : "ColorsListsStart"), colorFor(1, false)).commit();
    		prefs.edit().putInt((lightTheme ? "ColorsListsEndLight" : "ColorsListsEnd"), colorFor(1, true)).commit();
	    	
    		prefs.edit().putInt((lightTheme ? "ColorsNavpanelStartLight" : "ColorsNavpanelStart"), colorFor(2, false)).commit();
    		prefs.edit().putInt((lightTheme ? "ColorsNavpanelEndLight" : "ColorsNavpanelEnd"), colorFor(2, true)).commit();
	    	
	    	finish();
	        
	    }else if (id == R.id.menu_context_help){
	    	
            helpDialog = DialogUtils.showHelpDialog(5, 10, this, null, null, null, null, false, null, null, false, false);
	    	
	    }else if (id == R.id.menu_cancel) finish();
	    return true;
	}
	 
	/**
	 * Requests a 32-bit RGBA window surface and turns on dithering for the window and its decor
	 * background, matching the dither set on each gradient built below.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();	
		window.setFormat(PixelFormat.RGBA_8888);
	    window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		window.getDecorView().getBackground().setDither(true); 
	}
	
	/**
	 * Builds a linear gradient from startColor to endColor, or from end to start when inverse is
	 * true. LEFT_RIGHT gets a third stop repeating the first, so the colours run start, end, start
	 * across the width; every other orientation has two stops.
	 */
	static GradientDrawable createGradient(int startColor, int endColor, boolean inverse, Orientation orientation){
		
		GradientDrawable grad = null;
		
		if (orientation == Orientation.LEFT_RIGHT)
			grad = new GradientDrawable(orientation, new int[]{inverse ? endColor : startColor, inverse ? startColor : endColor, inverse ? endColor : startColor}); 
		else
			grad = new GradientDrawable(orientation, new int[]{inverse ? endColor : startColor, inverse ? startColor : endColor}); 
		grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    grad.setDither(true);
	    return grad;
	}

	/**
	 * Method readStoredColor
	 * Reads the colour stored in shared prefs for the given activity index
	 * Returns 0 if the context is null or the index doesn't match.
	 * 
	 * @param context the context used to reach the shared prefs
	 * @param index the index of the required activity (0 = main, 1 = lists, 2 = navpanel, 3 = configs, 4 = tabs)
	 * @param gradientEnd is this the gradient end colour?
	 * @param lightTheme read the light theme colours instead of the dark ones
	 * @return the stored color, or the theme's default colour if none is stored
	 */
	
	static int readStoredColor(Context context, int index, boolean gradientEnd, boolean lightTheme){
		int result = 0;
		
		if (context != null){
			
			// The light-theme defaults for main, lists and navpanel pass through withAlpha, while
			// configs and tabs fall back to opaque colours. The dark branch follows the same
			// pattern, and any stored value is returned exactly as saved.
			if (lightTheme) switch (index){
			case 0: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsMainEndLight" : "ColorsMainStartLight", withAlpha(0xFFE7F3F3)); 	break;
			case 1: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsListsEndLight" : "ColorsListsStartLight", withAlpha(0xFFE8D3E8)); 	break;
			case 2: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsNavpanelEndLight" : "ColorsNavpanelStartLight", withAlpha(gradientEnd ? 0xFFFFFFFF : 0xFFE2E2CA)); 	break;
			case 3: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsConfigsEndLight" : "ColorsConfigsStartLight", 0xFFFFFFFF); 	break;
			case 4: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsTabsEndLight" : "ColorsTabsStartLight", gradientEnd ? 0xFF808080 : 0xFFFFFFFF); 	break;
			
			default: break;
				
			}else
				switch(index){
				
				case 0: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsMainEnd" : "ColorsMainStart", withAlpha(0xFF0B0B13)); 	break;
				case 1: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsListsEnd" : "ColorsListsStart", withAlpha(0xFF1A161A)); 	break;
				case 2: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsNavpanelEnd" : "ColorsNavpanelStart", withAlpha(gradientEnd ? 0xFF001824 : 0xFF001C28)); 	break;
				case 3: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsConfigsEnd" : "ColorsConfigsStart", 0xff000000); 	break;
				case 4: result = PreferenceManager.getDefaultSharedPreferences(context).getInt(gradientEnd ? "ColorsTabsEnd" : "ColorsTabsStart", gradientEnd ? 0xFF040404 : 0xFF373737); 	break;
				default: break;
					
				}
			
		}
		
		return result;
	}

	/**
	 * Handles both radio groups. Picking a screen sets activityIndex, though unknown ids leave it
	 * unchanged, and checks the start button. If that button was not already checked, this comes
	 * back through here for the gradient group and resets gradientMode to 0.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		if (group.equals(activityGroup)){

			if (checkedId == R.id.rb_colors_configs)		activityIndex = 3;
			else if (checkedId == R.id.rb_colors_main)		activityIndex = 0;
			else if (checkedId == R.id.rb_colors_lists)		activityIndex = 1;
			
			startRadio.setChecked(true);
			
		}else if (group.equals(gradientGroup)){
			
			if (checkedId == R.id.rb_colors_start) gradientMode = 0;
			else if (checkedId == R.id.rb_colors_end) gradientMode = 1;
			else if (checkedId == R.id.rb_colors_solid) { gradientMode = 2;
		
				// Solid mode copies the start channels into the end channels at once, so the
				// preview turns flat before any bar moves.
				switch (activityIndex){
				
				case 0:
					mainEndRed		= mainStartRed;
					mainEndGreen	= mainStartGreen;
					mainEndBlue		= mainStartBlue;
				break;
				case 1:
					listsEndRed		= listsStartRed;
					listsEndGreen	= listsStartGreen;
					listsEndBlue	= listsStartBlue;
				break;
				case 2:
					navpanelEndRed		= navpanelStartRed;
					navpanelEndGreen	= navpanelStartGreen;
					navpanelEndBlue		= navpanelStartBlue;
				break;
				case 3:
					configsEndRed		= configsStartRed;
					configsEndGreen		= configsStartGreen;
					configsEndBlue		= configsStartBlue;
				break;
				case 4: 
					tabsEndRed		= tabsStartRed;
					tabsEndGreen	= tabsStartGreen;
					tabsEndBlue		= tabsStartBlue;
				break;
				
				default: break;
				
				}
			
			}
		
			
		}
		
		// Both paths end by reloading the bars for the new screen or mode and repainting the
		// preview.
		syncSeekBars();
		refreshPreview();
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Dismisses a help dialog that is still open, so it does not outlive the activity.
		if (helpDialog != null) helpDialog.dismiss();
	}
	
	/**
	 * Keeps the RGB bits and forces alpha to 0xE0. Because & binds tighter than |, 0xFF102030
	 * becomes 0xE0102030.
	 */
	protected static int withAlpha(int value){
		
		return value & 0x00ffffff | 0xE0000000;
	}
	
}
