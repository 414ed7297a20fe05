/*
 * Singleton giving a Gson-backed Retrofit implementation of ApiT2Taxi. Requests pass through an
 * OkHttp interceptor that attaches the credentials string as the Authorization header before
 * proceeding.
 */
package uy.ixtera.multimedios.kotlin.service

import android.util.Base64

import okhttp3.Credentials
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uy.ixtera.multimedios.kotlin.api.ApiT2Taxi

object RetrofitClientT2Taxi {

    /**
     * Retrofit rejects a base URL that lacks a trailing slash, and relative endpoint paths resolve
     * against it.
     */
    private const val BASE_URL = "https://taxi.example/"
    private val AUTH = "Basic" + Base64.encodeToString((":").toByteArray(), Base64.NO_WRAP)
    private val credentials = Credentials.basic("", "")

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            var request = chain.request()
            // The rebuilt request keeps the original method and body and only adds the header.
            request = request.newBuilder()
                .addHeader("Authorization", credentials)
                .method(request.method, request.body).build()
            chain.proceed(request)
        }
        .build()

    /**
     * Built once, on first access, and then reused by every caller.
     */
    val INSTANCE: ApiT2Taxi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiT2Taxi::class.java)
    }
}
