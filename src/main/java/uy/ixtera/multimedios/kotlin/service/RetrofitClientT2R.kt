/*
 * Singleton that supplies a Retrofit implementation of ApiT2R. Its OkHttp client runs one
 * interceptor that adds an Authorization header to every outgoing request. The Retrofit instance,
 * using Gson for bodies and this client, is built on first use of INSTANCE.
 */
package uy.ixtera.multimedios.kotlin.service

import android.util.Base64

import okhttp3.Credentials
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uy.ixtera.multimedios.kotlin.api.ApiT2R

object RetrofitClientT2R {

    private const val BASE_URL = "https://airport.example/parking-integration-0.1/recognition/"
    private val AUTH = "Basic" + Base64.encodeToString((":").toByteArray(), Base64.NO_WRAP)
    private val credentials = Credentials.basic("", "")

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            var request = chain.request()
            // addHeader appends, so a header already on the request is kept alongside; method and
            // body are copied unchanged.
            request = request.newBuilder()
                .addHeader("Authorization", credentials)
                .method(request.method, request.body).build()
            chain.proceed(request)
        }
        .build()

    /**
     * The lazy delegate is synchronized by default, so concurrent first accesses still create one
     * shared service.
     */
    val INSTANCE: ApiT2R by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiT2R::class.java)
    }
}
