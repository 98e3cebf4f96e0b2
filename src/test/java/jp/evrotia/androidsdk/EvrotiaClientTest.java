/*
 * Tests EvrotiaClient's conversion sending against a local HTTP server that records each request.
 * A conversion is sent at most once per process, tracked by the static
 * EvrotiaClient.conversionSent flag. A failed send is retried as set by the client's retryCnt and
 * retryInterval properties and leaves the flag unset. The polling helpers waitFor and settle are
 * shared with EvrotiaMediaViewTest.
 */
package jp.evrotia.androidsdk;

import static jp.evrotia.androidsdk.EvrotiaMediaViewTest.settle;
import static jp.evrotia.androidsdk.EvrotiaMediaViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.provider.Settings;

import jp.evrotia.stubs.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvrotiaClientTest {

	static final String CV = "/ad/sp/cv";

	private StubAdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The flag is static and outlives each test, so it is cleared first; a true value left by
		// an earlier test would block the send, and server.requests(CV).get(0) would fail.
		EvrotiaClient.conversionSent = false;
		server = new StubAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The client sends ANDROID_ID as _uid, so fixing it to "uid1" makes that parameter
		// checkable.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "uid1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void conversionIsSentOnce() throws Exception {
		new EvrotiaClient(activity, "b1", "p1").sendConversion();
		waitFor(() -> EvrotiaClient.conversionSent);

		StubAdServer.Request request = server.requests(CV).get(0);
		assertEquals("1.2", request.query.get("_v"));
		assertEquals("uid1", request.query.get("_uid"));
		assertEquals("b1", request.query.get("_buyer"));
		assertEquals("p1", request.query.get("_cvpoint"));
		// No price or buyer uid was given, and these parameters arrive with nothing after "=",
		// which the server records as "".
		assertEquals("", request.query.get("_price"));
		assertEquals("", request.query.get("_buid"));

		// A new client with other ids still sends nothing because the static flag is already true;
		// settle waits long enough for a late request to show up.
		new EvrotiaClient(activity, "b2", "p2").sendConversion();
		settle();
		assertEquals(1, server.requests(CV).size());
	}

	@Test
	public void failedConversionIsRetriedAndSentAgainOnNextCall() throws Exception {
		server.setErrorStatus(500);
		EvrotiaClient client = new EvrotiaClient(activity, "b1", "p1");
		// Retry settings are string entries in the client's property map, so 2 retries give 1 + 2
		// = 3 requests in all.
		client.getProp().put("retryCnt", "2");
		client.getProp().put("retryInterval", "50");
		client.sendConversion();

		// 最初のリクエストとリトライ2回
		waitFor(() -> server.requests(CV).size() == 3);
		settle();
		assertEquals(3, server.requests(CV).size());
		assertFalse(EvrotiaClient.conversionSent);

		// 同じクライアントで再度呼び出すと、送信し直す
		server.setErrorStatus(0);
		// The flag stayed false after the failures, so the same client sends again and the count
		// becomes 3 + 1 = 4.
		client.sendConversion();
		waitFor(() -> EvrotiaClient.conversionSent);
		assertEquals(4, server.requests(CV).size());
	}

	@Test
	public void nullContextThrows() {
		try{
			new EvrotiaClient(null, "b1", "p1");
			fail();
		}catch(NullPointerException e){
			assertEquals("context is null.", e.getMessage());
		}
	}
}
