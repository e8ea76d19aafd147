/*
 * Drives the main screen under Robolectric on the backend data set up for tests. start() builds
 * the activity and drains the main looper so sign-in and data listeners have delivered, and
 * fragment() finds the grid fragment by its tag. The tests click the drawer header, grid cells,
 * banners, drawer items and share buttons, then read the next started intent from the activity's
 * shadow. They also feed picked zip files to the fragment's result handler and read the WALLPAPER
 * preferences it writes. The last test checks that Glide's downloads send a request header, using
 * a one-connection socket server on the loopback address.
 */
package mobi.zalmelin.iwp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.ModelLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.zalmelin.iwp.anime.AnimeFragment;
import mobi.zalmelin.iwp.anime.AnimeViewHolder;
import mobi.zalmelin.iwp.detailview.DesignerPageActivity;
import mobi.zalmelin.iwp.detailview.IWPPageActivity;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen on the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the lifecycle through resume; idling the main looper afterwards runs what
     * startup posted, which the header and grid checks depend on.
     */
    private LandingActivity start() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Gives null if the activity has not added a fragment under that tag.
     */
    private AnimeFragment fragment(LandingActivity activity) {
        return (AnimeFragment) activity.getSupportFragmentManager().findFragmentByTag("AnimeFragment");
    }

    @Test
    public void startSignsInAnonymouslyAndShowsBannerAndGridInSequenceOrder() {
        // Signing out first means the start begins with no user, so the user asserted next is the
        // one the activity's own anonymous sign-in made.
        FirebaseAuth.getInstance().signOut();
        LandingActivity activity = start();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // The drawer's first header view shows the guest name and a sign-in label for an anonymous
        // user; clicking that label starts SignInActivity.
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Guest", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Sign in", ((TextView) header.findViewById(R.id.sign_in_out_button)).getText().toString());
        header.findViewById(R.id.sign_in_out_button).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.category_recyclerview);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        AnimeViewHolder first = null;
        // Binding each position into its own holder reads every item's title, whichever rows the
        // RecyclerView itself has laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AnimeViewHolder holder = (AnimeViewHolder) adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(holder.textView.getText().toString());
            // Keeps the holder for position 0 for the click and the rebinding checks below.
            first = first == null ? holder : first;
        }
        // The titles come out in sequence order, which for this data is Hana, Kuro, Momo.
        assertEquals("[Hana, Kuro, Momo]", titles.toString());

        // Clicking the first cell's image opens the package page with that package's id, its
        // author and the storage path of its zip.
        first.imageView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(IWPPageActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("iwp_hana", detail.getStringExtra("IWPID"));
        assertEquals("author_mori", detail.getStringExtra("authorID"));
        assertTrue(detail.getStringExtra("storageAvatarPath").endsWith("/hana.zip"));

        // A package taken out of publication shows nothing of the one its row showed before.
        DatabaseReference published = FirebaseDatabase.getInstance().getReference("v1/iwps/iwp_momo/published");
        // Unpublishing momo and rebinding the holder that showed hana to momo's position 2 checks
        // that the holder drops hana's title and click listener instead of keeping them.
        published.setValue(false);
        try {
            // The idle delivers the database change before the rebind.
            ShadowLooper.idleMainLooper();
            adapter.bindViewHolder(first, 2);
            assertEquals("", first.textView.getText().toString());
            assertFalse(first.imageView.hasOnClickListeners());
        } finally {
            // Restores the published flag even when an assertion above fails.
            published.setValue(true);
        }

        // Banners come highest sequence first, and open the app's own pages.
        String[] pages = {IWPPageActivity.class.getName(), DesignerPageActivity.class.getName()};
        // Banner 0 is the highest-sequence banner and leads to the package page, banner 1 to the
        // designer page; each intent is limited to this app's package.
        for (int i = 0; i < 2; i++) {
            fragment(activity).OnBannerClick(i);
            Intent banner = shadowOf(activity).getNextStartedActivity();
            assertEquals(app.getPackageName(), banner.getPackage());
            // The started page is read from the package manager's resolution of the intent,
            // whatever form the intent uses to name its target.
            assertEquals(pages[i], activity.getPackageManager().resolveActivity(banner, 0).activityInfo.name);
        }
    }

    @Test
    public void drawerItemsStartWhatTheyName() {
        // The customize-mode item is expected to start the file chooser, so storage read
        // permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandingActivity activity = start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // items and started are parallel arrays: each menu id is checked against the name at the
        // same index.
        int[] items = {R.id.campaign_history, R.id.medals, R.id.nav_settings, R.id.nav_customize_mode,
                R.id.nav_fans_page, R.id.nav_blog, R.id.nav_share, R.id.nav_about};
        String[] started = {"mobi.zalmelin.iwp.campaign_history.CampaignHistoryActivity",
                "mobi.zalmelin.iwp.medals.MedalsActivity", "mobi.zalmelin.iwp.settingview.SettingMainActivity",
                "org.zalmelin.iwp_util.FileChooserActivity", "fb://page/000000000000000",
                "http://wallpaper.example/", Intent.ACTION_CHOOSER, "mobi.zalmelin.iwp.aboutview.AboutMainActivity"};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Names what an intent starts: its explicit class, else its data URI for the page and
            // blog links, else the chooser action for share, else the activity the package manager
            // resolves.
            String what = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getData() != null ? intent.getDataString()
                    : Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getAction()
                    : activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            assertEquals(started[i], what);
        }

        // The appraisal item opens a dialog rather than an activity; clicking its appraisal_slit
        // view starts the feedback action.
        nav.getMenu().performIdentifierAction(R.id.nav_appraisal, 0);
        AlertDialog appraisal = ShadowAlertDialog.getLatestAlertDialog();
        appraisal.findViewById(R.id.appraisal_slit).performClick();
        assertEquals("android.intent.action.UserFeedback", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shareButtonsBuildTheirIntents() {
        LandingActivity activity = start();
        // The fab_others share sends text starting "Dress up" and stores PROMOTE as false; reading
        // with a default of true makes an unset flag fail the check.
        activity.findViewById(R.id.fab_others).performClick();
        Intent others = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, others.getAction());
        assertTrue(others.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dress up"));
        assertEquals(false, app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getBoolean("PROMOTE", true));
        activity.findViewById(R.id.fab_g_plus).performClick();
        // The other share button also sends plain text.
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    /**
     * Writes a cache-directory zip with a single entry holding an empty JSON object; only the
     * entry's name differs between the accepted and the refused case.
     */
    private File zip(String name, String entry) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("{}".getBytes("UTF-8"));
            out.closeEntry();
        }
        return file;
    }

    @Test
    public void customizeModeAppliesAPickedAvatarZipAndRefusesOneWithoutModel() throws Exception {
        LandingActivity activity = start();
        AnimeFragment fragment = fragment(activity);
        // The pick reaches the fragment's result handler as the chooser would return it: RESULT_OK
        // with the zip's file URI.
        fragment.onActivityResult(9972, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip("plain.zip", "readme.txt"))));
        // Lets work posted by the handler finish before the screen is searched for its message.
        ShadowLooper.idleMainLooper();
        // A zip whose only entry is readme.txt shows the missing-model text and stores no AVATAR
        // path.
        assertTrue(findText(activity.getWindow().getDecorView(), "This file holds no avatar model (model.json)"));
        assertEquals(null, app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AVATAR", null));

        // An entry named mine.model.json inside a folder is accepted: AVATAR ends with that name,
        // and IWP_ID and AUTHOR take the customize values.
        fragment.onActivityResult(9972, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip("mine.zip", "mine/mine.model.json"))));
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AVATAR", "").endsWith("mine.model.json"));
        assertEquals("customize_iwp1", app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("IWP_ID", null));
        assertEquals("admin", app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AUTHOR", null));
        // This app's wallpaper is not active, so the system picker opens on the provider.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());

        // A picked file that cannot be read is refused, and the applied avatar stays.
        String applied = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE).getString("AVATAR", null);
        // A content URI that cannot be opened shows avatar_path_fail; the file that AVATAR named
        // before still exists, so the avatar already applied is kept.
        fragment.onActivityResult(9972, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://mobi.zalmelin.gone/avatar.zip")));
        ShadowLooper.idleMainLooper();
        assertTrue(findText(activity.getWindow().getDecorView(), app.getString(R.string.avatar_path_fail)));
        assertTrue(new File(applied).exists());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly;
     * hidden views are searched too.
     */
    private boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void glideDownloadsCarryTheDownloadHeader() throws Exception {
        // Port 0 picks a free port; a backlog of 1 on the loopback address is enough, since the
        // loader makes one request.
        try (final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            final List<String> headers = new ArrayList<>();
            // The server thread collects request lines in lowercase up to the blank line ending
            // the headers, then answers a two-byte 200 so the fetch completes; an error only
            // leaves the header missing.
            Thread serve = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            headers.add(line.toLowerCase());
                        }
                        socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }
                }
            });
            serve.start();
            // Takes the String-to-InputStream loader from Glide's registry for the app, so the
            // request goes through whatever loader the app has registered for URLs.
            ModelLoader<String, InputStream> loader = Glide.buildModelLoader(String.class, InputStream.class, app);
            // loadData runs the request on this thread and returns the response body, which is
            // closed at once since only the request matters.
            InputStream body = loader.getResourceFetcher("http://127.0.0.1:" + server.getLocalPort() + "/a.png", 10, 10)
                    .loadData(Priority.NORMAL);
            body.close();
            // Waits up to five seconds for the server thread so the header list is complete; the
            // assertion message prints the headers seen.
            serve.join(5000);
            assertTrue(headers.toString(), headers.contains("x-download-ovoy-mobi: *"));
        }
    }
}
