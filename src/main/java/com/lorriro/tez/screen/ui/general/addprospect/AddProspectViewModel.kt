/*
 * Backs the add/edit prospect screen: it loads the form's lookup lists, loads one prospect's
 * details, loads districts for a sales office, and sends a create or update request. Each request
 * reads the access token, and most also read the user id, from PrefHelper, then builds a service
 * call through ApiServiceInterface. Each request runs on the io scheduler and delivers to a
 * MutableLiveData on the main thread. Successes and errors go to separate LiveData fields, and
 * errors are first turned into an Error by ErrorUtil. Every request is stored in the one
 * subscription field, which onCleared disposes.
 */
package com.lorriro.tez.screen.ui.general.addprospect

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerSource
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.Industry
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers


class AddProspectViewModel(application: Application) : BaseViewModel(application) {

  /**
   * Receives the combined lookup lists once all five requests in fetchProspectDataSet have
   * succeeded.
   */
  var prospectDataSetResponse = MutableLiveData<Result>()
  var prospectResponse = MutableLiveData<RemoteStatus>()
  var prospectDetailsResponse = MutableLiveData<ProspectBusinessItem>()
  var salesDistrictResponse = MutableLiveData<List<Districts>>()
  /**
   * Takes errors from both fetchProspectDataSet and getProspect.
   */
  var prospectDataSetError = MutableLiveData<Error>()
  /**
   * Takes errors from both createProspect and getDistrict.
   */
  var createProspectError = MutableLiveData<Error>()
  /**
   * Holds the most recently started request, because each fetch method assigns it again.
   */
  lateinit var subscription: Disposable

  fun fetchProspectDataSet() {
    val accessToken = PrefHelper.getToken(getApplication())?.accessToken
    val id = PrefHelper.getUser(getApplication())?.id
    val salesOfficeObservable = ApiServiceInterface.create(getApplication())
      .salesOffice(accessToken,id)
    val productDivision = ApiServiceInterface.create(getApplication())
      .productDivision(accessToken,id)
    val industry = ApiServiceInterface.create(getApplication())
      .industry(accessToken,id)
    val customerSource = ApiServiceInterface.create(getApplication())
      .source(accessToken,id)
    val states = ApiServiceInterface.create(getApplication())
      .getStates(accessToken)

    // zip emits one Result only after all five calls have each emitted. If any of them fails, the
    // whole result fails and only the error callback runs. Each argument contributes its data
    // list, in the order the observables are passed.
    subscription = Observable.zip(salesOfficeObservable,
      productDivision,
      industry,
      customerSource,
      states,
      Function5 { questions, answers, fav, customerSource, state ->
        return@Function5 Result(questions.data, answers.data, fav.data, customerSource.data, state.data)
      })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ result -> prospectDataSetResponse.value = result },
        { e ->
          prospectDataSetError.value = ErrorUtil(e, localeWrapContext).getError()
        })
  }

  /**
   * The request to send is chosen by getObservableByAction, and the RemoteStatus reply is posted
   * to prospectResponse.
   */
  fun createProspect(action: String?, prospectId : String?, params: JsonObject) {
    subscription = getObservableByAction(action, prospectId, params)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ created ->prospectResponse.value = created },
        { e -> createProspectError.value = ErrorUtil(e, localeWrapContext).getError()
        })
  }

  fun getProspect(prospectId: Int) {
    val accessToken = PrefHelper.getToken(getApplication())?.accessToken
    val id = PrefHelper.getUser(getApplication())?.id

    // Needs a stored token: a null token throws at the !! before any request is built.
    val apiService = ApiServiceInterface.create(getApplication()).getProspectDetails(accessToken!!, id, prospectId)
    subscription = apiService
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { result: ProspectBusinessItem -> prospectDetailsResponse.value = result },
        { throwable: Throwable -> prospectDataSetError.value = ErrorUtil(throwable, localeWrapContext).getError() })
  }

  /**
   * Loads the districts for the given sales office and posts only the data list from the
   * ResultSet.
   */
  fun getDistrict(salesOffice: Int) {
    val accessToken = PrefHelper.getToken(getApplication())?.accessToken
    val id = PrefHelper.getUser(getApplication())?.id

    val apiService = ApiServiceInterface.create(getApplication()).getSalesDistricts(accessToken!!, id, salesOffice)
    subscription = apiService
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { set: ResultSet<Districts> -> salesDistrictResponse.value = set.data },
        { throwable: Throwable -> createProspectError.value = ErrorUtil(throwable, localeWrapContext).getError() })
  }

  /**
   * Builds the request without subscribing to it. Only the branch that calls updateProspect passes
   * prospectId, and action is compared to the literal "action_edit".
   */
  private fun getObservableByAction(action: String?, prospectId : String?, params: JsonObject): Observable<RemoteStatus> {
    val observable: Observable<RemoteStatus>
    val accessToken = PrefHelper.getToken(getApplication())?.accessToken
    observable = if (action == "action_edit") {
      ApiServiceInterface.create(getApplication()).createProspect(accessToken,params)
    } else {
      ApiServiceInterface.create(getApplication()).updateProspect(accessToken,prospectId, params)
    }

    return observable
  }

  override fun onCleared() {
    // The isInitialized check is needed because no request may have started yet, and reading an
    // unset lateinit would throw.
    if (this::subscription.isInitialized) subscription.dispose()
    super.onCleared()
  }

  override fun onDestroy(lifecycleOwner: LifecycleOwner) {
    // Detaches the given owner's observers from all six LiveData fields.
    prospectDataSetResponse.removeObservers(lifecycleOwner)
    prospectResponse.removeObservers(lifecycleOwner)
    createProspectError.removeObservers(lifecycleOwner)
    prospectDataSetError.removeObservers(lifecycleOwner)
    prospectDetailsResponse.removeObservers(lifecycleOwner)
    salesDistrictResponse.removeObservers(lifecycleOwner)
  }

  /**
   * Holds the five lookup lists built in fetchProspectDataSet, in the same order as the zip
   * arguments.
   */
  data class Result(
    val salesOffice: List<SalesOffice>?,
    val productDivision: List<ProductDivisionItem>?,
    val industry: List<Industry>?,
    val customerSource: List<CustomerSource>?,
    val state: List<States>?
  )
}
