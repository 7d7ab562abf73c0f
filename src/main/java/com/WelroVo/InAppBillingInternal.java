package com.WelroVo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * An interface with Google Play that interacts with the {@link BillingService}.
 * 
 */

public class InAppBillingInternal{
	
	private Set<String> ownedItems = new HashSet<String>();
	private PurchaseDatabase mPurchaseDatabase;
	private BillingService mBillingService;
	private InAppPurchaseObserver inAppBillingPurchaseObserver;
	private Handler mHandler;
	/**
	 * Written only by onBillingSupported, and stays false until the first answer arrives.
	 */
	private static Boolean  billingSupported = false;

	private static  TextView  message_log  = null;
	private static Activity activity = null;
	private static Context context = null;
	/**
	 * Created once by Initialize. Every static method below dereferences it, so they all require
	 * Initialize to have run first.
	 */
	private static InAppBillingInternal sInstance = null; // Hold the instance of InAppBillingInternal
	private static final String DB_INITIALIZED = "db_initialized"; //Use to restore transactions
	public static InAppBillingInternal  GetInstance( ){
		return sInstance ;
	}
	
	public InAppBillingInternal(Activity act) {
		Log.d ("MY_TAG", "Starting billing service");
		this.activity = act;
		this.context = act.getApplicationContext();
		mBillingService = new BillingService();
		mBillingService.setContext(context);
		//Initialize the database responsible for remembering purchases
		mPurchaseDatabase = new PurchaseDatabase(context);
		
		// The handler needs a Looper on its own thread. prepare() must come before new Handler(),
		// and loop() blocks until Stop quits it, so observer and owned-item updates run here
		// rather than on the UI thread.
		new Thread(
		        new Runnable() { public void run() {
		            Looper.prepare();          //setting up a message queue and message loop
		            mHandler = new Handler();  //create a new Handler object to queue the actions to perform
		            inAppBillingPurchaseObserver = new InAppPurchaseObserver(mHandler);
		            ResponseHandler.register(inAppBillingPurchaseObserver); //sets the event handlers,
		      
		            initializeOwnedItems();    //calls an asynch method to check the current state of in app billing already done
		            Log.d ("MY_TAG", "thread Looping");
		            Looper.loop();
		        } 

		    }).start();
		Log.d ("MY_TAG", "Billing service started");
	} 
	
	public static void Initialize(Activity act, TextView msg_view) {
		// Only the first call has any effect. A later call with another activity or view is
		// ignored.
		if ( sInstance == null   ){
			if(msg_view != null) message_log = msg_view;
			else {
				message_log = new TextView(act.getApplicationContext());
			}
			sInstance = new InAppBillingInternal( act );
		}
	}
	public static void Initialize(Activity act) {
		if ( sInstance == null   ){
			sInstance = new InAppBillingInternal( act );
			message_log = new TextView(act.getApplicationContext());
		}
	}
	
	public static void Stop(){
		Log.d ("MY_TAG", "Stopping billing service");
		if( sInstance != null ){
			sInstance.mPurchaseDatabase.close();
			sInstance.mBillingService.unbind();
			// Ends the Looper.loop() started in the constructor's thread.
			sInstance.mHandler.getLooper().quit();
		}
		else{
			Log.d ("MY_TAG", "Stopping failed, never initialized");
		}
		
	}
	/**
	 * Only requests the check. The result comes later through onBillingSupported.
	 */
	public static void IsBillingSupported(){
		sInstance.mBillingService.checkBillingSupported();
	}
	public static boolean getBillingSupported(){
		if(billingSupported){
			message_log.append("Billing supported\n");
				return true;
		}
		message_log.append("Billing not supported\n");
		return false;
	}
	
	/**
	 * The boolean is what BillingService.restoreTransactions returned. The server's answer arrives
	 * later in onRestoreTransactionsResponse.
	 */
	public static boolean RestoreTransaction(){
		if(sInstance.RestoreTransact()){
			message_log.append("Transactions restored successfull\n");
				return true;
			}
			message_log.append("Transactions restored with errors\n");
			return false;
	}
	
	public static TextView returnTxtView(){
		return message_log;
	}
	
