/*
 * Drives a toolbar of up to five buttons from option results. getButtonGroup maps option ids to a
 * button number from 1 to 5, so text, background icon, visibility, a mapped value, an action
 * record, a saved screen id and a flag all arrive per button. A click reads the button's tag and
 * acts by styleKind: 1 launches the mapped screen, 2 loads the button's module record, and 4
 * performs an ActionItem built from the intent targets. Colours wait until both the enabled and
 * pressed results have come in. getButtonCount, chosen by moduleType, bounds every loop over the
 * buttons.
 */
package uk.co.tellefen.listengine;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

public abstract class ToolbarModule extends ButtonActionsModule implements View.OnClickListener {

	/**
	 * Set by options 61, 65, 69, 73 and 77 for buttons 1 to 5. In styleKind 1, a click passes the
	 * value to launchScreen.
	 */
	private int mappedValue1 = 0;
	private int mappedValue2 = 0;
	private int mappedValue3 = 0;
	private int mappedValue4 = 0;
	private int mappedValue5 = 0;
	
	/**
	 * Screen ids from options 84, 86, 88, 90 and 92. A non-zero value replaces the screen id of
	 * that button's action record.
	 */
	private int savedValue1 = 0;
	private int savedValue2 = 0;
	private int savedValue3 = 0;
	private int savedValue4 = 0;
	private int savedValue5 = 0;
	
	/**
	 * Buttons 4 and 5 may be absent from the layout, which is why bindViews and bindListeners
	 * check them for null.
	 */
	private Button toolbarButton1;
	private Button toolbarButton2;
	private Button toolbarButton3;
	private Button toolbarButton4;
	private Button toolbarButton5;
	/**
	 * Wrappers whose visibility shows or hides a whole button group. Auto-click and margin layout
	 * also check them.
	 */
	private LinearLayout toolbarButtonBackground1;
	private LinearLayout toolbarButtonBackground2;
	private LinearLayout toolbarButtonBackground3;
	private LinearLayout toolbarButtonBackground4;
	private LinearLayout toolbarButtonBackground5;
	private LinearLayout toolbarContainer;
	
	/**
	 * These stay null when the option value is empty or starts with "#00".
	 */
	private Integer pressedColor = null;
	private Integer enabledColor = null;
	
	/**
	 * Used only by the non-styled branch of applyButtonColors, one per button.
	 */
	private StateListDrawable stateDrawable1 = new StateListDrawable();
	private StateListDrawable stateDrawable2 = new StateListDrawable();
	private StateListDrawable stateDrawable3 = new StateListDrawable();
	private StateListDrawable stateDrawable4 = new StateListDrawable();
	private StateListDrawable stateDrawable5 = new StateListDrawable();
	
	/**
	 * applyButtonColors returns until both of these are true. Whichever of options 52 and 53
	 * arrives second is the one that first colours the buttons.
	 */
	private boolean pressedColorSet = false;
	private boolean enabledColorSet = false;
	
	/**
	 * Options 182 to 186. A set flag is passed to loadItem and stops restoreDisplayState from
	 * auto-clicking that button.
	 */
	private boolean buttonFlag1 = false;
	private boolean buttonFlag2 = false;
	private boolean buttonFlag3 = false;
	private boolean buttonFlag4 = false;
	private boolean buttonFlag5 = false;

