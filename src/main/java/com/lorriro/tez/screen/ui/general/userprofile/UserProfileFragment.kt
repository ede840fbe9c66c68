/*
 * Shows the signed-in user's profile, read from the user stored by PrefHelper, and lets the user
 * replace the avatar. onCreate creates the view model, and onViewCreated then fills the views,
 * wires the edit button and subscribes to the view model's results. Tapping the edit button opens
 * ImagePicker. The picked file arrives in onActivityResult and goes to the view model. A success
 * redraws the profile from the stored user, and a failure shows an alert.
 */
package com.lorriro.tez.screen.ui.general.userprofile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.dhaval2404.imagepicker.ImagePicker
import com.lorriro.tez.R
import com.lorriro.tez.module.GlideApp
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import kotlinx.android.synthetic.main.user_profile_fragment.*

class UserProfileFragment : TezFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = UserProfileFragment()
    }

    private lateinit var viewModel: UserProfileViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.user_profile_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        registerListener()
        registerObservable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist here, before onViewCreated, because registerObservable reads
        // this lateinit field and would throw if it were still unset.
        viewModel = ViewModelProviders.of(this).get(UserProfileViewModel::class.java)
    }

    private fun registerObservable() {
        // The emitted user is ignored. The view model has already written the new image URL into
        // the stored user, so initData simply re-reads it, and then the spinner from
        // onActivityResult is hidden.
        viewModel.avatarUpdateResponse.observe(this, Observer {
            initData()
            hideLoading()
        })
        viewModel.avatarUpdateError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun registerListener() {
        avatarEdit.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        var user = PrefHelper.getUser(context!!)
        GlideApp.with(this)
            .load(user?.profileImageUrl)
            .into(avatar)
        userName.setText("${user?.firstName} ${user?.lastName}")
        // If there is no tlCode, empId is left untouched and keeps whatever the layout gives it.
        if (!user?.tlCode.isNullOrEmpty())
            empId.setText("# ${user?.tlCode}")
        salesOffice.setText(user?.salesOffice)
        designation.setText(user?.designation)
        email.setText(user?.email)
        phoneNumber.setText("${user?.phone}")
        reportingPic.setText(
            user?.reportingPersonPic1
        )
        baseLocation.setText(user?.baseLocation)
        // Views for other roles keep their layout defaults. Nothing here resets them, even though
        // initData runs again after each avatar update.
        if (user != null) {
            // Role 2 reports to a DMA
            if (user.role == 2)
                reportingPicWrapper.hint = getString(R.string.label_reporting_dma)
        }
        if (user != null) {
            // Role 3 has a shop name to show
            if (user.role == 3) {
                shopName.setText(user.shopName)
                shopNameWrapper.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.avatarEdit -> {
                // The picked image comes back through onActivityResult with
                // ImagePicker.REQUEST_CODE.
                ImagePicker.with(this)
                    .start()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with the picker's request code starts an upload, and RESULT_ERROR shows
        // the picker's error. Any other result, such as a cancel, is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    ImagePicker.REQUEST_CODE -> {
                        // Every showLoading here is matched by a hideLoading in the success
                        // observer and in the error observer.
                        showLoading()
                        viewModel.updateAvatar(ImagePicker.getFile(data))
                    }
                }
            }
            ImagePicker.RESULT_ERROR -> {
                showAlertMessage(ImagePicker.getError(data))
            }
        }
    }
}
