package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner, which can't be had here: a plain placeholder in the
 * banner's place, whose word tells what the activity last did with it.
 */
public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFCFD8DC);
		setTextColor(0xFF263238);
	}

	/**
	 * Sets a word instead of fetching an ad, as the SDK's loadAd does.
	 */
	public void loadAd(AdRequest request) {
		setText("annuncio");
	}

	public void resume() {
		setText("annuncio");
	}

	public void pause() {
		setText("annuncio in pausa");
	}

	public void destroy() {
		setText("");
	}
}
