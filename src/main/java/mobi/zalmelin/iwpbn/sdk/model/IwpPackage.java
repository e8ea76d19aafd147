/*
 * Holds one package's metadata, its download and CDN URLs, images, categories and alarm clock
 * settings. List fields start empty rather than null, so a newly constructed package can be
 * iterated without null checks. Maps, boxed numbers and alarm have no initializer and stay null
 * until they are set.
 */
package mobi.zalmelin.iwpbn.sdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IwpPackage {
    public String author_id;
    public String author_name;
    public String copyright;
    public String create_tool;
    public Float created;
    public String description;
    public String iwp_model_json;

    public String iwp_pkg_cdn_url;

    public String iwp_type;
    public String license_certificate;
    public List<String> keywords = new ArrayList<String>();
    public String main_category;
    public Float modified;
    public Float publish_time;
    public Boolean published;
    public String review_status;
    public List<String> sub_categories = new ArrayList<String>();
    public List<String> locale = new ArrayList<String>();
    public Map<String, String> websites;
    public String title;
    public String type;
    public List<String> tags = new ArrayList<String>();
    public Long version;
    public String iwp_pkg_url;

    public List<String> iwp_icon_cdn_url = new ArrayList<String>();
    public List<String> iwp_icon_url = new ArrayList<String>();

    public List<String> iwp_preview_image = new ArrayList<String>();
    public List<String> iwp_preview_image_cdn = new ArrayList<String>();

    /**
     * Paired with alarm below. Both stay at their defaults, false and null, until they are set.
     */
    public boolean show_support_alarmclock;
    public Alarm alarm;
    public String UID;

    /**
     * The package's defaults for an alarm clock that uses its avatar.
     */
    public static class Alarm {
        public boolean voice;
        public String ringtone;
    }

    public IwpPackage() {}

    /**
     * Returns title unchanged, which is null if no title has been set.
     */
    public String getAlarmTitle() {
        return title;
    }
}