	/**
	 * Parsed from options 83, 85, 87, 89 and 91. In styleKind 2, a click loads the matching
	 * record.
	 */
	private ModuleRecord action1;
	private ModuleRecord action2;
	private ModuleRecord action3;
	private ModuleRecord action4;
	private ModuleRecord action5;
	/** A button of the toolbar has loaded its module. */
	private boolean searchDone = false;
	
	
	@Override
	public void bindViews() {
		
		toolbarContainer = (LinearLayout) findView(R.id.ll_ma_toolbar_container);
		toolbarButton1 = (Button) findView(R.id.btn_ma_ui_toolbar_1);
		toolbarButton2 = (Button) findView(R.id.btn_ma_ui_toolbar_2);
		toolbarButton3 = (Button) findView(R.id.btn_ma_ui_toolbar_3);
		toolbarButton4 = (Button) findView(R.id.btn_ma_ui_toolbar_4);
		toolbarButton5 = (Button) findView(R.id.btn_ma_ui_toolbar_5);
		toolbarButtonBackground1 = (LinearLayout) findView(R.id.btn_ma_ui_toolbar_bg_1);
		toolbarButtonBackground2 = (LinearLayout) findView(R.id.btn_ma_ui_toolbar_bg_2);
		toolbarButtonBackground3 = (LinearLayout) findView(R.id.btn_ma_ui_toolbar_bg_3);
		toolbarButtonBackground4 = (LinearLayout) findView(R.id.btn_ma_ui_toolbar_bg_4);
		toolbarButtonBackground5 = (LinearLayout) findView(R.id.btn_ma_ui_toolbar_bg_5);
		
		// Each tag holds the 1-based button number that onClick hands to handleButtonAction.
		toolbarButton1.setTag( 1 );
		toolbarButton2.setTag( 2 );
		toolbarButton3.setTag( 3 );
		if( toolbarButton4 != null ) {
			toolbarButton4.setTag( 4 );
		}
		if( toolbarButton5 != null ) {
			toolbarButton5.setTag( 5 );
		}

	}
	
	@Override
	public void updateBackgroundVisibility() {
		
		super.updateBackgroundVisibility();

		// In styleKind 4, groups 1, 2 and 3 show only when contactData has a non-empty phone,
		// email and URL respectively.
		if( styleKind == 4 ) {
			
			int visibility;
			
			visibility = contactData != null && contactData.getPhone() != null && !contactData.getPhone().equals("") ? View.VISIBLE : View.GONE;
			toolbarButtonBackground1.setVisibility( visibility );
			visibility = contactData != null && contactData.getEmail() != null && !contactData.getEmail().equals("") ? View.VISIBLE : View.GONE;
			toolbarButtonBackground2.setVisibility( visibility );
			visibility = contactData != null && contactData.getUrl() != null && !contactData.getUrl().equals("") ? View.VISIBLE : View.GONE;
			toolbarButtonBackground3.setVisibility( visibility );
		}
	}
	
	@Override
	public void bindListeners() {
		
		toolbarButton1.setOnClickListener( this );
		toolbarButton2.setOnClickListener( this );
		toolbarButton3.setOnClickListener( this );
		if( toolbarButton4 != null ) toolbarButton4.setOnClickListener( this );
		if( toolbarButton5 != null ) toolbarButton5.setOnClickListener( this );
	}
	
	private void handleButtonAction( int n ) {
		
		// styleKind values other than 1, 2 and 4 make a click do nothing.
		if( styleKind == 1 ) {

			launchScreen( getMappedValue(n) );

		} else if( styleKind == 2 ) {

			loadItem( getButtonAction(n), isButtonFlagSet(n) );
			// Recording the search stops restoreDisplayState from auto-clicking a button again.
			searchDone = true;
			
		} else if( styleKind == 4 ) {

			performAction( createTarget(n) );
		}
	}

	/**
	 * Only module types 103 to 105 yield an ActionItem; any other type or index gives null. Button
	 * 1 takes the MI_MC entry, button 2 MI_SE and button 3 MI_WE, each paired with the icon at the
	 * same index of the intent-target array. A name absent from actionNames leaves its index at 0.
	 */
	private ActionItem createTarget( int itemIndex ) {
		
		 switch( moduleType ) {
			case 103:
			case 104:
			case 105:
				
			 	int mcIndex = 0;
				int seIndex = 0;
				int weIndex = 0;
				for( int i = 0; i < actionNames.length; i++ ) {

					if( actionNames[i].equals( "MI_SE" ) ) {
						seIndex = i;
					} else if( actionNames[i].equals( "MI_MC" ) ) {
						mcIndex = i;
					} else if( actionNames[i].equals( "MI_WE" ) ) {
						weIndex = i;
					}
				}

				String[] icons = getResources().getStringArray( R.array.mab_module_intent_targets );
				
		        switch( itemIndex ) {
		        	case 1:
		        		return new ActionItem( icons[mcIndex], actionNames[mcIndex], true );
		        	case 2:
		        		return new ActionItem( icons[seIndex], actionNames[seIndex], true );
		        	case 3:
		        		return new ActionItem( icons[weIndex], actionNames[weIndex], true );
		        }
		}
		 
		 return null;
	}
	
	
	boolean hasActiveSearch() {
		return searchDone;
	}

