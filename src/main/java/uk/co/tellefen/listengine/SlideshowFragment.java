/*
 * Plays a list of slides one page at a time. Each slide is either an image (a drawable resource
 * id, a URI, or a cached or downloaded Drive file) or a block of text, shown with a title, a
 * description, a page counter and playback controls. Playback runs on a repeating Handler runnable
 * every slideDelayMs, or, when isAudioPrefEnabled is true, on text-to-speech completion callbacks.
 * An optional audio track can set that delay to its duration divided by the slide count, and it is
 * sought to match the current page. onCreate reads the arguments, bindViews and bindListeners wire
 * the layout, and onLoadState creates uiHandler before checkMediaAndStart either opens a
 * media-preparation screen or shows the slide and may start playback. Preferences arrive through
 * onFlagResult, onResult and onNumberResult, and a context menu adds, edits, deletes, reorders or
 * generates slides in the list database.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SlideshowFragment extends ModuleListFragment
        implements MabActivity.SimpleCallback {

    /**
     * Slides passed in through newInstance. They are converted into the base class's items in
     * onCreate, and when non-null they make hasPresetItems and initFragment report preset content.
     */
    private List<GuideItem> slides;

    /**
     * Posts the advance and speech runnables. It is created in onLoadState and set to null in
     * releaseViews, and every post checks it, so nothing is scheduled once the views are released.
     */
    Handler uiHandler;
    /**
     * The repeating timer task built by scheduleAdvance or scheduleNextAfterSpeech. Each new
     * schedule replaces it, so removeCallbacks only cancels the latest one.
     */
    Runnable advanceRunnable;

    private TextView titleView;
    private TextView descView;

    private ImageButton showDescButton;
    private ImageButton hideDescButton;

    private TextView pageNumView;
    private SeekBar pageSeek;
    private SeekBar introVolumeSeek;

    LinearLayout controlsPanel;
    LinearLayout pageSelectPanel;
    private LinearLayout volumePanel;

    FrameLayout imagePanel;
    TouchImageView slideImage;
    AutoFitText descFull;

    private ImageButton playPauseButton;
    private ImageButton pageSelectCloseButton;
    private ImageButton volumeCloseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton addEditButton;
    private ImageButton restartButton;

    private LinearLayout playPauseContainer;
    private LinearLayout nextContainer;
    private LinearLayout prevContainer;

    private LinearLayout listContainer;

    private String title;
    private String desc;

    private String titleTf;
    private String descTf;

    private int bgColor;
    private int titleColor;
    private int descColor;

    private TextToSpeech tts;

    /**
     * Time each slide stays on screen, in milliseconds. Preference 255 sets it in whole seconds,
     * and computeSlideDelay replaces it with audio duration per slide. Both keep it at least 1000.
     */
    int slideDelayMs = 8000;

    /**
     * Index chosen by preference 252 and read by getInAnimation and getOutAnimation. 0 means no
     * animation, and 1 to 5 select fade, simple slide, fast slots, disc and zoom.
     */
    private int transitionStyle = 0;

    /**
     * Copy of playing restored from saved state. checkMediaAndStart uses it to resume the timer
     * without restarting the audio.
     */
    boolean wasPlaying = false;
    /**
     * True while the slideshow is advancing. togglePlayback flips it, and onHostPause deliberately
     * leaves it true so that onHostResume restarts playback.
     */
    boolean playing = false;

    /**
     * Preference 253. When true, advancing past the last slide wraps to the first, and reaching
     * the last slide does not stop playback.
     */
    private boolean loop = true;
    /**
     * True when the image view, rather than the full-text view, holds the current slide.
     * showCurrentSlide uses it to pick which view plays the outgoing animation.
     */
    private boolean showingImage = false;

    /**
     * Preference 254. When true, starting playback hides the controls panel and pausing shows it
     * again.
     */
    boolean hideControlsEnabled = true;
    private boolean hideTitle = false;

    /**
     * Preference 257, read through allowsSwipe.
     */
    private boolean swipeDisabled = false;
    /**
     * Set while the page seek bar is dragged so that slides change without animation. It is
     * cleared at the end of each showCurrentSlide.
     */
    private boolean skipAnimation = false;

    /**
     * Fling limits in pixels, scaled from density-independent sizes in bindListeners and compared
     * in FlingListener.
     */
    private int flingXThreshold;
    private int flingYThreshold;
    private int flingVelocityThreshold;

    private View.OnTouchListener touchListener;

    /**
     * Audio source from preference 258, either a path or a Drive id. An empty string means the
     * slideshow has no audio, which turns off sync, the volume menu item and the audio check in
     * checkMediaAndStart.
     */
    private String audioPath = "";
    /**
     * Playable track returned by prepareAudioTrack or prepareAudio. Empty when there is none, and
     * togglePlayback starts or stops audio only when it is non-empty.
     */
    private String audioTrack = "";
    /**
     * False until the first onLoadState finishes. It is saved and restored so that a recreated
     * fragment does not seek the audio back to the first page.
     */
    private boolean started = false;

    /**
     * Default for the stored read-aloud preference (set by preference 262), used whenever the
     * module has no stored value.
     */
    private boolean defaultSpeakFlag = true;

    /**
     * Preference 259. It removes the read-aloud menu item, turns off audio sync, forces readAloud
     * on through shouldSpeak, and outside a zombie module makes isAudioPrefEnabled true, so speech
     * rather than the timer moves the slides.
     */
    private boolean audioDisabled = false;
    /**
     * Whether slides are spoken. It is recomputed by shouldSpeak whenever one of its inputs
     * changes.
     */
    private boolean readAloud = false;
    /**
     * Preference 261. Without it, the audio duration is ignored when timing slides, and
     * isAudioSyncEnabled is false.
     */
    private boolean audioEnabled = true;

    /**
     * Makes the preferences panel and first-slide context menu open only once in a zombie module.
     * It is saved across recreation.
     */
    private boolean prefsShown = false;
    /**
     * When true, checkMediaAndStart checks slide images as well as the audio, and displaySlide
     * neither preloads nor downloads missing images, showing the placeholder picture instead.
     */
    private boolean syncedMode = false;

    /**
     * HTML lyrics from preference 275 that saveLyricsAsSlides splits into slide notes.
     */
    private String lyricsHtml = "";

    /** The slides move on by themselves once the delay has passed. */
    boolean autoAdvance = true;
    /** The screen with the missing media has been opened; it opens once. */
    boolean launchPending = false;
    /** The description shows in full. */
    boolean showDesc = false;
    /** The progress bar of a slide image that is downloading. */
    ProgressBar fallbackImage;

    /**
     * Receives messages from the shared audio player, which is given this handler through
     * setProgressHandler. A message whose "AMFT" value is 1 shows the "AMFS" text as a short
     * toast. Messages are ignored once the fragment has no activity.
     */
    private Handler messageHandler = new Handler()
    {

        public void handleMessage(Message msg) {

            Bundle b = msg.getData();

            if (b != null && getActivity() != null) {

                switch(b.getInt("AMFT"))
                {
                    case 1:
                        DialogUtils.showShortToast(getActivity(), b.getString("AMFS"));
                        break;

                    case 3:
                        b.getLong("AMFD");

                        isAudioSyncEnabled();

                        break;
                }
            }
        }
    };

    /**
     * Builds a fragment for a fixed slide list. The title and description typeface keys are stored
     * as empty strings and the colors as 0; bindViews applies a title or description color only
     * when it is non-zero, so 0 keeps the layout's color.
     */
    public static SlideshowFragment newInstance(String topContent, String desc,
                                                int bgColor, List<GuideItem> slides) {

        SlideshowFragment f = new SlideshowFragment();

        Bundle b = new Bundle();

        b.putString("ttl", topContent);
        b.putString("ttltf", "");
        b.putString("desc", desc);
        b.putString("desctf", "");
        // The cast throws ClassCastException unless the List implementation passed in is
        // Serializable.
        b.putSerializable("s", (Serializable) slides);
        b.putInt("bgc", bgColor);
        b.putInt("ttlc", 0);
        b.putInt("desc", 0);

        f.setArguments(b);


        return f;
    }

    /** A slideshow handed its slides by newInstance draws its views without a module behind it. */
    @Override
    boolean initFragment() {
        return super.initFragment() || slides != null;
    }

    /** The slides handed by newInstance are its items; no list is loaded over them. */
    @Override
    boolean hasPresetItems() {
        return slides != null;
    }

    /**
     * Slides play in their sequence: slides generated from lyrics take their page index as their
     * place, and reordering them (canReorder) needs sequence order.
     */
    @Override
    int getSortMode() {
        return 5;
    }

    /**
     * Restores the page from the cached activity entry, then, when audio sync is on, times slides
     * from the track length and seeks the track on the first load only. uiHandler has to exist
     * before checkMediaAndStart, because starting playback there schedules the advance on it.
     */
    @Override
    void onLoadState() {
        super.onLoadState();

        ActivityArgs activityArgs = AppContextProvider.findCachedEntry(moduleId, true);

        if (activityArgs != null)
        {
            activeModuleIndex = activityArgs.getIndex();
        }

        if (isAudioSyncEnabled())
        {
            Long mudur = getAudioDurationMs();

            if (mudur != null)
            {
                computeSlideDelay(mudur);
            }

            if (!started)
            {
                // With false the seek target is activeModuleIndex × slideDelayMs, so a restored
                // page resumes at its matching audio position.
                setAudioPosition(false, 1);
            }
        }

        uiHandler = new Handler();

        if (getActivity() != null && !getActivity().isFinishing())
        {
            checkMediaAndStart();
        }

        // Marks that the first load has run, so later loads skip the initial seek and onHostPause no
        // longer treats a pending auto-start as playing.
        started = true;
    }

    /**
     * The saved bundle is read first, for the playback flags. The arguments are read only when
     * present, so a fragment created without newInstance keeps slides null and falls back to the
     * module's own list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle != null)
        {
            this.started = bundle.getBoolean("mStarted", false);
            this.playing = bundle.getBoolean("mIsPlaying", false);
            // wasPlaying mirrors the restored state so that checkMediaAndStart knows to resume the
            // timer after recreation.
            this.wasPlaying = playing;
            this.prefsShown = bundle.getBoolean("mPrefsShownInZombie", false);
        }

        if (getArguments() == null || getArguments().size() == 0)
            return;

        this.slides = (List<GuideItem>) getArguments().getSerializable("s");
        // The slides become the base list's items, so every page operation below works on items
        // rather than slides.
        if (this.slides != null)
            this.items = GuideItem.toListRows(this.slides);

        this.title = getArguments().getString("ttl");
        this.titleTf = getArguments().containsKey("ttltf") ? getArguments().getString("ttltf") : "";
        this.desc = getArguments().getString("desc");
        this.descTf = getArguments().containsKey("desctf") ? getArguments().getString("desctf") : "";

        this.bgColor = getArguments().getInt("bgc");
        this.titleColor = getArguments().containsKey("ttlc") ? getArguments().getInt("ttlc"): 0;
        this.descColor = getArguments().containsKey("desc") ? getArguments().getInt("desc") : 0;
    }

    /**
     * Reads back the keys written by saveState. The current slide is redrawn here only for a
     * non-retained fragment past the first page.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState != null)
        {
            this.started = savedInstanceState.getBoolean("mStarted", false);
            this.slides = (List<GuideItem>) savedInstanceState.getSerializable("s");
            this.title = savedInstanceState.getString("ttl");
            this.titleTf = savedInstanceState.getString("ttltf");
            this.desc = savedInstanceState.getString("desc");
            this.descTf = savedInstanceState.getString("desctf");
            this.bgColor = savedInstanceState.getInt("bgc");
            this.titleColor = savedInstanceState.getInt("ttlc");
            this.descColor = savedInstanceState.getInt("desc");
            this.playing = savedInstanceState.getBoolean("mIsPlaying", false);
            this.wasPlaying = playing;

            if (!getRetainInstance() && activeModuleIndex > 0)
            {
                showCurrentSlide(false);
            }
        }
    }

    /**
     * Stops all pending advances before dropping uiHandler. Runnables still posted afterwards
     * would advance views that are being released. Then the speech engine is shut down.
     */
    @Override
    public void releaseViews() {

        if (uiHandler != null)
        {
            cancelTimer();

            uiHandler = null;
        }

        updateTitleVisibility();

        super.releaseViews();
    }

    /**
     * Releases the speech engine. Listeners are removed before shutdown so no completion callback
     * schedules an advance afterwards. The tts field is then cleared, so the next speak() builds a
     * new engine.
     */
    private void updateTitleVisibility() {

        if (tts != null)
        {
            tts.setOnUtteranceCompletedListener(null);

            if (android.os.Build.VERSION.SDK_INT >= 15)
            {
                tts.setOnUtteranceProgressListener(null);
            }

            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Item ids are dispatched in onContextItemSelected: 0 add, 1 edit, 2 delete, 3 reorder, 5
     * toggle read-aloud, 6 volume panel, 7 language, 8 edit timing, 9 generate slides from lyrics.
     * All items use moduleId as their group, so other modules' menus fall through to the base
     * class.
     */
    @Override
    void buildContextMenu(ContextMenu menu, View v,
                          ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getContext() == null)
            return;

        // The header is the module type's display name, taken by moduleType index from the
        // mab_module_names array.
        String title = getResources().getStringArray(R.array.mab_module_names)[moduleType];
        menu.setHeaderTitle(title);

        if (!isZombieModule() && isEditable())
        {
            if (supportsTimingEdit() && items != null && items.size() > 0)
            {
                menu.add((int) moduleId, 8, 0, getString(R.string.mab_general_edit_timing));
            }

            menu.add((int) moduleId, 9, 0, getString(R.string.mab_generate_slides));
            menu.add((int) moduleId, 0, 0, getString(R.string.mab_general_add_slide));

            // Edit, delete and reorder need a current item that exists and passes checkSelectable,
            // so an empty list or an out-of-range index shows only the add options.
            if (items != null && items.size() > 0
                    && activeModuleIndex < items.size() && checkSelectable(items.get(activeModuleIndex)))
            {
                menu.add((int) moduleId, 1, 0, getString(R.string.mab_general_edit_slide));
                menu.add((int) moduleId, 2, 0, getString(R.string.general_delete));
                if (canReorder()) menu.add((int) moduleId, 3, 0, getString(R.string.general_reorder));
            }
        }

        SubMenu campMenu = menu.addSubMenu((int) moduleId, 4, 0, getString(R.string.mab_slide_prefs_heading));

        if (!audioDisabled)
        {
            campMenu.add((int) moduleId, 5, 0, AppUtils.ModulePrefs
                    .getTtsMenuLabel(AppUtils.getPrefsKey(), moduleId, readAloud));
        }

        if (!audioPath.equals(""))
        {
            campMenu.add((int) moduleId, 6, 0,
                    AppUtils.ModulePrefs.getVolumeMenuLabel(AppUtils.getPrefsKey(), moduleId));
        }

        campMenu.add((int) moduleId, 7, 0, getString(R.string.mab_general_select_lang));

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                onContextItemSelected(item);

                return true;
            }
        };

        // menu.size() counts top-level items only, including the submenu entry itself, so the
        // listener is set on those. The submenu's own items reach onContextItemSelected through
        // the normal menu callback.
        int menuSize = menu.size();

        for (int i=0; i < menuSize; i++)
        {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {

        if (aItem.getGroupId() == moduleId) {

            switch (aItem.getItemId()) {

                case 0:
                    addItem();
                    break;

                case 1:
                    editItem(true);
                    break;

                case 2:
                    deleteItem();
                    break;

                case 3:
                    reorderItems();
                    break;

                // Flips the stored read-aloud preference, then recomputes readAloud, which stays
                // on regardless while audio is disabled. The toast shows the label for the new
                // state.
                case 5:
                {
                    String prefsKey = AppUtils.getPrefsKey();

                    boolean speak = AppUtils.ModulePrefs.isReadAloudOn(prefsKey, moduleId, defaultSpeakFlag);

                    AppUtils.ModulePrefs.setReadAloud(prefsKey, moduleId, !speak);

                    readAloud = shouldSpeak();

                    DialogUtils.showShortToast(getActivity(),
                            AppUtils.ModulePrefs.getTtsMenuLabel(prefsKey, moduleId, defaultSpeakFlag));

                    break;
                }

                case 6:
                {
                    if (volumePanel != null)
                    {
                        volumePanel.setVisibility(View.VISIBLE);
                    }

                    break;
                }

                case 7:
                {
                    selectLanguage();

                    break;
                }

                case 8:

                    editTiming();
                    break;


                case 9:

                    saveLyricsAsSlides();
                    break;


            }

            return true;
        } else {
            return super.onContextItemSelected(aItem);
        }
    }

    /**
     * Turns the lyrics into slide notes: an intro page, then one page per non-empty line. Existing
     * slides are overwritten in order and new slides are inserted for the rest. Example: lines
     * "A", "", "B", "C" with two existing slides give pages [intro, A, B, C]; slide 1 gets intro
     * and slide 2 gets A, and slides for B and C are inserted at positions 2 and 3.
     */
    private void saveLyricsAsSlides() {

        if (lyricsHtml == null || lyricsHtml.equals(""))
        {
            DialogUtils.showLongToast(getActivity(), getString(R.string.mab_no_lyrics_found));
        }
        else
        {


            // The HTML is rendered to text and trimmed before splitting on AppUtils.LINE_BREAK, so
            // markup does not end up in the notes.
            String[] lines = AppUtils.trimText(Html.fromHtml(lyricsHtml)).toString().split(
                    AppUtils.LINE_BREAK);

            ListDatabase db;

            int pagesToWriteOut = 0;
            int effectiveIndex = 0;

            db = new ListDatabase(getActivity());
            AppUtils.openDatabase(db, null, null);

            // A first pass counts non-empty lines so that the pages array can be sized exactly,
            // with one extra slot for the intro.
            for (int i = 0; i < lines.length; i++)
            {
                if (!lines[i].equals(""))
                {
                    pagesToWriteOut++;
                }
            }

            String[] pages = new String[pagesToWriteOut + 1];

            pages[0] = getString(R.string.mab_general_intro);

            int idx = 1;

            for (int i = 0; i < lines.length; i++)
            {
                if (!lines[i].equals(""))
                {
                    pages[idx] = lines[i];
                    idx++;
                }
            }

            if (items != null && items.size() > 0)
            {
                for (ListItem s : items)
                {
                    // When there are more existing slides than pages, the loop stops early and the
                    // remaining slides keep their notes.
                    if (effectiveIndex >= pages.length)
                    {
                        break;
                    }

                    if (!pages[effectiveIndex].equals(""))
                    {
                        db.updateListItemNotes(s.getId(), pages[effectiveIndex]);
                    }

                    effectiveIndex++;
                }
            }

            // effectiveIndex is now the first page that has no slide yet. Each remaining page is
            // inserted as a new child of itemId, with its page index as its position.
            if (effectiveIndex < pages.length)
            {
                for (int i = effectiveIndex; i < pages.length; i++)
                {
                    if (!pages[i].equals(""))
                    {
                        long slideId = db.insertItem(getActivity(), "", i, "",
                                "", "", "",
                                "",
                                (int) itemId, pages[i], 1);


                        if (slideId > 0)
                        {
                            db.updateListItemNotes((int) slideId, pages[i]);
                        }
                    }
                }
            }

            db.closeDatabase();

            // Marks the parent item with queue status 3 before reloading, so the list picks up the
            // written rows.
            DialogUtils.updateQueuedItemStatus((int) itemId, 3);

            refreshList();
        }
    }

    /**
     * Deletes the current slide's row and reloads. When the deleted slide was the last one, the
     * page first steps back one, using a size taken before the reload (5 items at index 4 go to
     * index 3), so the index stays in range.
     */
    @Override
    public void deleteCurrentSlide() {

        if (getActivity() != null && items != null && items.size() > 0)
        {
            super.deleteCurrentSlide();

            boolean endHit = false;

            if (activeModuleIndex < items.size() - 1)
            {
                endHit = false;
            }
            else
            {
                endHit = true;
            }

            // The id is read after super.deleteCurrentSlide, which therefore must leave items and
            // activeModuleIndex in place.
            long _id = items.get(activeModuleIndex).getId();

            ListDatabase db;

            db = new ListDatabase(getActivity());
            AppUtils.openDatabase(db, null, null);

            db.deleteListItem(_id);

            db.closeDatabase();

            if (endHit)
            {
                setCurrentPage(items.size() - 2);
            }

            refreshItems(getActivity(), null);
        }
    }

    /**
     * Finds every view used by the slideshow. playFirstMatch and updateAddEditVisibility must run
     * after their buttons are bound, because both set those buttons directly.
     */
    @Override
    public void bindViews() {
        super.bindViews();

        pageSelectCloseButton = (ImageButton) findView(R.id.ib_ma_pdf_page_select_close);
        pageSeek = (SeekBar) findView(R.id.sb_ma_pdf_page_select);
        pageSelectPanel = (LinearLayout) findView(R.id.ll_ma_pdf_page_select_panel);

        volumeCloseButton = (ImageButton) findView(R.id.ib_vol_close);
        introVolumeSeek = (SeekBar) findView(R.id.sb_intro_vol);
        volumePanel = (LinearLayout) findView(R.id.ll_volume_panel);

        descFull = (AutoFitText) findView(R.id.mab_intro_desc_full);

        imagePanel = (FrameLayout) findView(R.id.mab_intro_img_panel);
        slideImage = (TouchImageView) findView(R.id.mab_intro_image);
        playPauseButton = (ImageButton) findView(R.id.mab_intro_play_pause);

        playFirstMatch(true);

        pageNumView = (TextView) findView(R.id.tv_page_num);

        nextButton = (ImageButton) findView(R.id.mab_intro_next);
        prevButton = (ImageButton) findView(R.id.mab_intro_prev);

        showDescButton = (ImageButton) findView(R.id.ib_intro_show_desc);
        hideDescButton = (ImageButton) findView(R.id.ib_intro_hide_desc);

        playPauseContainer = (LinearLayout) findView(R.id.ll_intro_play_pause);
        nextContainer = (LinearLayout) findView(R.id.ll_intro_next);
        prevContainer = (LinearLayout) findView(R.id.ll_intro_prev);

        controlsPanel = (LinearLayout) findView(R.id.mab_intro_controls);

        listContainer = (LinearLayout) findView(R.id.ll_list_container);
        restartButton = (ImageButton) findView(R.id.mab_intro_restart);
        addEditButton = (ImageButton) findView(R.id.mab_intro_add_edit);

        updateAddEditVisibility();

        titleView = (TextView) findView(R.id.mab_intro_title);
        // Selecting the title lets a marquee-ellipsized TextView scroll its text.
        titleView.setSelected(true);
        descView = (TextView) findView(R.id.mab_intro_desc);
        // A scrolling movement method lets long descriptions scroll inside the fixed-height view;
        // showCurrentSlide resets the scroll on each page.
        descView.setMovementMethod(new ScrollingMovementMethod());

        if (titleColor != 0)
        {
            titleView.setTextColor(titleColor);
        }

        if (descColor != 0)
        {
            descView.setTextColor(descColor);
        }

    }

    @Override
    boolean allowsSwipe() {
        return !swipeDisabled;
    }

    /**
     * The add/edit button is hidden while playing. When shown, it is registered for the context
     * menu, which its click handler opens.
     */
    private void updateAddEditVisibility() {

        if (playing)
        {
            addEditButton.setVisibility(View.GONE);
        }
        else
        {
            addEditButton.setVisibility(View.VISIBLE);
            registerForContextMenu(addEditButton);
        }
    }

    /**
     * Converts fling limits from density-independent values to pixels, then wires every control.
     * Example at densityDpi 480: x = 480 × 100 / 160 = 300 px, y = 750 px, velocity = 480 px/s.
     * The added 0.5 rounds to the nearest pixel.
     */
    @Override
    public void bindListeners() {

        DisplayMetrics density = getResources().getDisplayMetrics();

        flingXThreshold = (int) (density.densityDpi * 100.0f / 160.0f + 0.5);
        flingYThreshold = (int) (density.densityDpi * 250.0f / 160.0f + 0.5);
        flingVelocityThreshold = (int) (density.densityDpi * 160.0f / 160.0f + 0.5);

        pageNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening the page picker pauses playback, and the bar is set to the current page.
                // That programmatic setProgress happens while tracking is false, so it does not
                // change the slide.
                pageSelectPanel.setVisibility(View.VISIBLE);

                pausePlayback();

                pageSeek.setProgress(activeModuleIndex);
            }
        });

        pageSelectCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageSelectPanel.setVisibility(View.GONE);
            }
        });

        pageSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // True only between the user's touch start and release, so progress changes made from
            // code are ignored.
            boolean tracking = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                tracking = false;

                setCurrentPage(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                tracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (tracking) {

                    // While dragging, the slide follows the bar immediately without animation, and
                    // the audio is sought to the matching position. The final position is
                    // committed through setCurrentPage on release.
                    activeModuleIndex = i;
                    skipAnimation = true;
                    showCurrentSlide(false);

                    if (isAudioSyncEnabled())
                    {
                        setAudioPosition(false, 2);
                    }

                    onPageSeek();
                }
            }
        });

        volumeCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                volumePanel.setVisibility(View.GONE);
            }
        });

        introVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            boolean tracking = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                tracking = false;

                // Volume is applied live while dragging but stored only on release, so the
                // preference is written once per drag.
                AppUtils.ModulePrefs.setVolume(AppUtils.getPrefsKey(), moduleId, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                tracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (tracking) {

                    if (AppContextProvider.getInstance().getAudioPlayer() != null) {
                        AppContextProvider.getInstance().getAudioPlayer().applyVolume(i);
                    }
                }
            }
        });

        // A single detector serves the image, description and full-text views, so a fling on any
        // of them changes the slide.
        final GestureDetector detector = new GestureDetector(new FlingListener());

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                return detector.onTouchEvent(event);
            }
        };

        slideImage.setOnTouchListener(touchListener);
        descView.setOnTouchListener(touchListener);
        descFull.setOnTouchListener(touchListener);

        // The container and the button both toggle, so taps next to the small icon also work.
        playPauseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(true, true, true);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(true, true, true);
            }
        });

        nextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextSlide();
            }
        });

        prevContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                previousSlide();
            }
        });

        addEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.showContextMenu();
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rewinds to the first slide.
                updateListVisibility();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextSlide();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                previousSlide();
            }
        });

        showDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pausePlayback();

                updateDescVisibility(true);
            }
        });

        hideDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pausePlayback();

                updateDescVisibility(false);
            }
        });
    }

    /**
     * Hides the page picker, rewinds the audio to 0, and shows slide 0 with the backwards
     * animation. An empty list leaves everything in place.
     */
    void updateListVisibility() {

        pageSelectPanel.setVisibility(View.GONE);

        if (items != null && items.size() > 0) {

            setAudioPosition(true, 3);
            setCurrentPage(0);
            showCurrentSlide(true);
        }
    }

    /**
     * Audio timing and seeking apply only when audio is enabled, a source is set and audio is not
     * disabled.
     */
    private boolean isAudioSyncEnabled() {
        return audioEnabled && !audioPath.equals("") && !audioDisabled;
    }

    /**
     * Seeks the shared audio player to 0 when g is true, otherwise to the current page's start
     * position. Example: slideDelayMs 8000 at page index 3 seeks to 24000 ms. source only
     * identifies the caller in the log.
     */
    void setAudioPosition(boolean g, int source) {

        if (AppContextProvider.getInstance().getAudioPlayer() != null)
        {
            Log.d("AUDIOX", "setAudioPosition() " + source);
            AppContextProvider.getInstance().getAudioPlayer().seekTo(g ? 0 : hasPagerContent());
        }
    }

    int hasPagerContent() {
        return getAudioPositionMs();
    }

    /**
     * togglePlayback flips the state, so calling it only while playing makes this a pause that
     * never starts playback.
     */
    private void pausePlayback()
    {
        if (playing)
        {
            togglePlayback(true, true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 13 is the media-preparation screen launched by checkMediaAndStart. Whatever the
        // result code, the audio is prepared again from the now-cached file and the slide is
        // redrawn.
        if (requestCode == 13)
        {
            applyAudioSource();

            showCurrentSlide(false);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when a next slide exists, or looping wraps around, and auto-advance is on and playback
     * is not already running. For 5 items at index 4 it is true only when loop is set.
     */
    private boolean canAdvance()
    {
        return items != null
                && (loop || activeModuleIndex < items.size() - 1)
                && autoAdvance
                && !playing;
    }

    /**
     * Collects Drive media missing from the cache, meaning slide images (only in synced mode) plus
     * the audio track. If any are missing, playback is stopped and the prepare-media screen is
     * launched with request 13. onActivityResult then reloads the audio and redraws.
     */
    private void checkMediaAndStart() {

        if (getActivity() != null && !getActivity().isFinishing() && items != null )
        {
            List<GuideItem> allItems = new ArrayList<GuideItem>();
            int numberMissing = 0;

            if (syncedMode)
            {
                // Each slide's category holds its image source. Only Drive ids with no local copy
                // count as missing.
                for (ListItem item : items)
                {
                    String currentSlideSource = item.getCategory();

                    if (currentSlideSource != null && !currentSlideSource.equals(""))
                    {
                        if (DialogUtils.isDriveId(currentSlideSource))
                        {
                            if (AppUtils.findLocalFile(getActivity(), DialogUtils.driveBaseName(currentSlideSource),
                                    AppUtils.getFileExtension(currentSlideSource), false)
                                    == null && !containsSlide(allItems, currentSlideSource))
                            {
                                numberMissing++;

                                allItems.add(new GuideItem(item.getTitle(), item.getComment(),
                                        currentSlideSource, ""));
                            }
                        }
                    }
                }
            }

            if (!audioPath.equals("") && DialogUtils.isDriveId(audioPath))
            {
                if (AppUtils.findLocalFile(getActivity(), DialogUtils.driveBaseName(audioPath),
                        AppUtils.getFileExtension(audioPath), false)
                        == null && !containsSlide(allItems, audioPath))
                {
                    numberMissing++;

                    allItems.add(
                            new GuideItem("", "",
                                    "", audioPath));
                }
            }

            // Without feature "4" the preparation screen is never opened: launchPending is set, so
            // the slide is just shown.
            if (numberMissing > 0 && !AppUtils.isFeatureEnabled("4"))
            {
                this.launchPending = true;
                numberMissing = 0;
            }

            // launchPending stays true after the first launch, so later loads skip straight to
            // showing the slide.
            if (numberMissing > 0 && launchPending == false)
            {
                // Before leaving for the preparation screen, this returns to page 0, pauses,
                // rewinds the audio, shuts down speech and cancels pending advances, so nothing
                // runs in the background.
                setCurrentPage(0);
                pausePlayback();
                setAudioPosition(true, 4);

                updateTitleVisibility();

                if (this.advanceRunnable != null && uiHandler != null)
                {
                    uiHandler.removeCallbacks(this.advanceRunnable);

                    uiHandler.removeCallbacks(this.speechDoneRunnable);
                    speechDoneRunnable = null;
                }

                Intent i = new Intent(getActivity(), MabActivityPrepareMedia.class);

                i.putExtra("SLIDESHOWMODE", true);
                i.putExtra("SYNCEDSLIDESHOWMODE", true);

                i.putExtra("PLAYLISTMODE", true);

                i.putExtra("ISLIGHTTHEME",
                            getActivity().getIntent().getIntExtra("EX_LT_THM_OVRIDE",
                                    ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST);

                i.putExtra("SLIDELIST", (Serializable) allItems);

                startActivityForResult(i, 13);

                this.launchPending = true;
            }
            else
            {
                showCurrentSlide(false);

                // Auto-starts when canAdvance allows it. After recreation, playing was restored as
                // true, which makes canAdvance false, so the wasPlaying branch restarts the timer
                // instead.
                if (canAdvance()) {

                    togglePlayback(true, true, true);

                } else if (wasPlaying) {

                    cancelTimer2();
                }
            }
        }
    }

    /**
     * Clears both playing flags so that togglePlayback takes its start path. doAudioControl is
     * false, so the timer resumes without restarting the audio track.
     */
    void cancelTimer2()
    {
        wasPlaying = false;
        playing = false;

        togglePlayback(false, true, true);
    }

    private boolean containsSlide(List<GuideItem> allItems, String s) {

        if (allItems != null)
        {
            for (GuideItem item : allItems)
            {
                if (item.getIcon().equals(s))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One toggle button shows at a time: show while hidden, hide while shown. A blank description
     * hides both buttons and the view.
     */
    private void updateDescVisibility(boolean show) {

        boolean descBlank = descView.getText().
                toString().equals("");

        showDescButton.setVisibility(!show && !descBlank ? View.VISIBLE : View.GONE);
        hideDescButton.setVisibility(show && !descBlank ? View.VISIBLE : View.GONE);
        descView.setVisibility(show && !descBlank ? View.VISIBLE : View.GONE);
    }

    /**
     * true puts the play icon on the button and false the pause icon, in the light or dark
     * drawable. A zombie module reads the theme from the host intent's override extra, others from
     * isLightTheme.
     */
    void playFirstMatch(boolean isPlayMode) {
        if (getActivity() != null)
        {
            boolean isLightTheme = isZombieModule() ?
                 getActivity().getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST
                    : isLightTheme();

            if (isPlayMode)
            {
                playPauseButton.setImageDrawable(
                        (isLightTheme) ?
                                getActivity().getResources()
                                        .getDrawable(R.drawable.images_slideshow_light_theme) :
                                getActivity().getResources()
                                        .getDrawable(R.drawable.images_slideshow));
            }
            else
            {
                playPauseButton.setImageDrawable(
                        (isLightTheme) ?
                                getActivity().getResources()
                                        .getDrawable(R.drawable.av_pause_light_theme) :
                                getActivity().getResources()
                                        .getDrawable(R.drawable.av_pause));
            }
        }
    }

    /**
     * When auto-advance is off, manual navigation also pauses. The audio then follows the new
     * page.
     */
    private void previousSlide()
    {
        if (!autoAdvance)
        {
            pausePlayback();
        }

        movePrevAndShow();

        if (isAudioSyncEnabled())
        {
            setAudioPosition(false, 5);
        }
    }

    private void nextSlide()
    {
        if (!autoAdvance)
        {
            pausePlayback();
        }

        boolean endHit = false;

        // At the last slide without looping, the tap does nothing: no page change and no audio
        // seek.
        if (activeModuleIndex == items.size() - 1 )
        {
            endHit = true;
        }
        else
        {
            endHit = false;
        }

        if (!endHit || loop)
        {
            playPauseButtonAdvance();

            if (isAudioSyncEnabled())
            {
                setAudioPosition(false, 6);
            }
        }
    }

    @Override
    public void onHostPause() {

        super.onHostPause();

        // Playback is paused on leave, but playing is set back to true so onHostResume restarts it.
        // Audio keeps going across configuration changes.
        if (playing || (!started && canAdvance()))
        {
            if (isAdded())
            {
                // Audio stops only when the activity is really leaving. During a configuration
                // change it keeps going, and onHostResume checks the player before restarting it.
                togglePlayback(!getActivity().isChangingConfigurations(), true, false);
            }

            playing = true;
        }

        // The speech engine is always shut down on pause. A pending speech-triggered advance is
        // removed too, so no slide changes while hidden.
        updateTitleVisibility();

        if (uiHandler != null && speechDoneRunnable != null)
        {
            uiHandler.removeCallbacks(speechDoneRunnable);
        }
    }

    /**
     * Pauses when playing, otherwise starts. doAudioControl decides whether the audio track is
     * stopped or started. comingFromUi makes a pause also stop speech. showContext makes the call
     * on an empty list open the add/edit menu instead, so the user can add a first slide.
     * setPlayingState always gets the final state.
     */
    void togglePlayback(boolean doAudioControl, boolean comingFromUi, boolean showContext)
    {


        if (items != null && items.size() > 0)
        {
            if (this.playing)
            {
                // Controls hidden by an earlier start are shown again, so the paused user can
                // reach them.
                if (hideControlsEnabled && controlsPanel.getVisibility() == View.GONE)
                {
                    controlsPanel.setVisibility(View.VISIBLE);
                }

                //pausing
                this.playing = false;

                playFirstMatch(true);

                if (uiHandler != null)
                {
                    // Both timer paths are cancelled, so no advance fires after pausing.
                    uiHandler.removeCallbacks(advanceRunnable);

                    uiHandler.removeCallbacks(speechDoneRunnable);
                    speechDoneRunnable = null;
                }

                if (tts != null && comingFromUi)
                {
                    tts.stop();
                }


                if (doAudioControl && !audioTrack.equals(""))
                {
                    stopAudio();
                }

            }
            else
            {
                if (!audioTrack.equals(""))
                {
                    int vol = AppUtils.ModulePrefs.getVolume(AppUtils.getPrefsKey(), moduleId);

                    // With the alternate player, each start prepares the track again and sets up
                    // the delay, progress handler and volume before starting. The other player
                    // reuses the track prepared in applyAudioSource.
                    if (AppContextProvider.getInstance().useAlternatePlayer)
                    {
                        if (doAudioControl)
                        {
                            audioTrack = prepareAudioTrack(audioPath, true, null, null,
                                    null, false, null, false);

                            if (isAudioSyncEnabled())
                            {
                                Long durationLong = getAudioDurationMs();

                                if (durationLong != null)
                                {
                                    computeSlideDelay(durationLong);
                                }
                            }

                            if (AppContextProvider.getInstance().getAudioPlayer() != null)
                            {
                                AppContextProvider.getInstance().getAudioPlayer().setProgressHandler(messageHandler);

                                AppContextProvider.getInstance().getAudioPlayer().applyVolume(vol);
                            }

                            startAudioTrack(audioTrack, loop);
                        }

                        // The stored volume is applied even when the audio was not restarted, so
                        // changes made while paused take effect.
                        if (AppContextProvider.getInstance().getAudioPlayer() != null)
                        {
                            AppContextProvider.getInstance().getAudioPlayer().applyVolume(vol);
                        }
                    }
                    else
                    {
                        if (doAudioControl)
                        {
                            startAudioTrack(audioTrack, loop);
                        }

                        if (AppContextProvider.getInstance().getAudioPlayer() != null)
                        {
                            AppContextProvider.getInstance().getAudioPlayer().applyVolume(vol);
                        }
                    }
                }

                pageSelectPanel.setVisibility(View.GONE);

                if (hideControlsEnabled)
                {
                    controlsPanel.setVisibility(View.GONE);
                }


                //playing
                if (activeModuleIndex == items.size() - 1)
                {
                    setCurrentPage(0);

                    showCurrentSlide(false);

                    if (isAudioSyncEnabled())
                    {
                        setAudioPosition(true, 7);
                    }
                }

                this.playing = true;

                playFirstMatch(false);

                Long duration = null;

                // The delay is recomputed on each start from the track's duration, so it reflects
                // the current slide count.
                if (!audioTrack.equals("") && audioEnabled)
                {
                    duration = getAudioDurationMs();

                    if (duration != null)
                    {
                        computeSlideDelay(duration);
                    }
                }

                // In timer mode the advance is scheduled here, and synced audio jumps to the
                // current page first. In speech mode no timer is posted; scheduleNextAfterSpeech
                // advances when an utterance ends.
                if (!isAudioPrefEnabled())
                {
                    if (!audioTrack.equals("") && isAudioSyncEnabled() && duration != null)
                    {
                        setAudioPosition(false, 8);
                    }

                    scheduleAdvance(slideDelayMs, false);
                }

                if (readAloud)
                {
                    // Any old engine is shut down, so speak builds a new one. Its init callback
                    // then speaks the text once the engine is ready.
                    if (tts != null)
                    {
                        tts.stop();
                        tts.shutdown();
                        tts = null;
                    }

                    // hasText is true when the slide has a non-empty category, which is its image
                    // source. Image slides speak their description, and text slides use
                    // currentSpokenText's fallbacks.
                    if (hasText())
                    {
                        speak(getCurrentText().toString(), false);
                    }
                    else
                    {
                        speak(currentSpokenText(), false);
                    }
                }
            }

            updateAddEditVisibility();

            restartButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        else
        {
            // Errors from opening the menu are caught, so a context menu that cannot be shown does
            // not crash the toggle.
            if (showContext)
            {
                try
                {
                    if (getActivity() != null && !getActivity().isFinishing() && addEditButton != null)
                    {
                        try
                        {
                            getActivity().openContextMenu(addEditButton);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        setPlayingState(playing);
    }

    /**
     * True when speech, not the timer, moves the slides. In a zombie module that follows the
     * stored read-aloud preference. Elsewhere it follows audioDisabled.
     */
    boolean isAudioPrefEnabled() {

        if (isZombieModule())
        {
            return AppUtils.ModulePrefs.isReadAloudOn(AppUtils.getPrefsKey(), moduleId,
                            defaultSpeakFlag);
        }
        else
        {
            return audioDisabled;
        }
    }

    /**
     * Removes and forgets both runnables. Unlike a pause, the playing flag and the controls are
     * untouched.
     */
    void cancelTimer() {

        if (uiHandler != null)
        {
            uiHandler.removeCallbacks(advanceRunnable);

            advanceRunnable = null;

            uiHandler.removeCallbacks(speechDoneRunnable);

            speechDoneRunnable = null;
        }
    }

    /**
     * Splits the audio evenly across slides with a floor of one second. Examples: 180000 ms over
     * 12 slides gives 15000 ms; 2000 ms over 4 slides gives 500, which is raised to 1000. Zero,
     * negative or null durations and an empty list keep the old delay; items must be non-null.
     */
    void computeSlideDelay(Long duration) {
        if (duration != null && duration > 0 && items.size() > 0)
        {
            this.slideDelayMs = Math.max(1000, (int) (duration / items.size()));
        }
    }

    /**
     * The first advance fires after delay, and each later one reposts itself using the current
     * slideDelayMs, as long as playback continues in timer mode. A pause or a switch to speech
     * mode ends the chain.
     */
    void scheduleAdvance(long delay, boolean allowAdvance)
    {
        this.advanceRunnable = new Runnable() {
            @Override
            public void run() {

                playPauseButtonAdvance();

                if (uiHandler != null && playing && !isAudioPrefEnabled())
                {
                    uiHandler.postDelayed(advanceRunnable, slideDelayMs);
                }
            }
        };

        if (uiHandler != null)
        {
            uiHandler.postDelayed(this.advanceRunnable, delay);
        }
    }

    @Override
    public void onHostResume() {

        super.onHostResume();

        if (this.playing && isAdded())
        {
            // playing is cleared so that togglePlayback takes its start path. If the player is
            // still running (it kept going through a configuration change), the audio is not
            // restarted.
            this.playing = false;

            boolean pauseMode = AppContextProvider.getInstance().getAudioPlayer() != null
                    && AppContextProvider.getInstance().getAudioPlayer().isPlaying();

            this.togglePlayback(!pauseMode, true, true);
        }
    }

    /**
     * Writes the keys that restoreState and onCreate read back, then lets the base class add its
     * own.
     */
    @Override
    public void saveState(Bundle outState) {

        outState.putString("ttl", this.title);
        outState.putString("desc", this.desc);
        outState.putInt("bgc", this.bgColor);
        outState.putInt("ttlc", this.titleColor);
        outState.putInt("desc", this.descColor);
        outState.putSerializable("s", (Serializable) this.slides);
        outState.putBoolean("mIsPlaying", playing);
        outState.putBoolean("mStarted", started);
        outState.putBoolean("mPrefsShownInZombie", prefsShown);

        super.saveState(outState);
    }

    /**
     * Moves back one page, staying at 0 on the first slide with no wrap-around, and shows it with
     * the backwards animation.
     */
    private void movePrevAndShow() {

        pageSelectPanel.setVisibility(View.GONE);

        setCurrentPage(Math.max(0, activeModuleIndex - 1));

        showCurrentSlide(true);

        onSlideChanged();
    }

    /**
     * Moves forward one page. From the last slide it wraps to 0 only when looping; otherwise the
     * index stays put, and showCurrentSlide then stops playback. Example: 5 slides at index 4
     * without loop stay at 4.
     */
    void playPauseButtonAdvance()
    {
        pageSelectPanel.setVisibility(View.GONE);

        if (items != null)
        {
            if (this.activeModuleIndex == items.size() - 1 && this.loop)
            {
                setCurrentPage(0);
            }
            else
            {
                setCurrentPage(Math.min(items.size() - 1, activeModuleIndex + 1));
            }

            showCurrentSlide(false);

            onSlideChanged();
        }
    }

    /**
     * Draws the current page. With no items the views are cleared. Otherwise the title,
     * navigation, description, counter and seek range are updated, and the image or text is
     * swapped in through displaySlide. When the image view already holds a drawable and an
     * outgoing animation exists, the swap waits for that animation to end.
     */
    void showCurrentSlide(final boolean backwards) {

        if (getActivity() == null || getActivity().isFinishing() || slideImage == null)
            return;


        if (items == null || items.size() <= 0)
        {
            descView.setText("");
            descView.setScrollY(0);

            titleView.setText("");
            pageNumView.setText("");

            slideImage.setImageDrawable(null);
            descFull.setText("");

            hideDescButton.setVisibility(View.GONE);
            showDescButton.setVisibility(View.GONE);
        }
        else
        {

            boolean isLast;

            if (this.activeModuleIndex == items.size() - 1)
            {
                isLast = true;
            }
            else
            {
                isLast = false;
            }

            // A zombie host is told that the last slide has been reached, each time it is shown.
            if (isLast && this.isZombieModule())
            {
                ( (MabActivityZombieModule) this.getActivity()).onLastSlide();
            }


            nextButton.setVisibility(isLast ? View.GONE : View.VISIBLE);
            prevButton.setVisibility(this.activeModuleIndex == 0 ? View.GONE : View.VISIBLE);

            String title = items.get(activeModuleIndex).getTitle();

            titleView.setText(title);

            // With no current drawable there is nothing to animate out, so the new slide is drawn
            // at once.
            if (slideImage.getDrawable() == null)
            {
                displaySlide(backwards);
            }
            else
            {
                int animResId = getOutAnimation(backwards);

                if (animResId == 0)
                {
                    displaySlide(backwards);
                }
                else
                {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), animResId);

                    if (showingImage)
                    {
                        slideImage.startAnimation(anim);
                    }
                    else
                    {
                        descFull.startAnimation(anim);
                    }

                    // Attach listener to end of animation
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {

                            displaySlide(backwards);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            }

            if (hasText())
            {
                titleView.setVisibility(title.equals("") || hideTitle ? View.GONE : View.VISIBLE);

                descView.setText(getCurrentText());
                descView.setScrollY(0);

                // While auto-playing, speech comes from togglePlayback or displaySlide. Here the
                // description is spoken only when the show cannot advance on its own, or on the
                // last slide.
                if (readAloud &&
                        (!canAdvance() || isLast) )
                {
                    speak(getCurrentText().toString(), false);

                }
            }
            else
            {
                titleView.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
                descView.setText("");
                descView.setScrollY(0);
            }

            // Reaching the last slide while playing without loop pauses. doAudioControl is false,
            // so the audio track keeps playing.
            if (this.playing && isLast && !this.loop )
            {
                togglePlayback(false, false, true);
            }

            // The counter is 1-based ("3/10" for index 2 of 10), while the seek bar runs from 0 to
            // size − 1.
            pageNumView.setText((activeModuleIndex + 1) + "/" + items.size());
            pageSeek.setMax(items.size() - 1);

            updateDescVisibility(!showDesc);

            updateAddEditVisibility();

            skipAnimation = false;

            // In a zombie module, the first drawn page opens the preferences panel (menu choice 7)
            // unless it is already open. On page 0 it also opens the add/edit menu. prefsShown
            // keeps this to once.
            if (isZombieModule() && !prefsShown)
            {
                prefsShown = true;

                if (getActivity() instanceof MabDriveRootSherlockActivity)
                {
                    MabDriveRootSherlockActivity mda = (MabDriveRootSherlockActivity) getActivity();

                    if (!mda.isPanelOpen(false))
                    {
                        mda.showMenuChoice(7, 0, false, false);
                    }
                }

                if (activeModuleIndex == 0 && getActivity() != null && !getActivity().isFinishing() && addEditButton != null)
                {
                    try
                    {
                        getActivity().openContextMenu(addEditButton);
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
     * True when the current slide has a non-empty category, its image source. Also false when the
     * list is null or the index is past its end.
     */
    private boolean hasText() {

        if (items == null || activeModuleIndex >= items.size())
            return false;

        String s = items.get(activeModuleIndex).getCategory();

        return s != null && !s.equals("");
    }

    /**
     * Prefers the formatted description, falls back to the plain comment, and trims the result. An
     * empty list gives "".
     */
    private CharSequence getCurrentText() {

        if (items != null && items.size() > 0)
        {
            CharSequence csf = items.get(activeModuleIndex).getFormattedDescription();

            if (csf == null)
            {
                csf = items.get(activeModuleIndex).getComment();
            }

            return AppUtils.trimText(csf);
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the placeholder picture drawable for the current theme. It is shown for text slides
     * and whenever an image cannot be loaded.
     */
    int updateColumnCount() {
        return isLightTheme() ?
                R.drawable.content_picture_light_theme :
                R.drawable.content_picture;
    }

    /**
     * Puts the current slide on screen. A slide with no category becomes a text slide. A numeric
     * category is a drawable resource id. A Drive id is loaded from its local cached copy, and any
     * other value is parsed as a URI. A missing or undecodable image is downloaded in the
     * background outside synced mode; otherwise the placeholder is shown.
     */
    private void displaySlide(final boolean backwards)
    {
        if (items != null && items.size() > 0)
        {
            try
            {
                progressLabel.setText("");

                if (!hasText())
                {
                    showTextSlide(backwards);

                    if (!syncedMode)
                    {
                        preloadNextSlide(backwards);
                    }
                }
                else
                {
                    if (hasNoText())
                    {
                        descFull.setText(getCurrentText());
                    }

                    String currentUri = items.get(activeModuleIndex).getCategory();

                    showImagePanel(true);

                    String googleId = DialogUtils.isDriveId(currentUri) ?
                            DialogUtils.driveBaseName(currentUri) : null;

                    // Each new image starts unzoomed, whatever zoom the previous slide had.
                    slideImage.resetZoom();

                    if (googleId == null && DialogUtils.isInteger(currentUri))
                    {
                        showingImage = true;

                        slideImage.setImageResource(Integer.valueOf(currentUri));
                    }
                    else
                    {
                        // isPivot marks a non-Drive source, which is read directly from its parsed
                        // URI with no cache lookup.
                        boolean isPivot = (googleId == null);

                        File currentImage = isPivot ? null : AppUtils.
                                findLocalFile(getActivity(), googleId, AppUtils.getFileExtension(currentUri), false);

                        Bitmap bitmap = null;

                        boolean logicalFailure = true;

                        if (currentImage == null && !isPivot)
                        {
                            logicalFailure = true;
                        }
                        else
                        {
                            if (progressBarLayout != null)
                            {
                                progressBarLayout.setVisibility(View.INVISIBLE);
                                hideProgress();
                            }

                            Uri imgUri = isPivot ? Uri.parse(currentUri) :
                                    AppUtils.toFileUri(currentImage.getAbsolutePath());

                            bitmap = DialogUtils.loadBitmapFromUri(getActivity(), imgUri, getDefaultTransition2(), true);


                            if (bitmap != null) {

                                logicalFailure = false;
                                showingImage = true;

                                slideImage.setImageBitmap(bitmap);


                                int preImageTransitionResId = getInAnimation(backwards);

                                if (preImageTransitionResId != 0) {
                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), preImageTransitionResId);
                                    slideImage.startAnimation(anim);
                                }

                                // After the image is shown, the next slide's Drive image is
                                // fetched in the background, forward only.
                                if (!syncedMode) {
                                    preloadNextSlide(backwards);
                                }
                            }

                        }

                        if (logicalFailure)
                        {
                            showingImage = true;

                            // The image view is cleared and the progress bar shown while
                            // AppUtils.loadImage fetches the file. The request is tagged with
                            // activeModuleIndex, so the callbacks can tell whether the user has
                            // moved on.
                            if (!syncedMode)
                            {
                                slideImage.setImageBitmap(null);

                                if (progressBarLayout != null)
                                {
                                    progressBarLayout.setVisibility(View.VISIBLE);
                                    showProgress();
                                }


                                Log.d("ASPECIAL", "CALLING METHOD WITH id = " + activeModuleIndex);

                                AppUtils.loadImage(getActivity(), null, currentUri,
                                getDefaultTransition2(), null, null, fallbackImage,


                                        new FileDownloadTask.DownloadListener() {

                                            @Override
                                            public void onDownloadComplete(int portalId, String cloudPath, String fileId, String id, String extension, boolean downloaded, int currentPage)
                                            {
                                                Log.d("ASPECIAL", "id = " + currentPage + ": currpage = " + activeModuleIndex );


                                                // Results for a page the user has already left are
                                                // dropped, so a late download never replaces the
                                                // current slide.
                                                if (currentPage == activeModuleIndex && isAdded())
                                                {
                                                    Log.d("ASPECIAL", "id = " + currentPage + ": LOAD BMP" );

                                                    // The Drive id is rebuilt from the resource prefix
                                                    // and the returned file id, and the file is read
                                                    // from the cache folder where the download was
                                                    // written.
                                                    final String rId = Uri.parse(getResources()
                                                            .getString(R.string.google_driveid_prefix) + fileId).toString();

                                                    if (DialogUtils.isDriveId(rId))
                                                    {
                                                        final Uri fetchedUri = AppUtils.toFileUri(
                                                                AppUtils.getCacheFolder((Context) getActivity(), false) +
                                                                        DialogUtils.driveFileName(rId));

                                                        Log.d("ASPECIAL", "displayUri = " + fetchedUri + ":" + true);

                                                        try {

                                                            Bitmap displayBmp = DialogUtils.loadBitmapFromUri(getActivity(), fetchedUri,
                                                                    getDefaultTransition2(), true);




                                                            if (displayBmp != null && !displayBmp.isRecycled()) {

                                                                slideImage.setImageBitmap(displayBmp);

                                                                int preImageTransitionResId = getInAnimation(backwards);

                                                                if (preImageTransitionResId != 0) {
                                                                    Animation anim = AnimationUtils.
                                                                            loadAnimation(getActivity(), preImageTransitionResId);
                                                                    slideImage.startAnimation(anim);
                                                                }


                                                            } else {
                                                                slideImage.setImageResource(updateColumnCount());
                                                            }

                                                        } catch (IOException e) {

                                                            slideImage.setImageResource(updateColumnCount());

                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        slideImage.setImageResource(updateColumnCount());
                                                    }

                                                    if (progressBarLayout != null)
                                                    {
                                                        progressBarLayout.setVisibility(View.INVISIBLE);
                                                        hideProgress();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onDownloadError(int process, String currentPath, int currentPage, int id)
                                            {
                                                Log.d("ASPECIAL", "id=" + id + " :failure = " + currentPath + ":" + currentPage);


                                                // A failure matching the current page shows the
                                                // placeholder and hides the progress bar. Failures
                                                // for other pages are ignored.
                                                if (id == activeModuleIndex )
                                                {
                                                    slideImage.setImageResource(updateColumnCount());

                                                    if (progressBarLayout != null)
                                                    {
                                                        progressBarLayout.setVisibility(View.INVISIBLE);
                                                        hideProgress();
                                                    }
                                                }
                                            }
                                        }


                                        , false, null, false,activeModuleIndex, true, null, false);

                                preloadNextSlide(backwards);
                            }
                            else
                            {
                                // In synced mode a missing file is not fetched here, because
                                // checkMediaAndStart gathers missing files for the preparation
                                // screen instead.
                                slideImage.setImageResource(updateColumnCount());
                            }
                        }
                    }

                }
            }
            catch (IOException iex)
            {
                showingImage = true;
                slideImage.setImageResource(updateColumnCount());
                iex.printStackTrace();
            }
        }
    }

    /**
     * Starts a background download of the next slide's image only when moving forward and only for
     * a Drive file with no local copy. Resource ids and plain URIs are skipped. The request is
     * tagged with page activeModuleIndex + 1.
     */
    private void preloadNextSlide(boolean backwards) {
        if (!backwards)
        {
            //preload next slide
            String currentUri = findNextSlideSource();

            if (currentUri != null)
            {
                boolean googleBased = DialogUtils.isDriveId(currentUri);

                String googleId = googleBased ?
                        DialogUtils.driveBaseName(currentUri) : null;

                if (!(googleId == null) || !DialogUtils.isInteger(currentUri))
                {
                    boolean isPivot = (googleId == null);

                    File currentImage = isPivot ? null : AppUtils.
                            findLocalFile(getActivity(), googleId, AppUtils.getFileExtension(currentUri), false);

                    boolean logicalFailure = true;

                    if (currentImage != null || isPivot)
                    {
                        logicalFailure = false;
                    }

                    if (logicalFailure)
                    {
                        AppUtils.loadImage(getActivity(), null, currentUri, getDefaultTransition2(), null, null,
                        null, null, false, null, false, activeModuleIndex + 1, true, null, false);
                    }
                }
            }
        }
    }

    /**
     * Scans forward from the next page, past empty or null categories, to the first image source,
     * and returns null when none remains. Example: at index 2, with slides 3 and 4 empty and slide
     * 5 holding "x", it returns "x".
     */
    private String findNextSlideSource() {

        String currentUri = null;

        if (items != null && this.activeModuleIndex + 1 < items.size())
        {
            int nextIndex = this.activeModuleIndex;


            while (true)
            {
                nextIndex +=1;

                if (nextIndex >= items.size())
                {
                    currentUri = null;
                    break;
                }

                currentUri = items.get(nextIndex).getCategory();

                if (currentUri != null && !currentUri.equals(""))
                {
                    break;
                }
            }
        }

        return currentUri;
    }

    /**
     * The image panel and the full-text view are mutually exclusive. Showing the image also clears
     * the full text, so old text cannot show through.
     */
    void showImagePanel(boolean showImage)
    {
        imagePanel.setVisibility(showImage ? View.VISIBLE : View.GONE);
        descFull.setVisibility(showImage ? View.GONE : View.VISIBLE);

        if (showImage)
        {
            descFull.setText("");
        }
    }

    /**
     * Speech text falls back from the description, to the title, to the literal "No text", so the
     * engine always gets something to say.
     */
    private String currentSpokenText() {

        CharSequence currentSpokenText = getCurrentText();
        String currentSpokenTitle = items.get(activeModuleIndex).getTitle();

        if (!currentSpokenText.toString().equals(""))
        {
            return currentSpokenText.toString();
        }
        else if (!currentSpokenTitle.equals(""))
        {
            return currentSpokenTitle;
        }
        else
        {
            return "No text";
        }
    }

    /**
     * Shows a text-only slide in the full-text view. The image view gets the placeholder, the text
     * is spoken when readAloud is on, and the incoming animation plays. When the title is visible,
     * the text is set again once the animation ends.
     */
    private void showTextSlide(boolean backwards)
    {
        if (getActivity() == null)
        {
            return;
        }

        showImagePanel(false);

        showingImage = false;

        slideImage.setImageResource(updateColumnCount());

        if (items != null && items.size() > 0) {


            CharSequence currentText = getCurrentText();
            items.get(activeModuleIndex).getTitle();

            descFull.setText(currentText);

            if (readAloud)
            {
                speak(currentSpokenText(), false);
            }

            int preImageTransitionResId = getInAnimation(backwards);

            if (preImageTransitionResId != 0)
            {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), preImageTransitionResId);
                descFull.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (SlideshowFragment.this.titleView.getVisibility() == View.VISIBLE)
                        {
                            refreshDescription();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }


        }
    }

    /**
     * Maps transitionStyle and direction to an incoming animation resource, or 0 for none. Drags
     * on the seek bar set skipAnimation, which returns 0. showCurrentSlide clears that flag after
     * its synchronous displaySlide call, so images that finish downloading later animate again.
     */
    private int getInAnimation(boolean backwards) {

        if (skipAnimation == false)
        {
            switch (transitionStyle)
            {
                case 0:

                    return 0;

                case 1:

                    return R.anim.fade_in;

                case 2:

                    return backwards ? R.anim.slide_in_left_simple : R.anim.slide_in_right_simple;

                case 3:

                    return backwards ? R.anim.slide_in_left_slots_fast : R.anim.slide_in_right_slots_fast;


                case 4:

                    return backwards ? R.anim.slide_in_left_disc : R.anim.slide_in_right_disc;

                case 5:

                    return R.anim.zoom_appear;
            }
        }

        return 0;
    }

    /**
     * The outgoing counterpart of getInAnimation. Backwards motion uses the mirrored direction, so
     * forward slides leave to the left and backward slides to the right.
     */
    private int getOutAnimation(boolean backwards)
    {
        if (skipAnimation == false)
        {
            switch (transitionStyle)
            {
                case 0:

                    return 0;

                case 1:

                    return R.anim.fade_out;

                case 2:

                    return backwards ? R.anim.slide_out_right_simple : R.anim.slide_out_left_simple;

                case 3:

                    return backwards ? R.anim.slide_out_right_slots_fast : R.anim.slide_out_left_slots_fast;


                case 4:

                    return backwards ? R.anim.slide_out_right_disc : R.anim.slide_out_left_disc;

                case 5:

                    return backwards ? R.anim.zoom_disappear_right : R.anim.zoom_disappear_left;
            }
        }

        return 0;
    }

    /**
     * Pauses playback, with audio control, without opening the add/edit menu.
     */
    @Override
    public void onConfirm() {

        if (playing)
        {
            togglePlayback(true, true, false);
        }
    }

    /**
     * Turns horizontal flings into page changes. A swipe left (start x greater than end x) goes to
     * the next slide and a swipe right to the previous, but only past the distance and speed
     * limits. A vertical drift beyond flingYThreshold cancels it. Returning false leaves the event
     * to the touched view's own handling.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // When hasItems() is true, flings are ignored; here it returns false.
            boolean quickYestprOff = hasItems();

            if (e1 != null && e2 != null && !quickYestprOff)
            {
                if (Math.abs(e1.getY() - e2.getY()) > flingYThreshold) {
                    return false;
                }

                if (e1.getX() - e2.getX() > flingXThreshold &&
                        Math.abs(velocityX) > flingVelocityThreshold) {

                    nextSlide();
                } else if (e2.getX() - e1.getX() > flingXThreshold &&
                        Math.abs(velocityX) > flingVelocityThreshold) {
                    previousSlide();
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Any single tap on a slide view pauses playback.
            pausePlayback();

            return false;
        }
    }


    @Override
    boolean hasNoText() {
        return !hasText();
    }

    /**
     * Refreshes only the visible full-text view, so an image slide is left alone.
     */
    @Override
    public void refreshDescription() {

        if (descFull.getVisibility() == View.VISIBLE)
        {
            descFull.setText(getCurrentText());
        }
    }

    @Override
    public void onNumberResult(int prefId, int prefVal) {
        super.onNumberResult(prefId, prefVal);

        switch(prefId)
        {
            // Preference 99 applies the font size to both the description and the full-text view.
            case 99:

                AppUtils.applyFontSize(descFull, prefId, prefVal);
                AppUtils.applyFontSize(descView, prefId, prefVal);

                break;

            case 252:

                // Preference 252 stores the mapped transition style, which the next slide change
                // uses.
                transitionStyle = ListEngineConfig.getOptionValue(prefId, prefVal);

                break;
        }
    }

    private boolean shouldSpeak() {
        // Speech is on whenever the stored preference is on, which falls back to the default flag,
        // or whenever audio is disabled.
        boolean result = AppUtils.ModulePrefs.isReadAloudOn(AppUtils.getPrefsKey(), moduleId,
                        defaultSpeakFlag);

        return audioDisabled || result;
    }

    /**
     * Applies boolean preferences to their fields. Keys 259 and 262 also recompute readAloud,
     * because shouldSpeak reads both.
     */
    @Override
    public void onFlagResult(int flagKey, boolean flagVal) {
        super.onFlagResult(flagKey, flagVal);

        switch (flagKey)
        {
            case 253:

                this.loop = flagVal;

                break;

            case 254:

                this.hideControlsEnabled = flagVal;

                break;

            case 256:

                this.hideTitle = flagVal;

                break;

            case 257:

                this.swipeDisabled = flagVal;

                break;

            case 259:

                this.audioDisabled = flagVal;
                readAloud = shouldSpeak();

                break;

            case 261:

                this.audioEnabled = flagVal;

                break;

            case 262:

                this.defaultSpeakFlag = flagVal;
                readAloud = shouldSpeak();

                break;
        }

    }

    @Override
    public void onResult(int flagKey, String flagVal) {
        super.onResult(flagKey, flagVal);

        switch(flagKey)
        {
            case 2:

                AppUtils.applyTextStyle(descFull, miniAppId, flagVal, themeIndex);
                AppUtils.applyTextStyle(descView, miniAppId, flagVal, themeIndex);

                break;

            case 255:

                try
                {
                    // The preference is whole seconds, stored as milliseconds with a one-second
                    // floor. "5" gives 5000 and "0" gives 1000. An unparseable value keeps the
                    // previous delay.
                    this.slideDelayMs = Math.max(1000, Integer.parseInt(flagVal) * 1000);
                }
                catch (NumberFormatException NFE)
                {
                }

                break;

            case 258:

                this.audioPath = flagVal;

                // A new audio source is prepared at once, so the volume bar and slide timing match
                // it.
                applyAudioSource();

                break;

            case 275:

                if (flagVal != null)
                {
                    // A null value keeps the previous lyrics.
                    this.lyricsHtml = flagVal;
                }

                break;
        }
    }

    /**
     * Prepares the audio track for the current audioPath. With the alternate player only the track
     * is prepared here; otherwise, for a non-empty track, the slide delay is taken from its
     * duration when synced and the player gets the progress handler and stored volume. The volume
     * bar always shows the stored volume, even with no audio.
     */
    private void applyAudioSource() {
        int vol = AppUtils.ModulePrefs.getVolume(AppUtils.getPrefsKey(), moduleId);

        if (!audioPath.equals(""))
        {
            if (AppContextProvider.getInstance().useAlternatePlayer)
            {
                audioTrack = prepareAudio(audioPath, true);
            }
            else
            {
                audioTrack = prepareAudioTrack(audioPath, true, null,
                        null, null, false, null, false);

                if (!audioTrack.equals(""))
                {
                    if (isAudioSyncEnabled())
                    {
                        Long durationLong = getAudioDurationMs();

                        if (durationLong != null)
                        {
                            computeSlideDelay(durationLong);
                        }
                    }

                    if (AppContextProvider.getInstance().getAudioPlayer() != null)
                    {
                        AppContextProvider.getInstance().getAudioPlayer().setProgressHandler(messageHandler);
                        AppContextProvider.getInstance().getAudioPlayer().applyVolume(vol);
                    }
                }
            }
        }

        if (introVolumeSeek != null)
        {
            introVolumeSeek.setProgress(vol);
        }
    }

    /**
     * Posted to the UI thread when an utterance finishes. It advances one page if still playing.
     * Pausing removes it and sets it to null.
     */
    Runnable speechDoneRunnable;

    /**
     * Called when an utterance ends. In speech mode, and only while playing, it schedules a single
     * advance handed to the UI thread. The delay is normally 0, but below API 21 an empty
     * description waits a full slideDelayMs before moving on.
     */
    private void scheduleNextAfterSpeech() {
        if (isAudioPrefEnabled())
        {
            if (playing)
            {
                advanceRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The host may have finished between the post and the run; then nothing
                        // advances.
                        if (getActivity() == null || getActivity().isFinishing())
                            return;

                        speechDoneRunnable = new Runnable() {

                            @Override
                            public void run() {

                                if (SlideshowFragment.this.playing)
                                {
                                    playPauseButtonAdvance();
                                }
                            }
                        };

                        getActivity().runOnUiThread(speechDoneRunnable);
                    }
                };

                long delay = 0;

                if (android.os.Build.VERSION.SDK_INT < 21)
                {
                    if (getCurrentText().toString().equals(""))
                    {
                        delay = slideDelayMs;
                    }
                }

                if (uiHandler != null)
                {
                    uiHandler.postDelayed(advanceRunnable, delay);
                }
            }
        }
    }

    /**
     * Speaks text, building an engine first when there is none. The engine is usable only in its
     * init callback, so on creation both the saved language and the speaking (or, with firstTime,
     * the language picker) happen there. The completion listeners then chain to
     * scheduleNextAfterSpeech for the speech-driven advance. Nothing is spoken while the host is
     * finishing or stopped.
     */
    private void speak(String text, final boolean firstTime) {

        try
        {
            if (tts == null)
            {
                TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {

                        try
                        {
                            // A stopped MabDriveRootSherlockActivity host counts as closing, so no
                            // speech starts behind a hidden screen.
                            boolean closing = getActivity() != null && getActivity() instanceof MabDriveRootSherlockActivity &&
                                    ((MabDriveRootSherlockActivity) getActivity()).stopped;

                            if (getActivity() != null && !getActivity().isFinishing() && !closing)
                            {
                                if (firstTime)
                                {
                                    String selectedLang =
                                            AppUtils.ModulePrefs.getString(AppUtils.ModulePrefs.buildKey(
                                                    AppUtils.ModulePrefs.TTS_LANGUAGE,
                                                    AppUtils.getPrefsKey(), moduleId), "");


                                    String selectedCountry =
                                            AppUtils.ModulePrefs.getString(AppUtils.ModulePrefs.buildKey(
                                                    AppUtils.ModulePrefs.TTS_COUNTRY,
                                                    AppUtils.getPrefsKey(), moduleId), "");


                                    // A saved language is rebuilt from its stored ISO3 language
                                    // and country codes. With none saved, the engine keeps its
                                    // default.
                                    if (!selectedLang.equals(""))
                                    {
                                        tts.setLanguage(new java.util.Locale(selectedLang, selectedCountry));
                                    }

                                    showLanguagePicker();
                                }
                                else
                                {
                                    String selectedLang =
                                            AppUtils.ModulePrefs.getString(AppUtils.ModulePrefs.buildKey(
                                                    AppUtils.ModulePrefs.TTS_LANGUAGE,
                                                    AppUtils.getPrefsKey(), moduleId), "");


                                    String selectedCountry =
                                            AppUtils.ModulePrefs.getString(AppUtils.ModulePrefs.buildKey(
                                                    AppUtils.ModulePrefs.TTS_COUNTRY,
                                                    AppUtils.getPrefsKey(), moduleId), "");


                                    if (!selectedLang.equals(""))
                                    {
                                        tts.setLanguage(new java.util.Locale(selectedLang, selectedCountry));
                                    }

                                    AppUtils.speakText(getActivity(), status, tts, text, false, slideDelayMs,
                                            false);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                // The field is set before init completes, and the callback reads tts from it.
                tts = new TextToSpeech(getActivity(), listener);


                // API 15 and up use the progress listener, older versions the completion listener.
                // Both end in scheduleNextAfterSpeech.
                if (android.os.Build.VERSION.SDK_INT >= 15)
                {
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
                    {

                        @Override public void onDone(String utteranceId)
                        {
                            scheduleNextAfterSpeech();
                        }
                        @Override public void onError(String utteranceId)
                        {
                        }
                        @Override public void onStart(String utteranceId)
                        {
                        }
                    });
                }
                else
                {
                    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            scheduleNextAfterSpeech();
                        }
                    });
                }

            }
            else {

                boolean closing = getActivity() != null && getActivity() instanceof MabDriveRootSherlockActivity &&
                        ((MabDriveRootSherlockActivity) getActivity()).stopped;

                if (getActivity() != null && !getActivity().isFinishing() && !closing)
                {
                    if (firstTime)
                    {
                        showLanguagePicker();
                    }
                    else
                    {
                        // With an engine already initialised, the text is spoken straight away,
                        // passing status 0 (TextToSpeech.SUCCESS).
                        AppUtils.speakText(getActivity(), 0, tts, text, false, slideDelayMs,
                                false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("SPECIAL", e.getMessage());
        }
    }

    /**
     * Builds a readable label such as "English (United Kingdom)". With no country name, the
     * parenthesis is omitted.
     */
    private String localeLabel(Locale l) {
        String country = l.getDisplayCountry();
        return l.getDisplayLanguage()
                + (country.equals("") ? "" : " (" + country + ")");
    }

    /**
     * Builds a key from the three-letter language and country codes, such as "eng_GBR". It is used
     * to find the engine's current locale in the list.
     */
    private String localeCode(Locale l)
    {
        return l.getISO3Language() + "_" + l.getISO3Country();
    }

    /**
     * Lists the engine's locales for LanguageChooserDialog, which needs API 21. Labels are sorted,
     * and the locales and codes are placed at the index of their label, so all three lists line
     * up. The current locale's index is passed as the selection, or -1 when it is not listed.
     */
    private void showLanguagePicker()
    {
        if (this.tts != null && android.os.Build.VERSION.SDK_INT >= 21) {
            Set<Locale> languages = tts.getAvailableLanguages();

            ArrayList<String> langStrings = new ArrayList<>();

            for(Locale l : languages)
            {
                langStrings.add(localeLabel(l));
            }

            Collections.sort(langStrings);

            ArrayList<Locale> locales = new ArrayList<>(Arrays.asList(
                    new Locale[langStrings.size()]));

            ArrayList<String> shortCodes = new ArrayList<>(Arrays.asList(
                    new String[langStrings.size()]));

            for(Locale l : languages)
            {
                locales.set(langStrings.indexOf(localeLabel(l)), l);
                shortCodes.set(langStrings.indexOf(localeLabel(l)), localeCode(l));
            }



            Locale selectedLocale = tts.getLanguage();
            String selectedCode = localeCode(selectedLocale);

            LanguageChooserDialog lcd = new LanguageChooserDialog();

            lcd.setShowsDialog(true);

            Bundle args = new Bundle();

            args.putString(BaseDialogFragment2.KEY_SELECTION,
                    String.valueOf(shortCodes.indexOf(selectedCode)));

            args.putInt(BaseDialogFragment2.KEY_ITEM_ID, -1);
            args.putInt(BaseDialogFragment2.KEY_MODULE_TYPE, moduleType);
            args.putLong(BaseDialogFragment2.KEY_MODULE_ID, moduleId);
            args.putInt(BaseDialogFragment2.KEY_REQUEST, 0);

            args.putSerializable("LOCALES", locales);


            args.putStringArray("LANGS", langStrings.
                    toArray(new String[langStrings.size()]));

            lcd.setArguments(args);


            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(lcd, "LangDialog");

            transaction.commit();
        }


    }

    /**
     * Opens the language picker unless one is already showing. Without an engine, speak("", true)
     * creates one, and the picker opens from its init callback. Below API 21 a "not available"
     * toast is shown instead.
     */
    private void selectLanguage() {

        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            if (getFragmentManager().findFragmentByTag("LangDialog") == null)
            {
                if (tts == null)
                {
                    speak("", true);
                }
                else
                {
                    showLanguagePicker();
                }
            }
        }
        else
        {
            DialogUtils.showShortToast(getActivity(), getString(R.string.general_not_available_on_device));
        }
    }

	/**
	 * Applies the chosen locale and stores its ISO3 language and country, which speak reads back
	 * when it builds the next engine. Does nothing without an engine or a locale.
	 */
	@Override
	public void setTtsLocale(Locale locale) {

		if (tts != null && locale != null)
		{
            tts.setLanguage(locale);

            AppUtils.ModulePrefs.putString(AppUtils.ModulePrefs.buildKey(AppUtils.ModulePrefs.TTS_LANGUAGE,
                    AppUtils.getPrefsKey(), moduleId),
                    locale.getISO3Language());

            AppUtils.ModulePrefs.putString(AppUtils.ModulePrefs.buildKey(AppUtils.ModulePrefs.TTS_COUNTRY,
                    AppUtils.getPrefsKey(), moduleId),
                    locale.getISO3Country());
		}
	}

    /**
     * Reads the track's duration in milliseconds from its metadata. Returns null when the metadata
     * has none or the source cannot be opened.
     */
    private Long getAudioDurationMs() {

        try
        {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this.audioTrack);
            String duration = mediaMetadataRetriever.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();

            if (duration == null)
            {
                return null;
            }
            else
            {
                return Long.parseLong(duration);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Start of the current page in the audio: page index × slideDelayMs, never negative. Example:
     * index 4 at 15000 ms gives 60000 ms.
     */
    private int getAudioPositionMs() {
        return Math.max(0, slideDelayMs * activeModuleIndex);
    }

    /**
     * Writes the text into the list container through AppUtils.applyTextValue, when that container
     * is bound.
     */
    @Override
    void setSecondaryText(String dateString)
    {
        if (listContainer != null)
        {
            AppUtils.applyTextValue(listContainer, miniAppId, dateString, themeIndex);
        }
    }

    @Override
    void bindItemView(View aView, Context aContext, int idx) {

    }

    @Override
    public void onEmptyHook() {

    }

    @Override
    int resolveLayoutId(Integer index) {
        return 0;
    }

    @Override
    public void onEvent(String eventName, int scrollPosition, long value) {

    }

    @Override
    public void onDataChanged() {

    }

    boolean getPlayableItems() {
        return false;
    }

    @Override
    public int getViewMode() {
        return 5;
    }

    @Override
    public int getCurrentContentType()
    {
        return 1;
    }

    @Override
    boolean hasSearch() {
        return false;
    }

    /**
     * Supplies the slideshow layout resource to the base class.
     */
    @Override
    int getAggregateHeight() {
        return R.layout.mab_module_slideshow;
    }

    /**
     * Gates the edit-timing menu item (id 8). With false here the item is never added, and
     * editTiming does nothing.
     */
    boolean supportsTimingEdit() {
        return false;
    }

    /**
     * Called after each seek-bar page change while dragging; empty here.
     */
    void onPageSeek() {

    }

    void editTiming() {

    }

    /**
     * Called after every next or previous page change; empty here.
     */
    void onSlideChanged() {

    }

    /**
     * When true, FlingListener ignores flings. Returning false keeps swiping between slides
     * available.
     */
    boolean hasItems()
    {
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

    @Override
    public boolean isDarkTheme() {
        return false;
    }

    @Override
    boolean hasToolbar() {
        return true;
    }

    @Override
    int getRequestCode()
    {
        return 57;
    }
}
