package com.lorriro.tez.screen.ui.isd.store

import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.FileBucket
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.URIPathHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Holds the upload result for the sales record screen; only the latest upload subscription is
 * kept, so starting a new one drops the handle to the earlier one.
 */
class VGSalesViewModel(application: Application) : BaseViewModel(application) {

    var vgSalesResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var vgSalesResponseError: MutableLiveData<Error> = MutableLiveData()
    /**
     * Set only once postSalesRecord runs, which is why onCleared checks isInitialized before
     * disposing.
     */
    private lateinit var subscription: Disposable

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        vgSalesResponse.removeObservers(lifecycleOwner)
        vgSalesResponseError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // Disposing stops a pending upload from writing to LiveData after the ViewModel is gone.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Sends month, year and the user id as text parts plus one file part per entry in files.
     */
    fun postSalesRecord(context: Context?, month: Int, year: Int, files: List<FileBucket>) {
        val user = PrefHelper.getUser(getApplication())
        val userId = user?.id
        // userId can be null here; it is then sent as the text "null" rather than skipped.
        userId.let {
            val userID = ApiServiceInterface.createReqBody(it.toString())
            val monthStr = ApiServiceInterface.createReqBody(month.toString())
            val yearStr = ApiServiceInterface.createReqBody(year.toString())

            val tokens = PrefHelper.getToken(getApplication())
            val accessToken = tokens?.accessToken
            var parts: ArrayList<MultipartBody.Part>

            //multi file handling
            //List of the converted files
            val filesToUpload: ArrayList<File> = ArrayList()
            // A file that cannot be resolved ends the loop with an error, and nothing is
            // uploaded.
            try {
                for (fileBucket in files) {
                    //getting the actual path of the image
                    val file = URIPathHelper().getFile(context, fileBucket.fileName)
                    filesToUpload.add(file!!)
                }
            } catch (e: Exception) {
                vgSalesResponseError.value = Error("Something went wrong")
                return
            }



            //creating parts from our file array
            parts = ArrayList()
            // Walks filesToUpload but reads the MIME type from files[i]; this lines up because
            // filesToUpload keeps the order of files and is never longer.
            for (i in filesToUpload.indices) {
                //creating request body for file
                val type = context!!.contentResolver.getType(files[i].fileName!!)

                // A null MIME type from the content resolver leaves the part without a content type.
                val requestFile: RequestBody =
                    RequestBody.create(type?.toMediaTypeOrNull(), filesToUpload[i])

                //The first part is named "file", the following ones "file1", "file2", ...
                val filePart =
                    if (i==0) MultipartBody.Part.createFormData("file",
                        filesToUpload[i].name,
                        requestFile)
                    else MultipartBody.Part.createFormData("file$i",
                        filesToUpload[i].name,
                        requestFile)

                //Adding the part to the parts list
                parts.add(filePart)
            }

            //Create the upload call and subscribe to it
            val apiService = ApiServiceInterface.create(getApplication())
            // A missing access token throws here, before any request is made.
            subscription = apiService.postSalesRecord(accessToken!!,
                userID,
                monthStr,
                yearStr,
                parts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Both callbacks run on the main thread, so setting value directly is allowed.
                    vgSalesResponse.value = it
                },
                    Consumer { throwable ->
                        val errorUtil = ErrorUtil(throwable, localeWrapContext)
                        // Errors go to a separate LiveData, so observers must watch both fields.
                        vgSalesResponseError.value = errorUtil.error
                    })

        }

    }
}
