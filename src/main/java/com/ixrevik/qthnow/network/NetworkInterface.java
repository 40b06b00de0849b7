/*
 * Declares the HTTP calls as a Retrofit service interface, where each method returns a Call that
 * runs later, synchronously or asynchronously. Paths that start with a slash replace the base
 * URL's path. The paths chat.json, static/js/talks.json and api/v1/lookup resolve relative to it.
 */
package com.ixrevik.qthnow.network;

import com.ixrevik.qthnow.chat.ChatMessageData;
import com.ixrevik.qthnow.chat.ChatMessageDataTalks;
import com.ixrevik.qthnow.chat.ChatPost;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NetworkInterface {
    @POST("/aiohttp/login")
    @Headers("Content-Type: application/json")
    Call<LoginResult> login (@Body LoginData data);

    @POST("/aiohttp/location")
    Call<LocationResult> sendLocation(@Body LocationData data);

    @GET("/static/files/maps/_mapsinfo.json")
    Call<String> getMapsInfo();

    @GET("/static/files/maps/{fileName}")
    Call<ResponseBody> downloadMap(@Path("fileName") String fileName);

    @GET("chat.json")
    Call<List<ChatPost>> getStationChat();

    @POST("/aiohttp/chat")
    Call<String> sendMessage (@Body ChatMessageData data);

    @GET("static/js/talks.json")
    Call<List<ChatPost>> getTalks();

    /**
     * This overload of sendMessage posts to the same endpoint, and only the argument type decides
     * which body is serialized.
     */
    @POST("/aiohttp/chat")
    Call<String> sendMessage (@Body ChatMessageDataTalks data);

    @GET("api/v1/lookup")
    Call<ElevationResult> getElevation(@Query("locations") String latAndLng);

    @POST("/aiohttp/sendSpot")
    Call<SpotResult> sendSpot(@Body SpotData data);
}
