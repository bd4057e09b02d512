/*
 * Base fragment for list modules that loads items or screens from ListDatabase in a background
 * ContentLoadTask, or Drive files through loadDriveFolder, and shows them in a grid, plain list,
 * drag-sort list, spinner or view pager chosen by viewMode and contentType. The property callbacks
 * (onFlagResult, onResult, onNumberResult) set the fields that the load and the adapters read. The
 * shared AsyncAudioPlayer from AppContextProvider plays the list's rows; the player bar's buttons,
 * the handler from createPlayerHandler and the adapter's selected row keep the list, seek bar and
 * track image in step with it. Selectable subclasses fold rows into collections that open in place
 * and close through navigateBack. Subclasses supply layouts, page views and content type through
 * the abstract methods and override the default hooks near the end.
 */
package uk.co.tellefen.listengine;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps, long presses, the player's text result, the item text dialog and the confirm dialogs all
 * come back here. Subclasses must supply resolveLayoutId, bindItemView, getViewMode,
 * getCurrentContentType and hasSearch.
 */
public abstract class ModuleListFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextResultListener,
		FormattedTextDialog.FormattedTextListener, BaseDialogFragment.DialogCallback {

	/**
	 * Shared by every instance of every subclass and starting at 1; the atomic counter hands out
	 * distinct numbers even when threads take them at the same time.
	 */
	protected static AtomicInteger nextId = new AtomicInteger(1);
	/** Request code of the dialog that adds a page screen (createNewScreen). */
	static final int NEW_SCREEN_REQUEST = 9301;
	/** Request code of the confirmation before the current item is deleted (deleteItem). */
	static final int DELETE_ITEM_REQUEST = 9302;
	/** The item text dialog's requests: a new item, or the current one edited. */
	static final int ADD_ITEM_REQUEST = 9303;
	static final int EDIT_ITEM_REQUEST = 9304;
	ProgressBar progressBar;
	protected TabPageIndicator tabIndicator;
	public GridView gridView;
	public ListView listView;
	DragSortListView dragListView;
	protected MabViewPager pager;
	protected Spinner spinner;
	ModuleListFragment.ScreenPagerAdapter pagerAdapter;
	protected LinearLayout votingLayout;
	protected LinearLayout yourVoteLayout;
	protected Button votesPieButton;
	protected Button likesPieButton;
	protected Button votesLikesChartButton;
	TextView progressLabel;
	protected boolean indicatorVisible;
	protected TextView yourVoteText;
	protected ImageButton closeYourVoteButton;
	private Timer refreshTimer;
	LinearLayout fullSizeLayout;
	ImageView fullSizeImage;
	TextView fullSizeTitle;
	TextView fullSizeArtist;
	/**
	 * Tab text colours read from the theme in prepareContent and passed to AppUtils.styleTabs
	 * whenever the tabbed pager changes page.
	 */
	int unselectedColor;
	/**
	 * The tab colour used for the selected page, from the same theme lookup.
	 */
	int selectedColor;
	/**
	 * Filled by ContentLoadTask in load modes 1 and 2, one ref per collected id; getItemRef finds
	 * a row's ref by its item id.
	 */
	protected List<ItemRef> itemRefs;
	LinearLayout progressBarLayout;
	/**
	 * The load in flight; restoreDisplayState cancels it before starting another, so a late result
	 * cannot overwrite a newer one.
	 */
	private ContentLoadTask loadTask;
	/**
	 * Rebuilt by every load that shows a grid or list, and dropped in onStop when the fragment is
	 * being removed, in onDestroyView and when a load is cancelled, so each use checks it for
	 * null.
	 */
	private MabListAdapter adapter;
	ImageButton playButton;
	ImageButton shuffleButton;
	ImageButton loopButton;
	ImageButton prevTrackButton;
	ImageButton nextTrackButton;
	ImageView expandTrackImage;
	ImageView trackImage;
	LinearLayout presentTabsLayout;
	LinearLayout playerInfoLayout;
	/**
	 * Receives the audio player's progress, state and buffering messages; built lazily by
	 * createPlayerHandler, dropped in onPause and built again by connectAudioPlayerHandler.
	 */
	Handler playerHandler;
	/**
	 * Images of screen modules with the audio files each holds; getFirstAvailableTitle falls back
	 * to it to find artwork for audio that is not one of this list's rows.
	 */
	ArrayList<ScreenEntry> screenEntries;
	private TextView playerTimeText;
	private TextView playerDurationText;
	private TextView playerArtistText;
	private TextView playerTitleText;
	private SeekBar seekBar;
	private ProgressBar bufferingBar;
	private LinearLayout playerBgLayout;
	private LinearLayout globalPlayerLayout;
	private ImageButton closeFullSizeButton;
	/**
	 * Set to getSortMode() at the start of each background load and passed as flags to
	 * DialogUtils.loadListItems, also when refreshItem reloads one row.
	 */
	private int listFlags;
	/**
	 * The rows before they were folded into one row per collection; handed to the host through
	 * onListRefreshed so it can show a collection's members.
	 */
	private List<ListItem> unfilteredItems;
	private TextView emptyText;
	private TextView textOnlyText;
	/**
	 * For item content, the module type whose items this module collects
	 * (AppUtils.getCollectedModuleType); it selects the module screens to query and is passed on
	 * when an item opens.
	 */
	private int categoryId;
	private ModuleListFragment.ScreenFragmentPagerAdapter screenFragmentAdapter;
	private ModuleListFragment.ItemFragmentPagerAdapter itemFragmentAdapter;
	/**
	 * From getViewMode(): 1 shows the grid, 2 the list, 3 the tabbed pager, 4 several pages side
	 * by side (see getPageWidth), 5 clamps the current page and hands over to onLoadState.
	 */
	private int viewMode;
	/**
	 * From getCurrentContentType(): 1 loads list items, 2, 3 and 4 load the module's screens (3
	 * also builds one row per getPageItemCount page), and 5 only loads the screen images for the
	 * player.
	 */
	private int contentType;
	/**
	 * A day in milliseconds; while set, onLoaded keeps only rows whose note parses to exactly that
	 * value with dateFormat, and onTextEntered makes new items to-dos due that day.
	 */
	private Long dateFilter;
	/**
	 * Set when the user closes the your-vote bar, so later restores of the display state leave it
	 * closed.
	 */
	private boolean dismissed;
	boolean mediaPrepared = false;
	boolean fullSizeImages = false;
	/**
	 * Item to prefer in the load, from property 212; stays -1 in editor mode.
	 */
	protected int preferredId = -1;
	int headerColor = 0;
	boolean compactMode = false;
	boolean sharedMode = false;
	boolean voteTotalsOnly = false;
	boolean compressLabelMode = false;
	/**
	 * The Drive folder that loadDriveFolder lists: the first part of a two-part property 191
	 * value; while it is empty the Drive load succeeds with no files.
	 */
	String groupName = "";
	protected boolean autoRefresh = false;
	/**
	 * From property 82; the host callbacks in openScreenById fire only while it is not 0.
	 */
	private int targetId = 0;
	/**
	 * How rows are gathered: 1 and 2 collect from module screens, the module's folder and
	 * connected items (1 passing -1 where 2 passes the app id), 3 loads one folder, 4 asks
	 * populateItems, 5 lists a Drive folder. Set by properties 9 and 98 and by loadProperties for
	 * a selected module.
	 */
	protected int loadMode = 3;
	/**
	 * Pages shown side by side in viewMode 4, taken from getPortraitColumns or getLandscapeColumns
	 * by updateDisplayCount.
	 */
	private int displayCount = 1;
	/**
	 * True from a load's onPreExecute until the end of its onLoaded or onCancelled.
	 */
	private boolean loadingFlag = false;
	/**
	 * Row saved in onPause and selected again after the next load so the list reopens where it was
	 * left.
	 */
	private int visiblePosition = -1;
	/**
	 * Whether the drag-sort list is used in place of the plain list; set through setCollapsed and
	 * read by bindViews, the load and scrolling.
	 */
	private boolean collectionMode = false;
	public List<ListItem> items = new ArrayList<>();
	public List<MabScreen> screens = new ArrayList<>();
	/**
	 * Page transformer from property 93; 1 leaves the pager's default sliding.
	 */
	private int transformType = 1;
	/**
	 * Current page of the pager, or the item shown in viewMode 5; setCurrentPage also stores it
	 * per module so it outlives the fragment.
	 */
	protected int activeModuleIndex = 0;
	/**
	 * The picked page or row in viewMode 4 and paged lists; specialPagerIndex carries the same
	 * number for the adapter and for restoring.
	 */
	protected int specialPage = 0;
	protected int specialPagerIndex = 0;
	/**
	 * Sort order from properties 172, 178 or 210; 0 means the subclass's getSortMode() applies.
	 */
	private int sortModeOverride = 0;
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
	/**
	 * Row last opened by openScreenById, reset to -1 after each load and delete;
	 * deleteCurrentSlide and the list actions act on it.
	 */
	protected int editingPosition = -1;
	/**
	 * A module id from property 195 whose list item this module shows in place of its own; while
	 * it is not -1, hasEditRights refuses editing.
	 */
	private int requestedPosition = -1;
	/**
	 * A module type from a group value of property 195; the load shows the list of that type's
	 * module on this screen when one exists.
	 */
	private int requestedModuleId = 0;
	/**
	 * From property 218: 2 ranks rows by likes, any other value by votes.
	 */
	private int voteSortType = 1;
	boolean reorderDisabled = false;
	boolean showChildCounts = false;
	boolean layoutOption = false;
	boolean playlistEnabled = false;
	String repliesLabel = "";
	String replyLabel = "";
	boolean useSpinner = false;
	/**
	 * True while the user drags the seek bar, so progress messages from the player leave the thumb
	 * under the finger alone.
	 */
	private boolean seekDragging = false;
	boolean showAudioAlt = false;
	boolean playerVisible = false;
	/**
	 * True when the player's current track is not one of this list's rows; next and previous then
	 * step through the player's queue or restart this list.
	 */
	private boolean playingAlienAudio = false;
	/**
	 * Open collection state: collectionSelected says one is open, playlistName and playlistLabel
	 * name it (alias and code for grouped lists, title and the playlist caption for playlists),
	 * playlistItemId is the open playlist's list item.
	 */
	boolean collectionSelected = false;
	String playlistName = "";
	String playlistLabel = "";
	int playlistItemId = 0;
	/**
	 * While true, queuePlayableItems leaves the player's queue alone, and next or previous on
	 * foreign audio move through that queue rather than restarting this list.
	 */
	private boolean playbackQueueMode = true;
	/**
	 * Last value the progress bar was animated to; animateProgress moves forward from it and
	 * ignores anything not above it.
	 */
	volatile int progressValue = 0;
	/**
	 * Called by the drag-sort list after a drop: the row moves in the adapter, then every row's
	 * new 1-based place is written back. Example: dropping row 3 on row 0 gives it number 1 and
	 * moves the old rows 0 to 2 to numbers 2 to 4.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			ListItem item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
			AppUtils.openDatabase(db, null, null);
			// Every row is renumbered, not just the moved one, because a drop shifts all rows
			// between the two places.
			for (int position = 0; position < adapter.getCount(); position++) {
				ListItem entry = adapter.getItem(position);
				// Inside an open playlist the order is stored on the playlist connection
				// (playlistItemId), so the same item can sit at different places in different
				// playlists; otherwise the item's own sequence number changes.
				if (isSelectable() && !groupsByDetails() && collectionSelected) {
					db.setConnectionText(Integer.valueOf(entry.getId()), position + 1, playlistItemId);
				} else {
					db.setItemSeqnum(Integer.valueOf(entry.getId()), position + 1);
				}
			}
			db.closeDatabase();
			// keep the playing item highlighted after the reorder
			if (syncEnabled && canPlayAudio() || playerVisible) {
				AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
				if (player != null) {
					int currentItem = indexOfUri(player.getCurrentUri());
					if (currentItem >= 0) {
						scrollToPosition(currentItem);
					}
				}
			}
		}
	};
	/**
	 * True while a download of the playing file started by onBufferingProgress is pending; it
	 * stops further downloads until buffering completes, and it is kept across recreation.
	 */
	private boolean audioAsyncPending = false;
	/**
	 * Row whose context menu is open; set by showContextMenu and cleared once
	 * onContextItemSelected handles a choice.
	 */
	ListItem contextItem = null;
	/**
	 * Whether list taps drive the audio player when the subclass can play audio (canPlayAudio);
	 * isAudioOff reports the opposite.
	 */
	boolean syncEnabled = true;
	/**
	 * The toolbar of the module: the menu button, the bar of an open collection with its close
	 * button, the add, edit and reorder buttons, and the audio effects button. A layout without a
	 * toolbar leaves them null.
	 */
	View menuButton;
	View collectionBar;
	View collectionCloseButton;
	View addItemButton;
	View reorderItemButton;
	View floatingAddButton;
	View addButton;
	View editButton;
	View reorderButton;
	View equalizerButton;
	/** The title of the open collection, shown in its bar. */
	String collectionTitle = "";
	/** Votes and likes are counted for the items, and the voting bar shows. */
	boolean votingEnabled = false;
	boolean likesEnabled = false;
	/** The menu button stays shown even with no action to offer. */
	boolean menuAlwaysShown = false;
	/** The spinner rows get a left padding. */
	boolean paddedSpinnerRows = false;
	/** The owner of the module (ownerUserId) may edit it besides the users of the edit role. */
	boolean ownerEditEnabled = false;
	long ownerUserId = -1;
	/** Properties handed on to the screens and modules that this module opens. */
	Bundle inheritedProperties;
	/** Title and field id of the votes chart. */
	String chartTitle = "";
	int voteFieldId = 0;
	/** The list rows show no action buttons. */
	boolean hideActions = false;
	/** The text colour of the list rows, 0 for the theme's. */
	int textColor = 0;
	/**
	 * Listener for the row buttons, handed to each new MabListAdapter.
	 */
	ItemAdapterListener itemAdapterListener;
	/** The module that an item of this list is loaded into (property 81). */
	ModuleRecord targetModule;
	/** The title that the slideshow menu item of the list shows. */
	String slideshowTitle = "";
	/** Bars shown above an audio list. */
	boolean hintShown = false;
	boolean searchBarShown = false;
	boolean filterBarShown = false;
	boolean headerBarShown = false;
	/** Where the items of an audio list come from. */
	boolean hasDrive = false;
	boolean hasLocal = false;
	boolean hasRemote = false;

	/**
	 * Leaves an open collection: the playlist fields are cleared so the reload (refreshList) lists
	 * the collections again rather than one collection's rows. Nothing happens when no collection
	 * is open, matching supportsBackNavigation.
	 */
	@Override
	void navigateBack() {
		// close the open collection and return to the collection list
		if (isSelectable() && collectionSelected) {
			collectionSelected = false;
			playlistName = "";
			playlistLabel = "";
			playlistItemId = 0;
			// Hides the drag list only for collection types where groupsByDetails() is false.
			if (!groupsByDetails() && dragListView != null) {
				dragListView.setVisibility(View.GONE);
			}
			setCollapsed(false);
			// The cached note would otherwise make selectNotedItem reopen the same collection
			// after the reload.
			AppContextProvider.removeCachedRecord(moduleId);
			if (isHomeRow()) {
				hideFullSizePlayer(true);
			}
			if (gridView != null) {
				gridView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_appear));
			}
			// Pending host tasks and the adapter's tasks belong to the closed collection's rows,
			// so they are cancelled before the list reloads.
			if (getActivity() instanceof MabDriveRootSherlockActivity) {
				((MabDriveRootSherlockActivity) getActivity()).cancelAllTasks();
				if (adapter != null) {
					adapter.clearTasks();
				}
			}
			refreshList();
		}
	}

	@Override
	boolean supportsBackNavigation() {
		return isSelectable() && collectionSelected;
	}

	/**
	 * Called with the playing track's artist, title and image: the bar and full-size texts are set
	 * and, with a player, the shuffle highlight, play icon and enabled loop and shuffle buttons
	 * follow it. While the player bar is hidden the loop and shuffle buttons are disabled instead.
	 */
	@Override
	public void onResult(String artistText, String titleText, String imageFile) {
		if (playerVisible) {
			if (playerTitleText != null) {
				playerTitleText.setText(titleText);
			}
			if (fullSizeTitle != null) {
				fullSizeTitle.setText(titleText);
			}
			if (playerArtistText != null) {
				playerArtistText.setText(artistText);
			}
			if (fullSizeArtist != null) {
				fullSizeArtist.setText(artistText);
			}
			AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
			if (player != null) {
				refreshDescription();
				setButtonHighlighted(shuffleButton, player.isShuffled());
				if (loopButton != null) {
					loopButton.setEnabled(true);
				}
				if (shuffleButton != null) {
					shuffleButton.setEnabled(true);
				}
			}
			// Runs even without a player; an empty file name makes showTrackImage search for an
			// image itself.
			showTrackImage(imageFile);
			if (player != null) {
				setPlayButtonIcon(playButton, player.isPaused());
			}
		} else {
			if (loopButton != null) {
				loopButton.setEnabled(false);
			}
			if (shuffleButton != null) {
				shuffleButton.setEnabled(false);
			}
		}
	}

	/**
	 * The bar thumbnail loads at 160 and, while the full-size player is open, the large image
	 * loads at 500 as well.
	 */
	void loadTrackImage(String imageFile) {
		AppUtils.loadImage(getActivity(), null, imageFile, 160, trackImage, null, null, null, false, null, false, 0, false, null, false);
		if (isHomeRow()) {
			AppUtils.loadImage(getActivity(), null, imageFile, 500, fullSizeImage, null, null, null, false, null, false, 0, false, null,
					false);
		}
	}

	// the track image follows the audio selection
	void showTrackImage(String imageFile) {
		// Fallback order when no image is given: the playing row's own image, then the image of
		// its group (alias and code in its details), then the default icon; audio that is not in
		// this list uses getFirstAvailableTitle. With no player nothing changes, and a row with
		// neither image nor details keeps the current image.
		if (trackImage != null) {
			boolean showDefault = false;
			if (expandTrackImage != null) {
				expandTrackImage.setVisibility(isExpandable() ? View.VISIBLE : View.GONE);
			}
			if (imageFile != null && !imageFile.equals("")) {
				loadTrackImage(imageFile);
			} else {
				AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
				boolean notFound = true;
				if (player != null) {
					int index = indexOfUri(player.getCurrentUri());
					if (index >= 0 && index < items.size()) {
						String itemImage = items.get(index).getCategory();
						if (itemImage != null && !itemImage.equals("")) {
							loadTrackImage(itemImage);
						} else {
							String details = items.get(index).getVersion();
							if (details != null && !details.equals("")) {
								try {
									ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
									if (record != null) {
										String code = record.code;
										String alias = record.alias;
										// findGroupImage loads the group's image itself when it
										// finds one, so only the not-found case falls through to
										// the default icon.
										if (!alias.equals("") && !findGroupImage(alias, code).equals("")) {
											notFound = false;
										}
									} else {
										// Details that yield no record leave the current image in
										// place.
										notFound = false;
									}
									showDefault = notFound;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						String queuedImage = getFirstAvailableTitle();
						if (queuedImage != null && !queuedImage.equals("")) {
							loadTrackImage(queuedImage);
						} else {
							showDefault = true;
						}
					}
				}
				if (showDefault) {
					showDefaultTrackImage();
				}
			}
		}
	}

	/**
	 * Default artwork in this order: the host activity's icon text, its icon resource, then the
	 * loudspeaker icon in the light or dark version; the full-size image follows while it is open.
	 */
	void showDefaultTrackImage() {
		if (trackImage != null) {
			boolean lightTheme = false;
			if (getActivity() instanceof MabDriveRootSherlockActivity) {
				MabDriveRootSherlockActivity activity = (MabDriveRootSherlockActivity) getActivity();
				if (activity.iconText != null && !activity.iconText.equals("")) {
					loadTrackImage(activity.iconText);
				} else if (activity.iconResId != 0) {
					trackImage.setImageResource(activity.iconResId);
					if (isHomeRow()) {
						fullSizeImage.setImageResource(activity.iconResId);
					}
				} else {
					if (isZombieModule()) {
						// A zombie module takes its theme from the launching intent; a missing
						// extra defaults to MODE_FIRST and so counts as the light theme.
						if (getActivity().getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST) {
							lightTheme = true;
						}
					} else {
						lightTheme = isLightTheme();
					}
					trackImage.setImageResource(lightTheme ? R.drawable.device_access_volume_on_light_theme
							: R.drawable.device_access_volume_on);
					if (isHomeRow()) {
						fullSizeImage.setImageResource(lightTheme ? R.drawable.device_access_volume_on_light_theme
								: R.drawable.device_access_volume_on);
					}
				}
			} else {
				if (isZombieModule()) {
					if (getActivity().getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST) {
						lightTheme = true;
					}
				} else {
					lightTheme = isLightTheme();
				}
				trackImage.setImageResource(lightTheme ? R.drawable.device_access_volume_on_light_theme
						: R.drawable.device_access_volume_on);
				if (isHomeRow()) {
					fullSizeImage.setImageResource(lightTheme ? R.drawable.device_access_volume_on_light_theme
							: R.drawable.device_access_volume_on);
				}
			}
		}
	}

	/**
	 * Looks up the image stored for a group's alias and code and, when one is found, loads it as
	 * the track image too; callers tell found from missing by the empty string.
	 */
	private String findGroupImage(String alias, String code) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		String imageFile = db.getModulePropertyText(alias, code);
		if (!imageFile.equals("")) {
			loadTrackImage(imageFile);
		}
		db.closeDatabase();
		return imageFile;
	}

	/**
	 * A toggle shows as on through a blue tint and as off with no tint; a null button is ignored.
	 */
	void setButtonHighlighted(ImageButton button, boolean on) {
		if (button != null) {
			if (on) {
				button.setColorFilter(getResources().getColor(R.color.blue));
			} else {
				button.clearColorFilter();
			}
		}
	}

	/**
	 * Brings the player bar up to date with the shared player: play or pause icon, shuffle and
	 * loop highlights, skip buttons, texts and image. A null imageFile means the playing row is
	 * looked up in this list by URI, which also scrolls to it; with no matching row the player's
	 * own title and artist are shown. Any exception is printed and the rest skipped.
	 */
	private void refreshPlayer(String imageFile) {
		try {
			AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
			boolean titleSet = false;
			if (player != null) {
				updateSkipButtons();
				if (player.isPaused()) {
					setPlayButtonIcon(playButton, true);
				} else if (player.isPlaying()) {
					setPlayButtonIcon(playButton, false);
				}
				setButtonHighlighted(shuffleButton, player.isShuffled());
				if (loopButton != null) {
					loopButton.setEnabled(true);
					setButtonHighlighted(loopButton, player.isLooping());
				}
				if (shuffleButton != null) {
					shuffleButton.setEnabled(true);
				}
				if (imageFile == null) {
					int position = -1;
					if (items != null) {
						for (ListItem entry : items) {
							position++;
							String artist = getArtistName(entry);
							String title = entry.getTitle();
							if (BaseFragment.referenceMatchesUri(entry.getReference(), player.getCurrentUri())) {
								imageFile = entry.getCategory();
								if (artist != null) {
									if (playerArtistText != null) {
										playerArtistText.setText(artist);
									}
									if (fullSizeArtist != null) {
										fullSizeArtist.setText(artist);
									}
								}
								if (title != null) {
									if (playerTitleText != null) {
										playerTitleText.setText(title);
									}
									if (fullSizeTitle != null) {
										fullSizeTitle.setText(title);
									}
								}
								scrollToPosition(position);
								titleSet = true;
								break;
							}
						}
					}
					if (!titleSet) {
						if (playerTitleText != null) {
							playerTitleText.setText(player.getTrackTitle());
						}
						if (playerArtistText != null) {
							playerArtistText.setText(player.getArtistName());
						}
						if (fullSizeTitle != null) {
							fullSizeTitle.setText(player.getTrackTitle());
						}
						if (fullSizeArtist != null) {
							fullSizeArtist.setText(player.getArtistName());
						}
					}
				}
				// A missing or empty image falls back to the queue or the screen entries through
				// getFirstAvailableTitle.
				showTrackImage(imageFile == null || imageFile.equals("") ? getFirstAvailableTitle() : imageFile);
			} else {
				if (loopButton != null) {
					loopButton.setEnabled(false);
				}
				if (shuffleButton != null) {
					shuffleButton.setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The skip buttons follow the player's playlistMode, since stepping needs a playlist.
	 */
	void updateSkipButtons() {
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		if (player != null && nextTrackButton != null) {
			nextTrackButton.setVisibility(player.playlistMode ? View.VISIBLE : View.GONE);
			prevTrackButton.setVisibility(player.playlistMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * showPlay true draws the play icon (stopped or paused), false the pause icon; the light-theme
	 * test is the same one showDefaultTrackImage makes.
	 */
	void setPlayButtonIcon(ImageButton button, boolean showPlay) {
		if (getActivity() != null && button != null) {
			boolean lightTheme;
			if (isZombieModule()) {
				lightTheme = getActivity().getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST;
			} else {
				lightTheme = isLightTheme();
			}
			if (showPlay) {
				button.setImageDrawable(getActivity().getResources().getDrawable(lightTheme ? R.drawable.av_play_light_theme
						: R.drawable.av_play));
			} else {
				button.setImageDrawable(getActivity().getResources().getDrawable(lightTheme ? R.drawable.av_pause_light_theme
						: R.drawable.av_pause));
			}
		}
	}

	/**
	 * Looks up every view the module layouts may contain; views missing from the chosen layout
	 * stay null, which is why the rest of the class checks each one. Visibility then follows
	 * viewMode.
	 */
	@Override
	public void bindViews() {
		fullSizeLayout = (LinearLayout) findView(R.id.ll_full_size);
		fullSizeImage = (ImageView) findView(R.id.iv_full_size);
		closeFullSizeButton = (ImageButton) findView(R.id.ib_close_full_size);
		fullSizeTitle = (TextView) findView(R.id.tv_full_size_title);
		fullSizeArtist = (TextView) findView(R.id.tv_full_size_artist);
		foregroundColorLayout = (LinearLayout) findView(R.id.ll_foreground_color);
		votingLayout = (LinearLayout) findView(R.id.ll_ma_module_voting);
		yourVoteLayout = (LinearLayout) findView(R.id.ll_ma_module_your_vote);
		yourVoteText = (TextView) findView(R.id.tv_ma_module_your_vote);
		closeYourVoteButton = (ImageButton) findView(R.id.ib_ma_module_close_your_vote);
		votesPieButton = (Button) findView(R.id.btn_ma_module_votes_pie);
		likesPieButton = (Button) findView(R.id.btn_ma_module_likes_pie);
		votesLikesChartButton = (Button) findView(R.id.btn_ma_module_votes_likes_chart);
		pager = (MabViewPager) findView(R.id.vp_ma_presenter);
		// A one-pixel gap between pages.
		if (pager != null) {
			pager.setPageMargin(1);
		}
		tabIndicator = (TabPageIndicator) findView(R.id.tab_page_indicator);
		gridView = (GridView) findView(R.id.gv_ma_mod_aggregator);
		listView = (ListView) findView(R.id.lv_ma_mod_aggregator);
		emptyText = (TextView) findView(R.id.tv_ma_mod_aggregator_empty);
		progressBar = (ProgressBar) findView(R.id.mab_agg_prog_bar);
		spinner = (Spinner) findView(R.id.sp_presenter);
		textOnlyText = (TextView) findView(R.id.tv_agg_text_only);
		// The drag-sort list is looked up in collection mode alone and shown at once; the plain
		// list is still bound alongside it.
		if (isCollectionSelected()) {
			dragListView = (DragSortListView) findView(R.id.dslv_ma_mod_aggregator);
			dragListView.setVisibility(View.VISIBLE);
			// Fast scroll is only turned on when getShowsDialog() is false.
			if (!getShowsDialog()) {
				dragListView.setFastScrollEnabled(true);
			}
		}
		menuButton = findView(R.id.btn_ma_mod_agg_menu);
		addButton = findView(R.id.btn_ma_mod_agg_add);
		floatingAddButton = findView(R.id.btn_ma_mod_agg_floating_add);
		editButton = findView(R.id.btn_ma_mod_agg_edit);
		reorderButton = findView(R.id.btn_ma_mod_agg_reorder);
		progressLabel = (TextView) findView(R.id.tv_progbar_label);
		progressBarLayout = (LinearLayout) findView(R.id.ll_ma_mod_agg_progbar);
		if (gridView != null) {
			gridView.setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
		}
		if (listView != null) {
			listView.setVisibility(viewMode == 2 ? View.VISIBLE : View.GONE);
		}
		if (pager != null) {
			pager.setVisibility(viewMode != 3 && viewMode != 4 ? View.GONE : View.VISIBLE);
			// viewMode 4 keeps enough pages alive for a row of side-by-side pages: with 5 columns,
			// 5 / 2 + 1 = 3 on each side; other modes keep one.
			pager.setOffscreenPageLimit(viewMode == 4 ? offscreenPageLimit() : 1);
			if (editorModeFlag) {
				pager.setVisibility(View.GONE);
			}
		}
		if (emptyText != null) {
			// The empty-list text belongs to the grid and list modes.
			emptyText.setVisibility(viewMode != 1 && viewMode != 2 ? View.GONE : View.VISIBLE);
		}
		// A sticky full-size player cannot be closed, so its close button is hidden.
		if (closeFullSizeButton != null && isSticky()) {
			closeFullSizeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the full-size player when the subclass allows it and the layout has one, records the
	 * open state per module so restoreDisplayState reopens it, and hides the tabs and the bar's
	 * track info; animate plays the zoom animations.
	 */
	void showFullSizePlayer(boolean animate) {
		if (isExpandable() && fullSizeLayout != null) {
			AppContextProvider.putCachedState(new FlagItem(moduleId, 0, true));
			if (animate) {
				fullSizeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_appear));
			}
			fullSizeLayout.setVisibility(View.VISIBLE);
			if (presentTabsLayout != null) {
				if (animate) {
					presentTabsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_disappear_right));
				}
				presentTabsLayout.setVisibility(View.GONE);
			}
			if (playerInfoLayout != null) {
				if (animate) {
					playerInfoLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_disappear_left));
				}
				playerInfoLayout.setVisibility(View.GONE);
			}
			// A sticky player keeps its equalizer button.
			if (equalizerButton != null && !isSticky()) {
				equalizerButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Closes the full-size player, forgets its stored state and shows the tabs, track info and
	 * equalizer again.
	 */
	void hideFullSizePlayer(boolean animate) {
		if (fullSizeLayout != null) {
			AppContextProvider.removeCachedState(moduleId);
			if (animate) {
				fullSizeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_disappear_left));
			}
			fullSizeLayout.setVisibility(View.GONE);
			if (presentTabsLayout != null) {
				if (animate) {
					presentTabsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_appear));
				}
				presentTabsLayout.setVisibility(View.VISIBLE);
			}
			if (playerInfoLayout != null) {
				if (animate) {
					playerInfoLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_appear));
				}
				playerInfoLayout.setVisibility(View.VISIBLE);
			}
			if (equalizerButton != null) {
				equalizerButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called when the player bar is turned on (property 267 or setPlayerBarVisible); nothing
	 * happens in a layout without the player background.
	 */
	void bindPlayerViews() {
		playerTitleText = (TextView) findView(R.id.tv_player_track_title);
		playerArtistText = (TextView) findView(R.id.tv_player_artist);
		presentTabsLayout = (LinearLayout) findView(R.id.ll_agg_present_tabs);
		playerBgLayout = (LinearLayout) findView(R.id.ll_player_bg);
		globalPlayerLayout = (LinearLayout) findView(R.id.ll_global_player);
		if (playerBgLayout != null) {
			if (fullSizeLayout != null) {
				fullSizeTitle.setSelected(true);
				fullSizeArtist.setSelected(true);
			}
			// scrolling text views need to be selected to scroll
			playerTitleText.setSelected(true);
			playerArtistText.setSelected(true);
			globalPlayerLayout.setVisibility(View.VISIBLE);
			playerInfoLayout = (LinearLayout) findView(R.id.ll_player_info);
			trackImage = (ImageView) findView(R.id.iv_player_track_img);
			expandTrackImage = (ImageView) findView(R.id.ib_expand_track_img);
			seekBar = (SeekBar) findView(R.id.sb_async_player);
			bufferingBar = (ProgressBar) findView(R.id.pb_buffering);
			playerTimeText = (TextView) findView(R.id.tv_item_time_info);
			playerDurationText = (TextView) findView(R.id.tv_item_durn_info);
			// Fills the texts from a player that is already running, so a recreated fragment shows
			// the current track before any message arrives.
			AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
			if (player != null) {
				playerTitleText.setText(player.getTrackTitle());
				if (playerArtistText != null) {
					playerArtistText.setText(player.getArtistName());
				}
				if (fullSizeTitle != null) {
					fullSizeTitle.setText(player.getTrackTitle());
				}
				if (playerArtistText != null) {
					playerArtistText.setText(player.getArtistName());
				}
				if (fullSizeArtist != null) {
					fullSizeArtist.setText(player.getArtistName());
				}
				showTrackImage((String) null);
			}
			if (fullSizeImage != null) {
				fullSizeImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isSticky()) {
							hideFullSizePlayer(true);
						}
					}
				});
			}
			if (trackImage != null) {
				trackImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (AppContextProvider.getInstance().getAudioPlayer() != null) {
							showFullSizePlayer(true);
							if (items != null && items.size() > 0) {
								int index = indexOfUri(AppContextProvider.getInstance().getAudioPlayer().getCurrentUri());
								if (index >= 0 && index < items.size()) {
									showTrackImage(items.get(index).getCategory());
								} else {
									showTrackImage(getFirstAvailableTitle());
								}
							} else {
								showTrackImage(getFirstAvailableTitle());
							}
						}
					}
				});
			}
			// The seek bar counts seconds (the handler feeds it positions it formats as elapsed
			// seconds), so the drop position is multiplied by 1000 for seekTo: a thumb at 75 seeks
			// to 75000.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
					if (player != null) {
						player.seekTo(bar.getProgress() * 1000);
					}
					seekDragging = false;
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
					seekDragging = true;
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					boolean dragging = seekDragging;
				}
			});
			loopButton = (ImageButton) findView(R.id.ib_temp_loop);
			if (loopButton != null) {
				loopButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
						if (player != null) {
							boolean on = !player.isLooping();
							setButtonHighlighted((ImageButton) view, on);
							player.setLooping(on);
						}
					}
				});
			}
			shuffleButton = (ImageButton) findView(R.id.ib_temp_shuf);
			if (shuffleButton != null) {
				// Turning shuffle off first hands the list's own order back to the player, so
				// playback goes on in list order.
				shuffleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
						if (player != null) {
							boolean on = !player.isShuffled();
							setButtonHighlighted((ImageButton) view, on);
							if (!on) {
								player.setPlaylist(items);
							}
							player.setShuffle(on);
						}
					}
				});
			}
			playButton = (ImageButton) findView(R.id.ib_temp_play);
			if (playButton != null) {
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPlayControl((ImageButton) view, 0, false, false);
					}
				});
				if (player != null) {
					setPlayButtonIcon(playButton, !player.isPlaying());
				}
			}
			// Next track: the queue is refreshed, then the current track is checked against this
			// list. Foreign audio moves on through the player's queue in queue mode, or else
			// restarts this list from its first playable row; audio from this list plays next.
			nextTrackButton = (ImageButton) findView(R.id.ib_next_track);
			if (nextTrackButton != null) {
				nextTrackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
						if (player != null) {
							queuePlayableItems(player);
							if (items.size() > 0) {
								boolean inList = indexOfUri(player.getCurrentUri()) >= 0;
								playingAlienAudio = !inList;
							}
							if (playingAlienAudio) {
								if (playbackQueueMode) {
									// The buffering bar is hidden until the next track reports
									// buffering.
									if (bufferingBar != null) {
										bufferingBar.setVisibility(View.INVISIBLE);
									}
									player.playNext();
								} else if (items.size() > 0) {
									onPlayControl(playButton, 0, true, false);
								}
							} else {
								if (bufferingBar != null) {
									bufferingBar.setVisibility(View.INVISIBLE);
								}
								player.playNext();
							}
						}
					}
				});
			}
			// Previous track works as next does, but foreign audio steps back through the queue
			// only when the player is also in playlist mode.
			prevTrackButton = (ImageButton) findView(R.id.ib_prev_track);
			if (prevTrackButton != null) {
				prevTrackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
						if (player != null) {
							queuePlayableItems(player);
							if (items.size() > 0) {
								boolean inList = indexOfUri(player.getCurrentUri()) >= 0;
								playingAlienAudio = !inList;
							}
							if (playingAlienAudio) {
								if (playbackQueueMode && player.playlistMode) {
									if (bufferingBar != null) {
										bufferingBar.setVisibility(View.INVISIBLE);
									}
									player.playPrevious();
								} else if (items.size() > 0) {
									onPlayControl(playButton, 0, true, false);
								}
							} else {
								if (bufferingBar != null) {
									bufferingBar.setVisibility(View.INVISIBLE);
								}
								player.playPrevious();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Central play control. forceNewList starts this list from its first playable row; fromAdapter
	 * acts on the tapped row, pausing it when it is the selected row and already playing, else
	 * starting there; otherwise the button pauses a playing player, resumes a paused one, or
	 * starts at position. The loop and shuffle settings of the current player carry over.
	 */
	private void onPlayControl(ImageButton button, int position, boolean forceNewList, boolean fromAdapter) {
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		// The queue is refreshed first (nothing happens in playback queue mode) so the start below
		// uses the current rows.
		queuePlayableItems(player);
		boolean loopOn;
		boolean shuffleOn;
		if (player != null) {
			loopOn = player.isLooping();
			shuffleOn = player.isShuffled();
		} else {
			loopOn = false;
			shuffleOn = false;
		}
		if (forceNewList) {
			if (items != null && items.size() > 0) {
				startPlaylist(loopOn, shuffleOn, 0);
				if (player != null && player.isPlaying()) {
					setPlayButtonIcon(button, false);
				} else if (player != null && player.isPaused()) {
					setPlayButtonIcon(button, true);
					player.pause2();
				} else {
					setPlayButtonIcon(button, false);
				}
			}
			// After a forced start the player plays from this list, so its audio no longer counts
			// as foreign.
			playingAlienAudio = false;
		} else if (player != null && fromAdapter) {
			if (items != null && items.size() > position) {
				if (adapter != null && adapter.getSelectedPosition() == position && player.isPlaying()) {
					setPlayButtonIcon(button, true);
					Log.d("AUDIOX", "module pausing player 1");
					player.pause2();
				} else {
					startPlaylist(loopOn, shuffleOn, position);
					setPlayButtonIcon(button, false);
				}
			}
		} else if (player != null && player.isPlaying()) {
			setPlayButtonIcon(button, true);
			Log.d("AUDIOX", "module pausing player 2");
			player.pause2();
		} else if (player != null && player.isPaused()) {
			player.resume();
			setPlayButtonIcon(button, false);
		} else if (items != null && items.size() > position) {
			startPlaylist(loopOn, shuffleOn, position);
			setPlayButtonIcon(button, false);
		}
		if (shuffleButton != null) {
			shuffleButton.setEnabled(true);
		}
		if (loopButton != null) {
			loopButton.setEnabled(true);
		}
		updateSkipButtons();
	}

	/**
	 * A row is playable when it has a non-empty reference, the audio path that prepareAudioTrack
	 * resolves.
	 */
	private boolean isPlayable(ListItem item) {
		return item != null && item.getReference() != null && !item.getReference().equals("");
	}

	/**
	 * Playable rows in list order; empty when items is null or empty.
	 */
	private ArrayList<ListItem> getPlayableItems() {
		ArrayList<ListItem> playItems = new ArrayList<>();
		if (items != null && items.size() > 0) {
			for (ListItem item : items) {
				if (isPlayable(item)) {
					playItems.add(item);
				}
			}
		}
		return playItems;
	}

	/**
	 * Outside playback queue mode the player's playlist becomes this list's playable rows, marked
	 * to reshuffle on the next play; with no playable rows the player keeps its queue.
	 */
	private void queuePlayableItems(AsyncAudioPlayer player) {
		if (playbackQueueMode) {
			return;
		}
		if (player != null) {
			ArrayList<ListItem> playItems = getPlayableItems();
			if (playItems != null && playItems.size() > 0) {
				player.setPlaylist(playItems);
				player.playlistMode = true;
				player.shuffleApplied = false;
				player.reshuffleOnPlay = true;
			}
		}
	}

	/**
	 * Starts the list at position, or at the first playable row when that row has no audio.
	 * Example: rows A without audio, B and C with position 0 start at B; a position past the end
	 * does nothing. The player gets the whole playable list, in playlist mode when it holds more
	 * than one track.
	 */
	private void startPlaylist(boolean loopOn, boolean shuffleOn, int position) {
		if (position < items.size()) {
			boolean valid = isPlayable(items.get(position));
			if (!valid) {
				// fall back to the first playable item
				int index = -1;
				for (ListItem entry : items) {
					index++;
					if (isPlayable(entry)) {
						position = index;
						valid = true;
						break;
					}
				}
			}
			if (valid) {
				ArrayList<ListItem> playItems = getPlayableItems();
				String uri = prepareAudioTrack(items.get(position).getReference(), false, getArtistName(items.get(position)), items.get(position).getTitle(),
						items.get(position).getCategory(), playItems.size() > 1, playItems, shuffleOn);
				Log.d("AUDIOX", position + " startPlaylist - uri = " + uri);
				// Playback starts only with a player and a non-empty uri; connectAudioPlayerHandler() wires the handler
				// first so state messages reach this fragment.
				if (AppContextProvider.getInstance().getAudioPlayer() != null && uri != null && !uri.equals("")) {
					Log.d("AUDIOX", "startPlaylist() seetting ah");
					connectAudioPlayerHandler();
					startAudioTrack(uri, loopOn);
				}
			}
		}
	}

	/**
	 * Position of the first row whose reference matches the URI, or -1 for a null URI or no match.
	 */
	private int indexOfUri(Uri uri) {
		int index = -1;
		if (uri != null) {
			try {
				if (items != null) {
					int position = -1;
					for (ListItem entry : items) {
						position++;
						if (BaseFragment.referenceMatchesUri(entry.getReference(), uri)) {
							index = position;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return index;
	}

	/**
	 * Marks the row as the adapter's selected row, which onPlayControl compares taps with, and
	 * scrolls whichever list is in use; negative positions, such as a failed indexOfUri, are
	 * ignored.
	 */
	private void scrollToPosition(int position) {
		if (position >= 0 && adapter != null) {
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();
			if (isCollectionSelected()) {
				if (dragListView != null) {
					dragListView.smoothScrollToPosition(position);
				}
			} else if (listView != null) {
				listView.smoothScrollToPosition(position);
			}
		}
	}

	/**
	 * Pages kept on each side in viewMode 4: half the column count plus one.
	 */
	private int offscreenPageLimit() {
		updateDisplayCount();
		return displayCount / 2 + 1;
	}

	/**
	 * For screen pagers (contentType 2, or items in pager mode 2) the pager and both fragment
	 * adapters are dropped; with reinflate the views and listeners are bound again so the next
	 * load finds a fresh pager.
	 */
	private void resetPager(boolean reinflate) {
		if (contentType == 2 || contentType == 1 && getPagerMode() == 2) {
			if (pager != null) {
				pager = null;
				if (reinflate) {
					bindViews();
					bindListeners();
				}
			}
			if (screenFragmentAdapter != null) {
				screenFragmentAdapter = null;
			}
			if (itemFragmentAdapter != null) {
				itemFragmentAdapter = null;
			}
		}
	}

	/**
	 * After the base preparation the content type and view mode are fixed for this showing, any
	 * old pager is dropped and the tab colours read from the theme, with fixed fallbacks when the
	 * theme lacks them. Returns false when the base class declines.
	 */
	@Override
	public boolean prepareContent() {
		if (super.prepareContent()) {
			contentType = getCurrentContentType();
			viewMode = getViewMode();
			resetPager(false);
			if (contentType == 1) {
				categoryId = AppUtils.getCollectedModuleType(moduleType);
			}
			TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(new int[]{
					R.attr.Mab_page_title_indicator_unselected_color,
					R.attr.Mab_page_title_indicator_selected_color,
					R.attr.Mab_bg_frame});
			unselectedColor = attributes.getColor(0, -7829368);
			selectedColor = attributes.getColor(1, -16776961);
			attributes.recycle();
			return true;
		}
		return false;
	}

	/**
	 * contentType 5 only loads the screen images for the player. Otherwise the full-size player,
	 * open collection, pages and edited row come back from the saved state or, without one, from
	 * the shared per-module store; then the content loads when the user's level allows viewing, or
	 * every view is hidden and a not-allowed dialog shown.
	 */
	@Override
	public void restoreDisplayState(Bundle savedInstanceState) {
		if (contentType == 5) {
			new PlaylistScreenLoader().execute(new Void[0]);
			if (isExpandable() && isSticky()) {
				showFullSizePlayer(false);
			}
		} else {
			AppContextProvider.getInstance();
			FlagItem fullSizeState = AppContextProvider.findCachedState(moduleId);
			if (fullSizeState != null && fullSizeState.isChecked()) {
				showFullSizePlayer(false);
			}
			if (savedInstanceState != null) {
				playingAlienAudio = savedInstanceState.getBoolean("mPlayingAlienAudio");
				collectionSelected = savedInstanceState.getBoolean("mCollectionSelected");
				useSpinner = savedInstanceState.getBoolean("mUseSpinner");
				activeModuleIndex = savedInstanceState.getInt("mCurrentPagerPage");
				specialPagerIndex = savedInstanceState.getInt("mSpecialPagerItem");
				specialPage = specialPagerIndex;
				editingPosition = savedInstanceState.getInt("mEditingPosition");
				restoreState(savedInstanceState);
			} else {
				// Without saved state, pages come from the shared per-module store written by
				// setCurrentPage(int) and setSpecialPage(int).
				ActivityArgs pagerArgs = AppContextProvider.findCachedEntry(moduleId, true);
				if (pagerArgs != null) {
					activeModuleIndex = pagerArgs.getIndex();
				}
				ActivityArgs specialArgs = AppContextProvider.findCachedEntry(moduleId, false);
				if (specialArgs != null) {
					specialPagerIndex = specialArgs.getIndex();
					specialPage = specialArgs.getIndex();
				}
			}
			// A spinner takes the place of the pager and lists when pages are picked from it.
			if (spinner != null && (viewMode == 4 || isPaged()) && usesSpinner()) {
				spinner.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			if (canView()) {
				if (getActivity() != null) {
					// Rebinding gives the load a fresh pager, and the previous load is cancelled
					// so its late result cannot overwrite this one.
					resetPager(true);
					if (loadTask != null) {
						loadTask.cancel(false);
						loadTask = null;
					}
					// loadMode 5 lists the Drive folder, which runs loadContent once the listing
					// succeeds.
					if (loadMode == 5) {
						loadDriveFolder();
					} else {
						loadContent(true);
					}
				}
			} else {
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				if (gridView != null) {
					gridView.setVisibility(View.GONE);
				}
				if (pager != null) {
					pager.setVisibility(View.GONE);
				}
				if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.GONE);
				}
				emptyText.setVisibility(View.GONE);
				ConfirmDialogBase dialog = new ConfirmDialogBase();
				dialog.setMessage(getString(R.string.mab_general_not_allowed_to_view));
				getFragmentManager().beginTransaction().add(dialog, "ERRDLG").commit();
			}
			if (!dismissed) {
				showYourVote();
			}
		}
	}

	/**
	 * Starts a fresh ContentLoadTask (showProgress animates the bar) and, with the player bar on,
	 * reloads the screen images as well.
	 */
	void loadContent(boolean showProgress) {
		loadTask = new ContentLoadTask(showProgress);
		loadTask.execute(new Integer[]{1});
		if (playerVisible) {
			new PlaylistScreenLoader().execute(new Void[0]);
		}
	}

	/**
	 * Extra menu entries are added after every load when the subclass has a context menu.
	 */
	private void afterLoad() {
		if (showContextMenu()) {
			addSlideshowItem();
		}
	}

	/**
	 * Image for a playlist row: the first non-empty image among the playlist's items, or an empty
	 * string.
	 */
	private String findItemImage(ListDatabase db, ListItem item) {
		Cursor cursor = db.getPlistItems((long) item.getId());
		String imageFile = "";
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String file = cursor.getString(cursor.getColumnIndex("mmi_media_image_file"));
				if (file != null && !file.equals("")) {
					imageFile = file;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
			return imageFile;
		}
		return imageFile;
	}

	/**
	 * Keeps the rows that belong to the open collection under the grouping mode (see
	 * addIfMatches); rows without details or with unreadable details are dropped.
	 */
	ArrayList<ListItem> filterByCollection(List<ListItem> source) {
		ArrayList<ListItem> filtered = new ArrayList<>();
		for (ListItem item : source) {
			String details = item.getVersion();
			if (details != null && !details.equals("")) {
				try {
					ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
					if (record != null) {
						addIfMatches(record, item, filtered);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return filtered;
	}

	/**
	 * Reopens the collection recorded in the cached note after the collection list reloads, by
	 * opening the first row whose details match the note; userAction is passed on to the host.
	 */
	private void selectNotedItem(boolean userAction) {
		NoteItem note = AppContextProvider.findCachedRecord(moduleId);
		if (note != null) {
			int position = -1;
			for (ListItem item : items) {
				position++;
				String details = item.getVersion();
				if (details == null || details.equals("")) {
					continue;
				}
				try {
					ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
					if (record == null) {
						continue;
					}
					if (!matchesNote(record, note)) {
						continue;
					}
				} catch (JSONException e) {
					continue;
				}
				break;
			}
			if (position >= 0 && position < items.size()) {
				openScreenAt(position, items.get(position).getId(), userAction);
			}
		}
	}

	/**
	 * Whether a collection row's details match the note under the grouping mode: 1 compares code
	 * and alias, 2 the code, 3 the alias; mode 0 and other values never match.
	 */
	private boolean matchesNote(ItemDetails record, NoteItem note) {
		switch (getGroupingMode()) {
			case 0:
				return false;
			case 1:
				if (record.code.equals(note.getTitle()) && record.alias.equals(note.getBody())) {
					return true;
				}
				break;
			case 2:
				if (record.code.equals(note.getTitle())) {
					return true;
				}
				break;
			case 3:
				if (record.alias.equals(note.getBody())) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Case-insensitive membership test for the open collection: mode 1 needs alias and code to
	 * match the name and label, mode 2 the record's name to match the label; other modes match
	 * nothing.
	 */
	private void addIfMatches(ItemDetails record, ListItem item, ArrayList<ListItem> filtered) {
		boolean matches;
		switch (getGroupingMode()) {
			case 1:
				matches = playlistName.equalsIgnoreCase(record.alias) && playlistLabel.equalsIgnoreCase(record.code);
				break;
			case 2:
				matches = playlistLabel.equalsIgnoreCase(record.name);
				break;
			default:
				matches = false;
				break;
		}
		if (matches) {
			filtered.add(item);
		}
	}

	/**
	 * Key that folds rows into collections; null means the row is left out. Mode 1 joins code and
	 * alias, e.g. code "ab" and alias "Rock" give "ABROCK"; mode 2 upper-cases the name.
	 */
	String getGroupKey(String code, String name, String alias) {
		switch (getGroupingMode()) {
			case 1:
				if (alias.equals("") && code.equals("")) {
					break;
				}
				return (code + alias).toUpperCase();
			case 2:
				if (!name.equals("")) {
					return name.toUpperCase();
				}
				break;
			default:
				break;
		}
		return null;
	}

	/**
	 * Records the row's key in groupKeys (one entry per row, counted later) and adds a
	 * SortableEntry the first time a key appears; SortableEntry equality uses the key alone, so
	 * contains finds the earlier entry. The first row of a group supplies its title, code and
	 * stored image.
	 */
	private void addGroupEntry(ItemDetails record, ArrayList<SortableEntry> groups, ArrayList<String> groupKeys,
			ListDatabase db) {
		String groupKey = getGroupKey(record.code, record.name, record.alias);
		if (groupKey != null) {
			groupKeys.add(groupKey);
			SortableEntry entry = new SortableEntry(groupKey, "", "", "", 0);
			if (!groups.contains(entry)) {
				groups.add(entry);
				switch (getGroupingMode()) {
					case 1: {
						String code = record.code;
						String alias = record.alias;
						// A group without an alias is titled with the unset-title text.
						entry.title = alias.equals("") ? getString(R.string.mab_general_unset_title) : alias;
						entry.code = code;
						entry.image = db.getModulePropertyText(alias, code);
						break;
					}
					case 2:
						entry.code = record.name;
						entry.image = db.getModulePropertyText("", record.name);
						break;
					default:
						break;
				}
			}
		}
	}

	ArrayAdapter<ListItem> createItemSpinnerAdapter() {
		return new ItemListAdapter2(getActivity(), R.layout.mab_spinner_display_row_new, R.id.tv_text1,
				items, R.layout.mab_spinner_display_row_new, R.id.tv_text1, getSpinnerRowPadding());
	}

	int getSpinnerRowPadding() {
		// A padding of 30 when paddedSpinnerRows is set, none otherwise.
		return paddedSpinnerRows ? 30 : 0;
	}

	ArrayAdapter<MabScreen> createScreenSpinnerAdapter() {
		return new MabScreenSpinnerAdapter(getActivity(), R.layout.mab_spinner_display_row_new, R.id.tv_text1,
				screens, R.layout.mab_spinner_display_row_new, R.id.tv_text1, getSpinnerRowPadding());
	}

	public boolean isFullImageRow() {
		return fullSizeImages;
	}

	/**
	 * Shows the text line under the list, lifted 80 dp to clear the voting bar while voting is on,
	 * and in vote-totals-only mode fills it with the vote count (connection type 4), counted under
	 * this module's item for version code 1 and across linked items otherwise.
	 */
	public void showVoteTotals() {
		if (textOnlyText != null) {
			textOnlyText.setVisibility(View.VISIBLE);
			if (votingEnabled) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textOnlyText.getLayoutParams();
				params.setMargins(0, 0, 0, (int) AppUtils.dpToPixels(getActivity(), 80.0F));
				textOnlyText.setLayoutParams(params);
			}
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			if (voteTotalsOnly) {
				int totalVotes = AppContextProvider.getInstance().getVersionCode() == 1 ? db.countGrandchildItems(itemId, -1L, -1L, 4) : db.countLinkedItems(-1L, -1L, 4);
				textOnlyText.setText(getString(R.string.mab_voting_total_so_far_text) + " " + totalVotes);
			}
			db.closeDatabase();
		}
	}

	public int getFilterUserId() {
		// -1 means any user
		if (sharedMode) {
			if (ownerEditEnabled) {
				// In shared mode the user is ownerUserId when ownerEditEnabled is set, otherwise the signed-in user.
				return (int) ownerUserId;
			}
			return (int) AppContextProvider.getInstance().getCurrentUser().getRemoteId();
		}
		return -1;
	}

	public boolean isCollectionSelected() {
		return collectionMode;
	}

	/**
	 * Each screen gets the colour text of its property 1 and the title colour resolved from it for
	 * the current theme; nothing happens without an app context.
	 */
	public void applyScreenColors(List<MabScreen> screenList, ListDatabase db) {
		if (appContext != null) {
			for (MabScreen screen : screenList) {
				screen.setColorHex(db.getPropertyText(screen.getScreenId(), null, 1, 2));
				screen.setTitleColor(AppUtils.resolveColor(appContext, miniAppId, db.getPropertyText(screen.getScreenId(), null, 1, 2), AppUtils.themeVariant(themeIndex)));
			}
		}
	}

	/**
	 * Post-load refresh of the menu, toolbar, page hooks, auto-advance timer and player bar;
	 * skipped once the activity is gone or finishing.
	 */
	public void onContentLoaded() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			refreshMenu();
			// A new list makes old row positions meaningless, so the edited row is forgotten.
			editingPosition = -1;
			refreshToolbar();
			notifyPagesLoaded();
			startAutoRefresh();
			if (playerVisible) {
				refreshPlayer((String) null);
			}
		}
	}

	/**
	 * Whether any entry has the given id; false for a null list.
	 */
	boolean containsOption(List<OptionEntry> entries, String id) {
		if (entries != null) {
			for (OptionEntry entry : entries) {
				if (entry.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The audio flags are read here and again in onActivityCreated from the same state bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			audioAsyncPending = savedInstanceState.getBoolean("gettingAudioAsync", false);
			mediaPrepared = savedInstanceState.getBoolean("mMediaPrepared", false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			audioAsyncPending = savedInstanceState.getBoolean("gettingAudioAsync", false);
			mediaPrepared = savedInstanceState.getBoolean("mMediaPrepared", false);
		}
	}

	void notifyPagesLoaded() {
		if (contentType == 3) {
			onPagesLoaded();
		}
	}

	/**
	 * Chooses between the drag-sort list (true) and the plain list; the next bindViews and load
	 * follow it.
	 */
	public void setCollapsed(boolean collectionMode) {
		this.collectionMode = collectionMode;
	}

	/**
	 * Hides the bar and its label and rewinds the bar to 0; both views must have been bound.
	 */
	void hideProgress() {
		progressBar.setVisibility(View.GONE);
		progressBar.clearAnimation();
		progressLabel.setVisibility(View.GONE);
		progressBar.setProgress(0);
	}

	/**
	 * Animates the bar from the last value to the new one over a second, slowing at the end;
	 * values not above the last are ignored, so progress never runs backwards. Example: at 30,
	 * publishing 57 animates 30 to 57 and remembers 57.
	 */
	private void animateProgress(Integer progress) {
		if (progress != null && progressBar != null && progress.intValue() > progressValue) {
			ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", new int[]{progressValue, progress.intValue()});
			animator.setDuration(1000L);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
			progressValue = progress;
		}
	}

	/**
	 * Remembers the scroll place for the next load (not in vote-totals-only mode, where no list
	 * shows), then stops the auto-advance timer and drops the player handler. Paged lists keep the
	 * last visible row, others the first.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!isVoteTotalsOnly()) {
			// The first visible row is kept for restoring the scroll, or the last one when isPaged()
			// holds.
			if (viewMode == 2) {
				if (isPaged()) {
					if (collectionMode) {
						if (dragListView != null) {
							visiblePosition = dragListView.getLastVisiblePosition();
						}
					} else if (listView != null) {
						visiblePosition = listView.getLastVisiblePosition();
					}
				} else if (collectionMode) {
					if (dragListView != null) {
						visiblePosition = dragListView.getFirstVisiblePosition();
					}
				} else if (listView != null) {
					visiblePosition = listView.getFirstVisiblePosition();
				}
			} else if (viewMode == 1 && gridView != null) {
				visiblePosition = gridView.getFirstVisiblePosition();
			}
		}
		onListPaused();
		stopAutoRefresh();
		releasePlayerHandler();
	}

	/**
	 * Shows the bar on a 0 to 100 scale, the range ContentLoadTask publishes.
	 */
	void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		progressLabel.setVisibility(View.VISIBLE);
		progressBar.setMax(100);
	}

	/**
	 * A tap opens the row as a user action.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		openScreenAt(position, id, true);
	}

	/**
	 * Opening hook that subclasses can override; the base opens the item's screen.
	 */
	void openScreenAt(int position, long id, boolean userAction) {
		openItemScreen(position, id, userAction);
	}

	/**
	 * Opens a row unless the module is locked. Non-selectable lists look up the row's ItemRef;
	 * without one the item counts as a media list and nickId is -3, which is also used when the
	 * ref's nickId is -1. Paged lists remember the row first.
	 */
	void openItemScreen(int position, long id, boolean userAction) {
		if (!lockedFlag) {
			ItemRef ref;
			if (isSelectable()) {
				ref = null;
			} else {
				ref = getItemRef(position);
			}
			if (isPaged()) {
				setSpecialPage(position);
			}
			openScreenById(id, position, ref == null ? true : ref.mediaList, ref != null && ref.nickId != -1L ? ref.nickId : -3L,
					userAction);
		}
	}

	/**
	 * Opens an item or screen by id. Outside the pager and paged lists it plays the row, opens a
	 * collection, passes the row to onItemOpened or launches its screen (items), launches a screen
	 * (contentType 2) or opens a page item (contentType 3). In the pager or paged lists it reports
	 * the choice to a ListDataCallback host, or for screens loads the screen's modules into the
	 * host's slots. A locked module in viewMode 4 tells a ListDataCallback parent fragment
	 * instead, when a target is set.
	 */
	public void openScreenById(long id, int position, boolean mediaList, long nickId, boolean userAction) {
		if (!lockedFlag) {
			this.editingPosition = position;
			if (viewMode != 4 && !isPaged()) {
				if (contentType == 1) {
					// Playing takes priority over opening whenever audio is allowed.
					if (syncEnabled && canPlayAudio() || playerVisible && canPlayAudio()) {
						playItemAt(position);
					} else {
						if (isSelectable() && !collectionSelected) {
							// open the selected collection
							collectionSelected = true;
							if (getActivity() instanceof MabDriveRootSherlockActivity) {
								((MabDriveRootSherlockActivity) getActivity()).cancelAllTasks();
								adapter.clearTasks();
							}
							// Grouped lists take the collection's code and alias from the row's
							// details; playlists use the row's list item. Either way a note is
							// cached so the collection reopens after a reload.
							if (groupsByDetails()) {
								if (adapter != null) {
									String details = adapter.getItem(position).getVersion();
									if (details != null && !details.equals("")) {
										try {
											ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
											if (record != null) {
												playlistLabel = record.code;
												playlistName = record.alias;
											}
										} catch (JSONException e) {
										}
									}
								}
								AppContextProvider.putCachedRecord(new NoteItem(moduleId, position, playlistName, playlistLabel));
							} else {
								if (adapter != null) {
									ListItem item = adapter.getItem(position);
									playlistItemId = item.getId();
									playlistLabel = getString(R.string.mab_general_playlist);
									playlistName = item.getTitle();
								}
								AppContextProvider.putCachedRecord(new NoteItem(moduleId, position, playlistName, playlistLabel));
							}
							if (listView != null) {
								listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_appear));
							}
							// The reload shows the collection's members, since the load reads
							// collectionSelected.
							refreshList();
							return;
						}
						// Actionable lists hand rows the user may not edit to onItemOpened; rows
						// the user may edit open their screen.
						if (isActionable() && !checkSelectable(items.get(position))) {
							onItemOpened(items.get(position), position);
						} else {
							launchItemScreen(nickId, mediaList, id);
						}
					}
				} else if (contentType == 2) {
					showStatus(position, (int) id, false, false);
				} else if (contentType != 4 && contentType == 3) {
					openPageItem(position);
				}
			} else {
				FragmentActivity activity = getActivity();
				if (activity instanceof ListDataCallback) {
					if (contentType == 1) {
						if (targetId != 0) {
							// Drive lists mark the picked row and hand its image or document
							// details to the host according to the MIME type.
							if (loadMode == 5) {
								if (hasSelection()) {
									if (viewMode == 4) {
										// Page views are found by each row's sort key used as view
										// id; the picked page's indicator shows, the others hide.
										int index = 0;
										for (ListItem entry : items) {
											View itemView = findView(entry.getSortKey());
											if (itemView != null) {
												View indicator = itemView.findViewById(R.id.v_indicator);
												if (indicator != null) {
													if (index == specialPage) {
														indicator.setVisibility(View.VISIBLE);
													} else {
														indicator.setVisibility(View.GONE);
													}
												}
											}
											index++;
										}
									} else if (viewMode == 2) {
										adapter.setColumnCount(specialPage);
										adapter.notifyDataSetChanged();
									}
								}
								// Compared by identity, so only the exact literals returned by
								// getMimeType() match.
								if (getMimeType() == "image/") {
									((ListDataCallback) activity).onItemAdded(getTypeCode(), targetId, items.get(specialPage).getCategory(),
											items.get(specialPage).getTitle());
								} else if (getMimeType() == "application/pdf") {
									((ListDataCallback) activity).onItemChanged(getTypeCode(), targetId, items.get(specialPage).getTitle(),
											items.get(specialPage).getCategory(), items.get(specialPage).getDownloadUrl());
								}
							} else if (isSelectable()) {
								// Selectable lists hand the host the row's collection as a
								// SortableEntry along with the unfolded rows, so the host can show
								// that collection.
								if (items != null) {
									ListItem item = items.get(position);
									if (item != null) {
										String details = item.getVersion();
										if (details != null && !details.equals("")) {
											try {
												ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
												if (record != null) {
													((ListDataCallback) activity).onListRefreshed(getTypeCode(), targetId,
															items.get(specialPage).getTitle(), getGroupingMode(), unfilteredItems,
															new SortableEntry(getGroupKey(record.code, record.name, record.alias),
																	record.alias, record.code, item.getCategory(), Integer.valueOf(0)),
															userAction);
												}
											} catch (JSONException e) {
											}
										}
									}
								}
							} else {
								((ListDataCallback) activity).onDataLoaded(categoryId, (int) nickId, (int) id, targetId, inheritedProperties);
							}
						}
					} else if (contentType == 4) {
						// Screen pagers mark the picked screen, then load that screen's modules
						// into the host.
						if (viewMode == 4) {
							int index = 0;
							for (MabScreen screen : screens) {
								View screenView = findView(screen.getLevel());
								if (screenView != null) {
									View indicator = screenView.findViewById(R.id.v_indicator);
									if (index == specialPage) {
										indicator.setVisibility(View.VISIBLE);
									} else {
										indicator.setVisibility(View.GONE);
									}
								}
								index++;
							}
						} else if (viewMode == 1) {
							adapter.setColumnCount(specialPage);
							if (gridView != null && gridView.getAdapter() != null) {
								((MabListAdapter) gridView.getAdapter()).notifyDataSetChanged();
							}
						}
						ListDatabase db = new ListDatabase(getActivity());
						AppUtils.openDatabase(db, null, null);
						Cursor cursor = db.queryModulesOfScreen(Integer.valueOf((int) screens.get(position).getScreenId()), true, false);
						// Free-slot placement: the host has slots 1 to 9. This module's own slot
						// is found in the host's selectedIds; each module of the picked screen
						// then goes to the nearest usable slot above it, or else below it, that
						// the current screen does not already use. Example: own slot 2, slots 1 to
						// 3 used, slot 4 shown: the first module goes to 4 and the next one tries
						// 5.
						if (placesModulesInFreeSlots()) {
							// open each module of the screen at the next free position
							Cursor takenCursor = db.queryModulesOfScreen(Integer.valueOf((int) screenId), true, true);
							List<Integer> takenPositions = new ArrayList<>();
							takenCursor.moveToFirst();
							while (!takenCursor.isAfterLast()) {
								Integer taken = takenCursor.getInt(takenCursor.getColumnIndex("mapp_modscreen_module_position"));
								if (!takenPositions.contains(taken)) {
									takenPositions.add(taken);
								}
								takenCursor.moveToNext();
							}
							takenCursor.close();
							int ownPosition = 1;
							while (true) {
								if (ownPosition > 9) {
									ownPosition = -1;
									break;
								}
								if (((MabActivity) getActivity()).selectedIds[ownPosition - 1] == moduleId) {
									break;
								}
								ownPosition++;
							}
							if (ownPosition != -1) {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									int moduleType = cursor.getInt(cursor.getColumnIndex("mapp_module_type"));
									long moduleId = cursor.getLong(cursor.getColumnIndex("mapp_module_id"));
									int freePosition;
									int candidate = ownPosition + 1;
									while (true) {
										if (candidate > 9) {
											freePosition = -1;
											break;
										}
										LinearLayout layout = ((MabActivity) getActivity()).getSlotLayout(candidate);
										boolean positioned = ((MabActivity) getActivity()).positionFlags[candidate - 1];
										if (!takenPositions.contains(candidate)) {
											// A slot is usable when its layout exists and is
											// flagged as positioned or visible; an unusable slot
											// is marked used so later modules skip it.
											if (layout != null && (positioned || layout.getVisibility() != View.GONE)) {
												freePosition = candidate;
												break;
											}
											takenPositions.add(candidate);
										}
										candidate++;
									}
									if (freePosition == -1) {
										for (int lower = ownPosition - 1; lower > 0; lower--) {
											LinearLayout layout = ((MabActivity) getActivity()).getSlotLayout(lower);
											boolean positioned = ((MabActivity) getActivity()).positionFlags[lower - 1];
											if (!takenPositions.contains(lower)) {
												if (layout != null && (positioned || layout.getVisibility() != View.GONE)) {
													freePosition = lower;
													break;
												}
												takenPositions.add(lower);
											}
										}
									}
									if (freePosition != -1) {
										takenPositions.add(Integer.valueOf(freePosition));
										((ListDataCallback) activity).onDataLoaded(moduleType, (int) moduleId, -1, freePosition, inheritedProperties);
										// List modules are recorded in the slot they took so later
										// placements see it.
										if (AppUtils.isListModuleType(moduleType)) {
											long[] selectedIds = ((MabActivity) getActivity()).selectedIds;
											selectedIds[freePosition - 1] = moduleId;
										}
									} else {
										// Once no slot is left, the remaining modules are not
										// placed.
										break;
									}
									cursor.moveToNext();
								}
							} else {
								DialogUtils.showShortToast(getActivity(), "Couldn't find module position...");
							}
						} else {
							// Without free-slot placement each module goes to its own recorded
							// position; a module other than type 69 recorded at this module's own
							// position brings a conflict dialog instead of loading, and a type 69
							// module there is skipped.
							int modulePosition = db.getModuleScreenPosition(moduleId, screenId);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								int moduleType = cursor.getInt(cursor.getColumnIndex("mapp_module_type"));
								int screenPosition = cursor.getInt(cursor.getColumnIndex("mapp_modscreen_module_position"));
								if (moduleType != 69 && screenPosition == modulePosition) {
									ConfirmDialogBase dialog = new ConfirmDialogBase(
											getString(R.string.mab_load_posn_error_title),
											getString(R.string.mab_load_posn_error_msg), null, 0, 0L, false);
									dialog.setShowNegativeButton(false);
									dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "LOAD_CFLCT");
								} else if (moduleType != 69 || screenPosition != modulePosition) {
									((ListDataCallback) activity).onDataLoaded(moduleType,
											(int) cursor.getLong(cursor.getColumnIndex("mapp_module_id")), -1,
											screenPosition, inheritedProperties);
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
						db.closeDatabase();
					}
				}
			}
		} else if (viewMode == 4 && getParentFragment() instanceof ListDataCallback && targetId != 0) {
			((ListDataCallback) getParentFragment()).onDataLoaded(categoryId, (int) nickId, (int) id, targetId, null);
		}
	}

	/**
	 * Launches the panel-layout screen for item id, passing the collected type (categoryId),
	 * nickId, the inherited properties and ownerEditEnabled.
	 */
	void launchItemScreen(long nickId, boolean userAction, long id) {
		AppUtils.launchScreen(getActivity(), getResponsePath(), getActivityTag(), miniAppId, getStartScreenId(), -1, ListEngineConfig.PANEL_LAYOUT_NAME, 0, (int) id, userAction, R.anim.fade_in,
				R.anim.fade_out, categoryId, nickId, -1L, getInheritedProperties(), false,
				getActivity().getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1L, ownerEditEnabled, false, false, false);
	}

	/**
	 * Track image for a row just played, while the player bar shows: its own image, else its
	 * group's image, else the default.
	 */
	private void updateTrackImage(int position) {
		if (playerVisible && items != null && position < items.size()) {
			String imageFile = items.get(position).getCategory();
			if (imageFile != null && !imageFile.equals("")) {
				showTrackImage(imageFile);
			} else {
				String details = items.get(position).getVersion();
				if (details != null && !details.equals("")) {
					boolean notFound = true;
					try {
						ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
						if (record != null) {
							String code = record.code;
							String alias = record.alias;
							if (!alias.equals("") && !findGroupImage(alias, code).equals("")) {
								notFound = false;
							}
						} else {
							notFound = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (notFound) {
						showDefaultTrackImage();
					}
				}
			}
		}
	}

	/**
	 * Plays the tapped row through the adapter path of onPlayControl, so tapping the playing row
	 * pauses it.
	 */
	void playItemAt(int position) {
		onPlayControl(playButton, position, false, true);
		updateTrackImage(position);
	}

	/**
	 * Launches the screen of screens[position] with the screen's subtitle as layout name; z and
	 * barCode are passed on, and usesDriveLayout() fills the slot where launchItemScreen passes
	 * ownerEditEnabled.
	 */
	void showStatus(int position, int id, boolean z, boolean barCode) {
		AppUtils.launchScreen(getActivity(), getResponsePath(), getActivityTag(), (int) miniAppId, getStartScreenId(), id, screens.get(position).getSubtitle(), 0, -1, true, R.anim.fade_in,
				R.anim.fade_out, 0, -1L, -2L, null, false,
				getActivity().getIntent().getStringExtra("EX_ICSTR"), false, z, barCode, false, -1L, usesDriveLayout(), false, false, false);
	}

	/**
	 * One shared listener serves the toolbar: add (toolbar or floating), edit and reorder go to
	 * their actions and any other button, the menu button, opens the list actions. The grid and
	 * both lists send taps and long presses to this fragment.
	 */
	@Override
	public void bindListeners() {
		View.OnClickListener toolbarListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == addButton || view == floatingAddButton) {
					addItem();
				} else if (view == editButton) {
					editItem(false);
				} else if (view == reorderButton) {
					reorderItems();
				} else {
					showListActions();
				}
			}
		};
		for (View button : new View[] {menuButton, addButton, floatingAddButton, editButton, reorderButton}) {
			if (button != null) {
				button.setOnClickListener(toolbarListener);
			}
		}
		if (equalizerButton != null) {
			// Opens the system audio effects panel through its standard intent, or says the
			// feature is unavailable when no app handles it.
			equalizerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
					if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivityForResult(intent, 2001);
					} else {
						DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_feature_unavailable_message));
					}
				}
			});
		}
		if (closeYourVoteButton != null) {
			closeYourVoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					yourVoteLayout.setVisibility(View.GONE);
					dismissed = true;
				}
			});
		}
		// The votes button also tells the user their own vote; the likes button charts likes, and
		// the third button draws both as a bar chart.
		if (votesPieButton != null) {
			votesPieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtils.showLongToast(getActivity(), getString(R.string.mab_general_you_voted_for) + ": " + getYourVoteText());
					showVotesChart(chartTitle, voteFieldId, items, itemId, true, false, false);
				}
			});
		}
		if (likesPieButton != null) {
			likesPieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showVotesChart(chartTitle, voteFieldId, items, itemId, false, true, false);
				}
			});
		}
		if (votesLikesChartButton != null) {
			votesLikesChartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showVotesChart(chartTitle, voteFieldId, items, itemId, true, true, true);
				}
			});
		}
		if (gridView != null) {
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);
		}
		if (listView != null) {
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}
		if (dragListView != null) {
			dragListView.setOnItemClickListener(this);
			dragListView.setOnItemLongClickListener(this);
		}
	}

	/**
	 * Applies a boolean module property by id; most only set a field that the next load or the
	 * adapter reads. 247 re-reads the view mode because getViewMode may depend on the spinner; 267
	 * binds or hides the player bar at once.
	 */
	@Override
	public void onFlagResult(int flagId, boolean value) {
		super.onFlagResult(flagId, value);
		switch (flagId) {
			case 100:
				if (tabIndicator != null) {
					indicatorVisible = value;
					// Tabs show for the tabbed pager (viewMode 3) alone.
					tabIndicator.setVisibility(indicatorVisible && viewMode == 3 ? View.VISIBLE : View.GONE);
				}
				break;
			case 107:
				autoRefresh = value;
				break;
			case 205:
				compactMode = value;
				break;
			case 213:
				votingEnabled = value;
				break;
			case 214:
				sharedMode = value;
				break;
			case 215:
				voteTotalsOnly = value;
				break;
			case 216:
				compressLabelMode = value;
				break;
			case 217:
				likesEnabled = value;
				break;
			case 239:
				fullSizeImages = value;
				break;
			case 240:
				reorderDisabled = value;
				break;
			case 241:
				showChildCounts = value;
				break;
			case 242:
				layoutOption = value;
				break;
			case 243:
				playlistEnabled = value;
				break;
			case 247:
				useSpinner = value;
				viewMode = getViewMode();
				break;
			case 267:
				playerVisible = value;
				if (playerVisible) {
					bindPlayerViews();
				} else if (globalPlayerLayout != null) {
					globalPlayerLayout.setVisibility(View.GONE);
				}
				break;
			case 269:
				showAudioAlt = value;
				break;
			default:
				break;
		}
	}

	/**
	 * Applies a text module property by id: 82 parses the target (blank for none), 191 keeps the
	 * folder of a two-part value, 195 and 274 parse a ModuleRecord naming a module or a module
	 * type (group), 268 colours the player bar, 244 and 245 set the reply labels.
	 */
	@Override
	public void onResult(int flagId, String value) {
		super.onResult(flagId, value);
		switch (flagId) {
			case 2:
				headerColor = AppUtils.resolveColor(appContext, miniAppId, value, AppUtils.themeVariant(themeIndex));
				break;
			case 82:
				// A blank Target slot targets nothing.
				targetId = value.equals("") ? 0 : Integer.valueOf(value);
				break;
			case 191: {
				String[] parts = value.split(AppUtils.VALUE_SEPARATOR);
				if (parts.length == 2) {
					groupName = parts[0];
				}
				break;
			}
			case 193:
				tabIndicator.setBackgroundColor(AppUtils.resolveColor(appContext, miniAppId, value, AppUtils.themeVariant(themeIndex)));
				break;
			case 195:
				if (!value.equals("")) {
					ModuleRecord record = ModuleRecord.parse(value);
					if (!record.isGroup()) {
						requestedPosition = record.getModuleId();
					} else {
						requestedModuleId = record.getGroupIndex();
					}
				}
				break;
			case 212:
				if (!editorModeFlag) {
					preferredId = Integer.valueOf(value);
				}
				break;
			case 268:
				setSecondaryText(value);
				break;
			case 274:
				if (!value.equals("")) {
					ModuleRecord record = ModuleRecord.parse(value);
					if (record != null) {
						if (record.isGroup()) {
							int moduleType = record.getGroupIndex();
							if (moduleType != 0) {
								ListDatabase db = new ListDatabase(getActivity());
								AppUtils.openDatabase(db, null, null);
								// A group names a module type; the module of that type on this
								// screen becomes the selected module, when there is one.
								long moduleId = findModuleIdForGroup(moduleType, db, screenId);
								db.closeDatabase();
								if (moduleId != -1L) {
									selectedModuleId = (int) moduleId;
								}
							}
						} else {
							selectedModuleId = record.getModuleId();
						}
					} else {
						// A value that does not parse is shown in an error dialog.
						ConfirmDialogBase dialog = new ConfirmDialogBase();
						dialog.setMessage(value == null ? "null" : value);
						dialog.show(getFragmentManager().beginTransaction(), "ERR");
					}
				}
				break;
			case 244:
				replyLabel = value.equals("") ? getString(R.string.mab_general_reply) : value;
				break;
			case 245:
				this.repliesLabel = value;
				break;
			default:
				break;
		}
	}

	@Deprecated
	protected FragmentManager getPagerFragmentManager() {
		return getChildFragmentManager();
	}

	/**
	 * Default page title, 1-based: position 0 gives the indicator text followed by 1.
	 */
	String getPageIndicatorText(int position) {
		return getResources().getString(R.string.mab_general_page_indicator_text) + " " + (position + 1);
	}

	/**
	 * Opens what the current pager page shows, by content type: the item (and, for module type 80,
	 * the player bar), the active screen, the picked screen, or the page item. An empty pager
	 * opens nothing.
	 */
	@Override
	public void editCurrentPage() {
		super.editCurrentPage();
		if (pager != null && pager.getAdapter().getCount() > 0) {
			setCurrentPage(pager.getCurrentItem());
			if (contentType == 1) {
				openCurrentPage(true);
				if (moduleType == 80) {
					setPlayerBarVisible(true);
				}
			} else if (contentType == 2) {
				openScreenById(screens.get(activeModuleIndex).getScreenId(), activeModuleIndex, false, -1L, true);
			} else if (contentType == 4) {
				if (screens.size() > 0) {
					openScreenById(screens.get(specialPage).getScreenId(), specialPage, false, -1L, true);
				}
			} else if (contentType == 3) {
				openScreenById(activeModuleIndex, activeModuleIndex, false, -1L, true);
			}
		}
	}

	/**
	 * Opens the current item: the picked page in viewMode 4, else the active page; editor mode
	 * opens nothing. Subclasses that show the player on open turn the bar on first.
	 */
	void openCurrentPage(boolean userAction) {
		if (editorModeFlag) {
			return;
		}
		int position = viewMode == 4 ? specialPage : activeModuleIndex;
		if (showsPlayerOnOpen()) {
			setPlayerBarVisible(true);
		}
		if (items.size() > 0) {
			ItemRef ref = getItemRef(position);
			openScreenById(items.get(position).getId(), position, ref == null ? true : ref.mediaList,
					ref != null && ref.nickId != -1L ? ref.nickId : -3L, userAction);
		}
	}

	/**
	 * True when the pager or the spinner holds at least one entry.
	 */
	private boolean hasPagerContent() {
		return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0
				|| spinner != null && spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0;
	}

	/**
	 * Sets toolbar visibility after the base class; skipped while a load runs, and onContentLoaded
	 * calls it again when the load ends.
	 */
	@Override
	public void refreshToolbar() {
		super.refreshToolbar();
		if (!loadingFlag) {
			boolean collectionOpen = supportsBackNavigation();
			// The menu button hides only when no collection is open, it is not forced shown, the
			// subclass has no menu actions, adding is not offered through it (item bar, no rights,
			// floating button or as_()), reordering is not offered through it (item bar, bU() not
			// 1, no reorder or as_()), and the tabbed pager has no page actions.
			boolean hidden = !collectionOpen && !menuAlwaysShown && !hasMenuActions() && (usesItemBar() || !hasEditRights() || hasFloatingAddButton() || as_())
					&& (usesItemBar() || bU() != 1 || !canReorder() || as_()) && (!hasPageActions() || viewMode != 3);
			if (menuButton != null) {
				menuButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
			}
			if (collectionBar != null) {
				collectionBar.setVisibility(supportsBackNavigation() ? View.VISIBLE : View.GONE);
				if (supportsBackNavigation()) {
					collectionCloseButton.setVisibility(View.VISIBLE);
					collectionTitle = getCollectionTitle();
					showCollectionTitle(collectionTitle);
				}
			}
			if (viewMode == 3) {
				updateEditVisibility();
			}
			if (contentType == 1 || contentType == 2 || contentType == 3 || contentType == 4) {
				updateReorderVisibility();
			}
			// Adding needs edit rights and no selected module, lock, read-only state, as_() or
			// vote-totals mode; the button shown depends on whether the item bar or a floating
			// button is used.
			boolean showAdd = !(hasSelectedModule() || as_() || lockedFlag || readOnly || !hasEditRights() || isVoteTotalsOnly());
			if (usesItemBar() && addItemButton != null) {
				addItemButton.setVisibility(showAdd ? View.VISIBLE : View.GONE);
				reorderItemButton.setVisibility(canReorder() ? View.VISIBLE : View.GONE);
			} else if (hasFloatingAddButton()) {
				if (floatingAddButton != null) {
					floatingAddButton.setVisibility(showAdd ? View.VISIBLE : View.GONE);
				}
				if (addButton != null) {
					addButton.setVisibility(View.GONE);
				}
			} else if (addButton != null) {
				addButton.setVisibility(showAdd ? View.VISIBLE : View.GONE);
			}
			if (votingLayout != null) {
				votingLayout.setVisibility(!votingEnabled && !likesEnabled ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * "Rock" and "Playlist" give "Rock - Playlist"; an empty name gives the label alone.
	 */
	String getCollectionTitle() {
		return (playlistName.equals("") ? "" : playlistName + " - ") + playlistLabel;
	}

	/**
	 * Manual order (sort mode 5) in a layout without a drag-sort list, unless property 240
	 * disables it.
	 */
	boolean isReorderable() {
		return dragListView == null && getEffectiveSortMode() == 5 && !reorderDisabled;
	}

	private void updateEditVisibility() {
		if (editButton != null) {
			editButton.setVisibility(canEditCurrentPage() ? View.VISIBLE : View.GONE);
		}
	}

	private void updateReorderVisibility() {
		if (reorderButton != null) {
			reorderButton.setVisibility(canReorder() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies a number property through ListEngineConfig.getOptionValue: 9 maps onto load modes 1,
	 * 2 or 0, 98 sets the load mode directly, 93 installs a page transformer in the tabbed pager,
	 * 172, 178 and 210 set the sort override, 218 the vote ranking, 246 the notify mode.
	 */
	@Override
	public void onNumberResult(int flagId, int value) {
		super.onNumberResult(flagId, value);
		switch (flagId) {
			case 9:
				loadMode = toLoadMode(ListEngineConfig.getOptionValue(flagId, value));
				break;
			case 93:
				transformType = ListEngineConfig.getOptionValue(flagId, value);
				if (viewMode == 3 && pager != null && transformType != 1) {
					pager.setPageTransformer(true, new PageTransformer(transformType));
				}
				break;
			case 98:
				loadMode = ListEngineConfig.getOptionValue(flagId, value);
				break;
			case 172:
			case 178:
			case 210:
				setSortModeOverride(ListEngineConfig.getOptionValue(flagId, value));
				break;
			case 218:
				voteSortType = ListEngineConfig.getOptionValue(flagId, value);
				break;
			case 246:
				notifyMode = ListEngineConfig.getOptionValue(flagId, value);
				break;
			default:
				break;
		}
	}

	/**
	 * Columns for the current orientation; any other orientation keeps the last count.
	 */
	private void updateDisplayCount() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			displayCount = getPortraitColumns();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayCount = getLandscapeColumns();
		}
	}

	/**
	 * Refs are looked up only for item content in load modes 1 and 2; otherwise, or when no ref
	 * has the row's id, null.
	 */
	ItemRef getItemRef(int position) {
		if (contentType == 1) {
			switch (loadMode) {
				case 1:
				case 2: {
					int id = items.get(position).getId();
					for (ItemRef ref : itemRefs) {
						if (ref.itemId == id) {
							return ref;
						}
					}
					break;
				}
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * Reloads one item by id and puts it in its place. In viewMode 4 the page tagged with the id
	 * is rebound and the pager adapter notified; in grid and list modes the adapter is notified.
	 * Other modes change nothing.
	 */
	public void refreshItem(long id) {
		int position = 0;
		if (viewMode == 4) {
			int itemId = (int) id;
			List<ListItem> loaded = DialogUtils.loadListItems(getActivity(), (int) this.itemId, false, -1, true, itemId, false, false, false, null,
					listFlags, Integer.valueOf(1), null, false, null, -1, -1, 1, 1);
			for (int index = 0; index < items.size(); index++) {
				if (items.get(index).getId() == id) {
					items.set(index, loaded.get(0));
					position = index;
					break;
				}
			}
			View view = pager.findViewWithTag(itemId);
			if (view != null) {
				bindItemView(view, getActivity(), position);
				view.setTag(Integer.valueOf(itemId));
			}
			switch (getPagerMode()) {
				case 1:
					if (pagerAdapter != null) {
						pagerAdapter.notifyDataSetChanged();
					}
					return;
				case 2:
					if (pagerAdapter != null) {
						pagerAdapter.notifyDataSetChanged();
					}
					return;
				default:
					return;
			}
		}
		if (viewMode == 1 || viewMode == 2) {
			List<ListItem> loaded = DialogUtils.loadListItems(getActivity(), (int) itemId, false, -1, true, (int) id, false, false, false, null,
					listFlags, Integer.valueOf(1), null, false, null, -1, -1, 1, 1);
			for (int index = 0; index < items.size(); index++) {
				if (items.get(index).getId() == id) {
					items.set(index, loaded.get(0));
					break;
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The keys match those read in onCreate, onActivityCreated and restoreDisplayState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("gettingAudioAsync", audioAsyncPending);
		outState.putBoolean("mMediaPrepared", mediaPrepared);
		outState.putBoolean("mCollectionSelected", collectionSelected);
		outState.putBoolean("mUseSpinner", useSpinner);
		outState.putInt("mCurrentPagerPage", activeModuleIndex);
		outState.putInt("mSpecialPagerItem", specialPage);
		outState.putInt("mEditingPosition", editingPosition);
		outState.putBoolean("mPlayingAlienAudio", playingAlienAudio);
	}

	/**
	 * Moves the pager; without tabs, and outside side-by-side pages, the page title is shown
	 * instead.
	 */
	private void showPage(int position, boolean smooth) {
		pager.setCurrentItem(position);
		if (!indicatorVisible && viewMode != 4) {
			showPageTitle((String) pager.getAdapter().getPageTitle(position));
		}
	}

	/**
	 * Auto-advance from property 107: every four seconds RefreshTask moves the pager on a page.
	 */
	private void startAutoRefresh() {
		if (autoRefresh) {
			startTimer(4);
		}
	}

	/**
	 * The timer also stops when the user starts dragging the pager.
	 */
	private void stopAutoRefresh() {
		if (autoRefresh && refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	/**
	 * Replaces any running timer; the first run comes after one period. Example: 4 seconds gives a
	 * 4000 ms delay and period.
	 */
	public void startTimer(int seconds) {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		long period = seconds * 1000;
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), period, period);
	}

	/**
	 * Pending adapter tasks stop with the fragment; here the adapter is dropped only when the
	 * fragment is being removed, so onResume can still refresh it after a plain stop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			adapter.clearTasks();
			if (isRemoving()) {
				adapter = null;
			}
		}
	}

	/**
	 * The current page can be edited in editable module types when the pager has content, the
	 * module is unlocked, and its item belongs to the signed-in user or isOwner() allows it.
	 */
	private boolean canEditCurrentPage() {
		if (AppUtils.isEditableModuleType(moduleType)) {
			// Editable when the current page's owner is the signed-in user or isOwner() allows it.
			boolean owner = items != null && items.size() > activeModuleIndex && AppContextProvider.getInstance().getCurrentUser() != null
					&& items.get(activeModuleIndex).getUserId() == AppContextProvider.getInstance().getCurrentUser().getRemoteId();
			return hasPagerContent() && !lockedFlag && (owner || isOwner());
		}
		return false;
	}

	/**
	 * Editable types, an open collection or preset items let the check go on; then the row must
	 * belong to the signed-in user (a null row counts as owned) or isOwner() allow it, and the
	 * module must be unlocked.
	 */
	boolean checkSelectable(ListItem item) {
		// Returns false at once for types that are neither editable, an open collection nor hasPresetItems().
		if (!AppUtils.isEditableModuleType(moduleType) && !collectionSelected && !hasPresetItems()) {
			return false;
		}
		boolean owned;
		if (item != null) {
			owned = AppContextProvider.getInstance().getCurrentUser() != null && item.getUserId() == AppContextProvider.getInstance().getCurrentUser().getRemoteId();
		} else {
			owned = true;
		}
		return !lockedFlag && (owned || isOwner());
	}

	boolean isEditable() {
		return hasEditRights();
	}

	/** The user may add to the module (the toolbar's add and menu buttons). */
	boolean hasEditRights() {
		// Edit role: 0 or 1 from getEditRole(), forced to 0 while settings are locked; any other
		// value leaves -1 for the user check.
		boolean allowed = requestedPosition == -1 && !readOnly && !lockedFlag;
		int role = -1;
		// When settingsLocked is set the role is always 0.
		switch (settingsLocked ? 0 : getEditRole()) {
			case 0:
				role = 0;
				break;
			case 1:
				role = 1;
				break;
			default:
				break;
		}
		if (ownerEditEnabled && role == 0) {
			return allowed && MabUser.isAllowedTransition(userId, role) || ownerUserId > 0L && ownerUserId == AppContextProvider.getInstance().getCurrentUser().getRemoteId();
		}
		return allowed && MabUser.isAllowedTransition(userId, role);
	}

	boolean canReorder() {
		// A non-zero getReorderAccess() lets any role (-1) reorder.
		int role = getReorderAccess() != 0 ? -1 : 0;
		return isReorderable() && hasContent() && !lockedFlag && MabUser.isAllowedTransition(userId, role);
	}

	private boolean hasContent() {
		return items != null && items.size() > 0 || hasPagerContent();
	}

	/**
	 * Minimum level 1 maps to level 1, 2 to level 0 and any other value, the default 0 included,
	 * to level 5 for the user check.
	 */
	private boolean canView() {
		int level;
		switch (getMinLevel()) {
			case 1:
				level = 1;
				break;
			case 2:
				level = 0;
				break;
			default:
				level = 5;
				break;
		}
		return MabUser.isAllowedTransition(userId, level);
	}

	/**
	 * Options dialog by content: module options for items, screen options for 2 and 3, presenter
	 * options for 4.
	 */
	@Override
	protected void showModuleOptions() {
		super.showModuleOptions();
		FragmentManager manager = getActivity().getSupportFragmentManager();
		switch (contentType) {
			case 1: {
				ModuleOptionsDialog dialog = new ModuleOptionsDialog(miniAppId, getActivityTag());
				dialog.setShowsDialog(true);
				dialog.setModuleFragment(this);
				dialog.show(getActivity().getSupportFragmentManager(), AppUtils.getDialogTag());
				break;
			}
			case 2:
			case 3: {
				ScreenOptionsDialog dialog = new ScreenOptionsDialog(moduleId, miniAppId, getActivityTag());
				dialog.setShowsDialog(true);
				dialog.show(manager, AppUtils.getDialogTag());
				break;
			}
			case 4: {
				PresenterOptionsDialog dialog = new PresenterOptionsDialog(moduleId, miniAppId, getActivityTag());
				dialog.setShowsDialog(true);
				dialog.show(manager, AppUtils.getDialogTag());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Refreshes the rows, runs the subclass hook and, when audio is allowed, reconnects the
	 * handler dropped in onPause, refreshes the player's queue and updates the bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isRemoving() && adapter != null) {
			adapter.notifyDataSetChanged();
		}
		onListResumed();
		if (syncEnabled && canPlayAudio() || playerVisible) {
			Log.d("AUDIOX", "onresume setting ah");
			connectAudioPlayerHandler();
			queuePlayableItems(AppContextProvider.getInstance().getAudioPlayer());
			if (playerVisible) {
				refreshPlayer((String) null);
			}
		}
	}

	/**
	 * Playlists sort by mode 9 inside an open playlist and by 1 on the playlist list; other lists
	 * use the override when set, e.g. override 0 and getSortMode() 4 give 4.
	 */
	int getEffectiveSortMode() {
		if (isSelectable() && !groupsByDetails()) {
			if (collectionSelected) {
				return 9;
			}
			return 1;
		}
		if (sortModeOverride == 0) {
			return getSortMode();
		}
		return sortModeOverride;
	}

	public void setSortModeOverride(int sortModeOverride) {
		this.sortModeOverride = sortModeOverride;
	}

	/**
	 * Rows show details unless compact mode (property 205) is on; flags is not read.
	 */
	boolean showsDetails(int flags) {
		return !compactMode;
	}

	/**
	 * A subclass that is a MediaListener learns which row is selected, with no media.
	 */
	@Override
	void notifyMediaChanged() {
		if (adapter != null && this instanceof MediaListener) {
			((MediaListener) this).onMediaChanged(null, adapter.getSelectedPosition());
		}
	}

	/**
	 * The long press is consumed even when long presses are off, so the list's own long-press
	 * handling does not run.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (isLongPressEnabled()) {
			onItemSelected(adapterView, view, position, id);
		}
		return true;
	}

	void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		onItemClick(adapterView, view, position, id);
	}

	/**
	 * onVisibilityChanged(true) marks the view as going away; the adapter and its tasks go with
	 * the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		onVisibilityChanged(true);
		if (adapter != null) {
			adapter.clearTasks();
			adapter = null;
		}
	}

	public Long getPlaylistDate() {
		return dateFilter;
	}

	public void setPlaylistDate(Long dateFilter) {
		this.dateFilter = dateFilter;
	}

	// loads the file list of a Google Drive folder
	void loadDriveFolder() {
		// The task gathers Drive files into driveItems off the main thread; finishSync puts them
		// in items and lets loadContent build the views. The sort mode is read when the task is
		// created.
		new AsyncLoadTask(null, false) {
			List<ListItem> driveItems = new ArrayList<>();
			int sortMode = ModuleListFragment.this.getEffectiveSortMode();
			int fileCount = -1;

			@Override
			protected void onPostExecute(Object result) {
				finishSync((Boolean) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
				onProgress((Integer[]) values);
			}

			protected void onProgress(Integer... values) {
				super.onProgressUpdate(values);
				if (values != null) {
					ModuleListFragment.this.animateProgress(values[0]);
				}
			}

			@Override
			protected Boolean doSync(Boolean... params) {
				// Progress runs from 10 to 100, each file adding 90 / count: 3 files give 40, 70
				// and 100.
				publishProgress(new Integer[]{10});
				if (!syncOptions.isConnected()) {
					publishProgress(new Integer[]{100});
					return false;
				}
				boolean success;
				// Without a folder name nothing is listed and the load still counts as a success.
				if (!ModuleListFragment.this.groupName.equals("")) {
					ArrayList<ContentValues> files = syncOptions.listFiles2(ModuleListFragment.this.groupName, null,
							ModuleListFragment.this.getMimeType(), false);
					if (files == null) {
						success = false;
					} else {
						SimpleDateFormat format = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
						String dateText = format.format(new Date());
						fileCount = files.size();
						if (fileCount > 0) {
							float step = 90.0F / fileCount;
							int index = 1;
							for (ContentValues values : files) {
								publishProgress(new Integer[]{(int) (index * step) + 10});
								String resourceId = values.getAsString("resid");
								String title = values.getAsString("title");
								String downloadUrl = values.getAsString("dload");
								// Rows are numbered from 1 in listing order.
								ListItem item = new ListItem(index, title);
								String extension = AppUtils.getFileExtension(title);
								// Titles without an extension take one from JPEG or PNG MIME
								// types, so the file name gets a suffix.
								if (extension.equals("")) {
									String mimeType = values.getAsString("mime");
									if (mimeType.equals("image/jpeg")) {
										extension = "jpg";
									} else if (mimeType.equals("image/png")) {
										extension = "png";
									}
								}
								String suffix = "." + extension;
								// The image reference is the Drive prefix, the resource id and the
								// suffix; the local cache file name is derived from it.
								String fileName = AppContextProvider.getAppContext().getResources()
										.getString(R.string.google_driveid_prefix) + resourceId + suffix;
								item.setCategory(fileName);
								item.setDownloadUrl(downloadUrl);
								item.setCreated(dateText);
								String modified = values.getAsString("mod");
								File cachedFile = new File(AppUtils.getFilesFolder(AppContextProvider.getAppContext()), DialogUtils.driveFileName(fileName));
								// Example: a cloud time of 10000 against a cached file time of
								// 9000 differs by 1000 ms, inside the allowance, so state 3 is
								// stored for the resource.
								long cacheModified = cachedFile.lastModified();
								long cloudModified = Long.valueOf(modified);
								// allow two seconds of clock difference
								if (cachedFile.exists() && (cacheModified <= 0L || cloudModified - cacheModified <= 2000L)) {
									AppPrefs.getInstance().getCache().put(resourceId, new IntStringPair(3, title));
								} else {
									AppPrefs.getInstance().getCache().put(resourceId, new IntStringPair(5, title));
								}
								// Sort modes 6 and 7 order by the cloud modification time.
								switch (sortMode) {
									case 6:
									case 7:
										item.setSortValue(Double.valueOf(modified));
										break;
									default:
										break;
								}
								if (ModuleListFragment.this.appContext != null) {
									try {
										item.setCreatedDisplay(DateFormat.getDateFormat(ModuleListFragment.this.appContext).format(format.parse(item.getCreated())));
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								driveItems.add(item);
								index++;
							}
						}
						success = true;
					}
				} else {
					success = true;
				}
				return success;
			}

			@Override
			protected void finishSync(Boolean success) {
				super.finishSync(success);
				if (success) {
					// ListItem's natural order, reversed for sort modes 2 and 7.
					Collections.sort(driveItems);
					if (sortMode == 2 || sortMode == 7) {
						Collections.reverse(driveItems);
					}
					ModuleListFragment.this.items = driveItems;
					if (ModuleListFragment.this.pagerAdapter != null) {
						ModuleListFragment.this.pagerAdapter.notifyDataSetChanged();
					}
					// With loadMode 5 the load task keeps these rows rather than loading others,
					// and builds the views from them.
					ModuleListFragment.this.loadContent(false);
					ModuleListFragment.this.afterLoad();
					// An empty folder on a linked device brings the possible-sharing-error
					// message.
					if (fileCount == 0 && ModuleListFragment.this.getActivity() != null
							&& !ModuleListFragment.this.getActivity().isFinishing() && !ModuleListFragment.this.isDetached()
							&& AppUtils.isLinkedDevice(ModuleListFragment.this.getActivity())) {
						DialogUtils.showConfirmDialog(AppContextProvider.getAppContext().getString(R.string.mab_possible_drive_share_error),
								ModuleListFragment.this.getActivity(), true, null, false);
					}
				} else {
					ModuleListFragment.this.hideProgress();
					if (ModuleListFragment.this.getActivity() != null && !ModuleListFragment.this.getActivity().isFinishing()
							&& !ModuleListFragment.this.isDetached()) {
						DialogUtils.showConfirmDialog(AppContextProvider.getAppContext().getString(R.string.mab_http_gdrive_dl_error),
								ModuleListFragment.this.getActivity(), true, null, false);
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The host activity tracks the task.
				if (ModuleListFragment.this.getActivity() instanceof MabActivity) {
					((MabActivity) ModuleListFragment.this.getActivity()).trackAsyncTask(this);
				}
				driveItems.clear();
				ModuleListFragment.this.showProgress();
			}
		}.execute(new Void[0]);
	}

	// adds vote and like counts to each item and sorts by the chosen count
	protected void sortByVoteCounts(List<ListItem> list, int sortType) {
		// Each row gets two number fields (id -2 votes, -3 likes) in place of any fields it had,
		// and a sort value of its likes when sortType is 2, else its votes; the list is then
		// sorted in reverse of ListItem's natural order.
		if (getActivity() != null && !getActivity().isFinishing()) {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			for (int index = 0; index < list.size(); index++) {
				int votes = db.countItemWithUser(list.get(index).getId(), -1L, 4);
				int likes = db.countItemWithUser(list.get(index).getId(), -1L, 5);
				ListItem item = list.get(index);
				ArrayList<ConfigField> entries = item.getEntries();
				if (entries.size() > 0) {
					entries.clear();
				}
				item.addEntry(new ConfigField(index, voteFieldId, -2, String.valueOf(votes), Integer.valueOf(6),
						getString(R.string.mab_general_votes), false, 0, false));
				item.addEntry(new ConfigField(index, voteFieldId, -3, String.valueOf(likes), Integer.valueOf(6),
						getString(R.string.mab_general_likes), false, 0, false));
				item.setSortValue(Double.valueOf(sortType == 2 ? (double) likes : votes));
			}
			db.closeDatabase();
			Collections.sort(list, Collections.reverseOrder());
		}
	}

	/**
	 * Counts each row's children and stores the count on it; needs a live activity.
	 */
	protected void loadChildCounts(List<ListItem> list) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			for (int index = 0; index < list.size(); index++) {
				Cursor cursor = db.queryChildItems(Integer.valueOf(list.get(index).getId()), false, false);
				int count = cursor.getCount();
				cursor.close();
				list.get(index).setChildCount(count);
			}
			db.closeDatabase();
		}
	}

	/**
	 * Keeps the page here and in the shared per-module store (pager slot) that restoreDisplayState
	 * reads when there is no saved state.
	 */
	void setCurrentPage(int activeModuleIndex) {
		this.activeModuleIndex = activeModuleIndex;
		AppContextProvider.putCachedEntry(new ActivityArgs(moduleId, activeModuleIndex), true);
	}

	/**
	 * The picked page, kept the same way in the store's other slot.
	 */
	void setSpecialPage(int specialPage) {
		this.specialPage = specialPage;
		AppContextProvider.putCachedEntry(new ActivityArgs(moduleId, specialPage), false);
	}

	/**
	 * The bar shows the user's vote while voting is on.
	 */
	private void showYourVote() {
		if (yourVoteLayout != null) {
			if (votingEnabled) {
				yourVoteLayout.setVisibility(View.VISIBLE);
				yourVoteText.setText(getString(R.string.mab_general_you_voted_for) + " " + getYourVoteText());
			} else {
				yourVoteLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The signed-in user's first vote row: its title and the name from the details JSON in its
	 * contact column, joined by " - "; without a vote row, the no-vote text.
	 */
	String getYourVoteText() {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		Cursor cursor;
		if (AppContextProvider.getInstance().getVersionCode() == 1) {
			cursor = db.queryGrandchildItems(itemId, -1L, AppContextProvider.getInstance().getCurrentUser().getRemoteId(), 4);
		} else {
			cursor = db.queryLinkedItems(-1L, AppContextProvider.getInstance().getCurrentUser().getRemoteId(), 4);
		}
		long voteId;
		String voteText;
		if (cursor.moveToFirst()) {
			voteId = cursor.getLong(cursor.getColumnIndex("_id"));
			String contact = cursor.getString(cursor.getColumnIndex("mmi_contact"));
			String name = "";
			try {
				ItemDetails record = ItemDetails.fromJson(new JSONObject(contact));
				name = record == null ? "" : record.name;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			voteText = cursor.getString(cursor.getColumnIndex("mmi_title")) + " - " + name;
		} else {
			voteText = "";
			voteId = 0L;
		}
		cursor.close();
		db.closeDatabase();
		return voteId <= 0L ? getString(R.string.mab_general_no_vote) : voteText;
	}

	protected boolean isVoteTotalsOnly() {
		return voteTotalsOnly;
	}

	/**
	 * Hands this list's rows to the app as audio tracks, stores the starting position under module
	 * id -1, and opens the zombie module activity with this theme and the subclass's request code.
	 */
	void openZombieModule(int position) {
		AppContextProvider.getInstance().setAudioTracks(items);
		AppContextProvider.putCachedEntry(new ActivityArgs(-1L, position), true);
		Intent intent = new Intent(getActivity(), MabActivityZombieModule.class);
		intent.putExtra("EX_LT_THM_OVRIDE", themeIndex);
		intent.putExtra("EX_NSMODTYPE", getRequestCode());
		startActivity(intent);
	}

	/**
	 * Refresh is allowed except in viewMode 4 and paged lists.
	 */
	@Override
	boolean allowsRefresh() {
		return !(viewMode == 4 || isPaged());
	}

	boolean usesSpinner() {
		return useSpinner;
	}

	/**
	 * Larger of the view's height and width, or 500 when there is no view or it has no size yet.
	 * Example: 1080 by 1920 gives 1920.
	 */
	int getDefaultTransition2() {
		View view = getView();
		int height = 0;
		int width;
		if (view != null) {
			height = view.getHeight();
			width = view.getWidth();
		} else {
			width = 0;
		}
		if (height + width > 0) {
			return Math.max(height, width);
		}
		return 500;
	}

	/**
	 * Buffering messages drive the bar. While audio is allowed, the first report for a row of this
	 * list starts a download of that row's file into the cache; audioAsyncPending stops repeats
	 * until buffering reaches 100 or goes negative, which hides the bar.
	 */
	private void onBufferingProgress(int percent) {
		if (syncEnabled && canPlayAudio() || playerVisible) {
			if (!audioAsyncPending && items != null && items.size() > 0) {
				AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
				if (player != null) {
					int index = indexOfUri(player.getCurrentUri());
					if (index >= 0 && index < items.size()) {
						audioAsyncPending = true;
						String audioFile = items.get(index).getReference();
						String cacheName = DialogUtils.driveBaseName(audioFile);
						new FileDownloadTask(null, 1, getActivity(), null, null, cacheName, itemId, false, AppUtils.getFileExtension(audioFile), false)
								.execute(new Void[0]);
					}
				}
			}
			if (bufferingBar != null) {
				if (percent >= 0 && percent < 100) {
					bufferingBar.setVisibility(View.VISIBLE);
					// Animated progress is available from API 24.
					if (Build.VERSION.SDK_INT >= 24) {
						bufferingBar.setProgress(percent, true);
					} else {
						bufferingBar.setProgress(percent);
					}
				} else {
					audioAsyncPending = false;
					bufferingBar.setVisibility(View.INVISIBLE);
					bufferingBar.setProgress(0);
				}
			}
		}
	}

	/**
	 * Dropping the handler lets connectAudioPlayerHandler build a new one after a pause.
	 */
	void releasePlayerHandler() {
		if (playerHandler != null) {
			playerHandler.removeCallbacks(null);
			playerHandler = null;
		}
	}

	/**
	 * One handler per fragment, reused until released. Messages carry a type under AMFT: 1 a toast
	 * text, 2 position and duration in seconds for the seek bar and time texts, 3 a duration, 5 a
	 * state change with the track URI, 6 the buffering percent.
	 */
	void createPlayerHandler() {
		if (playerHandler == null) {
			playerHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					Bundle data = message.getData();
					if (data != null) {
						switch (data.getInt("AMFT")) {
							case 1:
								DialogUtils.showShortToast(getActivity(), data.getString("AMFS"));
								break;
							case 2:
								if (seekBar != null && playerTimeText != null) {
									long position = data.getLong("AMFP");
									long duration = data.getLong("AMFD");
									String elapsed = DateUtils.formatElapsedTime(position);
									// The maximum changes only when both numbers are known, so an
									// early zero does not collapse the bar.
									if (position > 0L && duration > 0L) {
										if (playerDurationText != null) {
											playerDurationText.setText(DateUtils.formatElapsedTime(duration));
										}
										seekBar.setMax((int) duration);
									}
									seekBar.setVisibility(View.VISIBLE);
									if (!seekDragging) {
										seekBar.setProgress((int) position);
									}
									playerTimeText.setText(elapsed);
								}
								break;
							case 3:
								data.getLong("AMFD");
								break;
							case 5: {
								data.getBoolean("AMFPS", false);
								Uri uri = Uri.parse(data.getString("AMFU"));
								Log.d("AUDIOX", toString() + ": Received plyr state for pos(" + indexOfUri(uri) + ") " + uri);
								// The reported track's row is selected and scrolled to; the -1 of
								// foreign audio is ignored by scrollToPosition.
								scrollToPosition(indexOfUri(uri));
								onPlayerStateChanged();
								break;
							}
							case 6: {
								int percent = data.getInt("AMBP", 0);
								onBufferingProgress(percent);
								break;
							}
							default:
								break;
						}
					}
				}
			};
		}
	}

	void setAudioPlayerHandler() {
		Log.d("AUDIOX", playerHandler.toString() + ": setAudioPlayerHandler() setting");
		// Only called from connectAudioPlayerHandler(), which first makes sure the handler exists and the player is set.
		AppContextProvider.getInstance().getAudioPlayer().setProgressHandler(playerHandler);
	}

	/**
	 * Makes sure the handler exists, then points the player's progress messages at it when a
	 * player exists.
	 */
	void connectAudioPlayerHandler() {
		createPlayerHandler();
		if (AppContextProvider.getInstance().getAudioPlayer() != null) {
			setAudioPlayerHandler();
		}
	}

	/**
	 * The colour from property 268 becomes the player bar's background.
	 */
	void setSecondaryText(String color) {
		if (playerBgLayout != null) {
			AppUtils.applyBackground(playerBgLayout, miniAppId, color, themeIndex);
		}
	}

	/**
	 * Opens the screen of the row with this id, with the media-list flag and nickId worked out as
	 * openItemScreen does.
	 */
	public void playItemById(long id) {
		if (!lockedFlag) {
			int position = -1;
			for (ListItem entry : items) {
				position++;
				if (entry.getId() == id) {
					break;
				}
			}
			if (position > -1 && position < items.size()) {
				ItemRef ref = getItemRef(position);
				launchItemScreen(ref != null && ref.nickId != -1L ? ref.nickId : -3L, ref == null ? true : ref.mediaList, id);
			}
		}
	}

	/**
	 * The full-size player counts as open while its layout is visible.
	 */
	boolean isHomeRow() {
		return fullSizeLayout != null && fullSizeLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Builds the playlist menu for users passing level 1, outside zombie modules. On the playlist
	 * list: delete (-4) and rename (-5); inside a playlist: remove (-3); elsewhere: new playlist
	 * (-2) and the user's playlists, each with its child count and its list item id as menu id.
	 * The group id is the module id so onContextItemSelected recognises its own entries.
	 */
	@Override
	void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getContext() != null && !isZombieModule() && MabUser.isAllowedTransition(userId, 1)) {
			if (isSelectable() && !groupsByDetails()) {
				menu.setHeaderTitle(getString(R.string.mab_general_playlist));
				if (collectionSelected) {
					menu.add((int) moduleId, -3, 1, getString(R.string.mab_playlist_remove_from));
				} else {
					menu.add((int) moduleId, -4, 1, getString(R.string.general_delete));
					menu.add((int) moduleId, -5, 1, getString(R.string.mab_playlist_rename));
				}
			} else {
				menu.setHeaderTitle(getString(R.string.mab_playlist_add));
				menu.add((int) moduleId, -2, 1, getString(R.string.mab_playlist_new));
				ListDatabase db = new ListDatabase(getActivity());
				AppUtils.openDatabase(db, null, null);
				Cursor cursor = db.getListItemsByUser(AppContextProvider.getInstance().getCurrentUser().getRemoteId());
				cursor.moveToFirst();
				int order = 0;
				while (!cursor.isAfterLast()) {
					order++;
					menu.add((int) moduleId, cursor.getInt(cursor.getColumnIndex("_mmiid")), order,
							cursor.getString(cursor.getColumnIndex("mmi_title")) + " ("
									+ cursor.getInt(cursor.getColumnIndex("num_children")) + ")");
					cursor.moveToNext();
				}
				cursor.close();
				db.closeDatabase();
			}
			MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onContextItemSelected(item);
					return true;
				}
			};
			int size = menu.size();
			for (int index = 0; index < size; index++) {
				menu.getItem(index).setOnMenuItemClickListener(listener);
			}
		}
	}

	/**
	 * Acts on contextItem by menu id: -2 makes a playlist named after the row and adds the row; -5
	 * and -4 open the rename and delete dialogs, answered through onNameIdSelected and
	 * onIdSelected; -3 removes the row from the open playlist; -1 deletes the user's playlists;
	 * any other id adds the row to that playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only menus built by this module, grouped by moduleId, are handled here.
		if (item.getGroupId() == moduleId) {
			if (contextItem != null) {
				int itemId = item.getItemId();
				ListDatabase db = new ListDatabase(getActivity());
				AppUtils.openDatabase(db, null, null);
				if (itemId == -2) {
					db.addListItemConnection(db.insertListItem(miniAppId, AppContextProvider.getInstance().getCurrentUser().getRemoteId(), contextItem.getTitle()), contextItem.getId());
					refreshItems(getActivity(), this);
				} else if (itemId == -5) {
					RenamePlaylistDialog dialog = new RenamePlaylistDialog();
					dialog.setShowsDialog(true);
					Bundle args = new Bundle();
					args.putLong("IID", contextItem.getId());
					args.putString("IT", contextItem.getTitle());
					args.putInt("NUM", contextItem.getChildCount());
					dialog.setArguments(args);
					dialog.show(getActivity().getSupportFragmentManager(), "RPL");
				} else if (itemId == -4) {
					PlaylistDeleteDialog dialog = new PlaylistDeleteDialog();
					dialog.setShowsDialog(true);
					Bundle args = new Bundle();
					args.putLong("IID", contextItem.getId());
					args.putString("IT", contextItem.getTitle());
					dialog.setArguments(args);
					dialog.show(getActivity().getSupportFragmentManager(), "DPL");
				} else if (itemId == -3) {
					db.deleteConnection(playlistItemId, contextItem.getId());
					refreshList();
				} else if (itemId == -1) {
					db.deleteListItemsForUser(AppContextProvider.getInstance().getCurrentUser().getRemoteId());
				} else {
					db.addListItemConnection(itemId, contextItem.getId());
					refreshItems(getActivity(), this);
				}
				db.closeDatabase();
				contextItem = null;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Remembers the row, then opens the menu of whichever list is in use.
	 */
	void showContextMenu(View view, ListItem item) {
		this.contextItem = item;
		if (isCollectionSelected() && dragListView != null) {
			dragListView.showContextMenu();
		} else if (listView != null) {
			listView.showContextMenu();
		}
	}

	/**
	 * Registers the list in use for context menus; content type 5 registers none.
	 */
	void showContextMenuForCurrent() {
		if (contentType != 5) {
			if (isCollectionSelected()) {
				registerForContextMenu((View) dragListView);
			} else {
				registerForContextMenu((View) listView);
			}
		}
	}

	/**
	 * -1 means no module was picked through property 274.
	 */
	boolean hasSelectedModule() {
		return selectedModuleId != -1;
	}

	@Override
	void loadProperties(ListDatabase db) {
		// A module with no order of its own (property 172, 178 or 210) has the order that its
		// properties dialog ticks for it (Manual, the first option of 172 and of 178), unless its
		// type keeps its items in their sequence (a slideshow's slides).
		if (sortModeOverride == 0 && getSortMode() != 5) {
			setSortModeOverride(ListEngineConfig.getOptionValue(172, db.getPropertyInteger(moduleId, Integer.valueOf(categoryId), 172, 0)));
		}
		// A selected module's own load mode (its property 98) replaces this module's.
		if (hasSelectedModule()) {
			int folderId = db.getModuleType((long) selectedModuleId);
			loadMode = ListEngineConfig.getOptionValue(98, db.getPropertyInteger(selectedModuleId, Integer.valueOf(folderId), 98, 0));
		}
	}

	/**
	 * For each module of types 115 and 36 with an image in property 273, collects the audio files
	 * of its list's children, so artwork can be found for audio playing from those modules.
	 */
	private void loadScreenEntries(ListDatabase db, ArrayList<ScreenEntry> entries) {
		Cursor cursor = db.queryModulesByTypes(new int[]{115, 36});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long moduleId = cursor.getLong(cursor.getColumnIndex("_id"));
			String imageFile = db.getPropertyText(moduleId, Integer.valueOf(115), 273, 0);
			if (imageFile != null && !imageFile.equals("")) {
				ArrayList<String> audioFiles = new ArrayList<>();
				Cursor audioCursor = db.queryChildItems(Integer.valueOf(db.getModuleListItemId(moduleId)), false, false);
				audioCursor.moveToFirst();
				while (!audioCursor.isAfterLast()) {
					audioFiles.add(audioCursor.getString(audioCursor.getColumnIndex("mmi_media_audio_file")));
					audioCursor.moveToNext();
				}
				audioCursor.close();
				entries.add(new ScreenEntry(imageFile, audioFiles));
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	// image for the playing audio, taken from the play queue or from the screen entries
	String getFirstAvailableTitle() {
		// The queue is searched first, and a matching track without an image lets the search go
		// on; the screen entries come next and the first image found there is returned. Null with
		// no player or no match.
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		String imageFile = null;
		if (player != null) {
			if (AppContextProvider.getInstance().getBillingItems() != null) {
				for (PositionedItem queued : AppContextProvider.getInstance().getBillingItems()) {
					ListItem item = queued.getItem();
					if (item != null) {
						String audioFile = item.getReference();
						if (audioFile != null && !audioFile.equals("") && BaseFragment.referenceMatchesUri(audioFile, player.getCurrentUri())) {
							imageFile = item.getCategory();
							if (imageFile != null && !imageFile.equals("")) {
								break;
							}
						}
					}
				}
			}
			if ((imageFile == null || imageFile.equals("")) && screenEntries != null) {
				for (ScreenEntry entry : screenEntries) {
					for (String audioFile : entry.audioFiles) {
						if (audioFile != null && !audioFile.equals("") && BaseFragment.referenceMatchesUri(audioFile, player.getCurrentUri())) {
							imageFile = entry.getImageFile();
							break;
						}
					}
					if (imageFile != null && !imageFile.equals("")) {
						return imageFile;
					}
				}
			}
		}
		return imageFile;
	}

	/**
	 * Property 9 values other than 1 and 2 give 0, which no load branch handles, so no rows are
	 * loaded.
	 */
	private int toLoadMode(int setting) {
		switch (setting) {
			case 1:
				return 1;
			case 2:
				return 2;
			default:
				return 0;
		}
	}

	@Override
	public void onEmptyHook() {
	}

	/**
	 * Row or page layout: null asks for the list adapter's row, a position for a pager page; 0 for
	 * a page makes the pager ask createPageView.
	 */
	abstract int resolveLayoutId(Integer position);

	@Deprecated
	public Fragment createFragment(FragmentManager manager, int position) {
		return null;
	}

	/**
	 * Binds one pager page's view for the row at position; refreshItem also calls it to redraw a
	 * page.
	 */
	abstract void bindItemView(View view, Context context, int position);

	void onItemOpened(ListItem item, int position) {
	}

	boolean isExpandable() {
		return false;
	}

	boolean isSelectable() {
		return false;
	}

	/**
	 * Default sort mode 4, read by getEffectiveSortMode and as load flags.
	 */
	int getSortMode() {
		return 4;
	}

	ListItemActionListener getItemListener() {
		return null;
	}

	boolean canPlayAudio() {
		return false;
	}

	public boolean hasAudioPlayback() {
		return false;
	}

	boolean isVotingOpen() {
		return false;
	}

	public abstract int getViewMode();

	public boolean isDividerShown() {
		return false;
	}

	public abstract int getCurrentContentType();

	/**
	 * 0 means no grouping; 1 groups by code and alias, 2 by name (see getGroupKey).
	 */
	int getGroupingMode() {
		return 0;
	}

	boolean hasPresetItems() {
		return false;
	}

	@Override
	public void onDataChanged() {
	}

	boolean hasPreview() {
		return false;
	}

	int getTypeCode() {
		return -99999;
	}

	abstract boolean hasSearch();

	void refreshDescription() {
	}

	boolean isSticky() {
		return false;
	}

	boolean as_() {
		return false;
	}

	@Override
	public boolean usesBackButton() {
		return true;
	}

	@Override
	public boolean showsActionBar() {
		return true;
	}

	@Override
	public boolean isScrollable() {
		return false;
	}

	boolean hasHeader() {
		return false;
	}

	void populateItems(List<ListItem> list) {
	}

	/**
	 * Paged lists open the picked row at once and remember it as a pager page is remembered.
	 */
	boolean isPaged() {
		return false;
	}

	/**
	 * Default columns: 3 in portrait, 5 in landscape.
	 */
	int getPortraitColumns() {
		return 3;
	}

	int getLandscapeColumns() {
		return 5;
	}

	/**
	 * Default edit role 1; see hasEditRights.
	 */
	int getEditRole() {
		return 1;
	}

	int getReorderAccess() {
		return 0;
	}

	/**
	 * The default 0 maps to level 5 in canView.
	 */
	int getMinLevel() {
		return 0;
	}

	boolean hasNotes() {
		return true;
	}

	boolean hasTitle() {
		return false;
	}

	boolean hasFooter() {
		return true;
	}

	boolean usesGridLayout() {
		return false;
	}

	void onListPaused() {
	}

	void onListResumed() {
	}

	boolean showPlayButton() {
		return false;
	}

	boolean hasAudioControls() {
		return false;
	}

	boolean isLongPressEnabled() {
		return false;
	}

	int bU() {
		return 1;
	}

	/**
	 * 1 builds a ScreenPagerAdapter, or a spinner in paged spinner lists; 2 builds a
	 * ScreenPagerAdapter and makes resetPager drop the pager on reload.
	 */
	int getPagerMode() {
		return 1;
	}

	/**
	 * Empty by default, so the Drive branch in openScreenById calls neither host method.
	 */
	String getMimeType() {
		return "";
	}

	boolean hasSelection() {
		return false;
	}

	void addSlideshowItem() {
	}

	int getChildConnectionType() {
		return 1;
	}

	int getItemConnectionType() {
		return 1;
	}

	/** A playlist was renamed (RenamePlaylistDialog saved its name): the list shows it. */
	@Override
	public void onNameIdSelected(String name, long id) {
		refreshList();
	}

	/** A playlist's deletion was confirmed (PlaylistDeleteDialog): it is deleted with its connections. */
	@Override
	public void onIdSelected(long id) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		db.deleteListItem2(id);
		db.closeDatabase();
		refreshList();
	}

	/**
	 * True folds rows by their details; false makes a selectable list a list of playlists with
	 * their own ordering.
	 */
	boolean groupsByDetails() {
		return true;
	}

	boolean usesLargeImages() {
		return false;
	}

	void onLoadState() {
	}

	/**
	 * Whether viewMode 5 pulls the current page back into range after a load.
	 */
	boolean clampsCurrentPage() {
		return true;
	}

	void onPagesLoaded() {
	}

	public boolean hasAdBanner() {
		return false;
	}

	public boolean br() {
		return true;
	}

	public MediaListener getMediaListener() {
		return null;
	}

	public int getPageItemCount() {
		return 0;
	}

	boolean isActionable() {
		return false;
	}

	boolean placesModulesInFreeSlots() {
		return false;
	}

	/**
	 * Default true: the floating add button is used and the toolbar add button hidden.
	 */
	@Override
	public boolean hasFloatingAddButton() {
		return true;
	}

	boolean showContextMenu() {
		return false;
	}

	int getRequestCode() {
		return -1;
	}

	void onPlayerStateChanged() {
	}

	/**
	 * Owners are named when the app has more than one user (commentFlags holds the user count).
	 */
	boolean showsOwners(int flags) {
		return flags > 1;
	}

	public String getPageItemTitle(int position) {
		return "";
	}

	public void openPageItem(int position) {
	}

	public View createPageView(int position) {
		return null;
	}

	public Fragment createFragment(int position) {
		return null;
	}

	public void onPageItemSelected(int position) {
	}

	void restoreState(Bundle savedInstanceState) {
	}

	void onVisibilityChanged(boolean destroying) {
	}

	/** A page of the pager was destroyed; offscreen when it only left the screen. */
	void onPageStateChanged(int position, boolean offscreen, Object container) {
	}

	/** The layout of the module: the one of getAggregateHeight(), else the plain list layout. */
	@Override
	int getLayoutId() {
		int layoutId = getAggregateHeight();
		return layoutId != 0 ? layoutId : R.layout.mab_module_aggregator_float_menu_h;
	}

	/** The module layout of a kind of list (wrapped or with the audio player), 0 for the plain one. */
	int getAggregateHeight() {
		return 0;
	}

	/** The icon path that the app was opened with. */
	String getResponsePath() {
		return getActivity().getIntent().getStringExtra("EX_ICRESPTH");
	}

	/** The name of the app that the host shows. */
	String getActivityTag() {
		if (getActivity() instanceof MabActivity) {
			return ((MabActivity) getActivity()).maName;
		}
		return getActivity().getIntent().getStringExtra("EX_MANAME");
	}

	int getStartScreenId() {
		return getActivity().getIntent().getIntExtra("STARTSCREENID", -1);
	}

	Bundle getInheritedProperties() {
		return inheritedProperties;
	}

	/**
	 * Hands a track (and, in playlist mode, the list it plays from) to the app's audio player and
	 * returns the URI to play it from.
	 */
	String prepareAudioTrack(String reference, boolean asFilePath, String artistName, String trackTitle, String artworkUrl,
			boolean playlistMode, List<ListItem> playlist, boolean shuffle) {
		// Resolves the reference to a playable path; the shared player is set up only when the
		// path is not empty, with null texts passed as empty strings. The path is returned either
		// way.
		String uri = resolveTrackPath(reference, asFilePath);
		if (!uri.equals("")) {
			AppContextProvider.getInstance().startPlayback(getActivity() == null ? null : getActivityTag(), null, moduleId,
					trackTitle == null ? "" : trackTitle, artistName == null ? "" : artistName,
					artworkUrl == null ? "" : artworkUrl, playlistMode, playlist, shuffle);
		}
		return uri;
	}

	/**
	 * Plays on the music stream; needs both a player and an attached activity.
	 */
	void startAudioTrack(String uri, boolean loop) {
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		if (player != null && getActivity() != null) {
			player.playUri(getActivity(), Uri.parse(uri), loop, AudioManager.STREAM_MUSIC);
		}
	}

	/** Shows or hides the audio player bar of the module. */
	void setPlayerBarVisible(boolean visible) {
		// Same effect as property 267.
		playerVisible = visible;
		if (visible) {
			bindPlayerViews();
		} else if (globalPlayerLayout != null) {
			globalPlayerLayout.setVisibility(View.GONE);
		}
	}

	/** Scrolls the list to the item that the player plays. */
	void scrollToPlaying() {
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		if (player != null) {
			scrollToPosition(indexOfUri(player.getCurrentUri()));
		}
	}

	/** The actions that the host offers for the module may have changed. */
	void refreshMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	void showCollectionTitle(String title) {
		// Only a text collection bar can show the title.
		if (collectionBar instanceof TextView) {
			((TextView) collectionBar).setText(title);
		}
	}

	/** Shows the title of the current page where no tab shows it. */
	void showPageTitle(String title) {
		// Outside a dialog there is nowhere to show it, so nothing happens.
		if (getShowsDialog() && getDialog() != null) {
			getDialog().setTitle(title);
		}
	}

	/** Charts the votes and/or likes that sortByVoteCounts(List, int) counted for the items. */
	void showVotesChart(String title, int fieldId, List<ListItem> list, long listItemId, boolean votes, boolean likes, boolean bar) {
		if (getActivity() == null || list == null || list.isEmpty()) {
			return;
		}
		// ChartBuilder reads the fields it charts from the session's chart items, as SelectGraphSpecs and
		// PollModule set them: sortByVoteCounts(List, int) counts the votes under field -2 and the likes under -3.
		ListItem voteField = chartField(R.string.mab_general_votes, -2);
		// Votes lead unless only likes are charted; likes follow as the second series when both
		// are.
		ListItem likeField = chartField(R.string.mab_general_likes, -3);
		ListSession session = ListSession.getInstance();
		session.setCurrentItem(null);
		session.setSelectedItem(votes ? voteField : likeField);
		session.setNextItem(votes && likes ? likeField : null);
		session.setDraftItem(null);
		session.setPendingItem(null);
		session.setLastItem(null);
		session.setDefaultItem(votes ? voteField : likeField);
		ChartBuilder chart = new ChartBuilder(getActivity(), list);
		chart.setGraphType(getString(bar ? R.string.graph_type_bar : R.string.graph_type_pie_number));
		chart.setOwnerId(miniAppId);
		chart.setThemeOverride(themeIndex);
		chart.showChart(title);
	}

	/** A number field (type 6) of the votes chart, with its caption. */
	private ListItem chartField(int caption, long fieldId) {
		ListItem field = new ListItem();
		field.setTitle(getString(caption));
		field.setPosition(Integer.valueOf(6));
		field.setUpdatedAt(fieldId);
		return field;
	}

	/** Asks for the title of a new page screen of the module; onDialogResult adds it. */
	void createNewScreen() {
		// The dialog answers through onDialogResult with NEW_SCREEN_REQUEST.
		if (getActivity() != null) {
			NewAggregatedScreenDialog dialog = new NewAggregatedScreenDialog(getNewScreenTitle(), "", this,
					NEW_SCREEN_REQUEST, moduleId, true);
			dialog.show(getActivity().getSupportFragmentManager(), "NEW_AGG_SCREEN");
		}
	}

	/** The title of the dialog that adds a page screen. */
	String getNewScreenTitle() {
		return getString(R.string.mab_new_screen_name_dialog_title);
	}

	@Override
	void onDialogResult(String tag, int requestId, long targetId) {
		super.onDialogResult(tag, requestId, targetId);
		// The new screen dialog hands back its title as the tag and the chosen existing screen, or -1.
		if (requestId == NEW_SCREEN_REQUEST && getActivity() != null) {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			// An existing screen id is reused and -1 creates a screen named after the tag; an
			// insert that returns -1 places nothing.
			long newScreenId = targetId != -1 ? targetId
					: db.insertScreen(miniAppId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, tag, true);
			if (newScreenId != -1) {
				db.placeModule(Integer.valueOf((int) newScreenId), moduleType, -1, moduleId, miniAppId, false);
			}
			db.closeDatabase();
			refreshList();
			// A new page screen opens in the layout picker, as the app's new screen dialog opens one,
			// so that the page gets the layout it shows.
			if (targetId == -1 && newScreenId != -1) {
				AppUtils.launchScreen(getActivity(), getResponsePath(), getActivityTag(), miniAppId, getStartScreenId(), (int) newScreenId,
						ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, 0, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, false,
						getActivity().getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1L, false, false, false, false);
			}
		} else if (requestId == DELETE_ITEM_REQUEST) {
			deleteCurrentSlide();
		}
	}

	/** The list layout that the audio list prefers when it has no playlist (property 242). */
	boolean prefersListMode() {
		return layoutOption;
	}

	boolean allowsOwnerEdit() {
		return ownerEditEnabled;
	}

	boolean isAudioOff() {
		return !syncEnabled;
	}

	/**
	 * Large and extra-large screens count as tablets.
	 */
	boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The view mode of a list shown as rows: pages when a spinner picks them, else rows. */
	int getDisplayMode() {
		return usesSpinner() ? 4 : 2;
	}

	/** The view mode of a list shown as a grid: pages when a spinner picks them, else the grid. */
	int getDefaultViewMode() {
		return usesSpinner() ? 4 : 1;
	}

	//
	// Hooks of the kinds of list
	//
	/** The screens of the module are the pages of its users. */
	public boolean usesDriveLayout() {
		return false;
	}

	/** The list rows take the full width and show no header. */
	public boolean isFullWidth() {
		return false;
	}

	/** Opening an item shows the player bar first. */
	boolean showsPlayerOnOpen() {
		return false;
	}

	/** The list rows can be dragged to reorder them. */
	boolean isSwipeable() {
		return true;
	}

	/** The add and reorder buttons sit in the item bar rather than on the toolbar. */
	boolean usesItemBar() {
		return false;
	}

	/** The menu has actions of its own beyond adding and reordering. */
	boolean hasMenuActions() {
		return false;
	}

	/** The pages of a tabbed pager have actions of their own. */
	boolean hasPageActions() {
		return false;
	}

	boolean isGridMode() {
		return false;
	}

	boolean isCompact() {
		return false;
	}

	boolean isListModeOnly() {
		return false;
	}

	boolean showsHeader() {
		return false;
	}

	boolean isAnimated() {
		return false;
	}

	int getSpanSize() {
		return 1;
	}

	int getMaxImageSize() {
		return 0;
	}

	//
	// Items and audio of a module that shows one item at a time (the slideshow)
	//
	/** Adds an item to the module's list: its text is asked for, onTextEntered saves it. */
	void addItem() {
		// The dialog starts with empty text.
		askItemText("", ADD_ITEM_REQUEST);
	}

	/** Asks for the text of the item edited (editedPosition()), which onTextEntered saves; withMedia is not read. */
	void editItem(boolean withMedia) {
		// Positions outside the list ask nothing.
		int position = editedPosition();
		if (position >= 0 && position < items.size()) {
			askItemText(items.get(position).getTitle(), EDIT_ITEM_REQUEST);
		}
	}

	/** The row being edited or, in a module that shows one item at a time, the item shown: the pager's page, the slideshow's slide. */
	private int editedPosition() {
		// Example: viewMode 3 with the pager on page 2 edits item 2; viewMode 5 edits
		// activeModuleIndex; lists edit the last opened row.
		return (viewMode == 3 || viewMode == 4) && pager != null ? pager.getCurrentItem() : viewMode == 5 ? activeModuleIndex : editingPosition;
	}

	/**
	 * The request code travels as the property type, which onTextEntered receives as targetType to
	 * tell editing from adding.
	 */
	private void askItemText(String text, int request) {
		FormattedTextDialog dialog = new FormattedTextDialog();
		Bundle args = new Bundle();
		args.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, text);
		args.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, request);
		args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
		args.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, 0);
		dialog.setArguments(args);
		dialog.show(getActivity().getSupportFragmentManager(), "ITEM_TEXT");
	}

	/** The text of a new item, or of the current one edited, saved under the module's list item. */
	@Override
	public void onTextEntered(String text, int targetType, boolean dismissOverridden) {
		// The item's text is its title, as plain text (its notes stay the row's second line and a
		// slide's text); it must hold more than blanks, non-breaking spaces included.
		String title = Html.fromHtml(text).toString().replace('\u00a0', ' ').trim();
		// Example: "<b>Milk</b>&nbsp;" becomes "Milk"; text of only spaces and non-breaking spaces
		// becomes empty and saves nothing.
		if (title.length() == 0 || getActivity() == null) {
			return;
		}
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		// Edits rename the item that editedPosition() points at when the text arrives.
		if (targetType == EDIT_ITEM_REQUEST) {
			db.setListItemTitle(Integer.valueOf(items.get(editedPosition()).getId()), title);
		} else {
			// New items go under the module's list item.
			long newId = db.insertItem(getActivity(), title, 0, "", null, null, null, null, Integer.valueOf((int) itemId), "", 1);
			// an item saved in a list opened for a day is a to-do due that day
			if (getPlaylistDate() != null) {
				db.setItemTodo(newId, true);
				db.setTodoDueDate(Integer.valueOf((int) newId), dateFormat.format(new Date(getPlaylistDate().longValue())));
			}
		}
		db.closeDatabase();
		refreshList();
	}

	/** Asks before the current item is deleted; deleteCurrentSlide() deletes it. */
	void deleteItem() {
		// The confirmation answers through onDialogResult with DELETE_ITEM_REQUEST.
		if (getActivity() != null) {
			ConfirmDialogBase dialog = new ConfirmDialogBase(getString(R.string.mab_delete_item_dialog_title),
					getString(R.string.mab_general_are_you_sure), this, DELETE_ITEM_REQUEST, moduleId, true);
			dialog.show(getActivity().getSupportFragmentManager(), "DEL_ITEM");
		}
	}

	/** Deletes the item that the module shows. */
	public void deleteCurrentSlide() {
		// Acts on a valid editingPosition alone, then forgets it and reloads.
		if (editingPosition >= 0 && editingPosition < items.size() && getActivity() != null) {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			db.deleteListItem(items.get(editingPosition).getId());
			db.closeDatabase();
			editingPosition = -1;
			refreshList();
		}
	}

	/** The list's actions (ListActionsFragment): edit the current item, delete all items or the done ones. */
	void showListActions() {
		// ListActionsFragment reports through a LoadListener: onLoaded edits the current item,
		// onLoadStarted deletes every item and onLoadFailed the done ones.
		ListActionsFragment actions = new ListActionsFragment();
		Bundle args = new Bundle();
		args.putString("IT", collectionTitle);
		args.putInt("IP", editingPosition);
		args.putLong("IID", itemId);
		actions.setArguments(args);
		actions.setListener(new LoadListener() {
			@Override
			public void onLoaded(int position, long id) {
				editItem(false);
			}

			@Override
			public void onLoadStarted() {
				deleteItems(false);
			}

			@Override
			public void onLoadFailed() {
				deleteItems(true);
			}
		});
		actions.show(getActivity().getSupportFragmentManager(), "LIST_ACTIONS");
	}

	/** Deletes the list's items, or only those done. */
	void deleteItems(boolean doneOnly) {
		// With doneOnly, rows that are not completed are kept.
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		for (ListItem item : items) {
			if (!doneOnly || item.isCompleted()) {
				db.deleteListItem(item.getId());
			}
		}
		db.closeDatabase();
		editingPosition = -1;
		refreshList();
	}

	/** Lets the user put the items in order. */
	void reorderItems() {
		// The ordering dialog reads the rows through a HierarchyListFragment source given this
		// list.
		HierarchyListFragment source = new HierarchyListFragment();
		source.itemList = items;
		ItemOrderingDialog dialog = new ItemOrderingDialog(itemId, collectionTitle);
		dialog.setSource(source);
		dialog.show(getActivity().getSupportFragmentManager(), "ITEM_ORDERING");
	}

	/** The audio path as the app's other player plays it, without handing the track to the audio player. */
	String prepareAudio(String path, boolean asFilePath) {
		return resolveTrackPath(path, asFilePath);
	}

	void stopAudio() {
		AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
		if (player != null) {
			player.stop();
		}
	}

	/** The module plays or stops; the screen stays on while it plays. */
	void setPlayingState(boolean playing) {
		// Keeps the screen on while playing; nothing happens without a view.
		if (getView() != null) {
			getView().setKeepScreenOn(playing);
		}
	}

	/** A swipe moves to the next or previous item. */
	boolean allowsSwipe() {
		return true;
	}

	/** The current item has no text to show. */
	boolean hasNoText() {
		return false;
	}

	/** An event of the module's content (a name, a scroll position and a value). */
	public void onEvent(String eventName, int scrollPosition, long value) {
	}

	public boolean isDarkTheme() {
		return false;
	}

	boolean hasToolbar() {
		return false;
	}

	/**
	 * Loads the screen images off the main thread, then swaps in a copy and redraws the track
	 * image.
	 */
	class PlaylistScreenLoader extends AsyncTask {
		private ArrayList<ScreenEntry> entries = new ArrayList<>();

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoaded((Void) result);
		}

		protected Void loadInBackground(Void... params) {
			if (!isCancelled() && getActivity() != null) {
				ListDatabase db = new ListDatabase(getActivity());
				AppUtils.openDatabase(db, null, null);
				loadScreenEntries(db, entries);
				db.closeDatabase();
			}
			return null;
		}

		protected void onLoaded(Void result) {
			super.onPostExecute(result);
			if (entries != null) {
				screenEntries = new ArrayList<>(entries);
				showTrackImage((String) null);
			}
		}
	}

	/**
	 * An image and the audio files of the module it belongs to.
	 */
	class ScreenEntry {
		String imageFile = null;
		ArrayList<String> audioFiles = new ArrayList<>();

		public String getImageFile() {
			return imageFile;
		}

		public ScreenEntry(String imageFile, ArrayList<String> audioFiles) {
			this.imageFile = imageFile;
			this.audioFiles = audioFiles;
		}
	}

	/**
	 * Collection entry: equal and hashed by exact key, ordered by key ignoring case, so repeats of
	 * a key collapse into one entry and groups sort alphabetically.
	 */
	class SortableEntry implements Comparable<SortableEntry> {
		String key = "";
		String title = "";
		String code = "";
		String image = "";
		Integer count = 0;

		@Override
		public int compareTo(SortableEntry other) {
			return compareEntry(other);
		}

		public SortableEntry(String key, String title, String code, String image, Integer count) {
			this.key = key;
			this.title = title;
			this.code = code;
			this.image = image;
			this.count = count;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object != null && getClass() == object.getClass()) {
				SortableEntry entry = (SortableEntry) object;
				return key.equals(entry.key);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}

		public int compareEntry(SortableEntry other) {
			if (this == other) {
				return 0;
			}
			if (key.compareToIgnoreCase(other.key) < 0) {
				return -1;
			}
			if (key.compareToIgnoreCase(other.key) > 0) {
				return 1;
			}
			return 0;
		}
	}

	// advances the pager one page at a time
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// The timer thread cannot touch views, so the move runs on the UI thread; after the
			// last page it wraps to the first: with 3 pages, index 2 goes to 0.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pager != null && pager.getAdapter() != null) {
							int pageCount = pager.getAdapter().getCount();
							pager.setCurrentItem(activeModuleIndex == pageCount - 1 ? 0 : activeModuleIndex + 1, false);
						}
					}
				});
			}
		}
	}

	/**
	 * Where a collected item came from: mediaList is true for folder and connected items and for
	 * screen rows at module position 0; nickId is the screen row's module id, -1 otherwise.
	 */
	class ItemRef {
		boolean mediaList = false;
		int itemId;
		long nickId;

		public ItemRef(int itemId, boolean mediaList, long nickId) {
			this.itemId = itemId;
			this.mediaList = mediaList;
			this.nickId = nickId;
		}
	}

	/**
	 * View pager adapter of plain views: screens for contentType 4, rows otherwise.
	 */
	class ScreenPagerAdapter extends PagerAdapter {
		Context context;
		LayoutInflater inflater;

		public ScreenPagerAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (contentType == 4) {
				return screens != null ? screens.size() : 0;
			}
			return items != null ? items.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A page asked for after the fragment left its activity is not built.
			if (!ModuleListFragment.this.isAdded()) {
				return null;
			}
			final int itemId = (int) (contentType == 4 ? screens.get(position).getScreenId() : items.get(position).getId());
			View view;
			// A layout id of 0 asks the subclass to build the view itself.
			if (ModuleListFragment.this.resolveLayoutId(Integer.valueOf(position)) == 0) {
				view = ModuleListFragment.this.createPageView(position);
			} else {
				view = inflater.inflate(ModuleListFragment.this.resolveLayoutId(Integer.valueOf(position)), container, false);
			}
			((MabDriveRootSherlockActivity) ModuleListFragment.this.getActivity()).assignViewId(view);
			ModuleListFragment.this.bindItemView(view, context, position);
			container.addView(view);
			// For searchable modules pending child-fragment transactions run now; failures are
			// only printed.
			if (ModuleListFragment.this.hasSearch()) {
				try {
					ModuleListFragment.this.getPagerFragmentManager().executePendingTransactions();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
			// Tapping a page edits it, after recording it as the picked page, when it is editable,
			// in side-by-side pages or in paged lists.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					if (ModuleListFragment.this.canEditCurrentPage() || viewMode == 4
							|| viewMode == 2 && ModuleListFragment.this.isPaged()) {
						ModuleListFragment.this.setSpecialPage(position);
						ModuleListFragment.this.editCurrentPage();
					}
				}
			});
			if (ModuleListFragment.this.isLongPressEnabled()) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View clicked) {
						ModuleListFragment.this.onItemSelected(null, clicked, position, itemId);
						return true;
					}
				});
			}
			// The id tag lets refreshItem find the page with findViewWithTag.
			view.setTag(Integer.valueOf(itemId));
			// Screen entries flagged by isHidden() stay laid out but invisible; the position check keeps
			// item-based pagers from reading past the screens list.
			if (position < screens.size() && screens.get(position).isHidden()) {
				view.setVisibility(View.INVISIBLE);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The subclass hears of the page going away before its view is removed.
			ModuleListFragment.this.onPageStateChanged(position, false, object);
			container.removeView((View) object);
		}

		@Override
		public float getPageWidth(int page) {
			// Side-by-side pages split the width by displayCount: 5 columns give 0.2 each; counts
			// outside 2 to 7 keep full width.
			if (viewMode == 4) {
				float width = 1.0F;
				switch (displayCount) {
					case 2:
						width = 0.5F;
						break;
					case 3:
						width = 0.33334F;
						break;
					case 4:
						width = 0.25F;
						break;
					case 5:
						width = 0.2F;
						break;
					case 6:
						width = 0.16667F;
						break;
					case 7:
						width = 0.14286F;
						break;
					default:
						break;
				}
				return width;
			}
			return super.getPageWidth(page);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Empty titles fall back to the numbered indicator text.
			int size = (contentType == 4 ? screens : items).size();
			String defaultTitle = ModuleListFragment.this.getPageIndicatorText(position);
			if (position > -1 && size > 0) {
				if (contentType == 4) {
					return !screens.get(position).getTitle().equals("") ? screens.get(position).getTitle() : defaultTitle;
				}
				return !items.get(position).getTitle().equals("") ? items.get(position).getTitle() : defaultTitle;
			}
			return defaultTitle;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (object != null) {
				return view == object;
			}
			return false;
		}
	}

	/**
	 * Fragment pager over the rows, built by createFragment(FragmentManager, int) and titled by
	 * each row.
	 */
	@Deprecated
	class ItemFragmentPagerAdapter extends FragmentStatePagerAdapter {
		ModuleListFragment fragment;
		private FragmentManager fragmentManager;

		@Override
		public Fragment getItem(int position) {
			return fragment.createFragment(fragmentManager, position);
		}

		@Override
		public int getCount() {
			return fragment.items.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragment.items.get(position).getTitle();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			super.restoreState(state, loader);
		}

		protected ItemFragmentPagerAdapter() {
			super(null);
		}
	}

	/**
	 * Fragment pager for screen content (contentType 2): one fragment per screen from
	 * createFragment(int), titled by the screen.
	 */
	class ScreenFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public ScreenFragmentPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return ModuleListFragment.this.createFragment(position);
		}

		@Override
		public int getCount() {
			return screens.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return screens.get(position).getTitle();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Loads rows or screens off the main thread, then builds the views in onLoaded. Progress: 0 at
	 * start, 13 to 30 while gathering, 30 to 85 while loadListItems reports, then 85, 90, 95 and
	 * 100.
	 */
	private class ContentLoadTask extends AsyncTask {
		public List<MabScreen> loadedScreens = new ArrayList<>();
		List<ListItem> loadedItems = new ArrayList<>();
		boolean itemsLoaded = false;
		int commentFlags = 0;
		private boolean trackProgress = false;
		// share of the progress bar taken by item loading
		private int progressSpan = 55;
		private ArrayList<ScreenEntry> loadedEntries = new ArrayList<>();
		/**
		 * loadListItems reports a percentage as message 1 with the percent in arg2, mapped into
		 * the 30 to 85 band: 50 gives 55 * 50 / 100 + 30 = 57.
		 */
		private Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 1) {
					int percent = message.arg2;
					ContentLoadTask.this.publishProgress(new Integer[]{progressSpan * percent / 100 + 30});
				}
			}
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoaded((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onProgress((Integer[]) values);
		}

		public ContentLoadTask(boolean trackProgress) {
			this.trackProgress = trackProgress;
		}

		/**
		 * Runs on the background thread; it writes task fields, itemRefs, listFlags and
		 * unfilteredItems, while items and the views are set in onLoaded.
		 */
		protected Void loadInBackground(Integer... params) {
			if (!isCancelled() && getActivity() != null) {
				publishProgress(new Integer[]{13});
				if (getActivity() != null) {
					ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					if (playerVisible) {
						loadScreenEntries(db, loadedEntries);
					}
					listFlags = getSortMode();
					publishProgress(new Integer[]{15});
					if (contentType == 1) {
						if (getActivity() != null) {
							switch (loadMode) {
								case 1:
								// Modes 1 and 2 gather ids from three sources in order: screens of
								// the collected type (filtered by user), the module's folder, and
								// items connected to any related type. The ids go into
								// ListSession.pendingIds before loadListItems runs with folder -1.
								case 2: {
									List<Integer> ids = new ArrayList<>();
									itemRefs = new ArrayList<>();
									Cursor cursor = db.queryModScreensByType(Integer.valueOf(loadMode == 1 ? -1 : (int) miniAppId), categoryId);
									cursor.moveToFirst();
									while (!cursor.isAfterLast()) {
										// getFilterUserId() of -1 accepts rows from every user; otherwise only
										// rows owned by that user are kept.
										if (getFilterUserId() == -1 || cursor.getLong(cursor.getColumnIndex("user_id")) == getFilterUserId()) {
											ids.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
											itemRefs.add(new ItemRef(cursor.getInt(cursor.getColumnIndex("_id")),
													cursor.getInt(cursor.getColumnIndex("mapp_modscreen_module_position")) == 0,
													cursor.getInt(cursor.getColumnIndex("mapp_modscreen_module_id"))));
										}
										cursor.moveToNext();
									}
									cursor.close();
									publishProgress(new Integer[]{20});
									Cursor folderCursor = db.queryItemsByFilter(Integer.valueOf((int) itemId), null, null, -1, getFilterUserId(), 1, 1);
									folderCursor.moveToFirst();
									while (!folderCursor.isAfterLast()) {
										ids.add(Integer.valueOf(folderCursor.getInt(folderCursor.getColumnIndex("_id"))));
										itemRefs.add(new ItemRef(folderCursor.getInt(folderCursor.getColumnIndex("_id")), true, -1L));
										folderCursor.moveToNext();
									}
									folderCursor.close();
									publishProgress(new Integer[]{25});
									ArrayList<Integer> categoryIds = AppUtils.getRelatedModuleTypes(categoryId);
									// Quoted comma list of the related types, e.g. 3 and 7 give
									// '3','7'.
									String idList = "";
									for (Integer id : categoryIds) {
										if (!idList.equals("")) {
											idList = idList + ",";
										}
										idList = idList + "'" + id.toString() + "'";
									}
									Cursor itemCursor = db.queryConnectedItems(Integer.valueOf(loadMode == 1 ? -1 : (int) miniAppId), idList, getFilterUserId(), hasPreview());
									itemCursor.moveToFirst();
									while (!itemCursor.isAfterLast()) {
										ids.add(Integer.valueOf(itemCursor.getInt(itemCursor.getColumnIndex("_mmiid"))));
										itemRefs.add(new ItemRef(itemCursor.getInt(itemCursor.getColumnIndex("_mmiid")), true, -1L));
										itemCursor.moveToNext();
									}
									itemCursor.close();
									publishProgress(new Integer[]{30});
									ListSession.getInstance().pendingIds = ids;
									if (!isCancelled() && getActivity() != null) {
										loadedItems = DialogUtils.loadListItems(getActivity(), -1, true, -1, false, -1, false, false, true,
												progressHandler, listFlags, params[0], this, false,
												Integer.valueOf(getEffectiveSortMode()), preferredId, getFilterUserId(), 1, 1);
										itemsLoaded = true;
										if (votingEnabled || likesEnabled) {
											ModuleListFragment.this.sortByVoteCounts(loadedItems, voteSortType);
										}
										if (showChildCounts) {
											ModuleListFragment.this.loadChildCounts(loadedItems);
										}
									}
									break;
								}
								case 3:
									publishProgress(new Integer[]{20});
									if (!hasPresetItems()) {
										int folderId;
										// Folder choice: a requested module's list; else a
										// requested type's module on this screen, or this module's
										// item when none; else for playlists the open playlist or
										// the app's playlist list; else a selected module's list
										// or this module's item.
										if (requestedPosition != -1) {
											folderId = db.getModuleListItemId(requestedPosition);
										} else if (requestedModuleId != 0) {
											long modulePosition = findModuleIdForGroup(requestedModuleId, db, screenId);
											folderId = modulePosition != -1L ? db.getModuleListItemId((int) modulePosition) : (int) itemId;
										} else {
											folderId = isSelectable() && !groupsByDetails()
													? collectionSelected ? playlistItemId : db.getListItemId(miniAppId)
													: hasSelectedModule() ? db.getModuleListItemId(selectedModuleId) : (int) itemId;
										}
										publishProgress(new Integer[]{30});
										if (isZombieModule()) {
											// A zombie module plays the track list handed over by
											// openZombieModule.
											loadedItems = AppContextProvider.getInstance().getAudioTrackList();
										} else {
											loadedItems = DialogUtils.loadListItems(getActivity(), folderId, false, -1, nextScreenItemId != -1L, (int) nextScreenItemId,
													false, false, false, progressHandler, listFlags, params[0], this, false,
													Integer.valueOf(getEffectiveSortMode()), preferredId, getFilterUserId(), getItemConnectionType(), getChildConnectionType());
											// Rows of the playlist list get a label with their
											// child count, a playlist record as details and the
											// first image found among their items.
											if (isSelectable() && !groupsByDetails() && !collectionSelected) {
												for (ListItem item : loadedItems) {
													item.setLabel(item.getTitle() + " (" + item.getChildCount() + ")");
													String playlistText = getString(R.string.mab_general_playlist);
													ItemDetails details = new ItemDetails(playlistText, item.getTitle(), playlistText, 0, "");
													item.setCategory(findItemImage(db, item));
													item.setVersion(ItemDetails.toJson(details).toString());
												}
											}
										}
										if (votingEnabled || likesEnabled) {
											ModuleListFragment.this.sortByVoteCounts(loadedItems, voteSortType);
										}
									}
									itemsLoaded = true;
									break;
								case 4:
									// The subclass fills the list.
									ModuleListFragment.this.populateItems(loadedItems);
									itemsLoaded = true;
									break;
								case 5:
									// Drive rows were put in items by loadDriveFolder; itemsLoaded
									// stays false so onLoaded keeps them.
									publishProgress(new Integer[]{100});
									itemsLoaded = false;
									break;
								default:
									break;
							}
							// Selectable lists: an open grouped collection keeps its members; the
							// closed grouped list is replaced by one row per collection.
							if (isSelectable()) {
								if (collectionSelected) {
									if (groupsByDetails()) {
										loadedItems = ModuleListFragment.this.filterByCollection(loadedItems);
									}
								} else if (groupsByDetails()) {
									// group the items into one entry per collection
									ArrayList<SortableEntry> groups = new ArrayList<>();
									ArrayList<String> groupKeys = new ArrayList<>();
									for (ListItem item : loadedItems) {
										String details = item.getVersion();
										if (details != null && !details.equals("")) {
											try {
												ItemDetails record = ItemDetails.fromJson(new JSONObject(details));
												if (record != null) {
													addGroupEntry(record, groups, groupKeys, db);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
									// Counts how many rows carry each key: keys A, A and B give
									// counts 2 and 1.
									for (SortableEntry group : groups) {
										int count = 0;
										for (String key : groupKeys) {
											if (key.equals(group.key)) {
												count++;
											}
										}
										group.count = count;
									}
									// The unfolded rows are kept for the host before the list is
									// reused for the group rows.
									unfilteredItems = new ArrayList<>(loadedItems);
									loadedItems.clear();
									Collections.sort(groups);
									int index = 0;
									for (SortableEntry group : groups) {
										ListItem item = new ListItem(index, group.title);
										item.setSubtitle(group.code + " (" + group.count + ")");
										item.setVersion(ItemDetails.toJson(new ItemDetails("", group.title, group.code, 0, "")).toString());
										// Groups without an image show the loudspeaker drawable,
										// given by its resource id as text.
										item.setCategory(group.image.equals("") ? String.valueOf(R.drawable.loudspeaker) : group.image);
										loadedItems.add(item);
										index++;
									}
								}
							}
						}
					} else if (contentType == 2 || contentType == 3 || contentType == 4) {
						// Drive layouts load the screens together with their users.
						publishProgress(new Integer[]{10});
						loadedScreens = usesDriveLayout() ? db.getScreenListWithUsers(Integer.valueOf((int) moduleId), getEffectiveSortMode())
								: db.getScreenList(Integer.valueOf((int) moduleId), getEffectiveSortMode());
						if (contentType == 4) {
							ModuleListFragment.this.applyScreenColors(loadedScreens, db);
							// Side-by-side pages without a spinner get a hidden trailing screen,
							// which ScreenPagerAdapter lays out invisible.
							if (getViewMode() == 4 && !usesSpinner()) {
								MabScreen screen = new MabScreen();
								screen.setHidden(true);
								loadedScreens.add(screen);
							}
						}
						if (contentType == 3) {
							List<ListItem> list = new ArrayList<>();
							// Mode-3 content has one synthetic item per subclass page, titled by
							// getPageItemTitle(index).
							for (int index = 0; index < getPageItemCount(); index++) {
								list.add(new ListItem(index, getPageItemTitle(index)));
							}
							loadedItems = list;
							itemsLoaded = true;
						}
						publishProgress(new Integer[]{20});
					}
					// Number of users of the app, read by showsOwners.
					commentFlags = db.countMiniAppUsers(miniAppId);
					db.closeDatabase();
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread: adopts the loaded data, builds the adapter or pager for the
		 * view mode, restores the selection and page, and ends with the post-load hooks. Any
		 * exception is printed.
		 */
		protected void onLoaded(Void result) {
			try {
				publishProgress(new Integer[]{85});
				if (!isCancelled() && getActivity() != null && !getActivity().isFinishing()) {
					super.onPostExecute(result);
					int layoutId;
					// Grid and list modes use MabListAdapter; the old one is cleared so its tasks
					// stop before a new one takes its place.
					if (viewMode != 2 && viewMode != 1) {
						layoutId = 0;
					} else {
						if (adapter != null) {
							adapter.clear();
							adapter.clearTasks();
							adapter = null;
						}
						layoutId = ModuleListFragment.this.resolveLayoutId((Integer) null);
					}
					if (itemsLoaded) {
						if (!hasPresetItems()) {
							// When hasPresetItems() holds, the loaded list is not adopted and the current
							// items stay.
							items = loadedItems;
						}
						if (votingEnabled) {
							Iterator<ListItem> iterator = items.iterator();
							while (iterator.hasNext()) {
								// Items without flag bit 32 are dropped while votingEnabled is set.
								if (ListDatabase.hasFlag(iterator.next().getStatus(), 32)) {
									continue;
								}
								iterator.remove();
							}
						}
						// Example: a date of 1000 keeps a row whose note parses to 1000 ms; other
						// dates and missing notes are removed.
						if (getPlaylistDate() != null) {
							try {
								Iterator<ListItem> iterator = items.iterator();
								while (iterator.hasNext()) {
									ListItem item = iterator.next();
									if (item.getNote() != null) {
										if (dateFormat.parse(item.getNote()).getTime() != getPlaylistDate().longValue()) {
											iterator.remove();
										}
										continue;
									}
									iterator.remove();
								}
							} catch (ConcurrentModificationException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						// Ad-banner lists: flag 8 rows stay; flag 16 rows stay unless br() holds,
						// the row belongs to another user and the current user's role fails the
						// check; rows with neither flag go.
						if (hasAdBanner()) {
							Iterator<ListItem> iterator = items.iterator();
							while (iterator.hasNext()) {
								ListItem item = iterator.next();
								item.getTitle();
								if (ListDatabase.hasFlag(item.getStatus(), 8)) {
									Log.d("", "");
									continue;
								}
								if (ListDatabase.hasFlag(item.getStatus(), 16)) {
									if (br()) {
										if (item.getUserId() != AppContextProvider.getInstance().getCurrentUser().getRemoteId()
												&& !MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0)) {
											iterator.remove();
										}
										continue;
									}
									Log.d("", "");
									continue;
								}
								iterator.remove();
							}
						}
					}
					publishProgress(new Integer[]{90});
					if (!isVoteTotalsOnly()) {
						if (viewMode != 2 && viewMode != 1) {
							if (viewMode != 3 && viewMode != 4) {
								// viewMode 5 clamps the page, then hands over to the subclass.
								// Example: 3 rows and page 7 give page 2; no rows give 0.
								if (viewMode == 5) {
									if (clampsCurrentPage()) {
										setCurrentPage(Math.max(0, Math.min(items.size() - 1, activeModuleIndex)));
									}
									onLoadState();
								}
							} else {
								// Pager set-up by content: a fragment pager of screens for 2, a
								// view pager (or spinner) of screens for 4 and 3, and for rows a
								// view pager or spinner by pager mode.
								if (contentType == 2) {
									screens = loadedScreens;
									if (screenFragmentAdapter == null) {
										screenFragmentAdapter = new ScreenFragmentPagerAdapter(getFragmentManager());
									}
									screenFragmentAdapter.notifyDataSetChanged();
									pager.setAdapter(screenFragmentAdapter);
								} else if (contentType == 4) {
									screens = loadedScreens;
									pagerAdapter = new ScreenPagerAdapter(getActivity());
									if (usesSpinner()) {
										spinner.setAdapter(createScreenSpinnerAdapter());
									} else {
										pager.setAdapter(pagerAdapter);
									}
								} else if (contentType == 3) {
									screens = loadedScreens;
									pagerAdapter = new ScreenPagerAdapter(getActivity());
									pager.setAdapter(pagerAdapter);
								} else {
									switch (getPagerMode()) {
										case 1:
											// Rows go to the spinner in viewMode 4 or paged lists
											// that use one; otherwise to the view pager.
											if (viewMode != 4 && !isPaged() || !usesSpinner()) {
												pagerAdapter = new ScreenPagerAdapter(getActivity());
												pager.setAdapter(pagerAdapter);
												if (viewMode == 4 && pagerAdapter != null) {
													pagerAdapter.notifyDataSetChanged();
												}
												break;
											}
											spinner.setAdapter(createItemSpinnerAdapter());
											break;
										case 2:
											pagerAdapter = new ScreenPagerAdapter(getActivity());
											pager.setAdapter(pagerAdapter);
											break;
										default:
											break;
									}
								}
								// The tabbed pager tracks page changes: the page is stored, tabs
								// restyled, the edit button and menu updated; a user drag (state
								// 1, dragging) stops auto-advance.
								if (viewMode == 3) {
									if (indicatorVisible) {
										tabIndicator.setViewPager(pager);
										AppUtils.styleTabs(tabIndicator, activeModuleIndex, selectedColor, unselectedColor);
										tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
											@Override
											public void onPageSelected(int position) {
												ModuleListFragment.this.setCurrentPage(position);
												super.onPageSelected(position);
												if (contentType == 3) {
													ModuleListFragment.this.onPageItemSelected(position);
												}
												AppUtils.styleTabs(tabIndicator, position, selectedColor, unselectedColor);
												ModuleListFragment.this.updateEditVisibility();
												ModuleListFragment.this.refreshMenu();
											}

											@Override
											public void onPageScrollStateChanged(int state) {
												if (state == 1) {
													ModuleListFragment.this.stopAutoRefresh();
												}
											}
										});
									} else {
										// Without tabs the new page's title is shown instead.
										pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
											@Override
											public void onPageSelected(int position) {
												ModuleListFragment.this.setCurrentPage(position);
												super.onPageSelected(position);
												ModuleListFragment.this.showPageTitle((String) pager.getAdapter().getPageTitle(position));
												ModuleListFragment.this.updateEditVisibility();
												ModuleListFragment.this.refreshMenu();
											}

											@Override
											public void onPageScrollStateChanged(int state) {
												if (state == 1) {
													ModuleListFragment.this.stopAutoRefresh();
												}
											}
										});
									}
								}
							}
						} else {
							// A screen list in grid or list mode turns each screen into a row,
							// with its path as image and its timestamp, plus a role label in drive
							// layouts.
							if (contentType == 4) {
								screens = loadedScreens;
								items.clear();
								for (MabScreen screen : screens) {
									ListItem item = new ListItem((int) screen.getScreenId(), screen.getTitle());
									item.setCategory(screen.getPath());
									item.setUpdatedAt(screen.getTimestamp());
									item.setLabel(item.getTitle());
									if (usesDriveLayout()) {
										item.setDetail(AppUtils.getRoleLabel(getResources(), screen.getLevel(), screen.isHidden()));
									}
									items.add(item);
								}
							}
							// The adapter's settings come from the module properties and subclass
							// hooks.
							adapter = new MabListAdapter(getActivity(), layoutId, R.id.tl_row_id, (ArrayList<ListItem>) items,
									false, collectionMode, false, getItemListener());
							if (usesLargeImages()) {
								adapter.enableLargeImages();
							}
							adapter.setCompactMode(compressLabelMode);
							adapter.setVotingMode(isVotingOpen() || votingEnabled);
							adapter.setPlayerMode(hasAudioPlayback());
							adapter.setHideActions(hideActions);
							adapter.setPlayButtonShown(showPlayButton());
							adapter.setAudioControlsShown(hasAudioControls());
							adapter.setActionListener(itemAdapterListener);
							adapter.setLocked(showChildCounts);
							adapter.setSelectedTitle(repliesLabel.equals("") ? getString(R.string.mab_general_replies) : repliesLabel);
							adapter.setAddReplyLabel(replyLabel.equals("") ? getString(R.string.mab_general_reply) : replyLabel);
							if (isFullImageRow()) {
								adapter.setImageSize(-1);
							} else {
								adapter.setImageSize(160);
							}
							adapter.setHeaderShown(hasHeader());
							adapter.setOwnersShown(showsOwners(commentFlags));
							adapter.setDetailsShown(showsDetails(commentFlags) || usesDriveLayout());
							adapter.setMediaListener(getMediaListener());
							// Drag handles show inside an open playlist, or in manual order (5)
							// when rows can be dragged and reordering is allowed.
							if (isSelectable() && !groupsByDetails() && collectionSelected) {
								adapter.setIndicatorVisible(true);
							} else {
								adapter.setIndicatorVisible(sortModeOverride == 5 && isSwipeable() && !reorderDisabled);
							}
							adapter.setIndicatorPosition(hasSelection());
							// The picked row index is given to the adapter as its column count;
							// openScreenById updates it when the pick changes.
							adapter.setColumnCount(specialPagerIndex);
							adapter.setDividerShown(isDividerShown());
							if (isPaged()) {
								adapter.setSelectable(true);
								adapter.setHeaderShown(false);
							}
						}
						if (viewMode == 2 || viewMode == 1) {
							adapter.setTextColor(textColor);
							adapter.setBackgroundColor(headerColor);
							if (collectionMode) {
								dragListView.setAdapter(adapter);
								dragListView.setDropListener(dropListener);
							} else if (viewMode == 2) {
								if (isPaged() && usesSpinner()) {
									spinner.setAdapter(createItemSpinnerAdapter());
								} else {
									listView.setAdapter(adapter);
								}
							} else if (viewMode == 1) {
								if (isPaged() && usesSpinner()) {
									spinner.setAdapter(createItemSpinnerAdapter());
								} else {
									gridView.setAdapter(adapter);
								}
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							// Rows in whichever view received the adapter; 0 for other modes.
							int count = viewMode == 2
									? isPaged() && usesSpinner() ? spinner.getCount()
									: collectionMode ? dragListView.getCount() : listView.getCount()
									: viewMode == 1
									? isPaged() && usesSpinner() ? spinner.getCount() : gridView.getCount() : 0;
							// Paged lists open the picked row at once, clamped into range, and
							// scroll to it.
							if ((viewMode == 2 || viewMode == 1) && count > 0 && isPaged()) {
								setSpecialPage(Math.max(0, Math.min(adapter.getCount() - 1, specialPage)));
								specialPagerIndex = specialPage;
								if (getActivity() != null && !getActivity().isFinishing()) {
									try {
										ModuleListFragment.this.openScreenAt(specialPagerIndex, adapter.getItemId(specialPagerIndex), false);
										listView.smoothScrollToPosition(specialPagerIndex);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						showVoteTotals();
					}
					publishProgress(new Integer[]{95});
					publishProgress(new Integer[]{100});
					progressBarLayout.setVisibility(View.INVISIBLE);
					hideProgress();
					// Pager modes restore the page, spinner modes the spinner selection, and grid
					// and list modes the empty view and the row saved in onPause.
					if (viewMode != 2 && viewMode != 1) {
						if (viewMode == 3 || viewMode == 4) {
							if (viewMode == 3) {
								// Example: a saved page 7 in a 3-page pager becomes 2.
								setCurrentPage(Math.max(0, Math.min(pager.getAdapter().getCount() - 1, activeModuleIndex)));
								showPage(activeModuleIndex, true);
							} else if (viewMode == 4) {
								if (usesSpinner()) {
									setSpecialPage(Math.max(0, Math.min(spinner.getAdapter().getCount() - 1, specialPage)));
									spinner.setSelection(specialPage);
									if (contentType == 4) {
										screens.size();
									} else {
										openCurrentPage(false);
									}
								} else {
									setSpecialPage(Math.max(0, Math.min(pager.getAdapter().getCount() - 1, specialPage)));
									showPage(specialPage, false);
									// Swiping is off when all pages fit side by side: 3 pages with
									// 5 columns cannot page.
									pager.setPagingEnabled(pager.getAdapter().getCount() < displayCount ? false : true);
									if (contentType == 4) {
										if (screens.size() > 0) {
											ModuleListFragment.this.openScreenById(screens.get(specialPage).getScreenId(), specialPage, false, -1L, true);
										}
									} else {
										openCurrentPage(false);
									}
								}
							}
						}
					} else if (isPaged() && usesSpinner()) {
						if (usesSpinner()) {
							setSpecialPage(Math.max(0, Math.min(spinner.getAdapter().getCount() - 1, specialPage)));
							spinner.setSelection(specialPage);
						}
					} else {
						TextView emptyView = (TextView) findView(R.id.tv_empty_itemlist);
						if (collectionMode) {
							dragListView.setEmptyView(emptyView);
						} else if (viewMode == 2) {
							listView.setEmptyView(emptyView);
						} else if (viewMode == 1) {
							gridView.setEmptyView(emptyView);
						}
						if (collectionMode) {
							dragListView.setSelection(visiblePosition);
							dragListView.setSelected(true);
						} else if (viewMode == 2) {
							listView.setSelection(visiblePosition);
							listView.setSelected(true);
						} else if (viewMode == 1) {
							gridView.setSelection(visiblePosition);
						}
					}
					if (getActivity() != null) {
						DialogUtils.unusedHook(getActivity().getApplicationContext(), 5);
					}
				}
				// Cleared even when the load was cancelled or the activity is gone, so refreshToolbar() runs
				// again.
				loadingFlag = false;
				// Screen images read during the load replace the old ones.
				if (loadedEntries != null) {
					screenEntries = new ArrayList<>(loadedEntries);
				}
				onContentLoaded();
				afterLoad();
				// Inside a collection the playing row is shown and the toolbar gets its collection
				// bar; on the collection list the remembered collection is reopened.
				if (isSelectable()) {
					if (collectionSelected) {
						scrollToPlaying();
						refreshToolbar();
					} else {
						selectNotedItem(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While set, refreshToolbar() skips its visibility updates.
			loadingFlag = true;
			if (getActivity() != null) {
				DialogUtils.unusedHook(getActivity().getApplicationContext(), 1);
			}
			// The progress area shows for every load; the bar itself animates only when
			// trackProgress is set.
			progressBarLayout.setVisibility(View.VISIBLE);
			if (trackProgress) {
				showProgress();
			}
			publishProgress(new Integer[]{0});
		}

		/**
		 * Progress reaches the bar only for loads started with trackProgress.
		 */
		protected void onProgress(Integer... values) {
			super.onProgressUpdate(values);
			if (values != null && trackProgress) {
				animateProgress(values[0]);
			}
		}

		/**
		 * A cancelled load ends the loading state so the toolbar updates again, rewinds the
		 * progress and drops the adapter with its tasks.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (getActivity() != null) {
				DialogUtils.unusedHook(getActivity().getApplicationContext(), 5);
			}
			loadingFlag = false;
			publishProgress(new Integer[]{0});
			if (adapter != null) {
				adapter.clearTasks();
				adapter = null;
			}
		}
	}
}