	public static Boolean BuyDummy(Boolean buy){
		if(sInstance.dummy_buy(buy)){
			message_log.append("Dummy bought sent successfull\n");
			return true;	
		}
		message_log.append("Dummy bought sent with errors\n");
		return false;
	}
	
	// The log view belongs to the UI thread, and the observer runs on the billing thread.
	private static void log(final String line){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				message_log.append(line);
			}
		});
	}
	
	public static void ReCheckingOwned(){
		sInstance.initializeOwnedItems();
	}
	
	/**
	 * The Observer responsible for receiving purchase events from {@link BillingService}
	 * and writing them to the message view.
	 */
	
	private class InAppPurchaseObserver extends PurchaseObserver{ 
		public InAppPurchaseObserver(Handler handler) {
			super(activity, handler);
		}
		
	      /**
         * Inform us if the Billing is supported
         * The argument 'supported' takes a boolean value, which will hold true if the Billing is supported
         * Start restoring transactions if the database has not been initialized yet
         */
		
		@Override
		public void onBillingSupported(boolean supported) {
			
			if (supported) {
				Log.d ("MY_TAG", "Billing suported");
				billingSupported = true;
				// Restoring is attempted only once billing is known to be supported.
				restoreDatabase();
			} else {
				billingSupported = false;
				Log.d ("MY_TAG", "Billing NOT suported");
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			
			if (developerPayload == null) {
				log( itemId + " " + purchaseState+"\n");
				
			} else {
				log(  itemId + " " + purchaseState+"\n");
			}

			// Only PURCHASED adds an item. Refunded or canceled items are never removed here, and
			// a repeated id leaves the set unchanged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				ownedItems.add(itemId);
			}
			
		}
		

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d("InAppBillingInternal", request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i("InAppBillingInternal", "purchase was successfully sent to server");
				log(request.mProductId +": sending purchase request\n");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i("InAppBillingInternal", "user canceled purchase");
				log(request.mProductId +": dismissed purchase dialog\n");
			} else {
				Log.i("InAppBillingInternal", "purchase failed");
				log(request.mProductId +": request purchase returned " + responseCode + "\n");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Mark the database as initialized so restoreDatabase() skips the restore next time
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				Log.d("InAppBillingInternal", "RestoreTransactions error: " + responseCode);
			}
		}

		}

	   /**
     * Function to restore the transactions
     */
    private boolean RestoreTransact(){
    	return mBillingService.restoreTransactions();	
    }
    
    private boolean dummy_buy(Boolean buy){
    	// These are Google Play's reserved test product ids, which answer with a fixed purchased
    	// or refunded result. No developer payload is sent.
    	if(buy)
    		return mBillingService.requestPurchase("android.test.purchased", null);
    	return 		mBillingService.requestPurchase("android.test.refunded", null);
    }
	
    /**
     * Restores transactions if the PurchaseDatabase has not been marked as initialized
     * (the flag is set after a successful restore, see onRestoreTransactionsResponse).
     */
	private void restoreDatabase() {
	
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
    	
    }
	
    private void initializeOwnedItems() {
		// The database read runs on a separate thread. Its results reach ownedItems only through
		// mHandler, which then lists them.
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
    }
    private void ListOwnedIntems(){
    	log("OwnedIntemsCount: " + Integer.toString(ownedItems.size()) +": \n");
    	for(String key :  ownedItems){
    		log("Intem: "+key+"\n");
    	}
    	
    }

	/**
	 * Retrieves the set of owned items from the database and
	 * adds them to the set of owned items.
	 */
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			// Something went wrong reading from the database.
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			// Throws if the column is missing. The finally block still closes the cursor.
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}
		
		// We will add the set of owned items in a new Runnable that
		// runs on the handler's thread, where purchase events are
		// also delivered.
		mHandler.post(new Runnable() {
			public void run() {
				// The local set shadows the field, which is why the field is reached through
				// InAppBillingInternal.this.
				InAppBillingInternal.this.ownedItems.addAll(ownedItems);
				ListOwnedIntems();
			}
		});
	}
	
	/** The activity's preferences.
	 * 
	 * @param mode
	 */
	private SharedPreferences getPreferences(int mode){
		return activity.getPreferences(mode);
	}
		
}
