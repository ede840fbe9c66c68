/*
 * Backs the home dashboard screen. Each public fetch method reads the access token (and usually
 * the stored user id) from PrefHelper, builds an ApiServiceInterface client and runs the request
 * on the io scheduler. It then delivers either the result or a mapped Error to a pair of
 * MutableLiveData fields on the main thread. The screen calls a fetch method and observes the
 * matching response and error fields, because nothing here returns data directly. All fetch
 * methods store their Disposable in one shared field that onCleared disposes, and only the user
 * summary picks its endpoint by the stored user's role.
 */
package com.lorriro.tez.screen.ui.general.home

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.ImageUpload
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.model.isd.AbsoluteSales
import com.lorriro.tez.model.isd.AbsoluteTarget
import com.lorriro.tez.model.isd.AttendanceChart
import com.lorriro.tez.model.isd.BannerResponse
import com.lorriro.tez.model.isd.LeadGeneration
import com.lorriro.tez.model.isd.ProductMix
import com.lorriro.tez.model.isd.RangeGeneration
import com.lorriro.tez.model.isd.TargetAchievement
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Uses getApplication and getLocaleWrapContext from its base class and overrides onCleared and
 * onDestroy; every request goes through a fresh ApiServiceInterface.create(getApplication())
 * client.
 */
class HomeViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds one Disposable at a time: each fetch method overwrites it, so onCleared disposes
     * whichever request was started last. It stays uninitialized until the first fetch runs.
     */
    private lateinit var subscription: Disposable
    /**
     * Response and error LiveData come in pairs, one pair per endpoint; a failed call sets only
     * the error field, so the previous response value stays in place.
     */
    var avatarUpdateResponse: MutableLiveData<User> = MutableLiveData()
    var avatarUpdateError: MutableLiveData<Error> = MutableLiveData()
    var summaryResponse: MutableLiveData<UserSummary> = MutableLiveData()
    var summaryError: MutableLiveData<Error> = MutableLiveData()

    var dashBoardResponse: MutableLiveData<AbsoluteSales> = MutableLiveData()
    var dashBoardError: MutableLiveData<Error> = MutableLiveData()

    var targetdashBoardResponse: MutableLiveData<AbsoluteTarget> = MutableLiveData()
    var targetdashBoardError: MutableLiveData<Error> = MutableLiveData()

    var productMixDashBoardResponse: MutableLiveData<ProductMix> = MutableLiveData()
    var productMixDashBoardError: MutableLiveData<Error> = MutableLiveData()

    var attendanceDashBoardResponse: MutableLiveData<AttendanceChart> = MutableLiveData()
    var attendanceDashBoardError: MutableLiveData<Error> = MutableLiveData()

    var targetAchievementDashBoardResponse: MutableLiveData<TargetAchievement> = MutableLiveData()
    /**
     * Typed as nullable Error, like bannerError, so observers of these two fields must handle a
     * null value.
     */
    var targetAchievementDashBoardError: MutableLiveData<Error?> = MutableLiveData()

    /**
     * Receives the list taken from the response's data field, not the whole response object.
     */
    var productCategoryResponse: MutableLiveData<List<ProductGroupItem>> = MutableLiveData()
    var productCategoryError: MutableLiveData<Error> = MutableLiveData()

    var leadGenerationResponse: MutableLiveData<LeadGeneration> = MutableLiveData()
    var leadGenerationError: MutableLiveData<Error> = MutableLiveData()

    var rangeGenerationResponse: MutableLiveData<RangeGeneration> = MutableLiveData()
    var rangeGenerationError: MutableLiveData<Error> = MutableLiveData()

    var bannerResponse: MutableLiveData<BannerResponse> = MutableLiveData()
    var bannerError: MutableLiveData<Error?> = MutableLiveData()

    /**
     * Copies the uploaded image URL into the stored user, saves that user back as JSON and returns
     * it. A stored user is required: if PrefHelper.getUser returns null, the safe-call assignment
     * is skipped but the non-null assertion when saving throws NullPointerException.
     */
    private fun getUpdatedUser(imageUpload: ImageUpload): User? {
        val user: User? = PrefHelper.getUser(getApplication())
        user?.profileImageUrl = imageUpload.profileImage
        PrefHelper.setUser(getApplication(), user!!.toJsonString())
        return user
    }

    /**
     * The isInitialized check is needed because reading a lateinit property before assignment
     * throws UninitializedPropertyAccessException, which would happen here if no fetch method was
     * ever called.
     */
    override fun onCleared() {
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    /**
     * Removes the given owner's observers from five fields: avatar response and error, summary
     * response, and absolute-sales response and error. Observers on the remaining fields are not
     * removed here.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        avatarUpdateResponse.removeObservers(lifecycleOwner)
        avatarUpdateError.removeObservers(lifecycleOwner)
        summaryResponse.removeObservers(lifecycleOwner)
        dashBoardResponse.removeObservers(lifecycleOwner)
        dashBoardError.removeObservers(lifecycleOwner)
    }

    /**
     * Gets the role-specific summary observable and, like every fetch method, subscribes on the io
     * scheduler and observes on the main thread, since LiveData.value may only be set from the
     * main thread.
     */
    fun getUserSummary() {
        // The error callback turns the Throwable into an Error through ErrorUtil and the
        // locale-wrapped context, so a failed request ends up in summaryError rather than reaching
        // RxJava without an error handler.
        subscription = getObservableByAction()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                summaryResponse.value = result
            }, { error ->
                summaryError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })

    }

    /**
     * month is a String and year an Int, and both go to getDashBoardData unchanged along with the
     * token and user id.
     */
    fun getAbsoluteSalesData(month: String, year: Int) {
        // Token and user id are read again on every call; if either is missing from preferences,
        // null is sent to the API and the request still runs.
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getDashBoardData(auth, userId, month, year)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                dashBoardResponse.value = result
            }, { error ->
                dashBoardError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }


    /**
     * Same flow as getAbsoluteSalesData, but calls getAbsoluteTargetData and fills
     * targetdashBoardResponse or targetdashBoardError.
     */
    fun getAbsoluteTargetData(month: String, year: Int) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getAbsoluteTargetData(auth, userId, month, year)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                targetdashBoardResponse.value = result
            }, { error ->
                targetdashBoardError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * groupID is nullable and forwarded unchanged, so callers can ask for the product mix with no
     * group selected.
     */
    fun getProductMixData(month: String, year: Int, groupID: String?) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getProductMixData(auth, userId, month, year, groupID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                productMixDashBoardResponse.value = result
            }, { error ->
                productMixDashBoardError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * Same token, user id and scheduler flow, feeding attendanceDashBoardResponse or
     * attendanceDashBoardError.
     */
    fun getAttendance(month: String, year: Int) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getAttendance(auth, userId, month, year)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                attendanceDashBoardResponse.value = result
            }, { error ->
                attendanceDashBoardError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * Takes a nullable groupID like getProductMixData; failures land in the nullable-typed
     * targetAchievementDashBoardError.
     */
    fun getTargetAchievement(month: String, year: Int, groupID: String?) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getTargetAchievement(auth, userId, month, year, groupID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                targetAchievementDashBoardResponse.value = result
            }, { error ->
                targetAchievementDashBoardError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    // Role 1 loads the FFA summary, role 2 the DMA summary, anyone else the ISD summary.
    private fun getObservableByAction(): Observable<UserSummary> {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val user = PrefHelper.getUser(getApplication())

        // Branches are tested in order. user?.role == 1 can only be true for a non-null user,
        // which lets that branch read user.id directly. A null user makes both comparisons false
        // and falls through to the ISD call with a null id, and a stored user with role 3 also
        // gets the ISD summary.
        return when {
            user?.role == 1 -> {
                ApiServiceInterface.create(getApplication())
                    .getUserSummaryFFA(token, user.id)
            }
            user?.role == 2 -> {
                ApiServiceInterface.create(getApplication())
                    .getUserSummaryDMA(token, user.id)
            }
            else -> {
                ApiServiceInterface.create(getApplication())
                    .getUserSummaryISD(token, user?.id)
            }
        }
    }

    /**
     * Prints both the result and any error to standard output before updating the LiveData.
     */
    fun getProductsGroup() {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getProductsGroup(auth, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                println(result)
                // Only result.data is published; the rest of the response wrapper is discarded.
                productCategoryResponse.value = result.data
            }, { error ->
                println(error)
                productCategoryError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * Unlike the product mix and target achievement calls, groupId is a non-null String, so
     * callers must pass a group; selectedMonthNumber is sent as a String.
     */
    fun getLeadGeneration(selectedMonthNumber: String, year: Int, groupId: String) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getLeadGeneration(auth, userId, selectedMonthNumber, year, groupId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                leadGenerationResponse.value = result
            }, { error ->
                leadGenerationError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * Same parameters and flow as getLeadGeneration, calling getRangeGeneration and filling
     * rangeGenerationResponse or rangeGenerationError.
     */
    fun getRangeGeneration(selectedMonthNumber: String, year: Int, groupId: String) {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .getRangeGeneration(auth, userId, selectedMonthNumber, year, groupId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                rangeGenerationResponse.value = result
            }, { error ->
                rangeGenerationError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }

    /**
     * Sends only the access token and no user id, so the banner request does not read the stored
     * user.
     */
    fun getBanner() {
        val auth = PrefHelper.getToken(getApplication())?.accessToken
        subscription = ApiServiceInterface.create(getApplication())
            .getBanner(auth)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                bannerResponse.value = result
            }, { error ->
                bannerError.value =
                    ErrorUtil(error, getLocaleWrapContext()).getError()
            })
    }
}
