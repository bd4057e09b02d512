/*
 * Edits the properties of one owner, a module (ownerType 0), mini app (1) or screen (2), either as
 * a dialog with OK and Cancel or as an embedded fragment. populateView turns a list of property
 * codes into rows filled from ListDatabase and tags each row's controls with one Bundle naming the
 * owner row and PROPERTYTYPE, in which edits set CHANGED. Pickers and started activities answer
 * through the listener methods and onActivityResult, which find the control again by that tag.
 * validateAndSave hands propertiesContainer to AppUtils.saveProperties on OK, on detach unless
 * skipSaveOnResume is set, and after each result when embedded.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every picker listener interface so the child dialogs it opens can write their results
 * straight back into the matching property row. Each callback finds that row's value view by
 * property type rather than by holding a reference, so the lookup still works after the view tree
 * has been rebuilt.
 */
public class PropertiesDialog
  extends androidx.fragment.app.DialogFragment
  implements AdUnitDetailsDialog.AdUnitSaveListener, ArticleInsertDialog.ArticleInsertListener, ColorPaletteDialog.ColorSelectListener, IconPickerDialog.IconPickerListener,
             FormattedTextDialog.FormattedTextListener, TitledValuePickerDialog.ValuePickerListener, PropsPickerDialog.PropsPickerListener, ScreenPickerDialog.ScreenSelectListener,
             SectionsDialog.SectionsListener, TableDetailsDialog.TableDetailsListener
  {
    /**
     * Static, so one counter serves every instance. assignId draws from it, resetViewIds sets it
     * back to 1 at the start of each populateView, and nextViewId wraps it to 1 after 0x000FFFFF,
     * so assigned ids stay positive and inside that range.
     */
    protected static AtomicInteger viewIdCounter = new AtomicInteger(1);
    /**
     * Shown while a Drive file read started from request 1019 runs, and hidden again in that
     * task's listener.
     */
    private ProgressBar progressBar;
    /**
     * Set only when a row with property kind 39 builds its data-configuration panel. onResume
     * refreshes its text from the database whenever it is non-null, so the name follows changes
     * made in the configuration screens opened from that row.
     */
    private TextView dataConfigName;
    PropertiesCallback callback;
    /**
     * Holds every property row. It is the root that findViewByProperty searches and the tree
     * handed to AppUtils.saveProperties. saveProperties treats null here as "no rows were built".
     */
    LinearLayout propertiesContainer;
    /**
     * Receives the horizontal strip of caption links added for rows of property kind 20.
     */
    LinearLayout headContainer;
    /**
     * Holds the OK and Cancel buttons. It is hidden when the fragment is embedded, because
     * embedded mode saves after each activity result instead.
     */
    LinearLayout okCancelContainer;
    /**
     * Root of the inflated layout. applyInsert looks views up inside it by the ids that assignId
     * gave them.
     */
    View dialogView;
    private ColorPickerDialog colorDialog;
    /**
     * -99999 means no module item has been chosen. With ownerType 0, isInvalidState reports that
     * case as invalid. Otherwise the value picks the module property list, indexes the module name
     * array and is passed to every database read.
     */
    int itemId = -99999;
    /**
     * -1 marks an unset owner, which isInvalidState rejects. 0, 1 and 2 select the module, mini
     * app or screen branch in each switch, including which id becomes KEYROWID.
     */
    int ownerType = -1;
    long moduleId = 0L;
    long miniAppId = 0L;
    int listingId = -1;
    long screenId = 0L;
    /**
     * Chooses the screen-specific property list when ownerType is 2, and is passed to
     * PropsPickerDialog so its choices match that screen.
     */
    private int pickerScreenId = 0;
    /**
     * When true, onDetach skips its automatic save. OK, Cancel and the no-rows path set it, and
     * onDetach clears it again, so it only covers the one detach that follows.
     */
    boolean skipSaveOnResume = false;
    /**
     * Read from the ARGRECREATEACTIVITYONSAVE argument. After a successful save it makes
     * saveProperties call restartHost instead of refreshing in place.
     */
    boolean recreateOnSave = false;
    /**
     * Starting size, replaced in onCreate by an integer resource. It is used for the radio
     * options, with unit 2, which is scaled pixels.
     */
    private float textSize = 14.0F;
    /**
     * Mini-app theme option, read from property 35 in populateView. AppUtils.themeVariant turns it
     * into the variant used whenever a colour value is resolved for display.
     */
    private int colorThemeId = -1;
    /**
     * When true, the rows come from the code list stored in property 179 of the owner instead of
     * the fixed list for the owner type.
     */
    private boolean listMode = false;
    /**
     * Any value other than -1 gives an empty property list when listMode is off, so no rows are
     * built.
     */
    private int forcedType = -1;
    /**
     * Shown above the rows only when it is not empty.
     */
    private String specialHeading = "";

    /**
     * The fragment framework needs a public no-argument constructor. It leaves ownerType at -1,
     * which isInvalidState treats as invalid until a caller sets the owner.
     */
    public PropertiesDialog()
      {
        // No Arg Constructor
      }

    /**
     * Sets only the owner type. The item, module, mini-app and screen ids still come from the
     * setters, and they must be set before the view is created.
     */
    public PropertiesDialog( int inOwnerType )
      {
        ownerType = inOwnerType;
      }

    /**
     * Factory that only fixes the owner type. Callers still set the ids and modes before showing
     * the fragment.
     */
    static PropertiesDialog newInstance( int inOwnerType )
      {
        PropertiesDialog f = new PropertiesDialog(inOwnerType);
        return f;
      }

    /**
     * Reads the input text size and the recreate-on-save flag. It then retains the instance, which
     * keeps the ids set through setters across configuration changes, because they are never
     * written to arguments or saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);

        textSize = getResources().getInteger(R.integer.mab_property_input_int_text_size);

        Bundle args = getArguments();

        if (args != null)
          {
            // Defaults to false when the argument is missing, so a save then refreshes in place
            // instead of restarting the host.
            recreateOnSave = args.getBoolean("ARGRECREATEACTIVITYONSAVE", false);
          }

        // Without retention a re-created fragment would come back through the no-argument
        // constructor with ownerType -1 and show only the error text.
        setRetainInstance(true);
      }

    /**
     * Re-reads the module's data configuration name each time the fragment resumes, which includes
     * returning from the configuration activities started from the kind 39 row.
     */
    @Override
    public void onResume()
      {
        super.onResume();
        if (dataConfigName != null)
          {
            ListDatabase sql = new ListDatabase(getActivity());
            AppUtils.openDatabase(sql, null, null);
            // Follows module, then its list item, then that item's configuration id, then the
            // configuration title. NameOverrides may replace the raw title before it is shown.
            long cfg = sql.getModuleListItemId(moduleId);
            int tableId = sql.getItemConfigId((int) cfg);
            String tabName = sql.getConfigurationTitle(tableId);
            tabName = NameOverrides.resolveName(tabName);
            dataConfigName.setText(tabName);
            sql.closeDatabase();
          }
      }

    /**
     * Chooses the layout path by presentation. As a dialog it wraps the layout and sets up the
     * window first. Embedded, it inflates into the supplied container without attaching. Both
     * paths end in populateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
        if (getShowsDialog())
          {
            // With attachToRoot true, inflate returns its root, so dialogView is this wrapper and
            // the properties layout is its child.
            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialogView = inflater.inflate(R.layout.mab_properties_dialog, wrapper, true);
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Window features must be requested before the dialog's content is set, which
            // DialogFragment does after onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Clearing these two flags lets the EditTexts in the dialog take focus and open the
            // soft keyboard. The hidden soft-input state keeps the keyboard closed when the dialog
            // first opens.
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                         | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                                );
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            AppUtils.styleDialog(getDialog());
            return populateView(inflater, dialogView, savedInstanceState);
          }
        else
          {
            // Embedded case: inflated without attaching, because the fragment manager adds the
            // returned view to the container itself.
            dialogView = inflater.inflate(R.layout.mab_properties_dialog, container, false);
          }

        return populateView(inflater, dialogView, savedInstanceState);
      }

    public int getItemId()
      {
        return itemId;
      }

    public void setItemId(int itemId)
      {
        this.itemId = itemId;
      }

    /**
     * Caption for the owner type. populateView calls it only when ownerType isn't 0, because a
     * module heading also shows the module's name.
     */
    private String dialogTitle()
      {
        switch (ownerType)
          {
            case 0:
              return getString(R.string.mab_set_module_properties_caption);
            case 1:
              return getString(R.string.menu_miniapp_properties);
            case 2:
              return getString(R.string.menu_screen_properties);
            default:
              return getString(R.string.mab_properties_dialog_title);
          }
      }

    /**
     * Returns the stock dialog unchanged. Title removal, focus flags and styling are applied in
     * onCreateView instead.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
      {
        Dialog d = super.onCreateDialog(savedInstanceState);
        return d;
      }

    /**
     * A MabActivity host is refreshed through onAudioPrepared. Any other host is recreated, which
     * rebuilds its views from the saved properties.
     */
    void restartHost()
      {
        if (getActivity() instanceof MabActivity)
          {
            ( ( MabActivity ) getActivity() ).onAudioPrepared();
          }
        else
          {
            getActivity().recreate();
          }
      }

    /**
     * OK-button path. It saves, dismisses and then refreshes the host in a way that depends on the
     * owner type. If validation fails, the dialog stays open.
     */
    protected void saveProperties()
      {
        // A null container means populateView returned early or failed before building rows, so
        // there is nothing to save. The dialog is just dismissed.
        if (propertiesContainer != null)
          {
            // False, for example when the mini-app name is empty, leaves the dialog open and
            // skipSaveOnResume untouched, so the user can correct the value.
            if (validateAndSave())
              {
                try
                  {
                    // Exceptions from dismiss are swallowed so that the host refresh below still
                    // runs after a save that succeeded.
                    dismiss();
                  }
                  catch (Exception e)
                    {
                    }

                // Module owner: after the save the host either restarts or reloads its module
                // views, which applies the new values.
                if (ownerType == 0)
                  {
                    // The host may already be finishing by the time dismiss returns, and then no
                    // refresh is attempted.
                    if (getActivity() != null && !getActivity().isFinishing())
                      {
                        if (recreateOnSave)
                          restartHost();
                        else
                          {
                            // Module views are reloaded only on a MabActivity that is showing at
                            // least one module. Errors during the reload are ignored because the
                            // save has already happened.
                            if (getActivity() instanceof MabActivity && ((MabActivity) getActivity()).visibleModuleCount > 0)
                              {
                                try
                                  {
                                    ((MabActivity) getActivity()).loadModuleViews(true);
                                  }
                                  catch (Exception e) {}
                              }
                          }
                      }
                  }

                // Mini-app and screen owners both show the resetting message. With recreateOnSave
                // set, the host is also restarted.
                if (ownerType == 1
                  || ownerType == 2)
                    AppUtils.showMessage(getActivity(), getResources().getString(R.string.mab_general_resetting_screen));
                if ((   ownerType == 1
                     || ownerType == 2)
                     && recreateOnSave)
                  restartHost();
                // A mini-app change refreshes the main screen when it is the host. Otherwise a
                // restart flag is recorded in AppPrefs for later.
                if (ownerType == 1)
                  {
                    if (getActivity() instanceof MabActivityMainScreen)
                      ( ( MabActivityMainScreen ) getActivity() ).refreshScreen();
                    else
                      AppPrefs.getInstance().setRestartRequired(true);
                  }
                // Stops the onDetach that follows dismiss from saving the same values a second
                // time.
                skipSaveOnResume = true;
              }
          }
        else
          {
            // Same reason as after a save: onDetach must not try to save rows that were never
            // built.
            skipSaveOnResume = true;
            try
              {
                dismiss();
              }
              catch (Exception e)
                {
                  // Fail Silently
                }
          }
      }

    /**
     * Re-points an AdUnitDetailsDialog already in the fragment manager under the tag AdUnitDialog
     * at this instance. That way its result still reaches onAdUnitSaved when this view is rebuilt
     * while the ad-unit dialog is open.
     */
    private void attachAdUnitListener()
      {
        Fragment dlgFrag = getFragmentManager().findFragmentByTag("AdUnitDialog");
        if (dlgFrag != null && dlgFrag instanceof AdUnitDetailsDialog)
          {
            ((AdUnitDetailsDialog) dlgFrag).setListener((AdUnitDetailsDialog.AdUnitSaveListener) this);
          }
      }

    /**
     * Builds every property row into retVal and returns retVal in all cases. Any exception during
     * the build is passed to ModuleFragment.reportError, and the rows built so far are kept.
     */
    private View populateView(LayoutInflater inflater, View retVal, Bundle savedInstanceState)
      {
        // An unset owner or a module without an item id gets one error line instead of rows, and
        // propertiesContainer stays null.
        if (isInvalidState())
          {
            Log.d("", "");
            if (retVal != null && retVal instanceof ViewGroup)
              {
                TextView view = new TextView(getActivity());
                view.setText(AppContextProvider.getAppContext().getString(R.string.mab_general_module_error_msg));
                ((ViewGroup)retVal).addView(view);
              }
            return retVal;
          }
        try
          {
            int[] propertyList;
            int[] baseList = new int[0];
            attachAdUnitListener();
            // Resets the id counter before any assignId call, so each build hands out ids from 1
            // in row order.
            resetViewIds();

            ListDatabase sql = new ListDatabase(getActivity());
            AppUtils.openDatabase(sql, null, null);
            // Property 35 of the mini app, read with 1 as default, is mapped through option table
            // 35 into the theme id used for colour previews.
            colorThemeId = ListEngineConfig.getOptionValue(35, sql.getPropertyInteger(miniAppId, null, 35, 1));
            listingId = sql.getListItemId(miniAppId);
            // List mode ignores the fixed property lists. The codes come from the text stored
            // under property 179 for the current owner row.
            if (listMode)
              {
                long keyRowId;
                // Picks the owner row whose property text is read, using the same mapping as each
                // row's KEYROWID below.
                switch (ownerType)
                  {
                    case 0:
                      keyRowId = moduleId;
                      break;
                    case 1:
                      keyRowId = miniAppId;
                      break;
                    case 2:
                      keyRowId = screenId;
                      break;
                    default:
                      keyRowId = 0L;
                      break;
                  }
                List<String> dummy = new ArrayList<>();
                // AppUtils.parseIntList returns the codes in stored order. They are unboxed into
                // the array, so rows appear in that order.
                List list = AppUtils.parseIntList(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), 179, ownerType));
                propertyList = new int[list.size()];
                for (int n = 0; n < list.size(); n++)
                  {
                    propertyList[n] = (Integer) list.get(n);
                  }
              }
            else if (forcedType != -1)
              {
                // A forced type with list mode off builds no rows at all.
                propertyList = new int[]{};
              }
            else
              {
                // Default path: a fixed property list for the owner type. Any other ownerType
                // leaves baseList empty.
                switch (ownerType)
                  {
                    case 0:
                      baseList = AppUtils.getModulePropertyTypes(itemId);
                      break;
                    case 1:
                      baseList = AppUtils.getAppPropertyTypes();
                      break;
                    case 2:
                      // A screen uses its own property list when AppUtils reports one for
                      // pickerScreenId, otherwise the default screen list.
                      if (AppUtils.hasScreenSpecificProperties(pickerScreenId))
                        {
                          baseList = AppUtils.getScreenPropertyTypes(pickerScreenId, false);
                        }
                      else
                        {
                          baseList = AppUtils.getDefaultScreenPropertyTypes();
                        }
                      break;
                    default:
                      break;
                  }

                // Mini-app lists are used as given. Module and screen lists go through
                // AppUtils.filterProperties, and module lists are then sorted as well.
                propertyList = ownerType != 1 ? AppUtils.filterProperties(baseList) : baseList;

                if (ownerType == 0)
                  propertyList = AppUtils.sortProperties(propertyList);
              }

            TextView specialHeadView = (TextView) retVal.findViewById(R.id.tv_ma_properties_special_heading);
            // Compared with the empty string, so a blank heading keeps the view in its layout
            // default state.
            if (specialHeadView != null && !specialHeading.equals(""))
              {
                specialHeadView.setVisibility(View.VISIBLE);
                specialHeadView.setText(specialHeading);
              }

            okCancelContainer = (LinearLayout) retVal.findViewById(R.id.ll_ma_properties_ok_cancel_container);
            // Embedded use has no OK or Cancel. Values are saved from onActivityResult and from
            // the host instead.
            if (! getShowsDialog() )
              okCancelContainer.setVisibility( View.GONE );
            else
              {
                Button okButton = ( Button ) retVal.findViewById( R.id.btn_props_dlg_ok );
                // OK runs saveProperties, which validates, saves and then dismisses.
                okButton.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                        {
                          saveProperties();
                        }
                    });

                Button cancelButton = ( Button ) retVal.findViewById( R.id.btn_props_dlg_cancel );
                // Cancel sets the skip flag before dismissing, so onDetach does not save and the
                // edits are discarded.
                cancelButton.setOnClickListener( new View.OnClickListener()
                    {
                      @Override
                      public void onClick( View view )
                        {
                          skipSaveOnResume = true;
                          try
                            {
                              getDialog().dismiss();
                            }
                          catch (Exception e)
                            {
                            }
                        }
                    });
              }

            // Kept for the Drive read in request 1019, which shows it while the read runs.
            progressBar = ( ProgressBar ) retVal.findViewById( R.id.pb_wait );

            propertiesContainer = (LinearLayout) retVal.findViewById(R.id.ll_ma_properties_dialog_container);
            // Emptied first, so a rebuild of a retained instance does not stack a second copy of
            // each row.
            propertiesContainer.removeAllViews();
            //
            //  Setup colours with defaults.
            //
            LinearLayout colorCodeHead = (LinearLayout)retVal.findViewById(R.id.ll_ma_color_code_head);
            LinearLayout colorCode = (LinearLayout)retVal.findViewById(R.id.ll_ma_color_code);
            int idColor;
            // The header strip and colour bar are coloured by owner type, and the heading text
            // below uses the same colour.
            switch (ownerType)
              {
                case 0:
                  idColor = R.color.green;
                  break;
                case 1:
                  idColor = R.color.blue;
                  break;
                case 2:
                  idColor = R.color.red;
                  break;
                default:
                  idColor = R.color.transparent;
              }
            int color = getResources().getColor(idColor);
            colorCode.setBackgroundColor(color);
            colorCodeHead.setBackgroundColor(color);
            //
            //  Setup Dialog Heading
            //
            headContainer = (LinearLayout) retVal.findViewById(R.id.ll_ma_properties_head_container);
            headContainer.removeAllViews();
            String headText;
            // A module heading adds the module's name, taken from the name array at index itemId.
            // An id outside that array throws and ends up in the catch at the bottom.
            if (ownerType == 0)
              headText = getString(R.string.mab_set_module_properties_caption) + ": "
                  + getResources().getStringArray(R.array.mab_module_names)[itemId];
            else
                headText = dialogTitle();
            TextView tvDialogHeading = (TextView) retVal.findViewById(R.id.tv_ma_properties_dialog_heading);
            tvDialogHeading.setText(headText);
            tvDialogHeading.setTextColor(color);
            //
            //  Setup Module Info Button
            //
            ImageButton infoButton = (ImageButton)retVal.findViewById(R.id.ib_ma_module_info);
            // Only modules have an info button. Its tag carries the item id that the click hands
            // to showModuleInfo.
            if (ownerType == 0)
              {
                infoButton.setTag(Integer.valueOf(getItemId()));
                infoButton.setOnClickListener(new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                      {
                        int mod = (Integer) v.getTag();
                        MabActivity.showModuleInfo(getActivity(), mod);
                      }
                  });
              }
            else
              infoButton.setVisibility(View.GONE);
            //
            //  Strap line
            //
            HorizontalScrollView hScroller = new HorizontalScrollView(getActivity());
            // The caption links for kind 20 rows sit in a horizontally scrolling strip at the top
            // of the header.
            hScroller.setPadding(0, 4, 0, 8);
            LinearLayout buttonArea = new LinearLayout(getActivity());
            buttonArea.setOrientation(LinearLayout.HORIZONTAL);
            hScroller.addView(buttonArea);
            headContainer.addView(hScroller);

            // Holds the property kind of the previous row, which decides whether a divider goes in
            // front of the next one.
            int lastType = -1;
            for (int i = 0; i < propertyList.length; ++i)
              {
                final int type = propertyList[i];
                // group is the row's layout resource. propType is the control kind that selects
                // one branch of the chain below.
                int group = AppUtils.getPropertyLayout(type);

                final int propType  = AppUtils.getPropertyType(type);

                // A kind 20 row also gets a link button in the header strip. Its caption matches
                // the row caption, which is how addCaptionLink finds the row to scroll to.
                if (propType == 20)
                  {
                    addCaptionLink(inflater, propertyList[i], buttonArea);
                  }

                // A solid divider goes only between two rows that are both not kind 20. Each kind
                // 20 row after the first gets a transparent one. For kinds [0, 20, 3, 3] that
                // gives a transparent divider before index 1, none before index 2 because the
                // previous row is kind 20, and a solid one before index 3.
                boolean addDivider = (i > 0 && propType != 20 && lastType != 20);

                if (addDivider || ( i > 0 && propType == 20) )
                  {
                    View divider = inflater.inflate(addDivider ? R.layout.mab_divider : R.layout.mab_divider_trans, null);
                    propertiesContainer.addView(divider);
                  }

                boolean isFlag = AppUtils.hasOptions(type);
                // Inflated with no parent. The row is added to propertiesContainer once its
                // controls are set up.
                View propertyRow = inflater.inflate(group, null);

                TextView caption = (TextView)propertyRow.findViewById(R.id.tv_ma_module_property_caption);
                if (caption != null)
                  {
                    // Captions come from one string array indexed directly by the property code,
                    // so each code must be a valid index into it.
                    String captionText = getActivity().getResources().getStringArray(R.array.mab_property_captions_fluid)[type];
                    caption.setText(captionText);
                  }
                //
                //  Setup bundle identifying this property
                //
                final Bundle bundle = new Bundle();
                long keyRowId;
                // The owner id goes in under a key named for the owner type and always under
                // KEYROWID. The same value is used below for every database read of this row.
                switch (ownerType)
                  {
                    case 0:
                      bundle.putLong("MODULEID", moduleId);
                      keyRowId = moduleId;
                      break;
                    case 1:
                      bundle.putLong("MINIAPPID", miniAppId);
                      keyRowId = miniAppId;
                      break;
                    case 2:
                      bundle.putLong("SCREENID", screenId);
                      keyRowId = screenId;
                      break;
                    default:
                      keyRowId = 0L;
                      break;
                  }
                bundle.putLong( "KEYROWID", keyRowId );

                bundle.putInt("PROPERTYTYPE", type);

                // Kind 25: a selection of property codes. The hidden code view holds the stored
                // key text, and the names view shows the readable form.
                if (propType == 25)
                  {
                    Button pickerButton = (Button)propertyRow.findViewById( R.id.btn_ma_property_picker );
                    final TextView selectedNames = (TextView)propertyRow.findViewById( R.id.tv_ma_module_selected_props_names );
                    ImageButton clearSelection = (ImageButton)propertyRow.findViewById( R.id.ib_ma_module_clear);
                    final TextView selectedCodes = ( TextView ) propertyRow.findViewById( R.id.tv_ma_module_selected_props_code );
                    // assignId replaces the layout id with a counter value. After this the view
                    // can no longer be found by its R.id, so later code finds it through its
                    // Bundle tag instead.
                    assignId(selectedCodes);

                    if (pickerButton != null && selectedCodes != null && clearSelection != null)
                      {
                        pickerButton.setTag( bundle );
                        selectedCodes.setTag( bundle );
                        clearSelection.setTag( bundle );

                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        String selectedNamesText = AppUtils.getPropertyNames(getActivity(), keyValue);
                        // The code text is shown only when AppUtils.getPropertyNames can name
                        // something in it. Otherwise both views stay empty.
                        if (!selectedNamesText.equals(""))
                          {
                            selectedCodes.setText(keyValue);
                            selectedNames.setText(selectedNamesText);
                          }

                        // Clearing empties the codes and the names and marks the row changed, so
                        // an empty selection is saved.
                        clearSelection.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (vBundle != null)
                                  {
                                    // Control type 3 skips Button, CheckBox and RadioButton. Of
                                    // the views tagged with this bundle, only the hidden code view
                                    // is a plain TextView, so that is the view returned.
                                    TextView codeView = (TextView)findViewByProperty(propertiesContainer, 3, type);
                                    if (codeView != null)
                                      {
                                        codeView.setText("");
                                        Bundle keyBundle = (Bundle)codeView.getTag();
                                        keyBundle.putBoolean("CHANGED", true);
                                        if (selectedNames != null)
                                          {
                                            selectedNames.setText("");
                                          }
                                      }
                                  }
                              }
                          });

                        // Opens PropsPickerDialog seeded with the current codes. Its choice
                        // returns through onPropertiesSelected.
                        pickerButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (vBundle != null)
                                  {
                                    int propertyType = vBundle.getInt("PROPERTYTYPE");
                                    TextView codeView = (TextView) findViewByProperty(propertiesContainer, 3, propertyType);
                                    if (codeView != null)
                                      {
                                        String existingSelection = codeView.getText().toString();
                                        PropsPickerDialog dialog = new PropsPickerDialog();

                                        // Screen owners limit the picker to the property set of
                                        // pickerScreenId.
                                        if (ownerType == 2)
                                          dialog.setScreenId(pickerScreenId);

                                        dialog.setSelectionKey(existingSelection);
                                        dialog.setShowsDialog(true);

                                        Bundle args = new Bundle();
                                        args.putInt(PropsPickerDialog.KEY_ITEM_ID, itemId);
                                        args.putLong(PropsPickerDialog.KEY_MODULE_ID, moduleId);
                                        args.putInt(PropsPickerDialog.KEY_PROPERTY_LEVEL, ownerType);
                                        args.putInt(PropsPickerDialog.KEY_PROPERTY_TYPE, propertyType);
                                        // Show-all is enabled only when the row being edited is
                                        // property 179, the same code list that drives list mode.
                                        args.putBoolean(PropsPickerDialog.KEY_SHOW_ALL, propertyType == 179);
                                        dialog.setArguments(args);

                                        // Target request code 6 links the picker back to this
                                        // fragment, which lets its listener call reach this
                                        // instance.
                                        dialog.setTargetFragment(PropertiesDialog.this, 6);
                                        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.add(dialog, "PropsPickerDialog");
                                        ft.commit();
                                      }
                                  }
                              }
                          });
                      }
                  }
                else if (propType == 0 || propType == 5 || propType == 6 || propType == 21 || propType == 26
                    || propType == 30 || propType == 31 || propType == 32 || propType == 33)
                  {
                    // Free-text kinds, including the URL kinds 21 and 26. The EditText holds the
                    // stored text directly.
                    final EditText text = (EditText) propertyRow.findViewById(R.id.et_ma_module_property);
                    assignId(text);
                    if (text != null)
                      {
                        // Setting the bare text class replaces the layout's input type, which
                        // removes any capitalisation flag it had.
                        if (type == 245)
                          {
                            // Stop autocapitalisation on this field.
                            text.setInputType(InputType.TYPE_CLASS_TEXT);
                          }
                        text.setTag(bundle);
                        text.setText(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType));
                        // Added after setText, so loading the stored value does not count as a
                        // change. Any later setText, including those in onActivityResult, does
                        // mark the row changed.
                        text.addTextChangedListener(new TextWatcher()
                          {
                            @Override
                            public void afterTextChanged(Editable editable)
                              {
                                Bundle bandle = (Bundle) text.getTag();
                                bandle.putBoolean("CHANGED", true);
                              }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                              {
                              }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                              {
                              }
                          });
                        // Property 255 accepts only values within 3 to 10000 through
                        // RangeInputFilter.
                        if (propType == 6 && type == 255)
                          {
                            text.setFilters(new InputFilter[]{new RangeInputFilter("3", "10000")});
                          }
                        // URL kinds get a capture button that opens MMBrowser on the current text.
                        // The page picked there returns in request 1009.
                        if (propType == 21 || propType == 26)
                        {
                          Button pickerButton = ( Button ) propertyRow.findViewById( R.id.btn_ma_url_capture );
                          pickerButton.setTag(bundle);
                          pickerButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                            {
                              Bundle vBundle = ( Bundle ) v.getTag();
                              if (vBundle != null)
                              {
                                Intent webpageBrowser = new Intent(getActivity(), MMBrowser.class);
                                webpageBrowser.putExtra("WEBSITE", text.getText().toString());
                                webpageBrowser.putExtra("ALLOWATTACH", true);
                                // Theme and the host's extra values are passed only when the host
                                // is a MabDriveRootSherlockActivity.
                                if (getActivity() instanceof MabDriveRootSherlockActivity)
                                  {
                                    webpageBrowser.putExtra("", ((MabDriveRootSherlockActivity) getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
                                    webpageBrowser.putExtra("EX_ICRESPTH", getActivity().getIntent().getStringExtra("EX_ICRESPTH"));
                                    webpageBrowser.putExtra("EX_ICSTR", getActivity().getIntent().getStringExtra("EX_ICSTR"));
                                    webpageBrowser.putExtra("EX_MANAME", ((MabDriveRootSherlockActivity)getActivity()).maName);
                                  }
                                // The property code travels with the intent and comes back as
                                // EX_PROP_TYPE, which is how request 1009 finds this row again.
                                webpageBrowser.putExtra("EX_PROP_TYPE", type);

                                startActivityForResult(webpageBrowser, 1009);
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                              }
                            }
                          });

                          // Kind 26 also gets a document picker. With local storage it opens the
                          // image library in mode 2; otherwise it opens the Drive file picker,
                          // starting in the stored Drive folder when one is set. Both use request
                          // 1024.
                          if (propType == 26)
                          {
                            Button pickerButton2 = (Button)propertyRow.findViewById(R.id.btn_pdf_picker);
                            pickerButton2.setTag(bundle);
                            pickerButton2.setOnClickListener(new View.OnClickListener()
                            {
                              @Override
                              public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (vBundle != null)
                                {
                                  if (AppUtils.useLocalStorage(getActivity(), false))
                                  {
                                    Intent attachIntent = new Intent(getActivity(), MabActivityImageLibrary.class);
                                    attachIntent.putExtra("EX_PROP_TYPE", type);
                                    attachIntent.putExtra("EX_IL_DRIVE", true);
                                    attachIntent.putExtra("EX_MT", 2);
                                    attachIntent.putExtra("EX_LT_THM_OVRIDE", ((MabDriveRootSherlockActivity)getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
                                    startActivityForResult(attachIntent, 1024);
                                  }
                                  else
                                  {
                                    Intent attachIntent = new Intent(getActivity(),DrivePrototypes_FilePicker.class);
                                    attachIntent.putExtra("ORIGINALREQUESTCODE", 1024);
                                    attachIntent.putExtra("", true);
                                    attachIntent.putExtra("", true);
                                    attachIntent.putExtra("PROPERTYTYPE",type);
                                    String driveFolderResourceId = AppUtils.getDriveFolderId();
                                    if (driveFolderResourceId != null && !driveFolderResourceId.equals(""))
                                    {
                                      // The stored folder id is decoded into a DriveId only when
                                      // it is neither null nor empty.
                                      attachIntent.putExtra("INITIALFOLDERID", DriveId.decodeFromString(driveFolderResourceId));
                                    }
                                    startActivityForResult(attachIntent, 1024);
                                  }
                                }
                              }
                            });
                          }
                        }
                      }
                  }
                else if (propType == 39)
                  {
                    // Kind 39: the module's data configuration. A toggle button shows the
                    // maintenance panel, which names the linked configuration and opens the
                    // configuration, table and field editors.
                    Button captureField = ( Button ) propertyRow.findViewById(R.id.btn_data_capture);
                    captureField.setTag(bundle);
                    final LinearLayout maintainFields = (LinearLayout) propertyRow.findViewById(R.id.ll_ma_mod_data_field_maintain);
                    if (maintainFields != null)
                      {
                        // Kept in a field so that onResume can refresh the name after those
                        // editors return.
                        dataConfigName = (TextView) propertyRow.findViewById(R.id.tv_maintain_cfg_name);
                        Button closeCfg = (Button) propertyRow.findViewById(R.id.btn_ma_mod_data_close_cfg);
                        closeCfg.setVisibility(View.GONE);

                        // Zero or less means the module has no list item yet, so one is created
                        // and linked here before the name is shown.
                        int cfg = (int) sql.getModuleListItemId(moduleId);
                        if (cfg <= 0)
                          {
                            //
                            //  No data configuration yet, create one linked to the first table.
                            //
                            sql.beginTransaction();
                            try
                              {
                                // Inserted under the mini app. insertItem returns -1 on failure,
                                // and then nothing else runs.
                                long newCfg = sql.insertItem(getActivity(), "", 0, "", null, null, null, null,
                                        Integer.valueOf((int) miniAppId), "", 1);
                                if (newCfg != -1L)
                                  {
                                    cfg = (int) newCfg;
                                    int tableId = sql.getDefaultConfigurationId();
                                    Cursor cursor = sql.queryConfigFields(Integer.valueOf(tableId), false);
                                    boolean linked = false;
                                    // Only the first field returned for the default configuration
                                    // is linked, and only when its id is positive.
                                    if (cursor.moveToFirst())
                                      {
                                        int firstField = cursor.getInt(cursor.getColumnIndex("_id"));
                                        if (firstField > 0 && sql.insertItemField(cfg, tableId, firstField, "") != -1L)
                                          {
                                            linked = sql.setModuleListItemId(moduleId, cfg);
                                            if (linked)
                                              sql.setItemListConfig(cfg, tableId);
                                          }
                                      }
                                    cursor.close();
                                    if (linked)
                                      sql.markTransactionSuccessful();
                                  }
                              }
                            catch (Exception e)
                              {
                                e.printStackTrace();
                              }
                            finally
                              {
                                sql.endTransaction();
                              }
                          }

                        // Shows the configuration of cfg. When creation failed above, cfg stays at
                        // or below zero.
                        dataConfigName.setText( NameOverrides.resolveName(sql.getConfigurationTitle(sql.getItemConfigId(cfg))) );
                        Button changeCfg = (Button) propertyRow.findViewById(R.id.btn_ma_mod_data_change_cfg);
                        // Opens the configuration chooser for this module's list with request 9.
                        // onActivityResult stores the CONFIGID it returns.
                        changeCfg.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v) {
                              ListDatabase sql = new ListDatabase(getActivity());
                              AppUtils.openDatabase(sql, null, null);
                              int theme = ((MabDriveRootSherlockActivity)getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
                              // Ids are read again at click time, because the configuration may
                              // have changed since the row was built.
                              long cfg = sql.getModuleListItemId( moduleId);
                              String moduleName = sql.getPropertyText(moduleId, Integer.valueOf(itemId), 4, ownerType);
                              sql.closeDatabase();
                              Intent toConfig = DataConfigLauncher.createConfigIntent(getActivity(), miniAppId, cfg, moduleName, theme);
                              startActivityForResult(toConfig, 9);
                              getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                          });

                        Button modConfDataConfig = ( Button ) propertyRow.findViewById(R.id.btn_ma_mod_data_cfg);
                        // System configurations cannot be edited, so only a message is shown.
                        // Otherwise the table editor opens with the item's ordering and also
                        // returns on request 9.
                        modConfDataConfig.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                            {
                              ListDatabase sql = new ListDatabase( getActivity() );
                              AppUtils.openDatabase(sql, null, null);
                              int cfgId = ( int ) sql.getModuleListItemId( moduleId );
                              int tableId = sql.getItemConfigId( cfgId );
                              long tabId = tableId;
                              boolean locked = sql.isSystemConfiguration(tabId);
                              String tableName = sql.getConfigurationTitle(tableId);
                              if (locked)
                              {
                                AppUtils.showMessage(getActivity(),getString(R.string.mab_system_list_noedit_msg));
                              }
                              else
                              {
                                int theme = ( ( MabDriveRootSherlockActivity ) getActivity() ).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
                                int action = sql.getOrdering(Integer.valueOf(cfgId));
                                Intent toConfig = DataConfigLauncher.createTableEditIntent((MabDriveRootSherlockActivity)getActivity(), miniAppId, tabId, action, tableName, theme);
                                startActivityForResult(toConfig, 9);
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                              }
                              sql.closeDatabase();
                            }
                          });

                        Button fieldDataConfig = ( Button ) propertyRow.findViewById(R.id.btn_ma_mod_data_fields);
                        // Opens the field list of the linked table unless it is a system
                        // configuration.
                        fieldDataConfig.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                            {
                              ListDatabase sql = new ListDatabase( getActivity() );
                              AppUtils.openDatabase(sql, null, null);
                              long tableId = sql.getItemConfigId( ( int ) sql.getModuleListItemId( moduleId ) );
                              boolean isSystemList = sql.isSystemConfiguration(tableId);
                              sql.closeDatabase();
                              if (isSystemList)
                              {
                                AppUtils.showMessage(getActivity(),getString(R.string.mab_system_list_noedit_msg));
                              }
                              else
                              {
                                int theme = ( ( MabDriveRootSherlockActivity ) getActivity() ).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
                                DataConfigLauncher.openFieldList(getActivity(), miniAppId, tableId, moduleId, theme);
                              }
                            }
                          });

                        Button newDataField = ( Button ) propertyRow.findViewById(R.id.btn_ma_mod_data_new_field);
                        // The new field's rank is the sequence number of the last field in query
                        // order, or 0 when the table has no fields.
                        newDataField.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                            {
                              ListDatabase sql = new ListDatabase( getActivity() );
                              AppUtils.openDatabase(sql, null, null);
                              int tableId = sql.getItemConfigId( ( int ) sql.getModuleListItemId( moduleId ) );
                              long tabId = tableId;
                              if (sql.isSystemConfiguration(tabId))
                              {
                                AppUtils.showMessage(getActivity(),getString(R.string.mab_system_list_noedit_msg));
                              }
                              else
                              {
                                Cursor c = sql.queryConfigFields(Integer.valueOf(tableId), false);
                                int newRank = c.moveToLast() ? c.getInt(c.getColumnIndex("mmcfg_fld_seqnum")) : 0;
                                c.close();
                                DataConfigLauncher.openNewField(getActivity(), miniAppId, tabId, moduleId, newRank);
                              }
                              sql.closeDatabase();
                            }
                          });

                        // Toggles the maintenance panel between gone and visible on each press.
                        captureField.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                              {
                                Bundle vBundle = ( Bundle ) v.getTag();
                                if (vBundle != null && maintainFields != null)
                                  {
                                    maintainFields.setVisibility(maintainFields.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                                  }
                              }
                          });
                      }
                  }
                else if (propType == 27 || propType == 28 || propType == 35)
                  {
                    // Kinds 27, 28 and 35 hold a file reference whose stored value joins parts
                    // with AppUtils.VALUE_SEPARATOR. The first part goes in the field and the
                    // second in the label; a value with fewer than two parts leaves both empty.
                    EditText text = (EditText) propertyRow.findViewById(R.id.et_ma_module_property);
                    assignId(text);
                    TextView label = (TextView) propertyRow.findViewById(R.id.tv_ma_module_property);
                    if (text != null)
                      {
                        text.setTag(bundle);
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        if (!keyValue.equals(""))
                          {
                            String[] parts = keyValue.split(AppUtils.VALUE_SEPARATOR);
                            if (parts.length >= 2)
                              {
                                text.setText(parts[0]);
                                label.setText(parts[1]);
                              }
                          }
                        // Added after the initial fill, so only later edits mark the row changed.
                        text.addTextChangedListener(new TextWatcher()
                          {
                            @Override
                            public void afterTextChanged(Editable editable)
                              {
                                Bundle bandle = (Bundle) text.getTag();
                                bandle.putBoolean("CHANGED", true);
                              }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                              {
                              }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                              {
                              }
                          });
                        // Kind 35 uses the video picker button; kinds 27 and 28 use the document
                        // picker button.
                        Button pickerButton2 = (Button)propertyRow.findViewById(propType == 35 ? R.id.btn_video_picker : R.id.btn_pdf_picker);
                        pickerButton2.setTag(bundle);
                        pickerButton2.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                            {
                              Bundle vBundle = ( Bundle ) v.getTag();
                              if (vBundle != null)
                              {
                                // Request codes by kind. Local storage: 27 gives 1032 with library
                                // mode 4, 28 gives 1024 with mode 2, and 35 gives 1013 with mode
                                // 3. Drive picker: 27 gives 1025, 28 gives 1027 and 35 gives 1034.
                                // The initial 1026 is always replaced, because this handler only
                                // exists for those three kinds.
                                boolean localStorage = AppUtils.useLocalStorage(getActivity(), false);
                                int requestCode = 1026;
                                if (localStorage)
                                {
                                  Intent attachIntent = new Intent(getActivity(), MabActivityImageLibrary.class);
                                  attachIntent.putExtra("EX_PROP_TYPE", type);
                                  int source = -1;
                                  if (propType == 27)
                                  {
                                    source = 4;
                                    requestCode = 1032;
                                  }
                                  else if (propType == 28)
                                  {
                                    source = 2;
                                    requestCode = 1024;
                                    attachIntent.putExtra("EX_IL_DRIVE", true);
                                  }
                                  else if (propType == 35)
                                  {
                                    source = 3;
                                    requestCode = 1013;
                                    attachIntent.putExtra("EX_IL_DRIVE", true);
                                  }
                                  attachIntent.putExtra("EX_MT", source);
                                  attachIntent.putExtra("EX_LT_THM_OVRIDE", ((MabDriveRootSherlockActivity)getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
                                  startActivityForResult(attachIntent, requestCode);
                                }
                                else
                                {
                                  Intent attachIntent = new Intent(getActivity(),DrivePrototypes_FilePicker.class);
                                  if (propType == 27)
                                    requestCode = 1025;
                                  else if (propType == 28)
                                    requestCode = 1027;
                                  else if (propType == 35)
                                    requestCode = 1034;
                                  // The picker receives the request code and property code so that
                                  // its result can be routed back to this row.
                                  attachIntent.putExtra("ORIGINALREQUESTCODE", requestCode);
                                  attachIntent.putExtra("", true);
                                  attachIntent.putExtra("", true);
                                  attachIntent.putExtra("PROPERTYTYPE",type);
                                  startActivityForResult(attachIntent, requestCode);
                                }
                              }
                            }
                          });
                      }
                  }
                else if(propType == 23)
                  {
                    // Kind 23: a preview button. It does something only for item 40.
                    ImageButton contentPanel = ( ImageButton )propertyRow.findViewById( R.id.ib_ma_module_preview );
                    contentPanel.setOnClickListener( new View.OnClickListener()
                      {
                        @Override
                        public void onClick( View v )
                          {
                            if (itemId == 40)
                              {
                                MMContentPanel panel = new MMContentPanel(0, null);
                                panel.setShowsDialog(true);
                                Bundle args = new Bundle();
                                args.putBoolean("OVRDIS",true);
                                args.putLong("MODID", moduleId);
                                args.putLong("MAID", miniAppId);
                                args.putBoolean("", false);
                                args.putBoolean("SADS",true);
                                args.putBoolean("", true);
                                panel.setArguments(args);
                                panel.setDisplayMode(0);
                                // Saves first, so the preview panel reads the values currently in
                                // the form.
                                validateAndSave();
                                // Shown with the child fragment manager, so the preview belongs to
                                // this fragment.
                                panel.show(getChildFragmentManager(),"PREVIEW");
                              }
                          }
                      });
                  }
                else if (propType == 15)
                  {
                    // Kind 15: a spinner of action targets. The hidden text view holds the chosen
                    // action name, and that is the value saved.
                    String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    Spinner targets = (Spinner)propertyRow.findViewById(R.id.sp_ma_module_intent_targets);
                    final TextView tvTarget = (TextView)propertyRow.findViewById( R.id.tv_ma_module_intent_target );
                    assignId(tvTarget);
                    if (tvTarget != null)
                      {
                        tvTarget.setTag( bundle );
                        tvTarget.setText( keyValue );
                      }
                    List<String> spinnerArray = Arrays.asList(getResources().getStringArray(R.array.mab_module_intent_targets));
                    int position = -1;
                    if (!keyValue.equals(""))
                      {
                        // The loop runs over the size of the resource array but compares against
                        // ButtonActionsModule.actionNames, so the two arrays must line up index by
                        // index. An empty stored value leaves position at -1 and the spinner on
                        // its first item.
                        for (int n = 0; n < spinnerArray.size(); ++n)
                          {
                            if (ButtonActionsModule.actionNames[n].equals(keyValue) )
                              {
                                position = n;
                                break;
                              }
                          }
                      }

                    ArrayAdapter<String> spinnerAdapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                    spinnerAdapt.setDropDownViewResource( R.layout.mab_simple_spinner_dropdown_item );
                    targets.setAdapter(spinnerAdapt);

                    if (position != -1 )
                      targets.setSelection(position);

                    targets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                          @Override
                          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                          {
                            // The action name at the picked index replaces the hidden value and
                            // marks the row changed.
                            tvTarget.setText(ButtonActionsModule.actionNameAt(i));

                            Bundle bund = ( Bundle )tvTarget.getTag();
                            bund.putBoolean("CHANGED", true);
                          }

                          @Override
                          public void onNothingSelected(AdapterView<?> adapterView)
                          {

                          }
                        });
                  }
                else if (propType == 38)
                {
                  // Kind 38: a user group. The stored integer is a group id, kept as text in a
                  // hidden view, and the spinner shows the group names.
                  int groupId = sql.getPropertyInteger(keyRowId, Integer.valueOf(itemId), type, ownerType);
                  final TextView tvUgroupID = (TextView)propertyRow.findViewById( R.id.tv_ma_ugroup_selected_id );
                  assignId(tvUgroupID);
                  if (tvUgroupID != null)
                  {
                    tvUgroupID.setTag( bundle );
                    tvUgroupID.setText(String.valueOf(groupId));
                  }
                  final Spinner groups = (Spinner)propertyRow.findViewById( R.id.sp_ma_module_ugroups );
                  ImageButton clearSelection = ( ImageButton )propertyRow.findViewById( R.id.ib_ma_module_clear );
                  clearSelection.setTag( bundle );
                  // Clearing selects the first entry, the all-groups choice, and writes its id.
                  clearSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                      Bundle vBundle = ( Bundle ) v.getTag();
                      if (vBundle != null && tvUgroupID != null)
                      {
                        try
                          {
                            tvUgroupID.setText(String.valueOf(((ListItem5)groups.getAdapter().getItem(0)).getId()));
                            vBundle.putBoolean("CHANGED", true);
                            groups.setSelection(0);
                          }
                          catch (Exception e)
                            {
                              e.printStackTrace();
                            }
                      }
                    }
                  });

                  Cursor cursor = sql.getUserGroupsByApp(miniAppId, true);
                  List<ListItem5> spinnerArray = new ArrayList<>();
                  // The first entry stands for all users and carries ALL_GROUPS_ID. The mini app's
                  // groups follow in cursor order.
                  spinnerArray.add(new ListItem5(getResources().getString(R.string.mab_general_user_selection), MabActivityUserManagement.ALL_GROUPS_ID.longValue(), false));

                  cursor.moveToFirst();
                  while (!cursor.isAfterLast())
                    {
                      spinnerArray.add(
                          new ListItem5(cursor.getString(cursor.getColumnIndex("mapp_ug_name")), cursor.getInt(cursor.getColumnIndex("_id")), false));
                      cursor.moveToNext();
                    }

                  ArrayAdapter<ListItem5> spinnerAdapt = new ArrayAdapter<ListItem5>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                  spinnerAdapt.setDropDownViewResource( R.layout.mab_simple_spinner_dropdown_item );
                  groups.setAdapter(spinnerAdapt);

                  int position = -1;
                  // A stored 0 or an id with no match leaves the spinner on its first entry.
                  if (groupId != 0)
                    {
                      int n = -1;
                      for (ListItem5 ug : spinnerArray)
                        {
                          n++;
                          long cid = ug.getId();
                          if (cid == groupId )
                            {
                              position = n;
                              break;
                            }
                        }
                    }

                  if (position != -1)
                    groups.setSelection(position);

                  groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                      @Override
                      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                      {
                        // Writes the picked entry's id, not its position, into the hidden view.
                        tvUgroupID.setText(String.valueOf(((ListItem5)adapterView.getAdapter().getItem(i)).getId()));

                        Bundle bund =  (Bundle )tvUgroupID.getTag();
                        bund.putBoolean("CHANGED", true);
                      }

                      @Override
                      public void onNothingSelected(AdapterView<?> adapterView)
                      {

                      }
                    });
                  }
                else if (propType == 12)
                  {
                    // Kind 12: a time zone. The hidden view holds the zone id, and the spinner
                    // shows localized names.
                    String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    Spinner zones = (Spinner)propertyRow.findViewById(R.id.sp_ma_module_timezones);
                    final TextView tvZoneCode = (TextView)propertyRow.findViewById( R.id.tv_ma_module_timezone_selected_id );
                    assignId(tvZoneCode);
                    if (tvZoneCode != null)
                      {
                        tvZoneCode.setTag( bundle );
                        tvZoneCode.setText( keyValue );
                      }

                    Locale currentLocale = Locale.getDefault();
                    TimeZone defTimeZone = Calendar.getInstance(currentLocale).getTimeZone();
                    // The device's default zone is preselected unless the stored id is one of the
                    // known ids. An empty or unknown value therefore shows the device zone,
                    // although the hidden view keeps the stored text.
                    if (AppPrefs.getInstance().getTimeZoneIds().contains(keyValue))
                      defTimeZone = TimeZone.getTimeZone(keyValue);

                    int def = -1;
                    for (int n = 0; n < AppPrefs.getInstance().getTimeZoneIds().size(); ++n)
                      {
                        if (((String) AppPrefs.getInstance().getTimeZoneIds().get(n)).equals(defTimeZone.getID()))
                        {
                          def = n;
                          break;
                        }
                      }
                    // The names come from a list parallel to the id list, so index i of the
                    // spinner maps to the id at index i.
                    ArrayAdapter<String> spinnerAdapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, AppPrefs.getInstance().getTimeZoneNames(currentLocale));
                    spinnerAdapt.setDropDownViewResource( R.layout.mab_simple_spinner_dropdown_item );
                    zones.setAdapter(spinnerAdapt);

                    if ( def != -1 )
                      zones.setSelection(def);

                    zones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                      @Override
                      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                      {
                        tvZoneCode.setText((CharSequence) AppPrefs.getInstance().getTimeZoneIds().get(i));
                        Bundle bund = (Bundle)tvZoneCode.getTag();
                        bund.putBoolean("CHANGED", true);
                      }

                      @Override
                      public void onNothingSelected(AdapterView<?> adapterView)
                      {

                      }
                    });
                  }
                else if (propType == 14 || propType == 24 || propType == 36)
                  {
                    // Kinds 14, 24 and 36 are numbers limited to 1 to 9, 1 to 100 and 1 to 10000.
                    // The trailing 1 in the chain is never reached, because only these three kinds
                    // get here.
                    final EditText text = (EditText) propertyRow.findViewById(R.id.et_ma_module_property);
                    String maxValue = String.valueOf(propType == 14 ? 9 : propType == 24 ? 100 : propType == 36 ? 10000 : 1);
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new RangeInputFilter( "1", maxValue);
                    text.setFilters(filters);

                    assignId(text);
                    if (text != null)
                      {
                        text.setTag(bundle);
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        text.setText(keyValue);

                        // For kind 14 an empty value counts as 0. When the stored number equals
                        // the module's position on its screen, an error dialog that does not close
                        // by itself is shown. For example, stored "3" with screen position 3 shows
                        // it.
                        if (propType == 14 && sql.getModuleScreenPosition(moduleId, screenId) == (keyValue.equals("") ? 0 : Integer.valueOf(keyValue).intValue()))
                        {
                          ConfirmDialogBase errDialog = new ConfirmDialogBase(getString(R.string.mab_load_posn_error_title), getString(R.string.mab_load_posn_error_msg), null, 0, 0L, false);
                          errDialog.autoClose = false;
                          errDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "");
                        }
                        text.addTextChangedListener(new TextWatcher()
                          {
                              @Override
                              public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                              }

                              @Override
                              public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                              }

                              @Override
                              public void afterTextChanged(Editable editable) {
                                Bundle bandle = (Bundle)text.getTag();
                                bandle.putBoolean("CHANGED", true);

                              }
                          });
                      }
                  }
                else if (propType == 7)
                  {
                    // Kind 7: a seek bar whose stored text is an integer progress value.
                    final SeekBar seekBar = (SeekBar) propertyRow.findViewById(R.id.sb_ma_module_property);
                    assignId(seekBar);
                    if (seekBar != null)
                      {
                        seekBar.setTag(bundle);

                        // A value that does not parse, such as empty text, leaves the bar at its
                        // layout default and only prints the stack trace.
                        try
                          {
                            int keyValue = Integer.parseInt(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType));
                            seekBar.setProgress(keyValue);
                          }
                        catch (NumberFormatException nfe)
                          {
                            nfe.printStackTrace();
                          }
                        // Any progress change marks the row changed, including one made by code
                        // after this listener is set.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                          {
                            @Override
                            public void onProgressChanged(SeekBar bar, int i, boolean b)
                              {
                                Bundle bandle = (Bundle)seekBar.getTag();
                                bandle.putBoolean("CHANGED", true);
                              }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {

                            }
                          });
                      }
                  }
                else if (propType == 3)
                  {
                    // Kind 3: a checkbox that carries the caption itself, so it reads from the
                    // same caption array as the row caption.
                    final CheckBox checkControl = (CheckBox)propertyRow.findViewById(R.id.cb_ma_module_property);
                    assignId(checkControl);
                    if (checkControl != null)
                      {
                        String captionText = getActivity().getResources().getStringArray(R.array.mab_property_captions_fluid)[type];
                        checkControl.setText(captionText);
                        checkControl.setTag(bundle);
                        boolean value = sql.getPropertyBoolean(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        checkControl.setChecked(value);
                        // Attached after setChecked, so loading the stored value is not counted as
                        // a change.
                        checkControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                          {
                              @Override
                              public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                Bundle bandle = (Bundle) checkControl.getTag();
                                bandle.putBoolean("CHANGED",true);
                              }
                          });
                      }
                  }
                else if (propType == 9)
                  {
                    // Kind 9: formatted text stored as HTML. It has a format editor, a text-file
                    // import and, for property 275, a lyrics import.
                    TextView textView = (TextView) propertyRow.findViewById(R.id.tv_ma_property_static_text);
                    assignId(textView);
                    final ImageButton formatPanelButton = (ImageButton) propertyRow.findViewById(R.id.btn_ma_module_static_text_editor);
                    final ImageButton pickerButton = (ImageButton) propertyRow.findViewById(R.id.btn_ma_module_static_text_import);

                    // Property 275 reads lyrics from the audio file named in the property 258 row
                    // of the same sheet. Nothing happens when no such row exists.
                    if (type == 275)
                    {
                      Button lyricsButton = ( Button ) propertyRow.findViewById(R.id.btn_ma_module_get_lyrics);
                      if (lyricsButton != null)
                      {
                        lyricsButton.setVisibility(View.VISIBLE);
                        lyricsButton.setTag(bundle);
                        lyricsButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                              {
                                Bundle vBundle = ( Bundle ) v.getTag();
                                if (vBundle != null)
                                  {
                                    int propertyType = vBundle.getInt("PROPERTYTYPE");
                                    TextView targetText = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
                                    TextView songFileSource = ( TextView ) findViewByProperty(propertiesContainer, 3, 258 );
                                    if (songFileSource != null)
                                      {
                                        String sourcePath = songFileSource.getText().toString();
                                        if (!sourcePath.equals(""))
                                          {
                                            File audioFile;
                                            // A Drive reference is mapped to its locally stored
                                            // copy. Any other value is treated as a file path.
                                            if (DialogUtils.isDriveId(sourcePath))
                                            {
                                              String source = DialogUtils.driveBaseName(sourcePath);
                                              audioFile = AppUtils.findLocalFile(getActivity(), source, AppUtils.getFileExtension(sourcePath), false);
                                            }
                                            else
                                              {
                                                audioFile = new File(sourcePath);
                                              }

                                            if (audioFile != null && audioFile.exists())
                                              {
                                                try
                                                  {
                                                    // jaudiotagger reads the file's tag and takes its
                                                    // first lyrics field. Empty lyrics leave the text as
                                                    // it was, and read errors only print a stack trace.
                                                    String lyrics = AudioFileIO.read(audioFile).getTag().getFirst( FieldKey.LYRICS);
                                                    if (!lyrics.equals(""))
                                                      {
                                                        targetText.setText(lyrics);
                                                        Bundle bund = ( Bundle )targetText.getTag();
                                                        bund.putBoolean("CHANGED", true);
                                                      }
                                                  }
                                                  catch (Exception e)
                                                    {
                                                      e.printStackTrace();
                                                    }
                                              }
                                          }
                                        else
                                          AppUtils.showMessage(getActivity(), getString(R.string.mab_no_audio_file_msg));
                                      }
                                  }
                              }
                          });
                      }
                    }
                    if (textView != null && formatPanelButton != null && pickerButton != null)
                      {
                        pickerButton.setTag(bundle);
                        formatPanelButton.setTag(bundle);
                        textView.setTag(bundle);
                        // Stored HTML becomes styled text and is trimmed before it is shown.
                        CharSequence textInput = Html.fromHtml(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType));
                        textInput = AppUtils.trimText(textInput);
                        // Kept as an Editable so that the getText result can be cast to Spanned
                        // for Html.toHtml when the format editor opens.
                        textView.setText(textInput, TextView.BufferType.EDITABLE);  // N.B. Editable type allows us to perform Html.toHtml() on the
                        // text returned by the text view later.
                        textView.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                AppUtils.clickView((View) formatPanelButton);
                              }
                          });

                        // Opens FormattedTextDialog with the current text converted back to HTML.
                        // The edited text returns through onTextEntered.
                        formatPanelButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick( View v )
                              {
                                Bundle vBundle = ( Bundle ) v.getTag();
                                if (vBundle != null)
                                  {
                                    int propertyType = vBundle.getInt("PROPERTYTYPE");
                                    TextView targetText = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
                                    if (targetText != null)
                                      {
                                        String formattedString = Html.toHtml((Spanned) targetText.getText());
                                        FormattedTextDialog dialog = new FormattedTextDialog();
                                        dialog.setShowsDialog(true);

                                        Bundle args = new Bundle();
                                        args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, formattedString);
                                        args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, propertyType);
                                        args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
                                        args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, ownerType);
                                        dialog.setArguments(args);

                                        dialog.setTargetFragment(PropertiesDialog.this, 3);
                                        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.add(dialog, "FormattedTextDialog");
                                        ft.commit();
                                      }
                                  }
                              }
                          });

                        // Opens a file picker limited to txt files. Request 1020 then reads the
                        // chosen file into this row.
                        pickerButton.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      int propertyType = vBundle.getInt("PROPERTYTYPE");
                                      TextView targetText = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
                                      if (targetText != null)
                                        {
                                          Intent filePickerDialog = new Intent(getActivity(), MMManageAttachments.useNewFilePicker ? MabFilePickerDialogNew.class : MabFilePickerDialog.class);
                                          filePickerDialog.putExtra("START_PATH", "/sdcard");
                                          filePickerDialog.putExtra("CAN_SELECT_DIR", true);
                                          String [] strings = {"txt"};
                                          filePickerDialog.putExtra("FORMAT_FILTER", strings);
                                          filePickerDialog.putExtra("SELECTION_MODE", 1);
                                          filePickerDialog.putExtra("PROPERTYTYPE", propertyType);
                                          startActivityForResult(filePickerDialog, 1020 );
                                        }
                                    }
                                }
                          }
                        );
                      }
                  }
                else if (propType == 22)
                    {
                        // Kind 22: an optional ad unit stored as JSON. Any stored value ticks the
                        // checkbox and shows the details button.
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        CheckBox adsUnit = (CheckBox) propertyRow.findViewById(R.id.cb_insert_is_ad_unit);
                        final Button adsButton = ( Button ) propertyRow.findViewById(R.id.btn_get_ad_unit_details);
                        final TextView jsonString = (TextView) propertyRow.findViewById(R.id.tv_ad_unit_json_string);
                        assignId(jsonString);
                        jsonString.setTag( bundle );
                        jsonString.setText( keyValue );
                        if (!keyValue.equals("") )
                            adsUnit.setChecked(true);

                        adsButton.setVisibility(keyValue.equals("") ? View.GONE : View.VISIBLE);

                        // The details dialog starts from the current JSON, or from ContactAction's
                        // default JSON when the row is empty. Its listener is set directly, and
                        // attachAdUnitListener sets it again after a rebuild.
                        adsButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    AdUnitDetailsDialog dialog = new AdUnitDetailsDialog();
                                    Bundle args = new Bundle();
                                    args.putBoolean("OVRDIS", true);
                                    String jsonText = jsonString.getText().toString();
                                    args.putString("JSS",jsonText.equals("") ? ContactAction.defaultJson().toString() : jsonText);
                                    args.putInt("PT", type);
                                    args.putLong("MAID", miniAppId);
                                    dialog.setArguments(args);
                                    dialog.setListener((AdUnitDetailsDialog.AdUnitSaveListener) PropertiesDialog.this);
                                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.add(dialog, "AdUnitDialog");
                                    ft.commit();
                                }
                            });

                        // Unticking hides the button, empties the JSON and marks the row changed,
                        // so the ad unit is removed on save. Ticking only shows the button.
                        adsUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                                adsButton.setVisibility(b ? View.VISIBLE : View.GONE);
                                if (!b)
                                {
                                   jsonString.setText("");
                                   Bundle bandle = (Bundle)jsonString.getTag();
                                   bandle.putBoolean("CHANGED", true);
                                }
                            }
                        });
                    }
                else if (propType == 19)
                  {
                    // Kind 19: sections stored as JSON. Invalid stored JSON skips the whole setup
                    // through the catch, and the row is added without handlers.
                    try
                      {
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        SectionList adsData = SectionList.fromJson(keyValue.equals("") ? null : new JSONObject(keyValue));
                        // An empty value is replaced by the JSON of the list that fromJson builds
                        // from null, so the hidden view always holds JSON.
                        if (keyValue.equals(""))
                          {
                            keyValue = SectionList.toJson(adsData).toString();
                          }
                        final TextView jsonString = (TextView) propertyRow.findViewById(R.id.tv_ma_module_sections_json);
                        final TextView summText = (TextView) propertyRow.findViewById(R.id.tv_ma_module_sections_summary);
                        final TextView sectionTitlesText = (TextView) propertyRow.findViewById(R.id.tv_ma_module_sections_list);
                        assignId(jsonString);
                        final Button captureButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_sections_capture);
                        final ImageButton secDeleteButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                        if (jsonString != null && jsonString != null && captureButton != null && secDeleteButton != null)
                        {
                            jsonString.setTag( bundle );
                            captureButton.setTag( bundle );
                            secDeleteButton.setTag( bundle );
                            if (adsData != null)
                            {
                              summText.setText(adsData.describe(getActivity()));
                              sectionTitlesText.setVisibility(adsData.size() > 0 ? View.VISIBLE : View.GONE);
                              sectionTitlesText.setText(adsData.joinTitles(getActivity()));
                            }
                            jsonString.setText(keyValue);

                            // Reset rebuilds the list from null, which is the same default used
                            // for an empty value, and marks the row changed.
                            secDeleteButton.setOnClickListener(new View.OnClickListener()
                              {
                                @Override
                                public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null && jsonString != null)
                                  {
                                    try {
                                      SectionList adsData2 = SectionList.fromJson((JSONObject)null);
                                      jsonString.setText(SectionList.toJson(adsData2).toString());
                                      summText.setText(adsData2.describe(getActivity()));
                                      sectionTitlesText.setText(adsData2.joinTitles(getActivity()));
                                    } catch (JSONException ee) {
                                      ee.printStackTrace();
                                    }
                                    Bundle ssk = (Bundle) jsonString.getTag();
                                    ssk.putBoolean("CHANGED", true);
                                  }
                                }
                              });

                            // Opens SectionsDialog on the current JSON. The summary and title
                            // views are passed to it, and the confirmed list returns through
                            // onSectionsConfirmed.
                            captureButton.setOnClickListener(new View.OnClickListener()
                            {
                              @Override
                              public void onClick(View v)
                              {
                                final Bundle vBundle = ( Bundle ) v.getTag();

                                if (vBundle != null)
                                {
                                  TextView adsJson = ( TextView ) findViewByProperty(propertiesContainer, 3, type);
                                  if (adsJson != null)
                                  {
                                    String jsonText = adsJson.getText().toString();
                                    SectionsDialog secDialog = new SectionsDialog();
                                    secDialog.setShowsDialog(true);
                                    secDialog.setOutputTitleView(summText);
                                    secDialog.setOutputCountView(sectionTitlesText);
                                    // For item 42, the section title is read from the
                                    // SectionedModuleFragment that the activity holds under the
                                    // module id as tag.
                                    if (itemId == 42)
                                      {
                                        String keyStringRowId = Long.valueOf(moduleId).toString();
                                        Fragment sectionFrag = getActivity().getSupportFragmentManager().findFragmentByTag(keyStringRowId);
                                        if (sectionFrag != null && sectionFrag instanceof SectionedModuleFragment)
                                        {
                                          secDialog.setSectionTitle(((SectionedModuleFragment) sectionFrag).sectionTitle);
                                        }
                                      }
                                    Bundle args = new Bundle();
                                    args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, jsonText);
                                    args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, type);
                                    args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
                                    args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, ownerType);
                                    args.putLong(BaseDialogFragment2.KEY_MINI_APP_ID, miniAppId);
                                    secDialog.setArguments(args);
                                    secDialog.setTargetFragment(PropertiesDialog.this, 10);
                                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.add(secDialog, "SectionsCaptureDialog");
                                    ft.commit();
                                  }
                                }
                              }
                            });
                          }
                      }
                      catch (JSONException je)
                      {
                          je.printStackTrace();
                      }
                  }
                else if (propType == 18)
                  {
                    // Kind 18: a table stored as JSON. Invalid JSON skips the row's setup through
                    // the catch.
                    try
                      {
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        ListGrid tabData = ListGrid.fromJson(keyValue.equals("") ? null : new JSONObject(keyValue));
                        final TextView codeView = ( TextView ) propertyRow.findViewById(R.id.tv_ma_module_table_json);
                        final TextView summText = ( TextView )propertyRow.findViewById(R.id.tv_ma_module_table_summary);
                        // This tag lets onTableEdited find the summary again when the view it was
                        // handed is no longer attached.
                        summText.setTag("TAB_SUMM_1");
                        assignId(codeView);
                        Button propsButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_table_capture);
                        ImageButton deleteButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);

                        if (codeView != null && propsButton != null && deleteButton != null)
                        {
                          codeView.setTag(bundle);
                          propsButton.setTag(bundle);
                          deleteButton.setTag(bundle);
                          summText.setText(tabData.describe(getActivity()));
                          codeView.setText(keyValue);

                          // Reset writes the JSON of the default table built from null and marks
                          // the row changed.
                          deleteButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                            {
                              Bundle vBundle = ( Bundle ) v.getTag();
                              if (vBundle != null && codeView != null)
                              {
                                try
                                {
                                  ListGrid tabData2 = ListGrid.fromJson((JSONObject) null);
                                  codeView.setText(ListGrid.toJson(tabData2).toString());
                                  summText.setText(tabData2.describe(getActivity()));
                                }
                                catch (JSONException ee)
                                {
                                  ee.printStackTrace();
                                }
                                Bundle ssk = ( Bundle ) codeView.getTag();
                                ssk.putBoolean("CHANGED", true);
                              }
                            }
                          });

                          // Opens TableDetailsDialog on the current JSON. The edited table returns
                          // through onTableEdited.
                          propsButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                            {
                              Bundle vBundle = ( Bundle ) v.getTag();

                              if (vBundle != null)
                              {
                                TextView tableJson = ( TextView ) findViewByProperty(propertiesContainer, 3, type);
                                if (tableJson != null)
                                {
                                  String jsonText = tableJson.getText().toString();
                                  TableDetailsDialog tabDialog = new TableDetailsDialog();
                                  tabDialog.setShowsDialog(true);
                                  tabDialog.setCaptionView(summText);
                                  tabDialog.setFooterView(summText);
                                  Bundle args = new Bundle();
                                  args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, jsonText);
                                  args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, type);
                                  args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
                                  args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, ownerType);
                                  args.putLong(BaseDialogFragment2.KEY_MINI_APP_ID, miniAppId);
                                  tabDialog.setArguments(args);
                                  tabDialog.setTargetFragment(PropertiesDialog.this, 9);
                                  androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                  ft.add(tabDialog, "TableCaptureDialog");
                                  ft.commit();
                                }
                              }
                            }
                          });
                        }
                      }
                      catch (JSONException je)
                      {
                        je.printStackTrace();
                      }
                  }
                else if (propType == 17)
                  {
                    // Kind 17: an article insert stored as JSON. Kind 0 shows an image and kind 1
                    // shows quoted text.
                    String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    // Maps property codes 108 to 115 onto insert types 1 to 8, for the dialog
                    // constructor.
                    final int articleType = articleTypeIndex(type);
                    final ImageView imageView = (ImageView) propertyRow.findViewById(R.id.iv_ma_module_image_selected);
                    final TextView insertText = (TextView) propertyRow.findViewById(R.id.tv_ma_module_article_insert_text);
                    ListItem3 insert = null;
                    try
                      {
                        insert = ListItem3.fromJson(keyValue.equals("") ? null : new JSONObject(keyValue));
                      }
                    catch (JSONException je)
                      {
                        // Invalid JSON is treated as empty, so the default insert built from null
                        // is shown and stored as empty text.
                        keyValue = "";
                      }
                    if (insert == null)
                      insert = ListItem3.fromJson((JSONObject) null);

                    final TextView jsonView = (TextView) propertyRow.findViewById(R.id.tv_ma_module_article_insert_json);
                    final TextView typeView = (TextView) propertyRow.findViewById(R.id.tv_ma_module_article_insert_type);
                    // Ids are assigned to these four views because applyInsert later finds them in
                    // dialogView by the ids the insert dialog holds.
                    assignId(jsonView);
                    assignId(typeView);
                    assignId(insertText);
                    assignId(imageView);
                    Button captureButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_article_insert_capture);
                    ImageButton clearButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                    if (jsonView != null && typeView != null && captureButton != null && clearButton != null)
                      {
                        if (insert.getKind() == 0)
                          {
                            imageView.setVisibility(View.VISIBLE);
                            insertText.setVisibility(View.GONE);
                            setImageFromUri(type, Uri.parse(insert.getContentSource()), null, imageView);
                          }
                        else if (insert.getKind() == 1)
                          {
                            imageView.setVisibility(View.GONE);
                            insertText.setVisibility(View.VISIBLE);
                            setQuotedText(insert.getContentSource(), insertText);
                          }
                        jsonView.setTag(bundle);
                        captureButton.setTag(bundle);
                        clearButton.setTag(bundle);
                        typeView.setText(ListItem3.getDescription(getActivity(), insert));
                        jsonView.setText(keyValue);

                        // Clearing empties the JSON, resets the description, marks the row changed
                        // and hides the image after showing the placeholder.
                        clearButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle) v.getTag();
                                if (vBundle != null && jsonView != null)
                                  {
                                    jsonView.setText("");
                                    typeView.setText(getResources().getString(R.string.general_not_set));
                                    Bundle bandle = (Bundle) jsonView.getTag();
                                    bandle.putBoolean("CHANGED", true);
                                    setImageFromUri(type, Uri.parse(""), null, imageView);
                                    imageView.setVisibility(View.GONE);
                                  }
                              }
                          });

                        captureButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle) v.getTag();
                                if (vBundle != null)
                                  {
                                    TextView insertJson = (TextView) findViewByProperty(propertiesContainer, 3, type);
                                    if (insertJson != null)
                                      {
                                        String jsonText = insertJson.getText().toString();
                                        // The insert dialog gets the description, preview and
                                        // image views of this row, and applyInsert uses their ids
                                        // to update them.
                                        ArticleInsertDialog insertDialog = new ArticleInsertDialog(articleType);
                                        insertDialog.setShowsDialog(true);
                                        insertDialog.setTargetTextView(typeView);
                                        insertDialog.setPreviewTextView(insertText);
                                        insertDialog.setTargetImageView(imageView);
                                        Bundle args = new Bundle();
                                        args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, jsonText);
                                        args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, type);
                                        args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
                                        args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, ownerType);
                                        args.putLong(BaseDialogFragment2.KEY_MINI_APP_ID, miniAppId);
                                        insertDialog.setArguments(args);
                                        insertDialog.setTargetFragment(PropertiesDialog.this, 7);
                                        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.add(insertDialog, "InsertCaptureDialog");
                                        ft.commit();
                                        // Saves the sheet right after the insert dialog is
                                        // committed.
                                        validateAndSave();
                                      }
                                  }
                              }
                          });
                      }
                  }
                else if (propType == 10)
                  {
                    // Kind 10: an image. The hidden view holds its URI, and setImageFromUri fills
                    // both that view and the preview.
                    Button picker = (Button) propertyRow.findViewById(R.id.btn_ma_module_image_picker);
                    ImageButton clearButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                    ImageView imageSelected = (ImageView) propertyRow.findViewById(R.id.iv_ma_module_image_selected);
                    assignId(imageSelected);
                    TextView imageUri = (TextView) propertyRow.findViewById(R.id.tv_ma_module_image_selected);
                    assignId(imageUri);
                    if (picker != null && imageUri != null && imageSelected != null && clearButton != null)
                      {
                        picker.setTag(bundle);
                        imageSelected.setTag(bundle);
                        imageUri.setTag(bundle);
                        clearButton.setTag(bundle);
                        setImageFromUri(type, Uri.parse(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType)), imageUri, imageSelected);

                        // Clearing empties the URI and marks the change. Calling setImageFromUri
                        // with the now empty text then shows the placeholder.
                        clearButton.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                                      ImageView imageView = (ImageView) findViewByProperty(propertiesContainer, 2, type);
                                      if (textView != null)
                                        {
                                          textView.setText("");
                                          Bundle bund = (Bundle)textView.getTag();
                                          bund.putBoolean("CHANGED", true);
                                          setImageFromUri(type, Uri.parse(textView.getText().toString()), textView, imageView);
                                        }
                                    }
                                }
                          }
                        );

                        // Opens the attachments activity seeded with the current URI. Request 4
                        // returns the new one.
                        picker.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                                      if (textView != null)
                                        {
                                          String existingUri = textView.getText().toString();
                                          Intent attachIntent = buildAttachmentIntent(getActivity(), existingUri, type, miniAppId);
                                          startActivityForResult(attachIntent, 4);
                                        }
                                    }
                                }
                          });
                      }
                  }
                else if (propType == 37)
                {
                  // Kind 37: an audio file. The hidden view holds its path, and setAudioFromPath
                  // sets up the speaker icon and its playback click.
                  Button picker = (Button) propertyRow.findViewById(R.id.btn_ma_module_audio_picker);
                  ImageButton clearButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                  ImageView audioSelected = (ImageView) propertyRow.findViewById(R.id.iv_ma_module_audio_selected);
                  assignId(audioSelected);
                  TextView audioSource = (TextView) propertyRow.findViewById(R.id.tv_ma_module_audio_selected);
                  assignId(audioSource);
                  if (picker != null && audioSource != null && audioSelected != null && clearButton != null)
                  {
                    picker.setTag(bundle);
                    audioSelected.setTag(bundle);
                    audioSource.setTag(bundle);
                    clearButton.setTag(bundle);
                    setAudioFromPath(type, sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType), audioSource, audioSelected);

                    clearButton.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                      {
                        Bundle vBundle = (Bundle)v.getTag();
                        if (vBundle != null)
                        {
                          TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                          ImageView imageView = (ImageView) findViewByProperty(propertiesContainer, 2, type);
                          if (textView != null)
                          {
                            textView.setText("");
                            Bundle bund = (Bundle)textView.getTag();
                            bund.putBoolean("CHANGED", true);
                            setAudioFromPath(type, textView.getText().toString(), textView, imageView);
                          }
                        }
                      }
                    });

                    // Opens the attachments activity in audio mode with the current path. Request
                    // 12 returns the new one.
                    picker.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                      {
                        Bundle vBundle = (Bundle)v.getTag();
                        if (vBundle != null)
                        {
                          TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                          if (textView != null)
                          {
                            String existingPath = textView.getText().toString();
                            Intent attachIntent = buildAudioIntent(getActivity(), existingPath, type, miniAppId);
                            startActivityForResult(attachIntent, 12);
                          }
                        }
                      }
                    });
                  }
                }
                else if (propType == 4)
                  {
                    // Kind 4: a built-in drawable stored by resource name. It is resolved with
                    // getIdentifier, which gives 0 for an unknown or empty name, and a background
                    // resource of 0 shows no image.
                    Button picker = (Button) propertyRow.findViewById(R.id.btn_ma_module_drawable_picker);
                    ImageView imageSelected = (ImageView) propertyRow.findViewById(R.id.iv_ma_module_drawable_selected);
                    ImageButton clearButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                    assignId(imageSelected);
                    TextView imageTag = (TextView) propertyRow.findViewById(R.id.tv_ma_module_drawable_selected_resname);
                    assignId(imageTag);

                    if (picker != null && imageTag != null && imageSelected != null && clearButton != null)
                      {
                        picker.setTag(bundle);
                        imageSelected.setTag(bundle);
                        imageTag.setTag(bundle);
                        clearButton.setTag(bundle);

                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        int image = getActivity().getResources().getIdentifier(keyValue, "drawable", getActivity().getPackageName());
                        imageSelected.setBackgroundResource(image);
                        imageTag.setText(keyValue);
                        // Clearing empties the name, marks the change and removes the preview
                        // background.
                        clearButton.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                                      ImageView imageView = (ImageView) findViewByProperty(propertiesContainer, 2, type);
                                      if (textView != null)
                                        {
                                          textView.setText("");
                                          Bundle bund = (Bundle)textView.getTag();
                                          bund.putBoolean("CHANGED", true);
                                          AppUtils.setBackground((View) imageView, (Drawable)null);
                                        }
                                    }
                                }
                          });
                        // Opens IconPickerDialog on the current name. The pick returns through
                        // onIconSelected.
                        picker.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      int propertyType = vBundle.getInt("PROPERTYTYPE");
                                      TextView textView = (TextView) findViewByProperty(propertiesContainer, 3, propertyType);

                                      if (textView != null)
                                        {
                                          String existingDrawable = textView.getText().toString();
                                          IconPickerDialog dialog = new IconPickerDialog();
                                          dialog.setShowsDialog(true);

                                          Bundle args = new Bundle();
                                          args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, existingDrawable);
                                          args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, propertyType);
                                          args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
                                          args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, ownerType);
                                          dialog.setArguments(args);
                                          dialog.setTargetFragment(PropertiesDialog.this, 1);
                                          androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                          ft.add(dialog, "DrawablePickerDialog");
                                          ft.commit();
                                        }
                                    }
                                }
                          });
                      }
                  }
                else if (propType == 16)
                  {
                    // Kind 16: a message source that references another module. The stored text
                    // parses into an ItemRef, and the spinner lists the message sources of that
                    // module's fragment.
                    final TextView sourceText = ( TextView ) propertyRow.findViewById(R.id.tv_ma_module_message_code);
                    Button moduleButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_module_picker);
                    ImageButton deleteButton = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                    final Spinner messageSourceSpinner = (Spinner) propertyRow.findViewById(R.id.sp_ma_module_message_type);
                    final MabModuleSelectorTextView moduleName = (MabModuleSelectorTextView) propertyRow.findViewById(R.id.tv_ma_module_selected_name);
                    final MabModuleSelectorTextView moduleIdView = (MabModuleSelectorTextView) propertyRow.findViewById(R.id.tv_ma_module_selected_module_id);
                    final MabModuleSelectorTextView moduleCode = (MabModuleSelectorTextView) propertyRow.findViewById(R.id.tv_ma_module_selected_module_position);

                    //
                    //  Set views initial values.
                    //
                    String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    // When the value parses, the position view gets the reference's count and the
                    // id view its position. The name is read as property 4 of the row with that id
                    // at owner level 0, and an empty result shows the unset title.
                    ItemRef listStatusHelper = ItemRef.parse(keyValue);
                    sourceText.setText(keyValue);
                    if (listStatusHelper != null)
                      {
                        moduleCode.setText(String.valueOf(listStatusHelper.getCount()));
                        moduleIdView.setText(String.valueOf(listStatusHelper.getPosition()) );
                        String sourceCode = sql.getPropertyText(listStatusHelper.getPosition(),
                                Integer.valueOf(sql.getModuleType((long) listStatusHelper.getPosition())), 4, 0);
                        if (sourceCode.equals(""))
                          sourceCode = getResources().getString(R.string.mab_general_unset_title);
                        moduleName.setText( sourceCode );
                      }
                    //
                    //  Setup view names and Ids
                    //
                    assignId(moduleIdView);
                    assignId(moduleName);
                    assignId(moduleCode);
                    assignId(moduleName);
                    assignId(moduleButton);
                    //
                    //  Define Action Listeners
                    //
                    messageSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                      {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                          {
                            updateModuleSelection(messageSourceSpinner, moduleIdView, type, sourceText, moduleCode);
                          }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                          {

                          }
                      });

                    // Any change to the module id, including one made by
                    // MessageModulePickerDialog, reloads the spinner from that module's fragment
                    // and rebuilds the stored reference.
                    moduleIdView.addTextChangedListener(new TextWatcher()
                      {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                          {

                          }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                          {

                          }

                        @Override
                        public void afterTextChanged(Editable editable)
                          {
                            boolean showDialog = populateSpinner(moduleIdView, messageSourceSpinner, null);
                            if (!showDialog)
                              {
                                sourceText.setTag(null);
                              }
                            updateModuleSelection(messageSourceSpinner, moduleIdView, type, sourceText, moduleCode);
                          }
                      }
                    );
                    if ((moduleButton != null) && (moduleIdView != null) && (deleteButton != null))
                      {
                        moduleButton.setTag(bundle);
                        // Fills the spinner once at setup. The bundle goes on the spinner only
                        // when no module fragment supplied the sources.
                        boolean showDialog = populateSpinner(moduleIdView, messageSourceSpinner, null);
                        if (!showDialog)
                          messageSourceSpinner.setTag(bundle);
                        else
                          messageSourceSpinner.setTag(null);
                        deleteButton.setTag( bundle );
                        // Clearing empties the id, name and position and then rebuilds the
                        // reference. Empty fields become 0 there.
                        deleteButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                moduleName.setText("");
                                moduleIdView.setText("");
                                moduleCode.setText("");
                                updateModuleSelection(messageSourceSpinner, moduleIdView, type, sourceText, moduleCode);
                              }
                          });

                        // MessageModulePickerDialog writes straight into the id, name and position
                        // views. The id view's watcher then rebuilds the reference.
                        moduleButton.setOnClickListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View v)
                                {
                                  Bundle vBundle = (Bundle)v.getTag();
                                  if (vBundle != null)
                                    {
                                      int propertyType = vBundle.getInt("PROPERTYTYPE");
                                      MessageModulePickerDialog dialog = new MessageModulePickerDialog();
                                      dialog.setModuleIdView(moduleIdView);
                                      dialog.setModuleNameView(moduleName);
                                      dialog.setModulePositionView(moduleCode);
                                      dialog.setShowsDialog(true);

                                      Bundle args = new Bundle();
                                      // An empty id view passes no initial value.
                                      if (!moduleIdView.getText().toString().equals(""))
                                        args.putInt(TitledValuePickerDialog.KEY_INITIAL_VALUE, Integer.valueOf(moduleIdView.getText().toString()));
                                      args.putLong(TitledValuePickerDialog.KEY_MODULE_ID, moduleId);
                                      args.putLong(TitledValuePickerDialog.KEY_MINI_APP_ID, miniAppId);
                                      args.putInt(TitledValuePickerDialog.KEY_PROPERTY_LEVEL, ownerType);
                                      args.putInt(TitledValuePickerDialog.KEY_PROPERTY_TYPE, propertyType);
                                      args.putLong(TitledValuePickerDialog.KEY_SCREEN_ID_FILTER, screenId);
                                      dialog.setArguments(args);
                                      dialog.setTargetFragment(PropertiesDialog.this, 6);
                                      androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                      ft.add(dialog, "ModulePickerDialog");
                                      ft.commit();
                                    }
                                }
                          });
                      }
                  }
                else if (propType == 13 || propType == 34)
                  {
                    // Kinds 13 and 34: a target module, stored in ModuleRecord's serialized form.
                    // The name is shown as the screen title formatted with the module type and
                    // location.
                    Button pickerButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_module_picker);
                    final TextView selectedModule = (TextView) propertyRow.findViewById(R.id.tv_ma_module_module_selected_name);
                    ImageButton clearSelection = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_clear);
                    ImageButton addScreen = (ImageButton) propertyRow.findViewById(R.id.ib_ma_module_add_screen);
                    TextView selectedCode = (TextView) propertyRow.findViewById(R.id.tv_ma_module_selected_module_code);
                    assignId(selectedCode);

                    if (pickerButton != null && selectedCode != null && clearSelection != null)
                      {
                        pickerButton.setTag( bundle );
                        selectedCode.setTag( bundle );
                        clearSelection.setTag( bundle );
                        addScreen.setTag( bundle );

                        ModuleRecord target = ModuleRecord.parse(sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType));
                        if (target != null)
                          {
                            selectedCode.setText(ModuleRecord.serialize(target));
                            String moduleName = sql.getScreenTitle(Integer.valueOf(target.getScreenId()));
                            selectedModule.setText(AppUtils.formatModuleName(getActivity(), moduleName, target.getModuleType(), target.getLocationCode()));
                          }

                        // Asks the host to open its new-screen dialog. Hosts of other types do
                        // nothing.
                        addScreen.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (getActivity() != null && getActivity() instanceof MabActivity)
                                  {
                                    ((MabActivity)getActivity()).showNewScreenDialog( false, false);
                                  }
                                else if (getActivity() instanceof MabActivityHiLevel)
                                  {
                                    ((MabActivityHiLevel)getActivity()).showNewScreenDialog(false, -1);
                                  }
                              }
                          });

                        // Clearing empties the code and name and marks the row changed.
                        clearSelection.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (vBundle != null)
                                  {
                                    TextView codeView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                                    if (codeView != null)
                                      {
                                        codeView.setText("");
                                        Bundle keyBundle = (Bundle) codeView.getTag();
                                        keyBundle.putBoolean("CHANGED", true);
                                        if (selectedModule != null)
                                          {
                                            selectedModule.setText("");
                                          }
                                      }
                                  }
                              }
                          });

                        // Opens TitledValuePickerDialog on the current module id, or -1 when the
                        // code is empty or does not parse. The pick returns through onValuePicked.
                        pickerButton.setOnClickListener(new View.OnClickListener()
                          {
                            @Override
                            public void onClick(View v)
                              {
                                Bundle vBundle = (Bundle)v.getTag();
                                if (vBundle != null)
                                  {
                                    int propertyType = vBundle.getInt("PROPERTYTYPE");
                                    TextView codeView = (TextView) findViewByProperty(propertiesContainer, 3, propertyType);
                                    if (codeView != null)
                                      {
                                        int existingSelection = -1;
                                        if (!codeView.getText().toString().equals(""))
                                          {
                                            ModuleRecord existing = ModuleRecord.parse(codeView.getText().toString());
                                            if (existing != null)
                                              existingSelection = existing.getModuleId();
                                          }
                                        TitledValuePickerDialog dialog = new TitledValuePickerDialog();
                                        dialog.setShowsDialog(true);
                                        Bundle args = new Bundle();
                                        args.putInt(TitledValuePickerDialog.KEY_INITIAL_VALUE, existingSelection);
                                        args.putLong(TitledValuePickerDialog.KEY_MODULE_ID, moduleId);
                                        args.putLong(TitledValuePickerDialog.KEY_MINI_APP_ID, miniAppId);
                                        args.putInt(TitledValuePickerDialog.KEY_PROPERTY_LEVEL, ownerType);
                                        args.putInt(TitledValuePickerDialog.KEY_PROPERTY_TYPE, propertyType);
                                        dialog.setArguments(args);
                                        dialog.setTargetFragment(PropertiesDialog.this, 6);
                                        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.add(dialog, "ModulePickerDialog");
                                        ft.commit();
                                      }
                                  }
                              }
                          });
                      }
                  }
                else if (propType == 11)
                {
                  // Kind 11: a screen stored as an integer id, with its title read from the
                  // database.
                  Button pickerButton = ( Button )propertyRow.findViewById( R.id.btn_ma_module_screen_picker );
                  final TextView selectedScreen = ( TextView )propertyRow.findViewById( R.id.tv_ma_module_screen_selected_name );
                  ImageButton clearSelection = ( ImageButton )propertyRow.findViewById( R.id.ib_ma_module_clear );
                  ImageButton addScreen = ( ImageButton )propertyRow.findViewById( R.id.ib_ma_module_add_screen );
                  final TextView selectedCode = ( TextView )propertyRow.findViewById( R.id.tv_ma_module_screen_selected_id );
                  assignId(selectedCode);

                  if (pickerButton != null && selectedCode != null && clearSelection != null)
                  {
                    pickerButton.setTag( bundle );
                    selectedCode.setTag( bundle );
                    clearSelection.setTag( bundle );
                    addScreen.setTag( bundle );

                    int screenCode = sql.getPropertyInteger(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    selectedCode.setText(( Integer.valueOf(screenCode)).toString());
                    selectedScreen.setText(sql.getScreenTitle(Integer.valueOf(screenCode)));

                    addScreen.setOnClickListener(new View.OnClickListener()
                      {
                        @Override
                        public void onClick(View v)
                          {
                            final Bundle vBundle = (Bundle)v.getTag();
                            if (getActivity() != null && getActivity() instanceof MabActivity)
                              {
                                ((MabActivity)getActivity()).showNewScreenDialog( false, false);
                              }
                            else if (getActivity() instanceof MabActivityHiLevel)
                              {
                                ((MabActivityHiLevel)getActivity()).showNewScreenDialog(false, -1);
                              }
                          }
                      });

                    // Clearing writes "-1" as the screen id. The name view is found two parents
                    // above the clear button, because assignId has not renamed it.
                    clearSelection.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v)
                      {

                        Bundle vBundle = ( Bundle ) v.getTag();
                        if (vBundle != null)
                        {
                          TextView codeView = (TextView) findViewByProperty(propertiesContainer, 3, type);
                          if (codeView != null)
                          {
                            codeView.setText("-1");
                            vBundle.putBoolean("CHANGED", true);
                            LinearLayout parent = ( LinearLayout ) v.getParent();
                            if (parent != null)
                            {
                              parent = ( LinearLayout ) parent.getParent();
                              if (parent != null)
                              {
                                TextView selectedName = (TextView) parent.findViewById(R.id.tv_ma_module_screen_selected_name);
                                if (selectedName != null)
                                {
                                  selectedName.setText("");
                                }
                              }
                            }
                          }
                        }
                      }
                    });

                    // Opens ScreenPickerDialog on the current id, or 0 when the text is empty. It
                    // lists all screens except when the property is 56. The pick returns through
                    // onScreenSelected.
                    pickerButton.setOnClickListener(new View.OnClickListener()
                      {
                        @Override
                        public void onClick(View v)
                          {
                            Bundle vBundle = (Bundle)v.getTag();
                            if (vBundle != null)
                              {
                                int propertyType = vBundle.getInt("PROPERTYTYPE");
                                TextView codeView = (TextView) findViewByProperty(propertiesContainer, 3, propertyType);
                                if (codeView != null)
                                  {
                                    int existingSelection = !codeView.getText().toString().equals("")
                                            ? Integer.valueOf(codeView.getText().toString()).intValue() : 0;
                                    ScreenPickerDialog dialog = new ScreenPickerDialog();
                                    dialog.setShowsDialog(true);
                                    Bundle args = new Bundle();
                                    args.putInt(ScreenPickerDialog.KEY_INITIAL_VALUE, existingSelection);
                                    args.putLong(ScreenPickerDialog.KEY_MODULE_ID, moduleId);
                                    args.putLong(ScreenPickerDialog.KEY_MINI_APP_ID, miniAppId);
                                    args.putInt(ScreenPickerDialog.KEY_PROPERTY_LEVEL, ownerType);
                                    args.putBoolean(ScreenPickerDialog.KEY_SHOW_ALL, propertyType != 56);
                                    args.putInt( "PROPERTYTYPE", propertyType );
                                    dialog.setArguments(args);
                                    dialog.setTargetFragment(PropertiesDialog.this, 5);
                                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.add(dialog, "ScreenPickerDialog");
                                    ft.commit();
                                  }
                              }
                          }
                      });
                  }
                }
                else if (propType == 2 || propType == 8)
                  {
                    // Kinds 2 and 8: a colour. The field shows the stored value with the resolved
                    // colour as its background.
                    final Button colorButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_color_picker);
                    final Button paletteButton = (Button) propertyRow.findViewById(R.id.btn_ma_module_palette_picker);
                    final EditText colorText = (EditText) propertyRow.findViewById(R.id.et_ma_module_color_selected);
                    assignId(colorText);
                    if (colorText != null)
                      {
                        colorText.setTag(bundle);
                        String keyValue = sql.getPropertyText(keyRowId, Integer.valueOf(itemId), type, ownerType);
                        // The stored text is resolved against the mini app and the theme variant,
                        // so a theme reference previews as its current colour.
                        int startColor = AppUtils.resolveColor(getActivity(), miniAppId, keyValue, AppUtils.themeVariant(colorThemeId));
                        colorText.setText(keyValue);
                        colorText.setBackgroundColor(startColor);
                        if (paletteButton != null)
                          {
                            paletteButton.setOnClickListener(new View.OnClickListener()
                              {
                                @Override
                                public void onClick(View v)
                                  {
                                    showPalettePicker(type);
                                  }
                              });
                          }
                        if (colorButton != null)
                          {
                            colorButton.setOnClickListener(new View.OnClickListener()
                              {
                                @Override
                                public void onClick(View v)
                                  {
                                    // The colour picker offers the palette button only for kind 2.
                                    showColorPicker(colorText, propType == 2);
                                  }
                              });
                          }
                        // The override and reset boxes appear only when the property's default
                        // value is a theme colour.
                        final String themeDefault = AppUtils.getDefaultPropertyText(type, ownerType, Integer.valueOf(itemId));
                        if (AppUtils.isThemeColor(themeDefault))
                          {
                            final CheckBox overrideBox = (CheckBox) propertyRow.findViewById(R.id.cb_ma_property_color_theme_override);
                            assignId(overrideBox);
                            final CheckBox resetBox = (CheckBox) propertyRow.findViewById(R.id.cb_ma_property_color_theme_reset);
                            assignId(resetBox);
                            // A themed value hides the pickers and offers override. A custom value
                            // offers reset instead.
                            boolean themed = AppUtils.isThemeColor(keyValue);
                            if (overrideBox != null && resetBox != null)
                              {
                                overrideBox.setVisibility(themed ? View.VISIBLE : View.GONE);
                                resetBox.setVisibility(themed ? View.GONE : View.VISIBLE);
                                if (themed)
                                  {
                                    colorButton.setVisibility(View.GONE);
                                    paletteButton.setVisibility(View.GONE);
                                  }
                                overrideBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                  {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                                      {
                                        // Override shows the pickers and the reset box and warns
                                        // the user. Unticking hides the pickers again without
                                        // changing the value.
                                        if (b)
                                          {
                                            colorButton.setVisibility(View.VISIBLE);
                                            paletteButton.setVisibility(propType == 2 ? View.VISIBLE : View.GONE);
                                            overrideBox.setVisibility(View.GONE);
                                            resetBox.setVisibility(View.VISIBLE);
                                            resetBox.setChecked(false);
                                            AppUtils.showMessage(getActivity(), compoundButton.getContext().getResources()
                                                    .getString(R.string.mab_themed_property_override_warning));
                                          }
                                        else
                                          {
                                            colorButton.setVisibility(View.GONE);
                                            paletteButton.setVisibility(View.GONE);
                                            overrideBox.setVisibility(View.VISIBLE);
                                          }
                                      }
                                  });
                                resetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                  {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                                      {
                                        // Reset puts the theme default back into the field with
                                        // its resolved colour and marks the row changed.
                                        if (b)
                                          {
                                            colorButton.setVisibility(View.GONE);
                                            paletteButton.setVisibility(View.GONE);
                                            overrideBox.setVisibility(View.VISIBLE);
                                            resetBox.setVisibility(View.GONE);
                                            overrideBox.setChecked(false);
                                            colorText.setText(themeDefault);
                                            colorText.setBackgroundColor(AppUtils.resolveColor(getActivity(), miniAppId, themeDefault, AppUtils.themeVariant(colorThemeId)));
                                            Bundle bandle = (Bundle) colorText.getTag();
                                            bandle.putBoolean("CHANGED", true);
                                          }
                                        else
                                          {
                                            colorButton.setVisibility(View.VISIBLE);
                                            paletteButton.setVisibility(propType == 2 ? View.VISIBLE : View.GONE);
                                            resetBox.setVisibility(View.VISIBLE);
                                          }
                                      }
                                  });
                              }
                          }
                      }
                  }
                else if (isFlag && propType == 1)
                  {
                    // Option kind 1: a radio group built at run time from the option strings of
                    // the property. The stored integer is the index of the selected option.
                    RadioGroup radioGroup = (RadioGroup) propertyRow.findViewById(R.id.rg_ma_module_property);
                    assignId(radioGroup);
                    // For property 98 on a restricted module, options whose option value is 3 are
                    // disabled and get no listener.
                    boolean restricted = type == 98 && AppUtils.isRestrictedModule(itemId);
                    int selected = sql.getPropertyInteger(keyRowId, Integer.valueOf(itemId), type, ownerType);
                    if (radioGroup != null)
                      {
                        String[] options = getActivity().getResources().getStringArray(ListEngineConfig.getOptionsArrayResId(type));
                        for (int n = 0; n < options.length; n++)
                          {
                            // Each option gets its own Bundle, which also holds its position, so
                            // the chosen index can be read from the option tag.
                            Bundle optionBundle = new Bundle();
                            switch (ownerType)
                              {
                                case 0:
                                  optionBundle.putLong("MODULEID", moduleId);
                                  break;
                                case 1:
                                  optionBundle.putLong("MINIAPPID", miniAppId);
                                  break;
                                case 2:
                                  optionBundle.putLong("SCREENID", screenId);
                                  break;
                                default:
                                  break;
                              }
                            optionBundle.putLong("KEYROWID", keyRowId);
                            optionBundle.putInt("PROPERTYTYPE", type);
                            // assignId is called for every option, so the buttons have distinct
                            // ids within the group.
                            RadioButton option = new RadioButton(getActivity());
                            assignId(option);
                            option.setText(options[n]);
                            optionBundle.putInt("RADIOGROUPPOSITION", n);
                            option.setTextSize(2, textSize);
                            option.setTag(optionBundle);
                            // Checked before the listener is attached, so the initial state is not
                            // flagged as changed.
                            option.setChecked(n == selected);
                            boolean disabled = restricted && ListEngineConfig.getOptionValue(type, n) == 3;
                            if (disabled)
                              option.setEnabled(false);
                            radioGroup.addView(option);
                            if (!disabled)
                              {
                                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                  {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                                      {
                                        Bundle bandle = (Bundle) compoundButton.getTag();
                                        bandle.putBoolean("CHANGED", true);
                                        // Changing property 35, the theme option read above, shows
                                        // a notice that the theme changes.
                                        if (type == 35)
                                          {
                                            AppUtils.showMessage(getActivity(), getString(R.string.mab_theme_change_message));
                                          }
                                      }
                                  });
                              }
                          }
                      }
                  }

                // Added only after its controls are set up. lastType then decides the divider
                // before the next row.
                propertiesContainer.addView(propertyRow);
                lastType = propType;
              }

            sql.closeDatabase();

          }
          catch (Exception e)
            {
              // Any exception while building rows is reported with the item id, and the view built
              // so far is still returned.
              ModuleFragment.reportError(e, getActivity(), itemId);
            }

        return retVal;
      }

    /**
     * Adds a header button with the row's caption. Pressing it smooth-scrolls the enclosing
     * ScrollView to the first row whose first child is a TextView with the same text.
     */
    private void addCaptionLink(LayoutInflater inflater, int propertyId, LinearLayout buttonArea)
      {
        Button linkButton = ( Button ) inflater.inflate( R.layout.mab_property_head_link, null );
        linkButton.setText(getActivity().getResources().getStringArray(R.array.mab_property_captions_fluid)[propertyId]);
        linkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

              String caption = ( ( Button ) v ).getText().toString();
              if (propertiesContainer != null)
                {
                  int itemCount = propertiesContainer.getChildCount();
                  for (int n = 0; n < itemCount; ++n)
                    {
                      View parent = propertiesContainer.getChildAt(n);
                      if (parent != null && parent instanceof LinearLayout)
                        {
                          LinearLayout captionLinear = (LinearLayout) parent;
                          View child = captionLinear.getChildAt(0);
                          // Only each row's first child is compared, so the row caption must be
                          // that child for the link to work.
                          if ( child != null && child instanceof TextView && child != v)
                            {
                              TextView body = (TextView) child;
                              if ( body.getText().toString().equals(caption) )
                                {
                                  ViewParent container = propertiesContainer.getParent();
                                  // Scrolling works only when the container's direct parent is a
                                  // ScrollView; otherwise the press does nothing.
                                  if (container != null && container instanceof ScrollView)
                                    {
                                      ScrollView view = (ScrollView) container;
                                      int top = parent.getTop();
                                      view.smoothScrollTo(0, top);
                                      return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
         });
        buttonArea.addView(linkButton);
      }

    /**
     * Invalid when no owner type is set, or when a module owner has no item id. Both views and
     * results check this first.
     */
    private boolean isInvalidState()
      {
        return (
                 (ownerType == -1) // Invalid Owner Type
                 ||
                 (ownerType == 0 && itemId == -99999) // No Module Id Set
               );
      }

    /**
     * Intent for the attachments activity in image mode with the current URI. It does not save on
     * exit, so the picked URI comes back for this sheet to store.
     */
    static Intent buildAttachmentIntent(Context s, String existingUri, int propertyType, long miniAppId)
      {
        Intent attachIntent = new Intent(s, MabActivityAttachments.class);
        attachIntent.putExtra("EXTRAPROPTYPE", propertyType);
        attachIntent.putExtra("MINIAPPID", miniAppId );
        attachIntent.putExtra("SAVEONEXIT", false);
        attachIntent.putExtra("ITEMTITLE", "");
        attachIntent.putExtra("CONTACTURI", "");
        attachIntent.putExtra("IMAGEURI", existingUri);
        attachIntent.putExtra("AUDIOPATH", "");
        attachIntent.putExtra("VIDEOPATH", "");
        attachIntent.putExtra("WEBSITE", "");
        // The theme flag is added only when the context is that activity type.
        if (s instanceof MabDriveRootSherlockActivity)
          {
            attachIntent.putExtra("", ((MabDriveRootSherlockActivity)s).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
          }
        // Overwrites the empty ITEMTITLE set above, because a later putExtra with the same key
        // replaces the earlier value.
        attachIntent.putExtra("ITEMTITLE", s.getResources().getString(R.string.mab_general_select_image));
        attachIntent.putExtra("EXTRAATTACHTYPE", 1);
        return attachIntent;
      }

    /**
     * Same as buildAttachmentIntent but in audio mode, seeded with the existing path and the audio
     * heading.
     */
    static Intent buildAudioIntent(Context s, String existingPath, int propertyType, long miniAppId)
    {
      Intent attachIntent = new Intent(s, MabActivityAttachments.class);
      attachIntent.putExtra("EXTRAPROPTYPE", propertyType);
      attachIntent.putExtra("MINIAPPID", miniAppId );
      attachIntent.putExtra("SAVEONEXIT", false);
      attachIntent.putExtra("ITEMTITLE", "");
      attachIntent.putExtra("CONTACTURI", "");
      attachIntent.putExtra("IMAGEURI", "");
      attachIntent.putExtra("AUDIOPATH", existingPath);
      attachIntent.putExtra("VIDEOPATH", "");
      attachIntent.putExtra("WEBSITE", "");
      if (s instanceof MabDriveRootSherlockActivity)
      {
        attachIntent.putExtra("", ((MabDriveRootSherlockActivity)s).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
      }
      attachIntent.putExtra("ITEMTITLE", s.getResources().getString(R.string.audio_selector_heading));
      attachIntent.putExtra("EXTRAATTACHTYPE", 3);
      return attachIntent;
    }

    /**
     * Opens a colour picker starting from the field's resolved colour. OK writes the hex value and
     * background into the field and marks it changed. The optional neutral button switches to the
     * palette for the same property.
     */
    public void showColorPicker(final TextView target, boolean showPalette)
      {
        Bundle paramsBundle = (Bundle)target.getTag();
        // Without a Bundle tag the property code is -1, which the palette would then receive.
        final int propertyType = (paramsBundle != null) ? paramsBundle.getInt("PROPERTYTYPE") : -1;
        final int startColor = AppUtils.resolveColor(getActivity(),miniAppId,target.getText().toString(),AppUtils.themeVariant(colorThemeId));
        colorDialog = new ColorPickerDialog(getActivity(), startColor);
        colorDialog.setAlphaSliderVisible(true);
        colorDialog.setTitle(getResources().getString(R.string.mab_general_select_color));
        colorDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
          {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
                {
                  AppUtils.showMessage(getActivity(), "Selected Color: " + AppUtils.colorToHex( colorDialog.getColor()));
                  target.setText(AppUtils.colorToHex( colorDialog.getColor()));
                  target.setBackgroundColor(colorDialog.getColor());
                  Bundle bandle = (Bundle)target.getTag();
                  bandle.putBoolean("CHANGED", true);
                }
          });
        colorDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
          {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
                {
                }
          });

        if (showPalette)
          colorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.mab_general_palette_button_caption), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
                {
                  showPalettePicker(propertyType);
                }
            });
        colorDialog.show();
        // The neutral button is decorated only after show(), and the null check covers a dialog
        // that created no such button.
        if (showPalette)
          {
            Button nButton = colorDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (nButton != null)
              {
                nButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fatcow_palette), null, null, null);
              }
          }
      }

    /**
     * Opens the colour palette with initial value 0 for the property. A chosen colour is written
     * through onColorSelected.
     */
    protected void showPalettePicker(int propertyType)
      {
        ColorPaletteDialog dialog = new ColorPaletteDialog();
        dialog.setShowsDialog(true);
        Bundle args = new Bundle();
        args.putInt("INITIALVALUE", 0);
        args.putInt("PROPERTYTYPE", propertyType);
        args.putLong("MODULEID", moduleId);
        args.putInt("PROPERTYLEVEL", ownerType);
        args.putLong("MINIAPPID", miniAppId);
        dialog.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, "ColorPalettePickerDialog");
        ft.commit();
      }

    /**
     * Because the instance is retained, the dismiss message is cleared before the view is
     * destroyed, so a configuration change does not dismiss the dialog.
     */
    @Override
    public void onDestroyView()
      {
        if (getDialog() != null && getRetainInstance())
          getDialog().setDismissMessage(null);
        super.onDestroyView();
      }

    public void setModuleId(long moduleId)
      {
        this.moduleId = moduleId;
      }

    /**
     * Nothing extra is saved, because the retained instance keeps its fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
      {
        super.onSaveInstanceState(outState);
      }

    /**
     * Returns false only when a mini app's name is empty. An invalid owner returns true without
     * saving. Otherwise all rows are saved, and a changed mini-app name is also written to its
     * listing title.
     */
    private boolean validateAndSave()
      {
          if (isInvalidState()) return true;
          boolean propValuesOk = true;
          EditText editText;
          String newName = "";
          boolean nameChanged = false;
          if (ownerType == 1)
            {
              // ownerType is 1 here, so control type 1 looks for the EditText of property 4, the
              // name.
              editText = ( EditText )findViewByProperty(propertiesContainer, ownerType, 4 );
              if (editText != null)
              {
                propValuesOk = !editText.getText().toString().equals("");
                if (!propValuesOk)
                  {
                    ConfirmDialogBase errDlg = new ConfirmDialogBase();
                    errDlg.setMessage(getResources().getString(R.string.mab_new_mini_app_no_name_error_message));
                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(errDlg, "ERRDLG");
                    ft.commit();
                  }
                else
                {
                  Bundle bundle = (Bundle)editText.getTag();
                  // The title is updated only when the name field's Bundle carries CHANGED.
                  if (bundle.getBoolean("CHANGED", false))
                    {
                      nameChanged = true;
                      newName = editText.getText().toString();
                    }
                }
              }
            }
          if (propValuesOk)
            {
              ListDatabase sql = new ListDatabase(getActivity());
              AppUtils.openDatabase(sql, null, null);
              if (nameChanged)
                {
                  int listingId = sql.getListItemId(miniAppId);
                  sql.setListItemTitle(Integer.valueOf(listingId), newName);
                }
              // Saves every row of the container for this owner type.
              AppUtils.saveProperties(propertiesContainer, sql, ownerType);
              int shared = sql.getMiniAppShareType(miniAppId);
              String priceObject = sql.getSharedDbResId(miniAppId);
              sql.closeDatabase();
              boolean updateListingTitle = false;
              if (ownerType == 1)
                {
                  // The listing update runs for a pro user, or for a non-pro user whose mini app
                  // has a shared resource id and share type 1. A non-pro user with share type 0
                  // skips it.
                  boolean mustSelfShare = !AppContextProvider.getInstance().isProUser() && priceObject != null && shared == 1;
                  updateListingTitle = !AppContextProvider.getInstance().isProUser() && !mustSelfShare ? false : true;
                  if (updateListingTitle)
                    updateListingAsync();
                }
              //
              //  Schedule a backup.
              //
              if (ownerType == 0)
                AppUtils.scheduleBackup(AppContextProvider.getAppContext());
            }
          return propValuesOk;
      }

      /**
       * Pushes the mini app's listing in the background with its own database connection and the
       * application context, so it does not depend on this fragment. A false result shows a
       * message.
       */
      private void updateListingAsync()
      {
        AsyncTask<Void, Void, Boolean> listingUpdateTask = new AsyncTask<Void, Void, Boolean>()
        {
          @Override
          protected Boolean doInBackground( Void... voids )
          {
            ListDatabase sql = new ListDatabase( AppContextProvider.getAppContext() );
            AppUtils.openDatabase(sql, null, null);
            boolean result = CatalistApi.addListing(new ListingItem(sql, miniAppId));
            sql.closeDatabase();
            return result;
          }

          @Override
          protected void onPostExecute( Boolean aBoolean )
          {
            super.onPostExecute(aBoolean);
            if (!aBoolean)
              AppUtils.showMessage(AppContextProvider.getAppContext(), "Sorry - something went wrong updating the listing.");
          }
        };
        listingUpdateTask.execute();
      }

    /**
     * A dialog that is closed any way other than OK or Cancel saves on detach. The flag is then
     * cleared for the next showing.
     */
    @Override
    public void onDetach()
      {
        super.onDetach();
        if (getShowsDialog() && !skipSaveOnResume)
          {
              validateAndSave();
          }
          skipSaveOnResume = false;
      }

    /**
     * Finds the first control of the wanted kind whose Bundle tag has this property code,
     * searching the whole subtree breadth-first.
     */
    private View findViewByProperty( ViewGroup viewGroup, int controlType, int propertyType)
    {
        List<View> views = collectDescendants(viewGroup);
        View v = findViewByType(views, controlType, propertyType);
        return v;
    }

    /**
     * Breadth-first walk that includes the root itself. Nearer views come before deeper ones,
     * which decides which view matches first.
     */
    private List<View> collectDescendants(View rootView) {
        List<View> descendants = new ArrayList<>();
        List<View> toVisit = new ArrayList<>();
        toVisit.add(rootView);

        while (!toVisit.isEmpty()) {
            View child = toVisit.remove(0);
            descendants.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            int childCount = group.getChildCount();
            for (int i=0; i<childCount; i++) {
                toVisit.add(group.getChildAt(i));
            }
        }
        return descendants;
    }

    /**
     * Matches on the tag's PROPERTYTYPE, where a missing key reads as 0. Kind 1 accepts EditText,
     * kind 2 ImageView and its subclasses such as ImageButton, and kind 3 any TextView, EditText
     * included, except Button, CheckBox and RadioButton. The first match in list order is
     * returned, or null.
     */
    private View findViewByType( List<View> views, int controlType, int propertyType)
    {
        for (View v : views)
          {
            Object objectTag = v.getTag();
            if (objectTag != null && objectTag instanceof Bundle
                && ((Bundle) objectTag).getInt("PROPERTYTYPE") == propertyType)
              {
                switch (controlType)
                  {
                    case 1:
                      if (v instanceof EditText)
                        return v;
                      continue;
                    case 2:
                      if (v instanceof ImageView)
                        return v;
                      continue;
                    case 3:
                      if (!(v instanceof RadioButton) && !(v instanceof CheckBox) && !(v instanceof Button) && v instanceof TextView)
                        return v;
                      continue;
                    default:
                      continue;
                  }
              }
          }
        return null;
    }

    public void setMiniAppId(long miniAppId)
      {
        this.miniAppId = miniAppId;
      }

      public void setScreenId(long screenId)
      {
        this.screenId = screenId;
      }

    public void setPickerScreenId(int pickerScreenId)
      {
        this.pickerScreenId = pickerScreenId;
      }

      /**
       * A value of 0 is ignored. Otherwise the screen id is stored, the row is marked changed and
       * the sibling name view gets the screen title from the database.
       */
      @Override
      public void onScreenSelected( int value, int callingPropertyType)
      {
        if (value != 0)
          {
            final TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, callingPropertyType);
            if (textView != null)
              {
                textView.setText((Integer.valueOf(value)).toString());
                Bundle bandle = (Bundle)textView.getTag();
                bandle.putBoolean("CHANGED", true);
                ViewGroup parent = ( ViewGroup ) textView.getParent();
                if (parent != null)
                  {
                    TextView selectedScreen = ( TextView ) parent.findViewById( R.id.tv_ma_module_screen_selected_name );
                    if (selectedScreen != null)
                      {
                        ListDatabase sql = new ListDatabase(getActivity());
                        AppUtils.openDatabase(sql, null, null);
                        selectedScreen.setText(sql.getScreenTitle(Integer.valueOf(value)));
                        sql.closeDatabase();
                      }
                  }
              }
          }
      }

    /**
     * Stores the serialized record and refreshes the sibling name view with the formatted module
     * name. A null record is ignored.
     */
    @Override
    public void onValuePicked(ModuleRecord myTarget, int callingPropertyType)
      {
          if ( myTarget != null )
            {
              TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, callingPropertyType);
              if (textView != null)
                {
                  textView.setText( ModuleRecord.serialize(myTarget));
                  Bundle bandle = ( Bundle ) textView.getTag();
                  bandle.putBoolean("CHANGED", true);
                  ViewGroup parent = ( ViewGroup ) textView.getParent();
                  if (parent != null)
                    {
                      TextView selectedModule = (TextView) parent.findViewById( R.id.tv_ma_module_module_selected_name );
                      if (selectedModule != null)
                        {
                          ListDatabase sql = new ListDatabase(getActivity());
                          AppUtils.openDatabase(sql, null, null);
                          String moduleName = sql.getScreenTitle(Integer.valueOf(myTarget.getScreenId()));
                          selectedModule.setText(AppUtils.formatModuleName(getActivity(),moduleName, myTarget.getModuleType(), myTarget.getLocationCode()));
                          sql.closeDatabase();
                        }
                    }
                }
            }
      }

    /**
     * Stores the resource entry name, not the numeric id, so the value is resolved again by name
     * when the row is rebuilt. An id of 0 is ignored.
     */
    @Override
      public void onIconSelected(int drawableResId, String drawableDescription, int propertyType)
      {
        if (drawableResId != 0)
          {
            String resourceName = getActivity().getResources().getResourceEntryName(drawableResId);
            TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
            ImageView imageView = (ImageView) findViewByProperty(propertiesContainer, 2, propertyType);
            if (textView != null && imageView != null)
              {
                try
                  {
                    imageView.setBackgroundResource(drawableResId);
                    textView.setText(resourceName);
                    Bundle bandle = ( Bundle ) textView.getTag();
                    bandle.putBoolean("CHANGED", true);
                  }
                  catch (Exception e)
                    {
                      e.printStackTrace();
                      AppUtils.logError(e.toString());
                    }
              }
          }
      }

      /**
       * Empty colour text is ignored. Otherwise the field shows the value with its resolved colour
       * and is marked changed.
       */
      @Override
      public void onColorSelected( String color, int callingPropertyType )
      {
        if ( !color.equals("") )
          {
            TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, callingPropertyType);
            if (textView != null)
              {
                textView.setBackgroundColor(AppUtils.resolveColor(getActivity(),miniAppId,color, AppUtils.themeVariant(colorThemeId)));
                textView.setText( color );
                Bundle bandle = ( Bundle ) textView.getTag();
                bandle.putBoolean("CHANGED", true);
              }
          }
      }

    /**
     * Converts the returned HTML to trimmed styled text and keeps it Editable for a later
     * Html.toHtml call.
     */
    @Override
    public void onTextEntered(String htmlText, int callingPropertyType, boolean updateView)
      {
          TextView textView = (TextView)findViewByProperty(propertiesContainer, 3, callingPropertyType);
          if (textView != null)
            {
              CharSequence text = Html.fromHtml( htmlText );
              text = AppUtils.trimText(text);
              textView.setText(text, TextView.BufferType.EDITABLE);
              Bundle bandle = (Bundle)textView.getTag();
              bandle.putBoolean("CHANGED", true);
            }
      }

      /**
       * Routes activity results to rows by the property code each activity returns. Every handled
       * case marks the row changed and, in embedded mode, saves at once because there is no OK
       * button. Results other than RESULT_OK are ignored.
       */
      @Override
      public void onActivityResult( int requestCode, int resultCode, Intent returnIntent)
      {
        if (isInvalidState())
          {
            AppUtils.showMessage(AppContextProvider.getAppContext(), "Sorry, the property was not set correctly. Please reload and try again.");
            return;
          }
        if (resultCode == Activity.RESULT_OK)
          {
            switch (requestCode)
              {
                  // Request 9 also ends the table editor, but only a result carrying CONFIGID
                  // changes the module's list configuration.
                  case 9:
                  {
                    // The configurations screen hands back the configuration picked for the module's list.
                    if (returnIntent != null && returnIntent.hasExtra("CONFIGID"))
                      {
                        ListDatabase sql = new ListDatabase(getActivity());
                        AppUtils.openDatabase(sql, null, null);
                        sql.setItemListConfig(sql.getModuleListItemId(moduleId), returnIntent.getIntExtra("CONFIGID", -1));
                        sql.closeDatabase();
                      }
                    break;
                  }
                  // Image result: stores the URI and refreshes the preview through
                  // setImageFromUri.
                  case 4:
                  {
                    int propType = returnIntent.getIntExtra( "EXTRAPROPTYPE", -1 );
                    Uri attached = (Uri) returnIntent.getParcelableExtra( "ATTACHEDIMAGEURI" );
                    TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propType);
                    Bundle paramsBundle = ( Bundle ) textView.getTag();
                    paramsBundle.putBoolean("CHANGED", true);
                    setImageFromUri(propType, attached, textView, (ImageView) findViewByProperty(propertiesContainer, 2, propType));
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  // Audio result: stores the path and sets up the playback icon.
                  case 12:
                  {
                    int propType = returnIntent.getIntExtra( "EXTRAPROPTYPE", -1 );
                    String attached = returnIntent.getStringExtra( "ATTACHEDAUDIOPATH" );
                    TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propType);
                    Bundle paramsBundle = ( Bundle ) textView.getTag();
                    paramsBundle.putBoolean("CHANGED", true);
                    setAudioFromPath(propType, attached, textView, (ImageView) findViewByProperty(propertiesContainer, 2, propType));
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  // Website result. Kind 26 appends the URL to the existing text with the
                  // separator; other kinds replace it. Property 189, when present, receives a
                  // shortened title the same way.
                  case 1009:
                  {
                    String website = returnIntent.getStringExtra( "SELECTEDWEBSITE" );
                    int propType = returnIntent.getIntExtra( "EX_PROP_TYPE", -1 );
                    EditText webPage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                    EditText webText = ( EditText ) findViewByProperty(propertiesContainer, 1, 189);
                    Bundle bandle = ( Bundle ) webPage.getTag();
                    bandle.putBoolean("CHANGED", true);
                    if (webPage != null)
                      {
                        if (AppUtils.getPropertyType(propType) == 26)
                        {
                          if (webPage.getText().toString().equals(""))
                            webPage.setText(website);
                          else
                            webPage.setText(webPage.getText().toString() + AppUtils.VALUE_SEPARATOR + website);
                        }
                        else
                          webPage.setText(website);
                        if (webText != null)
                          {
                            // Keeps at most 30 characters and adds "..." when cut. A 45-character
                            // URL gives 30 characters plus "...", and a 20-character one is kept
                            // whole.
                            String goodWebSite = website.substring(0, website.length() > 30 ? 30 : website.length()) + (website.length() > 30 ? "..." : "");

                            bandle = ( Bundle ) webText.getTag();
                            bandle.putBoolean("CHANGED", true);
                            if (webText.getText().toString().equals(""))
                              webText.setText(goodWebSite);
                            else
                              webText.setText(webText.getText().toString() + AppUtils.VALUE_SEPARATOR + goodWebSite);
                          }
                      }
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  // Local video result: stores the path, title and relative path joined by the
                  // separator and shows the title in the label.
                  case 1013:
                  {
                    String path = DialogUtils.driveBaseName(returnIntent.getStringExtra(""));
                    int propType = returnIntent.getIntExtra( "EX_PROP_TYPE", -1 );
                    String title = returnIntent.getStringExtra("EX_IMG_TITLE");
                    EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                    Bundle bandle = ( Bundle ) filePage.getTag();
                    bandle.putBoolean("CHANGED", true);
                    String relativePath = FilePaths.getRelativePath(path, false);
                    filePage.setText(path + AppUtils.VALUE_SEPARATOR + title + AppUtils.VALUE_SEPARATOR + relativePath);
                    TextView labelView = ( TextView ) ( ( ViewGroup ) filePage.getParent() ).findViewById( R.id.tv_ma_module_property );
                    labelView.setText(title);
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  // Drive text file: reads the file in the background and fills the row for the
                  // returned property code, with empty text when nothing was read.
                  case 1019:
                  {
                    DriveId driveResource = ( DriveId ) returnIntent.getParcelableExtra("response_drive_id");
                    returnIntent.getStringExtra("");
                    int propertyType = returnIntent.getIntExtra("PROPERTYTYPE", -1);
                    if (propertyType != -1 && driveResource != null)
                      {
                        if (progressBar != null)
                          progressBar.setVisibility(View.VISIBLE);
                        DriveFileReadTask fdt = new DriveFileReadTask(propertyType, new DriveFileReadTask.Listener()
                          {
                            @Override
                            public void onFileRead(int actionId, String fileContent)
                              {
                                if (actionId != -1)
                                  {
                                    TextView selectedPDF = ( TextView ) findViewByProperty(propertiesContainer, 3, actionId);
                                    if (selectedPDF != null)
                                      selectedPDF.setText(fileContent == null ? "" : fileContent);
                                  }
                                if (progressBar != null)
                                  progressBar.setVisibility(View.GONE);
                              }
                          });
                        fdt.execute(new String[]{""});
                      }
                    break;
                  }
                  // Reads the chosen text file line by line. Each line is followed by '\n', so
                  // "a", "b" becomes "a\nb\n". The finally block sets whatever was read even after
                  // a read error.
                  case 1020:
                  {
                      int propType = returnIntent.getIntExtra("PROPERTYTYPE", -1);
                      String selectedFile = returnIntent.getStringExtra("RESULT_PATH");

                      try
                        {
                          StringBuilder idString = new StringBuilder();
                          BufferedReader reader = new BufferedReader(new FileReader(selectedFile));
                          try
                            {
                              String line;
                              while ((line = reader.readLine()) != null)
                                {
                                  idString.append(line);
                                  idString.append('\n');
                                }
                            }
                          catch (IOException e)
                            {
                              e.printStackTrace();
                            }
                          finally
                            {
                              try
                                {
                                  TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propType);
                                  textView.setText( idString.toString() );
                                  reader.close();
                                  Bundle paramsBundle = (Bundle)textView.getTag();
                                  paramsBundle.putBoolean("CHANGED", true);
                                  if (!getShowsDialog() && propertiesContainer != null)
                                    validateAndSave();
                                }
                              catch (IOException e)
                                {
                                  e.printStackTrace();
                                }
                            }
                        }
                      catch (FileNotFoundException e1)
                        {
                          e1.printStackTrace();
                        }

                      break;
                  }
                  // Document result. With local storage, kind 26 appends a sharing link and the
                  // title to the field and to property 189; other kinds store id, title and link
                  // and show the title. Without local storage, the returned value and title are
                  // appended.
                  case 1024:
                  {
                      if (AppUtils.useLocalStorage(getActivity(), false))
                        {
                          int propType = returnIntent.getIntExtra("EX_PROP_TYPE", -1);
                          int infoType = AppUtils.getPropertyType(propType);
                          String fileId = DialogUtils.driveBaseName(returnIntent.getStringExtra("EX_PDF_PATH"));
                          String title = returnIntent.getStringExtra("EX_IMG_TITLE");
                          // The link is the file id followed by the edit-sharing suffix.
                          String link = "" + fileId + "/edit?usp=sharing";
                          EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                          Bundle bandle = ( Bundle ) filePage.getTag();
                          bandle.putBoolean("CHANGED", true);
                          if (infoType == 26)
                            {
                              EditText titles = ( EditText ) findViewByProperty(propertiesContainer, 1, 189);
                              if (titles != null)
                                {
                                  bandle = ( Bundle ) titles.getTag();
                                  bandle.putBoolean("CHANGED", true);
                                }
                              if (titles != null)
                                {
                                  if (titles.getText().toString().equals(""))
                                    titles.setText(title);
                                  else
                                    titles.setText(titles.getText().toString() + AppUtils.VALUE_SEPARATOR + title);
                                }
                              if (filePage.getText().toString().equals(""))
                                filePage.setText(link);
                              else
                                filePage.setText(filePage.getText().toString() + AppUtils.VALUE_SEPARATOR + link);
                            }
                          else
                            {
                              TextView labelView = ( TextView ) ( ( ViewGroup ) filePage.getParent() ).findViewById( R.id.tv_ma_module_property );
                              if (labelView != null)
                                labelView.setText(title);
                              filePage.setText(fileId + AppUtils.VALUE_SEPARATOR + title + AppUtils.VALUE_SEPARATOR + link);
                            }
                        }
                      else
                        {
                          int propType = returnIntent.getIntExtra("PROPERTYTYPE", -1);
                          String value = returnIntent.getStringExtra("");
                          String title = returnIntent.getStringExtra("");
                          EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                          EditText titles = ( EditText ) findViewByProperty(propertiesContainer, 1, 189);
                          Bundle bandle = ( Bundle ) filePage.getTag();
                          bandle.putBoolean("CHANGED", true);
                          if (titles != null)
                            {
                              bandle = ( Bundle ) titles.getTag();
                              bandle.putBoolean("CHANGED", true);
                            }
                          if (titles != null)
                            {
                              if (titles.getText().toString().equals(""))
                                titles.setText(title);
                              else
                                titles.setText(titles.getText().toString() + AppUtils.VALUE_SEPARATOR + title);
                            }
                          if (filePage.getText().toString().equals(""))
                            filePage.setText(value);
                          else
                            filePage.setText(filePage.getText().toString() + AppUtils.VALUE_SEPARATOR + value);
                        }
                      if (!getShowsDialog() && propertiesContainer != null)
                        validateAndSave();
                      break;
                  }
                  // Drive document: stores the resource id and name, plus the MIME type for
                  // request 1027, and shows the name in the label.
                  case 1025:
                  case 1027:
                  {
                      if (returnIntent != null)
                      {
                        DriveId driveId = ( DriveId ) returnIntent.getParcelableExtra( "response_drive_id" );
                        int propType = returnIntent.getIntExtra( "PROPERTYTYPE", -1 );
                        String pdfName = returnIntent.getStringExtra("");
                        EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                        Bundle bandle = ( Bundle ) filePage.getTag();
                        bandle.putBoolean("CHANGED", true);
                        if (requestCode == 1027)
                        {
                          String mimeType = returnIntent.getStringExtra("");
                          filePage.setText(driveId.getResourceId() + AppUtils.VALUE_SEPARATOR + pdfName
                          + AppUtils.VALUE_SEPARATOR + mimeType);
                        }
                        else
                        {
                          filePage.setText(driveId.getResourceId() + AppUtils.VALUE_SEPARATOR + pdfName);
                        }
                        TextView labelView = ( TextView ) ( ( ViewGroup ) filePage.getParent() ).findViewById( R.id.tv_ma_module_property );
                        labelView.setText(pdfName);
                        if (!getShowsDialog() && propertiesContainer != null)
                          validateAndSave();
                      }
                      break;
                  }
                  // Local file for kind 27: stores the value and custom title and shows the title.
                  case 1032:
                  {
                    String value = returnIntent.getStringExtra("");
                    int propType = returnIntent.getIntExtra( "EX_PROP_TYPE", -1 );
                    String title = returnIntent.getStringExtra("EX_CUSTOM_TITLE");
                    EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                    Bundle bandle = ( Bundle ) filePage.getTag();
                    bandle.putBoolean("CHANGED", true);
                    filePage.setText(value + AppUtils.VALUE_SEPARATOR + title);
                    TextView labelView = ( TextView ) ( ( ViewGroup ) filePage.getParent() ).findViewById( R.id.tv_ma_module_property );
                    labelView.setText(title);
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  // Drive video: stores the resource id, the name and the web link and shows the
                  // name.
                  case 1034:
                  {
                    DriveId driveId = ( DriveId ) returnIntent.getParcelableExtra( "response_drive_id" );
                    int propType = returnIntent.getIntExtra( "PROPERTYTYPE", -1 );
                    String fileName = returnIntent.getStringExtra("");
                    EditText filePage = ( EditText ) findViewByProperty(propertiesContainer, 1, propType);
                    Bundle bandle = ( Bundle ) filePage.getTag();
                    bandle.putBoolean("CHANGED", true);
                    String webLink = returnIntent.getStringExtra("EX_MD_WEB_LINK");
                    filePage.setText(driveId.getResourceId() + AppUtils.VALUE_SEPARATOR + fileName + AppUtils.VALUE_SEPARATOR + webLink);
                    TextView labelView = ( TextView ) ( ( ViewGroup ) filePage.getParent() ).findViewById( R.id.tv_ma_module_property );
                    labelView.setText(fileName);
                    if (!getShowsDialog() && propertiesContainer != null)
                      validateAndSave();
                    break;
                  }
                  default:
                    break;
              }
          }
      }

    /**
     * Shows an image reference. Empty shows the placeholder and clears the text. A Drive id uses
     * the local copy when there is one, and otherwise starts a download into the preview and skips
     * local loading. Any other URI is loaded directly.
     */
    private void setImageFromUri(final int propertyType, Uri attached, final TextView textView, ImageView imageView)
    {
      boolean lightTheme = ((MabDriveRootSherlockActivity)getActivity()).isLightTheme();

      if(imageView != null)
        {
          if (attached == null || attached.toString().equals(""))
            {
              showPlaceholder(textView, imageView, lightTheme);
          }
          else
            {
              boolean imageOk = true;
              String attachedString = attached.toString();
              if (textView != null)
                {
                  textView.setText(attachedString);
                }
              if (DialogUtils.isDriveId(attachedString))
                {
                  final String fileName = DialogUtils.driveBaseName(attachedString);
                  if (fileName != null)
                    {
                      File attachedFile = AppUtils.findLocalFile(getActivity(), fileName, AppUtils.getFileExtension(attachedString), false);
                      if (attachedFile == null)
                        {
                          FileDownloadTask loadTask = new FileDownloadTask(null, 2, getActivity(), null, null, fileName, false, null, false, AppUtils.getFileExtension(attachedString), false, false, -1, null, true );
                          loadTask.setImageView(imageView);
                          loadTask.execute(new Void[0]);
                          imageOk = false;
                        }
                      else
                        {
                          // A local copy of a Drive file is loaded through a file URI.
                          attached = Uri.parse(AppUtils.toFileUri(attachedFile.getAbsolutePath()).toString());
                        }
                    }
                }
              if (imageOk)
                {
                  try
                    {
                      Bitmap displayImage = AppUtils.loadBitmap(getActivity(), attached, 80, true);
                      // A null bitmap shows the placeholder, and a recycled bitmap is not shown.
                      if (displayImage == null)
                        {
                          showPlaceholder(textView, imageView, lightTheme);
                        }
                      else if (!displayImage.isRecycled())
                        imageView.setImageBitmap(displayImage);
                    }
                    catch (IOException ex)
                      {
                        ex.printStackTrace();
                      }
                    catch (Exception e)
                    {
                      e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows an audio reference as a speaker icon that plays it when tapped. An empty path shows
     * the placeholder, and a Drive file with no local copy starts a download instead.
     */
    private void setAudioFromPath(final int propertyType, final String path, final TextView textView, ImageView imageView)
    {
      boolean lightTheme = ((MabDriveRootSherlockActivity)getActivity()).isLightTheme();

      if(imageView != null)
      {
        if (path == null || path.equals(""))
        {
          showPlaceholder(textView, imageView, lightTheme);
        }
        else
        {
          boolean audioOk = true;
          if (textView != null)
          {
            textView.setText(path);
          }
          if (DialogUtils.isDriveId(path))
          {
            final String displayName = DialogUtils.driveBaseName(path);
            if (displayName != null && AppUtils.findLocalFile(getActivity(), displayName, AppUtils.getFileExtension(path), false) == null)
            {
              FileDownloadTask loadTask = new FileDownloadTask(null, 1, getActivity(), null, null, displayName, false, null, false, AppUtils.getFileExtension(path), false, false, -1, null, true );
              loadTask.setImageView(imageView);
              loadTask.execute(new Void[0]);
              audioOk = false;
            }
          }
          if (audioOk)
          {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.loudspeaker));
            imageView.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                if (!path.equals(""))
                {
                  String filePath = resolvePath(path);
                  // content URIs are played without an existence check; file paths must exist.
                  boolean picked = filePath.startsWith("content:");
                  if (picked || AppUtils.fileExists(filePath))
                  {
                    Intent intent = new Intent(getActivity(), MMPlayAudioActivity.class);
                    intent.putExtra("PLAYLISTMODE", false);
                    intent.putExtra("SOUNDFILEPATH", filePath);
                    intent.putExtra("AUDIOFILENAME", picked ? MabActivityAttachments.displayName(getActivity(), Uri.parse(filePath)) : new File(filePath).getName());
                    intent.putExtra("ROWID",-1);
                    intent.putExtra("ITEMTITLE", "");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                  }
                  else
                  {
                    AppUtils.showMessage(getActivity(),getResources().getString(R.string.audio_not_found_text));
                  }
                }
                else
                {
                  AppUtils.showMessage(getActivity(),getResources().getString(R.string.general_no_audio_message));
                }
              }
            });
          }
        }
      }
    }

    /**
     * Drive references resolve to the cache folder plus the Drive file name, and other paths are
     * returned unchanged.
     */
    private String resolvePath( String audioPath )
    {
      String fullPath;
      if ( DialogUtils.isDriveId(audioPath) )
      {
        fullPath = AppUtils.getCacheFolder((Context) getActivity(), false) + DialogUtils.driveFileName(audioPath);
      }
      else
      {
        fullPath = audioPath;
      }
      return fullPath;
    }

    /**
     * Placeholder matches the host theme, and the paired text, when given, is cleared.
     */
    private void showPlaceholder(TextView textView, ImageView imageView, boolean isLightTheme)
    {
      int placeHolder = isLightTheme ? R.drawable.content_picture_light_theme : R.drawable.content_picture;
      imageView.setImageResource(placeHolder);
      if (textView != null)
        textView.setText("");
    }

    /**
     * Gives the view the next counter id and returns it.
     */
    public int assignId( View v )
    {
        int rdId = nextViewId();
        v.setId( rdId );
        return rdId;
    }

    private void resetViewIds()
    {
        // Sets the counter back to 1 unless another thread changed it between the read and the
        // swap.
        viewIdCounter.compareAndSet(viewIdCounter.get(), 1);
    }

    /**
     * Returns the current counter value and advances it with a compare-and-set loop, retrying when
     * another thread won. 0x000FFFFF is returned and then wrapped to 1.
     */
    protected static int nextViewId()
    {
        int rdId;
        int next;
        do
          {
            rdId = viewIdCounter.get();
            next = rdId + 1;
            if (next > 0x000FFFFF)
              next = 1;
          }
        while (!viewIdCounter.compareAndSet(rdId, next));
        return rdId;
    }

    /**
     * Rebuilds the serialized reference from the spinner label, module id and position, with empty
     * text counting as 0, and marks the row changed only when that view carries a Bundle.
     */
    private void updateModuleSelection( Spinner messageSource, TextView moduleIdView, int callingPropertyType, TextView messageCode, TextView modulePosition )
    {
      String key = ( String ) messageSource.getSelectedItem();
      int moduleIdValue = moduleIdView.getText().toString().equals("") ? 0 : Integer.valueOf( moduleIdView.getText().toString() ).intValue();
      int modulePositionValue = !modulePosition.getText().toString().equals("") ? Integer.valueOf( modulePosition.getText().toString() ).intValue() : 0;
      messageCode.setText( ItemRef.serialize( new ItemRef(key == null ? "" : key, moduleIdValue, ItemRef.codeFor(callingPropertyType), modulePositionValue)) );
      Bundle paramsBundle = ( Bundle ) messageCode.getTag();
      if (paramsBundle != null)
        {
          paramsBundle.putBoolean("CHANGED", true);
        }
    }

    /**
     * Loads message sources from the ModuleFragment tagged with the module id and returns true;
     * with no such fragment it offers one empty entry and returns false. Callers here always pass
     * null, so the first entry is selected.
     */
    private boolean populateSpinner( TextView moduleIdView, Spinner messageSource, ItemRef selectedItem )
      {
        boolean showDialog;
        Fragment letsTryThisOne = getFragmentManager().findFragmentByTag( moduleIdView.getText().toString() );
        List<String> spinnerList;
        if ( letsTryThisOne != null && letsTryThisOne instanceof ModuleFragment)
          {
            spinnerList = ( (ModuleFragment) letsTryThisOne ).getMessageSources();
            showDialog = true;
          }
        else
        {
          spinnerList = new ArrayList<String>();
          spinnerList.add("");
          showDialog = false;
        }

        if ( spinnerList != null )
          {
            ArrayAdapter<String> spinnerAdapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerList);
            spinnerAdapt.setDropDownViewResource( R.layout.mab_simple_spinner_dropdown_item );
            messageSource.setAdapter(spinnerAdapt);
            if (selectedItem != null)
              messageSource.setSelection( spinnerAdapt.getPosition(selectedItem.getLabel()) );
            else
              messageSource.setSelection(0);
          }
        else
          messageSource.setAdapter(null);

        return showDialog;
    }

    /**
     * Updates the insert row by finding, in dialogView, the views whose ids the insert dialog
     * holds. Because ids restart at 1 for each build, a rebuilt sheet with the same rows gives the
     * same ids. Then it stores the JSON and marks the row changed.
     */
    @Override
    public void applyInsert( ListItem3 himself, int propertyType, TextView dialogJsonView, TextView tabSummText, ImageView diagImageView )
      {
          TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
          if (textView != null)
            {
              if (dialogJsonView != null)
                {
                  ( ( TextView ) dialogView.findViewById(dialogJsonView.getId()) ).setText(ListItem3.getDescription(getActivity(),himself));
                }

              TextView summTextView = null;
              if (tabSummText != null)
                summTextView = (TextView)dialogView.findViewById(tabSummText.getId());

              ImageView diagImageView2 = null;
              if (diagImageView != null)
                diagImageView2 = (ImageView)dialogView.findViewById(diagImageView.getId());

              if (summTextView != null && diagImageView2 != null)
                  {
                    if (himself.getKind() == 0)
                      {
                        diagImageView2.setVisibility(View.VISIBLE);
                        summTextView.setVisibility(View.GONE);
                        setImageFromUri(propertyType, Uri.parse(himself.getContentSource()), null, diagImageView2);
                      }
                    else if (himself.getKind() == 1)
                      {
                        diagImageView2.setVisibility(View.GONE);
                        summTextView.setVisibility(View.VISIBLE);
                        setQuotedText(himself.getContentSource(), summTextView);
                      }
                  }

              textView.setText(ListItem3.toJsonString(himself), TextView.BufferType.EDITABLE);
              Bundle paramsBundle = ( Bundle ) textView.getTag();
              paramsBundle.putBoolean("CHANGED", true);
            }
      }

    /**
     * Converts the HTML to trimmed text and wraps it in single quotes.
     */
    private void setQuotedText( String imageOrQuote, TextView textView )
    {
      textView.setText("'" + AppUtils.trimText(Html.fromHtml( imageOrQuote )) + "'");
    }

    /**
     * Updates the table summary and stores the table JSON. A detached summary view, or any view
     * before API 19, is replaced by the one tagged TAB_SUMM_1.
     */
    @Override
    public void onTableEdited( ListGrid solitary, int callingPropertyType, TextView tabSummText )
      {
          TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, callingPropertyType);
          if (textView != null)
            {
              if (tabSummText != null)
                {
                    if (Build.VERSION.SDK_INT >= 19 && tabSummText.isAttachedToWindow())
                      tabSummText.setText(solitary.describe(getActivity()));
                    else
                    {
                      TextView altSummText = (TextView)propertiesContainer.findViewWithTag("TAB_SUMM_1");
                      if (altSummText != null)
                        altSummText.setText(solitary.describe(getActivity()));
                    }
                }
              try
                {
                  textView.setText(ListGrid.toJson(solitary).toString(), TextView.BufferType.EDITABLE);
                }
                catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
              Bundle paramsBundle = ( Bundle ) textView.getTag();
              paramsBundle.putBoolean("CHANGED", true);
            }
      }

      /**
       * Updates the summary and hides the titles view when there are no titles, then stores the
       * JSON and marks the row changed.
       */
      @Override
      public void onSectionsConfirmed( SectionList hasMany, int callingPropertyType, TextView destSummText, TextView destSectionText )
      {
        TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, callingPropertyType);
        if (textView != null)
          {
            if (destSummText != null)
              destSummText.setText(hasMany.describe(getActivity()));
            if (destSectionText != null)
              {
                String sectionsText = hasMany.joinTitles(getActivity());
                destSectionText.setVisibility(sectionsText.equals("") ? View.GONE : View.VISIBLE);
                destSectionText.setText(sectionsText);
              }

            try
              {
                textView.setText(SectionList.toJson(hasMany).toString(), TextView.BufferType.EDITABLE);
              }
              catch (JSONException e)
              {
                e.printStackTrace();
              }
            Bundle paramsBundle = ( Bundle ) textView.getTag();
            paramsBundle.putBoolean("CHANGED", true);
          }
      }

    /**
     * Marks the row changed only when the new JSON differs from the stored text.
     */
    @Override
    public void onAdUnitSaved(ContactAction adsPackage, int propertyType, TextView targetJsonView )
      {
          TextView textView = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
          if (textView != null)
            {
                try
                  {
                    String existingJsonString = textView.getText().toString();
                    String newJsonString = ContactAction.toJson(adsPackage).toString();
                    if (!existingJsonString.equals(newJsonString))
                      {
                        textView.setText(newJsonString);
                        Bundle paramsBundle = ( Bundle ) textView.getTag();
                        paramsBundle.putBoolean("CHANGED", true);
                      }
                  }
                  catch (JSONException e)
                    {
                      e.printStackTrace();
                    }
            }
      }

    public void setCallback(PropertiesCallback callback)
      {
        this.callback = callback;
      }

    /**
     * Null is ignored. Otherwise the codes are stored and the sibling names view shows their
     * readable names.
     */
    @Override
      public void onPropertiesSelected( String newKeyValue, int propertyType )
      {
        if (newKeyValue != null)
          {
            final TextView selectorView = ( TextView ) findViewByProperty(propertiesContainer, 3, propertyType);
            if (selectorView != null)
            {
               selectorView.setText(newKeyValue);
               Bundle paramsBundle = ( Bundle ) selectorView.getTag();
               paramsBundle.putBoolean("CHANGED", true);
               ViewGroup parent = ( ViewGroup ) selectorView.getParent();
               if ( parent != null )
               {
                 TextView selectedProperties = ( TextView ) parent.findViewById( R.id.tv_ma_module_selected_props_names );
                 if (selectedProperties != null)
                 {
                   selectedProperties.setText(AppUtils.getPropertyNames(getActivity(),newKeyValue));
                 }
               }
            }
          }
      }

    public void setListMode(boolean listMode)
    {
      this.listMode = listMode;
    }

    public void setForcedType(int forcedType)
    {
      this.forcedType = forcedType;
    }

    public void setSpecialHeading(String specialHeading)
    {
      this.specialHeading = specialHeading;
    }

    /**
     * Maps property codes 108 to 115 onto 1 to 8, for example 110 to 3. Any other code gives 0.
     */
    private int articleTypeIndex(int columnType)
    {
      switch (columnType)
      {
        case 108:
          return 1;
        case 109:
          return 2;
        case 110:
          return 3;
        case 111:
          return 4;
        case 112:
          return 5;
        case 113:
          return 6;
        case 114:
          return 7;
        case 115:
          return 8;
        default:
          return 0;
      }
    }

    /**
     * Cancelling a child dialog changes nothing here.
     */
    @Override
    public void onCancel() {

    }
  }
