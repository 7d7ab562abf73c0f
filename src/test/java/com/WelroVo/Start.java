/*
 * Holds the static helpers that InAppBillingTest also uses. host maps the bind intent to a new
 * MarketBillingService, open calls host before creating the screen, and settle pumps the main
 * looper so broadcasts and posts cross between threads.
 */
package com.WelroVo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part, binding the stand-in billing service, then opens TestActivity,
 * clicks the buttons named in -Dclicks in order and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		TestActivity activity = open();
		// The default "" splits to a single empty name, which is skipped. getIdentifier returns 0
		// for a name that is not an id.
		for (String name : System.getProperty("clicks", "").split(",")) {
			if (!name.isEmpty()) {
				activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
				settle();
			}
		}
		System.out.println(((TextView) activity.findViewById(R.id.logger)).getText());
		// Releases the binding and the receiver before the run ends.
		InAppBilling.Stop();
	}

	/** Registers the stand-in for Google Play's bind intent. */
	static void host() {
		Application application = RuntimeEnvironment.getApplication();
		// Each call creates a new MarketBillingService, so orders held by an earlier one are not
		// seen.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), new MarketBillingService(application));
	}

	static TestActivity open() throws InterruptedException {
		// Must come first, since the screen binds while it is being created.
		host();
		TestActivity activity = Robolectric.setupActivity(TestActivity.class);
		settle();
		return activity;
	}

	/** Lets the answers pass between the UI thread and the billing thread. */
	static void settle() throws InterruptedException {
		// Thirty rounds of 20 ms, about 600 ms. Each round runs the main looper's pending work and
		// then sleeps so the billing thread can answer.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
