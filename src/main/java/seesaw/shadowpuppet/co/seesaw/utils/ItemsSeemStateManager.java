/*
 * Collects the ids of items a parent session has seen and reports them to the server in batches.
 * markItemAsRead adds ids to a shared set. A daemon Timer task created by start runs uploadIds
 * every six seconds; it takes a snapshot of the set, clears it, sends the batch, and puts the ids
 * back if the request fails. stop cancels the task and the timer, then creates a new timer so
 * start can be called again.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/*
Singleton class to update the server with items that are visible on the user's screen. This will then
 tell the server which items the user has viewed.
 */
public class ItemsSeemStateManager {

    private static ItemsSeemStateManager ourInstance = new ItemsSeemStateManager();
    /**
     * A set, so repeated marks of one item send its id once; the set is also the lock, because the
     * timer thread and callers both use it.
     */
    private final Set<String> mPendingItemIds = new HashSet<>();
    private TimerTask mTimerTask;
    /**
     * A daemon timer does not keep the process alive.
     */
    private Timer mTimer = new Timer(true);

    private ItemsSeemStateManager() {
    }

    public static ItemsSeemStateManager getInstance() {
        return ourInstance;
    }

    /**
     * The session type is checked again at upload time; ids stay queued while the session is not a
     * parent session.
     */
    private void uploadIds() {
        if (!Session.getInstance().isParentSession()) {
            return;
        }
        final List<String> finalIds;
        synchronized (mPendingItemIds) {
            if (mPendingItemIds.isEmpty()) {
                return;
            }
            // The snapshot and clear happen under the lock, so ids marked while the request is in
            // flight go into the next batch.
            finalIds = Lists.newArrayList(mPendingItemIds);
            mPendingItemIds.clear();
        }
        NetworkAdaptor.updateSeemStates(finalIds, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                synchronized (mPendingItemIds) {
                    // Failed ids rejoin the set, and any that were marked again in the meantime
                    // merge with them.
                    mPendingItemIds.addAll(finalIds);
                }
            }
        });
    }

    public void markItemAsRead(Item item) {
        if (!Session.getInstance().isParentSession()) {
            return;
        }
        synchronized (mPendingItemIds) {
            mPendingItemIds.add(item.itemId);
        }
    }

    /**
     * Cancelling the previous task first means repeated start calls leave only one periodic upload
     * running.
     */
    public void start() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                uploadIds();
            }
        };
        // The first upload happens after 6 s and then every 6 s.
        mTimer.schedule(mTimerTask, 6 * 1000, 6 * 1000);
    }

    /**
     * Ids still pending remain in the set. The new Timer is needed because a cancelled Timer
     * cannot schedule tasks.
     */
    public void stop() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer.cancel();
        mTimer = new Timer(true);
    }
}
