/*
 * Declares the Retrofit calls for device registration and deregistration, push token registration,
 * configuration fetch, heartbeat posts, app version checks and file downloads. Fixed-path calls
 * resolve against the client's base URL, while @Url methods take a full URL chosen at runtime.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * API functions available via Retrofit REST API client
 */
public interface KLRClient {

    /**
     * A leading slash makes this path replace any path part of the base URL; unlike the calls
     * below, it sends no subscription-key header.
     */
    @POST("/klr/RegisterDevice")
    Call<JsonElement> registerDevice(@Body RegisterDeviceBody body);

    @POST("/klr/RegisterFCMToken")
    Call<ResponseBody> registerFCMToken(@Header("subscription-key") String key, @Body RegisterFCMTokenBody body);

    @POST("/klr/DeregisterDevice")
    Call<ResponseBody> deregisterDevice(@Header("subscription-key") String subscriptionkey, @Body DeregisterDeviceBody body);

    /**
     * The boolean argument is sent as the query parameter force.
     */
    @GET("/klr/GetConfiguration")
    Call<JsonElement> getConfig(@Header("subscription-key") String key, @Query("identifier") String identifier, @Query("force") boolean sync);

    @GET
    Call<JsonElement> getConfigWithDynamicUrlRaw(@Url String url);

    @POST
    Call<ResponseBody> heartbeat(@Url String url, @Body RequestBody heartbeat);

    @GET
    Call<AppVersion> getAppVersionWithDynamicUrl(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);
}
