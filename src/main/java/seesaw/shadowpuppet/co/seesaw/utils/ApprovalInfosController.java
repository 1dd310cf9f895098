/*
 * Holds a list of approval infos and lets callers look up, copy, count and remove entries by
 * object id. The constructor keeps the given list itself rather than a copy, so removals made here
 * also change the caller's list.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;

public class ApprovalInfosController implements Serializable{
    private List<FeedObjectApprovalInfo> mApprovalInfos = null;

    public ApprovalInfosController(List<FeedObjectApprovalInfo> approvalInfos) {
        Preconditions.checkNotNull(approvalInfos);
        mApprovalInfos = approvalInfos;
    }

    /**
     * Returns the first info whose id equals objectId, or null when none matches.
     */
    public FeedObjectApprovalInfo getApprovalInfoWithObjectId(final String objectId) {
        return Iterators.find(
                mApprovalInfos.iterator(),
                new Predicate<FeedObjectApprovalInfo>() {
                    @Override
                    public boolean apply(FeedObjectApprovalInfo input) {
                        return input.id.equals(objectId);
                    }
                },
                null
        );
    }

    /**
     * Returns a new list, so changes to it leave the held list untouched.
     */
    public List<FeedObjectApprovalInfo> getApprovalInfos() {
        return Lists.newArrayList(mApprovalInfos);
    }

    /**
     * Removes every entry with a matching id through the list's iterator and returns true if at
     * least one was removed; the list must support removal.
     */
    public boolean removeObjectWithId(final String objectId) {
        return Iterators.removeIf(
                mApprovalInfos.iterator(),
                new Predicate<FeedObjectApprovalInfo>() {
                    @Override
                    public boolean apply(FeedObjectApprovalInfo input) {
                        return input.id.equals(objectId);
                    }
                });
    }

    public int size() {
        return mApprovalInfos.size();
    }

}
