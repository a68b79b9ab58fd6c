package ir.adPlay.plugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import adplay.ir.api.AdPlayScreen;

/**
 * Shows an ad: the video screen for type "video", the end card for type "web".
 */
public class adPlayActivity extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, View.OnTouchListener {

	public static adPlayActivity me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		String type = getIntent().getStringExtra("type");
		if ("video".equals(type))
			AdPlayScreen.startVideo(savedInstanceState, this);
		else if ("web".equals(type))
			AdPlayScreen.showEndCard(savedInstanceState, this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		AdPlayScreen.onVideoPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AdPlayScreen.closeAd(this);
	}

	/* the video can't be paused or sought by touch */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
