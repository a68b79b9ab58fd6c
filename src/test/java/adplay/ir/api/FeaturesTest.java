/*
 * End-to-end checks of the SDK against AdPlayTestBase's stub server, each starting a feature where
 * the app or the ad screen would. Covered are init and its cycle, token sync and download, the
 * popup buttons, checkAndShow, the video screen, the end card and its JavaScript bridge,
 * installation offers, package-added events, notifications, the string cipher and config storage.
 * Most tests first sync ads.json, whose first token is video-1; INSTALL replaces it with a single
 * installation token. Results are read from stored tokens, cached files, the stub's last posts,
 * dialogs, toasts, started intents and the recorded listener calls.
 */
package adplay.ir.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;

import adplay.ir.stub.StartSdk;
import ir.adPlay.plugin.WebAppInterface;
import ir.adPlay.plugin.adPlayActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each feature of the SDK, started where the app or the ad screen starts it. */
public class FeaturesTest extends AdPlayTestBase {

    /**
     * One installation token for package ir.example.game, saved as game.apk, with no
     * notifications; serve(INSTALL) restarts the stub server with it.
     */
    static final String INSTALL = "{\"tokens\": [{\"tokenId\": \"install-1\", \"contentType\": \"installation\","
            + " \"packageIdentifier\": \"ir.example.game\", \"contentName\": \"game.apk\","
            + " \"contentUrl\": \"{server}files/app.apk\", \"forceDownload\": false, \"message\": \"نصب کنید\"}],"
            + " \"notifications\": []}";

    @Test
    public void startRunsOneCycleAndLocation() throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Activity.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(51.4);
        // init builds locationString from this last known network fix; the later check that no
        // update listeners remain shows the tracker left no location updates running.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        AdPlay.init(activity, "app-1", "dev-1", this);
        // init returns before its background cycle ends, so the test waits for the cycle before
        // asserting.
        StartSdk.awaitCycle(context);

