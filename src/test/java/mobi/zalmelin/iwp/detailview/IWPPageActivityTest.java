/*
 * Exercises IWPPageActivity on the seeded package iwp_hana: what the page shows, how its button
 * moves between Download, Apply and in use, and what Apply leaves in shared preferences, the
 * backend and the wallpaper system. Most tests go through openFromMainScreen, which fetches the
 * seeded package, puts it in the table the main screen hands over and launches with the same
 * extras. Download tests then call serve, which starts a local HTTP server and repoints the
 * package's CDN URL at it. Because that package object is shared across tests through
 * IwpBackendMgr, tearDown stops the server and puts the URL back.
 */
package mobi.zalmelin.iwp.detailview;

import mobi.zalmelin.iwp.ShadowWallpaperManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.realm.Realm;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.model.IwpRecord;
import mobi.zalmelin.iwpbn.sdk.ItemCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;
import mobi.zalmelin.wallpaper.WallpaperProviderService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mobi.zalmelin.iwp.TestDatabase.read;

/**
 * The package detail page on the seeded backend (src/test/resources/backend-seed.json), opened
 * as the main screen opens it or by deep link; Download from a server on this machine, Apply.
 */
@RunWith(RobolectricTestRunner.class)
public class IWPPageActivityTest {
    /**
     * Clears whatever ShadowWallpaperManager state a test set, so a running wallpaper doesn't
     * carry into the next test.
     */
    @After
    public void resetWallpaper() {
        ShadowWallpaperManager.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed as storageAvatarPath. The download is written to this path, and tests write a zip
     * here beforehand to act as a package already on disk.
     */
    private final String storagePath = app.getFilesDir().getAbsolutePath() + File.separator + "/hana.zip";
    private HttpServer server;
    /**
     * The download header value the server last received; it stays null if no request arrives.
     */
    private String header;
    /**
     * The seeded package object and its original CDN URL. tearDown uses them to undo the
     * repointing that serve does.
     */
    private IwpPackage hana;
    private String seededUrl;

    @After
    public void tearDown() {
        ShadowWallpaperManager.setRunning(null);
        if (server != null) {
            server.stop(0);
        }
        // Only openFromMainScreen sets hana, so tests that open by deep link leave it null and
        // skip the restore.
        if (hana != null) {
            hana.iwp_pkg_cdn_url = seededUrl;
        }
    }

    /**
     * Queries the backend by ID and waits by draining the main looper. The callback writes into a
     * one-element array because an anonymous class can only capture effectively final locals. The
     * method returns null if the item hasn't arrived by then or onCancel fired.
     */
    private IwpPackage seeded(String id) {
        final IwpPackage[] found = {null};
        IwpBackendMgr.getInstance().queryIwpById(id, new ItemCallback() {
            @Override
            public void onItem(IwpPackage iwpPkg) {
                found[0] = iwpPkg;
            }

            @Override
            public void onCancel() {
            }
        });
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    /**
     * Builds an in-memory zip with a single entry of the given name holding "{}", so each test
     * chooses whether a model.json entry is present.
     */
    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(entry));
        out.write("{}".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return bytes.toByteArray();
    }

    /** Serves the zip at /hana.zip on this machine and points the seeded package at it. */
    private void serve(final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/hana.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Stores the header the app sent, so the download test can check that it reached
                // the server.
                header = exchange.getRequestHeaders().getFirst("x-download-ovoy-mobi");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The shared package object is changed in place, so the page's next read of the URL goes
        // to this server.
        hana.iwp_pkg_cdn_url = "http://localhost:" + server.getAddress().getPort() + "/hana.zip";
    }

    /** Opens the page as the main screen's package tap does. */
    private IWPPageActivity openFromMainScreen() {
        hana = seeded("iwp_hana");
        seededUrl = hana.iwp_pkg_cdn_url;
        // Putting the package in the main screen's table under its ID lets the page find it
        // without another query, just as after a tap on the main screen.
        Hashtable<String, IwpPackage> table = new Hashtable<>();
        table.put("iwp_hana", hana);
        IwpBackendMgr.getInstance().setIwpsForFragment(table);
        Intent intent = new Intent(app, IWPPageActivity.class);
        intent.putExtra("storageAvatarPath", storagePath);
        intent.putExtra("IWPID", "iwp_hana");
        intent.putExtra("authorID", "author_mori");
        IWPPageActivity activity = Robolectric.buildActivity(IWPPageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Button button(IWPPageActivity activity) {
        return (Button) activity.findViewById(R.id.download_button);
    }

    private static String text(IWPPageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the download has ended or a minute has passed. */
    private static void awaitDownload(Button button) throws InterruptedException {
        // 1200 rounds of 50 ms make up the minute. The button becoming enabled again marks the end
        // of the download, whether it succeeded or failed. Each round drains the main looper so
        // that results the download posted there get applied.
        for (int i = 0; i < 1200 && !button.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void write(String path, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        out.write(bytes);
        out.close();
    }


    @Test
    public void deepLinkShowsThePackageAndItsAuthorWhoseTapOpensTheDesignerPage() {
        // With no main-screen table, the deep-link path has to load the package itself.
        IwpBackendMgr.getInstance().setIwpsForFragment(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpapers.example/theme/iwp_hana"));
        IWPPageActivity activity = Robolectric.buildActivity(IWPPageActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Hana", ((Toolbar) activity.findViewById(R.id.ipm_title_tb)).getTitle());
        assertEquals(app.getString(R.string.detailview_iwp_type), text(activity, R.id.ipm_type_title_tv));
        assertEquals("A Live2D girl who waves back.", text(activity, R.id.iwp_description_tv));
        assertEquals("Version 3", text(activity, R.id.iwp_version_tv));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.theme_websites)).getAdapter().getItemCount());
        assertEquals("Mori", text(activity, R.id.author_name_tv));
        assertEquals(View.VISIBLE, button(activity).getVisibility());
        assertEquals("Download", button(activity).getText().toString());

        // A tap on the author row must open the designer page for the package's author.
        activity.findViewById(R.id.author_layout_ll).performClick();
        Intent designer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DesignerPageActivity.class.getName(), designer.getComponent().getClassName());
        assertEquals("author_mori", designer.getStringExtra("authorID"));

        // A link ending at theme/ carries no package ID, so the activity must finish.
        Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpapers.example/theme/"));
        assertTrue(Robolectric.buildActivity(IWPPageActivity.class, empty).setup().get().isFinishing());
    }

    @Test
    public void downloadFetchesTheZipWithTheHeaderAndRecordsItsVersion() throws Exception {
        IWPPageActivity activity = openFromMainScreen();
        byte[] body = zip("hana/hana.model.json");
        serve(body);
        assertEquals("Download", button(activity).getText().toString());

        button(activity).performClick();
        awaitDownload(button(activity));

        // The server received the value * in the download header.
        assertEquals("*", header);
        assertEquals("Apply", button(activity).getText().toString());
        assertArrayEquals(body, java.nio.file.Files.readAllBytes(new File(storagePath).toPath()));
        // The downloaded version is stored in Realm under the name /hana.zip. The value 3 matches
        // the Version 3 the page shows for this package.
        IwpRecord record = Realm.getDefaultInstance().where(IwpRecord.class).equalTo("name", "/hana.zip").findFirst();
        assertEquals(3L, record.getValue());
    }

    @Test
    public void failedDownloadSaysSoAndLeavesNoFile() throws Exception {
        IWPPageActivity activity = openFromMainScreen();
        // Starting and then stopping the server leaves the package pointing at a port where
        // nothing answers, so the request fails.
        serve(new byte[0]);
        server.stop(0);
        server = null;

        button(activity).performClick();
        awaitDownload(button(activity));

        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storagePath).exists());
        assertEquals("Download", button(activity).getText().toString());
        // A failed download records no version.
        assertNull(Realm.getDefaultInstance().where(IwpRecord.class).equalTo("name", "/hana.zip").findFirst());
    }

    @Test
    public void aFileOfAnOlderVersionIsOfferedForDownloadAgain() throws Exception {
        // A file on disk recorded as version 2, while the package is at version 3, counts as
        // outdated, so the page offers Download instead of Apply.
        write(storagePath, zip("hana/hana.model.json"));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(new IwpRecord("/hana.zip", 2L));
            }
        });
        IWPPageActivity activity = openFromMainScreen();
        assertEquals("Download", button(activity).getText().toString());

