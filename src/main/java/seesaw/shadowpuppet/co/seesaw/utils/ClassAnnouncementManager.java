/*
 * Persists the announcement type chosen in CreateAnnouncementActivity as its integer index in
 * private SharedPreferences, so the choice outlives the screen until it is cleared. A missing
 * value reads as NO_SELECTION. Every write uses commit, which saves synchronously before
 * returning.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;

public class ClassAnnouncementManager {

    private static final String ANNOUNCEMENT_PREFS = "ANNOUNCEMENT_PREFS";
    private static final String KEY_ANNOUNCEMENT_DATA = "ANNOUNCEMENT_DATA";


    private SharedPreferences prefs;

    public ClassAnnouncementManager(Context c) {
        prefs = c.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Converts the stored index back through getAnnouncementDataByIndex. NO_SELECTION's index is
     * the default when nothing was saved.
     */
    private CreateAnnouncementActivity.AnnouncementData getAnnouncementType() {
        int index = prefs.getInt(KEY_ANNOUNCEMENT_DATA, CreateAnnouncementActivity.AnnouncementData.NO_SELECTION.getIndex());
        return CreateAnnouncementActivity.AnnouncementData.getAnnouncementDataByIndex(index);
    }

    /**
     * Writes NO_SELECTION's index rather than removing the key; both read back as NO_SELECTION.
     */
    public void clearAnnouncementType() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY_ANNOUNCEMENT_DATA, CreateAnnouncementActivity.AnnouncementData.NO_SELECTION.getIndex());
        prefsEditor.commit();
    }

    public boolean hasSelectedAnnouncement() {
        return getAnnouncementType() != CreateAnnouncementActivity.AnnouncementData.NO_SELECTION;
    }

    public boolean isFamilyOnlyAnnouncement() {
        return getAnnouncementType() == CreateAnnouncementActivity.AnnouncementData.FAMILY_ANNOUNCEMENT;
    }

    public void setAnnouncementType(CreateAnnouncementActivity.AnnouncementData data) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY_ANNOUNCEMENT_DATA, data.getIndex());
        prefsEditor.commit();
    }
}
