/*
 * Shows one list item on screen, lets the user edit it, and saves it back. The item can have a
 * title, a rich-text body, a lyrics editor and a details block stored as JSON. onActivityCreated
 * restores the change flags, then runs loadItems, populateTitle and populateFields in that order,
 * so listItems is filled before any view reads it. saveItem opens one transaction and sends a new
 * item to saveNewItem and an existing one to saveExistingItem; hasUnsavedChanges decides whether
 * either writes anything. Voting, liking, purchasing and the module picker all share the
 * listItems, itemId and currentItemId state. The picker's choice either moves the item to another
 * module or changes where a new item is saved.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FormattedTextListener so the dialogs opened by showFormattedTextDialog and
 * showLyricsDialog can hand their text to onTextEntered. Implements ScrollListener for
 * onScrollStart, which opens the module picker, and onScrolled, which moves the item to the chosen
 * module.
 */
public abstract class ItemEditFragment extends BaseFragment implements FormattedTextDialog.FormattedTextListener, ScrollListener
{
    /**
     * Number of body characters getTitle2 uses as the title when the title field is empty. For
     * example, a 100-character body gives a 48-character title.
     */
    static int maxTitleLength = 48;

    public static int unsetValue = -1;
    /**
     * Holds the details JSON exactly as loaded. saveExistingItem parses this text, overwrites its
     * fields from the visible editors and writes it back, so the field must keep the loaded JSON
     * until the save.
     */
    protected EditText hiddenJsonField;
    /**
     * These three fields map to the ItemDetails fields name, alias and code, and lyricsEditor maps
     * to kind. The same mapping is used when populateFields loads them and when both save paths
     * write them.
     */
    protected EditText artistNameField;
    protected EditText albumNameField;
    protected EditText albumArtistField;
    /**
     * Loaded from theme attributes in loadIcons. plusOneIcon is the default icon on both the vote
     * and the like button; the other three mark a like, a vote placed elsewhere, and a vote for
     * this item.
     */
    protected Drawable plusOneIcon;
    protected Drawable likedIcon;
    protected Drawable votedIcon;
    protected Drawable votedForThisIcon;

    /**
     * Bound only when isItemEditable is true, so it stays null in fragments that are not
     * TransactionListeners. Every use here first checks that flag, the null, or both.
     */
    protected Button purchaseButton;

    /**
     * Zero means no module has been picked. Case 170 of onResult sets it, and saveNewItem then
     * saves under that module's list item.
     */
    private int pendingAttachmentId = 0;

    /**
     * Marks a change that no field shows; it is set when a purchase starts. hasUnsavedChanges
     * counts it as unsaved, and saveState and restoreState carry it across recreation.
     */
    boolean generalChanged = false;

    /**
     * Set in bindViews from whether the layout has the voting block. The vote and like views are
     * looked up only when it is true, and every use of them tests it first.
     */
    private boolean votingVisible = false;

    /**
     * Set once updateVoteStatus counts at least one vote for this item. canEdit reads it: with
     * editObject false, a read-only screen then counts as only viewing.
     */
    private boolean alreadyVoted = false;

    /**
     * Not looked up in bindViews. When a subclass sets it, hideToolbar hides it together with the
     * formatting toolbar.
     */
    ImageButton toolbarButton;

    /**
     * Null when the layout has no title field. getTitle2 then falls back to the body text, and
     * populateTitle and hasUnsavedChanges skip the title.
     */
    protected EditText titleField;
    protected TextView titleCaptionView;

    /**
     * Looked up from its own id whether or not hasTextEditor is true. textEditor and the
     * formatting toolbar are bound only when hasTextEditor returns true.
     */
    protected MabFormattedEditText lyricsEditor;
    protected MabFormattedEditText textEditor;
    private LinearLayout formattingToolbar;

    /**
     * These five views are null unless votingVisible is true.
     */
    private LinearLayout votingLayout;
    private TextView voteCountView;
    private TextView likeCountView;
    private Button voteButton;
    private Button likeButton;

    /**
     * Read by hasUnsavedChanges only when hasOwnerField returns true, where its text is compared
     * with the loaded item's footer.
     */
    TextView ownerTextView;

    /** The list whose rows this editor shows. */
    int listId = -1;
    /** The list item that a new item is saved under, once a picked module gives one. */
    long savedItemId = -1;
    /** An existing item's screen behaves as a blank new one. */
    boolean forceNew = false;
    /** A read-only viewer may still edit. */
    boolean allowEdit = false;
    /** The current user owns the item. */
    boolean hasOwnership = false;
    /** The item type and subtype that a new item is written with. */
    int itemTypeCode = 0;
    int itemSubTypeCode = 0;
    /**
     * Set to true by saveNewItem when a picked module redirects the save; exposed through isBusy.
     */
    private boolean busy = false;

