/*
 * Declares the HTTP calls the app makes to the service as a Retrofit interface. Each method's
 * annotations give the verb, the relative path and how every argument is sent (query string, form
 * field, multipart part, header or raw body), and Retrofit builds the request from them. Most
 * paths carry a {uid} segment and begin without a slash, so they resolve under the base URL; the
 * two /v1/users/edu calls start with a slash and resolve from the host root. Results come back
 * parsed into model types, or as a raw ResponseBody or Response when the caller reads the stream,
 * status or headers itself. The methods share no state and can be called in any order.
 */
package flipboard.service;

import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import pb.l_2;

/**
 * Retrofit API of the Flipboard service.
 */
public interface FlipboardApi {
    /**
     * The section id travels as the section query parameter after the {uid} path segment; Retrofit
     * leaves out null query values, so a null section drops the parameter.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    l_2<ContentGuideResponse> getSectionContentGuide(
            @Query("section") String section);

    @GET("v1/flipboard/checkUsername/{uid}")
    l_2<CheckUsernameResponse> checkUsername(
            @Query("username") String username);

    @GET("v1/flipboard/checkEmail/{uid}")
    l_2<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * premium=1 is fixed in the path string, and this path has no {uid} segment, so the same
     * request goes out whoever is signed in.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    l_2<ConfigContentGuide> getContentGuide();

    /**
     * Several methods below post to updateBoard and differ only in which query parameters they
     * send; this one changes title and description. version is an int and so is always sent (3
     * becomes version=3), while null strings such as a missing description are dropped.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardDetails(
            @Query("boardId") String boardId, @Query("title") String title,
            @Query("description") String description,
            @Query("version") int version);

    /**
     * Each list element becomes its own repeated parameter: addSection [a, b] with an empty or
     * null removeSection yields addSection=a&addSection=b and no removeSection at all.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardSections(
            @Query("boardId") String boardId,
            @Query("addSection") List<String> addSection,
            @Query("removeSection") List<String> removeSection,
            @Query("version") int version);

    /**
     * Adds and removes excluded topics and passes ranking in the same request; a null ranking is
     * left out, so only the exclusion changes are sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusions(
            @Query("boardId") String boardId,
            @Query("addExclusion") List<String> addExclusion,
            @Query("removeExclusion") List<String> removeExclusion,
            @Query("ranking") String ranking, @Query("version") int version);

    /**
     * Creates the board with a GET and query parameters, unlike createBoard, which posts the same
     * kind of data as form fields; the topic argument goes out under the name rootTopic.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoardFromTopic(
            @Query("title") String title, @Query("rootTopic") String topic,
            @Query("addSection") List<String> addSection);

    /**
     * Several boards go in one call: boardIds [x, y] is sent as boardId=x&boardId=y.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    l_2<FlipboardBaseResponse> deleteBoards(
            @Query("boardId") List<String> boardIds);

    @GET("v1/packages/listPackages/{uid}")
    l_2<ListStoryboardsResponse> getStoryboardPackages();

    /**
     * Only adds magazines; this variant has no removal parameter.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardMagazines(
            @Query("boardId") String boardId,
            @Query("addMagazines") List<String> addMagazines,
            @Query("version") int version);

    /**
     * Single-value forms of the list parameters: one addSection here, and one addExclusion or
     * removeSection in the two variants below, per call.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardAddSection(
            @Query("boardId") String boardId,
            @Query("addSection") String section,
            @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusion(
            @Query("boardId") String boardId,
            @Query("addExclusion") String topic, @Query("version") int version);

    /**
     * Form-encoded POST: title, description and each addSection element go in the body as separate
     * fields, with null fields omitted.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoard(@Field("title") String title,
                                    @Field("description") String description,
                                    @Field("addSection") List<String> addSection);

    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSection(
            @Query("boardId") String boardId,
            @Query("removeSection") String sectionId,
            @Query("version") int version);

    /**
     * boardIds is a single string, so a caller with several ids joins them itself before the call;
     * getBoards below sends the same path with no filter.
     */
    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoardsByIds(
            @Query("boardIds") String boardIds);

