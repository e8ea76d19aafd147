/*
 * Holds a user's profile. The constructor fills in creation defaults, and setFirebaseUser can then
 * copy identity fields from a signed-in Firebase user. The Firebase user is kept privately so that
 * isAnonymous can report on it. Anonymous or null users leave the profile's fields as they were.
 */
package mobi.zalmelin.iwpbn.sdk.model;

import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {
    public String ageRange;
    public String avatarPhoto_url;
    public int birthday_day;
    public int birthday_month;
    public int birthday_year;
    public String coverPhotos_url;
    public String created;
    public String facebook_id;
    public String firebase_user_uid;
    public String gender;
    public String locale;
    public List<String> locales = new ArrayList<>();
    public String modified;
    public String name;
    public String nickname;
    public List<String> organizations = new ArrayList<>();
    public String people_person_level;
    public List<String> residences = new ArrayList<>();
    public String status;
    public String type;
    public List<String> urls = new ArrayList<>();
    public String user_email;
    public String version;

    public String currentIWPID;
    public String currentIWPName;
    public String currentIWPIcon;
    public boolean isPublicIWP;
    public String fcmToken;

    /**
     * The firebase user.
     */
    private FirebaseUser mFirebaseUser;

    /**
     * Timestamps are seconds since the epoch stored as text. For example, 1700000000123 ms becomes
     * "1700000000", and modified starts equal to created.
     */
    public UserProfile() {
        created = String.valueOf(System.currentTimeMillis() / 1000);
        modified = created;
        type = "User";
        version = "1";
    }

    /**
     * The user is stored in every case, but fields are copied only for a non-null, non-anonymous
     * user. The display name fills both name and nickname, and a missing photo URL becomes "".
     */
    public void setFirebaseUser(FirebaseUser user) {
        mFirebaseUser = user;
        if (mFirebaseUser != null && !mFirebaseUser.isAnonymous()) {
            this.name = mFirebaseUser.getDisplayName();
            this.nickname = mFirebaseUser.getDisplayName();
            this.user_email = mFirebaseUser.getEmail();
            this.firebase_user_uid = mFirebaseUser.getUid();
            this.avatarPhoto_url = mFirebaseUser.getPhotoUrl() != null ? mFirebaseUser.getPhotoUrl().toString() : "";
        }
    }

    /**
     * A profile with no Firebase user set counts as not anonymous.
     */
    public boolean isAnonymous() {
        return mFirebaseUser == null ? false : mFirebaseUser.isAnonymous();
    }
}
