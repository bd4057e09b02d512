/*
 * Runs a small WebView browser with address, go, back, forward, refresh and home controls; when
 * launched for it, it returns the current address to the caller through the attach menu item.
 * onCreate picks the start address from the WEBSITE extra or the "webhome" preference, or restores
 * the saved page state, then onComplete loads it while a progress dialog is shown. A
 * WebNavigationClient bound to the address field, navigation buttons and dialog handles page
 * navigation. CustomViewChromeClient swaps the whole content view for the fullscreen video view,
 * and the lifecycle callbacks close that view through the shared customView and customViewCallback
 * fields.
 */
package uk.co.tellefen.listengine;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.catalistapp.mab.R;

import java.lang.reflect.InvocationTargetException;

/**
 *  This class provides a simple web browser. Following a successful response to the intent,
 *  the user can return a chosen web address to an Action / List item for display at the
 *  mention trigger.
 */
public class MMBrowser extends MabDriveRootSherlockActivity implements View.OnClickListener {

	/**
	 * Holds the context-help dialog so onDestroy can dismiss it.
	 */
	private AlertDialog menuDialog;
  EditText urlField;
  WebView browserView;
  ImageButton backButton;
  ImageButton refreshButton;
  ImageButton forwardButton;
  ImageButton homeButton;
  Button goButton;
  /**
   * Taken from the TABBEDMODE extra; when set, the cancel menu item is hidden.
   */
  boolean tabbedMode;
  /**
   * When set, receives the address field's text as its label in onStop.
   */
  ListItem listener;
  Menu optionsMenu;
  MenuItem attachMenuItem;
  ProgressDialog loadingDialog;

  WebNavigationClient webClient = new WebNavigationClient();
  CustomViewChromeClient chromeClient;
  /**
   * The address most recently chosen for loading; onComplete may prefix it before loading.
   */
  String currentUrl = "";

  //Video view
  private View customView;
  /**
   * Shared with the chrome client so onPause and onResume can close a fullscreen view;
   * onHideCustomView clears it.
   */
  private WebChromeClient.CustomViewCallback customViewCallback;

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    tabbedMode = getIntent().getBooleanExtra("TABBEDMODE", false);
    // Pass the Manual name to the activity for logging purposes
    getSupportActionBar().setTitle(getIntent().getStringExtra("EX_MANAME"));
		setContentView(R.layout.activity_browser);
    browserView = (WebView) findViewById(R.id.wv_mab_browser);
    goButton = (Button) findViewById(R.id.bGo);
    backButton = (ImageButton) findViewById(R.id.ibBack);
    refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
    forwardButton = (ImageButton) findViewById(R.id.ibForward);
    homeButton = (ImageButton) findViewById(R.id.ibHome);
    urlField = (EditText) findViewById(R.id.etUrl);

    goButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    refreshButton.setOnClickListener(this);
    forwardButton.setOnClickListener(this);
    homeButton.setOnClickListener(this);