    @GET("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoards();

    /**
     * Removes sections and adds exclusions in one request, so both changes go to the server with
     * the same version value.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardRemoveSection(
            @Query("boardId") String boardId,
            @Query("removeSection") List<String> sectionids,
            @Query("addExclusion") List<String> addExclusion,
            @Query("version") int version);

    @GET("v1/flipboard/customizeBoard/{uid}")
    l_2<CustomizeBoardResponse> customizeBoard(
            @Query("topicId") String topicId);

    /**
     * injectLocal=true is fixed in the path, so every call sends it.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    l_2<RecommendedBoards> getRecommendedBoards();

    @GET("v1/social/registerNotification/{uid}")
    l_2<FlapObjectResult> registerNotification(
            @Query("registrationId") String registrationId);

    /**
     * type=reportUser is fixed in the path; flagSection, flagItem and reportItem reach the same
     * flagItem endpoint and take type from the caller instead.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    l_2<FlipboardBaseResponse> reportUser(
            @Query("fuid") String fuid, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagSection(
            @Query("section") String section, @Query("type") String type);

    /**
     * Null arguments are left out of the query, so flagging an item with commentid and fuid null
     * sends only oid, section, url and type.
     */
    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                        @Query("section") String section,
                                        @Query("url") String url,
                                        @Query("type") String type,
                                        @Query("commentid") String commentid,
                                        @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> reportItem(@Query("oid") String oid,
                                          @Query("section") String section,
                                          @Query("url") String url,
                                          @Query("type") String type);

    /**
     * Uploads a reported ad's screenshot ([screenshot], none for an irrelevant ad), the ad as JSON
     * and the report as JSON to the storage address [url] the report's answer gave; the videos this
     * device keeps ([cachedSet]) go along.
     */
    @Multipart
    @POST
    l_2<ResponseBody> uploadAdDataToS3(@Url String url,
                                       @Query("c") Set<String> cachedSet,
                                       @Part("screenshot\"; filename=\"report_ad_screenshot.jpg") RequestBody screenshot,
                                       @Part("item") RequestBody item,
                                       @Part("info") RequestBody info);

    /**
     * A POST whose query string carries the ids and flags while the wrapper object is serialized
     * by the configured converter into the body; needsSignedUrl goes out as true or false.
     */
    @POST("v1/social/flagAd/{uid}")
    l_2<AdReportResponse> flagAd(@Query("queryId") String queryId,
                                 @Query("section") String section, @Query("type") String type,
                                 @Query("needsSignedUrl") boolean needsSignedUrl,
                                 @Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    /**
     * service=flipboard is fixed; pageKey is passed in to continue paging and is left out of the
     * request when null.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    l_2<UserListResult> getFollowers(
            @Query("serviceUserid") String serviceUserid,
            @Query("pageKey") String pageKey);

    /**
     * userIds is sent as repeated serviceUserid parameters, so several users are followed in one
     * request; unfollowUser mirrors this on the unfollow path.
     */
    @GET("v1/social/follow/{uid}")
    l_2<FlapObjectResult> followUser(
            @Query("serviceUserid") List<String> userIds,
            @Query("service") String service,
            @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    l_2<FlapObjectResult> unfollowUser(
            @Query("serviceUserid") List<String> userIds,
            @Query("service") String service,
            @Query("username") String username);

    @GET("v1/social/getMyThanksLists/{uid}")
    l_2<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    @GET("v1/social/block/{uid}")
    l_2<FlapObjectResult> blockUsers(
            @Query("serviceUserid") List<String> userIds,
            @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    l_2<FlapObjectResult> unblockUsers(
            @Query("serviceUserid") List<String> serviceUserids,
            @Query("service") String service);

    @GET("v1/social/unreadCount/{uid}")
    l_2<UnreadNotificationsResponse> getUnreadCount(
            @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    l_2<BlockedUsersResponse> getBlockedUsers(
            @Query("service") String service);

    /**
     * The deviceId argument is sent under the name registrationId, the same name
     * registerNotification uses.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    l_2<FlapObjectResult> unregisterNotification(
            @Query("userid") String userid,
            @Query("registrationId") String deviceId);

    @POST("v1/social/like/{uid}")
    l_2<FlapObjectResult<Object>> likeItem(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    l_2<FlapObjectResult<Object>> unlikeItem(@Query("oid") String oid);

    @GET("v1/social/vote/{uid}")
    l_2<FlapObjectResult> voteItem(@Query("oid") String oid, @Query(
            "vote") String vote);

    /**
     * The GET returns the raw body for the caller to parse; updateFeedNoStream posts to the same
     * path with nostream=1 and flushCache=1 fixed and gets a parsed FeedItemStream instead.
     */
    @GET("v1/users/updateFeed/{uid}")
    l_2<ResponseBody> getUpdatedFeed(@Query("sections") String sections);

    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    l_2<FeedItemStream> updateFeedNoStream(@Query("sections")
                                                   String sections);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedPage(
            @Query("sections") String sections, @Query("limit") int limit,
            @Query(value="pageKey", encoded = true) String pageKey,
            @Query("ngl") boolean ngl);

    /**
     * Fixed query parameters come first, then each params entry; Retrofit throws
     * IllegalArgumentException if params is null or holds a null key or value. The wasAutoRefresh
     * parameter takes the isDiscretePull argument, adInfo is sent as the raw body, and the reply
     * is streamed as in updateFeedPage.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    l_2<ResponseBody> updateFeedWithCover(
            @Query("sections") String sections,
            @Query("wasAutoRefresh") boolean isDiscretePull,
            @Query("limit") int limit,
            @Query("coverSections") String coverSections,
            @Query("ngl") boolean featureEnabled,
            @QueryMap Map<String, Object> params,
            @Body RequestBody adInfo);

    /**
     * Conditional GET: when etagHeader or lastModifiedHeader is null, that header is simply not
     * sent. The Response wrapper lets the caller see a 304 status and read the new ETag or
     * Last-Modified headers; extraParams follows the same null rules as other query maps.
     */
    @GET("v1/static/{fileName}")
    l_2<Response<ResponseBody>> getStaticFileCached(
            @Path("fileName") String fileName,
            @Header("If-None-Match") String etagHeader,
            @Header("If-Modified-Since") String lastModifiedHeader,
            @Query("lang") String language, @Query("locale") String locale,
            @QueryMap Map<String, Object> extraParams);

    /**
     * The same request without extra parameters, returned as a plain Retrofit Call that the caller
     * executes or enqueues itself.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName,
                                     @Header("If-None-Match") String etagHeader,
                                     @Header("If-Modified-Since") String lastModifiedHeader,
                                     @Query("lang") String language, @Query("locale") String locale);

    @GET("v1/social/share/{uid}")
    l_2<FlapObjectResult<Object>> shareItem(@Query("oid") String oid);

    /**
     * revision is an Integer, so null leaves it out of the query.
     */
    @GET("v1/social/getState/{uid}?type=user")
    l_2<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * The headers only label the body; nothing on this path compresses it, so saveStateFile must
     * already hold deflate-compressed bytes. The declared Content-Type replaces the type the
     * RequestBody reports, userid is always sent, and a null revision is omitted.
     */
    @Headers({
            "Content-Encoding: deflate",
            "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
    })
    @POST("v1/social/putState/{uid}?type=user")
    l_2<UserState> putUserState(
            @Query("userid") long userid, @Query("revision") Integer revision,
            @Body RequestBody saveStateFile);

    /**
     * The rootTopic argument goes out under the dotted field name event_data.rootTopic, and the
     * oid argument is sent as sectionid.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    l_2<ShortenSectionResponse> shortenSection(
            @Field("sectionid") String oid,
            @Field("title") String title, @Field("imageURL") String imageURL,
            @Field("createAction") String createAction,
            @Field("event_data.rootTopic") String rootTopic);

    /**
     * The sectionId argument is sent as the form field oid.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    l_2<ShortenURLResponse> shortenUrl(@Field("url") String articleUrl,
                                       @Field("oid") String sectionId);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    l_2<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * join and unjoin below take the same target parameter and both answer with a
     * CommunityListResult.
     */
    @GET("v1/community/join/{uid}")
    l_2<CommunityListResult> joinCommunity(
            @Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    l_2<CommunityListResult> leaveCommunity(
            @Query("target") String target);

    @GET("v1/curator/magazines/{uid}")
    l_2<MagazineListResult> getMagazines(
            @Query("ownerid") String userId);

    @GET("v1/curator/contributorMagazines/{uid}")
    l_2<MagazineListResult> getContributorMagazines(
            @Query("contributorid") String userId);

    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    l_2<GalleNexResponse> galleNex(
            @Field("title") String title,
            @Field("description") String description,
            @Field("magazineVisibility") String magazineVisibility);

    /**
     * The four key pairs are fixed in the path and the four value arguments are appended in
     * parameter order, so the nth value pairs with the nth key: visibility, title, description,
     * then the boolean as true or false. A null value is dropped, which would shift every later
     * value onto the wrong key.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    l_2<FlipboardBaseResponse> editMagazineSettings(
            @Query("target") String magazineId,
            @Query("value") String visibility, @Query("value") String title,
            @Query("value") String description,
            @Query("value") boolean contributorsCanInviteOthers);

    /** Clears the cover the owner picked for the magazine, so its newest item is the cover again. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineCoverItemId&value=")
    l_2<FlipboardBaseResponse> resetMagazineCover(@Query("target") String magazineId);

    @FormUrlEncoded
    @POST("v1/curator/destroyMagazine/{uid}")
    l_2<FlipboardBaseResponse> destroyMagazine(@Field("target") String magazineTarget);

    /**
     * The key magazinePinnedItem is fixed in the path and itemId becomes its value, the same
     * key/value scheme as editMagazineSettings.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    l_2<FlipboardBaseResponse> setMagazinePinnedItem(
            @Query("target") String magazineId, @Query("value") String itemId);

    @POST("v1/flipboard/logout/{uid}")
    l_2<Object> logout();

    @GET("v1/community/member/{uid}")
    l_2<CommunityListResult> getCommunityMembers(
            @Query("ownerid") String ownerId);

    /**
     * limit is always sent as a number; pageKey continues a previous page and is omitted when
     * null. getExpertMembers sends the same request with filter=experts fixed.
     */
    @GET("v1/community/members/{uid}")
    l_2<ContributorsResponse> getCommunityMembersPage(
            @Query("target") String sectionId, @Query("limit") int limit,
            @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}?filter=experts")
    l_2<ContributorsResponse> getExpertMembers(
            @Query("target") String sectionId, @Query("limit") int limit,
            @Query("pageKey") String pageKey);

    /**
     * The search methods share sectionSearch: the two typed ones fix nostream=true and parse a
     * SearchResultStream, while searchSectionsMedium and searchSectionsRaw return the unparsed
     * body, the raw one without the categories filter.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSections(@Query("q") String q,
                                           @Query("see_more") String seeMore);

    /**
     * aggregate_result_count is an Integer and is left out when null.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionsAggregate(
            @Query("q") String q,
            @Query("aggregate_result_count") Integer viewAllMaxRows);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    l_2<ResponseBody> searchSectionsMedium(
            @Query("q") String q,
            @Query("see_more") String seeMore);

    @GET("v1/social/sectionSearch/{uid}")
    l_2<ResponseBody> searchSectionsRaw(@Query("q") String q);

    /**
     * pageKey=local is fixed in the path. The doubles are converted with toString, so 37.5 is sent
     * as lat=37.5 but 0.0001 as lat=1.0E-4.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    l_2<NearbyLocationResponse> getNearbyLocations(
            @Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * Both the current and the new password travel as form fields in the body, not in the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    l_2<FlipboardBaseResponse> changePassword(
            @Field("password") String password,
            @Field("newPassword") String newPassword);

    /**
     * ts and undo are primitives and so always sent, for example undo=false; a null type, entity
     * or context is omitted.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    l_2<FlapObjectResult> setNegativePreference(
            @Query("type") String type,
            @Query("entity") String entity,
            @Query("context") String context,
            @Query("ts") long timestamp,
            @Query("undo") boolean undo);

    /**
     * forgetCurrentAccount is a Boolean, so null leaves the field out entirely while TRUE sends
     * forgetCurrentAccount=true.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    l_2<UserInfo> login(@Field("username") String username,
                        @Field("password") String password,
                        @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * Sends the signed-in user the link that confirms their email again; the result is the
     * address it went to.
     */
    @POST("v1/flipboard/confirmEmail/{uid}")
    l_2<FlapObjectResult<String>> resendConfirmEmail();

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    l_2<FlapObjectResult<String>> updateEmail(
            @Field("email") String email);

    /**
     * authEndpoint is an encoded path value, so slashes in it stay path separators:
     * v1/flipboard/login yields v1/flipboard/login/{uid}. Every fields entry becomes a form field,
     * Retrofit rejects a null map, key or value, and password is added as its own field.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    l_2<UserInfo> loginWithAuthEndpoint(@Path(value = "authEndpoint",
            encoded = true) String authEndpoint,
                                        @FieldMap Map<String, String> fields,
                                        @Field("password") String password);

    /**
     * This path has no {uid} segment; the email goes in the query of an otherwise empty POST.
     */
    @POST("v1/flipboard/requestMagicLink")
    l_2<FlapObjectResult> requestMagicLink(
            @Query("email") String email);

    /**
     * The user segment is the literal 0 instead of {uid}; email and token both travel in the query
     * string.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(@Query("email") String email,
                                     @Query("token") String token);

    /**
     * Uses the same form-map scheme as loginWithAuthEndpoint, with the service named in the
     * loginService field.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    l_2<UserInfo> loginWithXAuth(
            @FieldMap Map<String, String> fields,
            @Field("password") String password,
            @Field("loginService") String service);

    /**
     * The argument named fields carries the token and is sent as access_token.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    l_2<UserInfo> loginWithToken(@Field("service") String service,
                                 @Field("access_token") String fields,
                                 @Field("tokenType") String tokenType);

    /**
     * Sends the same fields as loginWithToken plus api_server_url; connectWithSsoToken below sends
     * an identical form to the connect endpoint.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    l_2<UserInfo> loginWithSsoToken(@Field("service") String service,
                                    @Field("access_token") String fields,
                                    @Field("tokenType") String tokenType,
                                    @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    l_2<UserInfo> connectWithSsoToken(@Field("service") String service,
                                      @Field("access_token") String fields,
                                      @Field("tokenType") String tokenType,
                                      @Field("api_server_url") String apiServerUrl);

    /**
     * updateAccountProfile is shared with updateApEnabled and updateAccountProfilePrivacy, each of
     * which sends only its own field; here generateUsername is a primitive and always present,
     * while null strings are left out.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountProfileDetails(
            @Field("realName") String realName, @Field("image") String image,
            @Field("description") String description,
            @Field("username") String username,
            @Field("generateUsername") boolean generateUsername);

    /**
     * Adding posts oid and userid as form fields, while removeBookmark sends the same pair as
     * query parameters on a DELETE to the same path.
     */
    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> bookmarkItem(
            @Field("oid") String oid, @Field("userid") String userId);

    @DELETE("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> removeBookmark(
            @Query("oid") String oid, @Query("userid") String userId);

    /**
     * states=user and refreshFlipboard=true are fixed; the revision argument goes out as
     * revisions.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    l_2<UserInfo> getUserInfo(@Query("revisions") int userRevision);

    /**
     * SL-Token is sent as a header, which Retrofit skips when slToken is null; the other arguments
     * are form fields, with fullname and imageUrl sent as realName and image.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    l_2<UserInfo> connectAccount(@Field("email") String email,
                                 @Field("realName") String fullname,
                                 @Field("password") String password,
                                 @Field("image") String imageUrl,
                                 @Field("from") String from,
                                 @Header("SL-Token") String slToken);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    l_2<UserInfo> updateAccount(@Field("email") String email,
                                @Field("password") String password);

    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    l_2<FlapObjectResult<String>> uploadAvatar(
            @Body RequestBody imageJson);

    /**
     * A PUT to an absolute URL. Each element of cookies is added as a separate Cookie header, and
     * the part names are the literal strings screenshot.jpg, ad.json and metadata.json with no
     * filename set; the Response wrapper exposes the upload's status.
     */
    @Multipart
    @PUT
    l_2<Response<ResponseBody>> uploadScreenshotAndMetadata(
            @Url String url, @Header("Cookie") Set<String> cookies,
            @Part("screenshot.jpg") RequestBody screenshot,
            @Part("ad.json") RequestBody adJson,
            @Part("metadata.json") RequestBody realtimeVideoInfo);

    /**
     * commentary apis
     */
    @GET("v1/social/comments/{uid}")
    l_2<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    /**
     * Each oid becomes a repeated oid parameter, and global is sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    l_2<CommentaryResult<FeedItem>> getCommentary(
            @Query("oid") List<String> oid,
            @Query("global") boolean includeGlobalComments);

    /**
     * A form POST instead of a GET, so a long list of oid values travels in the body instead of
     * the URL.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    l_2<CommentaryResult<FeedItem>> getActivity(
            @Field("oid") List<String> hashesForActivity);

    /**
     * Mixes form fields with one query parameter: force goes in the URL, while oid, text, parent
     * and one link field per mention go in the body, each mention turned into text by Retrofit's
     * string conversion.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> replyToComment(
            @Field("oid") String oid,
            @Field("text") String text,
            @Field("link") List<MentionLink> mentions,
            @Field("parent") String parent,
            @Query("force") boolean createShareLink);

    /**
     * The replyId argument is sent under the field name oid.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    l_2<FlapObjectResult<Map<String, Object>>> deleteReply(
            @Field("oid") String replyId,
            @Field("target") String target);

    //
    //  Carousel
    //

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    l_2<FavoritesResponse> getCarouselFavorites(
            @Query("version") int version, @Query("localTime") long localTime);

    /**
     * version travels in the query string and the sections as repeated form fields, so [a, b]
     * gives sections=a&sections=b in the body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    l_2<FlapObjectResult> removeCarouselFavorites(
            @Query("version") int version,
            @Field("sections") List<String> sectionsToRemove);

    /**
     * addCarouselSection and addCarouselFavorites post to the same path: one sends a single
     * section with its title and image, the other a list under sections.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselSection(
            @Query("version") int version,
            @Field("sectionId") String sectionId, @Field("title") String title,
            @Field("imageURL") String imageUrl);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavorites(
            @Query("version") int version,
            @Field("sections") List<String> sections);

    /**
     * Both indexes are ints and are always sent alongside version.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    l_2<FlapObjectResult> moveCarouselFavorite(
            @Query("version") int version,
            @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * The form fields moveId and anchorId carry the magazine to move and the one it is placed
     * after.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    l_2<FlapObjectResult> moveMagazineAfter(
            @Field("moveId") String moveMagazineId,
            @Field("anchorId") String anchorMagazineId);

    /**
     * Opt-out and opt-in post to the same optoutCarouselFavorite path and differ only in the field
     * name, removeSections or addSections; each element becomes its own field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> optOutCarouselFavorites(
            @Field("removeSections") Iterable<String> removeSections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> optInCarouselFavorites(
            @Field("addSections") Iterable<String> addSections);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateApEnabled(
            @Field("apEnabled") boolean apEnabled);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountProfilePrivacy(
            @Field("privateProfile") boolean privateProfile);

    @GET("v1/curator/magazineContributors/{uid}")
    l_2<ContributorsResponse> getMagazineContributors(
            @Query("sectionid") String magazineId);

    /**
     * The leading slash makes this path absolute, so it resolves from the base URL's host root and
     * drops any path the base URL carries; it has no {uid} segment.
     */
    @GET("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsers();

    /**
     * The varargs array sends one edu_id per id, so ("x", "y") gives edu_id=x&edu_id=y; with no
     * ids the request matches getEduUsers.
     */
    @GET("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsersById(
            @Query("edu_id") String... eduIds);

    /** Takes the contributor [contributorId] off the magazine [magazineTarget] (the owner removing them, or them leaving). */
    @FormUrlEncoded
    @POST("v1/curator/removeContributor/{uid}")
    l_2<FlipboardBaseResponse> removeContributor(
            @Field("sectionid") String magazineTarget, @Field("contributorid") String contributorId);

    /** Accepts the invitation [inviteToken] to contribute to the magazine [magazineTarget]. */
    @FormUrlEncoded
    @POST("v1/curator/acceptContributorInvite/{uid}")
    l_2<FlipboardBaseResponse> acceptContributorInvite(
            @Field("target") String magazineTarget, @Field("token") String inviteToken);
    /**
     * Flips the page at [url] into the magazine [magazineTarget] (its target), with the caption
     * [text] and the users it mentions ([mentionLinks], each "userid:start:length"). [service] is
     * where it is posted ("flipboard" for a magazine); a reflip names the item flipped
     * ([originItemId]) and the section it was seen in ([fromSectionId]). Null fields are left out.
     * The result is the item as it now stands in the magazine.
     */
    @FormUrlEncoded
    @POST("v1/social/flip/{uid}")
    l_2<FlapObjectResult<FeedItem>> flip(
            @Field("target") String magazineTarget, @Field("url") String url, @Field("text") String text,
            @Field("link") List<String> mentionLinks, @Field("service") String service,
            @Field("oid") String originItemId, @Field("sectionid") String fromSectionId);

    /** Uploads a JPEG to flip (a photo from the device); the result is the image's URL. */
    @POST("v1/social/uploadImage/{uid}")
    l_2<FlapObjectResult<String>> uploadImage(@Body RequestBody image);

    /** Mails the confirmation link for the account's address [email] again; the result is the address. */
    @FormUrlEncoded
    @POST("v1/flipboard/confirmEmail/{uid}")
    l_2<FlapObjectResult<String>> confirmEmail(@Field("email") String email);
}