	private boolean isButtonFlagSet( int n ) {
		
		switch( n ) {
		
			default:
				return false;

			case 1:
				return buttonFlag1;
			case 2:
				return buttonFlag2;
			case 3:
				return buttonFlag3;
			case 4:
				return buttonFlag4;
			case 5:
				return buttonFlag5;
				
		}
	}

	
	@Override
	public void onNumberResult( int optionId, int value )  {
		
		super.onNumberResult( optionId, value );
		
		switch( optionId ) {

			case 57:
				// Option 57 applies the font size to every counted button.
				for( int i = 1; i <= getButtonCount(); i++ ) {
			        AppUtils.applyFontSize( getToolbarButton(i), optionId, value );
				}
				setMappedValue( getButtonGroup( optionId ), value );
				break;

			case 61:
			case 65:
			case 69:
			case 73:
			case 77:
				setMappedValue( getButtonGroup( optionId ), value );
		        break;
		        
			case 55:
				
				// ListEngineConfig turns the raw value into a span constant. The width and height
				// picked from it replace the container's layout params.
				int buttonSize = ListEngineConfig.getOptionValue( optionId, value );
				
				// Example: DEFAULT_SPAN_SMALL gives MATCH_PARENT on both axes, ORIENTATION_SECOND
				// only on width, DEFAULT_SPAN_LARGE only on height.
				int w = (buttonSize == ListEngineConfig.DEFAULT_SPAN_SMALL || buttonSize == ListEngineConfig.ORIENTATION_SECOND) ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
				int h = (buttonSize == ListEngineConfig.DEFAULT_SPAN_SMALL || buttonSize == ListEngineConfig.DEFAULT_SPAN_LARGE) ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( w, h );
				toolbarContainer.setLayoutParams( lp );
				break;
				
		}
	}
	
	
	@Override
	public void onResult( int optionId, String value )  {
		
		super.onResult( optionId, value );
		
		switch( optionId ) {
		
			case 52:
				
				enabledColorSet = true;
				// substring(0, 3) needs at least three characters in any non-empty value. For
				// example, "#00FF0000" leaves the colour null, while "#80FF0000" is resolved
				// against the theme.
				if( !value.equals("") && !value.substring(0, 3).equals("#00") ) {
					enabledColor = AppUtils.resolveColor( getActivity(), miniAppId, value, AppUtils.themeVariant( themeIndex ) );
				}
				applyButtonColors();
				break;

			case 53:
				
				pressedColorSet = true;
				if( !value.equals("") && !value.substring(0, 3).equals("#00") ) {
					pressedColor = AppUtils.resolveColor( getActivity(), miniAppId, value, AppUtils.themeVariant( themeIndex ) );
				}
				applyButtonColors();
				break;

			case 59:
			case 63:
			case 67:
			case 71:
			case 75:
				// An empty text keeps the button's current label.
				if( !value.equals("") ) {
					setButtonText( getButtonGroup( optionId ), value );
				}
				break;
				
			case 60:
			case 64:
			case 68:
			case 72:
			case 76:
				if( !value.equals("") ) {
					setButtonBackgroundByName( getButtonGroup( optionId ), value );
				}
				break;
				
			case 83:
			case 85:
			case 87:
			case 89:
			case 91:
				// Both this case and the saved-value case call applySavedValue. The saved screen
				// id therefore lands on the action whichever of, for example, 83 and 84 arrives
				// first.
				setButtonActionFromString( getButtonGroup( optionId ), value );
				applySavedValue( getButtonGroup( optionId ) );
				break;
				
			case 84:
			case 86:
			case 88:
			case 90:
			case 92:
				// The value must be a decimal integer, or Integer.valueOf throws
				// NumberFormatException.
				setSavedValue( getButtonGroup( optionId ), Integer.valueOf( value ).intValue() );
				applySavedValue( getButtonGroup( optionId ) );
				break;
				
		}
	}
	
	
	@Override
	public void onFlagResult( int optionId, boolean value )  {
		
		super.onFlagResult( optionId, value );
		
		switch( optionId ) {
		
			case 58:
			case 62:
			case 66:
			case 70:
			case 74:
				setButtonGroupVisible( getButtonGroup( optionId ), value );
				break;
				
			case 182:
				buttonFlag1 = value;
				break;
			case 183:
				buttonFlag2 = value;
				break;
			case 184:
				buttonFlag3 = value;
				break;
			case 185:
				buttonFlag4 = value;
				break;
			case 186:
				buttonFlag5 = value;
				break;
		}
	}
	
	
	/**
	 * With styled layouts, the children of the button's existing StateListDrawable are recoloured.
	 * A GradientDrawable at child 0 takes the pressed colour, and later GradientDrawable children
	 * take the enabled colour. Otherwise, pressed and enabled states are added to that button's
	 * own drawable, using the theme background when no pressed colour is set. That drawable is
	 * applied only when at least one colour exists.
	 */
	private void applyButtonColors() {
		
		if( !( pressedColorSet && enabledColorSet ) ) return;
		
		for( int i = 1; i <= getButtonCount(); i++ ) {
			        
			if( AppContextProvider.useStyledLayouts ) {
				
				Button b = getToolbarButton(i);
				Drawable d = b.getBackground();
				
				if( d instanceof StateListDrawable ) {
					
					StateListDrawable sd = (StateListDrawable) d;
					// mutate() keeps the recolouring from reaching other views that share this
					// drawable's constant state.
					sd.mutate();
					
					// The children come from the container's constant state. Empty slots are
					// skipped.
					Drawable[] ds = ((DrawableContainer.DrawableContainerState)sd.getConstantState()).getChildren();
					for( int ii = 0; ii < ds.length; ii++ ) {
						if( ds[ii] == null ) continue;
						if( ds[ii] instanceof GradientDrawable ) {
							if( ii == 0 ) {
								if( pressedColor != null ) {
									GradientDrawable gd = (GradientDrawable) ds[ii];
									gd.mutate();
									gd.setColor( pressedColor );
								}
							} else {
								if( enabledColor != null ) {
									GradientDrawable gd = (GradientDrawable) ds[ii];
									gd.mutate();
									gd.setColor( enabledColor );
								}
							}
						}
					}
					
					b.setBackgroundDrawable(sd);
				}
				
			} else {
			
				StateListDrawable sd = getStateDrawable(i);
				
				if( pressedColor != null ) {
					sd.addState( new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor) );
				} else {
					sd.addState( new int[] {android.R.attr.state_pressed}, createDefaultColorDrawable() );
				}
				if( enabledColor != null ) {
					sd.addState( new int[] {android.R.attr.state_enabled}, new ColorDrawable(enabledColor) );
				}

				if( pressedColor != null || enabledColor != null ) {
					
			        AppUtils.setBackground( getToolbarButton(i), sd );
				}
			}
		}
	}
	
	private ColorDrawable createDefaultColorDrawable() {
		
		// Resolves the theme background key for the current theme variant. This serves as the
		// pressed colour when none was given.
		String defaultColorString = ListEngineConfig.THEME_BACKGROUND_KEY;
		int val = AppUtils.resolveColor( getActivity(), miniAppId, defaultColorString, AppUtils.themeVariant( themeIndex ) );
		return new ColorDrawable( val );
	}

	
	private Button getToolbarButton( int i ) {
		switch(i) {
			case 1:
				return toolbarButton1;
			case 2:
				return toolbarButton2;
			case 3:
				return toolbarButton3;
			case 4:
				return toolbarButton4;
			case 5:
				return toolbarButton5;
			default:
				return null;
		}
	}
	

	private StateListDrawable getStateDrawable( int i ) {
		
		switch( i ) {
			case 1:
				return stateDrawable1;
			case 2:
				return stateDrawable2;
			case 3:
				return stateDrawable3;
			case 4:
				return stateDrawable4;
			case 5:
				return stateDrawable5;
			default:
				return null;
		}
	}
	

	private ModuleRecord getButtonAction( int i ) {
		
		switch( i ) {
			case 1:
				return action1;
			case 2:
				return action2;
			case 3:
				return action3;
			case 4:
				return action4;
			case 5:
				return action5;
			default:
				return null;
		}
	}
	

	private int getMappedValue( int i ) {
		
		switch( i ) {
			case 1:
				return mappedValue1;
			case 2:
				return mappedValue2;
			case 3:
				return mappedValue3;
			case 4:
				return mappedValue4;
			case 5:
				return mappedValue5;
			default:
				return 0;
		}
	}
	

	private Integer getSavedValue( int i ) {
		
		switch( i ) {
			case 1:
				return savedValue1;
			case 2:
				return savedValue2;
			case 3:
				return savedValue3;
			case 4:
				return savedValue4;
			case 5:
				return savedValue5;
			default:
				return 0;
		}
	}
	

	private void applySavedValue( int i ) {
		
		// A saved value of 0 means none, so the action keeps its own screen id. A missing action
		// means there is nothing to update yet.
		if( getButtonAction(i) == null || getSavedValue(i) == 0 ) return;
		getButtonAction(i).setScreenId( getSavedValue(i) );
	}
	

	private void setButtonBackgroundByName( int i, String stringId ) {
		
        // The name must match a drawable in the app package. getIdentifier returns 0 for an
        // unknown name, and getDrawable then throws.
        int resId = getResources().getIdentifier( stringId, "drawable", getActivity().getPackageName() );

        final Button b = getToolbarButton(i);
        final Drawable drawable = getResources().getDrawable( resId );
	    // The icon is applied after a layout pass, once the button has a size. The listener itself
	    // is passed along with the button and the drawable.
	    b.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            applyIconToButton( b, drawable, this );
	        }
	    } );
	}
	

	private void setButtonText( int i, String buttonString ) {
		
        getToolbarButton( i ).setText( buttonString );
	}
	

	private void setButtonActionFromString( int i, String buttonString ) {
		
        setButtonAction( i, ModuleRecord.parse(buttonString) );
	}
	

	private void setButtonGroupVisible( int i, boolean show ) {
		
        getToolbarBackground( i ).setVisibility( show ? View.VISIBLE : View.GONE );
	}
	

	private LinearLayout getToolbarBackground( int i ) {
		
		switch( i ) {
			case 1:
				return toolbarButtonBackground1;
			case 2:
				return toolbarButtonBackground2;
			case 3:
				return toolbarButtonBackground3;
			case 4:
				return toolbarButtonBackground4;
			case 5:
				return toolbarButtonBackground5;
			default:
				return null;
		}
	}
	

	private void setMappedValue( int i, int value ) {
		
		switch( i ) {
			case 1:
				mappedValue1 = value;
				break;
			case 2:
				mappedValue2 = value;
				break;
			case 3:
				mappedValue3 = value;
				break;
			case 4:
				mappedValue4 = value;
				break;
			case 5:
				mappedValue5 = value;
				break;
		}
	}
	

	private void setButtonAction( int i, ModuleRecord value ) {
		
		switch( i ) {
			case 1:
				action1 = value;
				break;
			case 2:
				action2 = value;
				break;
			case 3:
				action3 = value;
				break;
			case 4:
				action4 = value;
				break;
			case 5:
				action5 = value;
				break;
		}
	}
	

	private void setSavedValue( int i, int value ) {
		
		switch( i ) {
			case 1:
				savedValue1 = value;
				break;
			case 2:
				savedValue2 = value;
				break;
			case 3:
				savedValue3 = value;
				break;
			case 4:
				savedValue4 = value;
				break;
			case 5:
				savedValue5 = value;
				break;
		}
	}
	

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		// Only the five toolbar ids are handled. The tag set in bindViews supplies the button
		// number.
		if( id == R.id.btn_ma_ui_toolbar_1
				|| id == R.id.btn_ma_ui_toolbar_2
				|| id == R.id.btn_ma_ui_toolbar_3
				|| id == R.id.btn_ma_ui_toolbar_4
				|| id == R.id.btn_ma_ui_toolbar_5 ) {
			handleButtonAction( ((Integer)v.getTag()).intValue() );
		}
	}
	
	
	@Override
	public void restoreDisplayState( Bundle savedState ) {

		super.restoreDisplayState( savedState );
		
			// In styleKind 2, on a fresh start with no search yet, clicks the first counted button
			// that is visible, has a visible group and has its flag clear. For example, with group
			// 1 hidden and button 2's flag set, button 3 is clicked.
			if( styleKind == 2 && savedState == null && !hasActiveSearch() ) {
			// get a button which is visible
			
			for( int i = 1; i <= getButtonCount(); i++ ) {
				Button b = getToolbarButton( i );
				
				if( b.getVisibility() == View.VISIBLE && getToolbarBackground( i ).getVisibility() == View.VISIBLE && !isButtonFlagSet( i ) ) {
					AppUtils.clickView( b );
					break;
				}
			}
		}
	}
	
	@Override
	public boolean initFragment() {
		
		if( super.initFragment() ) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Module types 22, 26 and 43 to 46 count five buttons, and 103 to 105 count three. Any other
	 * type gives 0, so the loops over buttons do nothing.
	 */
	int getButtonCount() {
		
		switch( moduleType ) {
		
			case 22:
			case 26:
			case 43:
			case 44:
			case 45:
			case 46:
				return 5;

			case 103:
			case 104:
			case 105:
				return 3;
				
			default:
				return 0;
		}
	}
	
	
	@Override
	void layoutButtonMargins() {
		
		super.layoutButtonMargins();

		// Non-styled layouts get a 1 px gap before each visible button after the first visible
		// one. The gap is a top margin when bLandscape is true and a left margin otherwise. For
		// example, with button 1 hidden and buttons 2 and 3 visible, only button 3 gets the
		// margin.
		if( !AppContextProvider.useStyledLayouts ) {

			boolean bLandscape;
			
			switch( buttonPlacement ) {

				case 2:
					bLandscape = true;
					break;
				case 3:
					// Placement 3 follows the device orientation: any orientation other than
					// portrait counts as landscape.
					bLandscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
					break;
				default:
					bLandscape = false;
				
			}
			
		    boolean gotFirst = false;
			
			for( int i = 1; i <= getButtonCount(); i++ ) {
				
				if( gotFirst ) {
					if( getToolbarButton(i).getVisibility() == View.VISIBLE && getToolbarBackground(i).getVisibility() == View.VISIBLE ) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getToolbarButton(i).getLayoutParams();
						if( bLandscape ) {
							lp.setMargins( 0, 1, 0, 0 );
						} else {
							lp.setMargins( 1, 0, 0, 0 );
						}
					}
				} else {
					
					if( getToolbarButton(i).getVisibility() == View.VISIBLE && getToolbarBackground(i).getVisibility() == View.VISIBLE ) {
						gotFirst = true;
					}
				}
			}
		}
	}
	
	
	/**
	 * For button 1, options 58 to 61 give visibility, text, background and mapped value, and
	 * options 83 and 84 give the action and the saved screen; later buttons step by 4 and by 2.
	 * Unlisted ids give 0. The setters ignore group 0, and the getters return null or 0 for it.
	 */
	private int getButtonGroup( int optionId ) {

		switch( optionId ) {

			case 58:
			case 59:
			case 60:
			case 61:
			case 83:
			case 84:
				return 1;

			case 62:
			case 63:
			case 64:
			case 65:
			case 85:
			case 86:
				return 2;

			case 66:
			case 67:
			case 68:
			case 69:
			case 87:
			case 88:
				return 3;

			case 70:
			case 71:
			case 72:
			case 73:
			case 89:
			case 90:
				return 4;

			case 74:
			case 75:
			case 76:
			case 77:
			case 91:
			case 92:
				return 5;
				
			default:
				return 0;
		}
	}
}
