/*
 * Full-screen incoming-call screen that shows over the lock screen. It reads the caller's number
 * from the launching intent, looks up the contact's name and photo, plays a stored GIF background,
 * and lets the user answer or decline. Answering and declining do not touch the call directly:
 * they send PendingIntents held in the shared AppPhoneColorCaller.pendingIntents map, keyed
 * "Answer", "Decline" and "Dismiss", and then finish. A local broadcast with the PhoneActions
 * action clears that map and closes the screen. Each launch also advances a call counter in
 * PreferenceStore and loads an interstitial ad, which the answer and decline paths show if it has
 * loaded.
 */
package com.priletro.phonecolorcaller.activity

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils

import com.priletro.phonecolorcaller.AppPhoneColorCaller
import com.priletro.phonecolorcaller.R
import com.priletro.phonecolorcaller.utils.PhoneActions
import com.priletro.phonecolorcaller.preference.PreferenceStore
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.felipecsl.gifimageview.library.GifImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class CallScreenActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Empty until onCreate reads the extra. It stays empty if the extras or the key are missing,
     * because that exception is only logged.
     */
    private var phoneNumber: String = ""
    private var telephonyManager: TelephonyManager? = null
    private var interstitialAd: InterstitialAd? = null
    private var localBroadcastManager: LocalBroadcastManager? = null

    /**
     * Registered in onCreate and unregistered in onDestroy. Any broadcast it receives clears the
     * shared pending-intent map, so later answer or decline taps send nothing; a matching action
     * also closes this screen.
     */
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppPhoneColorCaller.pendingIntents = null
            if (intent.action == PhoneActions.getAction()) {
                this@CallScreenActivity.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(PhoneActions.getAction())
        localBroadcastManager!!.registerReceiver(callReceiver, intentFilter)
        // The window feature and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must run before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        //Keep device ON
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and up these activity methods replace the lock-screen window flags; older
            // versions use the flags in the else branch.
            setTurnScreenOn(true)
            setShowWhenLocked(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_screen)
        Log.e("Activity", "Start")
        try {
            val intent = getIntent()
            val bundle = intent.extras
            phoneNumber = (bundle!!.getString(getString(R.string.in_comming_number)))
        } catch (e: Exception) {
            Log.e("ex", e.message)
        }

        // The counter cycles through 1 to 4 and then 0: a stored 4 becomes 5, which resets to 0
        // before it is saved. The ad is loaded on every launch, whatever the count.
        val storedCount = PreferenceStore.getInstance()!!.getValue(getString(R.string.call_count), 0) as Int
        var count: Int = storedCount + 1
        Log.e("Adc", count.toString())
        if (count >= 5){
            count = 0
        }
        loadAd()
        PreferenceStore.getInstance()!!.putValue(getString(R.string.call_count), count)

        initViews()
    }

    private fun initViews() {
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        findViewById<AppCompatTextView>(R.id.tvnumber).text = phoneNumber
        findViewById<AppCompatTextView>(R.id.tvname).text = getContactName(phoneNumber.replace(" ", ""))
        val imgAnimation = AnimationUtils.loadAnimation(this, R.anim.call_jump)

        findViewById<AppCompatImageView>(R.id.imgcallrecive).startAnimation(imgAnimation)

        // The background GIF sits in the app's files directory under the stored caller-screen
        // preference, default "100", giving for example <filesDir>/100.gif. If the file is absent,
        // no background is set.
        val file: File =
                File(filesDir.absolutePath + "/" +
                        PreferenceStore.getInstance()!!.getValue(getString(R.string.prefKeyCallerscreen), "100") + ".gif")
        if (file.exists()) {
            try {
                val inputStream: InputStream = FileInputStream(file)
                // The buffer is sized from available(), filled by a single read call, and handed
                // whole to the GIF view.
                val buffer: ByteArray = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                findViewById<GifImageView>(R.id.gifivbackground).setBytes(buffer)
                findViewById<GifImageView>(R.id.gifivbackground).startAnimation()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<AppCompatImageView>(R.id.imgcallrecive).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imgcallcut).setOnClickListener(this)

    }


    /**
     * Shows the interstitial only once it has loaded and otherwise does nothing, so answering or
     * declining never waits on the ad.
     */
    private fun showAd() {
        if (interstitialAd != null) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            }
        }

    }

    private fun loadAd() {
        try {
            val interStitial = resources.getString(R.string.interstitialid)
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(interStitial)
            val adRequest = AdRequest.Builder().build()
            interstitialAd!!.loadAd(adRequest)
            // When a load fails, loadAd runs again, which builds a new InterstitialAd and replaces
            // the field.
            interstitialAd!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {

                }

                override fun onAdFailedToLoad(i: Int) {
                    super.onAdFailedToLoad(i)
                    try {
                        loadAd()
                    } catch (e: Exception) {

                    }

                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Queries PhoneLookup with the URI-encoded number and returns the first match's display name.
     * It returns "" when nothing matches and null when the query gives no cursor. As a side
     * effect, a match fills the caller profile view with a circle-cropped image.
     */
    fun getContactName(phoneNumber: String): String? {
        val cr = contentResolver
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber))
        val cursor = cr.query(uri, null, null, null, null)

        if (cursor == null) {
            return null
        }
        var contactName: String? = null
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))

            var bm: Bitmap? = null
            // The default user drawable stays unless the contact has a photo stream. Any failure
            // while reading the photo is swallowed, so the default is still shown.
            bm = BitmapFactory.decodeResource(resources, R.drawable.user)
            try {
                val contactId = cursor.getString(cursor.getColumnIndexOrThrow("contact_id"))

                val uriContact = ContactsContract.Contacts.CONTENT_URI
                val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                        ContentUris.withAppendedId(uriContact, java.lang.Long.parseLong(contactId)))

                if (inputStream != null) {
                    bm = BitmapFactory.decodeStream(inputStream)
                }

                assert(inputStream != null)
                inputStream!!.close()

            } catch (e: Exception) {
            }

            Glide.with(this).load(bm).apply(RequestOptions.circleCropTransform())
                        .into(findViewById<AppCompatImageView>(R.id.ivcallerprofile))
        }
        if (cursor != null && !cursor.isClosed) {
            cursor.close()
        }
        var retVal = contactName
        if (contactName == null) {
            retVal = ""
        }

        return retVal
    }

    @SuppressLint("MissingPermission")
    fun answerCall() {
        this.showAd()
        var intent: PendingIntent
        val pendingIntents = AppPhoneColorCaller.pendingIntents
        if (pendingIntents != null) {
            if (pendingIntents!!.containsKey("Answer")) {
                try {
                    intent = pendingIntents!!.get("Answer")!!
                    intent.send()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        finish()
    }

    @SuppressLint("MissingPermission")
    fun declineCall() {

        this.showAd()
        var intent: PendingIntent
        val pendingIntents = AppPhoneColorCaller.pendingIntents


        if (pendingIntents != null) {

            // Each key is sent in its own try block, so a missing or failing "Decline" still lets
            // "Dismiss" be sent, and the other way round.
            if (pendingIntents!!.containsKey("Decline") || pendingIntents!!.containsKey("Dismiss")) {
                try {
                    intent = pendingIntents!!.get("Decline")!!
                    intent.send()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    intent = pendingIntents!!.get("Dismiss")!!
                    intent.send()
                } catch (e: Exception) {

                }
            }
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager?.unregisterReceiver(callReceiver)
    }

    override fun onBackPressed() {
        // back navigation is ignored on the call screen
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.imgcallrecive -> answerCall()
            R.id.imgcallcut -> declineCall()
        }
    }
}
