/*
 * Retrofit interface for the sync server. The GET loads the bikes stored under a uuid, and the PUT
 * stores a bike list there. Both deliver the reply as an RxJava Observable.
 */
package net.prilevex.eagleeye.mybikesetup.services

import io.reactivex.Observable

import net.prilevex.eagleeye.mybikesetup.data.importer.Bike
import net.prilevex.eagleeye.mybikesetup.data.importer.LoadStoredResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface RestService {

  @GET("storage/v2/{uuid}")
  fun getStoredBikes(@Path("uuid") uuid: String) : Observable<LoadStoredResponse>

  @PUT("storage/v2/{uuid}")
  fun storeBikes(@Path("uuid") uuid: String, @Body bikes: List<Bike>) : Observable<LoadStoredResponse>

}