        assertEquals("35.7,51.4", AdPlay.locationString);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        JSONObject token = ContentStore.loadTokens(context).get(0);
        assertEquals("video-1", token.getString("tokenId"));
        // 3000 bytes is the length of the file the stub serves for video-1.
        assertEquals(3000, new File(ContentDownloader.getContentDir(context), "video-1.mp4").length());
        assertEquals("یک تبلیغ آماده نمایش است", ShadowToast.getTextOfLatestToast());
        assertEquals(token.getString("message"), dialogText());
        // The cycle moves nextTokenRequest to a time after now.
        assertTrue(ContentStore.getConfig(context).getLong(ConfigKey.nextTokenRequest.name()) > System.currentTimeMillis());
        // Both progress callbacks reach 100 through the listener during the one cycle.
        assertTrue(calls.contains("connection 100") && calls.contains("download 100"));
    }

    @Test
    public void syncSendsDeviceInfoAndStoresTokens() throws Exception {
        AdPlay.appId = "app-1";
        AdPlay.developerId = "dev-1";
        ContentStore.syncTokens(context);

        // lastPosts keeps the latest body per function name. Its info field is itself a JSON
        // string, and REQUEST inside it is an object built from the encoder's key=value lines.
        JSONObject posted = new JSONObject(stub.lastPosts.get("tokenRequest"));
        assertEquals("dev-1", posted.getString(AdPlay.developerIdKey));
        JSONObject info = new JSONObject(posted.getString("info"));
        assertEquals(context.getPackageName(), info.getString("PACKAGE_NAME"));
        assertEquals("app-1", info.getJSONObject("REQUEST").getString(AdPlay.applicationIdKey));
        // The sync makes the public IP look-up and stores the answer on AdPlay; the stub answers
        // 127.0.0.1.
        assertEquals("127.0.0.1", AdPlay.publicIp.getString("query"));
        assertEquals("video-1", ContentStore.loadTokens(context).get(0).getString("tokenId"));
        // ads.json also carries a notification token, which is stored apart from the ad tokens.
        assertEquals("notification-1", ContentStore.loadNotifications(context).get(0).getString("tokenId"));
    }

    @Test
    public void downloadCachesTheVideo() throws Exception {
        ContentStore.syncTokens(context);
        ContentStore.downloadContent(context);
        assertEquals(3000, new File(ContentDownloader.getContentDir(context), "video-1.mp4").length());
        assertTrue(calls.contains("download 100"));
    }

    @Test
    public void popupOkStartsTheAdAndLaterPostpones() throws Exception {
        JSONObject token = syncedToken();
        ContentStore.showPopup(context);
        assertEquals(token.getString("message"), dialogText());
        // OK on the popup starts adPlayActivity with type video; idle drains the main looper
        // before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("video", nextStarted().getStringExtra("type"));

        ContentStore.showPopup(context);
        // The neutral button postpones the popup. With laterPeriod L, wait is L minus the time
        // since the click, so it must fall between 10000000 and 10800000 ms, roughly 2.8 to 3
        // hours.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        long wait = AdPlay.userPrefs.getLong(ConfigKey.nextPopup.name()) - System.currentTimeMillis();
        assertTrue(wait > 10000000 && wait <= 10800000);
    }

    @Test
    public void checkAndShowStartsTheVideo() throws Exception {
        JSONObject prefs = AdPlay.userPrefs;
        // With userPrefs null, checkAndShow starts nothing; with the loaded prefs it starts the
        // video screen carrying video-1 as JSON.
        AdPlay.userPrefs = null;
        ContentStore.checkAndShow(context, false);
        assertNull(nextStarted());
        AdPlay.userPrefs = prefs;
        ContentStore.checkAndShow(context, false);
        Intent intent = nextStarted();
        assertEquals("video", intent.getStringExtra("type"));
        assertEquals("video-1", new JSONObject(intent.getStringExtra("json")).getString("tokenId"));

        // With a non-empty cipherPassword, the video screen starts even while userPrefs is null.
        AdPlay.userPrefs = null;
        AdPlay.cipherPassword = "abc";
        ContentStore.checkAndShow(context, false);
        assertEquals("video", nextStarted().getStringExtra("type"));
    }

    @Test
    public void videoScreenReportsSkipsAndOpensTheEndCard() throws Exception {
        JSONObject token = syncedToken();
        // xhdpi is set before the screen is built, so the timer's text size is computed at that
        // density.
        RuntimeEnvironment.setQualifiers("xhdpi");
        adPlayActivity screen = adScreen("video", token);
        assertSame(screen, adPlayActivity.me);
        assertEquals(AdPlayScreen.toPixels(screen, 25), AdPlayScreen.timerText.getTextSize(), 0.5);
        assertEquals(5, AdPlayScreen.skipTime);
        assertEquals(View.INVISIBLE, AdPlayScreen.skipButton.getVisibility());

        // Registers a 20000 ms media item named "ad" so ShadowMediaPlayer can prepare it;
        // onPrepared then posts tokenBegin for video-1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad");
        player.prepare();
        screen.onPrepared(player);
        assertTrue(stub.lastPosts.get("tokenBegin").contains("video-1"));

        // Skipping ends the ad: tokenEnd is posted, the token is removed, the listener gets
        // onVideoFinished, the screen finishes, and the end card starts as type web.
        AdPlayScreen.skipButton.performClick();
        assertTrue(stub.lastPosts.get("tokenEnd").contains("video-1"));
        assertTrue(ContentStore.loadTokens(context).isEmpty());
        assertTrue(calls.contains("video video-1"));
        assertTrue(screen.isFinishing());
        assertEquals("web", nextStarted().getStringExtra("type"));
    }

    @Test
    public void endCardLoadsWithTheBridge() throws Exception {
        JSONObject token = syncedToken();
        adScreen("web", token);
        // The end card loads the token's endcardUrl and binds a WebAppInterface under the name
        // Android.
        assertEquals(token.getString("endcardUrl"), shadowOf(AdPlayScreen.endCardView).getLastLoadedUrl());
        assertTrue(shadowOf(AdPlayScreen.endCardView).getJavascriptInterface("Android") instanceof WebAppInterface);
    }

    @Test
    public void endCardActions() throws Exception {
        JSONObject token = syncedToken();
        // Content is downloaded first, so playLocalVideo has a cached file to open.
        ContentStore.downloadContent(context);
        adPlayActivity screen = adScreen("web", token);
        WebAppInterface bridge = (WebAppInterface) shadowOf(AdPlayScreen.endCardView).getJavascriptInterface("Android");

        // openPlugin("video") starts the ad screen again with the identical token JSON.
        bridge.openPlugin("video");
        Intent intent = nextStarted();
        assertEquals("video", intent.getStringExtra("type"));
        assertEquals(token.toString(), intent.getStringExtra("json"));

        bridge.playLocalVideo();
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());

        bridge.showContentDetails();
        assertEquals(token.getString("message"), dialogText());

        // For this token, handleInstallation ends in the not-downloadable toast, which is posted
        // to the UI thread; idle lets it run.
        bridge.handleInstallation("ir.example.game");
        idle();
        assertEquals("این محتوا قابل دانلود نیست", ShadowToast.getTextOfLatestToast());

        bridge.dismiss();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void installationOfferDownloadsAndInstalls() throws Exception {
        serve(INSTALL);
        JSONObject token = syncedToken();
        ContentStore.showPopup(context);
        assertEquals("نصب کنید", dialogText());
        // OK downloads on a new thread, so await polls until the installer intent appears, for up
        // to about ten seconds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        // The installer intent carries the APK MIME type and a file URI pointing at the downloaded
        // file.
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertTrue(new File(started[0].getData().getPath()).isFile());

        PackageInfo game = new PackageInfo();
        game.packageName = "ir.example.game";
        // Marks the package installed in the shadow PackageManager, so handleInstallation finishes
        // the token: onInstallFinished fires and the token is removed.
        shadowOf(context.getPackageManager()).installPackage(game);
        ContentStore.handleInstallation(context, token);
        assertTrue(calls.contains("install install-1"));
        assertTrue(ContentStore.loadTokens(context).isEmpty());
    }

    @Test
    public void packageAddedFinishesOnlyItsToken() throws Exception {
        serve(INSTALL);
        ContentStore.syncTokens(context);
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        // A package-added broadcast for an unrelated package leaves the token alone; only
        // ir.example.game, its packageIdentifier, finishes it.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED).setData(android.net.Uri.parse("package:ir.other")));
        assertEquals(1, ContentStore.loadTokens(context).size());
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED).setData(android.net.Uri.parse("package:ir.example.game")));
        assertTrue(calls.contains("install install-1"));
        assertTrue(ContentStore.loadTokens(context).isEmpty());
    }

    @Test
    public void notificationsOnePerPeriod() throws Exception {
        ContentStore.syncTokens(context);
        ContentStore.scheduleNotifications(context);
        // idle runs the work scheduleNotifications posts. One notification is shown, tokenBegin is
        // posted for notification-1, and the stored notification list is emptied.
        idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(stub.lastPosts.get("tokenBegin").contains("notification-1"));
        assertTrue(ContentStore.loadNotifications(context).isEmpty());

        // Stores the one ad token as a notification and schedules again right away; the single
        // stored entry is left in place.
        ContentStore.saveNotifications(context, ContentStore.loadTokens(context));
        ContentStore.scheduleNotifications(context);
        idle();
        assertEquals(1, ContentStore.loadNotifications(context).size());
    }

    @Test
    public void stringCipherRoundTrip() {
        // 16 bytes, the AES block length that CBC takes as its IV.
        byte[] iv = new byte[16];
        String sealed = StringCipher.create("secret", "salt", iv).encryptString("adPlay");
        assertFalse(sealed.contains("adPlay"));
        assertEquals("adPlay", StringCipher.create("secret", "salt", iv).decryptString(sealed));
        // decryptSafe returns null when decryption fails, here because another secret derives
        // another key.
        assertNull(StringCipher.create("other", "salt", iv).decryptSafe(sealed));
        // Changing only the IV also makes decryptSafe return null.
        java.util.Arrays.fill(iv, (byte) 16);
        assertNull(StringCipher.create("secret", "salt", iv).decryptSafe(sealed));
    }

    @Test
    public void configIsSavedAndReadBack() throws Exception {
        AdPlay.userPrefs.put(ConfigKey.totalView.name(), 7);
        // saveConfig writes AdPlay.userPrefs, and getConfig reads it back as a new object in which
        // ipApi points at the stub's ip path and platform has a value.
        ContentStore.saveConfig(context);
        JSONObject config = ContentStore.getConfig(context);
        assertEquals(7, config.getInt(ConfigKey.totalView.name()));
        assertEquals(stub.url() + "ip", config.getString(ConfigKey.ipApi.name()));
        assertNotNull(config.get(ConfigKey.platform.name()));
    }
}
