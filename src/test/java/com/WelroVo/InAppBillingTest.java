/*
 * Robolectric tests that drive TestActivity and the InAppBilling facade against
 * MarketBillingService. They check the logger text, the owned products in PurchaseDatabase and the
 * bound service connections. Start.open binds the service and creates the screen; click presses a
 * button, waits with Start.settle and returns the whole log; owned reads the database. Setting
 * MarketBillingService.paid before opening chooses paid or canceled orders.
 */
package com.WelroVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

	@After
	public void forgetInstance() throws Exception {
		// Robolectric keeps static fields across tests, so each test starts its own library instance.
		MarketBillingService.paid = false;
		// Private static fields are cleared by reflection; getDeclaredField throws
		// NoSuchFieldException if a name no longer matches, which fails the teardown.
		Field instance = InAppBillingInternal.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field supported = InAppBillingInternal.class.getDeclaredField("billingSupported");
		supported.setAccessible(true);
		supported.set(null, false);
	}

	private static String click(TestActivity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		Start.settle();
		// Returns the whole log so far, so assertions also see lines from earlier clicks.
		return ((TextView) activity.findViewById(R.id.logger)).getText().toString();
	}

	private static int count(String text, String line) {
		// The line is treated as a regular expression. Limit -1 keeps trailing empty pieces, so
		// pieces minus one counts the matches: "aXbX" split on "X" gives three pieces, which is
		// two matches.
		return text.split(line, -1).length - 1;
	}

	/** The owned products in the database, as "id=quantity " words. */
	private static String owned() {
		String owned = "";
		// Opens the same purchase.db file of the application that the app writes.
		Cursor cursor = new PurchaseDatabase(RuntimeEnvironment.getApplication()).queryAllPurchasedItems();
		while (cursor.moveToNext()) {
			// Column 0 is the product id aliased as _id; column 1 is quantity.
			owned += cursor.getString(0) + "=" + cursor.getInt(1) + " ";
		}
		cursor.close();
		return owned;
	}

	@Test
	public void openingTheScreenStartsBilling() throws Exception {
		TextView logger = Start.open().findViewById(R.id.logger);
		String log = logger.getText().toString();
		assertTrue(log, log.contains("Trying to check billing supported  false\n"));
		assertTrue(log, log.contains("OwnedIntemsCount: 0: \n"));
		// The log takes its colour from the resource, not from the id's bits
		assertEquals(0xFF006400, logger.getCurrentTextColor());
	}

	@Test
	public void isSupportedReportsTheServiceAnswer() throws Exception {
		String log = click(Start.open(), R.id.is_supported);
		assertTrue(log, log.contains("Billing supported: true\n"));
	}

	@Test
	public void restoreReplaysOrdersWhichCountOnce() throws Exception {
		// Set before open so that every order the service makes is PURCHASED.
		MarketBillingService.paid = true;
		TestActivity activity = Start.open();
		// The restore that the first supported-answer started has set the flag
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		click(activity, R.id.dummy_purchase);
		String log = click(activity, R.id.restore_transactions);
		assertTrue(log, log.contains("Trying to restore transaction: true\n"));
		// One line comes from the purchase's IN_APP_NOTIFY and one from the restore replaying the
		// same order.
		assertEquals(log, 2, count(log, "android.test.purchased PURCHASED\n"));
		// Both reports carry the same order id, so replace() keeps one row.
		assertEquals("android.test.purchased=1 ", owned());
		// With the flag set, a new supported-answer restores nothing
		log = click(activity, R.id.is_supported);
		// Still two: this click adds no restore.
		assertEquals(log, 2, count(log, "android.test.purchased PURCHASED\n"));
	}

	@Test
	public void unpaidDummyPurchaseOpensBuyPageAndIsCanceled() throws Exception {
		TestActivity activity = Start.open();
		String log = click(activity, R.id.dummy_purchase);
		// Robolectric records the startIntentSender call that the buy page makes.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(log, log.contains("Dummy purchase send: true\nandroid.test.purchased: sending purchase request\n"
				+ "android.test.purchased CANCELED\n"));
		// A CANCELED row is not counted, so nothing is owned.
		assertEquals("", owned());
	}

	@Test
	public void eachResponseCodeReachesItsRequestAndRefundIsNotOwned() throws Exception {
		MarketBillingService.paid = true;
		TestActivity activity = Start.open();
		// No settle here; the settle inside the next click lets both purchases finish.
		activity.findViewById(R.id.dummy_purchase).performClick();
		String log = click(activity, R.id.dummy_refund);
		assertTrue(log, log.contains("Dummy refund send: true\n"));
		assertTrue(log, log.contains("android.test.purchased: sending purchase request\n"));
		assertTrue(log, log.contains("android.test.refunded: sending purchase request\n"));
		assertTrue(log, log.contains("android.test.refunded REFUNDED\n"));
		// The refunded product has a REFUNDED row only, so only the purchased one counts.
		assertEquals("android.test.purchased=1 ", owned());
	}

	@Test
	public void recheckListsTheOwnedItemsOfTheDatabase() throws Exception {
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		db.updatePurchase("order1", "sword", Consts.PurchaseState.PURCHASED, 0, null);
		// Both rows exist before the screen opens; only sword's PURCHASED row is owned.
		db.updatePurchase("order2", "potion", Consts.PurchaseState.REFUNDED, 0, null);
		db.close();
		TestActivity activity = Start.open();
		String log = click(activity, R.id.recheck);
		// The same listing appears twice, once when the screen opens and once on recheck.
		assertEquals(log, 2, count(log, "OwnedIntemsCount: 1: \nIntem: sword\n"));
	}

	@Test
	public void facadeRunsWithoutTheScreen() throws Exception {
		InAppBilling.Stop();
		// Only the bind intent is mapped here; a plain Activity stands in for the game's screen
		// instead of TestActivity.
		Start.host();
		Activity game = Robolectric.setupActivity(Activity.class);
		InAppBilling.Initialize(game);
		Start.settle();
		assertTrue(InAppBilling.IsBillingSupported());
		assertTrue(InAppBilling.RestoreTransaction());
		assertTrue(InAppBilling.DummybuyPurchase());
		Start.settle();
		InAppBilling.CheckOwnedIntems();
		Start.settle();
		String log = InAppBilling.MessageView();
		// paid is false, so the purchase is CANCELED and the owned count stays 0.
		assertTrue(log, log.contains("android.test.purchased CANCELED\nOwnedIntemsCount: 0: \n"));
		InAppBilling.Stop();
		// After Stop no service connection may remain bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
