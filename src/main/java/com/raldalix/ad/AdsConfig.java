/*
 * Holds the show type of one request; it stays null until setShowType is called.
 */
package com.raldalix.ad;

/**
 * One ad request: the show type ("banner", "splash", ...) that is asked for.
 */
public class AdsConfig {

	private String mShowType;

	public AdsConfig() {
	}

	public String getShowType() {
		return mShowType;
	}

	public void setShowType(String showType) {
		this.mShowType = showType;
	}
}
