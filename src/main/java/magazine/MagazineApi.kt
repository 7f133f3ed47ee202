package magazine

import flipboard.galleNex.GalleNexResponse
import flipboard.model.MagazineListResult
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The content server's magazine calls, as [MagazineService] makes them. The "{uid}" segment is the
 * signed-in user's id (the API client's auth interceptor fills it in).
 */
interface MagazineApi {

    @GET("v1/curator/magazines/{uid}")
    suspend fun magazines(@Query("ownerid") ownerId: String): MagazineListResult

    @GET("v1/curator/contributorMagazines/{uid}")
    suspend fun contributorMagazines(@Query("contributorid") contributorId: String): MagazineListResult

    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    suspend fun create(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("magazineVisibility") magazineVisibility: String,
    ): GalleNexResponse

    /** The keys name the values in the order they are sent. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    suspend fun edit(
        @Query("target") target: String,
        @Query("value") visibility: String,
        @Query("value") title: String,
        @Query("value") description: String,
        @Query("value") contributorsCanInviteOthers: Boolean,
    ): FlipboardBaseResponse

    @FormUrlEncoded
    @POST("v1/curator/destroyMagazine/{uid}")
    suspend fun delete(@Field("target") target: String): FlipboardBaseResponse

    @GET("v1/curator/magazineContributors/{uid}")
    suspend fun contributors(@Query("sectionid") magazineId: String): ContributorsResponse

    /** The owner removes a contributor, or a contributor removes themselves (leaves). */
    @FormUrlEncoded
    @POST("v1/curator/removeContributor/{uid}")
    suspend fun removeContributor(
        @Field("sectionid") magazineId: String,
        @Field("contributorid") contributorId: String,
    ): FlipboardBaseResponse
}
