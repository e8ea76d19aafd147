/*
 * Reports reading and social achievements to Google Play Games and keeps a local backlog of
 * anything the server did not accept. Each unlock or increment is sent through the GoogleApiClient
 * only while it is connected. The result arrives later in a callback, which records failures in
 * the shared AchievementStorage and saves it. A failed unlock sets a pending flag, and a failed
 * faithful-reader or people-person increment adds its amount to a per-tier count.
 * pushCachedAchievements later replays those flags and counts through the same public methods, so
 * the backlog drains only while the client is connected.
 */
package mobi.zalmelin.iwpbn.sdk.achievement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;

import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwpbn.sdk.R2;

public class AchievementManager {
    public static final String TAG = AchievementManager.class.getSimpleName() ;
    /**
     * Same file name that AchievementStorage uses, so the people-person total is stored beside the
     * cached backlog; its key differs from all of the storage keys, so neither side overwrites the
     * other.
     */
    final String prefsName = "shared_pref_achievement";
    Context context;
    /**
     * May be null; every send path checks isClientConnected first, and that check treats null as
     * not connected.
     */
    GoogleApiClient apiClient;
    final String keyPeoplePersonCount = "people_person_count";
    /**
     * Loaded from preferences when the manager is built and then changed by the result callbacks
     * and by pushCachedAchievements; each change is persisted through storage.save.
     */
    AchievementStorage storage ;

    /**
     * The storage is built here from the given context, so flags and counts saved in earlier runs
     * are in memory before any call; the client is only kept, and nothing here connects it.
     */
    public AchievementManager ( Context context, GoogleApiClient apiClient ) {
        this.context = context ;
        storage = new AchievementStorage(this.context);
        this.apiClient = apiClient ;
    }
    private boolean isClientConnected () {
        return apiClient != null && apiClient.isConnected() ;
    }

