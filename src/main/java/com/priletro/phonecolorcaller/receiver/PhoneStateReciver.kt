package com.priletro.phonecolorcaller.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.telephony.TelephonyManager
import com.priletro.phonecolorcaller.R
import com.priletro.phonecolorcaller.activity.CallScreenActivity
import com.priletro.phonecolorcaller.utils.PhoneActions
import com.priletro.phonecolorcaller.preference.PreferenceStore

/**
 * A Broadcast Receiver to analyze the Telephony Status for Incoming call
 * And the action if the call is incoming
 *
 * Here,
 * EXTRA_STATE_IDLE and EXTRA_STATE_OFFHOOK : Notify the app through a local broadcast
 * If EXTRA_STATE_RINGING : Launch our Application that is to display UI for incoming Calls.
 */
class PhoneStateReciver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val broadcastManager: LocalBroadcastManager? = LocalBroadcastManager.getInstance(context!!)
        // Both intent and its extras are assumed non-null; a broadcast without extras throws here.
        val state = intent!!.extras!!.getString("state")
        val incomingNumber = intent.extras!!.getString("incoming_number")
        when (state) {

            // This is a condition where call is neither attended nor merged
            // i.e end or refuse the call

            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Idle and off-hook send the same local broadcast, so listeners cannot tell which
                // state caused it.
                val anotherIntent =Intent(PhoneActions.getAction()
                        )
                broadcastManager?.sendBroadcast(anotherIntent)
            }
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // The call screen is shown when the preference was never stored.
                if (PreferenceStore.getInstance()!!.getValue(context.getString(R.string.is_callscreenenable), true) as Boolean) {

                    val intent = Intent(context, CallScreenActivity::class.java)
                    // A null incoming number, such as a hidden caller's, shows as unknown.
                    val numberToShow: String = incomingNumber ?: context.getString(R.string.unknown_caller)
                    intent.putExtra(context.getString(R.string.in_comming_number), numberToShow.trim())
                    // NEW_TASK is required to start an activity from a receiver context;
                    // CLEAR_TASK replaces any earlier call screen task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    try {
                        // Short delay before showing the call screen
                        Thread.sleep(700L)
                        // Any failure to start the activity is swallowed, so no call screen
                        // appears and nothing is logged.
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }
            // This condition where incoming call is received i.e- ideally EXTRA_STATE_OFFHOOK == it's answering
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {

                val anotherIntent =Intent(PhoneActions.getAction()
                        )
                broadcastManager?.sendBroadcast(anotherIntent)
            }

        }
    }


}
