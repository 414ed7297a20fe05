/*
 * Singleton exposing ApiT2iParking through Retrofit with Gson conversion. All calls share one
 * OkHttp client whose interceptor adds an Authorization header built from the credentials value,
 * and the service itself is created lazily on first access.
 */
package uy.ixtera.multimedios.kotlin.service

import android.util.Base64

import okhttp3.Credentials
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uy.ixtera.multimedios.kotlin.api.ApiT2iParking

object RetrofitClientT2iParking {
    /**
     * Endpoint paths declared in ApiT2iParking are resolved relative to this URL, which must end
     * with a slash.
     */
    private const val BASE_URL = "https://parkings.example/ws/"
    private val AUTH = "Basic" + Base64.encodeToString((":").toByteArray(), Base64.NO_WRAP)
    private val credentials = Credentials.basic("", "")

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            var request = chain.request()
            // Because addHeader appends rather than replaces, a request that already sets
            // Authorization ends up carrying two such headers.
            request = request.newBuilder()
                .addHeader("Authorization", credentials)
                .method(request.method, request.body).build()
            chain.proceed(request)
        }
        .build()

    /**
     * Lazy creation defers building Retrofit until first use.
     */
    val INSTANCE: ApiT2iParking by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiT2iParking::class.java)
    }
}
