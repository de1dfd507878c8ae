/*
 * Callbacks that reach the app; onLoad names both the platform type and the show type.
 */
package com.raldalix.ad;

/**
 * The ad events that the app receives.
 */
public interface AdEventLisener {

	public void onVideoPlayStart(String type);

	public void onVideoPlayEnd(String type);

	public void onLoad(String platformType, String showType);

	public void onClick();

	public void onHide();

	public void onShow();

	public void onError(int error);
}
