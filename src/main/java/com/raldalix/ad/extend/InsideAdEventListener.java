/*
 * Events from an ad object to its engine. Unlike the app listener, onLoad carries only the show
 * type, and two extra calls pass a failed display on toward another engine.
 */
package com.raldalix.ad.extend;

import com.raldalix.ad.AdsConfig;

import java.util.HashMap;

/**
 * The events that an ad reports to its engine.
 */
public interface InsideAdEventListener {

	public void onVideoPlayStart(String type);

	public void onVideoPlayEnd(String type);

	public void onLoad(String type);

	public void onClick();

	public void onHide();

	public void onShow();

	public void onError(int error);

	/**
	 * The ad failed while shown: 3 at a rectangle, 2 in a view.
	 */
	public void onShowToNext(int error, AdsConfig config);

	public void onShowToNextEnginer(String type, AdsConfig config, int error, HashMap<String, Object> map);
}
