/*
 * Manages one ad platform's cache of ad instances, picks one to show at a screen rectangle or
 * inside a view, and hands a request to another engine when this platform cannot serve it. Callers
 * set the context, platform ids and both listeners before loading. preLoad or AdLoad then fills
 * mAbsBaseAdRealizeList with instances from the subclass's create. A display call moves a matching
 * cached ad into mCrrentDisplayAd. Ads report back through the inner listener, which forwards
 * events and, on failure, either swaps in another cached ad of the same show type or passes the
 * request on through the load listener on the handler thread.
 */
package com.raldalix.ad.extend;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.raldalix.ad.AdEventLisener;
import com.raldalix.ad.AdServiceHelper;
import com.raldalix.ad.AdsConfig;
import com.raldalix.ad.SdkConfig;
import com.raldalix.util.HandlEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class BaseAdEnginer {

	/**
	 * Number of local retries allowed per show type: onShowToNext swaps to another cached ad while
	 * the counter is at most this value, and hands off once it exceeds it.
	 */
	public static final int AD_TRYVERTICAL_MAX = 1;

	/**
	 * 子类必须实现
	 */
	public abstract String getType();

	/**
	 * 子类可以覆盖实写,-1为不控制
	 */
	public int getVersion() {
		return -1;
	}

	/**
	 * Returns the platform's ad instance for the config's show type; a null result makes AdLoad
	 * treat the load as failed.
	 */
	protected abstract AbsBaseAdRealize create(AdsConfig config);

	private Context mContext;
	private String mAppId = "";
	private SdkConfig.Platform mPlatform;

	/**
	 * Counts onShowToNext failures per show type; set back to 0 on a retry hand-off and emptied
	 * entirely by the delayed task in changeNextEnginer.
	 */
	private HashMap<String, Integer> mTryVertical = new HashMap<String, Integer>();
	/**
	 * Ads loaded but not on screen, created lazily and searched in order by show type; it may hold
	 * null entries, which every loop over it skips.
	 */
	protected List<AbsBaseAdRealize> mAbsBaseAdRealizeList;
	/**
	 * True while the delayed counter-clearing task is pending, so repeated hand-offs schedule only
	 * one such task.
	 */
	private boolean isResting = false;

	private iLoadListener mLoadListener;
	/**
	 * The ad chosen for display, taken out of the cache list when it is chosen.
	 */
	protected AbsBaseAdRealize mCrrentDisplayAd;

	private AdEventLisener mAdListener;

	/**
	 * Attached to each ad created in AdLoad; forwards plain events to mAdListener when one is set,
	 * adding this engine's type to onLoad.
	 */
	private InsideAdEventListener mListener = new InsideAdEventListener() {
		@Override
		public void onVideoPlayStart(String type) {
			if (mAdListener != null)
				mAdListener.onVideoPlayStart(type);
		}

		@Override
		public void onVideoPlayEnd(String type) {
			if (mAdListener != null)
				mAdListener.onVideoPlayEnd(type);
		}

		@Override
		public void onLoad(String type) {
			if (mAdListener != null)
				mAdListener.onLoad(getType(), type);
		}

		@Override
		public void onClick() {
			if (mAdListener != null)
				mAdListener.onClick();
		}

		@Override
		public void onHide() {
			if (mAdListener != null)
				mAdListener.onHide();
		}

		@Override
		public void onShow() {
			if (mAdListener != null)
				mAdListener.onShow();
		}

		@Override
		public void onError(int error) {
			if (mAdListener != null)
				mAdListener.onError(error);
		}

		// Worked example for one show type: the first failure raises the counter to 1, which does
		// not exceed AD_TRYVERTICAL_MAX, so another cached ad is tried; the second raises it to 2,
		// the request goes to the next engine, and the counter returns to 0 so the cycle can
		// repeat.
		@Override
		public void onShowToNext(int error, AdsConfig config) {
			AdServiceHelper.log(1020, "" + mTryVertical, "" + error, config.getShowType());
			addShowTypeTryVerical(config);
			if (AD_TRYVERTICAL_MAX < getShowTypeTryVerical(config)) {
				AdServiceHelper.log(1021, config.getShowType());
				HashMap<String, Object> map = AdServiceHelper.buildAdPosition(error, mCrrentDisplayAd);
				changeNextEnginer(error, config, map);
				restShowTypeTryVerical(config);
			} else {
				AdServiceHelper.log(1022);
				// getShowNext removes the replacement before changeTo appends the failed ad, so
				// the failed ad lands at the end of the list and is not picked straight back.
				AbsBaseAdRealize next = getShowNext(config.getShowType());
				if (next == null) {
					// Creates a fresh cache-only ad; if create returns null or loading throws,
					// nothing is added and the second lookup stays null.
					preLoad(config.getShowType(), true);
					next = getShowNext(config.getShowType());
				}
				if (next == null) {
					AdServiceHelper.log(1023);
					HashMap<String, Object> map = AdServiceHelper.buildAdPosition(error, mCrrentDisplayAd);
					changeNextEnginer(error, config, map);
				} else {
					changeTo(error, next);
				}
			}
		}

		@Override
		public void onShowToNextEnginer(final String type, final AdsConfig config, final int error, final HashMap<String, Object> map) {
			// Posting moves the hand-off onto the handler's thread; mLoadListener must be set by
			// then, as it is used there without a null check.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mLoadListener.onError2Next(type, config, error, map);
				}
			});
		}
	};
	private HandlEx handler = new HandlEx("adenginer");

	/**
	 * Logs the platform type and version, the displayed ad, the counters, each non-null cached ad,
	 * and then how many there were.
	 */
	public void dump() {
		Log.d("sdk_dump", "当前sdk平台：" + getType() + ",ver:" + getVersion());
		if (mCrrentDisplayAd != null) {
			Log.d("sdk_dump", getType() + "-平台当前广告：{" + mCrrentDisplayAd.toDumpString() + "}");
		}
		if (mTryVertical != null) {
			Log.d("sdk_dump", "重试计数器：" + mTryVertical.toString());
		}
		if (mAbsBaseAdRealizeList != null) {
			int i = 0;
			for (AbsBaseAdRealize AbsBaseAdRealizeItem : mAbsBaseAdRealizeList) {
				if (AbsBaseAdRealizeItem != null) {
					i++;
					Log.d("sdk_dump", getType() + "-缓存列表广告：{" + AbsBaseAdRealizeItem.toDumpString() + "}");
				}
			}
			Log.d("sdk_dump", getType() + "-平台，共缓存广告：{" + i + "条");
		}
	}

	/**
	 * True when any cached ad of the config's show type reports isLoad() of 4; false when there is
	 * no list, an empty list or no match.
	 */
	public boolean isLoadState(AdsConfig config) {
		if (mAbsBaseAdRealizeList != null) {
			for (AbsBaseAdRealize AbsBaseAdRealizeItem : mAbsBaseAdRealizeList) {
				if (AbsBaseAdRealizeItem != null) {
					if (AbsBaseAdRealizeItem.getAdShowType().equals(config.getShowType())) {
						if (AbsBaseAdRealizeItem.isLoad() == 4) {
							return true;
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Stores the context later passed to each new ad's Init and to attachToScreen, so it must run
	 * before any load.
	 */
	public void Init(Context ctx, String appId) {
		AdServiceHelper.log(1017, appId);
		this.mContext = ctx;
		this.mAppId = appId;
	}

	public void setLoadListener(iLoadListener listener) {
		this.mLoadListener = listener;
	}

	public void AdListener(AdEventLisener lisener) {
		this.mAdListener = lisener;
	}

	public void setPlatform(SdkConfig.Platform platform) {
		this.mPlatform = platform;
	}

	/**
	 * Creates one cache-only ad for each show type that has an id in the platform; does nothing
	 * until setPlatform has been called.
	 */
	public void preLoadAll() {
		if (mPlatform != null && mPlatform.adIds != null) {
			Iterator<String> iterator = mPlatform.adIds.keySet().iterator();
			while (iterator.hasNext()) {
				preLoad(iterator.next(), true);
			}
		}
	}

	public void preLoad(String adShowType, boolean isJustCache) {
		AdsConfig mValue = new AdsConfig();
		mValue.setShowType(adShowType);
		AdLoad(mValue, isJustCache);
	}

	public boolean isLoad(AdsConfig adShowType) {
		return false;
	}

	/**
	 * Looks up the platform ad id for the show type, falling back to an empty string when there is
	 * no platform or no entry.
	 */
	public void AdLoad(AdsConfig adShowType, boolean isJustCache) {
		String t = adShowType.getShowType(), t_id = "";
		if (mPlatform != null && mPlatform.adIds != null && mPlatform.adIds.containsKey(t)) {
			t_id = mPlatform.adIds.get(t);
		}
		AdLoad(t_id, adShowType, isJustCache);
	}

	/**
	 * With isJustCache false, a failed load hands off with code 1 and an empty position map;
	 * cache-only loads fail silently.
	 */
	public void AdLoad(String t_id, AdsConfig adShowType, boolean isJustCache) {
		if (mAbsBaseAdRealizeList == null) {
			mAbsBaseAdRealizeList = new ArrayList<AbsBaseAdRealize>();
		}
		AbsBaseAdRealize mCrrentAd = create(adShowType);
		if (mCrrentAd != null) {
			try {
				// The ad is cached before Init and preLoad, and taken out again if either of them
				// throws.
				mAbsBaseAdRealizeList.add(mCrrentAd);

				mCrrentAd.Init(mContext);
				mCrrentAd.setAdEventListener(mListener);
				mCrrentAd.preLoad(t_id, isJustCache);
			} catch (Exception e) {
				mAbsBaseAdRealizeList.remove(mCrrentAd);
				if (!isJustCache) {
					changeNextEnginer(1, adShowType, new HashMap<String, Object>());
				}
			}
		} else {
			if (!isJustCache) {
				changeNextEnginer(1, adShowType, new HashMap<String, Object>());
			}
		}
	}

	/**
	 * 绑定到层顶显示
	 */
	public void AdDisplayToPoint(AdsConfig adShowType, int x, int y, int w, int h) {
		// If no cached ad matched, mCrrentDisplayAd still holds the previous, now detached ad, and
		// one of the same show type is attached again; otherwise the request is handed off with
		// code 13 and the rectangle.
		AdCrrentDisplay(adShowType);
		if (mCrrentDisplayAd != null && mCrrentDisplayAd.getAdShowType().equals(adShowType.getShowType())) {
			// The geometry is stored on the ad so changeTo can give its replacement the same
			// rectangle.
			mCrrentDisplayAd.Point_X = x;
			mCrrentDisplayAd.Point_Y = y;
			mCrrentDisplayAd.Point_W = w;
			mCrrentDisplayAd.Point_H = h;
			mCrrentDisplayAd.attachToScreen(mContext, x, y, w, h);
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("x", x);
			map.put("y", y);
			map.put("w", w);
			map.put("h", h);
			changeNextEnginer(13, adShowType, map);
		}
	}

	/**
	 * 绑定到布局中显示
	 */
	public void AdDisplayToView(AdsConfig adShowType, ViewGroup parentView) {
		// Same selection as AdDisplayToPoint; a miss hands off with code 12 and the parent view
		// under the key "view".
		AdCrrentDisplay(adShowType);
		if (mCrrentDisplayAd != null && mCrrentDisplayAd.getAdShowType().equals(adShowType.getShowType())) {
			mCrrentDisplayAd.mParentView = parentView;
			mCrrentDisplayAd.attachToScreen(mContext, parentView);
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("view", parentView);
			changeNextEnginer(12, adShowType, map);
		}
	}

	/**
	 * Only detaches; the ad stays referenced as mCrrentDisplayAd.
	 */
	public void AdDestroy() {
		if (mCrrentDisplayAd != null) {
			mCrrentDisplayAd.detachAd();
		}
	}

	/**
	 * Detaches the current ad, then takes the first cached ad of the wanted show type whose load
	 * state is allowed and removes it from the list; the detached ad is not put back.
	 */
	private void AdCrrentDisplay(AdsConfig adShowType) {
		// Cache-only, as the display methods hand off themselves when no ad is found.
		if (mAbsBaseAdRealizeList == null) {
			AdLoad(adShowType, true);
		}
		if (mCrrentDisplayAd != null) {
			mCrrentDisplayAd.detachAd();
		}
		if (mAbsBaseAdRealizeList.size() > 0) {
			int ilen = mAbsBaseAdRealizeList.size(), i;
			AbsBaseAdRealize mCrrentAd;
			for (i = 0; i < ilen; i++) {
				mCrrentAd = mAbsBaseAdRealizeList.get(i);
				if (mCrrentAd != null) {
					if (mCrrentAd.getAdShowType().equals(adShowType.getShowType())) {
						AdServiceHelper.log(1018, getType(), ""+mCrrentAd.getAdLoadstate());
						// skip cached ads whose load state is 3 or 5
						if (mCrrentAd.getAdLoadstate() != 3
								&& mCrrentAd.getAdLoadstate() != 5) {
							mCrrentDisplayAd = mCrrentAd;
							// Removing and returning at once keeps the index loop valid after the
							// list shrinks.
							mAbsBaseAdRealizeList.remove(i);
							return;
						}
					}
				} else {
					AdServiceHelper.log(1002, "size:" + ilen + ",i:" + i + "|||");
				}
			}
		}
	}

	/**
	 * Each hand-off sends the engine type, error code and position map on; only the first one
	 * starts the clearing task, and later hand-offs before it runs add none.
	 */
	private void changeNextEnginer(int error, AdsConfig adShowType, HashMap<String, Object> position) {
		if (mListener != null) {
			mListener.onShowToNextEnginer(getType(), adShowType, error, position);

			// clear the retry counters after 5 seconds
			if (!isResting) {
				isResting = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isResting = false;
						AdServiceHelper.log(1019,getType());
						mTryVertical.clear();
					}
				}, 5 * 1000);
			}
		}
	}

	/**
	 * Prints the details and reports the fixed code -10000 to mAdListener, but only when that
	 * listener is set.
	 */
	public void onError(String adShowType, String errorMsg, String error) {
		if (mAdListener != null) {
			System.out.println("chestnut_sdk_error:" + adShowType);
			System.out.println("chestnut_sdk_error:" + errorMsg);
			System.out.println("chestnut_sdk_error:" + error);
			mAdListener.onError(-10000);
		}
	}

	/**
	 * Called from onShowToNext with a replacement already removed from the cache; the failed ad is
	 * returned to the list before the swap.
	 */
	private void changeTo(int error, AbsBaseAdRealize next) {
		mAbsBaseAdRealizeList.add(mCrrentDisplayAd);
		if (mCrrentDisplayAd != null) {
			next.Point_X = mCrrentDisplayAd.Point_X;
			next.Point_Y = mCrrentDisplayAd.Point_Y;
			next.Point_W = mCrrentDisplayAd.Point_W;
			next.Point_H = mCrrentDisplayAd.Point_H;
			next.mParentView = mCrrentDisplayAd.mParentView;
		}
		mCrrentDisplayAd = next;
		AdServiceHelper.log(1000,"to next form source:" + error);
		// The replacement takes the failed ad's rectangle and parent view. Codes 3 and 13 reattach
		// at that rectangle, and 2 and 12 reattach to that parent view. 13 and 12 preload first
		// because they come from a display attempt that found no ad. Any other code only preloads,
		// with display intended.
		if (error == 3) {
			mCrrentDisplayAd.attachToScreen(mContext, mCrrentDisplayAd.Point_X, mCrrentDisplayAd.Point_Y, mCrrentDisplayAd.Point_W, mCrrentDisplayAd.Point_H);
		} else if (error == 2) {
			mCrrentDisplayAd.attachToScreen(mContext, mCrrentDisplayAd.mParentView);
		} else if (error == 13) {
			mCrrentDisplayAd.preLoad(mCrrentDisplayAd.mCurrentAdID, true);
			mCrrentDisplayAd.attachToScreen(mContext, mCrrentDisplayAd.Point_X, mCrrentDisplayAd.Point_Y, mCrrentDisplayAd.Point_W, mCrrentDisplayAd.Point_H);
		} else if (error == 12) {
			mCrrentDisplayAd.preLoad(mCrrentDisplayAd.mCurrentAdID, true);
			mCrrentDisplayAd.attachToScreen(mContext, mCrrentDisplayAd.mParentView);
		} else {
			mCrrentDisplayAd.preLoad(mCrrentDisplayAd.mCurrentAdID, false);
		}
	}

	private AbsBaseAdRealize getShowNext(String showType) {
		AbsBaseAdRealize mCrrentAd = null;
		int ilen, i;
		if (mAbsBaseAdRealizeList == null) {
			mAbsBaseAdRealizeList = new ArrayList<AbsBaseAdRealize>();
		}
		ilen = mAbsBaseAdRealizeList.size();
		for (i = 0; i < ilen; i++) {
			mCrrentAd = mAbsBaseAdRealizeList.get(i);
			if (mCrrentAd != null) {
				if (mCrrentAd.getAdShowType().equals(showType)) {
					mAbsBaseAdRealizeList.remove(i);
					return mCrrentAd;
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 for a show type with no entry.
	 */
	private int getShowTypeTryVerical(AdsConfig showType) {
		if (mTryVertical == null) {
			mTryVertical = new HashMap<String, Integer>();
		}
		int t = 0;
		if (mTryVertical.containsKey(showType.getShowType())) {
			t = mTryVertical.get(showType.getShowType());
		}
		return t;
	}

	/**
	 * A missing entry starts at 1, so the first failure counts as one.
	 */
	private void addShowTypeTryVerical(AdsConfig showType) {
		if (mTryVertical == null) {
			mTryVertical = new HashMap<String, Integer>();
		}
		int t = 1;
		if (mTryVertical.containsKey(showType.getShowType())) {
			t = mTryVertical.get(showType.getShowType()) + 1;
		}
		mTryVertical.put(showType.getShowType(), t);
		AdServiceHelper.log(1024, t + "",showType.getShowType());
	}

	/**
	 * Stores 0 instead of removing the key; the next add then yields 1, the same as for a fresh
	 * type.
	 */
	private void restShowTypeTryVerical(AdsConfig showType) {
		if (mTryVertical == null) {
			mTryVertical = new HashMap<String, Integer>();
		}
		mTryVertical.put(showType.getShowType(), 0);
		AdServiceHelper.log(1025,showType.getShowType());
	}

	/**
	 * Receives hand-offs with this engine's type, the request, the error code (1, 12, 13 or an
	 * ad's own code) and a position map holding the rectangle, the view or what buildAdPosition
	 * returns.
	 */
	public interface iLoadListener {
		public void onError2Next(String adMappingEnginer, AdsConfig adShowType, int error, HashMap<String, Object> position);
	}

}
