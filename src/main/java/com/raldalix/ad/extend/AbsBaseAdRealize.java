/*
 * Shared state of one ad object. An engine sets the context and listener, reads the load state to
 * pick an ad to show, and stores the display rectangle or the parent view.
 * AdServiceHelper.buildAdPosition later reads those fields when a display is handed off.
 */
package com.raldalix.ad.extend;

import android.content.Context;
import android.view.ViewGroup;

import com.raldalix.ad.AdsConfig;

/**
 * One cached ad of one show type. The subclass for an ad platform loads and shows it, sets
 * mCurrentAdID and the load state, and reports through the listener: onLoad, onShow, onHide,
 * and onShowToNext(error, config) when a display fails (3 at a rectangle, 2 in a view).
 */
public abstract class AbsBaseAdRealize {

	/**
	 * Rectangle of the last display at a point; buildAdPosition copies it as x, y, w, h.
	 */
	public int Point_X;
	public int Point_Y;
	public int Point_W;
	public int Point_H;
	/**
	 * Parent of the last display in a view, sent as "view" in the position map.
	 */
	public ViewGroup mParentView;
	public String mCurrentAdID;

	protected AdsConfig mAdsConfig;
	protected Context mContext;
	protected InsideAdEventListener mAdEventListener;
	/**
	 * 4 loaded, 3 a failed load, 5 an ad already shown; display skips 3 and 5.
	 */
	protected int mAdLoadstate;

	public AbsBaseAdRealize(AdsConfig config) {
		this.mAdsConfig = config;
	}

	public void Init(Context ctx) {
		this.mContext = ctx;
	}

	public void setAdEventListener(InsideAdEventListener listener) {
		this.mAdEventListener = listener;
	}

	public String getAdShowType() {
		return mAdsConfig.getShowType();
	}

	/**
	 * Returns the same int as getAdLoadstate, not a boolean; it is 0 until a subclass sets it.
	 */
	public int isLoad() {
		return mAdLoadstate;
	}

	public int getAdLoadstate() {
		return mAdLoadstate;
	}

	/**
	 * Gives the line the engine dump prints, e.g. showType:banner,adId:banner-1,state:4.
	 */
	public String toDumpString() {
		return "showType:" + getAdShowType() + ",adId:" + mCurrentAdID + ",state:" + mAdLoadstate;
	}

	public abstract void preLoad(String adId, boolean isJustCache);

	/**
	 * 绑定到层顶显示
	 */
	public abstract void attachToScreen(Context ctx, int x, int y, int w, int h);

	/**
	 * 绑定到布局中显示
	 */
	public abstract void attachToScreen(Context ctx, ViewGroup parentView);

	public abstract void detachAd();
}
