/*
 * Drives BillingChecker against the billing library under Robolectric, setting up a Main activity
 * first and idling the main looper after each call so that posted callbacks run before any state
 * is checked. One test walks the script-facing calls in order (connect, SKU list, purchase
 * history, pass check, offline purchase check, billing flow, destroy) and expects each stage's
 * state and the not-a-pass result. The other test feeds purchases straight into onPurchasesUpdated
 * and counts acknowledgement log lines to show which purchases get acknowledged.
 */
package ralrarex.android.plugin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import main.Main;

@RunWith(RobolectricTestRunner.class)
public class BillingCheckerTest {
	/**
	 * Runs every task queued on the main looper so far. Callbacks posted there by the checker or
	 * the library would otherwise never run in a test.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scriptCallsRunOnTheLibraryAndComeOutUnpaid() {
		Robolectric.buildActivity(Main.class).setup();
		BillingChecker checker = new BillingChecker();
		checker.playConnect();
		idle();
		assertEquals(BillingChecker.STATE_CONNECTING, checker.getState());
		checker.getSkuList();
		idle();
		assertEquals(BillingChecker.STATE_SKU_TEST, checker.getTestState());
		checker.getPurchaseHistoryList();
		idle();
		assertEquals(BillingChecker.STATE_CALLQUERY, checker.getQueryState());
		assertEquals(BillingChecker.RESULT_NOT_GOOGLEPASS, checker.googlePassItemCheck(BillingChecker.GOOGLEPASS_SKU));
		checker.purchaseCheck();
		idle();
		assertEquals(BillingChecker.STATE_CALLEDQUERY, checker.getQueryStateOffline());
		assertEquals(BillingChecker.RESULT_NOT_GOOGLEPASS, checker.getGooglePassItem());
		// Without SKU details from the store the library refuses to build the flow.
		assertThrows(IllegalArgumentException.class, checker::testBillingFlow);
		checker.onDestroy();
		// The client is gone: a later call has nothing to query.
		assertThrows(NullPointerException.class, checker::purchaseCheck);
	}

	/**
	 * Counts the BillingChecker-tagged lines that start with the acknowledgement prefix after one
	 * purchase built from json arrives with an OK result. The log is cleared after connecting so
	 * that earlier lines are not counted.
	 */
	private static int acknowledgements(String json) throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		BillingChecker checker = new BillingChecker();
		checker.playConnect();
		idle();
		ShadowLog.clear();
		checker.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
			Arrays.asList(new Purchase(json, "signature")));
		idle();
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingChecker")) {
			if (item.msg.startsWith("承認結果:")) count++;
		}
		return count;
	}

	@Test
	public void onlyAnUnacknowledgedPurchasedPurchaseIsAcknowledged() throws Exception {
		String purchase = "{\"productId\":\"googlepass_on_case0\",\"purchaseToken\":\"token\",\"purchaseState\":0,\"acknowledged\":";
		assertEquals(1, acknowledgements(purchase + "false}"));
		assertEquals(0, acknowledgements(purchase + "true}"));
		assertEquals(0, acknowledgements("{\"productId\":\"googlepass_on_case0\",\"purchaseToken\":\"token\",\"purchaseState\":4,\"acknowledged\":false}"));
	}
}
