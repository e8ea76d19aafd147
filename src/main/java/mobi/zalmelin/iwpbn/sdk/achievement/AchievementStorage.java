package mobi.zalmelin.iwpbn.sdk.achievement;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.zalmelin.common_module.utils.LogUtils;

public class AchievementStorage {
    public final String tag = AchievementStorage.class.getSimpleName() ;
    final String prefsName = "shared_pref_achievement";
    final String keyUnlockGooglePlay = "unlock_google_play";
    final String keyUnlockFacebook = "unlock_facebook";
    final String keyFansI = "increment_fans_i";
    final String keyFansII = "increment_fans_ii";
    final String keyFansIII = "increment_fans_iii";
    final String keyFaithfulI = "increment_faithful_i";
    final String keyFaithfulII = "increment_faithful_ii";
    final String keyFaithfulIII = "increment_faithful_iii";
    final String keyPeopleI = "increment_people_i";
    final String keyPeopleII = "increment_people_ii";
    final String keyPeopleIII = "increment_people_iii";

    /**
     * Set while an unlock is pending; it reads as false when no value has been saved.
     */
    boolean unlockGooglePlay = false;
    boolean unlockFacebook = false;
    /**
     * Each array has exactly three slots, and load and save touch only indices 0 to 2.
     */
    int [] fansCounts = new int[]{0, 0, 0};
    int [] faithfulCounts = new int[]{0, 0, 0};
    int [] peopleCounts = new int[]{0, 0, 0};

    /**
     * The unlock values select the branches of AchievementManager.unlockAchievement, and the
     * increment values select those of incrementAchievement.
     */
    public enum AchievementType { UNLOCK_GOOGLE_PLAY, UNLOCK_FACEBOOK,
        INCREMENT_FANS, INCREMENT_FAITHFUL_READER, INCREMENT_PEOPLE }

    public AchievementStorage(Context context) {
        load(context);
    }

    /**
     * True only when both flags are false and all nine counts are zero; any nonzero count, even a
     * negative one, counts as progress.
     */
    public boolean hasNoProgress () {
        return !unlockFacebook && !unlockGooglePlay && fansCounts[0] == 0 && fansCounts[1] == 0 && fansCounts[2] == 0
                && faithfulCounts[0] == 0 && faithfulCounts[1] == 0 && faithfulCounts[2] == 0
                && peopleCounts[0] == 0 && peopleCounts[1] == 0 && peopleCounts[2] == 0;

    }

    /**
     * Writes every field, not just the changed ones, so the file reflects the full in-memory
     * state; commit blocks until the write finishes.
     */
    public void save (Context context){
        LogUtils.logDebug(tag, "Save achievement locally.");
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyUnlockGooglePlay, unlockGooglePlay);
        editor.putBoolean(keyUnlockFacebook, unlockFacebook);
        editor.putInt(keyFansI, fansCounts[0]); editor.putInt(keyFansII, fansCounts[1]);
        editor.putInt(keyFansIII, fansCounts[2]);
        editor.putInt(keyFaithfulI, faithfulCounts[0]); editor.putInt(keyFaithfulII, faithfulCounts[1]);
        editor.putInt(keyFaithfulIII, faithfulCounts[2]);
        editor.putInt(keyPeopleI, peopleCounts[0]); editor.putInt(keyPeopleII, peopleCounts[1]);
        editor.putInt(keyPeopleIII, peopleCounts[2]);
        editor.commit();
    }

    /**
     * Missing keys fall back to false and 0, so a first run starts with an empty backlog; the
     * arrays are filled in place rather than replaced.
     */
    public void load (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        unlockGooglePlay = prefs.getBoolean(keyUnlockGooglePlay, false);
        unlockFacebook = prefs.getBoolean(keyUnlockFacebook, false);
        fansCounts[0] = prefs.getInt(keyFansI, 0); fansCounts[1] = prefs.getInt(keyFansII, 0);
        fansCounts[2] = prefs.getInt(keyFansIII, 0);
        faithfulCounts[0] = prefs.getInt(keyFaithfulI, 0); faithfulCounts[1] = prefs.getInt(keyFaithfulII, 0);
        faithfulCounts[2] = prefs.getInt(keyFaithfulIII, 0);
        peopleCounts[0] = prefs.getInt(keyPeopleI, 0); peopleCounts[1] = prefs.getInt(keyPeopleII, 0);
        peopleCounts[2] = prefs.getInt(keyPeopleIII, 0);
    }
}
