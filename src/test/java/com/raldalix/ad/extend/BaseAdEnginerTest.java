/*
 * Robolectric tests of BaseAdEnginer, run through the demo engine and ad from AdEngineExample.
 * setUp joins an engine with three show types: banner loads and shows, splash loads but fails
 * every display, and reward has an empty id and never loads. App events are kept as strings in
 * mEvents, in the order they arrive. Every hand-off to the load listener is queued as [engine
 * type, show type, error, position map]. Tests wait for these with a timed poll rather than
 * reading the queue at once.
 */
package com.raldalix.ad.extend;

import static com.raldalix.example.AdEngineExample.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldalix.ad.AdEventLisener;
import com.raldalix.ad.AdServiceHelper;
import com.raldalix.ad.AdsConfig;
import com.raldalix.ad.SdkConfig;
import com.raldalix.example.AdEngineExample.DemoAd;
import com.raldalix.example.AdEngineExample.DemoEnginer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseAdEnginerTest {

	private Context mContext;
	private FrameLayout mTopLayer;
	private FrameLayout mLayout;
	private BaseAdEnginer mEnginer;
	/**
	 * The same map becomes the platform's ad ids, so tests can look up the id each show type
	 * should carry.
	 */
	private HashMap<String, String> mAdIds = new HashMap<String, String>();
	private List<String> mEvents = new ArrayList<String>();
	/**
	 * Blocking queue, so a hand-off made after the display call returns can still be awaited.
	 */
	private LinkedBlockingQueue<Object[]> mHandOffs = new LinkedBlockingQueue<Object[]>();

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mTopLayer = new FrameLayout(mContext);
		mLayout = new FrameLayout(mContext);
		mAdIds.put("banner", "banner-1");
		mAdIds.put("splash", "broken");
		mAdIds.put("reward", "");
		mEnginer = join(new DemoEnginer(mTopLayer));
	}

	/**
	 * Joins an engine as a caller does: banner "banner-1", splash "broken", reward "".
	 */
	private BaseAdEnginer join(BaseAdEnginer enginer) {
		enginer.Init(mContext, "app");
		SdkConfig.Platform platform = new SdkConfig.Platform();
		platform.adIds = mAdIds;
		enginer.setPlatform(platform);
		// The callback only queues its arguments; tests check them after nextHandOff returns.
		enginer.setLoadListener(new BaseAdEnginer.iLoadListener() {
			@Override
			public void onError2Next(String adMappingEnginer, AdsConfig adShowType, int error, HashMap<String, Object> position) {
				// Stores the show type as text rather than the AdsConfig, so assertions compare
				// strings.
				mHandOffs.add(new Object[] { adMappingEnginer, adShowType.getShowType(), error, position });
			}
		});
		enginer.AdListener(new AdEventLisener() {
			public void onVideoPlayStart(String type) {
				mEvents.add("start " + type);
			}

			public void onVideoPlayEnd(String type) {
				mEvents.add("end " + type);
			}

			public void onLoad(String platformType, String showType) {
				mEvents.add("load " + platformType + " " + showType);
			}

			public void onClick() {
				mEvents.add("click");
			}

			public void onHide() {
				mEvents.add("hide");
			}

			public void onShow() {
				mEvents.add("show");
			}

			public void onError(int error) {
				mEvents.add("error " + error);
			}
		});
		return enginer;
	}

	private Object[] nextHandOff() throws InterruptedException {
		// Takes hand-offs in the order they were queued, waiting up to five seconds for the next
		// one.
		Object[] handOff = mHandOffs.poll(5, TimeUnit.SECONDS);
		assertTrue("no hand-off", handOff != null);
		return handOff;
	}

	private String dump() {
		// Clearing first keeps only this dump's lines, so lines from earlier dumps cannot satisfy
		// the contains checks.
		ShadowLog.clear();
		mEnginer.dump();
		StringBuilder lines = new StringBuilder();
		// Only the "sdk_dump" tag is read, so lines that AdServiceHelper.log writes under "sdk"
		// are left out.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdk_dump")) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	private static String shownText(ViewGroup parent) {
		// Fails unless exactly one view was added, so a second display into the same parent would
		// be caught.
		assertEquals(1, parent.getChildCount());
		return ((TextView) parent.getChildAt(0)).getText().toString();
	}

	@Test
	public void preloadCachesOneAdPerShowTypeWithItsId() {
		mEnginer.preLoadAll();
		// Three ids give three cached ads, one per show type, including reward, whose load fails.
		assertEquals(3, mEnginer.mAbsBaseAdRealizeList.size());
		for (AbsBaseAdRealize ad : mEnginer.mAbsBaseAdRealizeList) {
			assertEquals(mAdIds.get(ad.getAdShowType()), ad.mCurrentAdID);
		}
		// banner reached state 4 and reward state 3, so only banner counts as loaded.
		assertTrue(mEnginer.isLoadState(config("banner")));
		assertFalse(mEnginer.isLoadState(config("reward")));
		mEnginer.AdDisplayToView(config("banner"), mLayout);
		// Showing moves the ad to state 5, after which its show type no longer counts as loaded.
		assertFalse(mEnginer.isLoadState(config("banner")));
	}

	@Test
	public void displayToViewShowsTheAdInTheView() {
		mEnginer.preLoadAll();
		mEnginer.AdDisplayToView(config("banner"), mLayout);
		// DemoAd shows its id as text, so the text proves which cached ad was displayed.
		assertEquals("banner-1", shownText(mLayout));
	}

	@Test
	public void displayToPointShowsTheAdThereAndStoresTheRectangle() {
		mEnginer.preLoadAll();
		mEnginer.AdDisplayToPoint(config("banner"), 10, 20, 300, 50);
		assertEquals("banner-1", shownText(mTopLayer));
		// The engine keeps the displayed ad in mCrrentDisplayAd, whose Point fields feed a later
		// position map.
		AbsBaseAdRealize ad = mEnginer.mCrrentDisplayAd;
		assertEquals("10 20 300 50", ad.Point_X + " " + ad.Point_Y + " " + ad.Point_W + " " + ad.Point_H);
	}

	@Test
	public void destroyDetachesTheShownAd() {
		mEnginer.preLoadAll();
		mEnginer.AdDisplayToView(config("banner"), mLayout);
		mEnginer.AdDestroy();
		// DemoAd.detachAd removes its TextView, so an empty layout shows that detach ran.
		assertEquals(0, mLayout.getChildCount());
	}

	@Test
	public void failedAdIsReplacedThenHandedOff() throws InterruptedException {
		mEnginer.preLoadAll();
		// A second splash ad with a working id is cached beside the broken one from preLoadAll.
		mEnginer.AdLoad("splash-2", config("splash"), true);
		mEnginer.AdDisplayToPoint(config("splash"), 10, 20, 300, 50);
		// The first display must end on splash-2 with nothing handed off, so the broken ad's error
		// 3 did not reach the load listener.
		assertEquals("splash-2", shownText(mTopLayer));
		// DemoAd puts x and y in the margins and w and h in the size, so the params show that the
		// rectangle passed through unchanged.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopLayer.getChildAt(0).getLayoutParams();
		assertEquals("10 20 300 50", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
		assertTrue(mHandOffs.isEmpty());

		// splash-2 is now shown, state 5, so no splash ad is left to show and the failure is
		// handed off.
		mEnginer.AdDisplayToPoint(config("splash"), 10, 20, 300, 50);
		Object[] handOff = nextHandOff();
		assertEquals("demo splash 3", handOff[0] + " " + handOff[1] + " " + handOff[2]);
		// HashMap orders these one-letter keys by hash bucket: w is in 7, x and h share 8 in
		// insertion order, and y is in 9.
		assertEquals("{w=300, x=10, h=50, y=20}", "" + handOff[3]);
		// After the hand-off, the dump's failure-count line must list splash at 0.
		assertTrue(dump().contains("重试计数器：{splash=0}"));
	}

	@Test
	public void adEventsReachTheListener() {
		// preLoad with one show type loads only banner, which gives the first event, load.
		mEnginer.preLoad("banner", true);
		mEnginer.AdDisplayToView(config("banner"), mLayout);
		// Events are raised through the listener the engine set on the shown ad, to check that
		// each reaches the app listener.
		InsideAdEventListener listener = mEnginer.mCrrentDisplayAd.mAdEventListener;
		listener.onVideoPlayStart("banner");
		listener.onVideoPlayEnd("banner");
		listener.onClick();
		// An ad's error code passes through unchanged, unlike the engine's three-string onError.
		listener.onError(7);
		mEnginer.AdDestroy();
		// The load event carries the engine type demo from getType, and the detach in AdDestroy
		// gives the final hide.
		assertEquals("[load demo banner, show, start banner, end banner, click, error 7, hide]", mEvents.toString());
	}

	@Test
	public void onErrorGivesTheListenerMinus10000() {
		// The app gets -10000 here, not a number taken from "408".
		mEnginer.onError("banner", "timeout", "408");
		assertEquals("[error -10000]", mEvents.toString());
	}

	@Test
	public void dumpLogsTheCachedAdsAndTheirCount() {
		mEnginer.preLoadAll();
		String dump = dump();
		// The lines come from toDumpString: banner loaded with state 4, and reward's empty id left
		// state 3.
		assertTrue(dump, dump.contains("showType:banner,adId:banner-1,state:4"));
		assertTrue(dump, dump.contains("showType:reward,adId:,state:3"));
		// The count of cached ads, 3, appears in the dump's summary line.
		assertTrue(dump, dump.contains("{3条"));
	}

	@Test
	public void noLoadedAdHandsOffWithThePosition() throws InterruptedException {
		mEnginer.preLoadAll();
		// reward never loaded, so nothing can be shown and the view display is handed off with
		// error 12 and the layout under "view".
		mEnginer.AdDisplayToView(config("reward"), mLayout);
		Object[] handOff = nextHandOff();
		assertEquals("reward 12", handOff[1] + " " + handOff[2]);
		assertSame(mLayout, ((HashMap<?, ?>) handOff[3]).get("view"));

		// A point display of the same unloaded type uses error 13 and the rectangle keys instead;
		// 2 and 3 are left for displays that an ad itself fails.
		mEnginer.AdDisplayToPoint(config("reward"), 1, 2, 3, 4);
		handOff = nextHandOff();
		assertEquals("reward 13 {w=3, x=1, h=4, y=2}", handOff[1] + " " + handOff[2] + " " + handOff[3]);
	}

	@Test
	public void displaySkipsFailedAndShownAds() {
		// Three banner ads are cached in this order: the first is forced to the shown state 5, the
		// second fails to load from its empty id, and the third loads.
		mEnginer.AdLoad("banner-shown", config("banner"), true);
		// Index 0 is the ad from the first AdLoad, since the list was empty before it.
		mEnginer.mAbsBaseAdRealizeList.get(0).mAdLoadstate = 5;
		mEnginer.AdLoad("", config("banner"), true);
		mEnginer.AdLoad("banner-1", config("banner"), true);
		mEnginer.AdDisplayToView(config("banner"), mLayout);
		// Only the third ad is neither failed nor shown, so its id is the one displayed.
		assertEquals("banner-1", shownText(mLayout));
	}

	@Test
	public void failedLoadHandsOffOnlyWhenMeantForDisplay() throws InterruptedException {
		// An engine whose factory returns null for "none" and whose ads throw on every preLoad.
		BaseAdEnginer enginer = join(new BaseAdEnginer() {
			@Override
			public String getType() {
				return "failing";
			}

			@Override
			protected AbsBaseAdRealize create(AdsConfig config) {
				if (config.getShowType().equals("none")) {
					return null;
				}
				return new AbsBaseAdRealize(config) {
					public void preLoad(String adId, boolean isJustCache) {
						throw new IllegalStateException("no network");
					}

					public void attachToScreen(Context ctx, int x, int y, int w, int h) {
					}

					public void attachToScreen(Context ctx, ViewGroup parentView) {
					}

					public void detachAd() {
					}
				};
			}
		});
		// With nothing cached for "none", the display is handed off at once with error 12.
		enginer.AdDisplayToView(config("none"), mLayout);
		Object[] handOff = nextHandOff();
		assertEquals("none 12", handOff[1] + " " + handOff[2]);

		// When only caching, a null ad and a throwing preLoad are both dropped without a hand-off,
		// and nothing stays in the list.
		enginer.AdLoad(config("none"), true);
		enginer.AdLoad(config("throws"), true);
		assertEquals(0, enginer.mAbsBaseAdRealizeList.size());

		// With false, the load is meant for display, so each failure is handed off with error 1
		// and an empty position map, in call order.
		enginer.AdLoad(config("throws"), false);
		enginer.AdLoad(config("none"), false);
		handOff = nextHandOff();
		assertEquals("throws 1 {}", handOff[1] + " " + handOff[2] + " " + handOff[3]);
		// The throwing ad is not kept after its failed load.
		assertEquals(0, enginer.mAbsBaseAdRealizeList.size());
		handOff = nextHandOff();
		assertEquals("none 1 {}", handOff[1] + " " + handOff[2] + " " + handOff[3]);
	}

	@Test
	public void buildAdPositionKeysFollowTheError() {
		// A null top layer is enough here, since this ad is never attached.
		AbsBaseAdRealize ad = new DemoAd(config("banner"), null);
		ad.Point_X = 1;
		ad.Point_Y = 2;
		ad.Point_W = 3;
		ad.Point_H = 4;
		ad.mParentView = mLayout;
		assertEquals("{w=3, x=1, h=4, y=2}", "" + AdServiceHelper.buildAdPosition(3, ad));
		assertEquals("{w=3, x=1, h=4, y=2}", "" + AdServiceHelper.buildAdPosition(13, ad));
		assertSame(mLayout, AdServiceHelper.buildAdPosition(2, ad).get("view"));
		// keySet shows that error 12 adds only the view key.
		assertEquals("[view]", "" + AdServiceHelper.buildAdPosition(12, ad).keySet());
		assertTrue(AdServiceHelper.buildAdPosition(1, ad).isEmpty());
		// A null ad gives an empty map whatever the error.
		assertTrue(AdServiceHelper.buildAdPosition(3, null).isEmpty());
	}

	@Test
	public void failureCountsAreClearedFiveSecondsAfterAHandOff() throws InterruptedException {
		mEnginer.preLoadAll();
		// splash-2 sits beside the broken splash ad, as in failedAdIsReplacedThenHandedOff.
		mEnginer.AdLoad("splash-2", config("splash"), true);
		// This first hand-off starts the five-second countdown to clearing the failure counts.
		mEnginer.AdDisplayToView(config("reward"), mLayout);
		nextHandOff();
		// The broken ad's failure is counted for splash while splash-2 is shown.
		mEnginer.AdDisplayToPoint(config("splash"), 10, 20, 300, 50);

		// a later hand-off runs on the same handler after any clear that is due
		ShadowSystemClock.advanceBy(Duration.ofMillis(4999));
		// At 4999 ms the clear is not yet due, so splash still reads 1 after this hand-off.
		mEnginer.AdDisplayToView(config("reward"), mLayout);
		nextHandOff();
		assertTrue(dump().contains("重试计数器：{splash=1}"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		// One more millisecond makes the clear due; it runs before this hand-off, so the counts
		// are empty.
		mEnginer.AdDisplayToView(config("reward"), mLayout);
		nextHandOff();
		assertTrue(dump().contains("重试计数器：{}"));
	}
}
