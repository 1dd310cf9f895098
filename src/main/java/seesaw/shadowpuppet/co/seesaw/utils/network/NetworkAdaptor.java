/*
 * Turns each app-level request into a call on a Retrofit NetworkService proxy, with a wrapped
 * callback that unwraps the APIResponse envelope. One lazily built instance holds the context, the
 * two base URLs, a shared Gson and two proxies; both proxies share one OkClient and one request
 * interceptor, and each proxy reads its URL through an Endpoint on every request. A public method
 * reshapes its arguments (lists joined by StringUtils, enums lower-cased, booleans turned into
 * "1"/"0", nulls for unused options) and passes them with wrap(callback) to service(). Replies go
 * through wrap, and failures through deliverFailure, which can end the session on an auth error.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.content.Context;

import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AppThemeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ArchivedClassesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogTagsFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.BookmarkPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CheckBlogSubdomainIsAvailableResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ChildItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassJoinCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassShortCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateStudentResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateTagResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateTeacherResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicateItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicatedUserPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EditItemTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EditPeopleTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportItemToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportPromptToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRProtectionsInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemAndCommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinedClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LabelStylesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ListConnectedBlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.MarkNotificationSeenResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentsInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingApprovalResultResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingParentApprovalsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PersonFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PrivateNoteResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptSubmissionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SeesawPlusSkuResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ShortcutQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ShouldRefreshFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.UpdateIconPictureResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.UpdateProfilePictureResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.VersionCheckResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.StudentInboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessagesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.CreateAnnouncementResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.SendConversationMessageResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClassesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.FamilyInfoChildrenResponse;
import seesaw.shadowpuppet.co.seesaw.model.AudioDraftObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.SingleCommentTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * Static entry points for every API call. Each call goes through NetworkService and hands the
 * unwrapped response, or the error, to its APICallback on the main thread. A null callback is
 * allowed anywhere; the request is still sent and its result dropped.
 */
public class NetworkAdaptor {

    /**
     * Set once by getInstance under the class lock. It holds the single adaptor whose context,
     * endpoints and proxies every static call uses.
     */
    private static NetworkAdaptor ourInstance;

    /**
     * The context given at construction by Session.getApplication(). Error uses it to look up the
     * localized titles and messages for network and generic failures.
     */
    private Context mContext;
    /**
     * Base URL of mService. It starts as R.string.api_endpoint and is read by the "api" Endpoint
     * each time a request is built, so setApiEndpoint and setEndpoints affect later calls.
     */
    private String mApiEndpoint;
    /**
     * Base URL of mUploadService. It starts equal to mApiEndpoint and stays that way until
     * setUploadEndpoint or setEndpoints changes it.
     */
    private String mUploadEndpoint;
    /**
     * One Gson instance is shared by both GsonConverters and by bulkApproveFeedObjects. Request
     * JSON built here and responses parsed by Retrofit therefore use the same settings.
     */
    private Gson mGson = new Gson();
    /**
     * Proxy used by every call that goes through service(), which is all of them except the zip
     * upload.
     */
    private NetworkService mService;
    /**
     * Built over the same NetworkService interface with the same client, interceptor and
     * converter, but with its own endpoint. Only uploadItemZipFile uses it.
     */
    private NetworkService mUploadService;

    /**
     * Base class of every API callback. Once cancelled, neither success nor failure is called.
     */
    public static abstract class APICallback<T> {
        /**
         * Checked by wrap and deliverFailure just before delivery. A cancelled callback does not
         * stop the HTTP request, and an auth error still logs the session out.
         */
        private boolean mIsCancelled = false;

        /**
         * Receives apiResponse.response, the inner payload of the envelope, and only when the
         * envelope's error is null and the callback has not been cancelled.
         */
        public abstract void success(T response);

        /**
         * Receives server error_dict errors and transport failures alike. Use isAPIError and
         * isNetworkError to tell which kind arrived before reading the fields.
         */
        public abstract void failure(Error error);

