/*
 * Declares the Retrofit endpoints the app calls through ApiClient: one form-encoded feedback post,
 * plus several GETs that return configuration, banner, search-word and paged goods data as
 * Gson-mapped models.
 */
package com.evrovan.mai.network;

import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.model.CategoryPage;
import com.evrovan.mai.model.DataWrapper;
import com.evrovan.mai.model.HomeConfig;
import com.evrovan.mai.model.HotSearchResponse;
import com.evrovan.mai.model.RecommendImages;
import com.evrovan.mai.model.ResultList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The values are sent as form fields rather than query parameters; the interceptor still adds
     * the user parameters to the URL.
     */
    @FormUrlEncoded
    @POST("feedback")
    Call<Object> submitFeedback(@Field("contents") String content, @Field("tel") String phone,
                                @Field("screen") String screen, @Field("localtime") long time);

    @GET("catTab")
    Call<CategoryConfig> getCatTabs();

    @GET("recommend")
    Call<RecommendImages> getRecommend();

    @GET("banner")
    Call<ResultList> getBanner();

    @GET("searchWords")
    Call<HotSearchResponse> getSearchWords();

    @GET("bottomInfo")
    Call<HomeConfig> getBottomInfo();

    /**
     * pageid picks the page of results; all three values become query parameters alongside the
     * ones the client interceptor adds.
     */
    @GET("saleList")
    Call<CategoryPage> getSaleList(@Query("pageid") int pageId,
                                   @Query("code") String code,
                                   @Query("cid") int cateId);

    @GET("searchData")
    Call<CategoryPage> searchData(@Query("keyword") String keyword,
                                            @Query("sort_type") String sortType,
                                            @Query("order") String order,
                                            @Query("cate_id") int cateId,
                                            @Query("pageid") int page);

    /**
     * An absolute URL overrides the base URL from ApiClient, but the call still goes through the
     * same client and so still gets the user query parameters.
     */
    @GET("http://api.example/24/global/mallupdate")
    Call<DataWrapper> getMallUpdate(@Query("packagename") String packageName,
                                    @Query("channel") String channel,
                                    @Query("versioncode") String versionCode);
}
