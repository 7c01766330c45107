/*
 * Lazily builds a single Retrofit ApiService and returns the same instance on later calls. Its
 * OkHttp client appends a fixed set of user fields from MainApplication.getUserConfig() as query
 * parameters to every request.
 */
package com.evrovan.mai.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.evrovan.mai.MainApplication;
import com.evrovan.mai.config.UserConfig;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static ApiService apiService;

    public static ApiService getApiService() {
        if(apiService == null) {

            // appends the common user parameters to every request
            OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // The config is read on each request, not when the client is built, so changed
                    // user values reach later requests.
                    UserConfig userCfg = MainApplication.getUserConfig();
                    Request request = chain.request();
                    HttpUrl url = request.url().newBuilder()
                            .addQueryParameter("uid", userCfg.uid)
                            .addQueryParameter("vn", userCfg.versionName)
                            .addQueryParameter("channel", userCfg.channel)
                            .addQueryParameter("sogouid", userCfg.sogouId)
                            .addQueryParameter("andid", userCfg.androidId)
                            .addQueryParameter("stoken", userCfg.stoken)
                            .addQueryParameter("cellid", userCfg.cellId)
                            .build();
                    // Only the url is replaced; newBuilder carries the method, headers and body
                    // over from the original request.
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            }).build();

            // Relative paths in ApiService resolve against this base URL, and its trailing slash
            // keeps the last path segment; Gson converts response bodies into the declared types.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://coupon.example/tejia/couponapp/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }
}
