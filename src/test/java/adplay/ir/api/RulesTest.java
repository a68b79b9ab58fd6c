/*
 * Exercises the SDK's rules through its static entry points against the stub ad server and
 * Robolectric. Each test sets the network type and values in the shared AdPlay.userPrefs, calls
 * ContentStore, ContentDownloader or the playback screen, and then checks the outcome. The outcome
 * is read from stub.lastPosts (the last body posted per function), files in the content and token
 * folders, the saved prefs, or the latest dialog, started activity and posted notifications.
 * Because userPrefs and lastPosts outlive single calls, tests reset or remove entries before each
 * check that must see fresh effects.
 */
package adplay.ir.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules behind the features: when to sync, download, show and keep tokens. */
public class RulesTest extends AdPlayTestBase {

    /**
     * Writes a zero-filled file of the given length into the content folder, replacing any file of
     * that name, so a test can stand in for content that is already downloaded.
     */
    File cached(String name, int length) throws Exception {
        File file = new File(ContentDownloader.getContentDir(context), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[length]);
        out.close();
        return file;
    }

    @Test
    public void syncStopsOfflineForAStoredVideoAndForASurveyUntilItsTime() throws Exception {
        // With network(-1), syncTokens must post no tokenRequest at all.
        network(-1);
        ContentStore.syncTokens(context);
        assertNull(stub.lastPosts.get("tokenRequest"));

        network(ConnectivityManager.TYPE_MOBILE);
        // A stored survey token plus nextTokenRequest 100 s in the future must still block the
        // request; resetting the time to 0 lets it through. The remove clears the entry so the
        // next check sees only a new post.
        ContentStore.saveTokenFile(context, "survey-1", new JSONObject().put("tokenId", "survey-1").put("contentType", "survey"));
        AdPlay.userPrefs.put(ConfigKey.nextTokenRequest.name(), System.currentTimeMillis() + 100000);
        ContentStore.syncTokens(context);
        assertNull(stub.lastPosts.get("tokenRequest"));
        AdPlay.userPrefs.put(ConfigKey.nextTokenRequest.name(), 0);
        ContentStore.syncTokens(context);
        assertNotNull(stub.lastPosts.remove("tokenRequest"));

        // Even with nextTokenRequest back at 0, this second sync must post nothing, so the time
        // check alone does not decide whether to sync.
        AdPlay.userPrefs.put(ConfigKey.nextTokenRequest.name(), 0);
        ContentStore.syncTokens(context);
        assertNull(stub.lastPosts.get("tokenRequest"));
    }

    @Test
    public void syncKeepsServerPeriodsAndDeletesStaleContent() throws Exception {
        // The served token names video-1.mp4, so that cached file counts as current. old.mp4 is
        // named by no token and must be deleted; periods are in milliseconds.
        serve("{\"tokens\": [{\"tokenId\": \"v\", \"contentType\": \"video\", \"contentName\": \"video-1.mp4\"}],"
                + " \"notifications\": [], \"displayPeriod\": 5000, \"laterPeriod\": 6000,"
                + " \"requestPeriod\": 7000, \"notificationPeriod\": 8000}");
        File kept = cached("video-1.mp4", 10);
        File stale = cached("old.mp4", 10);
        ContentStore.syncTokens(context);
        assertTrue(kept.exists());
        assertFalse(stale.exists());
        assertEquals(5000, AdPlay.userPrefs.getLong(ConfigKey.displayPeriod.name()));
        assertEquals(6000, AdPlay.userPrefs.getLong(ConfigKey.laterPeriod.name()));
        assertEquals(8000, AdPlay.userPrefs.getLong(ConfigKey.notificationPeriod.name()));
        // nextTokenRequest is saved as the sync time plus requestPeriod, so the remaining time
        // lies in (0, 7000].
        long next = AdPlay.userPrefs.getLong(ConfigKey.nextTokenRequest.name()) - System.currentTimeMillis();
        assertTrue(next > 0 && next <= 7000);
    }

    @Test
    public void downloaderRules() throws Exception {
        String url = stub.url() + "files/video.mp4";
        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the call with false returns null, while true downloads the stub's
        // 3000-byte file.
        assertNull(ContentDownloader.downloadContent(context, url, "a.mp4", false));
        assertEquals(3000, ContentDownloader.downloadContent(context, url, "a.mp4", true).length());

        // An existing file of the same length comes back as the same File, its zero bytes
        // untouched.
        File same = cached("b.mp4", 3000);
        assertEquals(same, ContentDownloader.downloadContent(context, url, "b.mp4", true));
        assertArrayEquals(new byte[3000], Files.readAllBytes(same.toPath()));

        // Names containing ".." are refused, and nothing lands beside the content or token
        // folders.
        assertNull(ContentDownloader.downloadContent(context, url, "../escape.mp4", true));
        assertFalse(new File(ContentDownloader.getContentDir(context).getParentFile(), "escape.mp4").exists());
        ContentStore.saveTokenFile(context, "../escape", new JSONObject());
        assertFalse(new File(ContentStore.getFolder(context, "token").getParentFile(), "escape").exists());

        // A Content-Length of 100 with only 5 body bytes must yield null. A reply with no length
        // that ends on close is kept whole, as 5 bytes.
        assertNull(ContentDownloader.downloadContent(context, answerOnce("Content-Length: 100\r\n\r\nshort"), "c.mp4", true));
        assertEquals(5, ContentDownloader.downloadContent(context, answerOnce("Connection: close\r\n\r\nwhole"), "d.mp4", true).length());
    }