        /**
         * Only silences delivery. The request already sent runs to completion, and deliverFailure
         * still performs the auth-error logout for it.
         */
        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }
    }

    /**
     * Either an error sent by the server in error_dict (apiError is set) or a failed request
     * (apiError is null, except for an HTTP error whose body still carries an error_dict).
     */
    public static class Error {
        /**
         * Set by the first constructor, or by the second when an HTTP error body parses as an
         * APIResponse with a non-null error. It stays null for network, conversion and unexpected
         * failures.
         */
        public APIError apiError;
        /**
         * Null for errors built from a successful reply's error_dict. getErrorMessage reads it
         * only when apiError is null, and wrap builds those errors only from a non-null error.
         */
        private RetrofitError mRetrofitError;

        /**
         * Used by wrap when a reply that Retrofit counted as a success still carries error_dict in
         * its envelope.
         */
        private Error(APIError apiError) {
            this.apiError = apiError;
        }

        /**
         * Built for every Retrofit failure. An HTTP status error also gets its body read, so a
         * non-2xx reply that carries error_dict still reports the server's own title and message.
         */
        private Error(RetrofitError retrofitError) {
            mRetrofitError = retrofitError;
            // Only the HTTP kind has a response body. NETWORK, CONVERSION and UNEXPECTED failures
            // leave apiError null and fall back to the generic strings.
            if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                try {
                    // getBodyAs runs the adapter's GsonConverter on the error body. A body that is
                    // not JSON of the APIResponse shape throws a RuntimeException, which the catch
                    // below absorbs.
                    APIResponse body = (APIResponse) retrofitError.getBodyAs(APIResponse.class);
                    // An empty error body converts to null. The error then stays a plain HTTP
                    // error rather than an API error.
                    if (body != null) {
                        // body.error can itself be null when the body parsed but carried no
                        // error_dict. In that case isAPIError stays false.
                        apiError = body.error;
                    }
                } catch (RuntimeException e) {
                    // The body was not an API response, so this stays a plain HTTP error.
                }
            }
        }

        /**
         * Decides the first branch of both getters and the logout test in deliverFailure. An HTTP
         * failure whose body yielded error_dict counts as an API error here too.
         */
        public boolean isAPIError() {
            return apiError != null;
        }

        /**
         * True only for Retrofit's NETWORK kind, an I/O failure before any response. An HTTP
         * status error such as a 500 is not a network error, and neither is an error built from
         * error_dict.
         */
        public boolean isNetworkError() {
            return mRetrofitError != null && mRetrofitError.getKind() == RetrofitError.Kind.NETWORK;
        }

        /**
         * Checks run in a fixed order: the server's title first, then the connection title, then
         * the generic title. For example, a 500 reply without error_dict ends on R.string.error.
         */
        public String getErrorTitle() {
            if (isAPIError()) {
                return apiError.errorTitle;
            } else if (isNetworkError()) {
                // getInstance always returns the existing adaptor here, because Error's
                // constructors are private and are only called from this class's callbacks after
                // getInstance has run.
                return getInstance().mContext.getString(R.string.check_internet_connection_title);
            }
            return getInstance().mContext.getString(R.string.error);
        }

        /**
         * Uses the same branch order as getErrorTitle. The last branch returns RetrofitError's own
         * message, for example for an HTTP or conversion failure that carried no error_dict.
         */
        public String getErrorMessage() {
            if (isAPIError()) {
                return apiError.errorMessage;
            } else if (isNetworkError()) {
                return getInstance().mContext.getString(R.string.network_error_message);
            }
            return mRetrofitError.getMessage();
        }

        /**
         * Resolves both strings now. The summary can then be kept or shown later without holding
         * the Error or its RetrofitError.
         */
        public ErrorSummary toSummary() {
            return new ErrorSummary(getErrorTitle(), getErrorMessage());
        }
    }

    /**
     * Title and description pair with no setters. Only Error.toSummary can create one, because the
     * constructor is private.
     */
    public static class ErrorSummary {
        private String mTitle;
        private String mDescription;

        private ErrorSummary(String title, String description) {
            mTitle = title;
            mDescription = description;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Created on first use, with the endpoints taken from R.string.api_endpoint.
     */
    public static synchronized NetworkAdaptor getInstance() {
        // The test and the assignment run under the class lock, so two threads calling at once
        // cannot each build an adaptor with its own client and proxies.
        if (ourInstance == null) {
            // Requires Session to already hold its application. The constructor calls getString on
            // that context straight away.
            ourInstance = new NetworkAdaptor(Session.getInstance().getApplication());
        }
        return ourInstance;
    }

    /**
     * Builds the shared OkClient and RequestInterceptor first, then two RestAdapters that differ
     * only in their Endpoint. No network traffic happens until the first call.
     */
    private NetworkAdaptor(Context context) {
        mContext = context;
        mApiEndpoint = context.getString(R.string.api_endpoint);
        // Both services start on the same host, so uploads and API calls go to one place until
        // setUploadEndpoint is used.
        mUploadEndpoint = mApiEndpoint;

        // The session token of the moment of the call goes in the Authorization header (added by
        // the request interceptor below) unless the call sets its own, which comes first.
        OkHttpClient okHttpClient = new OkHttpClient();
        // An OkHttp application interceptor. It sees each request after Retrofit has added all its
        // headers and before OkHttp sends it.
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // headers() returns every Authorization value in the order it was added, including
                // a per-call one and the one the request interceptor appends.
                List<String> tokens = request.headers("Authorization");
                // With zero or one value the request is left unchanged. With two, for example a
                // per-call token followed by the session token, header() replaces them all with
                // the first.
                if (tokens.size() > 1) {
                    request = request.newBuilder().header("Authorization", tokens.get(0)).build();
                }
                // Forwards the request, which may have been rebuilt, to the next interceptor or
                // the network and returns its response unchanged.
                return chain.proceed(request);
            }
        });

        // Many POST calls carry everything in the query; OkHttp refuses a POST without a body, so
        // those are sent with an empty one.
        OkClient client = new OkClient(okHttpClient) {
            // Both services share this client, so the empty-body substitution applies to API and
            // upload requests alike.
            @Override
            public Response execute(retrofit.client.Request request) throws IOException {
                // Only a POST with no body is rebuilt. GET requests, and POST requests that carry
                // form or multipart bodies, pass through unchanged.
                if (request.getBody() == null && request.getMethod().equals("POST")) {
                    // The new request keeps the same method, URL and header list. The body is a
                    // TypedByteArray with a null mime type and zero bytes.
                    request = new retrofit.client.Request(request.getMethod(), request.getUrl(), request.getHeaders(),
                            new TypedByteArray(null, new byte[0]));
                }
                // OkClient's own execute does the actual transfer with the possibly replaced
                // request.
                return super.execute(request);
            }
        };

        // A single instance serves both adapters, so upload requests carry the same token, student
        // and variation headers as API requests.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Runs when the call is made, so the request keeps the token of that moment.
                String token = Session.getInstance().getSessionToken();
                // When signed out there is no token and no Authorization header, which is the
                // state calls like logIn and resetPassword run in.
                if (token != null) {
                    request.addHeader("Authorization", token);
                }
                // A one-student-per-device class device acts for the student signed in on it.
                String studentId = Session.getInstance().getClassroomSingleStudentUserId();
                // The header is added only when Session holds a single-student id. All other
                // requests go out without it.
                if (studentId != null) {
                    request.addHeader("Class-Code-Student-Id", studentId);
                }
                // The id sent here is the one the feature flag manager stored from the latest
                // reply handled in wrap, so each request echoes the most recent value.
                FeatureFlagManager.getInstance().addVarIdToRequestHeaderWithEncoding(request);
            }
        };

        // The endpoints are read on every request, so a change applies to the next call.
        mService = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        return mApiEndpoint;
                    }

                    @Override
                    public String getName() {
                        // Only a label for the Endpoint. The request URL comes from getUrl.
                        return "api";
                    }
                })
                .setClient(client)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(mGson))
                .build()
                .create(NetworkService.class);

        // A second adapter rather than a second endpoint on mService, so uploads can be pointed at
        // a different base URL while everything else stays shared.
        mUploadService = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        // Returns the field as it is at request time, so the upload host follows
                        // setUploadEndpoint without rebuilding the adapter.
                        return mUploadEndpoint;
                    }

                    @Override
                    public String getName() {
                        return "upload";
                    }
                })
                .setClient(client)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(mGson))
                .build()
                .create(NetworkService.class);
    }

    /**
     * Returns the URL that mService will use for its next request.
     */
    public String getApiEndPoint() {
        return mApiEndpoint;
    }

    public String getUploadEndPoint() {
        return mUploadEndpoint;
    }

    /**
     * Only changes the field. Requests already started keep their URL, and the next mService
     * request reads the new value through the Endpoint.
     */
    public void setApiEndpoint(String url) {
        mApiEndpoint = url;
    }

    /**
     * Only mUploadService reads this field, so the change affects uploadItemZipFile and nothing
     * else.
     */
    public void setUploadEndpoint(String url) {
        mUploadEndpoint = url;
    }

    /**
     * Sets both fields to the same URL, which returns the adaptor to its starting state of one
     * shared host.
     */
    public void setEndpoints(String url) {
        setApiEndpoint(url);
        setUploadEndpoint(url);
    }

    /**
     * Goes through getInstance, so whichever static call comes first builds the adaptor, its
     * client and both proxies.
     */
    private static NetworkService service() {
        return getInstance().mService;
    }

    /**
     * Unwraps the APIResponse: a non-null error_dict is a failure, otherwise the response goes to
     * success. The variation id cookie is picked up from every answer.
     */
    private static <T> Callback<APIResponse<T>> wrap(final APICallback<T> callback) {
        return new Callback<APIResponse<T>>() {
            @Override
            public void success(APIResponse<T> apiResponse, Response response) {
                // Runs before the envelope is checked, so a reply that carries error_dict still
                // updates the stored variation id.
                FeatureFlagManager.getInstance().setVarIdFromHeadersWithDecoding(response.getHeaders());
                // A reply Retrofit treats as a success still fails here if its envelope has error
                // set. For example, a 200 reply with error_dict goes to failure, never to success.
                if (apiResponse.error != null) {
                    // Routed through deliverFailure rather than straight to the callback, so an
                    // auth error inside a 200 reply also ends the session.
                    deliverFailure(callback, new Error(apiResponse.error));
                } else if (callback != null && !callback.isCancelled()) {
                    callback.success(apiResponse.response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The Error constructor tries to recover error_dict from an HTTP body, so an HTTP
                // failure can still count as an auth error and trigger the logout below.
                deliverFailure(callback, new Error(retrofitError));
            }
        };
    }

    /**
     * An auth error (610/611) also ends the session, after the callback has seen the error, and
     * posts SessionDidExpireEvent.
     */
    private static <T> void deliverFailure(APICallback<T> callback, Error error) {
        // The callback runs first, so it sees the error while the session is still active. The
        // logout and the event come after it returns.
        if (callback != null && !callback.isCancelled()) {
            callback.failure(error);
        }
        // Only API errors can end the session. Network failures and HTTP failures without
        // error_dict never log out, whatever their status.
        if (error.isAPIError() && error.apiError.isAuthError()) {
            // Runs even when the callback is null or cancelled. Fire-and-forget calls such as
            // logDebugInfo can therefore still end the session.
            Session.getInstance().logout();
            // The event carries the same Error object, so subscribers can show its title and
            // message with getErrorTitle and getErrorMessage.
            AppConfig.getInstance().getEventBus().post(new Session.SessionDidExpireEvent(error));
        }
    }

    /**
     * A single key/value pair for the QueryMap settings calls; a null value is left out of the
     * request.
     */
    private static Map<String, String> settings(String key, String value) {
        // Returns a mutable HashMap, so the two-pair updateBlogSettings overload can add a second
        // entry to it.
        Map<String, String> settings = new HashMap<>();
        settings.put(key, value);
        return settings;
    }

    /**
     * Ids follow the collection's iteration order, which for a HashSet or a Sets.difference view
     * is not fixed. An empty collection becomes whatever getListAsString returns for an empty
     * list.
     */
    private static String getTagIdsString(Collection<Tag> tags) {
        List<String> ids = new ArrayList<>();
        for (Tag tag : tags) {
            ids.add(tag.tagId);
        }
        return StringUtils.getListAsString(ids);
    }

    /**
     * Works like getTagIdsString but reads personId, so the order again depends on how the given
     * set iterates.
     */
    private static String getPersonIdsString(Collection<Person> people) {
        List<String> ids = new ArrayList<>();
        for (Person person : people) {
            ids.add(person.personId);
        }
        return StringUtils.getListAsString(ids);
    }

    /**
     * Every audio upload is labelled with Guava's MP4 audio type, whatever the file's name or
     * extension.
     */
    private static TypedFile audioFile(File file) {
        return new TypedFile(MediaType.MP4_AUDIO.toString(), file);
    }

    //region Auth & accounts
    public static void logIn(String email, String password, String role, APICallback<AccountLoginResponse> callback) {
        // Usually sent before any session token exists, so the interceptor adds no Authorization
        // header. The payload is the login response for the caller to store.
        service().logIn(email, password, role, wrap(callback));
    }

    public static void logInWithGoogleV3(String role, String dataProtectionRequirements, String idToken,
                                         APICallback<AccountLoginResponse> callback) {
        // The parameters go to the service method in the same order they arrive.
        service().logInWithGoogleV3(role, dataProtectionRequirements, idToken, wrap(callback));
    }

    public static void loginWithClever(String accessToken, String role, APICallback<AccountLoginResponse> callback) {
        // The parameters are reordered on the way: the service method takes role before
        // accessToken, unlike this wrapper.
        service().loginWithClever(role, accessToken, wrap(callback));
    }

    public static void logout(APICallback<EmptyResponse> callback) {
        // Only tells the server. This call does not clear Session itself; locally, only
        // deliverFailure's auth-error path does that.
        service().logout(wrap(callback));
    }

    public static void resetPassword(String email, APICallback<EmptyResponse> callback) {
        // Works before sign-in; only the email address is sent.
        service().resetPassword(email, wrap(callback));
    }

    public static void createTeacher(String email, String password, String firstName, String lastName,
                                     APICallback<CreateTeacherResponse> callback) {
        // Overload that passes null for dataProtectionRequirements.
        createTeacher(email, password, firstName, lastName, null, callback);
    }

    public static void createTeacher(String email, String password, String firstName, String lastName,
                                     String dataProtectionRequirements, APICallback<CreateTeacherResponse> callback) {
        // Sends all the account fields in one request. The payload is the new teacher account's
        // response.
        service().createTeacherAccount(email, password, firstName, lastName, dataProtectionRequirements, wrap(callback));
    }

    public static void createStudent(String email, String password, String firstName, String lastName, String joinCode,
                                     APICallback<CreateStudentResponse> callback) {
        // The joinCode goes in the same request, so the new student account and its class join are
        // handled together.
        service().createStudentAccount(email, password, firstName, lastName, joinCode, wrap(callback));
    }

    public static void createParent(String email, String password, String firstName, String lastName, String classId,
                                    String childId, String qrCode, String dataProtectionRequirements,
                                    APICallback<CreateParentResponse> callback) {
        // classId, childId and qrCode are passed through as given, so the caller chooses which of
        // them identify the child.
        service().createParentAccount(email, password, firstName, lastName, classId, childId, qrCode,
                dataProtectionRequirements, wrap(callback));
    }

    public static void getGDPRDataProtectionFlags(APICallback<GDPRProtectionsInfo> callback) {
        // Always passes null as the service method's first argument; only the callback varies.
        service().getGDPRProtections(null, wrap(callback));
    }

    public static void validateJoinCode(String joinCode, APICallback<EmptyResponse> callback) {
        // Only checks the code. The success payload is empty, so a valid code is signalled by
        // success being called.
        service().validateJoinCode(joinCode, wrap(callback));
    }

    /**
     * userToken is the token of an account that is not yet in the session.
     */
    public static void joinClassByJoinCode(String joinCode, String userToken, APICallback<JoinedClassResponse> callback) {
        // userToken is handed to the service method alongside the code rather than read from
        // Session.
        service().joinClassByJoinCodeWithHeader(joinCode, userToken, wrap(callback));
    }

    public static void joinClassByQRCode(String qrCode, APICallback<JoinClassResponse> callback) {
        // Answers with JoinClassResponse, unlike joinClassByJoinCode, which answers with
        // JoinedClassResponse.
        service().joinClassByQRCode(qrCode, wrap(callback));
    }

    public static void joinClassByTempCode(String classCode, APICallback<JoinClassResponse> callback) {
        // Uses the same response type as the QR-code join, but the service method sends a class
        // code instead of a QR code.
        service().joinClassByTempCode(classCode, wrap(callback));
    }

    public static void updatePassword(String oldPassword, String newPassword, APICallback<AccountLoginResponse> callback) {
        // Answers with an AccountLoginResponse rather than an empty one. This method does not
        // store anything it contains in Session.
        service().updatePassword(oldPassword, newPassword, wrap(callback));
    }

    public static void updateEmail(String password, String newEmail, APICallback<EmptyResponse> callback) {
        // Needs the current password along with the new address; the success payload is empty.
        service().updateEmail(password, newEmail, wrap(callback));
    }
    //endregion

    //region Dashboards
    public static void getTeacherDashboardInfo(APICallback<TeacherDashboardInfoResponse> callback) {
        // Takes no arguments besides the callback; the server picks the data from the request's
        // session headers.
        service().getTeacherDashboardInfo(wrap(callback));
    }

    public static void getStudentDashboardInfo(APICallback<StudentDashboardInfoResponse> callback) {
        service().getStudentDashboardInfo(wrap(callback));
    }

    public static void getClassDashboardInfo(String classId, APICallback<ClassDashboardInfoResponse> callback) {
        // Fetches the dashboard for a single class, chosen by classId.
        service().getClassDashboardInfo(classId, wrap(callback));
    }

    public static void getFamilyDashboardInfo(APICallback<ParentDashboardInfoResponse> callback) {
        // Like the teacher and student dashboards, it relies only on the session headers.
        service().getFamilyDashboardInfo(wrap(callback));
    }
    //endregion

    //region Classes
    public static void createClassCodeClass(String className, List<String> studentNames, String gradeLevel,
                                            APICallback<SingleClassResponse> callback) {
        // studentNames is joined into one string, and the sign-in mode is fixed to the server
        // string for CLASS_CODE.
        service().createClass(className, StringUtils.getListAsString(studentNames),
                MCClass.getSignInModeServerString(MCClass.SignInMode.CLASS_CODE), gradeLevel, wrap(callback));
    }

    public static void createClassCodeClass(String className, List<String> studentNames, String gradeLevel,
                                            String authToken, APICallback<SingleClassResponse> callback) {
        // Same request as the overload above, but with an explicit authToken passed to the
        // service's WithToken variant.
        service().createClassWithToken(className, StringUtils.getListAsString(studentNames),
                MCClass.getSignInModeServerString(MCClass.SignInMode.CLASS_CODE), gradeLevel, authToken, wrap(callback));
    }

    public static void createGoogleClass(String className, String gradeLevel, APICallback<SingleClassResponse> callback) {
        // No roster is sent: the student names are null, and the sign-in mode is the
        // GOOGLE_OR_EMAIL server string.
        service().createClass(className, null,
                MCClass.getSignInModeServerString(MCClass.SignInMode.GOOGLE_OR_EMAIL), gradeLevel, wrap(callback));
    }

    public static void createGoogleClass(String className, String gradeLevel, String authToken,
                                         APICallback<SingleClassResponse> callback) {
        // Token variant of createGoogleClass. It also sends null student names.
        service().createClassWithToken(className, null,
                MCClass.getSignInModeServerString(MCClass.SignInMode.GOOGLE_OR_EMAIL), gradeLevel, authToken, wrap(callback));
    }

    public static void getClassInfo(String classId, APICallback<MCClass> callback) {
        // The payload is the MCClass itself, not a wrapper response.
        service().getClassInfo(classId, wrap(callback));
    }

    public static void updateClassSettings(String classId, String key, String value, APICallback<SingleClassResponse> callback) {
        // A single pair goes out as a one-entry map. For example, key "name" with value "Room 4"
        // sends {name: Room 4}.
        service().updateClassSettings(classId, settings(key, value), wrap(callback));
    }

    public static void updateMultipleClassSettings(String classId, Map<String, String> settings,
                                                   APICallback<SingleClassResponse> callback) {
        // The caller's map is passed on without a copy, so changing it after the call returns may
        // race with the request being built.
        service().updateClassSettings(classId, settings, wrap(callback));
    }

    public static void archiveClass(String classId, APICallback<EmptyResponse> callback) {
        // Reversed by unarchiveClass. Both return an empty payload.
        service().archiveClass(classId, wrap(callback));
    }

    public static void unarchiveClass(String classId, APICallback<EmptyResponse> callback) {
        service().unarchiveClass(classId, wrap(callback));
    }

    public static void deleteClass(String classId, APICallback<EmptyResponse> callback) {
        // Shares the EmptyResponse shape with archiveClass.
        service().deleteClass(classId, wrap(callback));
    }

    public static void getArchivedClasses(APICallback<ArchivedClassesResponse> callback) {
        // Takes no class id; the list comes for the session user.
        service().getArchivedClassesList(wrap(callback));
    }

    public static void getClassJoinCode(String classId, APICallback<ClassJoinCodeResponse> callback) {
        // Fetches the join code for the given class.
        service().getClassJoinCode(classId, wrap(callback));
    }

    public static void getClassShortCode(String classId, APICallback<ClassShortCodeResponse> callback) {
        // A separate endpoint and response type from getClassJoinCode.
        service().getClassShortCode(classId, wrap(callback));
    }

    public static void getClassIcons(String classId, APICallback<PredefinedIconsResponse> callback) {
        // Per-class icon set. getPredefinedIcons also takes a student id.
        service().getClassIcons(classId, wrap(callback));
    }

    public static void uploadClassIconPicture(String classId, String base64Image, APICallback<UpdateIconPictureResponse> callback) {
        // The image travels as a single base64 string parameter, so the whole encoded image is
        // held in memory as one string.
        service().uploadClassIconPicture(classId, base64Image, wrap(callback));
    }

    public static void getClassroomPrintableInvitation(String classId, APICallback<EmptyResponse> callback) {
        // The success payload is empty, so the caller only learns whether the request succeeded.
        service().getClassroomPrintableInvitation(classId, wrap(callback));
    }

    public static void getStudentJoinInstructions(String classId, APICallback<EmailResponse> callback) {
        // Answers with EmailResponse; the wrapper and service method names differ.
        service().getStudentJoinInstructionsEmail(classId, wrap(callback));
    }
    //endregion

    //region Students
    public static void getStudents(String classId, APICallback<StudentListResponse> callback) {
        // Fetches the class roster as a StudentListResponse.
        service().getStudents(classId, wrap(callback));
    }

    public static void addStudent(String classId, String studentName, APICallback<Person> callback) {
        // The payload is the newly created Person.
        service().addStudent(classId, studentName, wrap(callback));
    }

    public static void addStudents(String classId, List<String> studentNames, APICallback<SingleClassResponse> callback) {
        // Batch form: the names are joined into one string, and the reply is the updated class
        // rather than the new people.
        service().addStudentsToClass(classId, StringUtils.getListAsString(studentNames), wrap(callback));
    }

    public static void deleteStudent(String classId, String studentId, APICallback<EmptyResponse> callback) {
        // Removes one student, named by classId and studentId; the success payload is empty.
        service().deleteStudent(classId, studentId, wrap(callback));
    }

    public static void uploadProfilePicture(String personId, String base64Image,
                                            APICallback<UpdateProfilePictureResponse> callback) {
        // Uploads new image data as base64. setProfilePicture instead picks an existing photo by
        // photoId.
        service().uploadProfilePicture(personId, base64Image, wrap(callback));
    }

    public static void setProfilePicture(String personId, String photoId, APICallback<EmptyResponse> callback) {
        // Sends only ids, no image data.
        service().setProfilePicture(personId, photoId, wrap(callback));
    }

    public static void getStudentInfo(String studentId, String classId, String orgId, APICallback<StudentInfoResponse> callback) {
        // All three ids are passed through; none are filled in from Session.
        service().getStudentInfo(studentId, classId, orgId, wrap(callback));
    }

    public static void updateStudentSettings(String studentId, String key, String value, APICallback<EmptyResponse> callback) {
        // Single-pair settings map for a student, as for class settings.
        service().updateStudentSettings(studentId, settings(key, value), wrap(callback));
    }

    public static void mergeStudents(String classId, String fromStudentId, String toStudentId, APICallback<EmptyResponse> callback) {
        // Direction matters: fromStudentId is the first id and toStudentId the second, in the
        // order the service method declares.
        service().mergeStudents(classId, fromStudentId, toStudentId, wrap(callback));
    }

    public static void getMergeStudentOptions(String classId, String studentId,
                                              APICallback<SectionDataResponse<Person>> callback) {
        // The payload is sectioned Person data, used to choose a merge target for studentId.
        service().getMergeStudentOptions(classId, studentId, wrap(callback));
    }

    public static void getPredefinedIcons(String studentId, String classId, APICallback<PredefinedIconsResponse> callback) {
        // Note the argument order: studentId comes before classId.
        service().getPredefinedIcons(studentId, classId, wrap(callback));
    }

    public static void getClassStudentsFilter(String classId, APICallback<PersonFilterResponse> callback) {
        // The service method behind this is the student item filter counts endpoint.
        service().getStudentItemFilterCounts(classId, wrap(callback));
    }
    //endregion

    //region Parents & family
    public static void scanAddChildQRCode(String qrCode, APICallback<AddChildQRCodeResponse> callback) {
        // Scans a QR code and returns AddChildQRCodeResponse; the code string is passed unchanged.
        service().scanAddChildQRCode(qrCode, wrap(callback));
    }

    public static void addChild(String classId, String childId, String qrCode, APICallback<AddChildResponse> callback) {
        // Uses the session's own token; the overload below carries an explicit authToken.
        service().addChild(classId, childId, qrCode, wrap(callback));
    }

    public static void addChild(String classId, String childId, String qrCode, String authToken,
                                APICallback<AddChildResponse> callback) {
        // Same ids as above, sent through the WithToken service variant together with the given
        // authToken.
        service().addChildWithToken(classId, childId, qrCode, authToken, wrap(callback));
    }

    public static void getParents(String classId, APICallback<ParentsInfoResponse> callback) {
        // Lists the parents connected to the class.
        service().getParents(classId, wrap(callback));
    }

    public static void deleteParent(String classId, String parentId, APICallback<EmptyResponse> callback) {
        // Removes one parent link, named by classId and parentId.
        service().deleteParent(classId, parentId, wrap(callback));
    }

    public static void getPendingParentApproval(String classId, APICallback<PendingParentApprovalsResponse> callback) {
        // Fetches the parent connections in the class that are still waiting for approval.
        service().getPendingParentApproval(classId, wrap(callback));
    }

    public static void sendParentApprovalResult(String classId, String parentId, String studentId, int approve,
                                                APICallback<PendingApprovalResultResponse> callback) {
        // approve goes out as the int given; this method does no mapping or checking.
        service().sendParentApprovalResult(classId, parentId, studentId, approve, wrap(callback));
    }

    public static void getInviteParentEmail(String classId, APICallback<EmailResponse> callback) {
        // Answers with EmailResponse, as getStudentJoinInstructions does.
        service().getInviteParentEmail(classId, wrap(callback));
    }

    public static void getParentsPrintableInvitation(String classId, APICallback<EmptyResponse> callback) {
        // Parent counterpart of getClassroomPrintableInvitation; the success payload is empty.
        service().getParentsPrintableInvitation(classId, wrap(callback));
    }

    public static void getFamilyConnectedChildren(APICallback<FamilyInfoChildrenResponse> callback) {
        // Takes no ids; the children listed are those linked to the session account.
        service().getFamilyConnectedChildren(wrap(callback));
    }

    public static void getClassesForChild(String childId, APICallback<ChildClassesResponse> callback) {
        // The wrapper name says getClassesForChild, while the service method is
        // getFamilyConnectedChildClasses.
        service().getFamilyConnectedChildClasses(childId, wrap(callback));
    }

    public static void getFamilyChildClassFolders(String classId, String childId, APICallback<TagsResponse> callback) {
        // The payload is a TagsResponse of folders for one child in one class.
        service().getFamilyChildClassFolders(classId, childId, wrap(callback));
    }

    public static void removeChildFromParent(String childId, APICallback<EmptyResponse> callback) {
        // Detaches one child, by childId, from the signed-in parent.
        service().removeChildFromParent(childId, wrap(callback));
    }

    public static void getFamilyMainFeed(String startKey, int limit, APICallback<ChildItemsResponse> callback) {
        // startKey and limit page the feed. limit is a primitive int, so a value is always sent.
        service().getFamilyMainFeed(startKey, limit, wrap(callback));
    }

    public static void getFeedForChildsClass(String classId, String childId, String startKey, int limit,
                                             APICallback<ChildItemsResponse> callback) {
        // Pages one child's items within one class, using the same paging arguments as the main
        // family feed.
        service().getFamilyGetChildJournalForClass(classId, childId, startKey, limit, wrap(callback));
    }

    public static void getFeedForChildsClassFolder(String classId, String childId, String folderId, String startKey,
                                                   int limit, APICallback<ChildItemsResponse> callback) {
        // Narrows the class feed above to a single folder.
        service().getFamilyGetChildJournalForClassFolder(classId, childId, folderId, startKey, limit, wrap(callback));
    }

    public static void familyShouldRefresFeedItems(String timestamp, APICallback<ShouldRefreshFeedResponse> callback) {
        // The timestamp string is passed through as given, with no parsing or formatting.
        service().shouldRefreshChildItems(timestamp, wrap(callback));
    }
    //endregion

    //region Teachers
    public static void removeTeacher(String classId, String teacherId, APICallback<EmptyResponse> callback) {
        // Removes one teacher from the class; the success payload is empty.
        service().removeTeacher(classId, teacherId, wrap(callback));
    }

    public static void inviteCoTeacher(String classId, String email, String inviterId, APICallback<EmptyResponse> callback) {
        // inviterId is passed through beside the invitee's email.
        service().inviteCoTeacher(classId, email, inviterId, wrap(callback));
    }
    //endregion

    //region Items & feed
    /**
     * The approval status goes out as the lower-case name: all, approved or unapproved.
     */
    public static void getClassroomItems(String classId, String studentId, String folderId,
                                         FeedObjectsController.FeedApprovalStatus approvalStatus, String startKey,
                                         int limit, APICallback<ClassItemsResponse> callback) {
        // approvalStatus must not be null, because name() is called on it before anything is sent.
        service().getClassroomItems(classId, studentId, folderId, approvalStatus.name().toLowerCase(), startKey, limit,
                wrap(callback));
    }

    public static void shouldRefreshClassItems(String classId, String studentId, String folderId,
                                               FeedObjectsController.FeedApprovalStatus approvalStatus, String timestamp,
                                               APICallback<ShouldRefreshFeedResponse> callback) {
        // Uses the same lower-casing as getClassroomItems, so the refresh check asks about exactly
        // the feed that was loaded.
        service().shouldRefreshClassItems(classId, studentId, folderId, approvalStatus.name().toLowerCase(), timestamp,
                wrap(callback));
    }

    public static void getItem(String itemId, APICallback<ItemResponse> callback) {
        // Defaults loadContent to true.
        getItem(itemId, true, callback);
    }

    public static void getItem(String itemId, boolean loadContent, APICallback<ItemResponse> callback) {
        // Passes no conversation context: null for the conversation id and 0 for the message date.
        service().getItem(itemId, loadContent, null, 0, wrap(callback));
    }

    public static void getItemFromAttachment(String itemId, boolean loadContent, String conversationId,
                                             double messageCreateDate, APICallback<ItemResponse> callback) {
        // Same service method as getItem, but with the conversation id and message date filled in
        // instead of null and 0.
        service().getItem(itemId, loadContent, conversationId, messageCreateDate, wrap(callback));
    }

    public static void deleteItem(String itemId, APICallback<EmptyResponse> callback) {
        // Deletes the item; the success payload is empty.
        service().deleteItem(itemId, wrap(callback));
    }

    public static void duplicateItem(String itemId, String userId, APICallback<DuplicateItemResponse> callback) {
        // The second service argument is always true here; only itemId and userId come from the
        // caller.
        service().duplicateItem(itemId, true, userId, wrap(callback));
    }

    public static void updateItemDate(String itemId, double createDate, APICallback<EmptyResponse> callback) {
        // createDate goes out as the double given.
        service().updateItemDate(itemId, createDate, wrap(callback));
    }

    public static void exportItemToPdf(String itemId, APICallback<ExportItemToPdfResponse> callback) {
        // Answers with an ExportItemToPdfResponse for the caller to use.
        service().exportToPdf(itemId, wrap(callback));
    }

    public static void getParentQuestionEmail(String itemId, APICallback<EmailResponse> callback) {
        // Answers with EmailResponse for the given item.
        service().getParentQuestionEmail(itemId, wrap(callback));
    }

    public static void updateSeemStates(List<String> itemIds, APICallback<EmptyResponse> callback) {
        // Joins the item ids into a single string parameter. The service method name is used as it
        // stands.
        service().updateSeemState(StringUtils.getListAsString(itemIds), wrap(callback));
    }

    /**
     * The zip is the raw request body and goes to the upload endpoint. The listener hears about
     * every chunk written.
     */
    public static void uploadItemZipFile(String itemId, String type, File zipFile,
                                         ProgressTypedFile.ProgressListener listener, APICallback<Item> callback) {
        // The zip is labelled with Guava's ZIP media type. ProgressTypedFile reports to the
        // listener as it writes.
        ProgressTypedFile body = new ProgressTypedFile(MediaType.ZIP.toString(), zipFile, listener);
        // The only call that uses mUploadService, so it is the only one that follows
        // setUploadEndpoint.
        getInstance().mUploadService.uploadItemZipFile(itemId, type, body, wrap(callback));
    }

    public static void getLinkDetails(String url, APICallback<LinkDetailsResponse> callback) {
        // Passes the url as a request parameter to get its details.
        service().getLinkDetails(url, wrap(callback));
    }

    public static void getLinkScreenshot(String url, APICallback<LinkScreenshotResponse> callback) {
        // Separate endpoint that returns a screenshot response for the url.
        service().getLinkScreenshot(url, wrap(callback));
    }
    //endregion

    //region Comments & private notes
    public static void addComment(String itemId, String text, String userId, APICallback<Item> callback) {
        // Text comment; the payload is the updated Item.
        service().addComment(itemId, text, userId, wrap(callback));
    }

    public static void addComment(String itemId, File audio, long duration, String userId, APICallback<Item> callback) {
        // Audio comment: the file is wrapped by audioFile, and the long duration is widened to
        // double for the service method.
        service().addComment(itemId, audioFile(audio), (double) duration, userId, wrap(callback));
    }

    public static void addBlogComment(String classId, String itemId, String text, String userId, APICallback<Item> callback) {
        // Blog variant that also sends classId.
        service().addBlogComment(classId, itemId, text, userId, wrap(callback));
    }

    public static void addBlogComment(String classId, String itemId, File audio, long duration, String userId,
                                      APICallback<Item> callback) {
        // Blog audio comment, with the same file wrapping and duration conversion as addComment.
        service().addBlogComment(classId, itemId, audioFile(audio), (double) duration, userId, wrap(callback));
    }

    public static void deleteComment(String itemId, String commentId, APICallback<EmptyResponse> callback) {
        // Deletes one comment, named by itemId and commentId.
        service().deleteComment(itemId, commentId, wrap(callback));
    }

    public static void getPrivateNotes(String itemId, APICallback<PrivateNoteResponse> callback) {
        // Notes are fetched per item.
        service().getPrivateNotes(itemId, wrap(callback));
    }

    public static void addPrivateTextNote(String itemId, String text, APICallback<PrivateNoteResponse> callback) {
        // Each note call, including delete, answers with a PrivateNoteResponse.
        service().addPrivateTextNote(itemId, text, wrap(callback));
    }

    public static void addPrivateAudioNote(String itemId, File audio, long duration, APICallback<PrivateNoteResponse> callback) {
        // Unlike addComment, the duration is passed as a long with no cast.
        service().addPrivateAudioNote(itemId, audioFile(audio), duration, wrap(callback));
    }

    public static void editPrivateNote(String privateNoteId, String text, APICallback<PrivateNoteResponse> callback) {
        // Edits a note by its own id; the item id is not needed.
        service().editPrivateNote(privateNoteId, text, wrap(callback));
    }

    public static void deletePrivateNote(String privateNoteId, APICallback<PrivateNoteResponse> callback) {
        // Even a delete answers with a PrivateNoteResponse.
        service().deletePrivateNote(privateNoteId, wrap(callback));
    }
    //endregion

    //region Likes & approval
    public static void likeItem(String itemId, String userId, APICallback<EmptyResponse> callback) {
        // Likes the item on behalf of userId; the success payload is empty.
        service().likeItem(itemId, userId, wrap(callback));
    }

    public static void unlikeItem(String itemId, String userId, APICallback<EmptyResponse> callback) {
        // Mirror of likeItem with the same arguments.
        service().unlikeItem(itemId, userId, wrap(callback));
    }

    /**
     * The approvals go out as a JSON array of {obj_id, version}.
     */
    public static void bulkApproveFeedObjects(String classId, List<FeedObjectApprovalInfo> approvals,
                                              APICallback<EmptyResponse> callback) {
        // The list is serialized with the shared Gson, keeping its order in the JSON array string.
        service().bulkApproveFeedObjects(classId, getInstance().mGson.toJson(approvals), wrap(callback));
    }

    public static void sendBackItemAsDraft(String classId, String itemId, APICallback<EmptyResponse> callback) {
        // Sends the item back to draft; the success payload is empty.
        service().sendBackItemAsDraft(classId, itemId, wrap(callback));
    }
    //endregion

    //region Folders & people tags
    public static void getTags(String classId, String personId, TagsResponse.RequestMode mode,
                               APICallback<TagsResponse> callback) {
        // mode goes out as whatever RequestMode.toString returns.
        service().getTags(classId, personId, mode.toString(), wrap(callback));
    }

    public static void addTag(String classId, String name, String colorValue, APICallback<CreateTagResponse> callback) {
        // colorValue is passed as the string given.
        service().addTag(classId, name, colorValue, wrap(callback));
    }

    public static void updateTag(String classId, String tagId, String key, String value, APICallback<EmptyResponse> callback) {
        // Tag updates use the same single-pair settings map as class and student settings.
        service().updateTag(classId, tagId, settings(key, value), wrap(callback));
    }

    public static void removeTag(String classId, String tagId, APICallback<EmptyResponse> callback) {
        // Removes the tag from the class; the success payload is empty.
        service().removeTag(classId, tagId, wrap(callback));
    }

    public static void editItemFolderTags(String itemId, Set<Tag> addedTags, Set<Tag> removedTags,
                                          APICallback<EditItemTagsResponse> callback) {
        // Sends two id strings, one for the tags to add and one for the tags to remove. An empty
        // set gives the empty-list string.
        service().editItemFolders(itemId, getTagIdsString(addedTags), getTagIdsString(removedTags), wrap(callback));
    }

    public static void editItemPeopleTags(String itemId, Set<Person> addedPeople, Set<Person> removedPeople,
                                          APICallback<EditPeopleTagsResponse> callback) {
        // Same shape as editItemFolderTags, with personIds in place of tagIds.
        service().editItemPersonTags(itemId, getPersonIdsString(addedPeople), getPersonIdsString(removedPeople),
                wrap(callback));
    }

    /**
     * Sends the difference between the prompt's current folders and the new set.
     */
    public static void editPromptFolderTags(Prompt prompt, Set<Tag> oldTags, APICallback<PromptResponse> callback) {
        // The folder dialog has already given the prompt its new tags; the set holds those before.
        Set<Tag> newTags = new HashSet<>();
        // A prompt with no tags counts as an empty new set, so every tag in oldTags is sent for
        // removal.
        if (prompt.tags != null && prompt.tags.objects != null) {
            newTags.addAll(prompt.tags.objects);
        }
        // For example, old {A, B} and new {B, C} send added "C" and removed "A"; B is unchanged
        // and is not sent. The difference views are read at once.
        service().updatePromptTags(prompt.promptId,
                getTagIdsString(Sets.difference(newTags, oldTags)),
                getTagIdsString(Sets.difference(oldTags, newTags)),
                wrap(callback));
    }
    //endregion

    //region Skills
    public static void getSkillLists(APICallback<SkillListsResponse> callback) {
        // Takes no arguments; the skill lists come for the session user.
        service().getSkillLists(wrap(callback));
    }

    public static void createSkill(String name, String subject, String category, String grade, String code,
                                   String description, APICallback<SkillsResponse.Skill> callback) {
        // The payload is the created Skill itself.
        service().createSkill(name, subject, category, grade, code, description, wrap(callback));
    }

    public static void updateSkill(String skillId, String name, String subject, String category, String grade,
                                   String code, String description, APICallback<EmptyResponse> callback) {
        // Sends every field along with skillId, so passing null for a field sends no value for it
        // rather than keeping the old one.
        service().updateSkill(skillId, name, subject, category, grade, code, description, wrap(callback));
    }

    public static void archiveSkill(String skillId, APICallback<EmptyResponse> callback) {
        // Reversed by unarchiveSkill.
        service().archiveSkill(skillId, wrap(callback));
    }

    public static void unarchiveSkill(String skillId, APICallback<EmptyResponse> callback) {
        service().unarchiveSkill(skillId, wrap(callback));
    }

    public static void getSkillsTagLists(String classId, String itemId, boolean allSkills,
                                         APICallback<SkillListsResponse> callback) {
        // Sends itemId with a null promptId.
        service().getSkillsTagLists(classId, itemId, null, allSkills, wrap(callback));
    }

    public static void getSkillsTagListsForItem(String classId, String itemId, boolean allSkills,
                                                APICallback<SkillListsResponse> callback) {
        // Makes the same request as getSkillsTagLists with the same arguments.
        service().getSkillsTagLists(classId, itemId, null, allSkills, wrap(callback));
    }

    public static void getSkillsTagsListForPrompt(String classId, String promptId, boolean allSkills,
                                                  APICallback<SkillListsResponse> callback) {
        // Sends promptId in the third position with a null itemId, so the lists are for a prompt
        // rather than an item.
        service().getSkillsTagLists(classId, null, promptId, allSkills, wrap(callback));
    }

    public static void updateItemAssessments(String classId, String itemId, String updatesJson,
                                             APICallback<ItemResponse> callback) {
        // updatesJson is sent as already-built JSON text and is not checked here.
        service().updateItemAssessments(classId, itemId, updatesJson, wrap(callback));
    }

    public static void getSkillsGridFilters(String classId, String orgId, APICallback<SkillsFilterResponse> callback) {
        // Both ids are passed through to the filter endpoint.
        service().getSkillsGridFilters(classId, orgId, wrap(callback));
    }

    public static void getSkillsStatsGrid(String classId, String codePrefix, String filterVal,
                                          APICallback<SkillsResponse> callback) {
        // codePrefix and filterVal are passed through unchanged.
        service().getSkillsStatsGrid(classId, codePrefix, filterVal, wrap(callback));
    }

    /**
     * A null loadSkill is sent as false; a null limit is left out.
     */
    public static void getSkillFeedItems(String classId, String skillId, Boolean loadSkill, String studentId,
                                         String startKey, Integer limit, APICallback<ClassItemsResponse> callback) {
        // Unboxing a null Boolean would throw, so null is mapped to false. For example null gives
        // false and TRUE gives true.
        service().getSkillFeedItems(classId, skillId, loadSkill != null && loadSkill, studentId, startKey, limit,
                wrap(callback));
    }
    //endregion

    //region Prompts & library
    /**
     * The filter type picks the needs-response (NEEDS_RESPONSE, TO_DO), has-response (DONE) or
     * drafts (IN_PROGRESS) filter; the other types send none of them.
     */
    public static void getPromptFeed(String classId, String userId, List<String> states, String startKey, String folderId,
                                     APICallback<PromptsFeedResponse> callback, PromptsUtils.FilterType filterType) {
        // NEEDS_RESPONSE and TO_DO both set the needs-response flag.
        boolean needsResponse = filterType == PromptsUtils.FilterType.NEEDS_RESPONSE
                || filterType == PromptsUtils.FilterType.TO_DO;
        // At most one of the three flags is true for any filter type. A null filterType sets all
        // three to false, because == with null is simply false.
        boolean hasResponse = filterType == PromptsUtils.FilterType.DONE;
        boolean drafts = filterType == PromptsUtils.FilterType.IN_PROGRESS;
        // states is joined into one string, and the three flags follow it.
        service().getPromptFeed(classId, userId, StringUtils.getListAsString(states), needsResponse, hasResponse, drafts,
                startKey, folderId, wrap(callback));
    }

    /**
     * Creates a prompt when isCreate is set and edits promptId otherwise. A non-null audio draft is
     * sent as a multipart audio_file part.
     */
    public static void createOrEditPrompt(boolean isCreate, String classId, String promptId, String name,
                                          Double publishDate, String text, String teacherNotes, String exampleItemId,
                                          String templateItemId, List<String> assigneeIds, boolean assignedToEntireClass,
                                          List<String> skillIds, List<String> folderIds, boolean isDraft,
                                          List<String> gradeLevels, List<String> displayKeywords,
                                          List<String> libraryAudiences, AudioDraftObject audio,
                                          boolean deleteAudioInstructions, APICallback<PromptResponse> callback) {
        // All six lists are joined before branching, so each of the four requests receives
        // identical strings.
        String assigneeIdsString = StringUtils.getListAsString(assigneeIds);
        String skillIdsString = StringUtils.getListAsString(skillIds);
        String folderIdsString = StringUtils.getListAsString(folderIds);
        String gradeLevelsString = StringUtils.getListAsString(gradeLevels);
        String displayKeywordsString = StringUtils.getListAsString(displayKeywords);
        String libraryAudiencesString = StringUtils.getListAsString(libraryAudiences);

        // Four branches, by create or edit and with or without audio. The audio branches reach
        // into the draft, so audio must be non-null there.
        if (isCreate && audio == null) {
            // No promptId is sent on create.
            service().createNewPromptNoAudio(classId, name, publishDate, text, teacherNotes, exampleItemId,
                    templateItemId, assigneeIdsString, assignedToEntireClass, skillIdsString, folderIdsString, isDraft,
                    gradeLevelsString, displayKeywordsString, libraryAudiencesString, deleteAudioInstructions,
                    wrap(callback));
        } else if (isCreate) {
            // Adds the audio file, labelled MP4 by audioFile, plus the draft's format and
            // duration.
            service().createNewPromptWithAudio(classId, name, publishDate, text, teacherNotes, exampleItemId,
                    templateItemId, assigneeIdsString, assignedToEntireClass, skillIdsString, folderIdsString, isDraft,
                    gradeLevelsString, displayKeywordsString, libraryAudiencesString, audioFile(audio.getFile()),
                    audio.getFormat(), audio.getDuration(), deleteAudioInstructions, wrap(callback));
        } else if (audio == null) {
            // Edit without audio: promptId names the prompt, and the other fields match the create
            // call.
            service().editPromptNoAudio(classId, promptId, name, publishDate, text, teacherNotes, exampleItemId,
                    templateItemId, assigneeIdsString, assignedToEntireClass, skillIdsString, folderIdsString, isDraft,
                    gradeLevelsString, displayKeywordsString, libraryAudiencesString, deleteAudioInstructions,
                    wrap(callback));
        } else {
            // Edit with audio: the same audio parts as the create branch, plus promptId.
            service().editPromptWithAudio(classId, promptId, name, publishDate, text, teacherNotes, exampleItemId,
                    templateItemId, assigneeIdsString, assignedToEntireClass, skillIdsString, folderIdsString, isDraft,
                    gradeLevelsString, displayKeywordsString, libraryAudiencesString, audioFile(audio.getFile()),
                    audio.getFormat(), audio.getDuration(), deleteAudioInstructions, wrap(callback));
        }
    }

    public static void getUserPromptById(String promptId, APICallback<PromptResponse> callback) {
        // Looks up a user prompt by its id.
        service().getUserPrompt(promptId, wrap(callback));
    }

    public static void getLibraryPromptById(String promptId, String userPromptId, APICallback<PromptResponse> callback) {
        // A library prompt is looked up by its own id together with userPromptId.
        service().getLibraryPrompt(promptId, userPromptId, wrap(callback));
    }

    public static void getPromptDetailsWithResponses(String promptId, String personId,
                                                     APICallback<PromptDetailsResponse> callback) {
        // personId is passed through so the responses come for that person.
        service().getPromptDetailsWithResponses(promptId, personId, wrap(callback));
    }

    public static void archivePrompt(String promptId, APICallback<PromptResponse> callback) {
        // Answers with the updated PromptResponse; unarchivePrompt does the same.
        service().archivePrompt(promptId, wrap(callback));
    }

    public static void unarchivePrompt(String promptId, APICallback<PromptResponse> callback) {
        service().unarchivePrompt(promptId, wrap(callback));
    }

    public static void deletePrompt(String promptId, APICallback<EmptyResponse> callback) {
        // Unlike archive, delete answers with an empty payload.
        service().deletePrompt(promptId, wrap(callback));
    }

    public static void copyUserPromptById(String promptId, APICallback<DuplicatedUserPromptResponse> callback) {
        // Answers with the DuplicatedUserPromptResponse for the new copy.
        service().copyUserPrompt(promptId, wrap(callback));
    }

    public static void duplicatePromptForClasses(String promptId, String assigneeIdsMap, String tagIdsMap,
                                                 String skillIdsMap, Long publishDate,
                                                 APICallback<EmptyResponse> callback) {
        // The three maps arrive as strings that are already built. publishDate is a nullable Long
        // passed as given.
        service().duplicatePromptForClasses(promptId, assigneeIdsMap, tagIdsMap, skillIdsMap, publishDate, wrap(callback));
    }

    public static void getPromptSharePayload(String promptId, boolean isPublicPrompt, APICallback<PromptSharePayload> callback) {
        // isPublicPrompt goes out as the boolean given.
        service().getPromptSharePayload(promptId, isPublicPrompt, wrap(callback));
    }

    public static void getPromptStudentLinkInfo(String linkId, APICallback<PromptStudentLinkInfoResponse> callback) {
        // The role is read from Session at the time of the call, not supplied by the caller.
        service().getPromptStudentLinkInfo(linkId, Session.getInstance().getCurrentServerRole(), wrap(callback));
    }

    public static void exportPromptToPdf(String promptId, APICallback<ExportPromptToPdfResponse> callback) {
        // Answers with ExportPromptToPdfResponse for the given prompt.
        service().exportPromptToPdf(promptId, wrap(callback));
    }

    public static void getPromptLibraryInfo(String classId, APICallback<PromptLibraryInfoResponse> callback) {
        // Fetches the library info for one class.
        service().getPromptLibraryInfo(classId, wrap(callback));
    }

    public static void bookmarkPrompt(String classId, String promptId, String collectionId,
                                      APICallback<BookmarkPromptResponse> callback) {
        // collectionId is passed through as given.
        service().bookmarkPrompt(classId, promptId, collectionId, wrap(callback));
    }

    public static void bookmarkPromptWithShareToken(String promptId, String shareToken,
                                                    APICallback<BookmarkPromptResponse> callback) {
        // Uses a share token instead of a class and collection.
        service().bookmarkPromptWithShareToken(promptId, shareToken, wrap(callback));
    }

    public static void unbookmarkPrompt(String promptId, APICallback<EmptyResponse> callback) {
        // Removes the bookmark; the success payload is empty.
        service().unbookmarkPrompt(promptId, wrap(callback));
    }

    public static void submitPromptToPublicLibrary(String promptId, String gradeLevels, String subjects,
                                                   APICallback<PromptSubmissionResponse> callback) {
        // gradeLevels and subjects arrive as strings here, not lists, and are passed unchanged.
        service().submitPromptToPublicLibrary(promptId, gradeLevels, subjects, wrap(callback));
    }

    public static void submitPromptToOrgLibrary(String promptId, String gradeLevels, String subjects, String orgIds,
                                                String districtIds, APICallback<PromptSubmissionResponse> callback) {
        // The org and district ids are also strings passed through.
        service().submitPromptToOrgLibrary(promptId, gradeLevels, subjects, orgIds, districtIds, wrap(callback));
    }

    public static void removePromptFromOrgLibrary(String promptId, APICallback<PromptResponse> callback) {
        service().removePromptFromOrgLibrary(promptId, wrap(callback));
    }

    public static void removePromptFromSubmissionQueueOrPublicLibrary(String promptId, APICallback<PromptResponse> callback) {
        // The wrapper name and the service method name differ; the service is
        // removePromptFromSubmissionQueueOrLibrary.
        service().removePromptFromSubmissionQueueOrLibrary(promptId, wrap(callback));
    }

    public static void getPromptCollectionsForUser(APICallback<PromptCollectionsResponse> callback) {
        // Lists the collections of the session user.
        service().getPromptCollectionsForUser(wrap(callback));
    }

    public static void getPromptCollectionById(String collectionId, APICallback<PromptCollectionResponse> callback) {
        service().getPromptCollectionById(collectionId, wrap(callback));
    }

    public static void createNewCollection(String name, APICallback<PromptCollectionResponse> callback) {
        // Only the name is sent; the four other service parameters are null.
        service().createNewCollection(name, null, null, null, null, wrap(callback));
    }

    public static void editPromptCollection(String collectionId, APIObjectList<String> promptIds, String name,
                                            String themeId, String description,
                                            APICallback<PromptCollectionResponse> callback) {
        // promptIds goes to the service as an APIObjectList without conversion here.
        service().editPromptCollection(collectionId, promptIds, name, themeId, description, wrap(callback));
    }

    public static void deleteCollection(String collectionId, APICallback<EmptyResponse> callback) {
        // Deletes the collection; the success payload is empty.
        service().deleteCollection(collectionId, wrap(callback));
    }

    public static void addPromptToCollection(String promptId, String collectionId,
                                             APICallback<PromptCollectionResponse> callback) {
        // Answers with the updated collection.
        service().addPromptToCollection(promptId, collectionId, wrap(callback));
    }

    public static void removePromptFromCollection(String promptId, String collectionId,
                                                  APICallback<PromptCollectionResponse> callback) {
        // Mirror of addPromptToCollection with the same argument order.
        service().removePromptFromCollection(promptId, collectionId, wrap(callback));
    }
    //endregion

    //region Blogs
    public static void getBlogInfo(String blogId, APICallback<BlogResponse> callback) {
        // Fetches a blog by its id.
        service().getBlogInfo(blogId, wrap(callback));
    }

    public static void createBlog(String classId, String subdomain, String name, boolean commentsEnabled,
                                  boolean passwordEnabled, String password, APICallback<BlogResponse> callback) {
        // The booleans become "1" or "0". For example, comments on and password off send "1" and
        // "0".
        service().createBlog(classId, subdomain, name, commentsEnabled ? "1" : "0", passwordEnabled ? "1" : "0",
                password, wrap(callback));
    }

    public static void updateBlogSettings(String blogId, String key, String value, APICallback<BlogResponse> callback) {
        // One key and value in the same single-pair map as the other settings calls.
        service().updateBlogSettings(blogId, settings(key, value), wrap(callback));
    }

    public static void updateBlogSettings(String blogId, String key1, String value1, String key2, String value2,
                                          APICallback<BlogResponse> callback) {
        // The first pair comes from settings(); the second is added to the same map. If key2
        // equals key1, value2 replaces value1.
        Map<String, String> settings = settings(key1, value1);
        settings.put(key2, value2);
        service().updateBlogSettings(blogId, settings, wrap(callback));
    }

    public static void updateBlogHeaderPhoto(String blogId, String base64Image, APICallback<BlogResponse> callback) {
        // The header photo goes as one base64 string, as class icons do.
        service().updateBlogHeaderPhoto(blogId, base64Image, wrap(callback));
    }

    public static void checkBlogSubdomainIsAvailable(String subdomain,
                                                     APICallback<CheckBlogSubdomainIsAvailableResponse> callback) {
        // Sends only the subdomain to check.
        service().checkBlogSubdomainIsAvailable(subdomain, wrap(callback));
    }

    public static void getConnectedBlogs(String classId, APICallback<ListConnectedBlogResponse> callback) {
        // Lists the blogs connected to the class.
        service().getConnectedBlogs(classId, wrap(callback));
    }

    public static void getConnectedBlogsCount(String classId, APICallback<ConnectedBlogsCountResponse> callback) {
        // A separate endpoint that returns only a count.
        service().getConnectedBlogsCount(classId, wrap(callback));
    }

    public static void connectBlog(String classId, String blogSubdomain, String password, APICallback<EmptyResponse> callback) {
        // password is passed through and may be null for an open blog.
        service().connectBlog(classId, blogSubdomain, password, wrap(callback));
    }

    public static void removeConnectedBlog(String classId, String blogId, APICallback<EmptyResponse> callback) {
        service().removeConnectedBlog(classId, blogId, wrap(callback));
    }

    public static void lookupBlog(String blogSubdomain, APICallback<BlogResponse> callback) {
        // Looks up a blog with no password, passing null.
        lookupBlog(blogSubdomain, null, callback);
    }

    public static void lookupBlog(String blogSubdomain, String password, APICallback<BlogResponse> callback) {
        // Sends the subdomain along with the optional password.
        service().lookupBlog(blogSubdomain, password, wrap(callback));
    }

    public static void getPublicBlogItems(String blogId, String classId, String studentId, String folderId,
                                          String startKey, int limit, APICallback<ClassItemsResponse> callback) {
        // The final service argument is always true.
        service().getPublicBlogFeed(blogId, classId, studentId, folderId, startKey, limit, true, wrap(callback));
    }

    public static void getPublicBlogItem(String itemId, String classId, APICallback<ItemResponse> callback) {
        // Fetches one public blog item, named by itemId and classId.
        service().getPublicBlogItem(itemId, classId, wrap(callback));
    }

    public static void shouldRefreshBlogFeed(String blogId, String studentId, String folderId, String timestamp,
                                             String classId, APICallback<ShouldRefreshFeedResponse> callback) {
        // classId is passed last, after timestamp, to match the service method.
        service().shouldRefreshBlogFeed(blogId, studentId, folderId, timestamp, classId, wrap(callback));
    }

    public static void pingBlog(String classId, String blogId, APICallback<EmptyResponse> callback) {
        // Sends classId and blogId; the success payload is empty.
        service().pingBlog(classId, blogId, wrap(callback));
    }

    public static void getBlogTagsFilter(String classId, String blogId, String personId,
                                         APICallback<BlogTagsFilterResponse> callback) {
        // personId is passed through to the filter.
        service().getBlogTagsFilter(classId, blogId, personId, wrap(callback));
    }

    public static void getBlogStudentsFilter(String classId, String blogId, APICallback<PersonFilterResponse> callback) {
        // Student counterpart of getBlogTagsFilter.
        service().getBlogStudentsFilter(classId, blogId, wrap(callback));
    }

    public static void addItemToBlog(String itemId, APICallback<ItemResponse> callback) {
        // Answers with the updated item.
        service().addItemToBlog(itemId, wrap(callback));
    }

    public static void removeItemFromBlog(String itemId, APICallback<ItemResponse> callback) {
        // The service method behind removeItemFromBlog is removeItemToBlog.
        service().removeItemToBlog(itemId, wrap(callback));
    }
    //endregion

    //region Announcements & conversations
    public static void createAnnouncement(String classId, String text, String types, String attachmentItemId,
                                          APICallback<CreateAnnouncementResponse> callback) {
        // types and attachmentItemId are passed through as strings; attachmentItemId may be null.
        service().createAnnouncement(classId, text, types, attachmentItemId, wrap(callback));
    }

    public static void getInboxSummaryTeacher(String classId, APICallback<InboxSummaryResponse> callback) {
        // Teacher inbox for one class.
        service().getInboxSummaryTeacher(classId, wrap(callback));
    }

    public static void getInboxSummaryStudent(String classId, APICallback<StudentInboxSummaryResponse> callback) {
        // The student version has its own response type.
        service().getInboxSummaryStudent(classId, wrap(callback));
    }

    public static void getInboxSummaryFamily(APICallback<InboxSummaryResponse> callback) {
        // Takes no class id; the family inbox is not tied to one class.
        service().getInboxSummaryFamily(wrap(callback));
    }

    /**
     * A lastTimestamp of 0 asks for the newest page, without last_timestamp.
     */
    public static void getClassConversationMessages(String conversationId, double lastTimestamp, int limit,
                                                    APICallback<ConversationMessagesResponse> callback) {
        // Exact comparison with 0. Any other value, such as 1.5e9, takes the paged overload.
        if (lastTimestamp == 0) {
            // The overload without a timestamp fetches the newest page.
            service().getConversationMessageClass(conversationId, limit, wrap(callback));
        } else {
            // Pages back from lastTimestamp, with limit messages.
            service().getConversationMessageClass(conversationId, lastTimestamp, limit, wrap(callback));
        }
    }

    /**
     * A lastTimestamp of 0 asks for the newest page, without last_timestamp.
     */
    public static void getFamilyConversationMessages(String conversationId, double lastTimestamp, int limit,
                                                     APICallback<ConversationMessagesResponse> callback) {
        // Same branching as the class version, against the family endpoints.
        if (lastTimestamp == 0) {
            service().getConversationMessageFamily(conversationId, limit, wrap(callback));
        } else {
            // Paged family request from lastTimestamp.
            service().getConversationMessageFamily(conversationId, lastTimestamp, limit, wrap(callback));
        }
    }

    public static void sendConversationMessage(String conversationId, String text, String attachmentItemId,
                                               APICallback<SendConversationMessageResponse> callback) {
        // attachmentItemId may be null for a text-only message.
        service().sendConversationMessage(conversationId, text, attachmentItemId, wrap(callback));
    }

    public static void editConversationMessage(String conversationId, String text, double messageCreateDate,
                                               APICallback<EmptyResponse> callback) {
        // The message is picked out by conversationId together with messageCreateDate.
        service().editConversationMessage(conversationId, text, messageCreateDate, wrap(callback));
    }

    public static void deleteConversationMessage(String conversationId, double messageCreateDate,
                                                 APICallback<EmptyResponse> callback) {
        // Deletes the message picked out by conversationId and messageCreateDate.
        service().deleteConversationMessage(conversationId, messageCreateDate, wrap(callback));
    }

    public static void addConversationMessageAttachment(String conversationId, String itemId, double messageCreateDate,
                                                        APICallback<EmptyResponse> callback) {
        // Attaches itemId to an existing message picked out in the same way.
        service().addConversationMessageAttachment(conversationId, itemId, messageCreateDate, wrap(callback));
    }

    public static void deleteConversationMessageAttachment(String conversationId, double messageCreateDate,
                                                           APICallback<EmptyResponse> callback) {
        // Only the conversation and the message date are needed; no item id is sent.
        service().deleteConversationMessageAttachment(conversationId, messageCreateDate, wrap(callback));
    }
    //endregion

    //region Notifications & push
    public static void getNotificationInfo(String notificationId, APICallback<NotificationInfoResponse> callback) {
        // Fetches one notification by its id.
        service().getNotificationInfo(notificationId, wrap(callback));
    }

    public static void markNotificationSeen(String notificationId, APICallback<MarkNotificationSeenResponse> callback) {
        // Marks the notification seen and returns MarkNotificationSeenResponse.
        service().markNotificationSeen(notificationId, wrap(callback));
    }

    public static void getTeacherNotifications(String classId, String startKey, boolean hasPushPermission,
            APICallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> callback) {
        // hasPushPermission goes out as the boolean given, along with paging by startKey.
        service().getTeacherNotifications(classId, startKey, hasPushPermission, wrap(callback));
    }

    public static void getStudentNotifications(String classId, String startKey, boolean hasPushPermission,
            APICallback<NotificationSectionDataResponse.StudentNotificationSectionDataResponse> callback) {
        // Student counterpart with its own section response type.
        service().getStudentNotifications(classId, startKey, hasPushPermission, wrap(callback));
    }

    public static void getParentNotifications(String startKey, boolean hasPushPermission,
            APICallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> callback) {
        // Parent version without a class id.
        service().getParentNotifications(startKey, hasPushPermission, wrap(callback));
    }

    public static void registerGCMToken(String gcmToken, String personId, APICallback<EmptyResponse> callback) {
        // Same service method as registerFCMOrGCMToken; only the third argument differs, false
        // here.
        service().registerGCMToken(gcmToken, personId, false, wrap(callback));
    }

    public static void unregisterGCMToken(String gcmToken, String personId, APICallback<EmptyResponse> callback) {
        // Makes the same request as unregisterFCMOrGCMToken.
        service().unregisterGCMToken(gcmToken, personId, wrap(callback));
    }

    public static void registerFCMOrGCMToken(String token, String personId, APICallback<EmptyResponse> callback) {
        // Sends true as the third argument of registerGCMToken.
        service().registerGCMToken(token, personId, true, wrap(callback));
    }

    public static void unregisterFCMOrGCMToken(String token, String personId, APICallback<EmptyResponse> callback) {
        // Calls the same unregisterGCMToken service method as unregisterGCMToken above.
        service().unregisterGCMToken(token, personId, wrap(callback));
    }
    //endregion

    //region Calendar
    public static void getClassCalendarCounts(String classId, String studentId, String folderId,
                                              APICallback<CalendarCountResponse> callback) {
        // studentId and folderId are passed through to narrow the counts.
        service().getClassCalendarCounts(classId, studentId, folderId, wrap(callback));
    }

    public static void getClassCalendarItems(String classId, long timestamp, String studentId, String folderId,
                                             APICallback<CalendarItemsResponse> callback) {
        // The timestamp is a long here, unlike the double dates used in conversations.
        service().getClassCalendarItems(classId, timestamp, studentId, folderId, wrap(callback));
    }

    public static void getParentCalendarCounts(String classId, String childId, String folderId,
                                               APICallback<CalendarCountResponse> callback) {
        // Parent version keyed by childId.
        service().getParentCalendarCounts(classId, childId, folderId, wrap(callback));
    }

    public static void getParentCalendarItems(String classId, long timestamp, String childId, String folderId,
                                              APICallback<CalendarItemsResponse> callback) {
        // Parent items for the given day, by timestamp.
        service().getParentCalendarItems(classId, timestamp, childId, folderId, wrap(callback));
    }

    public static void getPromptCalendarCounts(String classId, String studentId, String folderId,
                                               APICallback<CalendarCountResponse> callback) {
        // No date range is sent.
        service().getPromptCalendarCounts(classId, studentId, folderId, wrap(callback));
    }

    /**
     * The prompt calendar count endpoint takes no date range, so the month bounds are not sent and
     * the counts cover every date.
     */
    public static void getPromptCalendarCounts(String classId, String studentId, String folderId, long monthStart,
                                               long nextMonthStart, APICallback<CalendarCountResponse> callback) {
        // Delegates to the four-argument overload.
        getPromptCalendarCounts(classId, studentId, folderId, callback);
    }

    public static void getPromptFeedForDate(String classId, String studentId, String folderId, long timestamp,
                                            APICallback<PromptsFeedResponse> callback) {
        // Fetches prompts for the given timestamp.
        service().getPromptFeedForDate(classId, studentId, folderId, timestamp, wrap(callback));
    }
    //endregion

    //region Settings & appearance
    public static void updateAccountSettings(String key, String value, APICallback<EmptyResponse> callback) {
        // Account-level single-pair setting with the same map rules.
        service().updateAccountSettings(settings(key, value), wrap(callback));
    }

    public static void updatePushNotificationSetting(boolean enabled, APICallback<EmptyResponse> callback) {
        // enabled goes out as a boolean, not through a settings map.
        service().updatePushNotificationSettings(enabled, wrap(callback));
    }

    public static void getThemes(APICallback<AppThemeResponse> callback) {
        // Takes no arguments; answers with the app themes.
        service().getThemes(wrap(callback));
    }

    /**
     * iconFilePath is a PNG to send as the new profile photo, or null to keep the current one.
     */
    public static void savePublicProfile(String publicProfileId, String name, String themeId, String description,
                                         String iconFilePath, APICallback<PublicProfileResponse> callback) {
        // Two service methods: the photo part exists only when a path is given.
        if (iconFilePath == null) {
            service().savePublicProfileWithoutIcon(publicProfileId, name, themeId, description, wrap(callback));
        } else {
            // Labelled as PNG whatever the file holds; the file is not opened or checked here.
            TypedFile photo = new TypedFile(MediaType.PNG.toString(), new File(iconFilePath));
            // Sends the profile fields plus the photo part.
            service().savePublicProfileWithIcon(publicProfileId, name, themeId, description, photo, wrap(callback));
        }
    }
    //endregion

    //region Uploads
    public static void requestAssetUpload(String classId, String fileExtension, APICallback<RequestAssetResponse> callback) {
        // The third argument is always true.
        service().requestAssetUpload(classId, fileExtension, true, wrap(callback));
    }
    //endregion

    //region Translation
    public static void translateComments(String itemId, String targetLang, APICallback<CommentsTranslationResponse> callback) {
        // Translates every comment on the item into targetLang.
        service().translateComments(itemId, targetLang, wrap(callback));
    }

    public static void translateSingleComment(String commentId, String targetLang,
                                              APICallback<SingleCommentTranslationResponse> callback) {
        // Translates one comment, chosen by commentId.
        service().translateSingleComment(commentId, targetLang, wrap(callback));
    }

    public static void translateItemAndComments(String itemId, String targetLang, List<String> commentIds,
                                                APICallback<ItemAndCommentsTranslationResponse> callback) {
        // commentIds is joined, and no conversation context is sent: null and 0.
        service().translateItemAndComments(itemId, targetLang, StringUtils.getListAsString(commentIds), null, 0,
                wrap(callback));
    }

    public static void translateFamilyChatMessage(String conversationId, double messageCreateDate, String targetLang,
                                                  APICallback<SingleCommentTranslationResponse> callback) {
        // The message is picked out by conversationId and messageCreateDate, as in
        // editConversationMessage.
        service().translateFamilyChatMessage(conversationId, messageCreateDate, targetLang, wrap(callback));
    }
    //endregion

    //region Logging, debug & device
    public static void logDebugInfo(String type, String msg) {
        // wrap(null) drops the result. The explicit type argument is needed because null alone
        // does not tell Java the type. The service takes msg before type.
        service().logDebugInfo(msg, type, NetworkAdaptor.<EmptyResponse>wrap(null));
    }

    public static void logDebugInfoWithPayload(String type, String msg, Map<String, Object> payload) {
        // Same wrap(null) and argument order; the payload map is passed on without a copy.
        service().logDebugInfoWithPayload(msg, type, payload, NetworkAdaptor.<EmptyResponse>wrap(null));
    }

    public static void logDebugInfoWithTiming(String type, String msg, long elapsedTime, Map<String, Object> payload) {
        // elapsedTime is added after type, and the result is dropped in the same way.
        service().logDebugInfoWithTiming(msg, type, elapsedTime, payload, NetworkAdaptor.<EmptyResponse>wrap(null));
    }

    public static void registerDevice(APICallback<EmptyResponse> callback) {
        // Registers this device; the success payload is empty.
        service().registerDevice(wrap(callback));
    }

    public static void registerEmailClicks(String clickInfo, APICallback<EmptyResponse> callback) {
        // clickInfo is passed through as a string.
        service().registerEmailClick(clickInfo, wrap(callback));
    }
    //endregion

    //region Payments & Plus
    public static void getAndroidSku(APICallback<SeesawPlusSkuResponse> callback) {
        // Takes no arguments.
        service().getAndroidSku(wrap(callback));
    }

    public static void validatePurchase(String receiptData, String signature, APICallback<PlusInfoResponse> callback) {
        // Sends the receipt and its signature as given.
        service().validatePurchase(receiptData, signature, wrap(callback));
    }

    public static void startPlusTrial(APICallback<PlusInfoResponse> callback) {
        // Answers with updated PlusInfo.
        service().startPlusTrial(wrap(callback));
    }

    public static void recordNuxView(PlusInfo.NuxType feature, APICallback<PlusInfoResponse> callback) {
        // feature is passed as the enum value; how it is written into the request is up to
        // Retrofit's handling.
        service().recordNuxView(feature, wrap(callback));
    }
    //endregion

    //region Misc
    public static void getFeatureFlags(APICallback<Map<String, Object>> callback) {
        // Gson turns the object into a Map with no typed model, so JSON numbers arrive as Double,
        // for example 3 as 3.0.
        service().getFeatureFlags(wrap(callback));
    }

    public static void getStyles(APICallback<LabelStylesResponse> callback) {
        // Takes no arguments; answers with LabelStylesResponse.
        service().getStyles(wrap(callback));
    }

    public static void versionCheck(APICallback<VersionCheckResponse> callback) {
        // Takes no arguments; answers with VersionCheckResponse.
        service().versionCheck(wrap(callback));
    }

    public static void scanShortcutQRCode(String qrCode, APICallback<ShortcutQRCodeResponse> callback) {
        // Adds the current server role from Session, as getPromptStudentLinkInfo does.
        service().scanShortcutQRCode(qrCode, Session.getInstance().getCurrentServerRole(), wrap(callback));
    }
    //endregion
}
