/*
 * Declares the app's server API as a Retrofit 1 interface, which Retrofit's RestAdapter turns into
 * a working client at runtime, one endpoint per method. Every method returns void and takes a
 * Callback as its last argument, so each call runs asynchronously and delivers either an
 * APIResponse wrapping a typed payload or an error to that callback. The annotations decide where
 * each argument goes: @Query values are appended to the URL, @Field values go into a form-encoded
 * body, @Part values go into a multipart body, @Header sets a request header, @QueryMap spreads a
 * map into query parameters and @Body supplies the whole body. Paged feeds take a start_key plus a
 * limit, and the should_refresh calls take the same filters as their feed plus a timestamp. The
 * interface holds no state.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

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
import seesaw.shadowpuppet.co.seesaw.model.API.FamilyRepliesEnabledResponse;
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
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClassesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.FamilyInfoChildrenResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.SingleCommentTranslationResponse;

/**
 * Overloaded names such as addBlogComment, addComment, getConversationMessageClass,
 * getConversationMessageFamily and shouldRefreshChildItems are allowed because Retrofit parses
 * each Method separately. Overloads that share a path differ only in which parameters they send
 * and how the body is built.
 */
public interface NetworkService {
    /**
     * No request parameters are sent. The callback's APIResponse carries the SKU payload or
     * reports the failure.
     */
    @GET("/api/purchase/android/get_sku")
    void getAndroidSku(Callback<APIResponse<SeesawPlusSkuResponse>> cb);

    /**
     * The three promotion calls have the same shape: a GET carrying only promotion_id that returns
     * an empty payload, so the callback reports nothing beyond success or failure.
     */
    @GET("/api/promotion/log_impression")
    void logPromotionImpression(@Query("promotion_id") String promotionId, Callback<APIResponse<EmptyResponse>> cb);

