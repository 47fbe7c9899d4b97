// Stand-in for the phone's telephony SMS service (ISms), which Robolectric lacks: SmsManager asks
// it for the preferred SMS subscription before it divides or sends a message. What is sent is
// recorded by Robolectric's ShadowSmsManager.
package com.fenleren.callgate.stubs

import android.os.IBinder
import android.os.IInterface
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager

object SmsServiceStandIn {
    /** Registers the service; Robolectric resets its service registry between tests. */
    fun install() = ShadowServiceManager.addBinderService("isms", ISms::class.java, Service)

    /** ISms methods not declared here answer their type's default. */
    private object Service : IInterface {
        override fun asBinder(): IBinder? = null

        @Suppress("unused")
        fun getPreferredSmsSubscription(): Int = 1
    }
}
