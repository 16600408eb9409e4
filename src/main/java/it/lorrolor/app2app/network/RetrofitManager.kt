/*
 * Lazily creates and caches a single Retrofit instance whose OkHttp client uses Constants.TIME_OUT
 * seconds for connect, read and write, with a lenient Gson converter.
 */
package it.lorrolor.app2app.network

import com.google.gson.GsonBuilder
import it.lorrolor.app2app.utility.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitManager {
  private var retrofit: Retrofit? = null

  /**
   * baseUrl takes effect only on the first call. Later calls return the cached instance even when
   * they pass a different URL.
   */
  fun getRetrofit(baseUrl: String): Retrofit {
    if (retrofit == null) {

      val httpClient = OkHttpClient.Builder()
        .connectTimeout(Constants.TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(Constants.TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(Constants.TIME_OUT, TimeUnit.SECONDS)
        .build()

      val gson = GsonBuilder()
        .setLenient()
        .create()

      retrofit = Retrofit.Builder()
        .client(httpClient)
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
    }
    return retrofit!!
  }
}
