package mobi.zalmelin.iwp_spine;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

@RunWith(RobolectricTestRunner.class)
public class Probe {
    @Test
    public void probe() {
        Campaign c = new Campaign();
        c.UID = "c2_winter"; c.webview_url = "http://localhost:8089/campaign/new"; c.title = "Winter party";
        Intent intent = new Intent("mobi.zalmelin.iwp.action.SHOW_SPINE_CAMPAIGN");
        intent.putExtra("campaign", c); intent.putExtra("IWPID", "iwp_hana"); intent.putExtra("currentIWPID", "iwp_kuro"); intent.putExtra("currentModelPath", "");
        try {
            com.badlogic.gdx.backends.android.AndroidApplicationConfiguration cfg = new com.badlogic.gdx.backends.android.AndroidApplicationConfiguration();
            org.robolectric.android.controller.ActivityController<PopupWindowActivity> ctl = Robolectric.buildActivity(PopupWindowActivity.class, intent);
            ctl.create();
            System.out.println("PROBE created");
            ctl.start().resume();
            System.out.println("PROBE resumed");
            ctl.pause().stop();
            System.out.println("PROBE stopped");
        } catch (Throwable t) { System.out.println("PROBE fail"); t.printStackTrace(System.out); }
    }
}
