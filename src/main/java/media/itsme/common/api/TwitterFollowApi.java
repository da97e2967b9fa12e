/*
 * Adds a Retrofit interface for Twitter's v1.1 friendships endpoints to the Twitter SDK's API
 * client, so requests go out under the given session. getFollowService returns the client's
 * implementation of that interface, and each method reports asynchronously through its Callback.
 */
package media.itsme.common.api;

import com.google.gson.JsonElement;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class TwitterFollowApi extends TwitterApiClient {
    public TwitterFollowApi(TwitterSession session) {
        super(session);
    }

    public FollowService getFollowService(){
        return getService(FollowService.class);
    }

    public interface FollowService{
        /**
         * Source and target users can each be named by id or screen name; the reply comes back as
         * raw JSON.
         */
        @GET("/1.1/friendships/show.json")
        void show(
                @Query("source_id") String soureId,
                @Query("source_screen_name") String sourceName,
                @Query("target_id") String targetId,
                @Query("target_screen_name") String targetName,
                Callback<JsonElement> callback
        );


        /**
         * The boolean parameter is sent as the "follow" query value.
         */
        @POST("/1.1/friendships/create.json")
        void create(
                @Query("screen_name") String name,
                @Query("user_id") String user_id,
                @Query("follow") boolean hidden,
                Callback<User> callback
        );



        @POST("/1.1/friendships/destroy.json")
        void destroy(
                @Query("screen_name") String name,
                @Query("user_id") String user_id,
                Callback<User> callback
        );

    }
}
