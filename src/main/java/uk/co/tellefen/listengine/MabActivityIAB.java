/*
 * Lets the user buy app upgrades through one of two billing paths, chosen by the static flag
 * AppContextProvider.useBillingSource. In data-source mode, onCreate attaches LiveData observers
 * to the shared billing data source, and each emission funnels into onComplete, which redraws
 * through onPasswordChanged once isStatComplete reports true. In helper mode, a BillingHelper is
 * built and its listener callbacks redraw through onRegistrationReset, which reads purchase state
 * and prices straight from billingClient. Both redraws walk the same six product rows through
 * updateProductRow or updateProductRowBasic and reveal a no-upgrades message when every row is
 * gone. Consumable and user-scoped purchases are written to ListDatabase before they count as
 * consumed, and onClick routes every button to whichever path is active.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.catalistapp.mab.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on MabBaseActivity for actionBar, maName and lastPurchaseId; onClick overrides a
 * base-class method, and every button below registers this activity as its click listener.
 */
public class MabActivityIAB extends MabBaseActivity
{
	/**
	 * Built only in helper mode and only when BillingHelper.isAvailable is true; otherwise it
	 * stays null, which onResume, onDestroy and onActivityResult all check before use.
	 */
	private BillingHelper billingClient;
	/**
	 * Gate for most onClick actions, which only toast "Billing not initialized." until it is true;
	 * set by onSetupDone in helper mode and by onPasswordChanged in data-source mode, so
	 * onUnavailable alone never opens it.
	 */
	private boolean billingInitialized = false;

	private LinearLayout devProductsLayout;
    private LinearLayout devSubsLayout;
    private LinearLayout devEncryptionLayout;
    private TextView noAdsPersonalMessage;
    private TextView fastNotifsMessage;
    private TextView unlimitedMessage;
    private TextView proMessage;
    private TextView noAdsMabexMessage;
    private TextView noAdsMabexPitch;
    private TextView noAdsUserMabexMessage;
    private TextView noAdsUserMabexPitch;
    private TextView purchasesList;
    private TextView noUpgradesMessage;
    private TextView errorMessage;
    private LinearLayout noAdsPersonalLayout;
    private LinearLayout fastNotifsLayout;
    private LinearLayout unlimitedLayout;
    private LinearLayout proLayout;
    private LinearLayout noAdsMabexLayout;
    private LinearLayout noAdsUserMabexLayout;
    private Button noAdsPersonalPurchaseButton;
    private Button fastNotifsPurchaseButton;
    private Button unlimitedPurchaseButton;
    private Button proPurchaseButton;
    private Button noAdsMabexPurchaseButton;
    private Button noAdsUserMabexPurchaseButton;
    private Button finishButton;
	private ImageView noAdsMabexImage;
	private ImageView noAdsUserMabexImage;
	/**
	 * Shown when billing work starts in onCreate and hidden again at the end of each redraw.
	 */
	private ProgressBar progressBar;


