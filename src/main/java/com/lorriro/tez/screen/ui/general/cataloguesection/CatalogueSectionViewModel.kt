/*
 * Fetches catalogue items of a given type from the remote API and publishes them through LiveData,
 * and hands file downloads to the system DownloadManager. getCatalogues sends the stored access
 * token and user id, runs the request on the IO scheduler, and sets either the item list or a
 * converted Error on the main thread. The subscription from the latest call is kept so onCleared
 * can dispose it. onDestroy detaches one lifecycle owner's observers from both LiveData fields.
 */
package com.lorriro.tez.screen.ui.general.cataloguesection

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.R
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CatalogueItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CatalogueSectionViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the request started by the most recent getCatalogues call, and that is the one
     * onCleared disposes.
     */
    lateinit var subscription: Disposable
    var catalogueResponse : MutableLiveData<List<CatalogueItem>> = MutableLiveData()
    var catalogueError = MutableLiveData<Error>()

    fun getCatalogues(type : String) {
        // The safe calls mean a missing token or user sends null for that argument instead of
        // failing here.
        subscription = ApiServiceInterface.create(getApplication()).catalogue(PrefHelper.getToken(getApplication())?.accessToken, PrefHelper.getUser(getApplication())?.id, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> catalogueResponse.value = result.data },
                { error ->
                    run {
                        // ErrorUtil turns the throwable into the Error that observers receive,
                        // using the view model's locale-wrapped context.
                        catalogueError.value = ErrorUtil(error,localeWrapContext).error
                    }
                }
            )
    }

    fun downloadFile(context: Context, fileName:String,fileRemotePath:String) {
        val uri = Uri.parse(fileRemotePath)
        // mkdirs makes sure the public Downloads directory exists before the request targets it.
        val destinationFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            destinationFile.mkdirs()

        val downloadManager   =  context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadRequest  = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .setAllowedOverRoaming(false)
            .setTitle(fileName)
        downloadRequest.setDescription(context.getString(R.string.label_download_complete))
        // The file is saved under Downloads with the same name that is shown as its title.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        downloadRequest.setVisibleInDownloadsUi(true)
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // enqueue returns a download id, which is discarded here, so the download is not tracked
        // by this class after it is queued.
        downloadManager.enqueue(downloadRequest)
    }

    override fun onCleared() {
        // The isInitialized check is needed because reading an unassigned lateinit property
        // throws, which would happen if getCatalogues was never called.
        if (::subscription.isInitialized) subscription?.dispose()
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        catalogueResponse.removeObservers(lifecycleOwner)
        catalogueError.removeObservers(lifecycleOwner)
    }
}
