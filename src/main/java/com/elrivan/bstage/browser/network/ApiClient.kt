package com.elrivan.bstage.browser.network

import android.content.Context
import com.elrivan.bstage.browser.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The service API's Retrofit client. Every call names its absolute URL (built on the stage's bookmark URL), so the
 * base URL, string resource `api_base_url`, only serves Retrofit's builder. [init] runs once from the Application.
 */
object ApiClient {
    private var baseUrl: String? = null
    private var service: ApiService? = null

    @JvmStatic
    fun init(context: Context) {
        baseUrl = context.getString(R.string.api_base_url)
    }

    @JvmStatic
    @Synchronized
    fun getService(): ApiService {
        service?.let { return it }
        val url = checkNotNull(baseUrl) { "ApiClient.init(context) has not run" }
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it }
    }
}