    /**
     * Sends one unlock using the achievement id held in string resources and returns before the
     * result is known; the callback later sets or clears the pending flag. Types other than the
     * two unlock values match no case and lead straight to the save.
     */
    public void unlockAchievement (AchievementStorage.AchievementType type) {
        if (isClientConnected()) {
            switch (type) {
                case UNLOCK_FACEBOOK:
                    Games.Achievements.unlockImmediate(
                            apiClient,
                            context.getString(R2.string.Connect_to_Facebook)
                    ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                            // 0 clears the pending flag; any other value sets it so
                            // pushCachedAchievements retries the unlock. The change is saved at
                            // once.
                            if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                                storage.unlockFacebook = false;
                                LogUtils.logInfo(TAG, "Unlcok achievement [ Connect_to_Facebook ]");
                            } else {
                                storage.unlockFacebook = true;
                                LogUtils.logError(TAG, updateAchievementResult.getStatus().getStatusMessage() );
                            }
                            storage.save(context);
                        }
                    });
                    break;
                case UNLOCK_GOOGLE_PLAY:
                    Games.Achievements.unlockImmediate(
                            apiClient,
                            context.getString(R2.string.Connect_to_Google_Play)
                    ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                            // Mirrors the Facebook callback, but reads and writes unlockGooglePlay
                            // instead.
                            if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                                storage.unlockGooglePlay = false;
                                LogUtils.logInfo(TAG, "Unlcok achievement [ Connect_to_GooglePlay ]");

                            } else {
                                storage.unlockGooglePlay = true;
                                LogUtils.logError(TAG, updateAchievementResult.getStatus().getStatusMessage());
                            }
                            storage.save(context);
                        }
                    });
                    break;
            }
        } else {
            // No flag is set on this path, so an unlock tried while disconnected is not queued for
            // pushCachedAchievements.
            LogUtils.logError(TAG, "mGoogleApiClient is not connected yet.");
        }
        // Saves whatever the flags hold at this point; the callbacks save their own changes when
        // the result arrives.
        storage.save(context);
    }

    /**
     * Routes an increment to the sender for its type, and level picks which tiers receive amount.
     * Example: INCREMENT_PEOPLE with amount 2 and level ALL issues three calls that each add 2.
     * Types with no case send nothing and reach the save directly.
     */
    public void incrementAchievement (AchievementStorage.AchievementType type, int amount, AchievementLevel level) {
        if (isClientConnected()) {
            switch (type) {
                case INCREMENT_FAITHFUL_READER:
                    incrementFaithfulReader(amount, level);
                    break;
                case INCREMENT_PEOPLE:
                    incrementPeoplePerson(amount, level);
                    break;
            }
        } else {
            // The amount is not added to any cached count on this path; only failures reported by
            // a callback are queued.
            LogUtils.logError(TAG, "mGoogleApiClient is not connected yet.");
        }
        // Persists storage as it stands now, including counts that pushCachedAchievements has just
        // zeroed, before any callback has run.
        storage.save(context);
    }

    /**
     * ALL sends to every tier, while ONE, TWO and THREE each pick a single tier, which maps to
     * index 0, 1 or 2 of the count arrays in AchievementStorage.
     */
    public enum AchievementLevel {ALL, ONE, TWO, THREE}
    /**
     * Fires up to three independent increment calls, one per tier chosen by level. Each callback
     * updates only its own faithfulCounts slot, so results may arrive in any order. A null level
     * throws at the log line before anything is sent. amount and level are final because the
     * anonymous callbacks capture them.
     */
    private void incrementFaithfulReader(final int amount, final AchievementLevel level) {
        LogUtils.logDebug(TAG, "increase faithful reader achievement. Level : "+ level.toString());
        if (isClientConnected()) {
            if ( level == AchievementLevel.ALL || level == AchievementLevel.ONE ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.Faithful_Reader_I),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // Result handling per tier: 0, 3003 and 5 leave the cached count as is,
                        // any other value adds amount to it for a later push. Example: cached 0,
                        // amount 4, a failure leaves 4. The count is saved either way.
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_I unlocked !!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_I incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_I update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_I increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            storage.faithfulCounts[0] += amount ;
                        }
                        storage.save(context);
                    }
                });
            }

            // A separate if rather than else-if, so with ALL every tier block runs.
            if ( level == AchievementLevel.ALL || level == AchievementLevel.TWO ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.Faithful_Reader_II),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_II unlocked!!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_II incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_II update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_II increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            // Tier II failures build up in index 1, apart from the other tiers, so
                            // a retry sends each tier only what it lost.
                            storage.faithfulCounts[1] += amount ;
                        }
                        storage.save(context);
                    }
                });
            }

            if ( level == AchievementLevel.ALL || level == AchievementLevel.THREE ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.Faithful_Reader_III),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_III unlocked!!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement Faithful_Reader_III incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_III update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement Faithful_Reader_III increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            storage.faithfulCounts[2] += amount ;
                        }
                        storage.save(context);
                    }
                });
            }
        } else {
            LogUtils.logDebug(TAG, "mGoogleApiClient is not connected yet.");
        }
    }

    /**
     * Uses the same tier dispatch as incrementFaithfulReader, but with the people-person ids and
     * peopleCounts, so failures here never touch the faithful-reader backlog.
     */
    private void incrementPeoplePerson(final int amount, final AchievementLevel level) {
        LogUtils.logDebug(TAG, "increase people person achievement. Level : "+ level.toString());
        if (isClientConnected()) {
            if ( level == AchievementLevel.ALL || level == AchievementLevel.ONE ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.People_Person_I),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_I unlocked !!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_I incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement People_Person_I update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement People_Person_I increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            // Example: peopleCounts[0] holds 3 and a failed call carried 2, so the
                            // slot becomes 5 and the next push sends 5 in one call.
                            storage.peopleCounts[0] += amount;
                        }
                        storage.save(context);
                    }
                });
            }

            if ( level == AchievementLevel.ALL || level == AchievementLevel.TWO ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.People_Person_II),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_II unlocked!!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_II incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement People_Person_II update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement People_Person_II increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            storage.peopleCounts[1] += amount;
                        }
                        storage.save(context);
                    }
                });
            }

            if ( level == AchievementLevel.ALL || level == AchievementLevel.THREE ) {
                Games.Achievements.incrementImmediate(
                        apiClient,
                        context.getString(R2.string.People_Person_III),
                        amount
                ).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == 3003) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_III unlocked!!!");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 0) {
                            LogUtils.logDebug(TAG, "Achievement People_Person_III incremented successfully");
                        } else if (updateAchievementResult.getStatus().getStatusCode() == 5) {
                            LogUtils.logWarning(TAG, "Achievement People_Person_III update was stored locally and will be posted to the server the next time the device is online and is able to perform a sync.");
                        } else {
                            LogUtils.logWarning(TAG, "Achievement People_Person_III increments failed. Result Code : " + updateAchievementResult.getStatus().getStatusCode());
                            storage.peopleCounts[2] += amount ;
                        }
                        storage.save(context);
                    }
                });
            }
        } else {
            LogUtils.logDebug(TAG, "mGoogleApiClient is not connected yet.");
        }
    }

    /**
     * Overwrites the stored total rather than adding to it, and commit writes synchronously on the
     * calling thread; storage.save never writes this key.
     */
    public void savePeoplePersonCount (int totalCount) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyPeoplePersonCount, totalCount);
        editor.commit();
    }

    /**
     * Returns 0 when no total has been saved yet.
     */
    public int getPeoplePersonCount () {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(keyPeoplePersonCount, 0);
    }

    /**
     * Returns early when the client is disconnected or when hasNoProgress reports nothing queued.
     * The unlock flags are left set here and cleared only by a successful callback, so an unlock
     * that fails again stays queued.
     */
    public void pushCachedAchievements () {
        if ( !isClientConnected() ) {
            LogUtils.logError(TAG, "googleClientApi is not connected yet.");
            return ;
        }
        if ( storage.hasNoProgress() ) {
            LogUtils.logDebug(TAG, "There is no achievement cached.");
            return ;
        }
        LogUtils.logDebug(TAG, "Found some cached achievements. Push them.");
        if ( storage.unlockGooglePlay ) {
            unlockAchievement(AchievementStorage.AchievementType.UNLOCK_GOOGLE_PLAY);
        }
        if ( storage.unlockFacebook ) {
            unlockAchievement(AchievementStorage.AchievementType.UNLOCK_FACEBOOK) ;
        }
        // i selects the tier: 0 to ONE, 1 to TWO, 2 to THREE, matching the array index. Each tier
        // is sent only its own cached count, and only when above zero. A count that is sent leaves
        // the cache, and a failed send adds it back.
        for (int i = 0; i < 3; i++) {
            AchievementLevel achievementLevel;

            if (i == 0) {
                achievementLevel = AchievementLevel.ONE;
            } else if (i == 1) {
                achievementLevel = AchievementLevel.TWO;
            } else {
                achievementLevel = AchievementLevel.THREE;
            }

            if (storage.fansCounts[i] > 0) {
                incrementAchievement(
                        AchievementStorage.AchievementType.INCREMENT_FANS,
                        storage.fansCounts[i],
                        achievementLevel
                );
            }

            if (storage.faithfulCounts[i] > 0) {
                // The count is copied and its slot zeroed before sending, so the failure branch in
                // the callback restores exactly this amount instead of doubling it. Example: the
                // slot holds 5, it is zeroed, the send of 5 fails, and the slot returns to 5.
                int faithfulCount = storage.faithfulCounts[i];
                storage.faithfulCounts[i] = 0;
                incrementAchievement(
                        AchievementStorage.AchievementType.INCREMENT_FAITHFUL_READER,
                        faithfulCount,
                        achievementLevel
                );
            }

            if (storage.peopleCounts[i] > 0) {
                int peopleCount = storage.peopleCounts[i];
                storage.peopleCounts[i] = 0;
                incrementAchievement(
                        AchievementStorage.AchievementType.INCREMENT_PEOPLE,
                        peopleCount,
                        achievementLevel
                );
            }
        }
        // Persists the zeroed counts at once; callbacks that arrive later save again with any
        // failed amounts added back.
        storage.save(context);
    }
}
