/*
 * Tests the asset services and the package-replaced broadcast. The run helper starts a service and
 * idles the main looper until the service stops itself. It then collects the step numbers the
 * service logged under IWP_ plus its simple class name, from lines starting with msg.what:.
 * logSteps sets AppConfig.enabled before each test. The expected step lists pin the exact order
 * each chain takes: the upgrade unpacks a zip from the files dir, and the user-setting chain
 * retries a failed library authentication before giving up.
 */
package mobi.zalmelin.iwp.assetservice;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.zalmelin.common_module.utils.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The package-replaced broadcast and the asset chains, on the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class AssetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

    @Before
    public void logSteps() {
        AppConfig.enabled = true;
    }

    /** Waits until the service's chains stop it, or a minute has passed. */
    private static void awaitStop(Service service) throws InterruptedException {
        // Loops because the chains run partly on other threads; after a minute the assertion fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Starts the service and waits until its chain stops it; returns the steps it logged. */
    private List<Integer> run(Class<? extends AssetService> serviceClass) throws Exception {
        awaitStop(Robolectric.buildService(serviceClass).create().startCommand(0, 1).get());
        List<Integer> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IWP_" + serviceClass.getSimpleName())) {
            if (item.msg.startsWith("msg.what:")) {
                // For a line "msg.what:12 ...", substring(9, ...) skips the nine characters of
                // "msg.what:" and stops at the first space, giving 12; the line must contain a
                // space after the number.
                steps.add(Integer.valueOf(item.msg.substring(9, item.msg.indexOf(' '))));
            }
        }
        return steps;
    }

    @Test
    public void packageReplacedStartsTheUpgradeWhenEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes the intent it returns, so the second check sees only new
        // starts.
        assertEquals(AssetUpgrade.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The flag is static, so the finally restores it to keep it from affecting later tests.
        AppConfig.upgradeEnabled = false;
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            AppConfig.upgradeEnabled = true;
        }
    }

    @Test
    public void upgradeRunsItsStepsInOrderAndUnpacksThePackageInUse() throws Exception {
        // IWP_ID names the package in use; hana.zip in the files dir holds its model file, which
        // the upgrade unpacks and records in AVATAR.
        prefs.edit().putString("IWP_ID", "iwp_hana").commit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "hana.zip")))) {
            zip.putNextEntry(new ZipEntry("hana/hana.model.json"));
            zip.write("{}".getBytes());
        }
        // Exact order of the logged steps; a missing, repeated or reordered step fails the test.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 11, 12, 8, 9), run(AssetUpgrade.class));
        String avatar = prefs.getString("AVATAR", "");
        assertTrue(avatar, avatar.endsWith("hana.model.json") && new File(avatar).isFile());
    }

    /** A second start while the first chain runs: the service stops once both chains ended. */
    @Test
    public void aSecondStartRunsItsChainBeforeTheServiceStops() throws Exception {
        prefs.edit().putString("IWP_ID", "customize_iwp1").commit();
        // Two startCommand calls, with start ids 1 and 2, are made before any chain has finished.
        Service service = Robolectric.buildService(AssetUserSetting.class).create().startCommand(0, 1).startCommand(0, 2).get();
        awaitStop(service);
        // The last stopSelf id is 2, so the service stopped for the second start, not after the
        // first chain alone.
        assertEquals(2, shadowOf(service).getStopSelfId());
    }

    @Test
    public void aFailedLibraryAuthenticationRetriesThenStops() throws Exception {
        prefs.edit().putString("IWP_ID", "customize_iwp1").commit();
        // Step 7 appears three times, the retries of the failed authentication, before step 10
        // ends the chain, and no AVATAR is written.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 7, 7, 10), run(AssetUserSetting.class));
        assertNull(prefs.getString("AVATAR", null));
    }
}