    /**
     * Restores the change flags first, because populateFields resets the body's flag only when
     * savedInstanceState is null. A change made before recreation therefore survives the refill.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        // The one database connection opened here is shared by the three loading steps and closed
        // before updateBuyButton runs.
        if (!destroyed)
        {
            ListDatabase dbHelper = new ListDatabase(getActivity());
            AppUtils.openDatabase(dbHelper, null, null);
            loadItems(dbHelper);
            populateTitle();
            populateFields(dbHelper, savedInstanceState);
            dbHelper.closeDatabase();
            // Runs after populateFields because it needs the loaded listItems and the alreadyVoted
            // flag that canEdit reads.
            updateBuyButton();
        }
    }

    /**
     * Labels the purchase button for competition entry. It is hidden when the item can't be edited
     * or when neither readOnly nor allowEdit holds. For a summary item it is disabled and labelled
     * as entered. isEntered returns false here, so none of this changes the button unless a
     * subclass overrides it.
     */
    private void updateBuyButton()
    {
        if (isItemEditable() && this.purchaseButton != null)
        {
            if (this.isEntered())
            {
                if (readOnly || allowEdit)
                {
                    if (canEdit(false))
                    {
                        boolean canEnter = true;
                        // Only an existing item has a loaded row whose flags can be read; a new
                        // item always gets the enter label.
                        if (!isNewItem())
                        {
                            //summary items can't be entered
                            if (ListDatabase.hasFlag(this.listItems.get(0).getFlags(), 32))
                            {
                                purchaseButton.setEnabled(false);
                                canEnter = false;
                            }
                        }
                        if (canEnter)
                        {
                            setPurchaseText(getString(R.string.mab_purchase_btn_txt_enter_competition));
                        }
                        else
                        {
                            setPurchaseText(getString(R.string.mab_purchase_btn_txt_competition_entered));
                        }
                    }
                    else
                    {
                        this.purchaseButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    this.purchaseButton.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Builds the title from plain text, never HTML. A non-empty title field wins. Otherwise, with
     * a body editor, the body is cut to maxTitleLength: a 100-character body gives its first 48
     * characters. Otherwise the result is the empty string.
     */
    String getTitle2()
    {
        String result = "";

        if (this.titleField != null && !this.titleField.getText().toString().equals(""))
        {
            result = this.titleField.getText().toString();
        }
        else if (this.hasTextEditor())
        {
            String t = this.textEditor.getText().toString();

            result = t.substring(0, Math.min(t.length(), maxTitleLength));
        }

        return result;
    }

    /**
     * Called after every save so that hasUnsavedChanges no longer sees the editors as changed. The
     * title and detail fields have no such flag; they are compared with listItems instead.
     */
    void clearTextChanged()
    {
        if (hasTextEditor())
        {
            this.textEditor.setTextChanged(false);
        }

        if (this.lyricsEditor != null)
        {
            this.lyricsEditor.setTextChanged(false);
        }
    }


    /**
     * Empties every bound field after a new item is saved, ready for the next entry. Fields the
     * layout lacks are null and are skipped.
     */
    @Override
    public void clearFields()
    {
        if (this.lyricsEditor != null)
        {
            this.lyricsEditor.setText("");
        }

        if (this.hasTextEditor())
        {
            this.textEditor.setText("");
        }

        if (this.titleField != null)
        {
            this.titleField.setText("");
        }

        if (this.hiddenJsonField != null)
        {
            this.hiddenJsonField.setText("");
        }
        if (this.artistNameField != null)
        {
            this.artistNameField.setText("");
        }
        if (this.albumNameField != null)
        {
            this.albumNameField.setText("");
        }
        if (this.albumArtistField != null)
        {
            this.albumArtistField.setText("");
        }

    }

    /**
     * Replaces listItems with the top-level row for itemId. The rest of the class treats element 0
     * as the current item.
     */
    void loadItems(ListDatabase dbHelper)
    {
        if (destroyed)
        {
            return;
        }

        boolean topLevelOnly = true;
        listItems = DialogUtils.loadListItems(appContext, -1, false, -1, topLevelOnly, (int) itemId, false, false, false, null, 0, null, null, false, null, -1, -1, 1, 1);
    }

    /**
     * Called from saveDetails after the base save, so a subclass can write its own views to the
     * row with this id.
     */
    abstract void bindItem(ListDatabase dbHelper, long itemId);

    /**
     * Runs last in saveDetails, after bindItem; it is empty here.
     */
    void onItemUpdated(ListDatabase dbHelper, long itemId)
    {
    }

    /**
     * Given a ListItem built from the row's id and title whenever the stored type code differs
     * from itemTypeCode, in both save paths.
     */
    abstract void onItemsLoaded(ListItem item);


    /**
     * Fills the views from listItems element 0 in this order: vote and like counts, menu and
     * toolbar editability, the details block from the version JSON, then the body HTML. The counts
     * come first because updateVoteStatus sets alreadyVoted, which the later canEdit calls read.
     */
    void populateFields(ListDatabase dbHelper, Bundle savedInstanceState)
    {
        if (destroyed)
        {
            return;
        }

        if (votingVisible)
        {
            // Counts are shown only for an existing item that is viewed read-only or by its owner.
            // Otherwise the whole voting block is hidden.
            if ((readOnly || hasOwnership) && !isNewItem())
            {
                updateVoteStatus(dbHelper);
                updateLikeStatus(dbHelper);
            }
            else
            {
                this.votingLayout.setVisibility(View.GONE);
            }
        }

        // With editObject false, a read-only screen of an item that already has votes counts as
        // not editable, so menus and the toolbar are hidden. The title and body, which use
        // canEdit(true), may still stay enabled.
        boolean canEditItem = canEdit(false);
        if (!canEditItem)
        {
            if (getActivity() instanceof MabActivity)
            {
                MabActivity mabActivity = (MabActivity) getActivity();
                mabActivity.hideMenuItems();
            }
            hideToolbar();
        }
        else
        {
            // Preloading starts only for an editable screen, and only when the app enables it.
            if (AppContextProvider.preloadEnabled)
            {
                MabPreloadService.startPreloadService();
            }
        }

        if (this.hiddenJsonField != null && this.listItems.size() > 0)
        {
            // The item's version column holds the details JSON. A null value leaves every detail
            // field as laid out; an empty string clears them all to empty text.
            String json = this.listItems.get(0).getVersion();
            if (json != null)
            {
                // Stored before parsing, so saveExistingItem later starts from exactly the loaded
                // text.
                this.hiddenJsonField.setText(json);

                ItemDetails contact;
                try
                {
                    if (json.equals(""))
                    {
                        contact = null;
                    }
                    else
                    {
                        contact = (ItemDetails.fromJson(new JSONObject(json)));
                    }

                    String artistName = contact == null ? "" : contact.name;
                    String albumName = contact == null ? "" : contact.alias;
                    String albumArtist = contact == null ? "" : contact.code;
                    String lyrics = contact == null ? "" : contact.kind;

                    if (this.lyricsEditor != null)
                    {
                        this.lyricsEditor.setTextHTML(lyrics);
                    }

                    if (this.artistNameField != null)
                    {
                        this.artistNameField.setText(artistName);
                        // Only the artist hook runs on load; the album, album artist and lyrics
                        // hooks run from onResult.
                        this.onArtistSet(artistName);
                    }
                    if (this.albumNameField != null)
                    {
                        this.albumNameField.setText(albumName);
                    }
                    if (this.albumArtistField != null)
                    {
                        this.albumArtistField.setText(albumArtist);
                    }

                }
                catch (JSONException e1)
                {
                    // Malformed JSON is only logged; the detail fields keep their current text.
                    e1.printStackTrace();
                }
            }
        }

        if (hasTextEditor())
        {
            if (listItems.size() > 0)
            {
                String s = listItems.get(0).getComment();
                // The comment column holds the body as HTML, which setTextHTML turns into styled
                // text.
                this.textEditor.setTextHTML(s);
            }

            //move cursor to end of text
            this.textEditor.setSelection(textEditor.getText().length());

            // A new item on a writable screen opens with the keyboard forced up.
            if (shouldShowKeyboard())
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            // On a fresh load, the HTML just set counts as unchanged. After recreation, the flag
            // from restoreState is kept instead.
            if (savedInstanceState == null)
            {
                this.textEditor.setTextChanged(false);
            }

            // canEdit(true) ignores the only-viewing rule, so the body is disabled only for a
            // locked item or one the user does not own.
            if (!canEdit(true))
            {
                this.textEditor.setEnabled(false);
            }
        }
    }

    /**
     * Counts the votes, which use connection kind 4, and picks the vote button's label and icon.
     * When getVersionCode is 1, the totals are limited to the current item. Example: 3 votes on
     * this item out of 10 give a label of "3 of 10" followed by the voted-for-this string.
     */
    private void updateVoteStatus(ListDatabase dbHelper)
    {
        if (listItems.size() > 0)
        {
            long userId = AppContextProvider.getInstance().getCurrentUser().getId();

            int itemId = this.listItems.get(0).getId();
            // Whether the current user has a vote on this exact item.
            boolean currentUserHasVoted = dbHelper.countItemWithUser(itemId, userId, 4) > 0;

            // True when the current user has a vote anywhere in the counted scope. Together with
            // currentUserHasVoted it chooses between the your-vote, change-vote and vote labels.
            boolean otherUserHasVoted;
            if (AppContextProvider.getInstance().getVersionCode() == 1)
            {
                long l = -1;
                //only count votes for the current item
                otherUserHasVoted = dbHelper.countGrandchildItems(l, this.listItems.get(0).getId(), userId, 4) > 0;
            }
            else
            {
                otherUserHasVoted = dbHelper.countLinkedItems(-1, userId, 4) > 0;
            }

            int numVotes;
            int numThisVotes;

            if (AppContextProvider.getInstance().getVersionCode() == 1)
            {
                //only count votes for the current item
                long l = -1;
                // Passing -1 as the user counts every user's votes for the total.
                numVotes = dbHelper.countGrandchildItems(l, this.listItems.get(0).getId(), -1, 4);
            }
            else
            {
                numVotes = dbHelper.countLinkedItems(-1, -1, 4);
            }
            // Votes for this item from any user; a non-zero count also sets alreadyVoted.
            numThisVotes = dbHelper.countItemWithUser(itemId, -1, 4);

            String votingText = String.valueOf(numThisVotes) + " of " + numVotes + " " + getString(R.string.mab_general_voted_for_this);
            if (numThisVotes > 0)
            {
                this.alreadyVoted = true;
            }
            this.voteCountView.setText(votingText);

            String buttonText;
            Drawable drawable;

            // A vote on this item shows your-vote. A vote elsewhere offers change-vote. No vote at
            // all offers a plain vote with the plus-one icon.
            if (currentUserHasVoted)
            {
                buttonText = getString(R.string.mab_general_your_vote_excl);
                drawable = this.votedForThisIcon;
            }
            else
            {
                if (otherUserHasVoted)
                {
                    buttonText = getString(R.string.mab_general_change_vote);
                    drawable = this.votedIcon;
                }
                else
                {
                    buttonText = getString(R.string.mab_general_vote);
                    drawable = this.plusOneIcon;
                }
            }

            this.voteButton.setText(buttonText);
            this.voteButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Follows the same pattern for likes, which use connection kind 5, but with no scope split.
     * Example: 4 likes show "4" followed by the liked string, and the button reads liked or like
     * depending on the current user.
     */
    private void updateLikeStatus(ListDatabase dbHelper)
    {
        if (listItems.size() > 0)
        {
            long userId = AppContextProvider.getInstance().getCurrentUser().getId();

            int itemId = this.listItems.get(0).getId();
            boolean currentUserHasLiked = dbHelper.countItemWithUser(itemId, userId, 5) > 0;

            int numThisLikes;

            numThisLikes = dbHelper.countItemWithUser(itemId, 0, 5);

            String likingText = String.valueOf(numThisLikes) + " " + getString(R.string.mab_general_liked);

            this.likeCountView.setText(likingText);

            String buttonText;
            Drawable drawable;

            if (currentUserHasLiked)
            {
                buttonText = getString(R.string.mab_general_liked);
                drawable = this.likedIcon;
            }
            else
            {
                buttonText = getString(R.string.mab_general_like);
                drawable = this.plusOneIcon;
            }

            this.likeButton.setText(buttonText);
            this.likeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Called when the item can't be edited. The formatting toolbar is hidden only if a body editor
     * exists.
     */
    void hideToolbar()
    {
        if (hasTextEditor() && this.formattingToolbar != null)
        {
            this.formattingToolbar.setVisibility(View.GONE);
        }

        if (this.toolbarButton != null)
        {
            this.toolbarButton.setVisibility(View.GONE);
        }

    }


    /**
     * populateTitle calls this before writing the title and onTitleSet after it, and only when
     * exactly one row was loaded.
     */
    void prepareTitle()
    {
        //override as required;
    }

    void onTitleSet(String s)
    {
        //override to respond if necessary
    }

    /**
     * Called from populateFields with the loaded artist name, only when the artist field exists.
     */
    void onArtistSet(String artistName)
    {
    }

    /**
     * This hook and the next two receive the values of onResult codes 270, 271 and 272; all three
     * are empty here.
     */
    void onAlbumSet(String albumName)
    {
    }

    void onAlbumArtistSet(String albumArtist)
    {
    }

    void onLyricsSet(String lyricsText)
    {
    }

    /**
     * Runs only when exactly one row was loaded. With zero or several rows the title field keeps
     * its laid-out text.
     */
    private void populateTitle()
    {
        if (this.titleField != null && this.listItems.size() == 1)
        {
            prepareTitle();

            this.titleField.setText(this.listItems.get(0).getTitle());

            // A locked item, or one the user does not own, has its title shown but disabled.
            if (!this.canEdit(true))
            {
                this.titleField.setEnabled(false);
            }

            onTitleSet(this.listItems.get(0).getTitle());

        }
    }

    @Override
    public boolean isTrackingEnabled()
    {
        return false;
    }

    /**
     * Writes the screen back in a single transaction, which is marked successful only when the
     * chosen save path returns true. The change flags are cleared afterwards even when the save
     * failed. When preloading is on and the device is online, the item is then reloaded.
     */
    @Override
    public void saveItem()
    {
        // Subclass validation runs only after canEdit passes, so a screen that can't edit never
        // calls isValid.
        if (canEdit(false) && isValid())
        {
            boolean result = true;

            ListDatabase dbHelper = new ListDatabase(getActivity());
            AppUtils.openDatabase(dbHelper, null, null);

            dbHelper.beginTransaction();

            if (isNewItem())
            {
                result = saveNewItem(dbHelper);
            }
            else if (currentItemId == -3L)
            {
                result = saveExistingItem(dbHelper);
            }
            else
            {
                // A currentItemId of -3 always saves as an existing item. Any other existing id
                // saves only when isPersistable returns true.
                if (isPersistable()) result = saveExistingItem(dbHelper);
            }

            if (result)
            {
                dbHelper.markTransactionSuccessful();
            }

            // Without markTransactionSuccessful, ending the transaction does not keep the writes
            // made through this connection.
            dbHelper.endTransaction();
            dbHelper.closeDatabase();

            clearTextChanged();

            // The connection above is already closed, so null makes reloadData open its own.
            if (AppContextProvider.preloadEnabled && AppUtils.isOnline()) reloadData((Bundle) null, (ListDatabase) null);
        }
    }

    /**
     * A currentItemId of -2 marks the new-item screen; forceNew makes an existing item's screen
     * behave the same.
     */
    protected boolean isNewItem()
    {
        return forceNew || currentItemId == -2L;
    }

    /**
     * A subclass can return false to skip saving an existing item, except when currentItemId is
     * -3.
     */
    boolean isPersistable()
    {
        return true;
    }

    /** The new item goes under savedItemId, beside the list it was picked for, once that is set. */
    boolean isDualPane()
    {
        return savedItemId != -1;
    }

    void setBusy(boolean busy)
    {
        this.busy = busy;
    }

    boolean isBusy()
    {
        return busy;
    }

    /** A new item opens with the keyboard shown. */
    boolean shouldShowKeyboard()
    {
        return isNewItem() && !readOnly;
    }

    /** Loads the item and fills the title and fields again; dbHelper may be null, and is then opened here. */
    void reloadData(Bundle savedInstanceState, ListDatabase dbHelper)
    {
        // Only a connection opened here is closed here; one passed in stays open for the caller.
        boolean opened = dbHelper == null;
        if (opened)
        {
            dbHelper = new ListDatabase(getActivity());
            AppUtils.openDatabase(dbHelper, null, null);
        }
        loadItems(dbHelper);
        populateTitle();
        populateFields(dbHelper, savedInstanceState);
        if (opened)
        {
            dbHelper.closeDatabase();
        }
    }

    /** The host's title, which notifications show before the module title. */
    String getSubtitleText()
    {
        // Returns the empty string when the fragment is detached or the host has no title. The
        // notification subtitle then starts with ": ".
        return getActivity() == null || getActivity().getTitle() == null ? "" : getActivity().getTitle().toString();
    }

    /** Inserts value at the text editor's cursor. */
    void applyInsertedValue(String value)
    {
        if (hasTextEditor() && this.textEditor != null)
        {
            // A selection start of -1, meaning no cursor, is clamped to 0, so the value is
            // inserted at the start of the text.
            this.textEditor.getText().insert(Math.max(this.textEditor.getSelectionStart(), 0), value);
        }
    }

    /** The module of module group typeIndex under parent scope that a new item is attached to; -1 when there is none. */
    long attachModule(int typeIndex, ListDatabase dbHelper, long parent)
    {
        // The base version just returns findModuleIdForGroup's result; a subclass may override it.
        return findModuleIdForGroup(typeIndex, dbHelper, parent);
    }

    /** A new item can be made unless the module is locked. */
    boolean canCreateItem()
    {
        // Example: readOnly true with allowEdit false gives false. An unlocked screen that is not
        // read-only gives true.
        return !lockedFlag && (!readOnly || allowEdit);
    }

    /** The module picker is offered to those who can edit the item. */
    boolean canOpenModulePicker()
    {
        return canEdit(false);
    }

    /** Choosing a module finishes the host, so the picker opens only in a module screen. */
    boolean isModulePickerAllowed()
    {
        return getActivity() instanceof MabActivity;
    }

    /** Opens the picker of the item's attachment. */
    void openAttachmentPicker()
    {
    }

    /** Shows or hides the views that depend on the item's state. */
    void updateVisibility()
    {
    }

    /** The item's page finished loading. */
    void onPageLoaded()
    {
    }

    /** The playback, secondary and details parts of the item were refreshed. */
    void refreshPlaybackState()
    {
    }

    void onSecondaryRefresh()
    {
    }

    void onDetailsRefresh()
    {
    }

    /** The input may be saved; subclasses add their checks. */
    boolean isValid()
    {
        return true;
    }

    /** Sets how the keyboard shows for the item; true when it was set. */
    boolean setupInputMode()
    {
        return false;
    }

    /** The item keeps its attachment in the cloud. */
    boolean usesCloud()
    {
        return false;
    }

    /**
     * When this returns true, ownerTextView must be bound, because hasUnsavedChanges reads it
     * without a null check.
     */
    boolean hasOwnerField()
    {
        return false;
    }

    /**
     * When this returns true, saveExistingItem writes the notes even if the body editor reports no
     * change.
     */
    boolean isForcedSave()
    {
        return false;
    }

    /**
     * Chooses the parent for a new item. Example: savedItemId 57 gives 57 for any module type.
     * With savedItemId -1, a shared module type gives the shared list id and any other type gives
     * itemId narrowed to int.
     */
    private int getSaveTarget()
    {
        return (int) (isDualPane() ? savedItemId : AppUtils.isSharedType(moduleType) ? ListConfigActivity.SHARED_LIST_ID.intValue() : itemId);
    }

    /**
     * Inserts the row under getSaveTarget, writes its type fields, runs saveDetails, then either
     * places a module screen for it or announces it. Returns true and writes nothing when nothing
     * changed. Every failure returns false, and saveItem then leaves the transaction unmarked.
     */
    private boolean saveNewItem(ListDatabase dbHelper)
    {
        boolean result = true;

        if (!hasUnsavedChanges())
        {
            return true;
        }

        String title = getTitle2();

        String html = getTextHtml();
        // A null body is stored as an empty string.
        if (html == null)
        {
            html = "";
        }

        // A module chosen in the picker (case 170 of onResult) sets pendingAttachmentId. The
        // new item is then saved under that module's list item, and currentItemId is reset to -2
        // so the branch below skips creating another module screen.
        if (pendingAttachmentId != 0)
        {
            // The picked module's list item becomes savedItemId, so isDualPane and getSaveTarget
            // now point the insert there.
            setBusy(true);
            currentItemId = -2L;
            savedItemId = dbHelper.getModuleListItemId(this.pendingAttachmentId);
        }

        // json stays null when the layout has no hidden details field, so the details column gets
        // no JSON.
        String json = null;

        if (this.hiddenJsonField != null)
        {
            String lyrics = this.lyricsEditor != null ? this.lyricsEditor.getTextHTML() : "";
            String artistName = this.artistNameField != null ? this.artistNameField.getText().toString() : "";
            String albumName = this.albumNameField != null ? this.albumNameField.getText().toString() : "";
            String albumArtist = this.albumArtistField != null ? this.albumArtistField.getText().toString() : "";

            // Arguments come in the order populateFields reads back: artist, album, album artist,
            // then lyrics as HTML.
            ItemDetails contact = new ItemDetails(artistName, albumName, albumArtist, 0, lyrics);

            json = ItemDetails.toJson(contact).toString();
        }

        // A return of -1 means the insert failed; no type fields, details or module are then
        // written.
        long id = dbHelper.insertItem(getActivity(), title, 0, "", null, null, null, json, Integer.valueOf(getSaveTarget()), html, 1);

        if (id == -1)
        {
            result = false;
        }
        else
        {
            boolean itemSaved = true;
            int id2 = (int) id;

            // If the stored type code differs from this fragment's, the subclass is given
            // the new row through onItemsLoaded. Otherwise the type, subtype and title are written
            // through updateItemMode, where -1 also means failure.
            if (dbHelper.getItemTypeCode(id2) != this.itemTypeCode)
            {
                ListItem listItem = new ListItem(id2, title);
                onItemsLoaded(listItem);

                ArrayList<ConfigField> entries = listItem.getEntries();
                if (entries != null)
                {
                    for (ConfigField entry : entries)
                    {
                    }
                }
            }
            else
            {
                long eRows = dbHelper.insertItemField(id, this.itemTypeCode, this.itemSubTypeCode, title);
                if (eRows == -1)
                {
                    itemSaved = false;
                }
            }

            if (itemSaved)
            {
                saveDetails(dbHelper, id);

                // A currentItemId other than -2 comes from a forceNew screen with no picked
                // module. A module is then placed in the current session at the module type's sort
                // order, linked to the new row, and given the current item's properties 1 and 2.
                // This path returns early, without a notification.
                if (currentItemId != -2L)
                {
                    int sessionId = ((MabActivity) getActivity()).getSessionId();
                    int sortOrder = AppUtils.getModuleSortOrder(this.moduleType);
                    long moduleId = dbHelper.placeModule(Integer.valueOf(sessionId), sortOrder, 0, null, screenId, false);

                    dbHelper.setModuleListItemId(moduleId, id);

                    //copy the first two properties of the current item onto the new module
                    String moduleTitle = dbHelper.getPropertyText(currentItemId, Integer.valueOf(moduleType), 1, 0);
                    dbHelper.setModuleProperty(moduleId, 1, moduleTitle, 0);
                    String moduleGroupTitle = dbHelper.getPropertyText(currentItemId, Integer.valueOf(moduleType), 2, 0);
                    dbHelper.setModuleProperty(moduleId, 2, moduleGroupTitle, 0);

                    if (moduleId == -1)
                    {
                        itemSaved = false;
                    }

                    // The toast, clearing and queueing happen only when every step succeeded, so a
                    // failed save keeps the user's input on screen.
                    if (itemSaved)
                    {
                        DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_new_item_saved_messsage));
                        clearFields();

                        DialogUtils.queueListItem(id2, title);
                    }

                    result = itemSaved;
                    return result;
                }
                else
                {
                    // Saved under a module (currentItemId -2), so no new module screen is placed;
                    // recipients chosen through notifyMode are notified instead.
                    DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_new_item_saved_messsage));
                    clearFields();

                    DialogUtils.queueListItem(id2, title);

                    sendNewItemNotification(dbHelper, title);
                }
            }
            result = itemSaved;
        }

        return result;
    }

    private void sendNewItemNotification(ListDatabase dbHelper, String title)
    {
        // notifyMode 1 means no notification. Mode 2 sends to the screen's users and mode 3 to the
        // app's users. notifyMode is set through event code 246 in onNumberResult.
        if (notifyMode != 1)
        {
            // The notification title is property 4 of the module that holds the parent of
            // savedItemId.
            int parentItemId = dbHelper.findParentItemId(Integer.valueOf((int) savedItemId));
            long moduleId = dbHelper.findModuleIdByListItem(parentItemId);
            int type = dbHelper.getModuleType(moduleId);
            String notificationTitle = dbHelper.getPropertyText(moduleId, Integer.valueOf(type), 4, 0);

            ArrayList<String> emails = new ArrayList<>();
            Cursor cursor = null;

            switch (notifyMode)
            {
                case 2:
                    cursor = dbHelper.queryUsersByRole(screenId, 0, Integer.valueOf(1));
                    break;
                case 3:
                    cursor = dbHelper.getUsersByApp(screenId);
                    break;
                default:
                    break;
            }

            // Collects each row's email column into the recipient list, then closes the cursor.
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                String email = cursor.getString(cursor.getColumnIndex("mapp_user_email"));
                emails.add(email);

                cursor.moveToNext();
            }
            cursor.close();

            // Example: for the title "Song", the body is the new-or-update string, a space, then
            // "Song". The subtitle is the host title, ": ", then the notification title.
            MabFCMData fcmData = new MabFCMData(notificationTitle, getString(R.string.mab_general_new_or_update) + " " + title,
                    AppContextProvider.getInstance().getCurrentUserId(), screenId, null, AppContextProvider.getInstance().getCurrentUser().getUsername(),
                    null, emails, MabFCMData.TYPE_MESSAGE, this.itemId, getSubtitleText() + ": " + notificationTitle);

            AppUtils.sendPushNotification(AppContextProvider.getAppContext(), fcmData);

        }
    }

    /**
     * Updates the existing row in place. The title is always written; the notes only when the body
     * changed or isForcedSave holds; the details JSON only when all three detail fields exist. The
     * audio player's track title and artist follow the saved values. Returns true with no writes
     * when nothing changed. Otherwise the notification step runs whatever the result.
     */
    private boolean saveExistingItem(ListDatabase dbHelper)
    {
        boolean result = true;

        if (!hasUnsavedChanges())
        {
            return true;
        }

        // The playing track's title is kept in line with the saved title.
        dbHelper.setListItemTitle(Integer.valueOf((int) this.itemId), getTitle2());
        if (AppContextProvider.getInstance().getAudioPlayer() != null) AppContextProvider.getInstance().getAudioPlayer().setTrackTitle(getTitle2());

        boolean itxtUpdated = false;
        if (this.hasTextEditor())
        {
            // On a forceNew screen there is nothing stored to compare with, so any non-empty body
            // counts as changed; otherwise the editor's own flag decides.
            boolean changed = this.forceNew ? !this.textEditor.getText().toString().equals("") : this.textEditor.getTextChanged();
            itxtUpdated = changed;
        }
        if (isForcedSave() || itxtUpdated)
        {
            int id2 = (int) itemId;
            result = dbHelper.updateListItemNotes(Integer.valueOf(id2), getTextHtml());
        }

        // Skipped after a failed notes update, so a false result from that update is kept.
        if (result && this.hiddenJsonField != null)
        {
            String fieldJson;
            ItemDetails contact;

            fieldJson = this.hiddenJsonField.getText().toString();

            try
            {
                // Empty stored JSON starts from ItemDetails.empty(), so edited values are still
                // saved.
                if (fieldJson.equals(""))
                {
                    contact = ItemDetails.empty();
                }
                else
                {
                    contact = (ItemDetails.fromJson(new JSONObject(fieldJson)));
                }

                if (contact != null)
                {
                    // A layout with all three detail fields must also include the lyrics editor,
                    // which is read here without a check.
                    if (this.artistNameField != null && this.albumNameField != null && this.albumArtistField != null)
                    {
                        String artistName = this.artistNameField.getText().toString();
                        String albumName = this.albumNameField.getText().toString();
                        String albumArtist = this.albumArtistField.getText().toString();
                        String lyricsText = this.lyricsEditor.getTextHTML();
                        contact.name = artistName;
                        contact.alias = albumName;
                        contact.code = albumArtist;
                        contact.kind = lyricsText;

                        int id2 = (int) itemId;

                        result = dbHelper.updateListItemContact(Integer.valueOf(id2), ItemDetails.toJson(contact).toString());
                        if (AppContextProvider.getInstance().getAudioPlayer() != null) AppContextProvider.getInstance().getAudioPlayer().setArtistName(contact.name);
                    }
                }
            }
            catch (JSONException e1)
            {
                // Stored JSON that won't parse skips the details update, but result stays as it
                // was.
                e1.printStackTrace();
            }
        }

        // Runs even if an update above failed, so bindItem and onItemUpdated still see this id.
        saveDetails(dbHelper, itemId);

        // As in saveNewItem, a stored type code that differs from itemTypeCode hands the row, with
        // its current stored title, to onItemsLoaded.
        int itemType = dbHelper.getItemTypeCode((int) itemId);
        if (itemType != this.itemTypeCode)
        {
            ListItem listItem = new ListItem((int) itemId, dbHelper.getItemTitle(itemId));
            onItemsLoaded(listItem);

            ArrayList<ConfigField> entries = listItem.getEntries();
            if (entries != null)
            {
                for (ConfigField entry : entries)
                {
                }
            }
        }

        // The queue status and the master-list refresh happen only after a successful update.
        if (result)
        {
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_item_updated_messsage));
            int id = (int) this.itemId;
            DialogUtils.updateQueuedItemStatus(id, 3);
            DialogUtils.refreshMasterList(AppContextProvider.getAppContext());
        }

        sendNewItemNotification(dbHelper, getTitle2());

        return result;
    }

    @Override
    public void saveDetails(ListDatabase dbHelper, long itemId)
    {
        // Order matters: the base class saves first, then bindItem writes the subclass's views,
        // then onItemUpdated runs.
        super.saveDetails(dbHelper, itemId);
        bindItem(dbHelper, itemId);
        onItemUpdated(dbHelper, itemId);
    }

    /**
     * Looks up every optional view. Views missing from a layout are tested as null throughout the
     * class. When hasTextEditor returns true, textEditor is used without null checks, so such
     * layouts must include it.
     */
    @Override
    public void bindViews()
    {
        if (isItemEditable())
        {
            this.purchaseButton = (Button) findView(R.id.btn_mab_iab_purchase);
        }
        votingLayout = (LinearLayout) findView(R.id.ll_voting);
        // Whether the voting block exists decides whether the four voting views are looked up at
        // all.
        this.votingVisible = votingLayout != null;
        if (votingVisible)
        {
            voteCountView = (TextView) findView(R.id.tv_num_votes);
            likeCountView = (TextView) findView(R.id.tv_num_likes);
            voteButton = (Button) findView(R.id.btn_vote_for_item);
            likeButton = (Button) findView(R.id.btn_like_item);
        }
        artistNameField = (EditText) findView(R.id.et_mab_item_artist_name);
        albumNameField = (EditText) findView(R.id.et_mab_item_album_name);
        albumArtistField = (EditText) findView(R.id.et_mab_item_album_artist);
        hiddenJsonField = (EditText) findView(R.id.et_hidden_item_json);
        titleField = (EditText) findView(R.id.et_mab_item_title);
        this.titleCaptionView = (TextView) findView(R.id.tv_mab_item_title_caption);
        this.lyricsEditor = (MabFormattedEditText) findView(R.id.mfet_lyrics);
        if (this.hasTextEditor())
        {
            this.textEditor = (MabFormattedEditText) findView(R.id.mfet_text);
            this.formattingToolbar = (LinearLayout) findView(R.id.ll_ma_mfet_toolbar);

            ToggleButton b1 = (ToggleButton) findView(R.id.btn_bold_style);
            ToggleButton b2 = (ToggleButton) findView(R.id.btn_italic_style);
            ToggleButton b3 = (ToggleButton) findView(R.id.btn_bullets);

            // The body always allows several lines.
            this.textEditor.setSingleLine(false);

            // Each style toggle is connected to the editor only if the layout has it.
            if (b1 != null)
            {
                this.textEditor.setBoldButton(b1);
            }

            if (b2 != null)
            {
                this.textEditor.setItalicsButton(b2);
            }

            if (b3 != null)
            {
                this.textEditor.setBulletsButton(b3);
            }

            // A locked item starts with the formatting toolbar hidden.
            if (formattingToolbar != null && this.lockedFlag)
            {
                this.formattingToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares each editable part with what was loaded and returns true if any part differs. It
     * never reports changes when the item can't be edited, so a read-only screen skips both saving
     * and the save before the picker. On a forceNew screen a part counts as changed when it is
     * non-empty. With anything but exactly one loaded row, the title and details count as
     * unchanged.
     */
    @Override
    public boolean hasUnsavedChanges()
    {
        boolean result = false;

        if (!canEdit(false))
        {
            return false;
        }

        boolean titleRequiresSaving = false;
        if (this.titleField != null)
        {
            boolean sameTitle;
            // Example: on a forceNew screen a title of "Mix" differs from empty, so it needs
            // saving.
            if (this.forceNew)
            {
                sameTitle = this.titleField.getText().toString().equals("");
                titleRequiresSaving = !sameTitle;
            }
            else if (this.listItems.size() != 1)
            {
                titleRequiresSaving = false;
            }
            else
            {
                sameTitle = this.titleField.getText().toString().equals(this.listItems.get(0).getTitle());
                titleRequiresSaving = !sameTitle;
            }
        }

        boolean hiddenJsonChanged = false;
        // Only the artist field is null-checked; the album, album artist and lyrics views are
        // assumed present with it.
        if (this.hiddenJsonField != null && this.artistNameField != null)
        {
            if (this.forceNew)
            {
                //stops us trying to save empty values
                if (this.artistNameField.getText().toString().equals("") &&
                        this.albumNameField.getText().toString().equals("") &&
                        this.albumArtistField.getText().toString().equals("") &&
                        this.lyricsEditor.getText().toString().equals(""))
                {
                    hiddenJsonChanged = false;
                }
                else
                {
                    hiddenJsonChanged = true;
                }
            }
            else if (this.listItems.size() != 1)
            {
                hiddenJsonChanged = false;
            }
            else
            {
                String key = (this.listItems.get(0).getVersion());
                ItemDetails contact = null;
                try
                {
                    if (key == null || key.equals(""))
                    {
                        contact = null;
                    }
                    else
                    {
                        contact = ItemDetails.fromJson(new JSONObject(key));
                    }

                    String artistName = contact == null ? "" : contact.name;
                    String albumName = contact == null ? "" : contact.alias;
                    String albumArtist = contact == null ? "" : contact.code;
                    String lyricsText = contact == null ? "" : contact.kind;

                    // All four must match the stored JSON, with lyrics compared as HTML. For
                    // example, changing only the album name from "A" to "B" makes this false, so
                    // the item counts as unsaved.
                    boolean jsonmatch = this.artistNameField.getText().toString().equals(artistName) && this.albumNameField.getText().toString().equals(albumName) && this.albumArtistField.getText().toString().equals(albumArtist) && this.lyricsEditor.getTextHTML().equals(lyricsText);

                    hiddenJsonChanged = !jsonmatch;
                }
                catch (JSONException e1)
                {
                    // Stored JSON that won't parse counts as unchanged.
                    e1.printStackTrace();
                    hiddenJsonChanged = false;
                }

            }

        }

        boolean lyricsChanged = false;

        if (this.lyricsEditor != null)
        {
            if (this.forceNew)
            {
                lyricsChanged = !this.lyricsEditor.getTextHTML().equals("");
            }
            else
            {
                // Lyrics rely on the editor's own flag, which clearTextChanged resets after each
                // save.
                lyricsChanged = this.lyricsEditor.getTextChanged();
            }
        }

        boolean itxtUpdated = false;
        if (this.hasTextEditor())
        {
            boolean changed = this.forceNew ? !this.textEditor.getText().toString().equals("") : this.textEditor.getTextChanged();
            itxtUpdated = changed;
        }

        boolean ownerChanged = false;
        if (hasOwnerField())
        {
            if (this.forceNew)
            {
                ownerChanged = !this.ownerTextView.getText().toString().equals("");
            }
            else
            {
                // Compared with the loaded item's footer; this reads listItems element 0, so it
                // needs a loaded row.
                ownerChanged = !this.ownerTextView.getText().toString().equals(this.listItems.get(0).getFooter());
            }
        }

        // generalChanged lets a started purchase mark the item unsaved even when no field changed.
        if (lyricsChanged || hiddenJsonChanged || titleRequiresSaving || itxtUpdated || ownerChanged || generalChanged)
        {
            result = true;
        }

        return result;
    }


    /**
     * Purchase features apply only to subclasses that implement TransactionListener.
     */
    protected boolean isItemEditable()
    {
        return this instanceof TransactionListener;
    }

    private void setPurchaseText(String newText)
    {
        this.purchaseButton.setText(newText);
    }

    /**
     * Registers a purchasable fragment with its host, then connects the purchase, vote and like
     * buttons.
     */
    @Override
    public void bindListeners()
    {
        // Registration needs purchases enabled, a FilterProvider host and a TransactionListener
        // fragment.
        if (!AppContextProvider.purchasesDisabled && getActivity() instanceof FilterProvider && this instanceof TransactionListener)
        {
            FilterProvider host = ((FilterProvider) getActivity());
            TransactionListener purchasableItem = (TransactionListener) this;
            host.matches(purchasableItem);
        }

        if (isItemEditable() && this.purchaseButton != null)
        {
            this.purchaseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The billing data source is used first. Without one, the host's BillingHelper
                    // is used, and only once it is ready.
                    if (AppContextProvider.getInstance().getBillingDataSource() != null)
                    {
                        // Set before the purchase starts, so the item counts as unsaved even if
                        // the purchase never completes.
                        generalChanged = true;
                        if (isEntered())
                        {
                            setPurchaseText(getString(R.string.mab_purchase_btn_txt_competition_entering));
                        }

                        AppContextProvider.getInstance().getBillingDataSource().startPurchase(getActivity(), BillingDataSource.getPurchaseMode(), ((TransactionListener) ItemEditFragment.this).getSku());
                    }
                    else
                    {
                        // This branch casts the host to FilterProvider without a check, so a
                        // purchasable fragment needs such a host.
                        BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
                        if (helper != null && helper.isReady())
                        {
                            // An SKU already owned only shows a toast; no purchase starts and no
                            // change is flagged.
                            if (helper.isPurchased(((TransactionListener) ItemEditFragment.this).getSku()))
                            {
                                DialogUtils.showShortToast(getActivity(), getString(R.string.mab_iab_already_purchased));
                            }
                            else
                            {
                                generalChanged = true;
                                if (isEntered())
                                {
                                    setPurchaseText(getString(R.string.mab_purchase_btn_txt_competition_entering));
                                }

                                helper.launchPurchase(getActivity(), ((TransactionListener) ItemEditFragment.this).getSku());
                            }
                        }
                        else
                        {
                            // A helper that is missing or not yet ready only shows an initialising
                            // message.
                            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_iab_initialising_msg));
                        }
                    }
                }
            });
        }

        // The vote and like listeners are set only for an existing item that has a voting block.
        if (this.votingVisible && !isNewItem())
        {
            this.voteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A user who is not signed in gets a message, and no database work is done.
                    if (AppContextProvider.getInstance().isSignedIn())
                    {
                        ListDatabase dbHelper = new ListDatabase(getActivity());
                        AppUtils.openDatabase(dbHelper, null, null);
                        long userId = AppContextProvider.getInstance().getCurrentUser().getId();

                        // A connection id of zero means the user has no vote on this item. If
                        // adding one then fails, the code treats the user as already having a vote
                        // elsewhere and moves that vote here.
                        if (dbHelper.getConnectedItemId(itemId, userId, 4) == 0)
                        {
                            boolean result = dbHelper.addConnectedItem(itemId, "", 4);
                            if (result)
                            {
                                ConfirmDialogBase df = new ConfirmDialogBase();
                                String message = getString(R.string.mab_vote_made_msg);
                                df.setMessage(message);
                                df.show(getFragmentManager(), "VOTED");

                                updateVoteStatus(dbHelper);
                            }
                            else
                            {
                                // Under version code 1 the existing vote is searched among this
                                // item's parent's items; otherwise among linked items.
                                long parentId = dbHelper.findParentItemId(Integer.valueOf((int) itemId));

                                Cursor cursor;

                                if (AppContextProvider.getInstance().getVersionCode() == 1)
                                {
                                    cursor = dbHelper.queryGrandchildItems(parentId, -1, userId, 4);
                                }
                                else
                                {
                                    cursor = dbHelper.queryLinkedItems(-1, userId, 4);
                                }

                                long voteId = 0;
                                String oldItemLine = "";
                                if (cursor.moveToFirst())
                                {
                                    voteId = cursor.getLong(cursor.getColumnIndex("_id"));
                                    String oldContactFieldJson = cursor.getString(cursor.getColumnIndex("mmi_contact"));
                                    ItemDetails itemDetails;
                                    // Kept when the stored JSON doesn't parse or yields no
                                    // details, so the message line still reads sensibly.
                                    String artistName = "Error getting artist";
                                    try
                                    {
                                        itemDetails = ItemDetails.fromJson(new JSONObject(oldContactFieldJson));
                                        artistName = itemDetails == null ? "Error getting artist" : itemDetails.name;
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    String title = cursor.getString(cursor.getColumnIndex("mmi_title"));
                                    // Example: title "Song" and artist "Band" give "Song - Band"
                                    // at the end of the changed-vote message.
                                    oldItemLine = title + " - " + artistName;
                                }
                                cursor.close();

                                // The existing vote's link row is repointed to this item, and the
                                // counts refresh only if that succeeds.
                                long linkId = dbHelper.getConnectedItemId(voteId, userId, 4);

                                boolean updateResult = dbHelper.updateConnection(linkId, itemId, 4);
                                if (updateResult)
                                {
                                    updateVoteStatus(dbHelper);
                                    ConfirmDialogBase df = new ConfirmDialogBase();
                                    String message = getString(R.string.mab_vote_changed_msg) + " " + oldItemLine;
                                    df.setMessage(message);
                                    df.show(getFragmentManager(), "CHANGEDVOTE");
                                }
                                else
                                {
                                    ConfirmDialogBase df = new ConfirmDialogBase();
                                    df.setMessage(getString(R.string.mab_vote_changed_error_msg));
                                    df.show(getFragmentManager(), "VOTEMOVEFAIL");
                                }


                            }
                        }
                        else
                        {
                            ConfirmDialogBase df = new ConfirmDialogBase();
                            String message = getString(R.string.mab_voted_already_msg);
                            df.setMessage(message);
                            df.show(getFragmentManager(), "ALREADYVOTED");
                        }

                        // The connection is closed on every path once the user is signed in.
                        dbHelper.closeDatabase();
                    }
                    else
                    {
                        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_voting_studio_msg));
                    }
                }
            });

            // Likes toggle: with no like one is added, and an existing like is removed; the counts
            // refresh in both cases.
            this.likeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppContextProvider.getInstance().isSignedIn())
                    {
                        ListDatabase dbHelper = new ListDatabase(getActivity());
                        AppUtils.openDatabase(dbHelper, null, null);

                        if (dbHelper.getConnectedItemId(itemId, AppContextProvider.getInstance().getCurrentUser().getId(), 5) == 0)
                        {
                            dbHelper.addConnectedItem(itemId, "", 5);
                            updateLikeStatus(dbHelper);
                        }
                        else
                        {
                            dbHelper.removeConnectedItem(itemId, AppContextProvider.getInstance().getCurrentUser().getId(), 5);
                            updateLikeStatus(dbHelper);
                        }

                        dbHelper.closeDatabase();
                    }
                    else
                    {
                        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_voting_studio_msg));
                    }
                }
            });
        }
    }

    @Override
    public boolean loadIcons()
    {
        // The TypedArray keeps this order, so the four index reads below must match it.
        int[] attrs1 = new int[]{
                R.attr.Mab_plus_one_icon,
                R.attr.Mab_liked_icon,
                R.attr.Mab_voted_icon,
                R.attr.Mab_voted_for_this_icon
        };
        TypedArray ta = getActivity().obtainStyledAttributes(attrs1);
        plusOneIcon = getResources().getDrawable(ta.getResourceId(0, 0));
        likedIcon = getResources().getDrawable(ta.getResourceId(1, 0));
        votedIcon = getResources().getDrawable(ta.getResourceId(2, 0));
        votedForThisIcon = getResources().getDrawable(ta.getResourceId(3, 0));

        // recycle must come after the last read from the array.
        ta.recycle();

        boolean result = false;

        if (isItemEditable())
        {
            boolean isPurchaseHost = getActivity() instanceof FilterProvider;
        }

        // The result is simply whatever the base class's loadIcons returns.
        if (super.loadIcons())
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns false here; updateBuyButton and the purchase click change labels only when a
     * subclass returns true.
     */
    boolean isEntered()
    {
        return false;
    }

    /**
     * On the new-item screen of a purchasable item whose SKU is already bought, shows a long
     * warning toast.
     */
    @Override
    public void onDiscardPurchase()
    {
        if (isItemEditable() && this.currentItemId == -2L)
        {
            // Casts the host to FilterProvider without a check, so a purchasable fragment needs
            // such a host.
            BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
            if (helper != null && helper.isReady() && helper.isPurchased(((TransactionListener) this).getSku()))
            {
                DialogUtils.showLongToast(getActivity(), getString(R.string.mab_iab_discard_purchased_msg));
            }
        }
    }


    /**
     * Receives text from the formatted-text dialog. Field type 14 targets the lyrics and 3 targets
     * the body, the same values that showLyricsDialog and showFormattedTextDialog pass as field
     * type and request code.
     */
    @Override
    public void onTextEntered(String text, int fieldType, boolean linedText)
    {
        MabFormattedEditText editor = null;

        if (fieldType == 14)
        {
            editor = lyricsEditor;
        }
        else if (fieldType == 3)
        {
            editor = textEditor;
        }

        if (editor != null)
        {
            // The dialog's HTML is parsed into spans and then flattened to plain text before it is
            // set.
            Spanned spn = Html.fromHtml(text);
            editor.setText(AppUtils.toPlainText(spn));

            // Lined text is written to the database at once, but only for the body. Lyrics changed
            // this way wait for saveItem.
            if (linedText)
            {
                //check that the text has actually changed
                if (editor.getTextChanged())
                {
                    boolean result = false;

                    ListDatabase dbHelper = new ListDatabase(getActivity());
                    AppUtils.openDatabase(dbHelper, null, null);
                    if (fieldType != 14)
                    {
                        result = dbHelper.updateListItemNotes(Integer.valueOf((int) this.itemId), getTextHtml());
                    }

                    dbHelper.closeDatabase();

                    if (result)
                    {
                        DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_item_updated_messsage));
                        int id = (int) this.itemId;
                        DialogUtils.updateQueuedItemStatus(id, 3);
                    }
                }
            }

        }
    }

    /**
     * Returns the empty string when there is no body editor, so callers never get null from here.
     */
    String getTextHtml()
    {
        return hasTextEditor() ? this.textEditor.getTextHTML() : "";
    }

    /**
     * Subclasses with a body editor return true. Every body-editor path in this class tests this
     * first.
     */
    boolean hasTextEditor()
    {
        return false;
    }

    /**
     * Handles picker results by code, after the base class has handled them.
     */
    @Override
    public void onResult(int code, String value)
    {
        super.onResult(code, value);

        switch (code)
        {
            // Applies the value to the title field and, when present, the body, using the screen
            // and tab position.
            case 2:
                AppUtils.applyTextValue(this.titleField, this.screenId, value, this.tabPosition);
                if (hasTextEditor())
                {
                    AppUtils.applyTextValue(this.textEditor, this.screenId, value, this.tabPosition);
                }
                break;
            case 147:
                applyInsertedValue(value);
                break;
            // A module picker result; an empty value is ignored. A group goes through
            // attachModule, while a single module sets pendingAttachmentId to its module type
            // directly.
            case 170:
                if (!value.equals(""))
                {
                    ModuleRecord searchTarget = ModuleRecord.parse(value);
                    if (searchTarget.isGroup())
                    {
                        int typeIndex = searchTarget.getGroupIndex();

                        // A group index of 0, or a -1 from attachModule, leaves
                        // pendingAttachmentId unchanged.
                        if (typeIndex != 0)
                        {
                            ListDatabase dbHelper = new ListDatabase(getActivity());
                            AppUtils.openDatabase(dbHelper, null, null);

                            // This local itemId shadows the field and holds the module id found
                            // for the group.
                            long itemId = attachModule(typeIndex, dbHelper, parentId);

                            dbHelper.closeDatabase();

                            if (itemId != -1)
                            {
                                pendingAttachmentId = (int) itemId;
                            }
                        }

                    }
                    else
                    {
                        pendingAttachmentId = searchTarget.getModuleType();
                    }
                }
                break;
            case 270:
                onAlbumSet(value);
                break;
            case 271:
                onAlbumArtistSet(value);
                break;
            case 272:
                onLyricsSet(value);
                break;
        }

    }

    @Override
    public void onNumberResult(int code, int value)
    {
        super.onNumberResult(code, value);

        switch (code)
        {
            // Code 0 sends the value to the body editor as a key.
            case 0:
                if (hasTextEditor())
                {
                    AppUtils.handleKey(this.textEditor, code, value);
                }
                break;
            // Code 246 sets notifyMode, which sendNewItemNotification reads.
            case 246:
                notifyMode = ListEngineConfig.getOptionValue(code, value);
                break;
        }
    }

    @Override
    public void onFlagResult(int linesTextScreenId, boolean value)
    {
        super.onFlagResult(linesTextScreenId, value);

        switch (linesTextScreenId)
        {
            // Flag 34 turns lined-text display on or off in the body editor.
            case 34:
                if (hasTextEditor())
                {
                    this.textEditor.setLinedText(value);
                }
                break;
        }
    }

    /**
     * Puts back the editors' change flags and generalChanged before the fields are refilled, and
     * marks each editor as restoring. A missing key reads as false.
     */
    void restoreState(Bundle inState)
    {
        if (this.lyricsEditor != null)
        {
            this.lyricsEditor.setTextChanged(inState.getBoolean("LYRCHG"));
            this.lyricsEditor.setRestoringInstanceState(true);
        }

        if (this.hasTextEditor())
        {
            this.textEditor.setTextChanged(inState.getBoolean("CHANGEDFLAG"));
            this.textEditor.setRestoringInstanceState(true);
        }

        generalChanged = inState.getBoolean("generalChangedFlag");
    }

    @Override
    public void saveState(Bundle outState)
    {
        super.saveState(outState);

        // These three keys must match the ones restoreState reads.
        if (this.hasTextEditor() && this.textEditor != null)
        {
            outState.putBoolean("CHANGEDFLAG", this.textEditor.getTextChanged());
        }

        if (this.lyricsEditor != null)
        {
            outState.putBoolean("LYRCHG", this.lyricsEditor.getTextChanged());
        }

        outState.putBoolean("generalChangedFlag", generalChanged);
    }

    /**
     * Sets the soft-input mode as the fragment attaches. A new, writable body editor pans the
     * window, or resizes it when the host has requested audio focus. In every other case the
     * keyboard stays hidden.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (this.hasTextEditor() && shouldShowKeyboard())
        {
            if (activity instanceof MabBaseActivity)
            {
                boolean audioFocusRequested = ((MabBaseActivity) getActivity()).audioFocusRequested;
                int adjustmentMode = audioFocusRequested ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

                ((MabBaseActivity) activity).setSoftInputMode2(adjustmentMode);
            }
            else
            {
                int adjustmentMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                activity.getWindow().setSoftInputMode(adjustmentMode);
            }

        }
        else
        {
            // With no body editor, or on a screen that is not a new writable item, the keyboard
            // starts and stays hidden.
            int adjustmentMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            activity.getWindow().setSoftInputMode(adjustmentMode);
        }
    }

    /**
     * New items defer to canCreateItem, and with no loaded row editing is allowed. Example: take
     * an unlocked item whose status equals the user id, on a read-only screen that has votes.
     * canEdit(true) gives true, because only ownership and the lock are checked. canEdit(false)
     * gives false, because such a screen counts as only viewing.
     */
    public boolean canEdit(boolean editObject)
    {
        if (currentItemId == -2L || forceNew)
        {
            return canCreateItem();
        }

        int listSize = this.listItems.size();

        if (listSize == 0)
        {
            return true;
        }

        // The row's status is compared with the current user id. With no current user, ownership
        // comes only from isOwner().
        boolean isOwner = AppContextProvider.getInstance().getCurrentUser() != null
                && this.listItems.get(0).getStatus() == AppContextProvider.getInstance().getCurrentUser().getId();
        boolean onlyViewing = !editObject && this.readOnly && this.alreadyVoted;

        boolean cannotEdit = onlyViewing || this.lockedFlag || (!isOwner && !isOwner());
        return !cannotEdit;
    }

    @Override
    public void onScrollStart()
    {
        // A new item has nothing to move yet, so only a toast is shown.
        if (currentItemId == -2L)
        {
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_no_item));
        }
        else
        {

            if (canOpenModulePicker())
            {
                if (isModulePickerAllowed())
                {
                    // Pending changes are saved first, so the picker works from the stored item.
                    if (hasUnsavedChanges())
                    {
                        saveItem();
                    }

                    SelectionListPanel newFragment = new SelectionListPanel();
                    newFragment.setRefresher(this);

                    newFragment.setCancelable(true);

                    Bundle args = new Bundle();
                    args.putLong(TitledValuePickerDialog.KEY_ITEM_ID, currentItemId);
                    args.putLong(TitledValuePickerDialog.KEY_SCREEN_ID_FILTER, screenId);
                    args.putInt(TitledValuePickerDialog.KEY_INITIAL_VALUE, 0);
                    // Property type 170 makes the choice come back through onResult code 170.
                    args.putInt(TitledValuePickerDialog.KEY_PROPERTY_TYPE, 170);

                    newFragment.setArguments(args);

                    newFragment.setRefresher(this);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(newFragment, "ModulePickerDialog");
                    fragmentTransaction.commit();
                }

            }
        }
    }

    @Override
    public void onScrolled(int value)
    {
        ListDatabase dbHelper = new ListDatabase(getActivity());
        AppUtils.openDatabase(dbHelper, null, null);

        // Moves the item to the module whose id is value: the current module screen is deleted
        // first.
        dbHelper.deleteModule(currentItemId);
        int parentItemId = dbHelper.findParentItemId(Integer.valueOf((int) itemId));
        int moduleListItemId = dbHelper.getModuleListItemId(value);
        //items not under the to-do list lose their to-do links
        if (parentItemId != ListConfigActivity.TODO_LIST_ID.intValue())
        {
            dbHelper.deleteTodoConnections(Integer.valueOf((int) itemId));
        }
        // Links the item to the target module's list item with connection kind 1. A MabActivity
        // host is then finished, because this screen's module no longer exists.
        dbHelper.addConnection(Integer.valueOf((int) itemId), Integer.valueOf(moduleListItemId), 1);

        dbHelper.closeDatabase();

        if (getActivity() instanceof MabActivity)
        {
            MabActivity mabActivity = (MabActivity) getActivity();
            mabActivity.finish();
        }
    }

    protected void showFormattedTextDialog(boolean multiLine)
    {
        FormattedTextTagDialog df;
        df = new FormattedTextTagDialog();
        df.setCancelable(true);

        Bundle args = new Bundle();

        // The dialog starts from the body's HTML. Request code 3 sends its reply to the body in
        // onTextEntered.
        args.putString("INITIALVALUE", this.textEditor.getTextHTML());
        args.putLong(DialogKeys.ARG_ITEM_ID, currentItemId);
        args.putBoolean(DialogKeys.ARG_LINED_TEXT, multiLine);
        args.putInt(DialogKeys.ARG_FIELD_TYPE, 3);
        df.setArguments(args);

        df.setTargetFragment(this, 3);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(df, "FormattedTextDialog");
        fragmentTransaction.commit();
    }

    protected void showLyricsDialog(boolean multiLine)
    {
        FormattedTextTagDialog df;
        df = new FormattedTextTagDialog();
        df.setCancelable(true);

        Bundle args = new Bundle();

        args.putString("INITIALVALUE", this.lyricsEditor.getTextHTML());
        args.putLong(DialogKeys.ARG_ITEM_ID, currentItemId);
        args.putBoolean(DialogKeys.ARG_LINED_TEXT, multiLine);
        args.putInt(DialogKeys.ARG_FIELD_TYPE, 14);
        df.setArguments(args);

        // Request code and field type 14 send the reply to the lyrics editor in onTextEntered.
        df.setTargetFragment(this, 14);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(df, "FormattedTextDialog");
        fragmentTransaction.commit();
    }

    protected void showMoreDialog()
    {
        ConfirmDialogBase df = new ConfirmDialogBase();
        df.setTitle(getString(R.string.mab_general_more));

        // Needs a body editor; its HTML is rendered and flattened to plain text for the message.
        df.setMessage(Html.fromHtml(this.textEditor.getTextHTML()).toString());

        Bundle bundle = new Bundle();
        // CNCL is false and TP carries tabPosition for the dialog.
        bundle.putBoolean("CNCL", false);
        bundle.putInt("TP", tabPosition);

        df.setArguments(bundle);

        df.setArguments(bundle);
        df.show(getActivity().getSupportFragmentManager(), "UUID");
    }

}
