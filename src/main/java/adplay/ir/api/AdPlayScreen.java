/*
 * Builds the two full-screen ad screens: a video with a skip countdown, and a web "end card". The
 * widgets are held in static fields that PlaybackProgressTask, SkipClickListener and EndCardClient
 * read and update. startVideo must run before onVideoPrepared, because it creates the loader,
 * countdown, circle and skip button that onVideoPrepared touches. It also registers the activity
 * as the video's prepared, completion and touch listener. closeAd reports the end of the ad and
 * finishes the activity. It relaunches the activity in "web" mode only when adData holds an
 * endcardUrl, and showEndCard then builds that WebView screen from the same intent JSON.
 */
package adplay.ir.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import ir.adPlay.plugin.WebAppInterface;
import ir.adPlay.plugin.adPlayActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPlayScreen {

	/**
	 * Seconds of playback before the skip button may appear. It defaults to 10 and is replaced
	 * from the JSON "skipTime" field in startVideo.
	 */
	public static int skipTime = 10;
	static TextView timerText;
	public static VideoView videoView;
	public static JSONObject adData;
	public static WebView endCardView;
	/**
	 * Playback position in whole seconds. PlaybackProgressTask writes it, startVideo resets it to
	 * 0, and it is compared against skipTime to reveal the skip button.
	 */
	public static int currentSecond = 0;
	static ProgressCircle progressCircle;
	static Button skipButton;
	static ProgressBar progressBar;
	/**
	 * Once closeAd has run, this makes later calls return at once. startVideo clears it, so each
	 * new video can be closed exactly once.
	 */
	static boolean launched = false;

	public static void startVideo(Bundle savedInstanceState, final adPlayActivity activity) {
		LayoutParams fullscreenParams;

		// The window feature request has to come before setContentView further down, because
		// Android refuses feature requests once content is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout adPlayLayout = new RelativeLayout(activity);

		fullscreenParams = new LayoutParams();
		fullscreenParams.width = LayoutParams.MATCH_PARENT;
		fullscreenParams.height = LayoutParams.MATCH_PARENT;
		adPlayLayout.setLayoutParams(fullscreenParams);

		VideoView video = new VideoView(activity);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoParams.width = LayoutParams.MATCH_PARENT;
		videoParams.height = LayoutParams.MATCH_PARENT;
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		video.setLayoutParams(videoParams);
		adPlayLayout.addView(video);

		ProgressBar loader = new ProgressBar(activity);
		RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loaderParams.width = LayoutParams.WRAP_CONTENT;
		loaderParams.height = LayoutParams.WRAP_CONTENT;
		loaderParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		loaderParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		loader.setLayoutParams(loaderParams);
		adPlayLayout.addView(loader);
		loader.setVisibility(View.VISIBLE);
		progressBar = loader;

		adPlayLayout.setBackgroundColor(Color.parseColor("#000000"));

		// Each overlay widget is built in its own try block. On failure, a detached placeholder is
		// stored instead, so later calls on timerText, progressCircle or skipButton still have an
		// object.
		try {
			TextView clock = new TextView(activity);

			clock.setText("00");
			clock.setVisibility(View.VISIBLE);
			clock.setTypeface(null, Typeface.BOLD);
			clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdPlayScreen.toPixels(activity, 25));
			clock.setPadding(AdPlayScreen.toPixels(activity, 15), AdPlayScreen.toPixels(activity, 12), 0, 0);
			RelativeLayout.LayoutParams clockParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The clock and the circle share the same 60dp box at the top end corner, so the
			// countdown digits sit on top of the circle.
			clockParams.width = AdPlayScreen.toPixels(activity, 60);
			clockParams.height = AdPlayScreen.toPixels(activity, 60);
			clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			clockParams.addRule(RelativeLayout.ALIGN_PARENT_END,
					RelativeLayout.TRUE);
			clock.setLayoutParams(clockParams);
			adPlayLayout.addView(clock);
			timerText = clock;
		} catch (Exception e) {
			timerText = new TextView(activity);
		}
		try {

			ProgressCircle circle = new ProgressCircle(activity);
			RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			circleParams.width = AdPlayScreen.toPixels(activity, 60);
			circleParams.height = AdPlayScreen.toPixels(activity, 60);
			circleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			circleParams.addRule(RelativeLayout.ALIGN_PARENT_END,
					RelativeLayout.TRUE);
			circle.setLayoutParams(circleParams);
			adPlayLayout.addView(circle);
			circle.setIndeterminate(false);
			progressCircle = circle;
		} catch (Exception e) {
			progressCircle = new ProgressCircle(activity);
		}
		
		try {
			Button nextButton = new Button(activity);
			nextButton.setText("بستن");
			RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			nextParams.width = AdPlayScreen.toPixels(activity, 80);
			nextParams.height = AdPlayScreen.toPixels(activity, 60);
			nextParams.topMargin = AdPlayScreen.toPixels(activity, 12);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_END,
					RelativeLayout.TRUE);
			nextButton.setLayoutParams(nextParams);
			adPlayLayout.addView(nextButton);
			skipButton = nextButton;
			// The skip button starts hidden. PlaybackProgressTask makes it visible once
			// currentSecond exceeds skipTime.
			skipButton.setVisibility(View.INVISIBLE);
			
			skipButton.setOnClickListener(new SkipClickListener(activity));
			
		} catch (Exception e) {
			skipButton = new Button(activity);
		}

		activity.setContentView(adPlayLayout);

		String videoString = "";
		String videoName = "";
		AdPlayScreen.currentSecond = 0;

		AdPlayScreen.launched = false;

		try {
			// The keys are read in order. If one is missing, the later assignments, including
			// adData, are skipped, and adData may keep the object from an earlier ad.
			JSONObject json = new JSONObject(activity.getIntent().getStringExtra("json"));
			videoString = json.getString("contentUrl");
			videoName = json.getString("contentName");
			adData = json;
			AdPlayScreen.skipTime = Integer.parseInt(json.getString("skipTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* prefer a cached copy of the video when one exists */
		File cacheFiles[] = ContentDownloader.listContentFiles(activity);
		// A cached file whose name equals contentName replaces the remote URL, so a previously
		// downloaded video plays from disk.
		for (int i = 0; i < cacheFiles.length; i++) {
			if (cacheFiles[i].getName().equals(videoName)) {
				videoString = cacheFiles[i].getAbsolutePath();
			}
		}

		AdPlayScreen.videoView = video;
		AdPlayScreen.videoView.setVideoURI(Uri.parse(videoString));
		AdPlayScreen.videoView.requestFocus();
		AdPlayScreen.videoView.setOnCompletionListener(activity);
		AdPlayScreen.videoView.setOnPreparedListener(activity);
		AdPlayScreen.videoView.setOnTouchListener(activity);
	}

	public static void showEndCard(Bundle savedInstanceState,
			final Activity activity) {
		LayoutParams fullscreenParams;
		
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		RelativeLayout endCardLayout = new RelativeLayout(activity);

		fullscreenParams = new LayoutParams();
		fullscreenParams.width = LayoutParams.MATCH_PARENT;
		fullscreenParams.height = LayoutParams.MATCH_PARENT;
		endCardLayout.setLayoutParams(fullscreenParams);
				
		// The WebView is built with the application context rather than the activity.
		endCardView = new WebView(activity.getApplicationContext());
		
		LayoutParams endCardParams = new LayoutParams();
		endCardParams.width = LayoutParams.MATCH_PARENT;
		endCardParams.height = LayoutParams.MATCH_PARENT;
		
		endCardView.setLayoutParams(endCardParams);
		
		endCardView.getSettings().setJavaScriptEnabled(true);
		// Page JavaScript can reach WebAppInterface under the name "Android".
		endCardView.addJavascriptInterface(new WebAppInterface(activity), "Android");
		endCardView.setWebViewClient(new EndCardClient());
		endCardLayout.addView(endCardView);
		
		// This view is never added to the layout; it only loads trackUrl in the background, with
		// image loading turned off.
		WebView trackView = new WebView(activity.getApplicationContext());
		trackView.getSettings().setJavaScriptEnabled(true);
		trackView.getSettings().setLoadsImagesAutomatically(false);
		trackView.setWebViewClient(new TrackViewClient());
		
		ProgressBar loader = new ProgressBar(activity);
		RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loaderParams.width = LayoutParams.WRAP_CONTENT;
		loaderParams.height = LayoutParams.WRAP_CONTENT;
		loaderParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		loaderParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		loader.setLayoutParams(loaderParams);
		loader.setVisibility(View.VISIBLE);
		progressBar = loader;
		endCardLayout.addView(progressBar);
		
		String trackUrl = "";
		String endCardUrl = "";
		
		try {
			AdPlayScreen.adData = new JSONObject(activity.getIntent().getStringExtra("json"));
			trackUrl = AdPlayScreen.adData.getString("trackUrl");
			endCardUrl = AdPlayScreen.adData.getString("endcardUrl");
			// The end card loads before the tracking URL. If either key is missing, neither URL is
			// loaded from the JSON, and the tracking view falls back to a fixed URL.
			endCardView.loadUrl(endCardUrl);
			trackView.loadUrl(trackUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			trackView.loadUrl("http://adnetwork.example");
		}
		
		endCardLayout.setBackgroundColor(Color.parseColor("#000000"));

		activity.setContentView(endCardLayout);
	}

	public static void closeAd(final adPlayActivity activity) {
		// Guards against a double close, for example from a skip click and video completion both
		// arriving.
		if (AdPlayScreen.launched)
			return;

		AdPlayScreen.launched = true;

		// SessionInitTask reads adData on a background thread, so adData must already hold this
		// ad's JSON.
		new SessionInitTask().execute();
		AdPlay.onVideoFinished(adData);

		Intent intent = new Intent(activity.getApplicationContext(),
				adPlayActivity.class);
		intent.putExtra("type", "web");
		intent.putExtra("json", activity.getIntent().getStringExtra("json"));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The video activity finishes before the end card activity starts, so the two screens
		// don't stack.
		activity.finish();

		try {
			// An endcardUrl of 5 or fewer characters, e.g. an empty string, launches no end card,
			// and the ad simply closes.
			if (adData.has("endcardUrl") && adData.getString("endcardUrl").length() > 5)
				activity.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onVideoPrepared(final MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);
		videoView.start();
		progressCircle.setProgress(0.0f);
		
		// getDuration is in milliseconds. With skipTime 10 and a 7500 ms video, 10 > 7, so the
		// circle's maximum is 7; for a 30 s video it stays 10.
		if (AdPlayScreen.skipTime > mp.getDuration()/1000) {
			progressCircle.setMaxProgress(mp.getDuration()/1000);
		} else {
			progressCircle.setMaxProgress(AdPlayScreen.skipTime);
		}
		
		progressCircle.start();
		timerText.setText("00");
		
		new ReportTask().execute();

		// Polls playback on a background thread to drive the circle, countdown and skip button.
		new PlaybackProgressTask().execute(mp);
	}

	/**
	 * Floors the value, then pads it to two digits: 9.7 gives "09", 12 gives "12", and any
	 * negative value (e.g. -0.5 floors to -1) gives "00".
	 */
	static String formatTime(double t) {
		int time = (int) Math.floor(t);
		String ret = "";

		if (time >= 10)
			ret = time + "";
		else if (time >= 0)
			ret = "0" + time;
		else
			ret = "00";

		return ret;
	}

	/**
	 * Converts dp to pixels, rounding to nearest: 25dp at density 1.5 is 37.5 + 0.5 = 38 px.
	 */
	static int toPixels(Activity activity, int dip) {
		return (int) (dip * activity.getApplicationContext().getResources()
				.getDisplayMetrics().density + 0.5f);
	}

}
