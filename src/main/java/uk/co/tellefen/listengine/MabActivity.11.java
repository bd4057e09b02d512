package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.List;

public class MabActivity extends MabBaseActivity implements
  View.OnClickListener, RenameScreenDialog.RenameListener, ProjectSyncFragment.SyncStatusListener,
    ChangeUserNameDialog.Listener, BaseConfirmDialog.ConfirmListener, UserRecordDialog.OnUserCompleteListener,
    ChangePasswordDialog.PasswordDialogListener, CompletionListener, SelectionListener, ListMarker, ListDataCallback,
    ValueSource.ChoiceListener, ValueSource.ValueListener {
   public static boolean drawerEnabled = true;
   private TabPageIndicator tabIndicator;
   private LinearLayout drawerSettingsContainer;
   private LinearLayout footerLayout;
   private LinearLayout bottomLayout2;
   private boolean designMode = false;
   private boolean busy = false;
   protected boolean isPublished = false;
   protected boolean designMode2 = false;
   protected boolean editable2 = false;
   protected int screenId; // current screen ID
   public long backScreenId;
   public long lastId;
   private String currentTitle;
   private Menu optionsMenu;
   private MenuItem hiLevelItem;
   private MenuItem menuDesignInfo2;

   private MenuItem menuRefresh;
   private MenuItem menuAdminOnly;
   private MenuItem menuDelete;
   private MenuItem menuOwnerOnly;
   private MenuItem menuOwnerAction;

   private MenuItem menuPrivate;

   private MenuItem menuArchive;
   private MenuItem menuPublish;

   private MenuItem menuLogAdd;
   private MenuItem menuLogView;
   private MenuItem menuLogEdit;

   private MenuItem menuCreateAlt;

   private MenuItem menuOpen;
   private MenuItem menuOpenAlt;
   private MenuItem menuItem;
   private MenuItem logMenuItem;
   private MenuItem menuPrint;
   private MenuItem menuExport;
   private MenuItem menuImport;
   private MenuItem menuLogExport;
   private MenuItem designModeItem;
   private MenuItem joinUserGroupsItem;
   private MenuItem joinAsMemberItem;
   private MenuItem deleteMembershipItem;
   private MenuItem menuHidden1;
   private MenuItem createMabexItem;
   private MenuItem menuExportLog;
   private MenuItem deauthoriseItem;
   private MenuItem leaveDesignModeItem;
   private MenuItem discardChangesItem;
   private MenuItem closeNoscreenItem;
   private MenuItem mabexDoneItem;
   private MenuItem enterLayoutSelectItem;
   private MenuItem cancelSelectLayoutItem;
   private MenuItem menuLinkAdd;
   private MenuItem menuSetupA;
   private MenuItem menuSetupB;
   private MenuItem menuSetupC;
   private MenuItem manageScreensItem;
   private MenuItem manageSubscreensItem;
   private MenuItem deleteScreenItem;

   private MenuItem mabSearchItem;
   private MenuItem menuSetupG;
   private MenuItem menuToolsA;
   private MenuItem menuToolsB;
   private MenuItem changeShareTypeItem;

   private MenuItem legalItem;
   private MenuItem licensesItem;
   private MenuItem termsAndPrivacyItem;
   private MenuItem enableGoogleDriveItem;
   private MenuItem disableGoogleDriveItem;
   private MenuItem mabUpgradeItem;
   private MenuItem displayAppInfoItem;
   private MenuItem contextHelpItem;
   private MenuItem menuRename;
   private MenuItem menuHelp;
   private MenuItem leadingMenuItem;
   private MenuItem menuDesignOn;
   private MenuItem menuDesignOff;
   private MenuItem menuPosition;
   private int activeModuleIndex;
   private String cachedLayoutKey = "";
   /**
    * Nine slots, all -1 when empty; moduleIds and layoutSelectionIndices are indexed by the same
    * slot number.
    */
   private long[] moduleIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
   private int[] layoutSelectionIndices = {-1, -1, -1, -1, -1, -1, -1 ,-1, -1};
   long[] selectedIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
   private int accessLevel = -1;
   private String expandableListTag = "";
   private int menuOffset = 0;
   private int overlayCounter = 0;

   public static class LayoutFragment extends Fragment {
      public static final LayoutFragment newInstance (int layoutId) {
         LayoutFragment layoutFragment = new LayoutFragment();
         Bundle params = new Bundle(1);
         params.putInt("EXTRA_LAYOUT_ID", layoutId);
         // The layout id goes into the argument bundle so getLayoutId can read it back under the
         // same key.
         layoutFragment.g(params);
         return layoutFragment;
      }

      int getLayoutId() {
         return n().getInt("EXTRA_LAYOUT_ID");
      }

      @Override
      public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
         return inflateLayout((MabActivity)s(), getLayoutId(), inflater, container);
      }
   }

   class LayoutPagerAdapter extends androidx.fragment.app.k {
      private List<Fragment> fragments;

      public LayoutPagerAdapter (androidx.fragment.app.g fm, List<Fragment> fragments) {
         super(fm);
         this.fragments = fragments;
      }

      @Override
      public Fragment getItem (int position) {
         return this.fragments.get(position);
      }

      @Override
      public CharSequence getPageTitle (int position) {
         // Page titles come from mab_layout_names by position, so that array needs at least as
         // many entries as there are fragments.
         String [] names = getResources().getStringArray(R.array.mab_layout_names);
         return (names[position]);
      }

      @Override
      public int getCount() {
         return this.fragments.size();
      }
   }

   public interface ActionListener {
      void onAction();
   }

   public interface ItemListener {
      public void onCancel();
      public void onItemSelected(long id);

      public void onCancelled2();
      public void onItemRemoved(long id);

      public void onCancel2();
   }

   @Override
   int[] getDefaultIds() {
      int action = resolveDialogAction(false);
      // Only the configuring actions 44, 45, 58 and 59 build ids from the filled module slots, and
      // action 48 builds them from buildCodeList(); any other action returns an empty array.
      boolean configuring = action == 44 || action == 45 || action == 58 || action == 59;
      int[] ids = new int[] {};
      if (configuring) {
         for (int i = 0; i < moduleIds.length; i++) {
            long id = moduleIds[i];
            int layoutId = layoutSelectionIndices[i];
            // A slot is skipped when its id is still -1 or its layout index is -99999, so an
            // unfilled slot adds no layout ids.
            if (id != -1 && layoutId != -99999) {
               ids = ArrayUtils.concat(ids, AppUtils.getLayoutIds(layoutId));
            }
         }
         // The first occurrence of each id is kept in order, so layout ids {3, 5, 3, 7} become {3,
         // 5, 7}; List.contains makes this quadratic in the number of ids.
         ArrayList<Integer> idList = new ArrayList<Integer>(); // strip out duplicates
         for (int i = 0; i < ids.length; i++) {
            if (!idList.contains(ids[i])) {
               idList.add(ids[i]);
            }
         }
         ids = new int[idList.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = idList.get(i);
         }
      } else if (action == 48) {
         // buildCodeList() always returns an empty list, so action 48 also ends with an empty
         // array.
         ArrayList<Integer> codeSet = buildCodeList();
         ids = new int[codeSet.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = codeSet.get(i);
         }
      }
      return ids;
   }

   private void addIfVisible(MenuItem item, ArrayList<MenuItem> list) {
      if (item != null && item.isVisible()) {
         list.add(item);
      }
   }

   @Override
   int[] collectSelectedIds(ArrayList<String> ids) {
      ArrayList<MenuItem> items = new ArrayList<>();
      addIfVisible(leadingMenuItem, items);
      addIfVisible(mabexDoneItem, items);
      addIfVisible(menuAdminOnly, items);
      addIfVisible(menuOpen, items);
      addIfVisible(menuOpenAlt, items);
      addIfVisible(discardChangesItem, items);
      addIfVisible(closeNoscreenItem, items);
      addIfVisible(menuItem, items);
      addIfVisible(logMenuItem, items);
      addIfVisible(designModeItem, items);
      addIfVisible(leaveDesignModeItem, items);
      addIfVisible(mabUpgradeItem, items);
      addIfVisible(contextHelpItem, items);
      addIfVisible(mabSearchItem, items);
      addIfVisible(hiLevelItem, items);
      addIfVisible(enterLayoutSelectItem, items);
      addIfVisible(cancelSelectLayoutItem, items);
      addIfVisible(menuLinkAdd, items);
      addIfVisible(menuSetupB, items);
      addIfVisible(menuToolsA, items);
      addIfVisible(menuToolsB, items);
      addIfVisible(menuSetupG, items);
      addIfVisible(menuDesignInfo2, items);
      addIfVisible(menuSetupA, items);
      addIfVisible(manageScreensItem, items);
      addIfVisible(menuSetupC, items);
      addIfVisible(manageSubscreensItem, items);
      addIfVisible(deleteScreenItem, items);
      addIfVisible(menuLogAdd, items);
      addIfVisible(menuRefresh, items);
      addIfVisible(menuLogView, items);
      addIfVisible(menuLogExport, items);
      addIfVisible(menuLogEdit, items);
      addIfVisible(joinUserGroupsItem, items);
      addIfVisible(joinAsMemberItem, items);
      addIfVisible(deleteMembershipItem, items);
      addIfVisible(menuHidden1, items);
      addIfVisible(createMabexItem, items);
      addIfVisible(menuExportLog, items);
      addIfVisible(deauthoriseItem, items);
      addIfVisible(menuDelete, items);
      addIfVisible(menuOwnerAction, items);
      addIfVisible(menuPrivate, items);
      addIfVisible(menuPublish, items);
      addIfVisible(menuArchive, items);
      addIfVisible(menuCreateAlt, items);
      addIfVisible(changeShareTypeItem, items);
      addIfVisible(menuDesignOn, items);
      addIfVisible(menuDesignOff, items);
      addIfVisible(menuOwnerOnly, items);
      addIfVisible(menuPosition, items);
      addIfVisible(enableGoogleDriveItem, items);
      addIfVisible(disableGoogleDriveItem, items);
      addIfVisible(displayAppInfoItem, items);
      addIfVisible(legalItem, items);
      addIfVisible(licensesItem, items);
      addIfVisible(termsAndPrivacyItem, items);
      addIfVisible(menuRename, items);
      addIfVisible(menuPrint, items);
      addIfVisible(menuExport, items);
      addIfVisible(menuImport, items);
      addIfVisible(menuHelp, items);

      int[] codes = new int[items.size()];
      for (int i = 0; i < codes.length; i++) {
         codes[i] = toCode(items.get(i));
         ids.add(items.get(i).getTitle().toString());
      }
      return codes;
   }

   private ArrayList<Integer> buildCodeList() {
      // The call to resolveDialogAction has its result discarded and the list is returned empty.
      ArrayList<Integer> codeList = new ArrayList<>();
      resolveDialogAction(false);
      return codeList;
   }

   /**
    * Maps a menu item id to its action code; the codes are the same numbers resolveDialogAction
    * and getDismissSuffix test, e.g. menu_manage_screens gives 44.
    */
   private int toCode(MenuItem item) {
      // 51 is only the starting value; every path through the chain reassigns it, and ids not
      // listed map to 0.
      int action = 51;
      int i = item.getItemId();
      if (i == R.id.menu_leave_design_mode) {
         action = 13;
      } else if (i == R.id.menu_studio_done) {
         action = 36;
      } else if (i == R.id.menu_share_miniapp) {
         action = 49;
      } else if (i == R.id.menu_publish_miniapp) {
         action = 89;
      } else if (i == R.id.menu_design_mode) {
         action = 35;
      } else if (i == R.id.menu_context_help) {
         action = 8;
      } else if (i == R.id.menu_user_management) {
         action = 54;
      } else if (i == R.id.menu_legal) {
         action = 93;
      } else if (i == R.id.menu_licenses) {
         action = 59;
      } else if (i == R.id.menu_terms_and_privacy) {
         action = 60;
      } else if (i == R.id.menu_system) {
         action = 15;
      } else if (i == R.id.menu_view) {
         action = 123;
      } else if (i == R.id.menu_settings) {
         action = 68;
      } else if (i == R.id.menu_display_app_info) {
         action = 31;
      } else if (i == R.id.menu_view_as_member) {
         action = 90;
      } else if (i == R.id.menu_view_as_guest) {
         action = 91;
      } else if (i == R.id.menu_tut_mode) {
         action = 64;
      } else if (i == R.id.menu_tut_mode_off) {
         action = 66;
      } else if (i == R.id.menu_tut_mode_on) {
         action = 65;
      } else if (i == R.id.menu_tut_mode_restart) {
         action = 22;
      } else if (i == R.id.menu_mab_search) {
         action = 16;
      } else if (i == R.id.menu_mab_upgrade) {
         action = 14;
      } else if (i == R.id.menu_enter_layout_select_mode) {
         action = 39;
      } else if (i == R.id.menu_hi_level) {
         action = 105;
      } else if (i == R.id.menu_miniapp_properties) {
         action = 50;
      } else if (i == R.id.menu_screens) {
         action = 17;
      } else if (i == R.id.menu_new_screen) {
         action = 41;
      } else if (i == R.id.menu_new_screen_2) {
         action = 100;
      } else if (i == R.id.menu_manage_screens) {
         action = 44;
      } else if (i == R.id.menu_new_subscreen) {
         action = 42;
      } else if (i == R.id.menu_manage_subscreens) {
         action = 45;
      } else if (i == R.id.menu_screen_properties) {
         action = 51;
      } else if (i == R.id.menu_rename_screen) {
         action = 46;
      } else if (i == R.id.menu_delete_screen) {
         action = 43;
      } else if (i == R.id.menu_user_options) {
         action = 27;
      } else if (i == R.id.menu_user_name_change) {
         action = 34;
      } else if (i == R.id.menu_user_pwd_change) {
         action = 33;
      } else if (i == R.id.menu_user_groups) {
         action = 56;
      } else if (i == R.id.menu_join_user_groups) {
         action = 32;
      } else if (i == R.id.menu_user_notifs) {
         action = 55;
      } else if (i == R.id.menu_change_share_type) {
         action = 28;
      } else if (i == R.id.menu_private_to_public) {
         action = 26;
      } else if (i == R.id.menu_public_to_private) {
         action = 25;
      } else if (i == R.id.menu_to_studio) {
         action = 122;
      } else if (i == R.id.menu_mabex_done) {
         action = 37;
      } else if (i == R.id.menu_sync_mabex) {
         action = 53;
      } else if (i == R.id.menu_discard_unsaved_changes) {
         action = 52;
      } else if (i == R.id.menu_close_noscreen_mode) {
         action = 47;
      } else if (i == R.id.menu_delete_one_of_many) {
         action = 48;
      } else if (i == R.id.menu_move_one_of_many) {
         action = 92;
      } else if (i == R.id.menu_cancel_select_layout) {
         action = 40;
      } else if (i == R.id.menu_select_layout) {
         action = 38;
      } else if (i == R.id.menu_report_content) {
         action = 86;
      } else if (i == R.id.menu_disable_google_drive) {
         action = 87;
      } else if (i == R.id.menu_enable_google_drive) {
         action = 88;
      } else {
         action = 0;
      }
      return action;
   }

   @Override
   String getDismissSuffix(final int action) {
      String suffix = "";
      if (!designMode2) {
         switch (action) {
            // Busy screens are keyed by backScreenId with prefix "v", others by screenId with
            // prefix "s"; e.g. screen 12 not busy gives "s12".
            case 44: case 58: case 64: suffix += busy ? "v" + backScreenId : "s" + screenId;
               break;
            // Actions 45 and 59 are keyed by the active module index, e.g. "n2".
            case 45: case 59: suffix += "n" + activeModuleIndex;
               break;
         }
         // The user id is appended only when a suffix was built and a user is signed in, so an
         // empty suffix stays empty and design mode always yields "".
         if (!suffix.equals("") && AppContextProvider.getInstance().isSignedIn()) {
            suffix += AppContextProvider.getInstance().getCurrentUserId();
         }
      }
      return suffix;
   }

   @Override
   int resolveDialogAction(boolean overlay) {
      // Whether access level allows transition to 0 picks between the paired actions: 63/56 with
      // the drawer open, 59/45 with audio focus or busy, 58/44 otherwise.
      boolean unlockStudio = MabUser.isAllowedTransition(accessLevel, 0);
      // The checks run in priority order: an open drawer wins over design mode, which wins over
      // audio focus, which wins over the busy and default cases. Reordering them changes which
      // action is returned.
      if (isDrawerOpen()) {
         // With overlay set, every branch but the last returns -1, so only the default state
         // yields an overlay action, 64.
         return overlay ? -1
           : unlockStudio ? 63
           : 56;
      }
      if (designMode2) {
         return overlay ? -1
           : isPublished ? 48
           : 46;
      }
      if (audioFocusRequested) {
         return overlay ? -1
           : unlockStudio ?  59
           : 45;
      }
      return overlay ? 64
        : busy ? unlockStudio ? 59 : 45
        : unlockStudio ? 58 : 44;
   }

   /**
    * Both arrays are written together so moduleIds and layoutSelectionIndices stay aligned per
    * slot; slot must be in 0..8 or an ArrayIndexOutOfBoundsException is thrown.
    */
   private void setSlot (int slot, long id, int selectionIndex) {
      moduleIds[slot] = id;
      layoutSelectionIndices[slot] = selectionIndex;
   }

   @Override
   String getLogSuffix() {
      return "MabActivity:" + cachedLayoutKey;
   }

   @Override
   String getBannerMessage() {
      // The banner is hidden in design mode and while audio focus is requested.
      return !designMode2 && !audioFocusRequested ? bannerMessage : null;
   }

   @Override
   String getPrimaryProductId() {
      // No product id is returned while the drawer is open or in design mode.
      return !isDrawerOpen() && !designMode2 ? MabLogger.getTag().toString() : null;
   }

   @Override
   public void onRangeSelected(int startOffset, int endOffset) {
      ListSession.getInstance().setDirty(true);
      AppState.getInstance().setLoading(true);
      finishWithCleanup();
   }

   @Override
   public void onRangeDeselected(int startOffset, int endOffset) {
      maybeShowDialog(false, false);
      maybeShowDialog(false, true);
   }

   @Override
   String getSubtitle() {
      return AppContextProvider.getInstance().getCurrentUserId() + "_welcome_done";
   }

   @Override
   void onDismissRequested(boolean show) {
      // && binds tighter than ||, so an explicit show ignores the welcome and design-mode checks.
      if (show || shouldShowWelcome() && !designMode2) {
         boolean welcomeDone = getSharedPreferences(getSubtitle(), Context.MODE_PRIVATE).getBoolean("done", false);
         // Without show, the dialog appears only until the user picks the stop-displaying button,
         // which stores "done" as true in preferences named per user by getSubtitle().
         if (show || !welcomeDone) {
            ListDatabase db = new ListDatabase(this);
            AppUtils.configureDatabase(db, null, null);
            String title = db.getLocalizedText(resourceKey, null, 176, 1);
            String text = db.getLocalizedText(resourceKey, null, 177, 1);
            // An explicit show with non-empty text resets "done" to false, so the welcome can
            // appear again automatically.
            if (show && (text != null && !text.equals(""))) {
               getSharedPreferences(getSubtitle(), Context.MODE_PRIVATE).edit().putBoolean("done", false).commit();
            }
            // With show set, the dialog is built even when the text is null or empty.
            if (show || (text != null && !text.equals(""))) {
               AlertDialog.Builder builder = new AlertDialog.Builder(this, isLightTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
               builder.setMessage(text);

               if (title != null && !title.equals("")) {
                  builder.setTitle(title);
               }
               builder.setCancelable(true);
               builder.setPositiveButton(getString(R.string.general_close), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
               });
               builder.setNegativeButton(getString(R.string.intro_screen_stop_displaying), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     getSharedPreferences(getSubtitle(), Context.MODE_PRIVATE).edit().putBoolean("done", true).commit();
                  }
               });
               alertDialog = builder.create();
               // A failure from show() is swallowed and the dialog is not retried.
               try {
                  alertDialog.show();
               } catch (Exception e) {
               }
            }
            // The database is closed whenever it was opened, whether or not a dialog was shown.
            db.closeDatabase();
         }
      }
   }

   void addPlaylistMenuItem(String title, int groupId, final List<PlaylistItem> items, int itemId) {
      if (optionsMenu != null) {
         // add the item only once
         boolean exists = false;
         // Items match on both group and item id, so repeated calls with the same pair add
         // nothing.
         for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem item = optionsMenu.getItem(i);
            if (item.getGroupId() == groupId && item.getItemId() == itemId) {
               exists = true;
               break;
            }
         }
         if (!exists) {
            // Item id 1 gets the download-cache label as a prefix before the title.
            String prefix = itemId == 1 ? getString(R.string.mab_download_cache_media) + " " : "";
            optionsMenu.add(groupId, itemId, 0, prefix + title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem clickedItem) {
                  // A null playlist makes the click a no-op, though it still reports the click as
                  // handled.
                  if (items != null) {
                     ListSession.getInstance().setPlaylist(items);
                     Intent intent = new Intent(MabActivity.this, MabActivityPrepareMedia.class);
                     intent.putExtra("SLIDESHOWMODE", true);
                     intent.putExtra("PLAYLISTMODE", true);
                     intent.putExtra("ISLIGHTTHEME", isLightTheme());
                     ListSession.getInstance().setPlaylist(items);
                     startActivity(intent);
                  }
                  return true;
               }
            });
         }
      }
   }

   @Override
   void handleIntent(Intent intent) {
      super.handleIntent(intent);
      // A missing item id extra is passed as -1; a non-numeric value throws NumberFormatException
      // from Long.valueOf.
      handleAudioAction(null, intent.getAction(),
        intent.getStringExtra(MabAudioNotifsReceiver.EXTRA_ITEM_ID) == null ? -1L
        : Long.valueOf(intent.getStringExtra(MabAudioNotifsReceiver.EXTRA_ITEM_ID)).longValue());
   }

   @Override
   public void onCompleted() {
      closeModuleFragments(true);
   }

   @Override
   protected void onStart () {
      super.onStart();
      if (editable2) {
         AppContextProvider.getInstance().setStarted(true);
         if (drawerEnabled) {
         }
      }
   }

   public static void showModuleInfo (androidx.fragment.app.c activity, int position) {
      try {
         BaseConfirmDialog confirmDialog = new BaseConfirmDialog();
         confirmDialog.setCancelable(true);
         // Position indexes both the names and descriptions arrays; an out-of-range position
         // throws, and the catch then means no dialog is shown.
         confirmDialog.setTitle(activity.getResources().getStringArray(R.array.mab_module_names)[position]);
         confirmDialog.setMessage(activity.getResources().getStringArray(R.array.mab_module_descriptions)[position]);
         confirmDialog.setShowNegativeButton(false);
         confirmDialog.show(activity.l(), "MODINF");
      } catch (Exception e) {
      }
   }

   @Override
   void onAdLayoutReady () {
      for (Fragment fragment : l().d()) {
         if (fragment instanceof RefreshableFragment && ((RefreshableFragment)fragment).isRefreshNeeded()) {
            ((RefreshableFragment)fragment).refreshContent();
         }
      }
   }

   @Override
   public View onCreateView(View parent, String name, Context context, AttributeSet attributeSet) {
      // Only overflow menu rows whose parent sits inside a FrameLayout are styled.
      if (name.equals("androidx.appcompat.view.menu.ListMenuItemView")) {
         if (parent.getParent() instanceof FrameLayout) {
            if (expandableListTag != null && !expandableListTag.equals("")) {
               // overlayCounter counts styled rows across calls and is never reset here; rows are
               // styled only once it reaches menuOffset.
               overlayCounter++;
               if (overlayCounter >= menuOffset) {
                  AppUtils.styleMenuRow(MabActivity.this, (FrameLayout)parent.getParent(), expandableListTag, 400, null, null, null, null, false, null, false, -1, false, buildOverlayFilter(), false);
               }
            } else if (backgroundColor != 0) {
               ((View)parent.getParent()).setBackgroundColor(backgroundColor);
            }
         }
      }
      return super.onCreateView(parent, name, context, attributeSet);
   }

   private PorterDuffColorFilter buildOverlayFilter () {
      // Light themes blend the semi-transparent colour with LIGHTEN and dark themes with DARKEN.
      return new PorterDuffColorFilter(getResources().getColor(isLightTheme() ? R.color.mab_std_semi_trans_bg_light_theme : R.color.mab_std_semi_trans_bg), isLightTheme() ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.DARKEN);
   }
}