        // Once downloaded, the new version is applied rather than downloaded again.
        serve(zip("hana/hana.model.json"));
        button(activity).performClick();
        awaitDownload(button(activity));
        // The second tap lands on Apply. With no running wallpaper set, it opens the live
        // wallpaper picker.
        button(activity).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void applyWritesPrefsAndProfileAndTellsTheRunningWallpaper() throws Exception {
        // Makes the app's own wallpaper service look like the running one. That is the case in
        // which Apply notifies the service by broadcast instead of opening the picker.
        ShadowWallpaperManager.setRunning(new ComponentName(app, WallpaperProviderService.class));
        UserProfile user = new UserProfile();
        user.firebase_user_uid = "detail_user";
        // The current user's UID selects v1/users/detail_user, where the applied package's name is
        // written.
        IwpBackendMgr.getInstance().setCurrentUser(user);
        // The file exists but has no version record, and the page offers Apply for it.
        write(storagePath, zip("hana/hana.model.json"));
        IWPPageActivity activity = openFromMainScreen();
        assertEquals("Apply", button(activity).getText().toString());

        button(activity).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        // AVATAR must point at the model.json extracted from the zip, and that file must exist on
        // disk.
        assertTrue(prefs.getString("AVATAR", "").endsWith("hana.model.json"));
        assertTrue(new File(prefs.getString("AVATAR", "")).isFile());
        assertEquals("iwp_hana", prefs.getString("IWP_ID", null));
        assertEquals("author_mori", prefs.getString("AUTHOR", null));
        assertEquals("Hana", read("v1/users/detail_user/currentIWPName"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked: it must be the trigger action, addressed to this
        // app's own package.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.wallpaper.trigger_monitor_service", last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        assertEquals(app.getString(R.string.detailview_button_useing), button(activity).getText().toString());
    }

    /** Also for a package without icons. */
    @Test
    public void applyWithNoWallpaperRunningOpensThePicker() throws Exception {
        write(storagePath, zip("hana/hana.model.json"));
        IWPPageActivity activity = openFromMainScreen();
        // The icon list is emptied only around the tap and restored in finally, because hana is
        // the object shared with the other tests.
        List<String> icons = hana.iwp_icon_cdn_url;
        hana.iwp_icon_cdn_url = new ArrayList<>();
        try {
            button(activity).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            hana.iwp_icon_cdn_url = icons;
        }

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker must be aimed at the app's own wallpaper service.
        ComponentName component = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(WallpaperProviderService.class.getName(), component.getClassName());
        assertNotNull(app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AVATAR", null));
    }

    @Test
    public void aZipWithoutModelJsonIsRefusedAndDeleted() throws Exception {
        // A zip with no model.json entry, which Apply is expected to reject.
        write(storagePath, zip("readme.txt"));
        IWPPageActivity activity = openFromMainScreen();

        button(activity).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.avatar_filename_ext_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storagePath).exists());
        assertEquals("Download", button(activity).getText().toString());
        assertTrue(button(activity).isEnabled());
        // Nothing was applied: the rejected zip never reached the preferences.
        assertNull(app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AVATAR", null));
    }

    /** Without the main screen's table, as after the process was restored, the page asks for it. */
    @Test
    public void aPackageMissingFromTheMainScreensTableIsLoaded() {
        // Copies the seeded hana data under a new ID that the cleared table can't hold, so the
        // page must query the backend. The finally block removes the copy again so the shared
        // database stays as seeded.
        IwpBackendMgr.getDatabase().getReference("v1/iwps/iwp_restored").setValue(read("v1/iwps/iwp_hana"));
        IwpBackendMgr.getInstance().setIwpsForFragment(null);
        Intent intent = new Intent(app, IWPPageActivity.class).putExtra("storageAvatarPath", storagePath)
                .putExtra("IWPID", "iwp_restored").putExtra("authorID", "author_mori");
        try {
            IWPPageActivity activity = Robolectric.buildActivity(IWPPageActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals("Hana", ((Toolbar) activity.findViewById(R.id.ipm_title_tb)).getTitle());
        } finally {
            IwpBackendMgr.getDatabase().getReference("v1/iwps/iwp_restored").setValue(null);
        }
    }
}
