package com.cyrerio.soundcutter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BaseActivity extends Activity {

	protected SharedPreferences sharedPref;
	protected int prime;

	private InterstitialAd interstitial;

	//triggered when activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prime = getResources().getColor(R.color.prime);
	}

	//load the banner of the layout
	protected void initBanners() {
		((AdView) findViewById(R.id.ad_banner)).loadAd();
	}

	//load the interstitial, which goes on with doActionAfterAdClose when it closes
	protected void initInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				doActionAfterAdClose();
			}
		});
		interstitial.loadAd();
	}

	protected boolean isInterstitialReady() {
		return interstitial != null && interstitial.isLoaded();
	}

	//show the interstitial, or go on at once when none is ready
	protected void showInterstitial() {
		if ( isInterstitialReady() )
			interstitial.show();
		else
			doActionAfterAdClose();
	}

	//called when the interstitial closes
	protected void doActionAfterAdClose() {
	}
}
