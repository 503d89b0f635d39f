/*
 * Application subclass that, on startup, stores itself, a ScreenDatabase and a Firestore client in
 * companion fields, schedules a notification, starts a Firestore sync while a stored flag is still
 * true, initializes ads and configures the Downloader. syncScreens reads every document of the
 * "screens" collection, copies its name, image, video and filesize fields into a ScreenModel, and
 * inserts or updates it by name. The companion fields stay null until onCreate runs, so code that
 * reads them with !! depends on onCreate having run first.
 */
package com.priletro.phonecolorcaller

import android.app.Application
import android.app.PendingIntent
import android.util.Log
import com.priletro.phonecolorcaller.database.ScreenDatabase
import com.priletro.phonecolorcaller.download.Downloader
import com.priletro.phonecolorcaller.download.SyncConfig
import com.priletro.phonecolorcaller.model.ScreenModel
import com.priletro.phonecolorcaller.notification.NotificationScheduler
import com.priletro.phonecolorcaller.preference.PreferenceStore
import com.google.android.gms.ads.MobileAds
import com.google.firebase.firestore.FirebaseFirestore

class AppPhoneColorCaller : Application() {

    companion object {
        var instance: AppPhoneColorCaller? = null
            private set
        var repository: ScreenDatabase? = null
            private set
        var firestore: FirebaseFirestore? = null
            private set

        fun getAppInstance(): AppPhoneColorCaller? {
            return instance
        }

        var pendingIntents: HashMap<String, PendingIntent>? = null
    }

    fun syncScreens() {
        Log.e("Data", "syncScreens")
        // The listener runs asynchronously once the query finishes, so onCreate returns before any
        // screen is stored.
        firestore!!.collection("screens").get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                for (document in task.result) {
                    Log.e("Data", document.id + " => " + document.data)
                    try {
                        val screenModel = ScreenModel()
                        // A missing field gives null, and toString turns it into the text "null"
                        // rather than throwing.
                        screenModel.name = document.get("name").toString()
                        screenModel.imageUrl = document.get("image").toString()
                        screenModel.videoUrl = document.get("video").toString()
                        screenModel.fileSize = document.get("filesize").toString()
                        // The check is keyed on name, so a document whose name is already stored
                        // goes to updateScreen instead of adding a second row.
                        if (!repository!!.containsScreen(screenModel.name)) {
                            repository!!.insertScreen(screenModel)
                        } else {
                            repository!!.updateScreen(screenModel)
                        }
                    }catch (e:Exception){
                        // A document that cannot be stored is skipped
                    }
                }
                // The flag is cleared only when the query succeeds, even if some documents were
                // skipped by the catch; a failed query leaves it true, so the next launch syncs
                // again.
                PreferenceStore.getInstance()!!.putValue(getAppInstance()!!.getString(R.string.prefDataSync), false)
            } else {
                Log.e("Data", "Error getting documents.")
            }
        }
    }

    fun getScreenRepository(): ScreenDatabase? {
        return repository
    }

    private fun scheduleSync(){
        val syncConfig = SyncConfig()
        // 10 * 1000 gives a timeout value of 10000, and 1 * 3 gives 3 retries.
        syncConfig.setTimeout(10 * 1000)
        syncConfig.setRetryCount(1*3)
        Downloader.getInstance().initialize(applicationContext,syncConfig)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the preference lookup and syncScreens reach the application
        // through getAppInstance()!!.
        instance = this
        repository = ScreenDatabase(this)
        firestore = FirebaseFirestore.getInstance()
        val scheduler = NotificationScheduler(this, this)
        scheduler.scheduleNotification()
        // Screens are fetched from Firestore until a sync has succeeded once
        if (PreferenceStore.getInstance()!!.getValue(getAppInstance()!!.getString(R.string.prefDataSync), true) as Boolean) {
            syncScreens()
        }
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        scheduleSync()
    }
}
