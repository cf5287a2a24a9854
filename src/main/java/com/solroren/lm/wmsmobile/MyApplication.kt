/*
 * Sets up process-wide services at startup and then watches a remote maintenance flag. onCreate
 * initializes the preference helper, Stetho, the job manager and the notification channel. It then
 * builds a named secondary Firebase app and reads its Realtime Database "maintenance" node. A
 * value listener on that node swaps the whole activity stack between the maintenance screen and
 * the landing page. isFirst, shared across its callbacks, tells the first snapshot apart from
 * later changes.
 */
package com.solroren.lm.wmsmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import com.solroren.lm.wmsmobile.ui.MaintenanceActivity
import com.solroren.lm.wmsmobile.utilities.NoteJobCreator
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.evernote.android.job.JobManager
import com.facebook.stetho.Stetho
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging

class MyApplication : MultiDexApplication() {

    companion object {
        const val CHANNEL_ID = "foregroundServiceChannel"
    }
    /**
     * Null until the first snapshot arrives. Trace: the app starts with no flag, so the first
     * callback only sets this to 1. Setting the flag then opens the maintenance screen. Clearing
     * it opens the landing page, because this is now non-null.
     */
    private var isFirst: Int? = null

    override fun onCreate() {
        super.onCreate()

        PrefsHelperB.init(this)

        Stetho.initializeWithDefaults(this)
        JobManager.create(this).addJobCreator(NoteJobCreator())

        //create notification channel for O or higher
        createNotificationChannel()

        val options = FirebaseOptions.Builder()
            .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
            .setApiKey(getString(R.string.wms_ktm_api))
            .setDatabaseUrl("https://realtime-db.example")
            .build()

        // The name "secondary" must match the lookup below, since FirebaseApp.getInstance throws
        // if no app with that name was initialized.
        FirebaseApp.initializeApp(this, options, "secondary")

        // Uses the default Firebase app, not the secondary one, and a failed subscription is only
        // logged.
        FirebaseMessaging.getInstance().subscribeToTopic("maintenance")
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("TOPIC", "TIDAK_SUKSES " + task.isSuccessful, task.exception)
                }
            }

        val firebase = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))

        val ref = firebase.getReference("maintenance")

        // Show the maintenance screen while the flag is set, go back to the landing page once it is cleared
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {

                val value = data.value

                // Any non-null value, whatever its content, counts as maintenance being on.
                if (value != null) {
                    isFirst = 1
                    val intent = Intent(applicationContext, MaintenanceActivity::class.java)
                    // NEW_TASK is required to start an activity from the application context, and
                    // CLEAR_TASK drops the existing stack so Back cannot return to the replaced
                    // screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)

                } else if (isFirst != null){
                    val intent = Intent(applicationContext, LandingPageActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)

                } else {
                    isFirst = 1
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }
        })
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O, so on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "ForegroundService",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            serviceChannel.setSound(null, null)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
