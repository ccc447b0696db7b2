package com.zalverel.network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Raw requests to a whole endpoint: the base URL is the endpoint itself, hence the "." paths.
 */
public interface WordpressPostReqAdapter {

    @FormUrlEncoded
    @POST(".")
    Call<ResponseBody> postDataAndGetRawResponse(@FieldMap Map<String, String> fields, @QueryMap Map<String, String> query);

    @GET(".")
    Call<ResponseBody> getRawResponse(@QueryMap Map<String, String> params, @QueryMap Map<String, String> query);
}
