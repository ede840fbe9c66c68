/*
 * An empty view model that the meeting list screen obtains but does not use.
 */
package com.lorriro.tez.screen.ui.general.meetinglist

import androidx.lifecycle.ViewModel

class MeetingListViewModel : ViewModel() {

}
