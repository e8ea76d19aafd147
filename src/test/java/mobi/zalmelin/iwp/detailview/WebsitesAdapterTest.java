/*
 * Binds each of three rows of a WebsitesAdapter built over an ordered map from site key to URL.
 * For each row it checks the icon chosen for the key, the URL text and the ACTION_VIEW intent that
 * a tap starts. The plain Activity only supplies a context and the shadow that records started
 * activities.
 */
package mobi.zalmelin.iwp.detailview;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.zalmelin.iwp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each website row shows its site's icon, and a tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class WebsitesAdapterTest {

    @Test
    public void rowsShowTheSiteIconAndOpenTheirLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // LinkedHashMap keeps insertion order, which lets the icons and urls arrays line up with
        // adapter positions. The third key has no icon of its own and is expected to get the
        // default one.
        Map<String, String> sites = new LinkedHashMap<>();
        sites.put("facebook", "https://www.facebook.com/hana");
        sites.put("pixiv", "http://pixiv.example/hana");
        sites.put("blog", "http://blog.example/mori");
        WebsitesAdapter adapter = new WebsitesAdapter(activity, sites);
        int[] icons = {R.drawable.fb, R.drawable.pixiv, R.drawable.websites_icon_default};
        String[] urls = sites.values().toArray(new String[0]);

        assertEquals(3, adapter.getItemCount());
        for (int i = 0; i < icons.length; i++) {
            WebsitesAdapter.WebsiteViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            // getCreatedFromResId reports which drawable resource the row's ImageView was given.
            assertEquals(icons[i], shadowOf(holder.icon.getDrawable()).getCreatedFromResId());
            assertEquals(urls[i], holder.text.getText().toString());

            holder.text.performClick();
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(urls[i], link.getDataString());
        }
    }
}
