/*
 * Each source, known or not, gets a default MediaInfo, where plain Robolectric has none.
 */
package com.lorsavan.technotrancer;

import android.app.Application;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media player: Robolectric's MediaPlayer knows no media until told,
 * so MediaPlayer.create would give null. As the application of every Robolectric run
 * (robolectric.properties), it tells it that every source, each raw track among them, plays.
 */
public class MediaStandIn extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}
}
