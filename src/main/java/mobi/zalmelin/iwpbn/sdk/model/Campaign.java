/*
 * Holds a campaign's fields and makes them Parcelable, so a Campaign can be carried as an intent
 * extra from CampaignLauncher to CampaignPopup. The Parcel constructor and writeToParcel must read
 * and write the same fields, of the same kinds, in the same order. If they drift, every later
 * field is read from the wrong bytes. CREATOR is the entry point Android uses to rebuild an
 * instance.
 */
package mobi.zalmelin.iwpbn.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Campaign implements Parcelable {

    public String avatar_action;
    public String campaign_layout;
    public String campaign_producer;
    public String campaign_type;
    public String closing_time;
    public String content;
    public long created;
    /**
     * A new object starts with empty lists. After unparcelling, the lists hold whatever was
     * written, which is null if null was written.
     */
    public List<String> devices = new ArrayList<>();
    public String external_url;
    public long modified;
    public String opening_time;
    public String preview;
    public List<String> related_iwp_themes = new ArrayList<>();
    public String status;
    public String title;
    public String type;
    public Integer version;
    public String webview_url;
    public String UID;

    public Campaign() {}

    /**
     * The reads must match writeToParcel one for one. Any added field has to go into both methods
     * at the same position.
     */
    protected Campaign(Parcel in) {
        avatar_action = in.readString();
        campaign_layout = in.readString();
        campaign_producer = in.readString();
        campaign_type = in.readString();
        closing_time = in.readString();
        content = in.readString();
        created = in.readLong();
        devices = in.createStringArrayList();
        external_url = in.readString();
        modified = in.readLong();
        opening_time = in.readString();
        preview = in.readString();
        related_iwp_themes = in.createStringArrayList();
        status = in.readString();
        title = in.readString();
        type = in.readString();
        // Reads a value written by writeValue, so a null version survives the round trip, which
        // readInt could not do.
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        webview_url = in.readString();
        UID = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(avatar_action);
        dest.writeString(campaign_layout);
        dest.writeString(campaign_producer);
        dest.writeString(campaign_type);
        dest.writeString(closing_time);
        dest.writeString(content);
        dest.writeLong(created);
        dest.writeStringList(devices);
        dest.writeString(external_url);
        dest.writeLong(modified);
        dest.writeString(opening_time);
        dest.writeString(preview);
        dest.writeStringList(related_iwp_themes);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeValue(version);
        dest.writeString(webview_url);
        dest.writeString(UID);
    }

    /**
     * Android looks up this field by name when it rebuilds a Campaign, for example in
     * getParcelableExtra.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
}
