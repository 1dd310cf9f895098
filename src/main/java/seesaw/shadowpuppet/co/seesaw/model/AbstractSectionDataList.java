/*
 * A serializable, paged loader for sectioned API results: subclasses supply fetchObjects, and
 * loadMore drives each request. Every response is merged into parallel lists of section names and
 * section objects that share indices. Each load reports only the rows it adds to the loading
 * callbacks, while getAllRows rebuilds the whole list with headers and a trailing error or loading
 * row. Loading callbacks must be set before loadMore, and only one request runs at a time.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class AbstractSectionDataList<T extends APIObject, S extends SectionDataResponse<T>>
    implements Serializable {

    public interface SectionDataListLoadingCallbackFunctions<T> {

        void didLoadWithNewRows
            (boolean isReloadAfterClear,
             final List<SectionListRowData<T>> newRows,
             NetworkAdaptor.Error error);

        void didResetData();

        void willLoad();
    }

    public interface SectionDataResponseCallback<T extends SectionDataResponse> {

        void didReceiveResponse(final T data);
    }

    /**
     * Transient fields are not serialized, so a restored list has no callbacks and is not loading;
     * setLoadingCallbacks must be called again before loadMore.
     */
    private transient boolean mIsLoading = false;
    private transient NetworkAdaptor.APICallback<S> mApiCallback = null;
    private transient SectionDataListLoadingCallbackFunctions<T> mLoadingCallbacks = null;
    private transient SectionDataResponseCallback<S> mResponseCallback = null;

    // Raw data
    private String mNextId = null;

    /**
     * Parallel to mSections: index i names section i, and an empty name means that section gets no
     * header row.
     */
    private List<String> mSectionNames = Lists.newArrayList();
    private List<List<T>> mSections = Lists.newArrayList();

    /**
     * Set by processError and cleared at the start of each loadMore; while either one is set,
     * hasMore is false.
     */
    private String mErrorTitle = null;
    private String mErrorMessage = null;

    protected abstract void fetchObjects(final String nextId, NetworkAdaptor.APICallback<S> callback);

    public void cancelLoading() {
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        // Clearing the flag lets the next loadMore start a new request.
        mIsLoading = false;
    }

    public List<SectionListRowData<T>> getAllRows() {
        List<SectionListRowData<T>> rows = Lists.newArrayList();

        for (int sectionIndex = 0; sectionIndex < mSections.size(); sectionIndex++) {
            String sectionName = mSectionNames.get(sectionIndex);

            if (sectionName.length() > 0) {
                rows.add
                    (new SectionListRowData<T>(SectionListRowData.Type.SECTION,
                        sectionName,
                        null));
            }

            // Lists.transform returns a lazy view, and addAll copies its elements into rows.
            rows.addAll(Lists.transform(mSections.get(sectionIndex),
                new Function<T, SectionListRowData<T>>() {
                    @Override
                    public SectionListRowData<T> apply(T t) {
                        return new SectionListRowData<T>(t);
                    }
                }));
        }

        // A stored error takes the place of the loading row, so the list ends with at most one of
        // the two.
        if (hasError()) {
            rows
                .add(new SectionListRowData<T>(SectionListRowData.Type.ERROR,
                    mErrorTitle,
                    mErrorMessage));
        } else if (hasMore()) {
            rows.add(new SectionListRowData<T>(SectionListRowData.Type.LOADING));

        }

        return rows;
    }

    public boolean hasError() {
        return mErrorTitle != null || mErrorMessage != null;
    }

    public boolean hasMore() {
        return mNextId != null && !hasError();
    }

    /**
     * Counts sections, not objects, so a section that arrived with no objects still makes the list
     * non-empty.
     */
    public boolean isEmpty() {
        return mSectionNames.isEmpty();
    }

    private List<SectionListRowData<T>> processError(NetworkAdaptor.Error error) {
        mErrorTitle = error.getErrorTitle();
        mErrorMessage = error.getErrorMessage();

        return Lists.newArrayList(new SectionListRowData<T>
            (SectionListRowData.Type.ERROR,
                mErrorTitle,
                mErrorMessage));
    }

    private List<SectionListRowData<T>> processResponse(S response) {
        final List<SectionListRowData<T>> rows = Lists.newArrayList();

        List<SectionDataResponse.SectionDataSession<T>> sessions = response.sections;

        if (sessions != null) {
            for (SectionDataResponse.SectionDataSession<T> session : sessions) {
                // Sections merge by name. For example, with section A already held, a response
                // with A (2 objects) and B (1 object) appends both objects to the existing A
                // without a new header, then adds B with its header. That gives the rows item,
                // item, header B, item, plus a loading row if a next token came back.
                final int sectionNamesIndex = mSectionNames.indexOf(session.getName());
                List<T> sections;

                if (sectionNamesIndex < 0) {
                    String sessionName = session.getName();
                    mSectionNames.add(sessionName);

                    sections = Lists.newArrayList();
                    mSections.add(sections);

                    if (sessionName.length() > 0) {
                        rows.add(new SectionListRowData<>
                            (SectionListRowData.Type.SECTION,
                                session.getName(),
                                null));
                    }
                } else {
                    sections = mSections.get(sectionNamesIndex);
                }

                if (session.objects != null) {
                    sections.addAll(session.objects);

                    rows.addAll(Lists.transform(session.objects,
                        new Function<T, SectionListRowData<T>>() {
                            @Override
                            public SectionListRowData<T> apply(T t) {
                                return new SectionListRowData<>(t);
                            }
                        }));
                }
            }
        }

        // Overwritten on every response, so a null token ends paging even if earlier pages had
        // one.
        mNextId = response.nextToken;

        if (mNextId != null && !hasError()) {
            rows.add(new SectionListRowData<T>(SectionListRowData.Type.LOADING));
        }

        return rows;
    }

    private void resetData() {
        // Throws NullPointerException if no loading callbacks are set.
        Preconditions.checkNotNull(mLoadingCallbacks);

        mSectionNames.clear();
        mSections.clear();

        mNextId = null;

        mLoadingCallbacks.didResetData();
    }

    public void loadMore(final boolean reset) {
        Preconditions.checkNotNull(mLoadingCallbacks);
        // Calls made while a request is in flight are dropped, not queued.
        if (mIsLoading) {
            return;
        }
        mLoadingCallbacks.willLoad();
        mIsLoading = true;

        // Clearing the error first lets a retry after a failure proceed, and keeps hasError false
        // while the new response is processed.
        mErrorTitle = null;
        mErrorMessage = null;
        mApiCallback = new NetworkAdaptor.APICallback<S>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // A reset clears old data only once the request returns, so the previous rows stay
                // until then; a failed reset leaves only the error row.
                if (reset) {
                    resetData();
                }
                final List<SectionListRowData<T>> rows = processError(error);
                mIsLoading = false;

                mLoadingCallbacks.didLoadWithNewRows(reset, rows, error);
            }

            @Override
            public void success(S response) {
                if (reset) {
                    resetData();
                }
                final List<SectionListRowData<T>> rows = processResponse(response);
                mIsLoading = false;

                mLoadingCallbacks.didLoadWithNewRows(reset, rows, null);

                if (mResponseCallback != null) {
                    mResponseCallback.didReceiveResponse(response);
                }
            }
        };

        // A reset requests the first page with a null token; otherwise the stored token continues
        // from the last page.
        fetchObjects((reset) ? null : mNextId, mApiCallback);
    }

    public void setLoadingCallbacks(SectionDataListLoadingCallbackFunctions<T> callbacks) {
        mLoadingCallbacks = callbacks;
    }

    public void setSectionDataResponseCallback(SectionDataResponseCallback<S> callback) {
        mResponseCallback = callback;
    }
}
