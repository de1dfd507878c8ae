/*
 * Runs one whole session against a demo engine and prints each step, so the console shows the
 * order of events and hand-offs. DemoEnginer makes a DemoAd for every show type it is asked for.
 * DemoAd calls no ad network: preLoad stores the id and sets the state, attachToScreen adds a
 * TextView with the id or reports a failed display, and detachAd removes the view.
 * BaseAdEnginerTest reuses DemoEnginer, DemoAd and config.
 */
package com.raldalix.example;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldalix.ad.AdEventLisener;
import com.raldalix.ad.AdsConfig;
import com.raldalix.ad.SdkConfig;
import com.raldalix.ad.extend.AbsBaseAdRealize;
import com.raldalix.ad.extend.BaseAdEnginer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the caller of the library: an engine for a "demo" platform, run through each job.
 * Run with: mvn -B -q test -Dtest=AdEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdEngineExample {

	public static class DemoEnginer extends BaseAdEnginer {
		/**
		 * Passed to every DemoAd, so all point displays land in this one layer, where the caller
		 * can count them.
		 */
		private FrameLayout mTopLayer;

		public DemoEnginer(FrameLayout topLayer) {
			this.mTopLayer = topLayer;
		}

		@Override
		public String getType() {
			// Becomes the first value of every hand-off and the platform type in onLoad, e.g.
			// "load demo banner".
			return "demo";
		}

		@Override
		protected AbsBaseAdRealize create(AdsConfig config) {
			// Each call makes a new DemoAd, and all of them share the top layer.
			return new DemoAd(config, mTopLayer);
		}
	}

	/**
	 * Stand-in for an ad platform's adapter: no ad network is called. An ad with an id loads at
	 * once and shows the id in a TextView; an ad whose id is "broken" fails on every display.
	 */
	public static class DemoAd extends AbsBaseAdRealize {
		private FrameLayout mTopLayer;
		private TextView mView;

		public DemoAd(AdsConfig config, FrameLayout topLayer) {
			super(config);
			this.mTopLayer = topLayer;
		}

		@Override
		public void preLoad(String adId, boolean isJustCache) {
			// The id is stored before the check, so a failed ad still shows its id in dump lines.
			mCurrentAdID = adId;
			if (TextUtils.isEmpty(adId)) {
				// State 3 marks a failed load; onLoad is not sent, so the app hears nothing about
				// this ad.
				mAdLoadstate = 3;
				return;
			}
			mAdLoadstate = 4;
			// The engine forwards this to the app with its own type added, e.g. onLoad demo
			// banner.
			mAdEventListener.onLoad(getAdShowType());
		}

		@Override
		public void attachToScreen(Context ctx, int x, int y, int w, int h) {
			// A broken id never adds a view; error 3 makes the engine try another cached ad or
			// hand off the rectangle.
			if ("broken".equals(mCurrentAdID)) {
				mAdEventListener.onShowToNext(3, mAdsConfig);
				return;
			}
			// w and h become the size and x and y the left and top margins, so the view lands at
			// the requested rectangle inside the FrameLayout.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
			params.leftMargin = x;
			params.topMargin = y;
			show(mTopLayer, params);
		}

		@Override
		public void attachToScreen(Context ctx, ViewGroup parentView) {
			if ("broken".equals(mCurrentAdID)) {
				// Error 2 marks a failed display in a view, so a hand-off would carry the parent
				// view.
				mAdEventListener.onShowToNext(2, mAdsConfig);
				return;
			}
			// Full width and wrapped height inside the given parent.
			show(parentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Used by both displays: it adds the view, sets state 5 so the engine skips this ad next
		 * time, then fires onShow.
		 */
		private void show(ViewGroup parent, ViewGroup.LayoutParams params) {
			// A new view on every display; only the latest is kept for detachAd.
			mView = new TextView(mContext);
			mView.setText(mCurrentAdID);
			parent.addView(mView, params);
			mAdLoadstate = 5;
			mAdEventListener.onShow();
		}

		@Override
		public void detachAd() {
			// Only a view that was shown is removed, and onHide fires once; a second call does
			// nothing.
			if (mView != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
				mView = null;
				mAdEventListener.onHide();
			}
		}
	}

	/**
	 * Builds the request object the engine methods take; ads are matched by this show type.
	 */
	public static AdsConfig config(String showType) {
		AdsConfig config = new AdsConfig();
		config.setShowType(showType);
		return config;
	}

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FrameLayout topLayer = new FrameLayout(ctx);
		// Starts at zero permits; each hand-off releases one, so every step can wait for its own
		// hand-off with a timeout.
		final Semaphore handOffs = new Semaphore(0);

		System.out.println("a. Init, setPlatform, setLoadListener, AdListener");
		DemoEnginer enginer = new DemoEnginer(topLayer);
		enginer.Init(ctx, "demo-app");
		SdkConfig.Platform platform = new SdkConfig.Platform();
		platform.adIds = new HashMap<String, String>();
		platform.adIds.put("banner", "banner-1");
		platform.adIds.put("splash", "broken");
		// The empty id makes the reward load fail, so displays of reward are handed off.
		platform.adIds.put("reward", "");
		enginer.setPlatform(platform);
		enginer.setLoadListener(new BaseAdEnginer.iLoadListener() {
			@Override
			public void onError2Next(String adMappingEnginer, AdsConfig adShowType, int error, HashMap<String, Object> position) {
				System.out.println("   hand-off: " + adMappingEnginer + ", " + adShowType.getShowType() + ", error " + error + ", " + position);
				handOffs.release();
			}
		});
		enginer.AdListener(new AdEventLisener() {
			public void onVideoPlayStart(String type) {
				System.out.println("   event: onVideoPlayStart " + type);
			}

			public void onVideoPlayEnd(String type) {
				System.out.println("   event: onVideoPlayEnd " + type);
			}

			public void onLoad(String platformType, String showType) {
				System.out.println("   event: onLoad " + platformType + " " + showType);
			}

			public void onClick() {
				System.out.println("   event: onClick");
			}

			public void onHide() {
				System.out.println("   event: onHide");
			}

			public void onShow() {
				System.out.println("   event: onShow");
			}

			public void onError(int error) {
				System.out.println("   event: onError " + error);
			}
		});

		System.out.println("b. preLoadAll");
		enginer.preLoadAll();
		// Prints true for banner and false for reward, whose load failed.
		System.out.println("   isLoadState banner: " + enginer.isLoadState(config("banner")));
		System.out.println("   isLoadState reward: " + enginer.isLoadState(config("reward")));

		System.out.println("c. AdDisplayToView banner");
		FrameLayout layout = new FrameLayout(ctx);
		enginer.AdDisplayToView(config("banner"), layout);
		System.out.println("   layout children: " + layout.getChildCount());

		System.out.println("d. preLoad banner, AdDisplayToPoint banner at 10, 20, 300, 50, AdDestroy");
		// The banner from step c is already shown, so a fresh one is loaded before the point
		// display.
		enginer.preLoad("banner", true);
		enginer.AdDisplayToPoint(config("banner"), 10, 20, 300, 50);
		System.out.println("   top layer children: " + topLayer.getChildCount());
		enginer.AdDestroy();
		// Prints 1 before AdDestroy and 0 after it.
		System.out.println("   top layer children after AdDestroy: " + topLayer.getChildCount());

		System.out.println("e. AdDisplayToView reward (its id is empty)");
		enginer.AdDisplayToView(config("reward"), layout);
		// tryAcquire prints false if no hand-off came within five seconds.
		System.out.println("   hand-off arrived: " + handOffs.tryAcquire(5, TimeUnit.SECONDS));

		System.out.println("f. AdDisplayToView splash (its id is \"broken\")");
		// splash's only ad has the broken id, so its display fails and is handed off.
		enginer.AdDisplayToView(config("splash"), layout);
		System.out.println("   hand-off arrived: " + handOffs.tryAcquire(5, TimeUnit.SECONDS));

		System.out.println("g. onError(\"banner\", \"timeout\", \"408\")");
		// The app listener receives onError -10000.
		enginer.onError("banner", "timeout", "408");

		System.out.println("h. dump");
		// Sends Robolectric's log to stdout so the dump lines print, then sets it back to null so
		// later output stays quiet.
		ShadowLog.stream = System.out;
		enginer.dump();
		ShadowLog.stream = null;
	}
}
