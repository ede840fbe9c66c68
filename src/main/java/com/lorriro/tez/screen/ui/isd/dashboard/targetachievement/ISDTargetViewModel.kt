/*
 * Backs the ISD target screen. On creation it requests the current month's target and achievement
 * with a null group, and also the product categories, through the two use cases. Each outcome goes
 * into its own MutableLiveData, with success and error kept apart, and views read them only
 * through the read-only LiveData getters. Later calls to getUserTargetAndAchievemt for another
 * month, year or group report through the same LiveData. When the view model is cleared, the
 * target request is cancelled.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.isd.TargetAchievement
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import java.util.Calendar
import java.util.Locale

class ISDTargetViewModel(private val application: Application): ViewModel() {
   private val fetchTargetAndAchievementUsecase = FetchTargetAndAchievementUsecase(
       ApiServiceInterface.create(application), application)
   private val fetchProductCategoryUsecase = FetchProductCategoryUsecase(ApiServiceInterface.create(application), application)
   private val tgtAndAchmentLiveData = MutableLiveData<TargetAchievement>()
   private val tgtAndErrorLiveData = MutableLiveData<com.lorriro.tez.data.response.Error>()
   private val productCategoryLiveData = MutableLiveData<List<ProductGroupItem>>()
   private val productCategoryErrorLiveData = MutableLiveData<com.lorriro.tez.data.response.Error>()


    /**
     * Runs once per instance, so the first load needs no call from the view. The month comes from
     * getCurrentDate and the year from a separate Calendar read, and groupId is passed as null.
     */
    init {
        val calendar = Calendar.getInstance(Locale.getDefault())
        getUserTargetAndAchievemt(getCurrentDate(), calendar.get(Calendar.YEAR), null)
        fetchProductCategories()
    }

    /**
     * Despite its name, this returns only the month, formatted by DateUtil with the pattern "MM",
     * not a full date.
     */
    private fun getCurrentDate(): String {
        val cal = Calendar.getInstance()
        val currentMonth = DateUtil.formatDate(cal, "MM")
        return currentMonth
    }

    fun getTargetAndAchievement(): LiveData<TargetAchievement>{
        return tgtAndAchmentLiveData
    }

    fun getTgtAndError(): LiveData<com.lorriro.tez.data.response.Error>{
        return tgtAndErrorLiveData
    }

    fun getProductCategories(): LiveData<List<ProductGroupItem>>{
        return productCategoryLiveData
    }

    fun getProductCategoryError(): LiveData<com.lorriro.tez.data.response.Error>{
        return productCategoryErrorLiveData
    }

    /**
     * The token and user id are read from PrefHelper on every call, and either can be null when
     * nothing is stored. The callbacks run on the main thread, so setting value directly is
     * allowed.
     */
    fun getUserTargetAndAchievemt(month: String, year: Int, groupId: String?) {
        fetchTargetAndAchievementUsecase.fetchUserTargetAndAchievement(
            PrefHelper.getToken(application)?.accessToken, PrefHelper.getUser(
                application)?.id, month, year, groupId,
            object : FetchTargetAndAchievementUsecase.Listener {
                override fun onSuccess(targetAchievement: TargetAchievement) {
                    tgtAndAchmentLiveData.value = targetAchievement
                }

                override fun onFailure(error: com.lorriro.tez.data.response.Error) {
                    tgtAndErrorLiveData.value = error
                }

            })
    }




      private fun fetchProductCategories() {
          fetchProductCategoryUsecase.fetchProductCategory(
              PrefHelper.getToken(application)?.accessToken,
              PrefHelper.getUser(application)?.id, object : FetchProductCategoryUsecase.Listener{
                  override fun onSuccess(pdtCategories: ResultSet<ProductGroupItem>) {
                      // Only the ResultSet's data list is published; the rest of the wrapper is
                      // dropped.
                      productCategoryLiveData.value = pdtCategories.data
                  }
                  override fun onFailure(error: com.lorriro.tez.data.response.Error) {
                      productCategoryErrorLiveData.value = error
                  }
              })
    }


    override fun onCleared() {
        super.onCleared()
        fetchTargetAndAchievementUsecase.onDestroy()
    }
}
