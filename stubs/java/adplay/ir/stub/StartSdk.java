/*
 * The start command's host: under Robolectric, it starts the ad server stand-in, points the SDK
 * at it, opens the sample app's Activity (which calls AdPlay.init) and prints what the SDK did.
 * Run it with: mvn -q test -Dtest=StartSdk -Dsurefire.failIfNoSpecifiedTests=false
 */
package adplay.ir.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import adplay.ir.api.AdPlay;
import adplay.ir.api.ConfigKey;
import adplay.ir.api.ContentDownloader;
import adplay.ir.api.ContentStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartSdk {

    /**
     * Points the SDK's server and its saved ipApi at the stand-in, so that nothing leaves this
     * machine.
     */
    public static void pointAt(AdServerStub stub, Context context) throws Exception {
        AdPlay.setServer(stub.url());
        AdPlay.userPrefs = ContentStore.getConfig(context);
        AdPlay.userPrefs.put(ConfigKey.ipApi.name(), stub.url() + "ip");
        ContentStore.saveConfig(context);
    }

    /**
     * Idles the main looper until the start's background cycle has saved the config.
     */
    public static void awaitCycle(Context context) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ContentStore.getConfig(context).getLong(ConfigKey.nextNotification.name()) > 0)
                break;
            Thread.sleep(100);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        AdServerStub stub = AdServerStub.start("ads.json");
        Context context = RuntimeEnvironment.getApplication();
        pointAt(stub, context);
        System.out.println("ad server stand-in at " + stub.url());

        Robolectric.buildActivity(SampleActivity.class).setup();
        awaitCycle(context);

        System.out.println("tokens stored: " + ContentStore.loadTokens(context));
        System.out.println("notifications stored: " + ContentStore.loadNotifications(context));
        for (File file : ContentDownloader.listContentFiles(context))
            System.out.println("cached: " + file.getName() + " (" + file.length() + " bytes)");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("popup: " + (popup == null ? null : shadowOf(popup).getMessage()));
        System.out.println("notifications posted: " + shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        System.out.println("config saved: " + ContentStore.getConfig(context));
        stub.stop();
    }
}
