/*
 * Holds a restorable snapshot of a canvas draft: its page data, page-limit info, composite image
 * URLs and scale mappings, upload map and PDF attachment, plus the draft's ids, mode and prompt.
 * The snapshot is turned into JSON with Gson and stored in the Session. The constructor copies
 * draft fields only for drafts that are not attachments, and it records an edit mode in the
 * Session for later logging. The nested Timer writes the most recently scheduled snapshot every 5
 * seconds and then forgets it. Static helpers choose where asset files go and decide whether a
 * stored save is recent enough to restore. Logger sends discard, recovery and missing-asset events
 * when the logging flag is on.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimerTask;

import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsWebView;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.S3FileUpload;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CanvasAutoSave implements Serializable {
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, which is seven days. isWithinTimeLimit compares the time
     * since the last save against this value.
     */
    public static long MAX_AGE_TO_RESTORE_MS = 1000*60*60*24*7L;

    /**
     * Keyed by id. These maps are changed only through the synchronized add/remove methods, so a
     * change never interleaves with Timer.saveData, which serializes while holding this object's
     * lock. The getters hand out the live maps, not copies.
     */
    private HashMap<String, HashMap<String, String>> mCompositeImageURLs = new HashMap<>();
    private HashMap<String, Object> mCompositeImageScaleMappings = new HashMap<>();
    private WebCreativeToolsWebView.WebDrawingPageLimitsInfo mPageLimitsInfo;

    public enum EditMode {
        NEW_POST, EDIT_POST, COPY_AND_EDIT, NEW_PROMPT_RESPONSE, TEMPLATE_PROMPT_RESPONSE, UNKNOWN
    }

    public enum DiscardReason {
        TOO_MANY_ATTEMPTS, USER_DISCARDED, OVER_TIME_LIMIT, NOT_SIGNED_IN, OTHER
    }

    /**
     * mPagesData arrives through setPagesData, while mPagesJsonFilePath is copied from the draft
     * in the constructor.
     */
    private String mPagesData, mPagesJsonFilePath;

    private HashMap<String, S3FileUpload> mFileUploadMap;

    private ItemAttachment mS3PdfAttachmentInfo;

    private String mItemId;
    private String mCurrentPageId;
    private String mPdfFileUrl;
    private String mClassId;

    private DraftItem.DraftItemMode mMode;
    private Prompt mInResponseToPrompt;

    /**
     * sourceItem must be non-null because the eligibility check calls isAttachment on it. For an
     * attachment draft, every copied field stays null and no Session flags are set.
     */
    public CanvasAutoSave(DraftItem sourceItem) {
        if (isEligibleForPersistentAutoSave(sourceItem)) {
            mItemId = sourceItem.itemId;
            mClassId = sourceItem.getClassId();
            mMode = sourceItem.mode;
            mInResponseToPrompt = sourceItem.inResponseToPrompt;
            mPdfFileUrl = sourceItem.pdfFileUrl;
            mPagesJsonFilePath = sourceItem.pagesJsonFilePath;

            Session.getInstance().setFlagsForPersistentAutoSave(getEditModeForLogging(sourceItem));
        }
    }

    /**
     * For example, a DUPLICATION draft whose prompt has a templateItem gives
     * TEMPLATE_PROMPT_RESPONSE, and without a prompt it gives COPY_AND_EDIT. A NEW draft with a
     * prompt gives NEW_PROMPT_RESPONSE. Any mode other than NEW, EDIT or DUPLICATION gives
     * UNKNOWN.
     */
    private EditMode getEditModeForLogging(DraftItem draft) {
        boolean inResponseToPrompt = draft.inResponseToPrompt != null;
        switch (draft.mode) {
            case NEW:
                return inResponseToPrompt ? EditMode.NEW_PROMPT_RESPONSE : EditMode.NEW_POST;
            case EDIT:
                return EditMode.EDIT_POST;
            case DUPLICATION:
                boolean isOverwriteResponse = inResponseToPrompt && draft.inResponseToPrompt.templateItem != null;
                return isOverwriteResponse ? EditMode.TEMPLATE_PROMPT_RESPONSE : EditMode.COPY_AND_EDIT;
            default:
                return EditMode.UNKNOWN;
        }
    }

    public synchronized void addCompositeImageUrl(String id, HashMap<String, String> object) {
        this.mCompositeImageURLs.put(id, object);
    }

    public synchronized void addToCompositeImageScaleMappings(String id, Object object) {
        this.mCompositeImageScaleMappings.put(id, object);
    }

    /**
     * With the persistent flag on, assets go in a subdirectory of the app files dir, which is
     * created with a single mkdir if it is missing. If that mkdir fails, the cache dir is used
     * instead. With the flag off, assets always go in the cache dir.
     */
    public static File getOutputDirectoryForAsset() {
        File dir;

        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("mobile-persistent-creative-tools-autosave")) {
            dir = getPersistentDirectoryForCreativeToolsAssets();
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    dir = Session.getInstance().getApplication().getCacheDir();
                }
            }
        } else {
            dir = Session.getInstance().getApplication().getCacheDir();
        }

        return dir;
    }

    static File getPersistentDirectoryForCreativeToolsAssets() {
        File cache = Session.getInstance().getApplication().getFilesDir();

        return new File(cache, "createToolsTemporaryAssets");
    }

    /**
     * The result is now minus the save time stored in the Session. For example, a save at 1,000 ms
     * read at 6,000 ms gives 5,000 ms.
     */
    public static long getTimeElapsedSinceLastAutoSave() {
        long lastSaveTime = Session.getInstance().getAutoSaveTime();
        long now = Calendar.getInstance().getTimeInMillis();

        return now - lastSaveTime;
    }

    public static boolean isEligibleForPersistentAutoSave(DraftItem draft) {
        return !draft.isAttachment();
    }

    /**
     * The comparison is strict, so a save exactly seven days old (604,800,000 ms) is already too
     * old to restore.
     */
    public static boolean isWithinTimeLimit() {
        long timeAgo = getTimeElapsedSinceLastAutoSave();

        return timeAgo < MAX_AGE_TO_RESTORE_MS;
    }

    public synchronized void removeCompositeImageUrl(String id) {
        this.mCompositeImageURLs.remove(id);
    }

    public synchronized void removeFromCompositeImageScaleMappings(String id) {
        this.mCompositeImageScaleMappings.remove(id);
    }

    public String getClassId() {
        return mClassId;
    }

    public HashMap<String, Object> getCompositeImageScaleMappings() {
        return this.mCompositeImageScaleMappings;
    }

    public HashMap<String, HashMap<String, String>> getCompositeImageURLs() {
        return this.mCompositeImageURLs;
    }

    public String getCurrentId() {
        return mCurrentPageId;
    }

    public HashMap<String, S3FileUpload> getFileUploadMap() {
        return mFileUploadMap;
    }

    public Prompt getInResponseToPrompt() {
        return mInResponseToPrompt;
    }

    public String getItemId() {
        return this.mItemId;
    }
    public DraftItem.DraftItemMode getMode() {
        return this.mMode;
    }

    public WebCreativeToolsWebView.WebDrawingPageLimitsInfo getPageLimitsInfo() {
        return this.mPageLimitsInfo;
    }

    public String getPagesData() {
        return this.mPagesData;
    }

    public String getPagesJsonFilePath() {
        return this.mPagesJsonFilePath;
    }

    public ItemAttachment getPdfAttachmentS3Info() {
        return mS3PdfAttachmentInfo;
    }

    public String getPdfFilePath() {
        return mPdfFileUrl;
    }

    public void setCurrentPageId(String id) {
        mCurrentPageId = id;
    }

    public void setFileUploadMap(HashMap<String, S3FileUpload> mFileUploadMap) {
        this.mFileUploadMap = mFileUploadMap;
    }

    public void setPageLimitsInfo(WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo) {
        this.mPageLimitsInfo = pageLimitsInfo;
    }

    public void setPagesData(String data) {
        mPagesData = data;
    }

    public void setS3PdfAttachment(ItemAttachment mCurrentPdfAttachment) {
        mS3PdfAttachmentInfo = mCurrentPdfAttachment;
    }

    /**
     * Each method here does nothing unless the autosave-logging flag is on.
     */
    public static class Logger {
        static public void logDiscard(DiscardReason reason) {
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("mobile-autosave-logging")) {
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("msSinceSave", getTimeElapsedSinceLastAutoSave());
                payload.put("editMode", Session.getInstance().getAutoSaveEditMode());
                // The enum name is lowercased, so TOO_MANY_ATTEMPTS is sent as
                // "too_many_attempts".
                payload.put("reason", reason.toString().toLowerCase());

                NetworkAdaptor.logDebugInfoWithPayload("client_autosave", "Android: Autosave discarded", payload);
            }
        }

        static public void logMissingAssetsIfNecessary(ArrayList<String> missing, ArrayList<String> unreadable) {
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("mobile-autosave-logging")) {
                // A report goes out only when something is missing. Unreadable entries alone, with
                // an empty missing list, are never sent.
                if (!missing.isEmpty()) {
                    HashMap<String, Object> payload = new HashMap<>();
                    payload.put("editMode", Session.getInstance().getAutoSaveEditMode());
                    payload.put("missingAssets", missing);
                    payload.put("unreadableAssets", unreadable);

                    NetworkAdaptor.logDebugInfoWithPayload("client_autosave", "Android: Autosave Missing Assets", payload);
                }
            }
        }

        static public void logRecovery() {
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("mobile-autosave-logging")) {
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("msSinceSave", getTimeElapsedSinceLastAutoSave());
                payload.put("editMode", Session.getInstance().getAutoSaveEditMode());

                NetworkAdaptor.logDebugInfoWithPayload("client_autosave", "Android: Autosave recovered", payload);
            }
        }
    }

    /**
     * Keeps at most one pending snapshot. If schedule is called with A and then B before a tick,
     * only B is written.
     */
    public static class Timer {
        java.util.Timer mTimer = new java.util.Timer();
        CanvasAutoSave mDataToSave;

        public Timer() {
            TimerTask task = new TimerTask() {
                @Override public void run() {
                    saveData();
                }
            };

            int timeToSave = 5000;
            // The task first runs right away (delay 0) and then every 5,000 ms on the
            // java.util.Timer background thread.
            mTimer.scheduleAtFixedRate(task, 0, timeToSave);
        }

        private synchronized void saveData() {
            if (mDataToSave != null) {
                Gson gson = new Gson();
                String dataJson;
                // Locking the snapshot matches the synchronized add/remove methods on
                // CanvasAutoSave, so the maps don't change in the middle of toJson.
                synchronized (mDataToSave) {
                    dataJson = gson.toJson(mDataToSave);
                }
                Session.getInstance().setAutoSaveData(dataJson);
                // Clearing the snapshot after the write means later ticks do nothing until
                // schedule is called again.
                mDataToSave = null;
            }
        }

        /**
         * Stops the timer and drops any pending snapshot without writing it. Call executePending
         * first to keep it.
         */
        public void cancel() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mDataToSave != null) mDataToSave = null;
        }

        /**
         * Writes any pending snapshot right away on the caller's thread instead of waiting for the
         * next tick.
         */
        public void executePending() {
            saveData();
        }

        public CanvasAutoSave getPendingAutoSaveData() {
            return mDataToSave;
        }

        public synchronized void schedule(CanvasAutoSave data) {
            mDataToSave = data;
        }
    }
}
