/*
 * Tests EvrotiaMediaView, which requests banner XML for a site and location, shows each banner's
 * image in one of its two ImageView children in turn, and requests again after the banner's
 * changeInterval. Each test registers banners on StubAdServer, which serves them round-robin in
 * the order added. The test then calls init and start, and polls with waitFor while idling the
 * main looper until the view reflects the result. settle then waits to show that no further
 * request arrives. Clicks, the image cache, retries and the init-before-start rule are covered.
 */
package jp.evrotia.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import jp.evrotia.stubs.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class EvrotiaMediaViewTest {

	static final String APP = "/ad/sp/app";
	/**
	 * The server reads these images from the stubs folder, and the width comparisons and the 2:1
	 * ratio check rely on the sizes noted here.
	 */
	static final String RED = EvrotiaApi.ROOT_URL + "img/red.png"; // 40x20
	static final String BLUE = EvrotiaApi.ROOT_URL + "img/blue.png"; // 60x30
	static final String CLICK = "http://banner.example/click?_b=1";

	private StubAdServer server;
	private Activity activity;
	private EvrotiaMediaView view;

	@Before
	public void setUp() throws Exception {
		server = new StubAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "uid1");
		view = new EvrotiaMediaView(activity);
		activity.setContentView(view);
	}

	@After
	public void tearDown() {
		try{
			// stop throws IllegalStateException when init was never called, so that case is
			// ignored here.
			view.stop();
		}catch(IllegalStateException e){
			// init()していないテスト
		}
		server.stop();
	}

	/**
	 * 条件が満たされるまで、メインルーパーを回しながら待つ。
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 s, and every pass runs all queued main-looper tasks so that posted UI
		// updates land before the condition is checked again.
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while(!condition.getAsBoolean()){
			if(System.currentTimeMillis() > end) fail("timeout");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * 次のリクエストが来ないことを確かめるために待つ。
	 */
	static void settle() throws InterruptedException {
		// 25 passes of 20 ms give about 500 ms, longer than the 200 ms changeInterval in
		// stopCancelsNextRequest, so a request that stop did not cancel would be counted.
		for(int i = 0; i < 25; ++i){
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ImageView image(int index) {
		// Children 0 and 1 are the two image views the banners alternate between, starting at 0.
		return (ImageView) view.getChildAt(index);
	}

	@Test
	public void startShowsBannerInFirstImageView() throws Exception {
		server.addBanner("s1", "l1", "imageUrl", RED, "changeInterval", "0");
		view.init("s1", "l1");
		view.start();
		waitFor(() -> image(0).getDrawable() != null);

		StubAdServer.Request request = server.requests(APP).get(0);
		assertEquals("1.2", request.query.get("_v"));
		assertEquals("uid1", request.query.get("_uid"));
		assertEquals("s1", request.query.get("_site"));
		assertEquals("l1", request.query.get("_loc"));
		// The User-Agent header is expected to equal the default WebView user agent string.
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), request.userAgent);

		assertEquals(0, view.getDisplayedChild());
		Drawable drawable = image(0).getDrawable();
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(1.5f, density, 0.0f);
		// The expected size is the intrinsic size times density squared; for example, an intrinsic
		// width of 40 gives (int) (40 × 1.5 × 1.5) = 90.
		assertEquals((int) (drawable.getIntrinsicWidth() * density * density), image(0).getLayoutParams().width);
		assertEquals((int) (drawable.getIntrinsicHeight() * density * density), image(0).getLayoutParams().height);
		assertEquals(2 * drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth());

		// 整形されたXMLでも、要素の後の空白で値が上書きされない
		assertEquals(RED, EvrotiaUtil.parseXml("<banner>\n\t<imageUrl>" + RED + "</imageUrl>\n</banner>").get("imageUrl"));
	}

	@Test
	public void changeIntervalRotatesToOtherImageViewWithItsAnimation() throws Exception {
		// animationType 7 is expected to give an AlphaAnimation. Type 4 with interpolator 2 is
		// expected to give a TranslateAnimation with an AccelerateInterpolator. animationDuration
		// is passed through in milliseconds.
		server.addBanner("s2", "l2", "imageUrl", RED, "changeInterval", "100", "animationType", "7");
		server.addBanner("s2", "l2", "imageUrl", BLUE, "changeInterval", "0", "animationType", "4",
				"animationDuration", "250", "animationInterpolator", "2");
		view.init("s2", "l2");
		view.start();
		waitFor(() -> image(0).getDrawable() != null);
		assertTrue(view.getInAnimation() instanceof AlphaAnimation);

		waitFor(() -> image(1).getDrawable() != null);
		assertEquals(1, view.getDisplayedChild());
		// BLUE is 60 wide against RED's 40, so this shows the second view holds the second banner.
		assertTrue(image(1).getDrawable().getIntrinsicWidth() > image(0).getDrawable().getIntrinsicWidth());
		assertTrue(view.getInAnimation() instanceof TranslateAnimation);
		assertEquals(250, view.getInAnimation().getDuration());
		assertTrue(view.getInAnimation().getInterpolator() instanceof AccelerateInterpolator);

		// changeIntervalが0なので、次のリクエストは行わない
		settle();
		assertEquals(2, server.requests(APP).size());
	}

	@Test
	public void stopCancelsNextRequest() throws Exception {
		server.addBanner("s3", "l3", "imageUrl", RED, "changeInterval", "200");
		view.init("s3", "l3");
		view.start();
		waitFor(() -> image(0).getDrawable() != null);
		// With a changeInterval of 200, the next request would fall inside settle's window unless
		// stop cancelled it.
		view.stop();
		settle();
		assertEquals(1, server.requests(APP).size());
		assertNull(image(1).getDrawable());
	}

	@Test
	public void startOrStopBeforeInitThrows() {
		try{
			view.start();
			fail();
		}catch(IllegalStateException e){
			// 期待通り
		}
		try{
			view.stop();
			fail();
		}catch(IllegalStateException e){
			// 期待通り
		}
	}

	@Test
	public void clickOpensRedirectUrl() throws Exception {
		server.addBanner("s4", "l4", "imageUrl", RED, "changeInterval", "100", "imgRedirectUrl", CLICK);
		server.addBanner("s4", "l4", "imageUrl", BLUE, "changeInterval", "0", "imgRedirectUrl", "market://details?id=x");
		view.init("s4", "l4");

		// バナー取得前はデフォルトのURLをそのまま開く
		view.performClick();
		// Before any banner arrives, a click starts an ACTION_VIEW intent for
		// DEFAULT_REDIRECT_URL.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(EvrotiaUtil.DEFAULT_REDIRECT_URL, intent.getDataString());

		view.start();
		waitFor(() -> image(0).getDrawable() != null);
		view.performClick();
		// CLICK already has a query, so _uid and _browser=1 are appended with "&".
		assertEquals(CLICK + "&_uid=uid1&_browser=1", shadowOf(activity).getNextStartedActivity().getDataString());

		// http(s)以外のURLは開かない
		waitFor(() -> image(1).getDrawable() != null);
		view.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cachedImageIsNotFetchedAgainAndOldestIsDropped() throws Exception {
		view.setCashSize(1);
		server.addBanner("s5", "l5", "imageUrl", RED, "changeInterval", "50");
		server.addBanner("s5", "l5", "imageUrl", RED, "changeInterval", "50");
		server.addBanner("s5", "l5", "imageUrl", BLUE, "changeInterval", "50");
		server.addBanner("s5", "l5", "imageUrl", RED, "changeInterval", "0");
		view.init("s5", "l5");
		view.start();
		// Children alternate 0, 1, 0, 1, so the fourth banner lands in child 1. Waiting for that
		// ensures the fourth image request has completed.
		waitFor(() -> server.requests(APP).size() == 4 && image(0).getDrawable() != null
				&& image(1).getDrawable() != null && view.getDisplayedChild() == 1);
		// RED(取得) RED(キャッシュ) BLUE(取得、REDを破棄) RED(再取得)
		assertEquals(2, server.requests("/ad/sp/img/red.png").size());
		assertEquals(1, server.requests("/ad/sp/img/blue.png").size());
	}

	@Test
	public void cashSizeZeroFetchesEveryTime() throws Exception {
		// A size of 0 keeps no image, so the same RED URL is requested for both banners.
		view.setCashSize(0);
		server.addBanner("s6", "l6", "imageUrl", RED, "changeInterval", "50");
		server.addBanner("s6", "l6", "imageUrl", RED, "changeInterval", "0");
		view.init("s6", "l6");
		view.start();
		waitFor(() -> image(1).getDrawable() != null);
		assertEquals(2, server.requests("/ad/sp/img/red.png").size());
	}

	@Test
	public void failedRequestIsRetriedThenTaskStops() throws Exception {
		// Retry settings come from the banner XML. After one successful request, the failing
		// request plus 2 retries make 4 app requests in all.
		server.addBanner("s7", "l7", "imageUrl", RED, "changeInterval", "300", "retryCnt", "2", "retryInterval", "50");
		view.init("s7", "l7");
		view.start();
		waitFor(() -> image(0).getDrawable() != null);
		// The server checks img paths before the error status, so only app requests fail from here
		// on.
		server.setErrorStatus(500);

		// 最初のリクエストとリトライ2回
		waitFor(() -> server.requests(APP).size() == 4);
		settle();
		assertEquals(4, server.requests(APP).size());
		// Once the retries run out, no banner replaces the first one and no further request is
		// made.
		assertNull(image(1).getDrawable());
		assertEquals(0, view.getDisplayedChild());
		assertNotNull(image(0).getDrawable());
	}
}
