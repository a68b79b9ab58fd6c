/*
 * Polls the media player every 250 ms while it plays and publishes the position in whole seconds.
 * On the UI thread each update moves the circle and the countdown, which shows skipTime minus
 * seconds. Once currentSecond exceeds skipTime, the skip button replaces the countdown: with
 * skipTime 10, that happens at second 11. The loop ends when playback stops or any exception is
 * thrown.
 */
package adplay.ir.api;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

final class PlaybackProgressTask extends AsyncTask<MediaPlayer, Integer, Integer> {

	@Override
	protected Integer doInBackground(MediaPlayer... players) {
		try {
			while (AdPlayScreen.videoView != null && AdPlayScreen.progressCircle != null
					&& players[0].isPlaying()) {
				try {
					AdPlayScreen.currentSecond = players[0].getCurrentPosition() / 1000;
					publishProgress(players[0].getCurrentPosition() / 1000);
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
					AdPlayScreen.currentSecond = players[0].getCurrentPosition() / 1000;
					publishProgress(players[0].getCurrentPosition() / 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... seconds) {
		AdPlayScreen.progressCircle.setProgress(seconds[0]);
		// The countdown goes negative after skipTime, and formatTime shows it as "00".
		AdPlayScreen.timerText.setText(AdPlayScreen.formatTime(AdPlayScreen.skipTime - seconds[0]));
		if (AdPlayScreen.currentSecond > AdPlayScreen.skipTime) {
			AdPlayScreen.skipButton.setVisibility(View.VISIBLE);
			AdPlayScreen.timerText.setVisibility(View.INVISIBLE);
			AdPlayScreen.progressCircle.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPreExecute() {
		// Sets the starting values on the UI thread before the first poll.
		AdPlayScreen.progressCircle.setProgress(AdPlayScreen.videoView.getCurrentPosition() / 1000);
		AdPlayScreen.timerText.setText(AdPlayScreen.formatTime(AdPlayScreen.skipTime - (AdPlayScreen.videoView.getCurrentPosition() / 1000)));
	}
}