    // Initiate website selection using supplied website (if present)
    String webIntent = getIntent().getStringExtra("WEBSITE");
    if (webIntent == null || webIntent.equals("")) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String defaultHome = prefs.getString("webhome", getResources().getString(R.string.default_webpage));
      currentUrl = defaultHome;
    } else {
      currentUrl = getIntent().getStringExtra("WEBSITE");
    }

    // A saved state replaces the address chosen above and restores the WebView's pages and
    // history. The back and forward enabled states are restored from the same bundle.
    if (savedInstanceState != null) {

      currentUrl = savedInstanceState.getString("CurrentlySelectedUrl");
      urlField.setText(currentUrl);

      browserView.restoreState(savedInstanceState);
      backButton.setEnabled(savedInstanceState.getBoolean("CurrentBackButtonEnabled"));
      forwardButton.setEnabled(savedInstanceState.getBoolean("CurrentForwardButtonEnabled"));
    }

    browserView.getSettings().setJavaScriptEnabled(true); // enable javascript
    browserView.getSettings().setLoadWithOverviewMode(true);
    browserView.getSettings().setUseWideViewPort(true);
    browserView.getSettings().setBuiltInZoomControls(true);
    browserView.getSettings().setPluginState(WebSettings.PluginState.ON);
    browserView.getSettings().setDomStorageEnabled(true);

    this.loadingDialog = new ProgressDialog(this);

    // Apart from the restore above, this activity never changes the back and forward enabled
    // states. The values that onSaveInstanceState saves and onBackPressed reads come from these
    // bound controls.
    webClient.bindControls(urlField, backButton, forwardButton, this.loadingDialog);
    chromeClient = new CustomViewChromeClient();
    browserView.setWebChromeClient(chromeClient);
    browserView.setWebViewClient(webClient);

    /** Download file handler */
    DownloadListener downloadListener = 
    		AppUtils.createDownloadListener(new PermissionHelper().isPermissionGranted(
	    			this, permission.WRITE_EXTERNAL_STORAGE));
			
    browserView.setDownloadListener(downloadListener);

    // Pass the focus to the browser activity so that the soft keyboard is hidden immediately.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Only a fresh start loads the address; after a restore, restoreState has already brought the
    // pages back.
    if (savedInstanceState == null) {
    	onComplete();
    }
  } // end onCreate()

  private void onComplete() {
    if (currentUrl.toUpperCase().startsWith("WWW")) {
    	currentUrl = "http://" + currentUrl;
    }
    try {
      this.loadingDialog.setMessage(getResources().getString(R.string.website_loading_text));
      // The dialog is shown before loading. In this method it is dismissed only in the catch
      // below.
      this.loadingDialog.show();
      browserView.loadUrl(currentUrl);
      urlField.setText(currentUrl);
    } catch (Exception ex) {
      DialogUtils.showShortToast(this,
      		getResources().getString(R.string.website_not_loaded_text));
      ex.printStackTrace();
      if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
    }
  } // end onComplete()

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.ibHome:
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String defaultHome = prefs.getString("webhome", getResources().getString(R.string.default_webpage));
      currentUrl = defaultHome;
      onComplete();
      break;
    case R.id.bGo:
      // Go loads the typed text through onComplete and then hides the soft keyboard.
      currentUrl = urlField.getText().toString();
      onComplete();
			
			InputMethodManager inputMethodManager = (InputMethodManager)
					getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					urlField.getWindowToken(), 0);
      break;
    case R.id.ibBack:
      // Each step is taken only if the WebView's history allows it, so these buttons are safe to
      // press at either end of the history.
      if (browserView.canGoBack()) {
        browserView.goBack();
      }
      break;
    case R.id.ibRefresh:
      browserView.reload();
      break;
    case R.id.ibForward:
      if (browserView.canGoForward()) {
        browserView.goForward();
      }
      break;
    } // end switch
  } // end onClick()

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.browser_screen_menu, menu);
    optionsMenu = menu;
    attachMenuItem = optionsMenu.findItem(R.id.menu_attach);
    // Attach is visible only when the caller set ALLOWATTACH, so only such callers can get a
    // RESULT_OK from this screen.
    attachMenuItem.setVisible(getIntent().getBooleanExtra("ALLOWATTACH", false));
    if (tabbedMode) {
      optionsMenu.findItem(R.id.menu_cancel).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i == R.id.menu_preferences) {
      Intent intent = new Intent(this, MMPreferences.class);
      startActivity(intent);
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    } else if (i == R.id.menu_cancel) {
      setResult(RESULT_CANCELED, null);
      finish();
      return true;
    } else if (i == R.id.menu_attach) {
      Intent returnIntent = new Intent();
      Bundle bundle = new Bundle();
      // Reformat the URL as required
      bundle.putString("SELECTEDWEBSITE", AppUtils.normalizeUrl(urlField.getText().toString()));
      // The property type is passed back from the launching intent unchanged, or -1 if it was
      // missing.
      bundle.putInt("EX_PROP_TYPE", getIntent().getIntExtra("EX_PROP_TYPE", -1));
      returnIntent.putExtras(bundle);
      setResult(RESULT_OK, returnIntent);
      finish();
      return true;
    } else if (i == R.id.menu_notepad) {
    	DialogUtils.openNotepad(this);
    } else if (i == R.id.menu_context_help) {
      menuDialog = DialogUtils.showHelpDialog(
      		2, 16,
          this, null, null, null, null, false, null, null, false, false);
    } else if (i == R.id.menu_help) {
      // local help
      Intent mdIntent = new Intent(this, ClstHelpActivity.class);
      mdIntent.putExtra("CATEGORY",
      		2);
      mdIntent.putExtra("SUBCATEGORY",
      		16);
      startActivity(mdIntent);
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    // Cancel and attach return early; every other item also goes to the default handling.
    return super.onOptionsItemSelected(item);
  } // end onOptionsItemSelected()

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // These keys must match the ones onCreate reads when restoring.
    outState.putString("CurrentlySelectedUrl", urlField.getText().toString());
    outState.putBoolean("CurrentBackButtonEnabled", backButton.isEnabled());
    outState.putBoolean("CurrentForwardButtonEnabled", forwardButton.isEnabled());

    browserView.saveState(outState);
  }

  /**
   * Registers the item that receives the current URL as its label when the activity stops.
   */
  public void setListener(ListItem listener) {
    this.listener = listener;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (listener != null) {
      listener.setLabel(urlField.getText().toString());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
  	super.onPause();
  	try {
			// WebView.onPause is called by name through reflection. Any failure is printed and
			// ignored, so the pause still completes.
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(browserView);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

    //Call the hideCustomView method on the CustomViewCallback if it's not already been closed
  	if (customViewCallback != null) {
	    customViewCallback.onCustomViewHidden();
  	}
  } // end onPause()

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  	if (menuDialog != null) {
  		menuDialog.dismiss();
  	}
    chromeClient = null;
    // The WebView's cache and history are cleared and loading is stopped, then the reference is
    // dropped. The loading dialog reference is dropped only in this branch.
    if (browserView != null) {
      loadingDialog = null;
      browserView.clearCache(true);
      browserView.clearHistory();
      browserView.stopLoading();
      browserView.loadUrl("");
      browserView.reload();
      browserView = null;
    }
  } // end onDestroy()

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			// Mirrors onPause: WebView.onResume is called by reflection, and errors are printed
			// and ignored.
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(browserView);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Call the hideCustomView method on the CustomViewCallback if it's not already been closed
		if (customViewCallback != null) {
			customViewCallback.onCustomViewHidden();
		}
  } // end onResume()

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	} // end onPointerCaptureChanged()

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
		// Back first steps through page history by simulating a click on the back button; only
		// when that button is disabled does the activity's default back handling run.
		if (backButton.isEnabled() == true) {
			AppUtils.clickView((View) backButton);
		} else {
			super.onBackPressed();
		}
	} // end onBackPressed()

	@Override
	boolean isPurchasePending() {
		// Dummy method - not required for this Activity
		return true;
	}


	@Override
	int resolveDialogAction(boolean purchaseSuccessful) {
		// Dummy method - not required for this Activity
		return -1;
	}

  /**
   * Displays fullscreen video views supplied by the WebView in place of the normal browser layout
   * and puts that layout back when the view is hidden, when playback completes or when an error
   * occurs. It keeps its own references to the layouts and the callback so it can undo the swap.
   */
  class CustomViewChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{

    private WebView webView;
    private VideoView videoView;
    private SurfaceView surfaceView;
    private LinearLayout contentLayout;
    private FrameLayout fullscreenLayout;
    private CustomViewCallback viewCallback;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // This is the custom chrome client. Let's access the WebView from out layout and the video view from the customView that's passed.
        boolean viewsViewIsFrameLayout = view instanceof FrameLayout;
        System.out.println("view instanceof FrameLayout = " + viewsViewIsFrameLayout);


        // Only one fullscreen view at a time: a second request is closed at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        MMBrowser.this.customViewCallback = callback;

        // The layout is swapped only for a FrameLayout whose focused child is a VideoView or a
        // SurfaceView. Any other view is still recorded in the shared fields but left undisplayed.
        if (viewsViewIsFrameLayout) {
            webView = (WebView) findViewById(R.id.wv_mab_browser);
            fullscreenLayout = (FrameLayout) view;
            viewCallback = callback;
            contentLayout = (LinearLayout) findViewById(R.id.ll_browser_content);
            if (fullscreenLayout.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) fullscreenLayout.getFocusedChild();
                contentLayout.setVisibility(View.GONE);
                fullscreenLayout.setVisibility(View.VISIBLE);
                setContentView(fullscreenLayout);

                // Only the VideoView path gets completion and error listeners, so only that path
                // closes itself when playback ends.
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.start();
            } else if (fullscreenLayout.getFocusedChild() instanceof SurfaceView) {
            	surfaceView = (SurfaceView) fullscreenLayout.getFocusedChild();
                contentLayout.setVisibility(View.GONE);
                fullscreenLayout.setVisibility(View.VISIBLE);
                setContentView(fullscreenLayout);
            }
        }
    }

    @Override
    public void onHideCustomView() {
    	super.onHideCustomView();
    	// The shared fields are cleared first, so a later onPause or onResume does not report the
    	// view as hidden a second time.
    	customView = null;
    	MMBrowser.this.customViewCallback = null;

    	// Whichever view was shown is removed from the fullscreen layout, the WebView's callback
    	// is told, and the original content layout is set back. When neither view is set, only the
    	// shared fields are cleared.
    	if (videoView == null && surfaceView != null) {
				surfaceView.setVisibility(View.GONE);
				fullscreenLayout.removeView(surfaceView);
				surfaceView = null;
				fullscreenLayout.setVisibility(View.GONE);
				viewCallback.onCustomViewHidden();
				viewCallback = null;
				contentLayout.setVisibility(View.VISIBLE);
				setContentView(contentLayout);
    	} else if (videoView != null) {
				videoView.setVisibility(View.GONE);
				fullscreenLayout.removeView(videoView);
				videoView = null;
				fullscreenLayout.setVisibility(View.GONE);
				viewCallback.onCustomViewHidden();
				viewCallback = null;
				contentLayout.setVisibility(View.VISIBLE);
				setContentView(contentLayout);
    		}
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback has ended, so the player is stopped and the normal layout is put back through
        // onHideCustomView.
        mp.stop();
        fullscreenLayout.setVisibility(View.GONE);
        this.onHideCustomView();
        setContentView(contentLayout);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fullscreenLayout.setVisibility(View.GONE);
        this.onHideCustomView();
        setContentView(contentLayout);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

			/* (non-Javadoc)
			 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
			 */
			@Override
			public void onPrepared(MediaPlayer arg0) {
				// Reports the fullscreen view as hidden through the stored callback.
				viewCallback.onCustomViewHidden();
				
			}

    @Override
    public void onCloseWindow(WebView window) {
    	super.onCloseWindow(window);
    }

  } // end CustomViewChromeClient
}