	/**
	 * Applies the theme, inflates and wires the views, shows or hides the debug sections, then
	 * sets up whichever billing path is active; every later redraw depends on the observers or
	 * listener registered here.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// actionBar comes from the base activity; the up arrow is turned off, so the finish button
		// is the in-screen way out.
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Set before anything can fail, so every exit, including the finish in the inflate catch,
		// reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		
		// The LightTheme preference defaults to false, giving the dark theme; setTheme runs before
		// setContentView so the inflated views pick it up.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("LightTheme", false))
        {
                setTheme(R.style.clst_light_theme);
        }
        else
        {
                setTheme(R.style.clst_dark_theme);
        }

		try
		{
			setContentView(R.layout.mab_activity_iab_new);
		}
        catch(Exception e)
        {
        	// The return matters: without it every findViewById below would run against an
        	// activity with no content view.
        	finish();
        	return;
        }

		progressBar = findViewById(R.id.pb_iab);
		devProductsLayout = findViewById(R.id.ll_dev_only_debugging_products);
		devSubsLayout = findViewById(R.id.ll_dev_only_debugging_subs);
		devEncryptionLayout = findViewById(R.id.ll_dev_only_encryption);
		// debugging sections are shown in dev builds and to the developer accounts
		if(!AppUtils.isDevMode(this) &&
				(!AppContextProvider.getInstance().isSignedIn() ||
							!"first.dev@studio.example".equals(AppContextProvider.getInstance().getCurrentUser().getName()) &&
							!"second.dev@studio.example".equals(AppContextProvider.getInstance().getCurrentUser().getName()) &&
							!"third.dev@studio.example".equals(AppContextProvider.getInstance().getCurrentUser().getName()))
		)
		{
			// Reached when not in dev mode and either nobody is signed in or the user's name
			// matches none of the three listed names; && binds tighter than || inside the
			// parentheses, and the short-circuit means getCurrentUser() is never called for a
			// signed-out user.
			devProductsLayout.setVisibility(View.GONE);
			devSubsLayout.setVisibility(View.GONE);
			devEncryptionLayout.setVisibility(View.GONE);
		}
		else
		{
			// The toast marks that the debug sections are live, which also makes the encrypt and
			// clear-data buttons in them reachable.
			DialogUtils.showShortToast(this, "DEV MODE OR DEV EMAIL IN PROD MODE");
			devProductsLayout.setVisibility(View.VISIBLE);
			devSubsLayout.setVisibility(View.VISIBLE);
			devEncryptionLayout.setVisibility(View.VISIBLE);
		}

		noAdsPersonalLayout = findViewById(R.id.ll_mab_iab_no_ads_personal);
		fastNotifsLayout = findViewById(R.id.ll_mab_iab_fast_notifs);
		unlimitedLayout = findViewById(R.id.ll_mab_iab_unlimited);
		proLayout = findViewById(R.id.ll_mab_iab_pro);
		noAdsMabexLayout = findViewById(R.id.ll_mab_iab_no_ads_mabex);
		noAdsUserMabexLayout = findViewById(R.id.ll_mab_iab_no_ads_user_mabex);
		noAdsMabexImage = findViewById(R.id.iv_mab_iab_no_ads_mabex_image);
		noAdsUserMabexImage = findViewById(R.id.iv_mab_iab_no_ads_user_mabex_image);
		// The finish button and every purchase button use this activity as listener, so all their
		// actions are dispatched by view id in onClick.
		finishButton = (Button)findViewById(R.id.btn_mab_iab_finish);
		finishButton.setOnClickListener(this);
		errorMessage = (TextView)findViewById(R.id.tv_bds_error_msg);
		noAdsPersonalPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_no_ads_personal_purchase);
		noAdsPersonalPurchaseButton.setOnClickListener(this);
		noAdsMabexPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_no_ads_mabex_purchase);
		noAdsMabexPurchaseButton.setOnClickListener(this);
		noAdsUserMabexPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_no_ads_user_mabex_purchase);
		noAdsUserMabexPurchaseButton.setOnClickListener(this);
		fastNotifsPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_fast_notifs_purchase);
		fastNotifsPurchaseButton.setOnClickListener(this);
		unlimitedPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_unlimited_purchase);
		unlimitedPurchaseButton.setOnClickListener(this);
		proPurchaseButton = (Button)findViewById(R.id.btn_mab_iab_pro_purchase);
		proPurchaseButton.setOnClickListener(this);
        // Sample buttons inside the debug sections are wired even when those sections are GONE;
        // hidden views simply receive no clicks.
        findViewById(R.id.iap_sample_purchaseButton).setOnClickListener(this);
        findViewById(R.id.iap_sample_consumeButton).setOnClickListener(this);
        findViewById(R.id.iap_noads_consumeButton).setOnClickListener(this);
        findViewById(R.id.iap_sample_productDetailsButton).setOnClickListener(this);
        findViewById(R.id.iap_sample_subscribeButton).setOnClickListener(this);
        findViewById(R.id.iap_sample_updateSubscriptionsButton).setOnClickListener(this);
        findViewById(R.id.iap_sample_subsDetailsButton).setOnClickListener(this);
		noAdsPersonalMessage = (TextView)findViewById(R.id.tv_mab_iab_no_ads_personal_message);
		fastNotifsMessage = (TextView)findViewById(R.id.tv_mab_iab_fast_notifs_message);
		unlimitedMessage = (TextView)findViewById(R.id.tv_mab_iab_unlimited_message);
		proMessage = (TextView)findViewById(R.id.tv_mab_iab_pro_message);
		noAdsMabexMessage = (TextView)findViewById(R.id.tv_mab_iab_no_ads_mabex_message);
		noAdsMabexPitch = (TextView)findViewById(R.id.tv_mab_iab_no_ads_mabex_pitch);
		noAdsUserMabexMessage = (TextView)findViewById(R.id.tv_mab_iab_no_ads_user_mabex_message);
		noAdsUserMabexPitch = (TextView)findViewById(R.id.tv_mab_iab_no_ads_user_mabex_pitch);
		purchasesList = (TextView)findViewById(R.id.tv_mab_iab_purchases_list);
		noUpgradesMessage = (TextView)findViewById(R.id.tv_mab_iab_no_upgrades_msg);

        // When billing is unavailable only a toast is shown; billingClient stays null and no
        // observers exist, so in helper mode onResume then finishes the activity.
        if(!BillingHelper.isAvailable(this))
        {
    		DialogUtils.showLongToast(this, getString(R.string.mab_iab_unavailable_msg));
        }
        else
        {
        	// Hidden again only at the end of onPasswordChanged or onRegistrationReset.
        	setProgressVisible(true);
        
	        if(AppContextProvider.useBillingSource)
	        {
	    		// With no data source, or one marked unavailable, onCreate returns before any
	    		// observer is registered, so no redraw ever runs and the progress bar stays
	    		// visible beside the error message.
	    		if(AppContextProvider.getInstance().getBillingDataSource() == null || AppContextProvider.getInstance().getBillingDataSource().unavailable)
	    		{
	    			errorMessage.setVisibility(View.VISIBLE);
	    			return;
	    		}
	
	    		// For each emitted SKU, the purchase flag is set from the owned list. User-scoped
	    		// and consumable products count as owned only when a user is signed in and
	    		// flag.ownerId holds that user's id. When nobody is signed in, the flag is left as
	    		// it was. Every other product is marked owned outright.
	    		AppContextProvider.getInstance().getBillingDataSource().getNewPurchases().observe(this, new Observer<List<String>>() {
	    			@Override
	    			public void onChanged(List<String> activeSkus)
	    			{
	    				handleActiveSkus(activeSkus);
	    			}
	
	    			// Example: signed in as user "u1" with a user-scoped SKU whose flag.ownerId is
	    			// "u2" or null; equals returns false, so the flag is set FALSE even though
	    			// addPurchase already ran for it.
	    			public void handleActiveSkus (List<String> activeSkus)
	    			{
	    				for(String sku : activeSkus)
	    				{
	    					int skuIndex = ProductCatalog.productIndex(sku);
	    					// SKUs not in ProductCatalog (index -1) are skipped, so they never
	    					// reach addPurchase or getProductFlag.
	    					if(skuIndex == -1) { continue; }
	    					
	    					// Runs for every catalogued SKU before the ownership check, so the
	    					// purchase list grows regardless of which branch sets the flag below.
	    					AppContextProvider.getInstance().addPurchase(skuIndex);
	    					
	    				     // A null flag skips the flag update entirely but leaves the
	    				     // addPurchase above in place.
	    				     PurchaseProduct activeFlag = AppContextProvider.getInstance().getProductFlag(sku, true);
	    			 		 if(activeFlag != null)
	    			 		 {
			     				 if(ProductCatalog.isUserScoped(sku) || ProductCatalog.isConsumable(sku))
			     				 {
		     						 if(AppContextProvider.getInstance().isSignedIn())
		     						 {
			     						 // only the user the purchase was confirmed for owns it
			     						 if(AppContextProvider.getInstance().getCurrentUserId().equals(activeFlag.ownerId))
			     						 {
					 						 activeFlag.setPurchased(Boolean.TRUE);
			     						 }
			     						 else
			     						 {
			     							 activeFlag.setPurchased(Boolean.FALSE);
			     						 }
		     						 }
			     				 }
			     				 else
			     				 {
			     					 activeFlag.setPurchased(Boolean.TRUE);
			     				 }
	    			 		 }
	    				}
	
	                    // Called once per emitted list rather than once per SKU, so each emission
	                    // triggers at most one redraw, and only when isStatComplete allows it.
	                    onComplete();
	    		    }
	    		});
	
	    		// Pending SKUs are applied locally: consumables set a property on the mini-app row
	    		// named by the EX_MAID extra, user-scoped SKUs set the signed-in user's no-ads
	    		// flag, and other SKUs only toast, with the personal no-ads SKU also reset.
	    		AppContextProvider.getInstance().getBillingDataSource().getPendingPurchases().observe(this, new Observer<List<String>>() {
	    			@Override
	    			public void onChanged(List<String> newSkus)
	    			{
	    				handleNewPurchases(newSkus);
	    			}
	
	    			public void handleNewPurchases (List<String> newSkus)
	    			{
	    				for(String sku : newSkus)
	    				{
	    					 int skuIndex = ProductCatalog.productIndex(sku);
	    					 if(skuIndex == -1) { continue; }
	    					 
	    					 // Consumables and user-scoped SKUs take effect only when the current
	    					 // user id equals the flag's ownerId; otherwise nothing is written and
	    					 // no toast appears.
	    					 if(ProductCatalog.isConsumable(sku))
	    					 {
				 				 ListDatabase purchaseDb = new ListDatabase(MabActivityIAB.this);
				 				 AppUtils.openDatabase(purchaseDb, null, null);
				 				 PurchaseProduct flag = AppContextProvider.getInstance().getProductFlag(sku, false);
				 				 // ownerId is cleared right after the match, so if the same SKU is
				 				 // emitted again the equals check fails and the database write is
				 				 // not repeated.
				 				 String confirmedFor = flag.ownerId;
	    						 if(AppContextProvider.getInstance().getCurrentUserId().equals(confirmedFor))
	    						 {
						    		 flag.ownerId = null;
			    					 // The EX_MAID extra defaults to -1 when the caller did not
			    					 // supply it; the same id is used for the write and for the
			    					 // read-back below.
			    					 purchaseDb.saveProperty(getIntent().getLongExtra("EX_MAID", -1), ProductCatalog.columnFor(sku), true, 1);
			    					 // Success is judged by reading the row back, not by the
			    					 // result of saveProperty.
			    					 boolean success = purchaseDb.getPropertyBoolean(getIntent().getLongExtra("EX_MAID", -1), null, ProductCatalog.columnFor(sku), 1);
			    					 purchaseDb.closeDatabase();
	
					    			 // Only a confirmed write sets the purchase flag and records
					    			 // the SKU code as consumed, so the consumed list never names
					    			 // a purchase that was not stored.
					    			 if(success)
					    			 {
					     				 AppContextProvider.getInstance().setPurchaseFlag(true);
					    				 AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(sku));
	
					    				 DialogUtils.showLongToast(MabActivityIAB.this, getString(R.string.mab_iab_purchased_and_consumed_msg) + " (" + sku + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, skuIndex));
					    			 }
					    			 else
					    			 {
					    				 DialogUtils.showErrorDialog(MabActivityIAB.this, "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
					    			 };
	    						 }
	    					 }
	    					 else if(ProductCatalog.isUserScoped(sku))
	    					 {
				 				 ListDatabase purchaseDb = new ListDatabase(MabActivityIAB.this);
				 				 AppUtils.openDatabase(purchaseDb, null, null);
				 				 PurchaseProduct flag = AppContextProvider.getInstance().getProductFlag(sku, false);
				 				 String confirmedFor = flag.ownerId;
	    						 if(AppContextProvider.getInstance().getCurrentUserId().equals(confirmedFor))
	    						 {
						    		 flag.ownerId = null;
		    						 // setNoAdsPurchased returns a count; only exactly 1 counts as
		    						 // success, so 0 rows or 2 rows both lead to the error dialog.
		    						 boolean success = purchaseDb.setNoAdsPurchased(AppContextProvider.getInstance().getCurrentUser().getRemoteId(), true) == 1;
		    						 purchaseDb.closeDatabase();
		    						 
		    						 if(success)
		    						 {
		    							 // Marks the current user active in memory only after the
		    							 // row update succeeded.
		    							 AppContextProvider.getInstance().getCurrentUser().setActive(true);
			    						 AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(sku));
			    						 DialogUtils.showLongToast(MabActivityIAB.this,
			    						 getString(R.string.mab_iab_purchased_and_consumed_msg) + " (" + sku + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, skuIndex));
		    						 }
		    						 else
					    			 {
					    				 DialogUtils.showErrorDialog(MabActivityIAB.this, "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
					    			 };
	     						 }
	    					 }
	    					 else
	    					 {
						    	 // For the personal no-ads SKU the flag is reset to FALSE and its
						    	 // code recorded as consumed; every SKU in this branch, including
						    	 // that one, still gets the "purchased" toast.
						    	 if(sku.equals("mab_iab_prod_id_no_ads_personal"))
						    	 {
				     				 PurchaseProduct flag = AppContextProvider.getInstance().getProductFlag(sku, true);
				     				 flag.setPurchased(Boolean.FALSE);
				     				 AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(sku));
						    	 }
						    	 
		    					 DialogUtils.showLongToast(MabActivityIAB.this,
								 getString(R.string.mab_iab_purchased_msg) + " (" + sku + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, skuIndex));
	    					 }
					     }
	
	                    // Same single redraw request as in the active-SKU observer.
	                    onComplete();
	    		    }
	    		});
	    		
	    		// Registers four observers per catalogued product: purchasability (log only),
	    		// owned flag, title and price; the last three each end in onComplete, so any
	    		// change in them can trigger a redraw.
	    		for(int i = 0; i < ProductCatalog.productIds.length; i++)
	    		{
	    			if(AppContextProvider.getInstance().getBillingDataSource() != null)
	    			{
	    				// Copied into a final local because the anonymous observer below captures
	    				// it.
	    				final String productId = ProductCatalog.productIds[i];
						AppContextProvider.getInstance().getBillingDataSource().getCanPurchase(productId).observe(this, new Observer<Boolean>() {
							@Override
							public void onChanged(Boolean canPurchase)
							{
								onPurchasableChanged(canPurchase);
							}
	
							public void onPurchasableChanged(Boolean canPurchase)
							{
								// Logs only when the product has a flag and canPurchase is
								// explicitly false; null and true emissions are ignored.
								if(AppContextProvider.getInstance().getProductFlag(productId, true) != null && canPurchase != null && !canPurchase)
								{
									Log.d("ASPECIAL", productId + "Can purch = " + canPurchase);
								}
							}
						});
	    				
	    				observeFlag(AppContextProvider.getInstance().getBillingDataSource().getOwnedFlag(productId), productId);
	    				
	    				observeLabel(AppContextProvider.getInstance().getBillingDataSource().getTitle(productId), productId);
	    				
	    				observePrice(AppContextProvider.getInstance().getBillingDataSource().getPrice(productId), productId);
	    			}
	    		}
	        }
	        else
	        {
				// The helper needs the store's public key, which is held encrypted in
				// ProductCatalog and decrypted here with the catalog's own key before being handed
				// to BillingHelper.
				final String base64EncodedPublicKey = AppUtils.decrypt(ProductCatalog.getEncryptedKey(this), ProductCatalog.getKey());
				billingClient = new BillingHelper(this, base64EncodedPublicKey, new BillingHelper.BillingListener()
				{
	                @Override
	                public void onSetupDone()
	                {
						// Setup completion opens the onClick gate before the first redraw, so
						// purchase buttons work as soon as prices are shown.
						billingInitialized = true;
	                    onRegistrationReset();
	                }
	
	                @Override
	                public void onUnavailable()
	                {
	                	// Redraws without opening the gate, so the rows are drawn but their
	                	// purchase buttons keep toasting "Billing not initialized."
	                	onRegistrationReset();
	                }
	
	                @Override
	                public void onError(int errorCode, Throwable throwable)
	                {
						// Errors are only toasted with their numeric code; no state changes and no
						// redraw follows.
						DialogUtils.showLongToast(MabActivityIAB.this, "onBillingError: " + Integer.toString(errorCode));
	                }
	
	                @Override
	                public void onPurchase(String productId, MabIABTransactionDetails transactionDetails)
	                {
						// Records the purchase in memory first, then applies its local effect
						// according to the product kind.
						int productIndex = ProductCatalog.productIndex(productId);
						AppContextProvider.getInstance().addPurchase(productIndex);
						ListDatabase purchaseDb = new ListDatabase(MabActivityIAB.this);
		  				AppUtils.openDatabase(purchaseDb, null, null);
		  				// The store consume call is made only after the database row reads back
		  				// true, so a purchase that could not be recorded stays unconsumed and the
		  				// user can retry.
		  				if(ProductCatalog.isConsumable(productId))
			  			{
		  					purchaseDb.saveProperty(getIntent().getLongExtra("EX_MAID", -1), ProductCatalog.columnFor(productId), true, 1);
		  					boolean success = purchaseDb.getPropertyBoolean(getIntent().getLongExtra("EX_MAID", -1), null, ProductCatalog.columnFor(productId), 1);
	
			    			if(success)
			    			{
			     				AppContextProvider.getInstance().setPurchaseFlag(true);
			     				billingClient.consume(productId);
			    				AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(productId));
			    			    DialogUtils.showLongToast(MabActivityIAB.this, getString(R.string.mab_iab_purchased_and_consumed_msg) + " (" + productId + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, productIndex));
			    			}
			    			else
			    			{
			    				DialogUtils.showErrorDialog(MabActivityIAB.this, "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
			    			};
			  			}
			  			else if(ProductCatalog.isUserScoped(productId))
			  			{
			  				// Same exactly-one-row rule as the observer path; consume and the
			  				// consumed-SKU record follow only on success.
			  				boolean success = purchaseDb.setNoAdsPurchased(AppContextProvider.getInstance().getCurrentUser().getRemoteId(), true) == 1;
	
			  				if(success)
			  				{
			  					AppContextProvider.getInstance().getCurrentUser().setActive(true);
			  					billingClient.consume(productId);
			  					AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(productId));
								DialogUtils.showLongToast(MabActivityIAB.this,
			  					getString(R.string.mab_iab_purchased_and_consumed_msg) + " (" + productId + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, productIndex));
			  				}
			  				else
			    			{
			    				DialogUtils.showErrorDialog(MabActivityIAB.this, "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
			    			};
			  			}
			  			else if(!productId.equals("mab_iab_prod_id_no_ads_personal"))
			  			{
							DialogUtils.showLongToast(MabActivityIAB.this,
			  				getString(R.string.mab_iab_purchased_msg) + " (" + productId + ")" + AppUtils.LINE_BREAK + ProductCatalog.getProductLabel(MabActivityIAB.this, productIndex));
			  			}
						// Closed after every branch, then the screen is redrawn from billingClient
						// so the bought row disappears.
						purchaseDb.closeDatabase();
		  				onRegistrationReset();
	                }
	            });
	        }
        }
	}

	/**
	 * Observer emissions arrive in no fixed order, so the data-source redraw is deferred until
	 * isStatComplete reports true; before that every call here does nothing.
	 */
	private void onComplete()
	{
		if(AppContextProvider.getInstance().isStatComplete())
		{
			onPasswordChanged();
		}
	}