    @GET("/api/promotion/dismiss")
    void sendPromotionDismissEvent(@Query("promotion_id") String promotionId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Same shape as the impression and dismiss calls, on the click path.
     */
    @GET("/api/promotion/click")
    void sendPromotionTapEvent(@Query("promotion_id") String promotionId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Both purchase values go into the URL query string, not into a body. The server's answer
     * arrives as a PlusInfoResponse.
     */
    @POST("/api/purchase/android/validate_receipt")
    void validatePurchase(
            @Query("receipt_data") String receiptData,
            @Query("data_signature") String signature,
            Callback<APIResponse<PlusInfoResponse>> cb
    );

    @POST("/api/class/create_class_v2?enable_auto_approval=0")
    void createClass(@Query("class_name") String className, @Query("students") String students, @Query("student_sign_in_mode") String signInMode, @Query("grade_level") String grade_level, Callback<APIResponse<SingleClassResponse>> callback);

    @POST("/api/class/create_class_v2?enable_auto_approval=0")
    void createClassWithToken(@Query("class_name") String className, @Query("students") String students,
                              @Query("student_sign_in_mode") String signInMode, @Query("grade_level") String grade_level,
                              @Header("Authorization") String authToken, Callback<APIResponse<SingleClassResponse>> callback);

    /**
     * A read-only lookup keyed by classId alone. The code comes back inside ClassJoinCodeResponse.
     */
    @GET("/api/class/join_code_v2")
    void getClassJoinCode(@Query("class_id") String classId, Callback<APIResponse<ClassJoinCodeResponse>> callback);

    /**
     * Each of class_id, child_id and qr_code is an optional query value, and any argument passed
     * as null is simply absent from the URL.
     */
    @POST("/api/class/add_parent")
    void addChild(@Query("class_id") String classId, @Query("child_id") String childId, @Query("qr_code") String qrCode,
                  Callback<APIResponse<AddChildResponse>> callback);

    /**
     * Sends the same request as addChild, with an explicit Authorization header built from
     * authToken.
     */
    @POST("/api/class/add_parent")
    void addChildWithToken(@Query("class_id") String classId, @Query("child_id") String childId, @Query("qr_code") String qrCode,
                  @Header("Authorization") String authToken, Callback<APIResponse<AddChildResponse>> callback);

    /**
     * Keyed only by classId. The new code arrives in ClassShortCodeResponse.
     */
    @GET("/api/class/new_short_code_v2")
    void getClassShortCode(@Query("class_id") String classId, Callback<APIResponse<ClassShortCodeResponse>> cb);

    /**
     * Returns an EmailResponse payload for the class, not a sent email. The caller decides what to
     * do with it.
     */
    @GET("/api/class/get_invite_parent_email")
    void getInviteParentEmail(@Query("class_id") String classId, Callback<APIResponse<EmailResponse>> cb);

    /**
     * The payload is an EmptyResponse, so the callback learns only whether the server accepted the
     * request, not the printable itself.
     */
    @POST("/api/class/send_parents_invitation_printable")
    void getParentsPrintableInvitation(@Query("class_id") String classId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Same shape as getParentsPrintableInvitation, on the classroom printable path.
     */
    @POST("/api/class/send_classroom_printable")
    void getClassroomPrintableInvitation(@Query("class_id") String classId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Mirrors getInviteParentEmail, but for student join instructions, and also returns an
     * EmailResponse.
     */
    @GET("/api/class/get_student_join_instructions_email")
    void getStudentJoinInstructionsEmail(@Query("class_id") String classId, Callback<APIResponse<EmailResponse>> cb);

    /**
     * Lists the students of one class. A null classId sends no class_id at all.
     */
    @GET("/api/class/students")
    void getStudents(@Query("class_id") String classId, Callback<APIResponse<StudentListResponse>> cb);

    /**
     * All names travel in one student_names query value, so the caller joins them into a single
     * string and Retrofit URL-encodes it. The callback receives the whole class as a
     * SingleClassResponse rather than just the new students.
     */
    @POST("/api/class/bulk_add_students")
    void addStudentsToClass(@Query("class_id") String classId, @Query("student_names") String studentNamesCommaSeparated,
                            Callback<APIResponse<SingleClassResponse>> callback);

    /**
     * Unlike the bulk call, the payload here is the created Person itself.
     */
    @POST("/api/class/add_student_v2")
    void addStudent(@Query("class_id") String classId, @Query("student_name") String studentName,
                    Callback<APIResponse<Person>> callback);

    /**
     * Needs both ids. The result is empty, so the caller must update any local list itself after a
     * successful callback.
     */
    @POST("/api/class/remove_student")
    void deleteStudent(@Query("class_id") String classId, @Query("student_id") String studentId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Argument order matters. The second argument is sent as from_student_id and the third as
     * to_student_id, so swapping them swaps the roles the server sees.
     */
    @POST("/api/class/merge_student/merge")
    void mergeStudents(@Query("class_id") String classId, @Query("from_student_id") String studentToDeleteId, @Query("to_student_id") String studentToMergeToId, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * The payload is a SectionDataResponse parameterised with Person, so the callback receives
     * Person entries grouped into sections.
     */
    @GET("/api/class/merge_student/options")
    void getMergeStudentOptions(@Query("class_id") String classId, @Query("student_id") String studentId, Callback<APIResponse<SectionDataResponse<Person>>> callback);

    /**
     * Removes one parent link from a class, identified by both ids. The payload is empty.
     */
    @POST("/api/class/remove_parent")
    void deleteParent(@Query("class_id") String classId, @Query("parent_id") String parentId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Read-only. The parents of the class come back in a ParentsInfoResponse.
     */
    @GET("/api/class/parent_info")
    void getParents(@Query("class_id") String classId, Callback<APIResponse<ParentsInfoResponse>> cb);

    /**
     * Unlike most getters, the payload is the MCClass model itself rather than a dedicated
     * response type.
     */
    @GET("/api/class/info_v2")
    void getClassInfo(@Query("class_id") String classId, Callback<APIResponse<MCClass>> cb);

    @POST("/api/auth/login?classes=1")
    @FormUrlEncoded
    void logIn(@Query("email") String email, @Field("password") String password, @Query("role") String role, Callback<APIResponse<AccountLoginResponse>> cb);

    /**
     * The v2 endpoint takes an access_token. Like every login call here, it always appends
     * classes=1.
     */
    @POST("/api/auth/google_auth_login_v2?classes=1")
    void logInWithGoogle(@Query("role") String role, @Query("access_token") String accessToken, @Query("data_protection_requirements") String dataProtectionRequirements, Callback<APIResponse<AccountLoginResponse>> cb);

    /**
     * The v3 endpoint takes an id_token instead of an access_token. Its parameter order is role,
     * protection requirements, then token, which differs from v2, so positional arguments must
     * match this signature.
     */
    @POST("/api/auth/google_auth_login_v3?classes=1")
    void logInWithGoogleV3(@Query("role") String role, @Query("data_protection_requirements") String dataProtectionRequirements, @Query("id_token") String idToken, Callback<APIResponse<AccountLoginResponse>> cb);

    /**
     * Returns the same AccountLoginResponse as the other sign-in calls, so a single callback type
     * can handle every login path.
     */
    @POST("/api/auth/clever")
    void loginWithClever(@Query("role") String role, @Query("access_token") String accessToken, Callback<APIResponse<AccountLoginResponse>> callback);

    /**
     * Takes no parameters and returns an empty payload.
     */
    @POST("/api/auth/logout")
    void logout(Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Only the email is sent, as a query value. The payload is empty, so success means only that
     * the server accepted the request.
     */
    @POST("/api/auth/reset_password")
    void resetPassword(@Query("email") String email, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * isFirebaseToken is a primitive boolean, so it is always sent as true or false. Null token or
     * person id strings are left out of the URL.
     */
    @POST("/api/auth/register_gcm_token")
    void registerGCMToken(@Query("gcm_token") String token, @Query("person_id") String personId, @Query("is_firebase_token") boolean isFirebaseToken, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Unlike registration, this sends no firebase flag, only the token and the person id.
     */
    @POST("/api/auth/unregister_gcm_token")
    void unregisterGCMToken(@Query("gcm_token") String token, @Query("person_id") String personId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Both auth join calls return JoinClassResponse, while the join-code call below returns
     * JoinedClassResponse, so their callbacks are not interchangeable.
     */
    @POST("/api/auth/join_class/qr_code")
    void joinClassByQRCode(@Query("qr_code") String qrCode, Callback<APIResponse<JoinClassResponse>> cb);

    /**
     * Identifies the class by a class_code value, whereas joinClassByQRCode uses a QR code string.
     */
    @POST("/api/auth/join_class/class_code")
    void joinClassByTempCode(@Query("class_code") String code, Callback<APIResponse<JoinClassResponse>> cb);

    /**
     * This call sits under the class path and returns JoinedClassResponse.
     */
    @POST("/api/class/join_class")
    void joinClassByJoinCode(@Query("join_code") String code, Callback<APIResponse<JoinedClassResponse>> cb);

    /**
     * Sends the same request as joinClassByJoinCode, with an explicit Authorization header from
     * authToken. A null token leaves the header off.
     */
    @POST("/api/class/join_class")
    void joinClassByJoinCodeWithHeader(@Query("join_code") String code, @Header("Authorization") String authToken, Callback<APIResponse<JoinedClassResponse>> cb);

    /**
     * The payload is empty, so success or failure through the callback is the entire answer about
     * the code.
     */
    @GET("/api/class/validate_join_code")
    void validateJoinCode(@Query("join_code") String code, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * The image travels as a base64 string in the form-encoded body, so its size adds to the body
     * rather than the URL. person_id stays in the query.
     */
    @POST("/api/person/upload_profile_photo")
    @FormUrlEncoded
    void uploadProfilePicture(@Query("person_id") String personId, @Field("image_data") String base64Image, Callback<APIResponse<UpdateProfilePictureResponse>> cb);

    /**
     * Takes a photo id instead of image data, so this call uploads nothing.
     */
    @POST("/api/person/set_profile_photo")
    void setProfilePicture(@Query("person_id") String personId, @Query("photo_id") String photoId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Same shape as uploadProfilePicture, for a class icon: class_id goes in the query and the
     * base64 image goes in the form body.
     */
    @POST("/api/class/upload_icon_photo")
    @FormUrlEncoded
    void uploadClassIconPicture(@Query("class_id") String classId, @Field("image_data") String base64Image, Callback<APIResponse<UpdateIconPictureResponse>> cb);

    /**
     * Keyed only by classId. The dashboard data arrives in ClassDashboardInfoResponse.
     */
    @GET("/api/class/get_dashboard_info")
    void getClassDashboardInfo(@Query("class_id") String classId, Callback<APIResponse<ClassDashboardInfoResponse>> cb);

    /**
     * All approval data goes into one item_approval_info string that the caller encodes. Because
     * it is a query parameter, a longer list makes the URL longer.
     */
    @POST("/api/class/bulk_approve_items_v3")
    void bulkApproveFeedObjects(@Query("class_id") String classId, @Query("item_approval_info") String itemApprovalInfo, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * A paged feed. startKey picks where the page begins, and limit is a primitive int, so it is
     * always sent. studentId, folderId, approvalStatus and startKey may be null, in which case
     * that filter or key is omitted from the URL.
     */
    @GET("/api/class/feed_v2")
    void getClassroomItems(@Query("class_id") String classId, @Query("student_id") String studentId,
                           @Query("folder_id") String folderId, @Query("approval_status") String approvalStatus,
                           @Query("start_key") String startKey, @Query("limit") int limit,
                           Callback<APIResponse<ClassItemsResponse>> cb);

    /**
     * The loadAssessments flag is sent as include_dashboard. Both it and limit are primitives, so
     * they are always present in the URL.
     */
    @GET("/api/class/blog/public/feed")
    void getPublicBlogFeed(@Query("blog_id") String blogId, @Query("class_id") String classId,
                           @Query("student_id") String studentId, @Query("folder_id") String folderId,
                           @Query("start_key") String startKey, @Query("limit") int limit,
                           @Query("include_dashboard") boolean loadAssessments,
                           Callback<APIResponse<ClassItemsResponse>> cb);

    /**
     * Fetches one public blog item by item id and class id. The payload is an ItemResponse.
     */
    @GET("/api/class/blog/public/get_item")
    void getPublicBlogItem(@Query("item_id") String itemId, @Query("class_id") String classId,
                           Callback<APIResponse<ItemResponse>> cb);

    /**
     * Takes the same blog, student, folder and class filters as getPublicBlogFeed, minus the
     * paging values. timestamp is a String, so the caller chooses its textual form.
     */
    @GET("/api/class/blog/public/feed/should_refresh")
    void shouldRefreshBlogFeed(@Query("blog_id") String blogId,
                              @Query("student_id") String studentId,
                              @Query("folder_id") String folderId,
                              @Query("timestamp") String timestamp,
                              @Query("class_id") String classId,
                              Callback<APIResponse<ShouldRefreshFeedResponse>> callback);

    /**
     * Sends the class and blog ids and returns an empty payload.
     */
    @GET("/api/class/blog/public/ping")
    void pingBlog(@Query("class_id") String classId, @Query("blog_id") String blogId,
                  Callback<APIResponse<EmptyResponse>> cb);

    /**
     * In this text overload, comment_text travels in the URL query. The callback receives the
     * whole updated Item.
     */
    @POST("/api/class/blog/public/add_comment")
    void addBlogComment(@Query("class_id") String classId, @Query("item_id") String itemId,
                   @Query("comment_text") String text, @Query("user_id") String userId,
                   Callback<APIResponse<Item>> cb);

    /**
     * This multipart overload adds the fixed type=audio. item_id, audio_file and audio_duration
     * are body parts, while class_id and user_id stay in the URL. The String part is sent as plain
     * text, the TypedFile with its own MIME type, and the Double through the adapter's converter.
     * A null Double drops that part.
     */
    @Multipart
    @POST("/api/class/blog/public/add_comment?type=audio")
    void addBlogComment(@Query("class_id") String classId, @Part("item_id") String itemId,
                        @Part("audio_file") TypedFile audioFile,
                        @Part("audio_duration") Double audio_duration,
                        @Query("user_id") String userId, Callback<APIResponse<Item>> cb);

    /**
     * Looks up a blog by its id and returns a BlogResponse.
     */
    @GET("/api/class/blog/get_info")
    void getBlogInfo(@Query("blog_id") String blogId, Callback<APIResponse<BlogResponse>> callback);

    @POST("/api/class/blog/edit")
    void updateBlogSettings(@Query("blog_id") String blogId,
                            @QueryMap Map<String, String> settings,
                            Callback<APIResponse<BlogResponse>> cb);

    /**
     * Posts to the safe_delete path with only the class id, and returns an empty payload.
     */
    @POST("/api/class/safe_delete")
    void deleteClass(@Query("class_id") String classId, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Only password goes into the form body. comments_enabled and password_enabled are Strings
     * rather than booleans, so the caller picks their textual form.
     */
    @POST("/api/class/blog/create")
    @FormUrlEncoded
    void createBlog(@Query("class_id") String classId,
                    @Query("subdomain") String subdomain,
                    @Query("name") String name,
                    @Query("comments_enabled") String comments_enabled,
                    @Query("password_enabled") String password_enabled,
                    @Field("password") String password,
                    Callback<APIResponse<BlogResponse>> cb);

    /**
     * Uses the same edit path as updateBlogSettings, but as multipart: blog_id and header_image
     * are sent as plain-text body parts instead of query values.
     */
    @Multipart
    @POST("/api/class/blog/edit")
    void updateBlogHeaderPhoto(@Part("blog_id") String blogId,
                            @Part("header_image") String headerImage,
                            Callback<APIResponse<BlogResponse>> cb);

    /**
     * Sends one candidate subdomain. The answer arrives in CheckBlogSubdomainIsAvailableResponse.
     */
    @GET("/api/class/blog/subdomain_available")
    void checkBlogSubdomainIsAvailable(@Query("subdomain") String subDomainIsAvailable, Callback<APIResponse<CheckBlogSubdomainIsAvailableResponse>>callback);

    /**
     * Lists the blogs connected to a class. The count endpoint below returns only their number.
     */
    @GET("/api/class/connected_blogs/list")
    void getConnectedBlogs(@Query("class_id") String classId, Callback<APIResponse<ListConnectedBlogResponse>> cb);

    /**
     * A lighter companion to getConnectedBlogs that returns a count payload instead of the list.
     */
    @GET("/api/class/connected_blogs/count")
    void getConnectedBlogsCount(@Query("class_id") String classId, Callback<APIResponse<ConnectedBlogsCountResponse>> cb);

    /**
     * The blog password goes in the form body, while class_id and blog_subdomain stay in the URL.
     */
    @POST("/api/class/connected_blogs/connect")
    @FormUrlEncoded
    void connectBlog(@Query("class_id") String classId, @Query("blog_subdomain") String blogSubdomain,
                     @Field("password") String password, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Identifies the connection by class id and blog id. The payload is empty.
     */
    @POST("/api/class/connected_blogs/remove")
    void removeConnectedBlog(@Query("class_id") String classId, @Query("blog_id") String blogId,
                             Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Like connectBlog, the password travels in the form body. The matched blog comes back as a
     * BlogResponse.
     */
    @POST("/api/blog/lookup")
    @FormUrlEncoded
    void lookupBlog(@Query("blog_subdomain") String subdomain,
                     @Field("password") String password, Callback<APIResponse<BlogResponse>> cb);

    /**
     * All three filters are optional query values. Any passed as null is omitted.
     */
    @GET("/api/class/blog/public/tags_filter")
    void getBlogTagsFilter(@Query("class_id") String classId,
                           @Query("blog_id") String blogId,
                           @Query("person_id") String personId,
                           Callback<APIResponse<BlogTagsFilterResponse>>callback);

    /**
     * Returns a PersonFilterResponse for a public blog, the same payload type as
     * getStudentItemFilterCounts.
     */
    @GET("/api/class/blog/public/students_filter")
    void getBlogStudentsFilter(@Query("class_id") String classId,
                               @Query("blog_id") String blogId,
                               Callback<APIResponse<PersonFilterResponse>> cb);

    /**
     * Takes only class_id, in contrast to the blog variant, which also needs blog_id.
     */
    @GET("/api/class/feed/students_filter")
    void getStudentItemFilterCounts(@Query("class_id") String classId, Callback<APIResponse<PersonFilterResponse>> cb);

    /**
     * Needs both the class id and the item id, and returns an empty payload.
     */
    @POST("/api/class/send_back_as_draft_item")
    void sendBackItemAsDraft(@Query("class_id") String classId, @Query("item_id") String itemId,
                             Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Pages like getClassroomItems: startKey marks the page start and the primitive limit is
     * always sent. There is no approval_status parameter.
     */
    @GET("/api/class/approval_queue_v2")
    void getApprovalQueue(@Query("class_id") String classId, @Query("student_id") String studentId,
                         @Query("folder_id") String folderId, @Query("start_key") String startKey, @Query("limit") int limit,
                          Callback<APIResponse<ClassItemsResponse>> cb);

    /**
     * Takes the same filters as getApprovalQueue, without startKey and limit, plus a
     * caller-formatted timestamp string.
     */
    @GET("/api/class/approval_queue_v2/should_refresh")
    void shouldRefreshApprovalQueueItems(@Query("class_id") String classId, @Query("student_id") String studentId,
                                         @Query("folder_id") String folderId, @Query("timestamp") String timestamp,
                                         Callback<APIResponse<ShouldRefreshFeedResponse>> callback);

    /**
     * Takes the same filters as getClassroomItems, including approval_status, with a timestamp in
     * place of the paging values.
     */
    @GET("/api/class/feed/should_refresh_v2")
    void shouldRefreshClassItems(@Query("class_id") String classId, @Query("student_id") String studentId,
                                 @Query("folder_id") String folderId, @Query("approval_status") String approvalStatus,
                                 @Query("timestamp") String timestamp,
                                 Callback<APIResponse<ShouldRefreshFeedResponse>> callback);

    /**
     * Read-only. The pending requests arrive in PendingParentApprovalsResponse.
     */
    @GET("/api/class/pending_parent_approval_requests")
    void getPendingParentApproval(@Query("class_id") String classId, Callback<APIResponse<PendingParentApprovalsResponse>> cb);

    /**
     * approvalParam is a primitive int, so approval_param is always sent, zero included. The other
     * three ids are omitted if null.
     */
    @POST("/api/class/approve_parent")
    void sendParentApprovalResult(@Query("class_id") String classId, @Query("parent_id") String parentId, @Query("student_id") String studentId,
                                  @Query("approval_param") int approvalParam, Callback<APIResponse<PendingApprovalResultResponse>> cb);

    @POST("/api/class/edit")
    void updateClassSettings(@Query("class_id") String classId, @QueryMap Map<String, String> settings,
                             Callback<APIResponse<SingleClassResponse>> cb);

    /**
     * Pairs with unarchiveClass. Both send only class_id and return an empty payload.
     */
    @POST("/api/class/archive")
    void archiveClass(@Query("class_id") String classId, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Reverses archiveClass with the same request shape.
     */
    @POST("/api/class/unarchive")
    void unarchiveClass(@Query("class_id") String classId, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Takes no parameters. The list comes back in ArchivedClassesResponse.
     */
    @GET("/api/class/archive_list")
    void getArchivedClassesList(Callback<APIResponse<ArchivedClassesResponse>> callback);

    @Multipart
    @POST("/api/profile/edit")
    void savePublicProfileWithIcon(@Query("public_profile_id") String publicProfileId,
                                   @Query("name") String labelText,
                                   @Query("theme") String profileColor,
                                   @Query("description") String descriptionText,
                                   @Part("profile_photo") TypedFile photo,
                                   Callback<APIResponse<PublicProfileResponse>> cb);

    /**
     * Uses the same path as savePublicProfileWithIcon but without the photo part, so it is a plain
     * POST carrying only query values.
     */
    @POST("/api/profile/edit")
    void savePublicProfileWithoutIcon(@Query("public_profile_id") String publicProfileId,
                                   @Query("name") String labelText,
                                   @Query("theme") String profileColor,
                                   @Query("description") String descriptionText,
                                   Callback<APIResponse<PublicProfileResponse>> cb);

    /**
     * In this text overload, comment_text is a query value. The updated Item is returned.
     */
    @POST("/api/item/add_comment")
    void addComment(@Query("item_id") String itemId, @Query("comment_text") String text, @Query("user_id") String userId, Callback<APIResponse<Item>> cb);

    /**
     * In this audio overload, the fixed type=audio is appended and item_id, audio_file and
     * audio_duration become multipart parts. The Double duration goes through the converter, and a
     * null duration drops that part.
     */
    @Multipart
    @POST("/api/item/add_comment?type=audio")
    void addComment(@Part("item_id") String itemId, @Part("audio_file") TypedFile audioFile, @Part("audio_duration") Double audio_duration, @Query("user_id") String userId, Callback<APIResponse<Item>> cb);

    /**
     * The fixed screenshot=1 and send_data=1 are always appended. Retrofit URL-encodes the url
     * argument, so characters such as & or ? inside it do not break the query.
     */
    @GET("/api/util/link_details?screenshot=1&send_data=1")
    void getLinkDetails(@Query("url") String url, Callback<APIResponse<LinkDetailsResponse>>cb);

    /**
     * Same fixed flags and encoding as getLinkDetails, on the screenshot path, returning a
     * LinkScreenshotResponse.
     */
    @GET("/api/util/get_link_screenshot?screenshot=1&send_data=1")
    void getLinkScreenshot(@Query("url") String url, Callback<APIResponse<LinkScreenshotResponse>>cb);

    /**
     * Pairs with unlikeItem. Both send item_id and user_id and return an empty payload.
     */
    @POST("/api/item/add_like")
    void likeItem(@Query("item_id") String itemId, @Query("user_id") String userId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Reverses likeItem with the same request shape.
     */
    @POST("/api/item/remove_like")
    void unlikeItem(@Query("item_id") String itemId, @Query("user_id") String userId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Returns the updated ItemResponse, so the caller can replace its copy of the item.
     */
    @POST("/api/item/add_blog")
    void addItemToBlog(@Query("item_id") String itemId, Callback<APIResponse<ItemResponse>> cb);

    /**
     * Uses the same request and payload shape as addItemToBlog, on the remove_blog path.
     */
    @POST("/api/item/remove_blog")
    void removeItemToBlog(@Query("item_id") String itemId, Callback<APIResponse<ItemResponse>> cb);

    /**
     * messageDate is a primitive double, so message_create_date is always sent, 0.0 included. It
     * is written with Double's toString: for example, 1500000000.0 becomes 1.5E9. loadContent is
     * always sent as true or false.
     */
    @GET("/api/item_v2")
    void getItem(@Query("item_id") String itemId, @Query("load_content") boolean loadContent,
                 @Query("conversation_id") String conversationId, @Query("message_create_date") double messageDate,
                 Callback<APIResponse<ItemResponse>> cb);

    /**
     * Returns an EmailResponse for one item.
     */
    @GET("/api/item/get_parent_question_email")
    void getParentQuestionEmail(@Query("item_id") String itemId, Callback<APIResponse<EmailResponse>> cb);

    /**
     * Returns the notes for one item as a PrivateNoteResponse, the same type that the add, edit
     * and remove calls return.
     */
    @GET("/api/item/private_notes")
    void getPrivateNotes(@Query("item_id") String itemId, Callback<APIResponse<PrivateNoteResponse>> cb);

    /**
     * The fixed type=text selects the text variant. The note's text travels as the comment_text
     * query value.
     */
    @POST("/api/item/private_notes/add?type=text")
    void addPrivateTextNote(@Query("item_id") String itemId, @Query("comment_text") String newNoteText, Callback<APIResponse<PrivateNoteResponse>> cb);

    /**
     * The fixed type=audio selects the audio variant. The primitive double duration is boxed and
     * passed through the converter as a part, so it is always present.
     */
    @Multipart
    @POST("/api/item/private_notes/add?type=audio")
    void addPrivateAudioNote(@Part("item_id") String itemId, @Part("audio_file") TypedFile audioFile, @Part("audio_duration") double durationMilliseconds,
                             Callback<APIResponse<PrivateNoteResponse>> cb);

    /**
     * Identifies the note by its own id, not by the item, and sends the replacement text as the
     * text query value.
     */
    @POST("/api/item/private_notes/edit")
    void editPrivateNote(@Query("private_note_id") String privateNoteId, @Query("text") String updatedNoteText, Callback<APIResponse<PrivateNoteResponse>> cb);

    /**
     * Returns a PrivateNoteResponse rather than an empty payload, unlike most delete calls here.
     */
    @POST("/api/item/private_notes/remove")
    void deletePrivateNote(@Query("private_note_id") String privateNoteId, Callback<APIResponse<PrivateNoteResponse>> cb);

    /**
     * Both the item id and the comment id are needed to name the comment.
     */
    @POST("/api/item/delete_comment")
    void deleteComment(@Query("item_id") String itemId, @Query("comment_id") String commentId, Callback<APIResponse<EmptyResponse>> cb);

    @POST("/api/item/add_zip")
    void uploadItemZipFile(@Query("item_id") String itemId, @Query("type") String zipFileLocType, @Body TypedInput inputAudio, Callback<APIResponse<Item>> cb);

    /**
     * Pairs with removeFlag. Both send only item_id and return an empty payload.
     */
    @POST("/api/item/add_flag")
    void addFlag(@Query("item_id") String itemId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Reverses addFlag with the same request shape.
     */
    @POST("/api/item/remove_flag")
    void removeFlag(@Query("item_id") String itemId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Sends only item_id and returns an empty payload.
     */
    @POST("/api/item/delete")
    void deleteItem(@Query("item_id") String itemId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * loadContent is a primitive boolean and always sent. The copy comes back in
     * DuplicateItemResponse.
     */
    @POST("/api/item/duplicate_v2")
    void duplicateItem(
            @Query("item_id") String itemId,
            @Query("load_content") boolean loadContent,
            @Query("user_id") String userId,
            Callback<APIResponse<DuplicateItemResponse>> callback
    );

    /**
     * doTranscode is always sent as true or false. A null classId or fileExtension is omitted from
     * the URL.
     */
    @POST("/api/item/request_asset_upload")
    void requestAssetUpload(@Query("class_id") String classId, @Query("file_extension") String fileExtension,
                            @Query("do_transcode") boolean doTranscode,
                            Callback<APIResponse<RequestAssetResponse>> cb);

    /**
     * Both passwords go into the form body, not the URL. The payload is an AccountLoginResponse,
     * the same type the login calls return.
     */
    @POST("/api/person/update_password")
    @FormUrlEncoded
    void updatePassword(@Field("old_password") String oldPassword, @Field("new_password") String newPassword, Callback<APIResponse<AccountLoginResponse>> cb);

    /**
     * password travels in the form body while new_email stays in the URL query.
     */
    @POST("/api/person/update_email")
    @FormUrlEncoded
    void updateEmail(@Field("password") String password, @Query("new_email") String newEmail, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * enabled is a primitive boolean, so it is always sent.
     */
    @POST("/api/person/update_push_notification_settings")
    void updatePushNotificationSettings(@Query("enabled") boolean enabled, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Every setting comes from the map, one query parameter per entry. An empty map sends a
     * request with no parameters.
     */
    @POST("/api/person/update_settings")
    void updateAccountSettings(@QueryMap Map<String, String> settings,
                               Callback<APIResponse<EmptyResponse>> cb);

    /**
     * isEnabled is always sent as true or false. The callback receives a
     * FamilyRepliesEnabledResponse.
     */
    @POST("/api/inbox/conversation/edit_settings")
    void updateFamilyReplyEnabled(@Query("conversation_id") String conversationId,
                                  @Query("replies_enabled") boolean isEnabled,
                                  Callback<APIResponse<FamilyRepliesEnabledResponse>> cb);

    /**
     * student_id comes first, and the remaining parameters are taken from the map entries.
     */
    @POST("/api/person/student/edit")
    void updateStudentSettings(@Query("student_id") String studentId,
                               @QueryMap Map<String, String> settings,
                               Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Takes no parameters. The student dashboard comes back in StudentDashboardInfoResponse.
     */
    @GET("/api/person/student/get_dashboard_info_v3")
    void getStudentDashboardInfo(Callback<APIResponse<StudentDashboardInfoResponse>> cb);

    /**
     * The first argument is sent as person_id. class_id and org_id are omitted when null.
     */
    @GET("/api/person/student/info_v2")
    void getStudentInfo(@Query("person_id") String studentId, @Query("class_id") String classId,
                        @Query("org_id") String orgId, Callback<APIResponse<StudentInfoResponse>> cb);

    /**
     * The v2 path takes parent_id, while getFamilyDashboardInfo calls v3 with no parameters. Both
     * return ParentDashboardInfoResponse.
     */
    @GET("/api/person/parent/get_dashboard_info_v2")
    void getParentDashboardInfo(@Query("parent_id") String personId, Callback<APIResponse<ParentDashboardInfoResponse>> cb);

    /**
     * Takes no parameters and returns the same payload type as getParentDashboardInfo.
     */
    @GET("/api/person/parent/dashboard_v3")
    void getFamilyDashboardInfo(Callback<APIResponse<ParentDashboardInfoResponse>> cb);

    /**
     * Paged with startKey and a primitive limit that is always sent. A null startKey omits
     * start_key.
     */
    @GET("/api/person/parent/feed")
    void getFamilyMainFeed(@Query("start_key") String startKey,
                           @Query("limit") int limit,
                           Callback<APIResponse<ChildItemsResponse>> cb);

    /**
     * Takes no parameters and returns FamilyInfoChildrenResponse.
     */
    @GET("/api/person/parent/info")
    void getFamilyConnectedChildren(Callback<APIResponse<FamilyInfoChildrenResponse>> cb);

    /**
     * Keyed by child_id alone. The result is a ChildClassesResponse.
     */
    @GET("/api/person/parent/child_classes")
    void getFamilyConnectedChildClasses(@Query("child_id") String childId, Callback<APIResponse<ChildClassesResponse>> cb);

    /**
     * Returns a TagsResponse, the same payload type as getTags.
     */
    @GET("/api/person/parent/child_class_folders")
    void getFamilyChildClassFolders(@Query("class_id") String classId, @Query("child_id") String childId,
                                    Callback<APIResponse<TagsResponse>> callback);

    /**
     * Sends only child_id and returns an empty payload.
     */
    @POST("/api/person/parent/remove_child_from_parent")
    void removeChildFromParent(@Query("child_id") String childId, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Uses the class_feed path without folder_id, so the request carries no folder filter at all.
     */
    @GET("/api/person/parent/class_feed")
    void getFamilyGetChildJournalForClass(
            @Query("class_id") String classId, @Query("child_id") String childId,
            @Query("start_key") String startKey, @Query("limit") int limit,
            Callback<APIResponse<ChildItemsResponse>> callback
    );

    /**
     * Same path as getFamilyGetChildJournalForClass, with folder_id added. A null folderId makes
     * the request identical to that overload's.
     */
    @GET("/api/person/parent/class_feed")
    void getFamilyGetChildJournalForClassFolder(
            @Query("class_id") String classId, @Query("child_id") String childId,
            @Query("folder_id") String folderId, @Query("start_key") String startKey,
            @Query("limit") int limit,
            Callback<APIResponse<ChildItemsResponse>> callback
    );

    /**
     * The second argument is sent as child_id. tag_id is omitted when null.
     */
    @GET("/api/person/parent/calendar/count")
    void getParentCalendarCounts(
            @Query("class_id") String classId, @Query("child_id") String parentId,
            @Query("tag_id") String tagId,
            Callback<APIResponse<CalendarCountResponse>> callback
    );

    /**
     * timestamp is a primitive long, so it is always sent as plain decimal digits. The second id
     * argument is sent as child_id.
     */
    @GET("/api/person/parent/calendar/items")
    void getParentCalendarItems(
            @Query("class_id") String classId, @Query("timestamp") long timestamp,
            @Query("child_id") String parentId,
            @Query("tag_id") String tagId,
            Callback<APIResponse<CalendarItemsResponse>> callback
    );

    /**
     * Takes no parameters and returns TeacherDashboardInfoResponse.
     */
    @GET("/api/person/teacher/get_dashboard_info_v3")
    void getTeacherDashboardInfo(Callback<APIResponse<TeacherDashboardInfoResponse>> cb);

    /**
     * Same shape as getParentCalendarCounts, on the class path, with student_id in place of
     * child_id.
     */
    @GET("/api/class/calendar/count")
    void getClassCalendarCounts(
            @Query("class_id") String classId, @Query("student_id") String studentId,
            @Query("tag_id") String tagId,
            Callback<APIResponse<CalendarCountResponse>> callback
    );

    /**
     * timestamp is a long and always sent, like the parent calendar items call.
     */
    @GET("/api/class/calendar/items")
    void getClassCalendarItems(
            @Query("class_id") String classId, @Query("timestamp") long timestamp,
            @Query("student_id") String studentId, @Query("tag_id") String tagId,
            Callback<APIResponse<CalendarItemsResponse>> callback
    );

    /**
     * Takes no parameters and returns AppThemeResponse.
     */
    @GET("/api/app/themes")
    void getThemes(Callback<APIResponse<AppThemeResponse>> cb);

    /**
     * Sends only role. The payload type is GDPRProtectionsInfo.
     */
    @GET("/api/app/data_protection")
    void getGDPRProtections(@Query("role") String role, Callback<APIResponse<GDPRProtectionsInfo>> cb);

    /**
     * The payload is an untyped Map from String to Object, so callers must check and cast each
     * value themselves.
     */
    @GET("/api/app/features")
    void getFeatureFlags(Callback<APIResponse<Map<String, Object>>> cb);

    /**
     * Takes no parameters and returns LabelStylesResponse.
     */
    @GET("/api/client_util/drawing_tool/styles")
    void getStyles(Callback<APIResponse<LabelStylesResponse>> cb);

    /**
     * Takes no parameters. getSkillsTagLists also returns SkillListsResponse, but narrowed by
     * class, item or prompt.
     */
    @GET("/api/person/skill_list")
    void getSkillLists(Callback<APIResponse<SkillListsResponse>> callback);

    /**
     * Unlike the other feeds, limit is a boxed Integer here, so passing null omits limit entirely.
     * loadSkill is always sent.
     */
    @GET("/api/class/skills_feed")
    void getSkillFeedItems(@Query("class_id") String classId, @Query("skill_id") String skillId,
                           @Query("load_skill") boolean loadSkill, @Query("student_id") String studentId,
                           @Query("start_key") String startKey, @Query("limit") Integer limit,
                           Callback<APIResponse<ClassItemsResponse>> cb);

    /**
     * fetchAll is sent as all_skills and is always present. A null class, item or prompt id is
     * omitted.
     */
    @GET("/api/skills/skills_info")
    void getSkillsTagLists(
                    @Query("class_id") String classId, @Query("item_id") String itemId, @Query("prompt_id") String promptId,
                    @Query("all_skills") boolean fetchAll, Callback<APIResponse<SkillListsResponse>> callback
    );

    /**
     * The added and removed tag ids each travel as one string that the caller encodes. A null
     * string sends no change list for that side.
     */
    @POST("/api/item/update_item_tags")
    void editItemFolders(@Query("item_id") String itemId, @Query("added_tag_id_list") String addedTagIds,
                         @Query("removed_tag_id_list") String removedTagIds,
                         Callback<APIResponse<EditItemTagsResponse>> callback);

    /**
     * Same added and removed string pattern as editItemFolders, for a prompt. The updated prompt
     * comes back in PromptResponse.
     */
    @POST("/api/prompt/update_tags")
    void updatePromptTags(@Query("prompt_id") String promptId, @Query("added_tag_id_list") String addedTagIds,
                         @Query("removed_tag_id_list") String removedTagIds,
                         Callback<APIResponse<PromptResponse>> callback);

    /**
     * The person ids are sent as tagged_person_id_list and remove_tagged_person_id_list, each as
     * one caller-encoded string.
     */
    @POST("/api/item/update_person_tags")
    void editItemPersonTags(@Query("item_id") String itemId, @Query("tagged_person_id_list") String addedPersonIds,
                            @Query("remove_tagged_person_id_list") String removedPersonIds, Callback<APIResponse<EditPeopleTagsResponse>> callback);

    /**
     * itemId is optional. When null, the message is sent without item_id.
     */
    @POST("/api/inbox/conversation/add_message")
    void sendConversationMessage(
            @Query("conversation_id") String conversationId,
            @Query("text") String messageContent, @Query("item_id") String itemId,
            Callback<APIResponse<SendConversationMessageResponse>> callback
    );

    /**
     * A message is named by conversation_id plus message_create_date, so the double must match the
     * server's value. Because it is primitive, it is always sent, written with Double's toString.
     */
    @POST("/api/inbox/conversation/message/add_attachment")
    void addConversationMessageAttachment(
            @Query("conversation_id") String conversationId,
            @Query("item_id") String itemId, @Query("message_create_date") double messageDate,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Identifies the message the same way as the attachment call and replaces its text with
     * messageContent.
     */
    @POST("/api/inbox/conversation/message/edit")
    void editConversationMessage(
            @Query("conversation_id") String conversationId,
            @Query("text") String messageContent, @Query("message_create_date") double messageDate,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Uses the same conversation id plus create date pair as the other message calls, and sends
     * nothing else.
     */
    @POST("/api/inbox/conversation/message/delete")
    void deleteConversationMessage(
            @Query("conversation_id") String conversationId,
            @Query("message_create_date") double messageDate,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Sends the same pair as deleteConversationMessage, but on the delete_attachment path.
     */
    @POST("/api/inbox/conversation/message/delete_attachment")
    void deleteConversationMessageAttachment(
            @Query("conversation_id") String conversationId,
            @Query("message_create_date") double messageDate,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * This overload sends last_timestamp, which is always present because it is a primitive
     * double, so it is the one for requests relative to an earlier timestamp.
     */
    @GET("/api/inbox/conversation/get_class_messages")
    void getConversationMessageClass(
            @Query("conversation_id") String conversationId,
            @Query("last_timestamp") double lastTimestamp, @Query("limit") int limit,
            Callback<APIResponse<ConversationMessagesResponse>> callback
    );

    /**
     * This overload omits last_timestamp entirely. Apart from that, it sends the same request as
     * the overload above.
     */
    @GET("/api/inbox/conversation/get_class_messages")
    void getConversationMessageClass(
            @Query("conversation_id") String conversationId,
            @Query("limit") int limit,
            Callback<APIResponse<ConversationMessagesResponse>> callback
    );

    /**
     * Sends the item id and target language and returns CommentsTranslationResponse.
     */
    @GET("/api/translate/item/comments")
    void translateComments(
            @Query("item_id") String itemId, @Query("target_lang") String targetLang,
            Callback<APIResponse<CommentsTranslationResponse>> callback
    );

    /**
     * Translates one comment by its id. The payload type comes from the translation model package.
     */
    @GET("/api/translate/comment")
    void translateSingleComment(
            @Query("comment_id") String commentId, @Query("target_lang") String targetLang,
            Callback<APIResponse<SingleCommentTranslationResponse>> callback
    );

    /**
     * commentIds is one caller-encoded string. message_create_date is a primitive double and
     * always sent, alongside conversation_id.
     */
    @GET("/api/translate/item_and_comments")
    void translateItemAndComments(
            @Query("item_id") String itemId, @Query("target_lang") String targetLang,
            @Query("comment_ids") String commentIds, @Query("conversation_id") String conversationId,
            @Query("message_create_date") double messageDate,
            Callback<APIResponse<ItemAndCommentsTranslationResponse>> callback
    );

    /**
     * This overload sends no last_timestamp. The one below adds it.
     */
    @GET("/api/inbox/conversation/get_parent_messages")
    void getConversationMessageFamily(
            @Query("conversation_id") String conversationId,
            @Query("limit") int limit,
            Callback<APIResponse<ConversationMessagesResponse>> callback
    );

    /**
     * Identifies the message by conversation id plus message_create_date, like the other message
     * calls, and returns the same payload type as translateSingleComment.
     */
    @GET("/api/translate/message")
    void translateFamilyChatMessage(
            @Query("conversation_id") String conversationId,
            @Query("message_create_date") double messageDate,
            @Query("target_lang") String targetLang,
            Callback<APIResponse<SingleCommentTranslationResponse>> callback
    );

    /**
     * last_timestamp is a primitive double here, so it is always sent, written with Double's
     * toString.
     */
    @GET("/api/inbox/conversation/get_parent_messages")
    void getConversationMessageFamily(
            @Query("conversation_id") String conversationId,
            @Query("last_timestamp") double lastTimestamp,
            @Query("limit") int limit,
            Callback<APIResponse<ConversationMessagesResponse>> callback
    );

    /**
     * types is one caller-encoded string. A null itemId creates the announcement without item_id.
     */
    @POST("/api/inbox/announcement/create")
    void createAnnouncement(
            @Query("class_id") String classId,
            @Query("text") String messageContent,
            @Query("types") String types,
            @Query("item_id") String itemId,
            Callback<APIResponse<CreateAnnouncementResponse>> callback
    );

    /**
     * The teacher and family summaries share InboxSummaryResponse, while the student summary uses
     * StudentInboxSummaryResponse.
     */
    @GET("/api/inbox/summary/teacher")
    void getInboxSummaryTeacher(@Query("class_id") String classId,
                             Callback<APIResponse<InboxSummaryResponse>> cb);

    /**
     * Keyed by class_id. The result is a StudentInboxSummaryResponse.
     */
    @GET("/api/inbox/summary/student")
    void getInboxSummaryStudent(@Query("class_id") String classId,
                                Callback<APIResponse<StudentInboxSummaryResponse>> cb);

    /**
     * Takes no class id, unlike the teacher and student summaries.
     */
    @GET("/api/inbox/summary/parent")
    void getInboxSummaryFamily(Callback<APIResponse<InboxSummaryResponse>> cb);

    /**
     * Fetches one notification by id, returning NotificationInfoResponse.
     */
    @GET("/api/notification/info")
    void getNotificationInfo(@Query("notification_id") String notificationId, Callback<APIResponse<NotificationInfoResponse>>cb);

    /**
     * Returns a MarkNotificationSeenResponse rather than an empty payload.
     */
    @POST("/api/notification/mark_clicked_v2")
    void markNotificationSeen(@Query("notification_id") String notificationId, Callback<APIResponse<MarkNotificationSeenResponse>> cb);

    /**
     * All ids are sent in one item_ids string, joined by the caller.
     */
    @POST("/api/item/update_seen_state_v2")
    void updateSeemState(@Query("item_ids") String ids, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * hasPermission is always sent as true or false. A null startKey omits start_key, and the
     * payload is the nested ParentNotificationSectionDataResponse type.
     */
    @GET("/api/person/parent/notifications")
    void getParentNotifications(@Query("start_key") String startKey, @Query("has_push_permission") boolean hasPermission,
                                Callback<APIResponse<NotificationSectionDataResponse.ParentNotificationSectionDataResponse>> cb);

    /**
     * The argument is sent as child_id. The payload is empty.
     */
    @POST("/api/person/parent/upgrade_account")
    void upgradeAccount(@Query("child_id") String studentId, Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Uses the same paging and permission flag as the parent notifications, with class_id added,
     * and returns the nested Student section type.
     */
    @GET("/api/class/student_notifications")
    void getStudentNotifications(@Query("class_id") String classId, @Query("start_key") String startKey,
                                 @Query("has_push_permission") boolean hasPermission,
                                Callback<APIResponse<NotificationSectionDataResponse.StudentNotificationSectionDataResponse>> cb);

    /**
     * Same request shape as getStudentNotifications, on the teacher path, returning the Teacher
     * section type.
     */
    @GET("/api/class/teacher_notifications")
    void getTeacherNotifications(@Query("class_id") String classId, @Query("start_key") String startKey,
                                 @Query("has_push_permission") boolean hasPermission,
                                Callback<APIResponse<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse>> cb);

    /**
     * The three logDebugInfo calls share one path. The variants add a query map and an elapsed
     * time, with msg and type always first.
     */
    @POST("/api/debug/log")
    void logDebugInfo(@Query("msg") String msg, @Query("type") String type, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Each map entry becomes a query parameter, with the value written through its toString. For
     * example, a map from count to 3 adds count=3 to the URL.
     */
    @POST("/api/debug/log")
    void logDebugInfoWithPayload(@Query("msg") String msg, @Query("type") String type,
                                 @QueryMap Map<String, Object> payload,
                                 Callback<APIResponse<EmptyResponse>> cb);

    /**
     * elapsed_time is a primitive long, so it is always sent, before the map entries are appended.
     */
    @POST("/api/debug/log")
    void logDebugInfoWithTiming(@Query("msg") String msg, @Query("type") String type,
                                @Query("elapsed_time") long elapsedTimeMilliseconds,
                                @QueryMap Map<String, Object> payload,
                                Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Takes no parameters and returns an empty payload.
     */
    @POST("/api/device/first_launch")
    void registerDevice(Callback<APIResponse<EmptyResponse>> cb);

    /**
     * click_info is one caller-encoded string sent as a query value.
     */
    @POST("/api/email/click")
    void registerEmailClick(@Query("click_info") String clickInfo, Callback<APIResponse<EmptyResponse>> cb);

    /**
     * Beta
     */
    @GET("/api/beta/version_check")
    void versionCheck(Callback<APIResponse<VersionCheckResponse>> cb);


    /**
     * Takes no parameters and returns PromptCollectionsResponse.
     */
    @GET("/api/prompt/collection/user_collections")
    void getPromptCollectionsForUser(Callback<APIResponse<PromptCollectionsResponse>> callback);

    /**
     * The three per-class maps each travel as one caller-encoded string. scheduled_publish_date is
     * a boxed Long, so null omits it.
     */
    @POST("/api/prompt/create_class_copies")
    void duplicatePromptForClasses(
            @Query("prompt_id") String promptId,
            @Query("assignee_ids_map") String assigneeIdsForClasses,
            @Query("tag_ids_map") String tagIdsForClasses,
            @Query("skill_ids_map") String skillIdsForClasses,
            @Query("scheduled_publish_date") Long datePublished,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * scheduledPublishDate is a boxed Double, so null omits scheduled_publish_date. The three
     * booleans are primitives and always sent, and every null String is left out of the URL.
     */
    @POST("/api/prompt/add")
    void createNewPromptNoAudio(@Query("class_id") String classId, @Query("name") String title,
                              @Query("scheduled_publish_date") Double scheduledPublishDate,
                              @Query("text") String instructions, @Query("teacher_notes") String teacherNotes,
                              @Query("example_item_id") String exampleItemId,
                              @Query("template_item_id") String templateItemId,
                              @Query("assignee_ids") String assigneeIds,
                              @Query("assigned_to_entire_class") boolean assignedToEntireClass,
                              @Query("skill_ids") String skillIds, @Query("folder_ids") String tagIds,
                              @Query("is_draft") boolean isDraft,
                              @Query("grade_levels") String gradeLevels,
                              @Query("display_keywords") String displayKeywords,
                              @Query("library_audiences") String promptAudiences,
                              @Query("delete_audio_instructions") boolean deleteAudioInstructions,
                              Callback<APIResponse<PromptResponse>> callback);

    /**
     * Only audio_file is a body part, and every other value is a query parameter. durationSeconds
     * is a primitive float, always sent and written with Float's toString, so 12.5f becomes 12.5.
     */
    @Multipart
    @POST("/api/prompt/add")
    void createNewPromptWithAudio(@Query("class_id") String classId, @Query("name") String title,
                                @Query("scheduled_publish_date") Double scheduledPublishDateMS,
                                @Query("text") String instructions, @Query("teacher_notes") String teacherNotes,
                                @Query("example_item_id") String exampleItemId,
                                @Query("template_item_id") String templateItemId,
                                @Query("assignee_ids") String assigneeIds,
                                @Query("assigned_to_entire_class") boolean assignedToEntireClass,
                                @Query("skill_ids") String skillIds, @Query("folder_ids") String tagIds,
                                @Query("is_draft") boolean isDraft,
                                @Query("grade_levels") String gradeLevels,
                                @Query("display_keywords") String displayKeywords,
                                @Query("library_audiences") String promptAudiences,
                                @Part("audio_file") TypedFile audioFile,
                                @Query("audio_format") String audioFormat,
                                @Query("audio_duration") float durationSeconds,
                                @Query("delete_audio_instructions") boolean deleteAudioInstructions,
                                Callback<APIResponse<PromptResponse>> callback);

    /**
     * Adds prompt_id to the same parameter list as createNewPromptWithAudio, on the edit path.
     * audio_file is again the only multipart part.
     */
    @Multipart
    @POST("/api/prompt/edit")
    void editPromptWithAudio(@Query("class_id") String classId,
                           @Query("prompt_id") String promptId,
                           @Query("name") String title,
                           @Query("scheduled_publish_date") Double scheduledPublishDateMS,
                           @Query("text") String instructions, @Query("teacher_notes") String teacherNotes,
                           @Query("example_item_id") String exampleItemId,
                           @Query("template_item_id") String templateItemId,
                           @Query("assignee_ids") String assigneeIds,
                           @Query("assigned_to_entire_class") boolean assignedToEntireClass,
                           @Query("skill_ids") String skillIds, @Query("folder_ids") String tagIds,
                           @Query("is_draft") boolean isDraft,
                           @Query("grade_levels") String gradeLevels,
                           @Query("display_keywords") String displayKeywords,
                           @Query("library_audiences") String promptAudiences,
                           @Part("audio_file") TypedFile audioFile,
                           @Query("audio_format") String audioFormat,
                           @Query("audio_duration") float durationSeconds,
                           @Query("delete_audio_instructions") boolean deleteAudioInstructions,
                           Callback<APIResponse<PromptResponse>> callback);

    /**
     * Sends the same query values as editPromptWithAudio, but with no audio part, format or
     * duration, so it is a plain POST.
     */
    @POST("/api/prompt/edit")
    void editPromptNoAudio(@Query("class_id") String classId,
                                  @Query("prompt_id") String promptId,
                                  @Query("name") String title,
                                  @Query("scheduled_publish_date") Double scheduledPublishDateMS,
                                  @Query("text") String instructions, @Query("teacher_notes") String teacherNotes,
                                  @Query("example_item_id") String exampleItemId,
                                  @Query("template_item_id") String templateItemId,
                                  @Query("assignee_ids") String assigneeIds,
                                  @Query("assigned_to_entire_class") boolean assignedToEntireClass,
                                  @Query("skill_ids") String skillIds, @Query("folder_ids") String tagIds,
                                  @Query("is_draft") boolean isDraft,
                                  @Query("grade_levels") String gradeLevels,
                                  @Query("display_keywords") String displayKeywords,
                                  @Query("library_audiences") String promptAudiences,
                                  @Query("delete_audio_instructions") boolean deleteAudioInstructions,
                                  Callback<APIResponse<PromptResponse>> callback);

    /**
     * A null personId omits person_id. The result is a PromptDetailsResponse.
     */
    @GET("/api/prompt/responses")
    void getPromptDetailsWithResponses(@Query("prompt_id") String promptId,
                                       @Query("person_id") String personId,
                                       Callback<APIResponse<PromptDetailsResponse>> callback);

    /**
     * The three filter_to flags are primitive booleans, so all three are always sent. A null
     * startKey omits start_key.
     */
    @GET("/api/prompt/feed")
    void getPromptFeed(@Query("class_id") String classId,
                           @Query("user_id") String userId,
                           @Query("prompt_states") String promptStates,
                           @Query("filter_to_needs_response") boolean filterToNeedsResponse,
                           @Query("filter_to_has_response") boolean filterToHasResponse,
                           @Query("filter_to_drafts") boolean filterToDrafts,
                           @Query("start_key") String startKey,
                            @Query("folder_id") String folderId,
                           Callback<APIResponse<PromptsFeedResponse>> callback);

    /**
     * Each sharing list is one caller-encoded string. The result is a PromptSubmissionResponse.
     */
    @POST("/api/prompt/add_to_school_library")
    void submitPromptToOrgLibrary(
            @Query("prompt_id") String promptId,
            @Query("grade_levels") String promptGradeLevels,
            @Query("subjects") String promptSubjects,
            @Query("orgs_shared_with") String orgs,
            @Query("districts_shared_with") String districts,
            Callback<APIResponse<PromptSubmissionResponse>> callback
    );

    /**
     * Same shape as the class calendar counts, on the prompt path.
     */
    @GET("/api/prompt/calendar/count")
    void getPromptCalendarCounts(
            @Query("class_id") String classId,
            @Query("student_id") String studentId,
            @Query("tag_id") String tagId,
            Callback<APIResponse<CalendarCountResponse>> callback
    );

    /**
     * timestampMs is a long and always sent. The payload is a PromptsFeedResponse, like
     * getPromptFeed.
     */
    @GET("/api/prompt/calendar/prompts")
    void getPromptFeedForDate(
            @Query("class_id") String classId,
            @Query("student_id") String studentId,
            @Query("tag_id") String tagId,
            @Query("timestamp") long timestampMs,
            Callback<APIResponse<PromptsFeedResponse>> callback
    );


    /**
     * The third argument is sent as filter_val. The payload is a SkillsResponse.
     */
    @GET("/api/skills/get_skill_stat_grid")
    void getSkillsStatsGrid(
            @Query("class_id") String classId,  @Query("code_prefix") String codePrefix,
            @Query("filter_val") String studentFilter,
            Callback<APIResponse<SkillsResponse>> callback);

    /**
     * Sends class_id and org_id and returns SkillsFilterResponse.
     */
    @GET("/api/skills/get_skill_stat_filters")
    void getSkillsGridFilters(
            @Query("class_id") String classId, @Query("org_id") String orgId,
            Callback<APIResponse<SkillsFilterResponse>> callback);

    /**
     * Pairs with unarchiveSkill. Both send only skill_id and return an empty payload.
     */
    @POST("/api/skills/archive_skill")
    void archiveSkill(
            @Query("skill_id") String skillId,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Reverses archiveSkill with the same request shape.
     */
    @POST("/api/skills/unarchive_skill")
    void unarchiveSkill(
            @Query("skill_id") String skillId,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Returns the created skill directly as SkillsResponse.Skill. grades is sent as the singular
     * grade parameter.
     */
    @POST("/api/skills/create_skill")
    void createSkill(
            @Query("name") String skillName,
            @Query("subject") String subject,
            @Query("category") String category,
            @Query("grade") String grades,
            @Query("code") String code,
            @Query("description") String description,
            Callback<APIResponse<SkillsResponse.Skill>> callback
    );

    /**
     * Takes the same fields as createSkill, plus skill_id, but returns an empty payload instead of
     * the skill.
     */
    @POST("/api/skills/update_skill")
    void updateSkill(
            @Query("skill_id") String skillId,
            @Query("name") String skillName,
            @Query("subject") String subject,
            @Query("category") String category,
            @Query("grade") String grades,
            @Query("code") String code,
            @Query("description") String description,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * The changes go in one update_dict string encoded by the caller. The updated item comes back
     * as an ItemResponse.
     */
    @POST("/api/skills/update_item_assessments")
    void updateItemAssessments(
            @Query("class_id") String classId,
            @Query("item_id") String itemId,
            @Query("update_dict") String updateDictString,
            Callback<APIResponse<ItemResponse>> callback
    );

    /**
     * Returns PredefinedIconsResponse, the same type as getClassIcons.
     */
    @GET("/api/person/icons_v2")
    void getPredefinedIcons(@Query("student_id") String studentId, @Query("class_id") String classId,
                            Callback<APIResponse<PredefinedIconsResponse>> callback);

    /**
     * Keyed by class_id alone.
     */
    @GET("/api/class/icons")
    void getClassIcons(@Query("class_id") String classId,
                            Callback<APIResponse<PredefinedIconsResponse>> callback);

    /**
     * Only password goes into the form body, and the seven other values go into the query. A null
     * classId, childId or qrCode is omitted.
     */
    @POST("/api/person/parent/create")
    @FormUrlEncoded
    void createParentAccount(@Query("email") String email, @Field("password") String password,
                             @Query("first_name") String firstName, @Query("last_name") String lastName,
                             @Query("class_id") String classId, @Query("child_id") String childId,
                             @Query("qr_code") String qrCode,
                             @Query("data_protection_requirements") String gdprNodeIds,
                             Callback<APIResponse<CreateParentResponse>> callback);

    /**
     * Same form-body handling of password as createParentAccount, without the class, child or QR
     * values.
     */
    @POST("/api/person/teacher/create")
    @FormUrlEncoded
    void createTeacherAccount(@Query("email") String email, @Field("password") String password,
                             @Query("first_name") String firstName, @Query("last_name") String lastName,
                             @Query("data_protection_requirements") String gdprNodeIds,
                             Callback<APIResponse<CreateTeacherResponse>> callback);

    /**
     * The password is sent in the form body. joinCode is a query value and is omitted when null.
     */
    @POST("/api/person/student/create")
    @FormUrlEncoded
    void createStudentAccount(@Query("email") String email, @Field("password") String password,
                              @Query("first_name") String firstName, @Query("last_name") String lastName,
                              @Query("join_code") String joinCode,
                              Callback<APIResponse<CreateStudentResponse>> callback);

    /**
     * Pairs with unarchivePrompt. Both return the updated PromptResponse.
     */
    @POST("/api/prompt/archive")
    void archivePrompt(@Query("prompt_id") String promptId, Callback<APIResponse<PromptResponse>> callback);

    /**
     * Reverses archivePrompt with the same request shape.
     */
    @POST("/api/prompt/unarchive")
    void unarchivePrompt(@Query("prompt_id") String promptId, Callback<APIResponse<PromptResponse>> callback);

    /**
     * Paged by startKey and a primitive limit that is always sent.
     */
    @GET("/api/person/parent/get_child_items_v2")
    void getChildItems(@Query("parent_id") String parentId, @Query("child_id") String childId,
                       @Query("start_key") String startKey, @Query("limit") int limit,
                       Callback<APIResponse<ChildItemsResponse>> cb);

    /**
     * Takes the same parent and child ids as getChildItems, plus a caller-formatted timestamp
     * string.
     */
    @GET("/api/person/parent/get_child_items_v2/should_refresh")
    void shouldRefreshChildItems(@Query("parent_id") String parentId, @Query("child_id") String childId,
                                 @Query("timestamp") String timestamp,
                                 Callback<APIResponse<ShouldRefreshFeedResponse>> callback);

    /**
     * This one-argument overload calls a different path, feed_should_refresh, with only the
     * timestamp.
     */
    @GET("/api/person/parent/feed_should_refresh")
    void  shouldRefreshChildItems(@Query("timestamp") String timestamp,
                                  Callback<APIResponse<ShouldRefreshFeedResponse>> callback);

    /**
     * Sends only prompt_id and returns an empty payload.
     */
    @POST("/api/prompt/library_v2/unbookmark_prompt")
    void unbookmarkPrompt(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Sends the prompt id together with a share token, on the share path.
     */
    @POST("/api/prompt/share/add_v2")
    void bookmarkPromptWithShareToken(
            @Query("prompt_id") String promptId,
            @Query("share_token") String shareToken,
            Callback<APIResponse<BookmarkPromptResponse>> callback
    );

    /**
     * A null collectionId omits prompt_collection_id.
     */
    @POST("/api/prompt/library_v2/bookmark_prompt")
    void bookmarkPrompt(
            @Query("class_id") String classId,
            @Query("prompt_id") String promptId,
            @Query("prompt_collection_id") String collectionId,
            Callback<APIResponse<BookmarkPromptResponse>> callback
    );

    /**
     * Keyed by class_id. The result is PromptLibraryInfoResponse.
     */
    @GET("/api/prompt/library_v2/info")
    void getPromptLibraryInfo(
            @Query("class_id") String classId,
            Callback<APIResponse<PromptLibraryInfoResponse>> callback
    );

    /**
     * Returns the updated PromptResponse.
     */
    @POST("/api/prompt/remove_from_school_library")
    void removePromptFromOrgLibrary(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<PromptResponse>> callback
    );

    /**
     * Sends only prompt_id and returns a PromptResponse, like removePromptFromOrgLibrary.
     */
    @POST("/api/prompt/library_v2/submission/remove_prompt")
    void removePromptFromSubmissionQueueOrLibrary(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<PromptResponse>> callback
    );

    /**
     * Like submitPromptToOrgLibrary, but sends only grade levels and subjects, with no org or
     * district lists.
     */
    @POST("/api/prompt/library_v2/submission/submit_prompt")
    void submitPromptToPublicLibrary(
            @Query("prompt_id") String promptId,
            @Query("grade_levels") String promptGradeLevels,
            @Query("subjects") String promptSubjects,
            Callback<APIResponse<PromptSubmissionResponse>> callback
    );

    /**
     * prompts is an APIObjectList sent as a query value, so the URL holds whatever its toString
     * produces.
     */
    @POST("/api/prompt/collection/new")
    void createNewCollection(
            @Query("name") String collectionName,
            @Query("prompts") APIObjectList<Prompt> prompts,
            @Query("theme") String collectionColor,
            @Query("description") String collectionDescription,
            @Query("audiences") String collectionAudiences,
            Callback<APIResponse<PromptCollectionResponse>> callback
    );

    /**
     * Sends only prompt_collection_id and returns an empty payload.
     */
    @POST("/api/prompt/collection/delete")
    void deleteCollection(
            @Query("prompt_collection_id") String collectionId,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * promptIds is an APIObjectList of Strings, also written into the query through its toString.
     */
    @POST("/api/prompt/collection/edit")
    void editPromptCollection(
            @Query("prompt_collection_id") String collectionId,
            @Query("prompts") APIObjectList<String> promptIds,
            @Query("name") String collectionName,
            @Query("theme") String collectionColor,
            @Query("description") String collectionDescription,
            Callback<APIResponse<PromptCollectionResponse>> callback
    );

    /**
     * Fetches one prompt by id and returns a PromptResponse.
     */
    @GET("/api/prompt")
    void getUserPrompt(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<PromptResponse>> callback
    );

    /**
     * The second argument is sent as user_prompt_id. A null value omits it.
     */
    @GET("/api/prompt/share/get")
    void getLibraryPrompt(
            @Query("prompt_id") String promptId,
            @Query("user_prompt_id") String promptUserId,
            Callback<APIResponse<PromptResponse>> callback
    );

    /**
     * Fetches one collection by id and returns a PromptCollectionResponse.
     */
    @GET("/api/prompt/collection")
    void getPromptCollectionById(
            @Query("prompt_collection_id") String promptCollectionId,
            Callback<APIResponse<PromptCollectionResponse>> callback
    );

    /**
     * Sends only prompt_id and returns an empty payload.
     */
    @POST("/api/prompt/delete")
    void deletePrompt(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * Returns a DuplicatedUserPromptResponse, the same type as duplicatePromptFromPublicLibrary.
     */
    @POST("/api/prompt/create_user_copy")
    void copyUserPrompt(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<DuplicatedUserPromptResponse>> callback
    );

    /**
     * createDateMs is a primitive double and always sent, written with Double's toString, so
     * 1600000000000.0 becomes 1.6E12.
     */
    @POST("/api/item/update_create_date")
    void updateItemDate(
            @Query("item_id") String itemId,
            @Query("create_date") double createDateMs,
            Callback<APIResponse<EmptyResponse>> callback
    );

    /**
     * isDraft is always sent. The copy comes back as a DuplicatedUserPromptResponse.
     */
    @POST("/api/prompt/duplicate")
    void duplicatePromptFromPublicLibrary(
            @Query("prompt_id") String promptId,
            @Query("class_id") String classId,
            @Query("is_draft") boolean isDraft,
            Callback<APIResponse<DuplicatedUserPromptResponse>> callback
    );

    /**
     * The enum value is written into the query with its toString, which for an enum without an
     * override is the constant's name.
     */
    @POST("/api/person/add_seen_feature_nux")
    void recordNuxView(
            @Query("seen_feature") PlusInfo.NuxType seenFeature,
            Callback<APIResponse<PlusInfoResponse>> callback
    );

    /**
     * Takes no parameters and returns a PlusInfoResponse, like validatePurchase.
     */
    @POST("/api/purchase/start_trial")
    void startPlusTrial(Callback<APIResponse<PlusInfoResponse>> callback);

    /**
     * The fixed context=ADD_CHILD is always appended, while scanShortcutQRCode uses SHORTCUT_SCAN
     * on the same path.
     */
    @GET("/api/qr_code/scan?context=ADD_CHILD")
    void scanAddChildQRCode(
            @Query("qr_code") String qrCode,
            Callback<APIResponse<AddChildQRCodeResponse>> callback
    );

    /**
     * Sends current_role along with the code. The payload type differs from scanAddChildQRCode.
     */
    @GET("/api/qr_code/scan?context=SHORTCUT_SCAN")
    void scanShortcutQRCode(
            @Query("qr_code") String qrCode,
            @Query("current_role") String currentRole,
            Callback<APIResponse<ShortcutQRCodeResponse>> callback
    );

    /**
     * Sends the link id and current_role and returns PromptStudentLinkInfoResponse.
     */
    @GET("/api/prompt/student_link/info")
    void getPromptStudentLinkInfo(
            @Query("link_id") String linkId,
            @Query("current_role") String currentRole,
            Callback<APIResponse<PromptStudentLinkInfoResponse>> callback
    );

    /**
     * isPromptPublic is always sent. The payload is the PromptSharePayload model itself.
     */
    @GET("/api/prompt/share/links")
    void getPromptSharePayload(
            @Query("prompt_id") String promptId,
            @Query("is_public_prompt") boolean isPromptPublic,
            Callback<APIResponse<PromptSharePayload>> callback
    );

    /**
     * Sends only item_id and returns an ExportItemToPdfResponse.
     */
    @POST("/api/item/to_pdf")
    void exportToPdf(
        @Query("item_id") String itemId,
        Callback<APIResponse<ExportItemToPdfResponse>> callback
    );

    /**
     * The prompt counterpart of exportToPdf, returning an ExportPromptToPdfResponse.
     */
    @POST("/api/prompt/to_pdf")
    void exportPromptToPdf(
            @Query("prompt_id") String promptId,
            Callback<APIResponse<ExportPromptToPdfResponse>> callback
    );

    /**
     * Pairs with removePromptFromCollection. Both return the updated PromptCollectionResponse.
     */
    @POST("/api/prompt/collection/add_prompt")
    void addPromptToCollection(
            @Query("prompt_id") String promptId,
            @Query("prompt_collection_id") String collectionId,
            Callback<APIResponse<PromptCollectionResponse>> callback
    );

    /**
     * Reverses addPromptToCollection with the same request shape.
     */
    @POST("/api/prompt/collection/remove_prompt")
    void removePromptFromCollection(
            @Query("prompt_id") String promptId,
            @Query("prompt_collection_id") String collectionId,
            Callback<APIResponse<PromptCollectionResponse>> callback
    );

    // Tags v2
    @GET("/api/class/tags_v2")
    void getTags(@Query("class_id") String classId,
                 @Query("person_id") String personId,
                 @Query("mode") String mode,
                 Callback<APIResponse<TagsResponse>> callback);

    /**
     * The tag colour is sent as a String value. The created tag comes back in CreateTagResponse.
     */
    @POST("/api/class/tags/add")
    void addTag(@Query("class_id") String classId,
                @Query("tag_name") String tagName,
                @Query("tag_color_value") String tagColorValue,
                Callback<APIResponse<CreateTagResponse>> callback);

    /**
     * The tag's changed values come from the map, one query parameter per entry, after class_id
     * and tag_id.
     */
    @POST("/api/class/tags/edit")
    void updateTag(@Query("class_id") String classId,
                   @Query("tag_id") String tagId,
                   @QueryMap Map<String, String> values,
                   Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Needs both class_id and tag_id, and returns an empty payload.
     */
    @POST("/api/class/tags/remove")
    void removeTag(@Query("class_id") String classId,
                   @Query("tag_id") String tagId,
                   Callback<APIResponse<EmptyResponse>> callback);

    /**
     * Sends class_id and teacher_id and returns an empty payload.
     */
    @POST("/api/class/remove_teacher")
    void removeTeacher(@Query("class_id") String classId,
                       @Query("teacher_id") String teacherId,
                       Callback<APIResponse<EmptyResponse>> cb);

    /**
     * The third argument is sent under the query name inviterId, exactly as written.
     */
    @POST("/api/class/send_invite_coteacher_email")
    void inviteCoTeacher(@Query("class_id") String classId,
                         @Query("to_address") String to_address,
                         @Query("inviterId") String inviterId,
                         Callback<APIResponse<EmptyResponse>> cb);

}
