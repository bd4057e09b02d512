/*
 * Drives a configurable button module. Configuration fields arrive one at a time through
 * onNumberResult, onResult and onFlagResult, and each is either stored or applied to the button at
 * once. A tap is dispatched by styleKind, which the base class sets, to launch a screen with
 * actionArg, run selectedAction, or load linkedModule. Colours are held back until both the
 * enabled (52) and pressed (53) fields have arrived. applyColors then either recolours the
 * layout's own state-list background under the fluid layout or builds a state list of plain
 * colours. bindViews must run before the listeners and result handlers, since they all use the
 * button it finds.
 */
package uk.co.tellefen.listengine;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

abstract public class ButtonModuleFragment
          extends ButtonActionsModule
{
    /**
     * Found by bindViews; every handler below dereferences it, so views must be bound before any
     * field result arrives.
     */
    private Button             button;
    /**
     * Null until fields 52 and 53 supply a usable colour; null means no custom colour for that
     * state.
     */
    private Integer            enabledColor = null, pressedColor = null;
    /**
     * Filled by the non-fluid colour path; applyColors only ever appends states to it and never
     * clears it.
     */
    private StateListDrawable  stateBackground = new StateListDrawable();
    /**
     * Screen argument from number field 54, passed to launchScreen when styleKind is 1.
     */
    private int                actionArg = 0;
    /**
     * Screen id from field 82; 0 means none, so applyBadge leaves the linked module unchanged.
     */
    private int                pendingValue = 0;
    /**
     * Each turns true once its colour field has arrived, even with an empty value; applyColors
     * does nothing until both are true.
     */
    private boolean				pressedColorSet = false, enabledColorSet = false;
    /**
     * Flag 181, passed to loadItem together with the linked module.
     */
    private boolean	fluidEnabled = false;
    /** The module that a tap loads in styleKind 2 (property 81). */
    private ModuleRecord linkedModule;

    @Override
    public void bindViews()
    {
        this.button = (Button)findView(R.id.btn_ma_ui_button);
    }

    @Override
    public void bindListeners()
    {
        this.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // styleKind comes from the base class's initFragment: 1 launches a screen, 3 and 4
                // run the selected action, and 2 loads the linked module. For 0, a tap does
                // nothing.
                if(styleKind == 1)
                {
                    launchScreen(actionArg);

                }else if(styleKind == 3 || styleKind == 4)
                {
                    performAction(selectedAction);

                }else if(styleKind == 2)
                {
                    loadItem(linkedModule, fluidEnabled);
                }
            }
        });
    }

    @Override
    public void onNumberResult(int field, int value)
    {
        super.onNumberResult(field, value);
        switch(field)
        {
            // Field 44 sets the text size through the shared helper, which also receives the field
            // number.
            case 44:

                AppUtils.applyFontSize(button, field, value);
                break;

            case 54:

                this.actionArg = value;
                break;

            case 55:

                // Option 55 picks width and height: DEFAULT_SPAN_SMALL fills both,
                // ORIENTATION_SECOND fills only the width, DEFAULT_SPAN_LARGE fills only the
                // height, and any other option wraps both.
                int whOption = ListEngineConfig.getOptionValue(field, value);
                LinearLayout.LayoutParams params;
                params = new LinearLayout.LayoutParams(
                          (whOption == ListEngineConfig.DEFAULT_SPAN_SMALL || whOption == ListEngineConfig.ORIENTATION_SECOND)
                                    ? LinearLayout.LayoutParams.MATCH_PARENT :
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                          (whOption == ListEngineConfig.DEFAULT_SPAN_SMALL
                                    || whOption == ListEngineConfig.DEFAULT_SPAN_LARGE)
                                    ? LinearLayout.LayoutParams.MATCH_PARENT :
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                if(AppContextProvider.useFluidLayout)
                {
                    // The fluid layout adds a 4-pixel margin on every side.
                    params.setMargins(4, 4, 4, 4);
                }
                this.button.setLayoutParams(params);

                break;
        }
    }

    @Override
    public void onResult(int type, final String value) 
    {
    	super.onResult(type, value);
        switch(type)
        {
            case 4:

                // An empty title keeps the button's current text.
                if(!value.equals(""))
                {
                    this.button.setText(value);
                }
                break;

            case 36:

                if(!value.equals(""))
                {
                    // Field 36 names a drawable resource in the app package, which is looked up by
                    // name.
                    final int identifier = this.getResources().getIdentifier(
                            value, "drawable", this.getActivity().getPackageName());
                    final Drawable drawable = this.getResources().getDrawable(identifier);
                    final Button target = this.button;

                    // Applying the icon is deferred to a global layout callback, so it happens
                    // after the button's layout pass; the listener hands itself to
                    // applyIconToButton.
                    final ViewTreeObserver.OnGlobalLayoutListener listener
                            = new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            applyIconToButton(target, drawable, this);
                        }
                    };
                    target.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                }
                break;

            case 81:

                // Fields 81 and 82 may arrive in either order because both call applyBadge. That
                // method sets the screen id only once both the module and a nonzero pendingValue
                // are present.
                this.linkedModule = ModuleRecord.parse(value);
                applyBadge();

                break;

            case 94:

                // There is no break: if several actions share the target, the last one in the list
                // is selected. With no match, selectedAction keeps its previous value.
                for(ActionItem act : actions)
                {
                    if(act.target.equals(value))
                    {
                        selectedAction = act;
                    }
                }
                break;

            case 82:

                // The value is parsed as a decimal integer; 0 leaves the linked module untouched.
                this.pendingValue = Integer.valueOf(value);
                applyBadge();

                break;

            case 52:

                // The flag is set before the check, so an empty or "#00"-prefixed value still
                // unlocks applyColors, with the colour left null.
                enabledColorSet = true;
                if(!value.equals("") && !value.substring(0,3).equals("#00"))
                {
                    this.enabledColor = AppUtils.resolveColor(
                              this.getActivity(), miniAppId, value,
                              AppUtils.themeVariant(themeIndex));
                }
                applyColors();
                break;

            case 53:

                // As with field 52, the flag is set even when the colour is skipped.
                pressedColorSet = true;
                if(!value.equals("") && !value.substring(0,3).equals("#00"))
                {
                    this.pressedColor = AppUtils.resolveColor(
                              this.getActivity(),miniAppId, value,
                              AppUtils.themeVariant(themeIndex));
                }
                applyColors();
                break;
        }
    }

    private void applyBadge()
    {
        if(linkedModule != null
                  && pendingValue != 0)
        {
            linkedModule.setScreenId(pendingValue);
        }
    }

    private void applyColors()
    {
    	// Runs only after both colour fields have arrived, so the pressed and enabled states are
    	// configured together.
    	if(pressedColorSet && enabledColorSet)
    	{
    		if(AppContextProvider.useFluidLayout){
                if(pressedColor != null)
                {
                    // Under the fluid layout, the button keeps the state-list background from its
                    // layout and only its gradient children are recoloured. A background of any
                    // other type is left alone.
                    Drawable d = button.getBackground();
                    if(d instanceof StateListDrawable){
                        StateListDrawable sld = (StateListDrawable)d;
                        // mutate gives this button its own drawable state, so recolouring does not
                        // change other views that share the same drawable resource.
                        sld.mutate();

                        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
                        Drawable[] children = dcs.getChildren();
                        // Only child 0 takes the pressed colour; children from index 1 onward take
                        // the enabled colour in the block below.
                        for(int i=0;i<1;i++){
                            if(children[i] != null && children[i] instanceof GradientDrawable){
                                GradientDrawable gd = (GradientDrawable)children[i];
                                gd.mutate();
                                gd.setColor(pressedColor);
                            }
                        }
                        button.setBackgroundDrawable(sld);
                    }
                }
            }else
            {
                //Set up the button states drawable based on whether we are currently setting pressed or enabled colow
                if(this.pressedColor != null)
                {
                    // States are matched in the order they were added, so the pressed entry, added
                    // first, wins over the enabled entry while the button is pressed.
                    this.stateBackground.addState(
                            new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor.intValue()));
                }else
                {
                    // Without a pressed colour, the pressed state falls back to the theme's
                    // background colour.
                    this.stateBackground.addState(
                            new int[]{android.R.attr.state_pressed},
                            new ColorDrawable(AppUtils.resolveColor(
                                    this.getActivity(),
                                    miniAppId, 
                                    ListEngineConfig.THEME_BACKGROUND_KEY,
                                    AppUtils.themeVariant(themeIndex))));
                }
            }
            if(this.enabledColor != null)
            {
                if(AppContextProvider.useFluidLayout)
                {
                    Drawable d = button.getBackground();
                    if(d instanceof StateListDrawable){
                        StateListDrawable sld = (StateListDrawable)d;
                        sld.mutate();

                        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
                        Drawable[] children = dcs.getChildren();
                        for(int i=1;i<children.length;i++){
                            if(children[i] != null && children[i] instanceof GradientDrawable){
                                GradientDrawable gd = (GradientDrawable)children[i];
                                gd.mutate();
                                gd.setColor(enabledColor);
                            }
                        }
                        button.setBackgroundDrawable(sld);
                    }
                }else
                {
                    // The non-fluid background is installed only here, so it appears only when an
                    // enabled colour was given.
                    this.stateBackground.addState(
                            new int[]{android.R.attr.state_enabled}, new ColorDrawable(enabledColor.intValue()));
                    if(this.pressedColor != null || this.enabledColor != null)
                    {
                        AppUtils.setBackground(button, stateBackground);
                    }
                }
            }
    	}
    }
    
    @Override
    public void onFlagResult(int field, boolean value) 
    {
    	super.onFlagResult(field, value);
        switch(field)
        {
        	// Flag 181 only stores its value; it takes effect on the next tap in styleKind 2.
        	case 181:
                this.fluidEnabled = value;
        		break;    		
        }
    }    
}