	/**
	 * The emitted price is not read; the emission only requests a redraw, which takes its text
	 * from getProductFlag and ProductCatalog.
	 */
	private void observePrice(LiveData<String> priceLive, final String productId)
	{
		priceLive.observe(this, new Observer<String>() {
			@Override
			public void onChanged(String value)
			{
				onPriceChanged(value);
		    }

			public void onPriceChanged(String price)
			{
				onComplete();
			}
			
		});
	}
	
	/**
	 * Like observePrice, a title change only requests a redraw.
	 */
	private void observeLabel(LiveData<String> labelLive, final String productId)
	{
		labelLive.observe(this, new Observer<String>() {
			@Override
			public void onChanged(String title)
			{
				onLabelChanged(title);
			}

			public void onLabelChanged(String title)
			{
				onComplete();
			}
			
		});
	}

	/**
	 * Like observePrice, an owned-flag change only requests a redraw; the redraw reads ownership
	 * through isPurchased.
	 */
	private void observeFlag(LiveData<Boolean> flagLive, final String productId)
	{
		flagLive.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean purchaseFlag)
			{
				onFlagChanged(purchaseFlag);
	    	}
			
			public void onFlagChanged (Boolean purchaseFlag)
			{
                onComplete();
			}
		});
	}

    private void setProgressVisible(boolean visible)
    {
        // findViewById returns null when the layout has no pb_iab view, so callers may invoke this
        // unconditionally.
        if(progressBar != null)
        {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Only helper mode acts here; data-source mode needs nothing, because LiveData redelivers its
     * latest values to the observers when the activity restarts.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

		if(!AppContextProvider.useBillingSource)
		{
			if(billingClient == null)
			{
				// A null client means billing was unavailable at create time, so the screen closes
				// on its first resume.
				finish();
			}
			else if(billingClient.isReady())
			{
			    // Redraws when returning, for example from the store's purchase screen, so newly
			    // bought rows are hidden.
			    onRegistrationReset();
			}
		}
	
    }

    @Override
    public void onDestroy()
    {
    	if(billingClient != null)
    	{
    		// Releases the helper before the base activity tears down; in data-source mode there
    		// is nothing to release, since the observers end with the lifecycle.
    		billingClient.dispose();
    	}

        super.onDestroy();
    }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
	   if(billingClient != null)
	   {
		   // The helper gets the first look at every result and super only sees results it did not
		   // handle.
		   if(!billingClient.handleActivityResult(requestCode, resultCode, data))
		   {
			   super.onActivityResult(requestCode, resultCode, data);
		   }
	   }
	   else
	   {
		   super.onActivityResult(requestCode, resultCode, data);
	   }
   }

   /**
    * Data-source redraw, reached only through onComplete; it opens the onClick gate and reads all
    * purchase state from AppContextProvider.
    */
   private void onPasswordChanged()
   {
   		billingInitialized = true;
   		AppContextProvider context = AppContextProvider.getInstance();
                		
        // When the "disable3" product is owned, every message line below switches to its bought
        // text and plain rows are hidden.
        boolean testPurchased = context.isPurchased("android.test.purchased.disable3");
        // When the notepad type equals typeTwo, the personal no-ads and user rows are left
        // untouched and keep whatever visibility they had.
        boolean importantProduct = AppContextProvider.getNotepadType() == AppContextProvider.typeTwo.intValue();

        // This path checks hasActiveSku, while the helper redraw checks hasAnyPurchase before
        // showing the same purchase list.
        if(context.hasActiveSku())
        {
            purchasesList.setVisibility(View.VISIBLE);
            purchasesList.setText(AppContextProvider.getInstance().getPurchaseListText());
        }
        else
        {
        	purchasesList.setVisibility(View.GONE);
        }
       
        if(!importantProduct)
		{
			// Null views are tolerated: for ids other than the two mabex products,
			// updateProductRow touches only the layout and hands the null message to
			// bindPurchaseText, which ignores it.
			updateProductRow(noAdsPersonalLayout, "mab_iab_prod_id_no_ads_personal", testPurchased, (Button)null, (TextView)null, (TextView)null, (ImageView)null);
			// Example: personal no-ads not owned and no test purchase gives "description title"
			// plus two line breaks plus pitches[0]; if owned it gives bought_msgs[0]. Indexes 0 to
			// 3 in both arrays pair with the personal, fast-notifs, unlimited and pro rows.
			noAdsPersonalMessage.setText(!context.isPurchased("mab_iab_prod_id_no_ads_personal") && !testPurchased ? describePurchase(context.getProductFlag("mab_iab_prod_id_no_ads_personal", false), true) + getResources().getStringArray(R.array.mab_iab_product_pitches)[0] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[0]);
		}
		
		updateProductRow(fastNotifsLayout, "android.test.purchased.disable1", testPurchased, (Button)null, (TextView)null, (TextView)null, (ImageView)null);
		updateProductRow(unlimitedLayout, "android.test.purchased.disable2", testPurchased, (Button)null, (TextView)null, (TextView)null, (ImageView)null);
		updateProductRow(proLayout, "android.test.purchased.disable3", testPurchased, (Button)null, (TextView)null, (TextView)null, (ImageView)null);
		
		// Unlike the plain rows, both mabex rows get their real button, message, pitch and image
		// views, because ownership display can hide or rewrite them.
		updateProductRow(noAdsMabexLayout, "mab_iab_prod_id_no_ads_mabex", testPurchased, noAdsMabexPurchaseButton, noAdsMabexMessage, noAdsMabexPitch, noAdsMabexImage);
		
		if(!importantProduct)
		{
			updateProductRow(noAdsUserMabexLayout, "mab_iab_prod_id_no_ads_user_mabex", testPurchased, noAdsUserMabexPurchaseButton, noAdsUserMabexMessage, noAdsUserMabexPitch, noAdsUserMabexImage);
		}
		
        fastNotifsMessage.setText(!context.isPurchased("android.test.purchased.disable1") && !testPurchased ? describePurchase(context.getProductFlag("android.test.purchased.disable1", false), true) + getResources().getStringArray(R.array.mab_iab_product_pitches)[1] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[1]);
        unlimitedMessage.setText(!context.isPurchased("android.test.purchased.disable2") && !testPurchased ? describePurchase(context.getProductFlag("android.test.purchased.disable2", false), true) + getResources().getStringArray(R.array.mab_iab_product_pitches)[2] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[2]);
        proMessage.setText(!context.isPurchased("android.test.purchased.disable3") && !testPurchased ? describePurchase(context.getProductFlag("android.test.purchased.disable3", false), true) + getResources().getStringArray(R.array.mab_iab_product_pitches)[3] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[3]);

		// The message is only ever made visible here; neither redraw path hides it again, so once
		// shown it stays shown.
		if(fastNotifsLayout.getVisibility() == View.GONE &&
			noAdsMabexLayout.getVisibility() == View.GONE &&
				noAdsPersonalLayout.getVisibility() == View.GONE &&
					noAdsUserMabexLayout.getVisibility() == View.GONE &&
						proLayout.getVisibility() == View.GONE &&
							unlimitedLayout.getVisibility() == View.GONE)
		{
			noUpgradesMessage.setVisibility(View.VISIBLE);
		}
        
        //for testing purposes
        TextView productIdTextView = (TextView)findViewById(R.id.iap_sample_productIdTextView);
        // Debug labels report the personal no-ads and enhanced-subscription state read through
        // isPurchased.
        productIdTextView.setText(String.format("%s is%s purchased", "mab_iab_prod_id_no_ads_personal", context.isPurchased("mab_iab_prod_id_no_ads_personal") ? "" : " not"));
        TextView subscriptionTextView = (TextView)findViewById(R.id.iap_sample_subscriptionIdTextView);
        subscriptionTextView.setText(String.format("%s is%s subscribed", "mab_iab_prod_id_subs_enhanced", context.isPurchased("mab_iab_prod_id_subs_enhanced") ? "" : " not"));
      
        // Last step of the redraw, ending the spinner shown in onCreate.
        setProgressVisible(false);
	
   }

   /**
    * Plain products are shown only when listed and not owned. Consumable and user-scoped rows need
    * a signed-in user, otherwise they are hidden; then the mini-app name is loaded once, ownership
    * state is read from the database, and the row shows either ownership text or purchase text.
    */
   private void updateProductRow(LinearLayout productLayout, String productId, boolean isTestPurchased, Button purchase, TextView message, TextView pitch, ImageView image)
   {
		AppContextProvider context = AppContextProvider.getInstance();
       
		if(!ProductCatalog.isConsumable(productId) && !ProductCatalog.isUserScoped(productId))
		{
			productLayout.setVisibility(ProductCatalog.isListed(productId) && !AppContextProvider.getInstance().isPurchased(productId) && !isTestPurchased ? View.VISIBLE : View.GONE);
		}
		else if(AppContextProvider.getInstance().isSignedIn())
	    {
			 ListDatabase purchaseDb = new ListDatabase(MabActivityIAB.this);
			 AppUtils.openDatabase(purchaseDb, null, null);
			 
			 // maName is loaded only on the first redraw; lastPurchaseId keeps its earlier value
			 // when the mini-app cursor is empty.
			 if(maName == null)
			 {
				 Cursor curs = purchaseDb.getAllMiniApps();
				
				 if(curs.moveToFirst())
				 {
					 lastPurchaseId = curs.getInt(curs.getColumnIndex("_id"));
				 }
				 curs.close();
				
				 // Property 4 of that row, read with the same trailing argument used elsewhere,
				 // becomes maName, which is also prefixed to consumable price text in
				 // bindPurchaseText.
				 maName = purchaseDb.getPropertyText(lastPurchaseId, null, 4, 1);
				 
				 if(getSupportActionBar() != null)
				 {
					 getSupportActionBar().setTitle(maName + " - " + getString(R.string.mab_general_remove_ads));
				 }
			 }
			 
			 int role = AppContextProvider.getInstance().getCurrentUser().getEffectiveRole();
			 boolean showOwnership = true;
			 // getProductFlag for the personal no-ads product is dereferenced directly, so that
			 // flag must exist whenever a signed-in user reaches this point.
			 boolean mabexUserPurchased = role == 0 &&
			 		context.getProductFlag("mab_iab_prod_id_no_ads_personal", false).isPurchased();
			 // suspended is the mabex property on the EX_MAID row; purchased is the signed-in
			 // user's own no-ads flag, keyed by remote id.
			 boolean suspended = purchaseDb.getPropertyBoolean(getIntent().getLongExtra("EX_MAID", -1), null, ProductCatalog.columnFor("mab_iab_prod_id_no_ads_mabex"), 1);
			 boolean purchased =  purchaseDb.hasNoAdsPurchased(AppContextProvider.getInstance().getCurrentUser().getRemoteId());
			 purchaseDb.closeDatabase();
			
		     if(productId.equals("mab_iab_prod_id_no_ads_mabex")) //MABEX SPECIFIC
		     {
		    	 // Purchase text is shown instead of ownership only when the row is not suspended
		    	 // and the user's effective role may move to role 0.
		    	 if(!suspended && MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0))
		    	 {
		    		 showOwnership = false;
		    	 }
		     }
		     else if(productId.equals("mab_iab_prod_id_no_ads_user_mabex")) //USER PURCHASE
		     {
		    	 // Example: mabexUserPurchased true and purchased false keeps showOwnership true,
		    	 // then suspended becomes false, so the row is hidden below.
		    	 if(!mabexUserPurchased && !suspended && !purchased)
		    	 {
		    		 showOwnership = false;
		    	 }
		    	 // From here on, suspended means this user's own no-ads purchase.
		    	 suspended = purchased;
		     }
		     else
		     {
		    	 // Any other consumable or user-scoped id always gets purchase text, never
		    	 // ownership text.
		    	 suspended = false;
		    	 showOwnership = false;
		     }

		     // Visibility is first reset from the listing, then possibly overridden by the
		     // ownership branch.
		     productLayout.setVisibility(ProductCatalog.isListed(productId) ? View.VISIBLE : View.GONE);
		     if(showOwnership)
		     {
		    	 if(suspended)
		    	 {
		    		 // An owned or suspended mabex row stays visible as a plain label, with its
		    		 // buy button and image hidden.
		    		 purchase.setVisibility(View.GONE);
			    	 message.setText(ProductCatalog.getProductLabel(MabActivityIAB.this, ProductCatalog.productIndex(productId)));
			    	 image.setVisibility(View.GONE);
		    	 }
		    	 else
		    	 {
		    		 productLayout.setVisibility(View.GONE);
		    	 }
		     }
		     else
		     {
		 		 // The flag may be null for a product whose details have not arrived; the row then
		 		 // keeps its previous text.
		 		 PurchaseProduct flag = context.getProductFlag(productId, false);
		 		 if(flag != null)
		 		 {
		 			bindPurchaseText(message, pitch, flag);
		 		 }
		     }
	    }
		else
		{
	    	 productLayout.setVisibility(View.GONE);
		}
    }

    /**
     * Does nothing without a message view or a flag. With no pitch view everything goes into the
     * message; with one, description and title go into the message and the price line into the
     * pitch. For consumable or user-scoped products the price line is prefixed with maName, a
     * colon and a line break.
     */
    private void bindPurchaseText(TextView message, TextView pitch, PurchaseProduct flag)
   	{
   		if(message != null && flag != null)
   		{
   			boolean consumable = ProductCatalog.isUserScoped(flag.productId) || ProductCatalog.isConsumable(flag.productId);
   				
   			if(pitch == null)
   			{
   				message.setText(describePurchase(flag, true) + (consumable ? maName + ": " + AppUtils.LINE_BREAK : "") + ProductCatalog.getPriceLabel(MabActivityIAB.this, ProductCatalog.productIndex(flag.productId)) + "");
   			}
   			else
   			{
   				message.setText(describePurchase(flag, false));
   				pitch.setText((consumable ? maName + ": " + AppUtils.LINE_BREAK : "") + ProductCatalog.getPriceLabel(MabActivityIAB.this, ProductCatalog.productIndex(flag.productId)) + "");
   			}
   		}
   	}
       
   /**
    * allCaps only appends two LINE_BREAKs after the title and changes no letter case; a null flag
    * yields an empty string, for example description "Remove" and title "ads" give "Remove ads"
    * plus the breaks.
    */
   private String describePurchase(PurchaseProduct flag, boolean allCaps)
 	{
     	return flag == null ? "" : flag.description + " " + flag.title + (allCaps ? AppUtils.LINE_BREAK + AppUtils.LINE_BREAK : "");
 	}

	/**
	 * Helper-mode twin of updateProductRow: ownership and prices come from billingClient, maName
	 * is not loaded, and the purchase text is the store price followed by the catalog price label;
	 * billingClient must be non-null.
	 */
	private void updateProductRowBasic(LinearLayout productLayout, String productId, boolean isTestPurchased, Button purchase, TextView message, ImageView image)
   {
		if(!ProductCatalog.isConsumable(productId) && !ProductCatalog.isUserScoped(productId))
		{
			productLayout.setVisibility(ProductCatalog.isListed(productId) && !billingClient.isPurchased(productId) && !isTestPurchased ? View.VISIBLE : View.GONE);
		}
		else if(AppContextProvider.getInstance().isSignedIn())
	    {
			 ListDatabase purchaseDb = new ListDatabase(MabActivityIAB.this);
			 AppUtils.openDatabase(purchaseDb, null, null);
			 
			 int role = AppContextProvider.getInstance().getCurrentUser().getEffectiveRole();
			 boolean showOwnership = true;
			 boolean mabexUserPurchased = role == 0 &&
					 billingClient.isPurchased("mab_iab_prod_id_no_ads_personal");
			 boolean suspended = purchaseDb.getPropertyBoolean(getIntent().getLongExtra("EX_MAID", -1), null, ProductCatalog.columnFor("mab_iab_prod_id_no_ads_mabex"), 1);
			 boolean purchased =  purchaseDb.hasNoAdsPurchased(AppContextProvider.getInstance().getCurrentUser().getRemoteId());
			
			 purchaseDb.closeDatabase();
			
		     if(productId.equals("mab_iab_prod_id_no_ads_mabex")) //MABEX SPECIFIC
		     {
		    	 if(!suspended && MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0))
		    	 {
		    		 showOwnership = false;
		    	 }
		     }
		     else if(productId.equals("mab_iab_prod_id_no_ads_user_mabex")) //USER PURCHASE
		     {
		    	 if(!mabexUserPurchased && !suspended && !purchased)
		    	 {
		    		 showOwnership = false;
		    	 }
		    	 suspended = purchased;
		     }
		     else
		     {
		    	 suspended = false;
		    	 showOwnership = false;
		     }

		     // Same reset-then-override visibility order as updateProductRow.
		     productLayout.setVisibility(!ProductCatalog.isListed(productId) ? View.GONE : View.VISIBLE);
		     if(showOwnership)
		     {
		    	 if(suspended)
		    	 {
		    		 purchase.setVisibility(View.GONE);
			    	 message.setText(ProductCatalog.getProductLabel(MabActivityIAB.this, ProductCatalog.productIndex(productId)));
			    	 image.setVisibility(View.GONE);
		    	 }
		    	 else
		    	 {
		    		 productLayout.setVisibility(View.GONE);
		    	 }
		     }
		     else
		     {
		 		// Store price text is placed directly before the catalog label, so an empty store
		 		// price leaves only the label.
		 		message.setText(billingClient.getPrice(productId) + ProductCatalog.getPriceLabel(MabActivityIAB.this, ProductCatalog.productIndex(productId)));
		     }
	    }
		else
		{
	    	 productLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * The finish and encrypt actions are handled before the billingInitialized check; every other
     * id requires the gate to be open.
     */
    @Override
    public void onClick(View view)
    {
    	int id = view.getId();
        if (id == R.id.btn_mab_iab_finish)
        {
        	finish();
        }
        else if(id == R.id.iap_sample_encrypt)
        {
        	final TextView encryptedText = (TextView)findViewById(R.id.tv_encypted);
        	final String base64EncodedPublicKey = "";
        	if(base64EncodedPublicKey.equals(""))
        	{
	        	encryptedText.setText(AppUtils.decrypt(ProductCatalog.getEncryptedKey(this), ProductCatalog.getKey()));
	        	DialogUtils.showLongToast(this, "decrypted key");
        	}
        	else
        	{
	        	encryptedText.setText(AppUtils.encrypt(base64EncodedPublicKey, ProductCatalog.getKey()));
	        	DialogUtils.showLongToast(this, "encryption " + (base64EncodedPublicKey.equals(AppUtils.decrypt(encryptedText.getText().toString(), ProductCatalog.getKey())) ? "ok" : "not ok"));
	        	DialogUtils.showLongToast(this, "static string " + (base64EncodedPublicKey.equals(AppUtils.decrypt(ProductCatalog.getEncryptedKey(this), ProductCatalog.getKey())) ? "ok" : "not ok"));
        	}
        }
        else if(billingInitialized == false)
        {
            DialogUtils.showLongToast(this, "Billing not initialized.");
        }
        else if (id == R.id.iap_sample_purchaseButton)
        {
			// Each purchase button follows the same pattern: data-source purchase when that mode
			// is on and a source exists, otherwise launchPurchase on the helper. The second
			// purchase argument is null for the personal no-ads and "disable3" products and
			// getInAppType() for the rest.
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, null, "mab_iab_prod_id_no_ads_personal", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "mab_iab_prod_id_no_ads_personal");
			}
        }
        else if (id == R.id.btn_mab_iab_fast_notifs_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, BillingDataSource.getInAppType(), "android.test.purchased.disable1", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "android.test.purchased.disable1");
			}
        }
        else if (id == R.id.btn_mab_iab_unlimited_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, BillingDataSource.getInAppType(), "android.test.purchased.disable2", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "android.test.purchased.disable2");
			}
        }
        else if (id == R.id.btn_mab_iab_pro_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, null, "android.test.purchased.disable3", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "android.test.purchased.disable3");
			}
        }
        else if (id == R.id.btn_mab_iab_no_ads_personal_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, null, "mab_iab_prod_id_no_ads_personal", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "mab_iab_prod_id_no_ads_personal");
			}
        }
        else if (id == R.id.btn_mab_iab_no_ads_user_mabex_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, BillingDataSource.getInAppType(), "mab_iab_prod_id_no_ads_user_mabex", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "mab_iab_prod_id_no_ads_user_mabex");
			}
        }
        else if (id == R.id.btn_mab_iab_no_ads_mabex_purchase)
        {
			if(AppContextProvider.useBillingSource)
			{
				if(AppContextProvider.getInstance().getBillingDataSource() != null)
				{
					AppContextProvider.getInstance().getBillingDataSource().purchase(this, BillingDataSource.getInAppType(), "mab_iab_prod_id_no_ads_mabex", (String[])null);
				}
			}
			else
			{
				billingClient.launchPurchase(this, "mab_iab_prod_id_no_ads_mabex");
			}
        }
        else if (id == R.id.iap_sample_consumeButton ||
			id == R.id.iap_noads_consumeButton)
        {
			// The no-ads consume button targets the personal no-ads product and the sample button
			// the entry-fee product.
			String productId =
					id == R.id.iap_noads_consumeButton ? "mab_iab_prod_id_no_ads_personal" : "mab_iab_prod_id_entry_fee_1";
        	Boolean success = false;
        		
        	if(AppContextProvider.useBillingSource)
        	{
        		if(productId.equals("mab_iab_prod_id_no_ads_personal"))
        		{
	        		// In data-source mode the personal no-ads state is cleared locally before the
	        		// consume request, so the row can reappear on the next redraw.
	        		PurchaseProduct.setPurchaseState(productId, false);
        		}
        		AppContextProvider.getInstance().getBillingDataSource().consume(productId);
        	}
        	else
        	{
				success = billingClient.consume(productId);
        	}

        	if(success)
        	{
				AppContextProvider.getInstance().addConsumedSku(ProductCatalog.getSkuCode(productId));
        		DialogUtils.showLongToast(this, "Successfully consumed");
        	}
        	else
        	{
        		DialogUtils.showLongToast(this, "Error consuming");
        	}

        	// Only helper mode redraws here; data-source mode redraws through its observers when
        	// the consume is reported.
        	if(!AppContextProvider.useBillingSource)
        	{
				onRegistrationReset();
        	}
        }
        else if (id == R.id.iap_sample_productDetailsButton)
        {
            // The detail and subscription sample buttons use billingClient directly, so they are
            // meant for helper mode.
            MabIABSkuDetails details = billingClient.getSkuDetails("mab_iab_prod_id_no_ads_personal");
            DialogUtils.showLongToast(this, (details != null ? details.toString() : "Failed to load SKU details"));
        }
        else if (id == R.id.iap_sample_subscribeButton)
        {
            billingClient.subscribe(this, "mab_iab_prod_id_subs_enhanced");
        }
        else if (id == R.id.iap_sample_updateSubscriptionsButton)
        {
            if(billingClient.updateSubscriptions())
            {
                DialogUtils.showLongToast(this, "Subscriptions updated.");
                onRegistrationReset();
            }
        }
        else if (id == R.id.iap_sample_subsDetailsButton)
        {
            MabIABSkuDetails details = billingClient.getSubsDetails("mab_iab_prod_id_subs_enhanced");
            DialogUtils.showLongToast(this, (details != null ? details.toString() : "Failed to load subscription details"));
        }
        else if (id == R.id.iap_btn_clear_all_no_ads)
        {
        	if(AppContextProvider.getInstance().isSignedIn())
			{
				ListDatabase listDb = new ListDatabase(MabActivityIAB.this);
				AppUtils.openDatabase(listDb, null, null);
				// Clears the user's no-ads flag and property 199 on the lastPurchaseId row, which
				// updateProductRow loaded from the first mini-app row.
				listDb.setNoAdsPurchased(AppContextProvider.getInstance().getCurrentUser().getRemoteId(), false);
				listDb.saveProperty(lastPurchaseId, 199, false, 1);
				listDb.closeDatabase();
			}
        }
        else if (id == R.id.iap_btn_clear_enh_list)
        {
        	if(AppContextProvider.getInstance().isSignedIn())
			{
        		ListDatabase listDb = new ListDatabase(MabActivityIAB.this);
				AppUtils.openDatabase(listDb, null, null);
				String profileJson = listDb.getUserProfile(AppContextProvider.getInstance().getCurrentUser().getRemoteId());
				
				try
				{
					// The stored profile JSON is parsed into an AdUnit, disabled and written back;
					// a parse failure is only printed, and the database is still closed
					// afterwards.
					AdUnit data = AdUnit.fromJson(new JSONObject(profileJson));
					data.setEnabled(false);				
					listDb.setUserProfile(AppContextProvider.getInstance().getCurrentUser().getRemoteId(), AdUnit.toJson(data).toString(), false);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				
				listDb.closeDatabase();
			}
        }
    }
    
    /**
     * Helper-mode redraw, called from setup, unavailability, purchase, resume and several buttons;
     * it reads everything from billingClient, so it must never run while billingClient is null,
     * and unlike onPasswordChanged it leaves billingInitialized unchanged.
     */
    private void onRegistrationReset()
    {
        boolean testPurchased = billingClient.isPurchased("android.test.purchased.disable3");
        boolean importantProduct = AppContextProvider.getNotepadType() == AppContextProvider.typeTwo.intValue();

        if(AppContextProvider.getInstance().hasAnyPurchase())
        {
            purchasesList.setVisibility(View.VISIBLE);
            purchasesList.setText(AppContextProvider.getInstance().getPurchaseListText());
        }
        else
        {
        	purchasesList.setVisibility(View.GONE);
        }
       
        if(!importantProduct)
		{
			updateProductRowBasic(noAdsPersonalLayout, "mab_iab_prod_id_no_ads_personal", testPurchased, (Button)null, (TextView)null, (ImageView)null);
			// Here the store price stands where the data-source path puts the flag's description
			// and title; the pitch and bought-message indexes are the same.
			noAdsPersonalMessage.setText(!billingClient.isPurchased("mab_iab_prod_id_no_ads_personal") && !testPurchased ? billingClient.getPrice("mab_iab_prod_id_no_ads_personal") + getResources().getStringArray(R.array.mab_iab_product_pitches)[0] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[0]);
		}
		
		updateProductRowBasic(fastNotifsLayout, "android.test.purchased.disable1", testPurchased, (Button)null, (TextView)null, (ImageView)null);
		updateProductRowBasic(unlimitedLayout, "android.test.purchased.disable2", testPurchased, (Button)null, (TextView)null, (ImageView)null);
		updateProductRowBasic(proLayout, "android.test.purchased.disable3", testPurchased, (Button)null, (TextView)null, (ImageView)null);
		
		updateProductRowBasic(noAdsMabexLayout, "mab_iab_prod_id_no_ads_mabex", testPurchased, noAdsMabexPurchaseButton, noAdsMabexMessage, noAdsMabexImage);
		
		if(!importantProduct)
		{
			updateProductRowBasic(noAdsUserMabexLayout, "mab_iab_prod_id_no_ads_user_mabex", testPurchased, noAdsUserMabexPurchaseButton, noAdsUserMabexMessage, noAdsUserMabexImage);
		}
		
        fastNotifsMessage.setText(!billingClient.isPurchased("android.test.purchased.disable1") && !testPurchased ? billingClient.getPrice("android.test.purchased.disable1") + getResources().getStringArray(R.array.mab_iab_product_pitches)[1] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[1]);
        unlimitedMessage.setText(!billingClient.isPurchased("android.test.purchased.disable2") && !testPurchased ? billingClient.getPrice("android.test.purchased.disable2") + getResources().getStringArray(R.array.mab_iab_product_pitches)[2] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[2]);
        proMessage.setText(!billingClient.isPurchased("android.test.purchased.disable3") && !testPurchased ? billingClient.getPrice("android.test.purchased.disable3") + getResources().getStringArray(R.array.mab_iab_product_pitches)[3] : getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[3]);

		// Same all-rows-gone rule as the data-source redraw.
		if(fastNotifsLayout.getVisibility() == View.GONE &&
			noAdsMabexLayout.getVisibility() == View.GONE &&
				noAdsPersonalLayout.getVisibility() == View.GONE &&
					noAdsUserMabexLayout.getVisibility() == View.GONE &&
						proLayout.getVisibility() == View.GONE &&
							unlimitedLayout.getVisibility() == View.GONE)
		{
			noUpgradesMessage.setVisibility(View.VISIBLE);
		}
        
        //for testing purposes
        TextView productIdTextView = (TextView)findViewById(R.id.iap_sample_productIdTextView);
        productIdTextView.setText(String.format("%s is%s purchased", "mab_iab_prod_id_no_ads_personal", billingClient.isPurchased("mab_iab_prod_id_no_ads_personal") ? "" : " not"));
        TextView subscriptionTextView = (TextView)findViewById(R.id.iap_sample_subscriptionIdTextView);
        // Subscription state comes from isSubscribed here, while the data-source redraw uses
        // isPurchased for the same id.
        subscriptionTextView.setText(String.format("%s is%s subscribed", "mab_iab_prod_id_subs_enhanced", billingClient.isSubscribed("mab_iab_prod_id_subs_enhanced") ? "" : " not"));
      
        setProgressVisible(false);
    }

	@Override
	boolean shouldAdjustWindow()
	{
		return false;
	}

	/**
	 * Both hooks return false, turning off the base activity's window adjustment and startup
	 * dialogs for this screen.
	 */
	@Override
	public boolean shouldShowStartupDialogs()
	{
		return false;
	}
}