    /** A server that gives one HTTP 200 answer with the given headers and body, then closes. */
    static String answerOnce(String rest) throws Exception {
        // Backlog 1 and port 0 give one pending connection on any free loopback port.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // try-with-resources closes both sockets after the single reply, so the client sees
            // the end of the stream; failures are ignored and surface to the test only as a failed
            // download.
            try (server; Socket socket = server.accept()) {
                // Reads the request once, up to 4096 bytes, before answering.
                socket.getInputStream().read(new byte[4096]);
                // The caller's text must hold the headers, the blank line and the body.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + rest).getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        // The path "/c" is never read by this server.
        return "http://127.0.0.1:" + server.getLocalPort() + "/c";
    }

    @Test
    public void readConfigGivesDefaultsForAMissingOrBrokenFile() throws Exception {
        File file = new File(context.getFilesDir(), "config");
        // No file yet, so defaults apply: 86400000 ms is 24 h.
        assertEquals(86400000, ContentStore.readConfig(context, file).getLong(ConfigKey.requestPeriod.name()));
        // Unparsable text must give the same defaults; 10800000 ms is 3 h.
        Files.write(file.toPath(), "not json".getBytes());
        JSONObject config = ContentStore.readConfig(context, file);
        assertEquals("http://ip-api.com/json/", config.getString(ConfigKey.ipApi.name()));
        assertEquals(10800000, config.getLong(ConfigKey.laterPeriod.name()));
    }

    @Test
    public void installationPopupKeepsTheTokenWithoutAnswerAndDeletesItWhenRefused() throws Exception {
        serve(FeaturesTest.INSTALL);
        JSONObject token = syncedToken();
        ApiClient.sendEvent(token);
        // Port 1 on loopback has no listener, so the popup's server call fails and the token must
        // be kept.
        AdPlay.setServer("http://127.0.0.1:1/");
        ContentStore.showPopup(context);
        assertEquals(1, ContentStore.loadTokens(context).size());
        // With the stub reachable again the refused token is deleted and no dialog remains.
        AdPlay.setServer(stub.url());
        ContentStore.showPopup(context);
        assertTrue(ContentStore.loadTokens(context).isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void popupAndMessagesFollowTheConfig() throws Exception {
        network(-1);
        ContentStore.checkAndShow(context, false);
        assertEquals("اتصال به اینترنت برقرار نیست", dialogText());
        network(ConnectivityManager.TYPE_WIFI);
        ContentStore.showPopup(context);
        assertEquals(NoContentRunnable.MESSAGE, dialogText());
        // Clears the recorded dialogs so the later null check sees only dialogs shown after this
        // point.
        ShadowAlertDialog.reset();

        // neverShowPopup, and then nextPopup 100 s ahead, must each stop both runCycle and
        // checkAndShow from showing a dialog or starting an activity.
        AdPlay.userPrefs.put(ConfigKey.neverShowPopup.name(), true);
        ContentStore.runCycle(context);
        ContentStore.checkAndShow(context, false);
        AdPlay.userPrefs.put(ConfigKey.neverShowPopup.name(), false);
        AdPlay.userPrefs.put(ConfigKey.nextPopup.name(), System.currentTimeMillis() + 100000);
        ContentStore.runCycle(context);
        ContentStore.checkAndShow(context, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStarted());

        // With cipherPassword set, checkAndShow starts the next activity with type "video" even
        // though nextPopup is still in the future.
        AdPlay.cipherPassword = "abc";
        ContentStore.checkAndShow(context, false);
        assertEquals("video", nextStarted().getStringExtra("type"));
    }

    @Test
    public void skipButtonShowsAfterSkipTime() throws Exception {
        adScreen("video", syncedToken());
        PlaybackProgressTask task = new PlaybackProgressTask();
        // At second 2 the timer shows "03". At second 5 the skip button is still hidden; at 6 it
        // shows and the timer hides.
        AdPlayScreen.currentSecond = 2;
        task.onProgressUpdate(2);
        assertEquals("03", AdPlayScreen.timerText.getText().toString());
        AdPlayScreen.currentSecond = 5;
        task.onProgressUpdate(5);
        assertEquals(View.INVISIBLE, AdPlayScreen.skipButton.getVisibility());
        AdPlayScreen.currentSecond = 6;
        task.onProgressUpdate(6);
        assertEquals(View.VISIBLE, AdPlayScreen.skipButton.getVisibility());
        assertEquals(View.INVISIBLE, AdPlayScreen.timerText.getVisibility());
        // formatTime truncates 12.9 to "12", pads to two digits and turns negatives into "00".
        assertEquals("12", AdPlayScreen.formatTime(12.9));
        assertEquals("00", AdPlayScreen.formatTime(-1));
    }

    @Test
    public void aFailedNotificationImageKeepsTheNotification() throws Exception {
        // The image URL points at a file the stub lacks, so it answers 404; "{server}" becomes the
        // stub's address.
        serve("{\"tokens\": [], \"notifications\": [{\"tokenId\": \"n\", \"contentUrl\": \"{server}files/missing.png\"}]}");
        ContentStore.syncTokens(context);
        ContentStore.scheduleNotifications(context);
        // Read before idle so the check can prove the failed post left nextNotification unchanged.
        long next = AdPlay.userPrefs.getLong(ConfigKey.nextNotification.name());
        idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the failed image, no notification is posted, the stored one is kept and no
        // tokenBegin is sent.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(1, ContentStore.loadNotifications(context).size());
        assertEquals(next, AdPlay.userPrefs.getLong(ConfigKey.nextNotification.name()));
        assertNull(stub.lastPosts.get("tokenBegin"));
    }
}
