/* The app's push-message service: the common service with this app's icons and title. */
package com.obtazo.image_upscaler

import com.obtazo.commonandroid.R
import com.obtazo.commonandroid.Service.NeroFirebaseMessagingService

class AppFirebaseMessagingService : NeroFirebaseMessagingService() {
    override fun getLargeIconRes(): Int = R.drawable.ic_launcher

    override fun getSmallIconRes(): Int = R.drawable.ic_notification

    override fun getTitleRes(): Int = R.string.app_name
}
