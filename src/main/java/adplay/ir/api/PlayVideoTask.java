/*
 * Hands the video URI, typed video/mp4, to whichever activity can view it, starting it from the
 * recorded ad screen.
 */
package adplay.ir.api;

import android.content.Intent;
import android.net.Uri;

import ir.adPlay.plugin.adPlayActivity;

/**
 * Opens the cached video in a video player.
 */
final class PlayVideoTask implements Runnable {
	final Uri videoUri;

	PlayVideoTask(Uri videoUri) {
		this.videoUri = videoUri;
	}

	@Override
	public void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(videoUri, "video/mp4");
		adPlayActivity.me.startActivity(intent);
	}
}
