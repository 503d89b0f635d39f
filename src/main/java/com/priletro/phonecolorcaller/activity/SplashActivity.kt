/*
 * Launch screen that makes sure READ_PHONE_STATE and READ_CONTACTS are granted before the app
 * moves on. On API 23 and up, onCreate collects whichever are ungranted and requests them in one
 * call. If none are missing, or on older versions, it opens MainActivity after a one-second delay
 * and finishes. When the request returns, both permissions must be granted to continue; otherwise
 * a toast is shown, the app's system settings page is opened and the splash finishes.
 */
package com.priletro.phonecolorcaller.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.priletro.phonecolorcaller.R

class SplashActivity : AppCompatActivity() {
    /**
     * Delay in milliseconds before MainActivity is opened.
     */
    private val SPLASH_DELAY: Int = 1000
    /**
     * Identifies this activity's permission request in onRequestPermissionsResult; any other code
     * is passed to super.
     */
    private val REQUEST_CODE: Int = 124

    /**
     * Adds permissionName to the list when it is not granted. It returns false only in that case
     * and only when no rationale should be shown, which holds on a first request or after the user
     * chose not to be asked again. Below API 23 it adds nothing and returns true.
     */
    private fun addPermissionIfMissing(
            permissions: MutableList<String>,
            permissionName: String): Boolean {
        // check if permission is denied
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {

                // add permission to the list of denied permissions
                permissions.add(permissionName)

                // check if a rationale should be shown for this permission
                if (!shouldShowRequestPermissionRationale(permissionName)) {
                    return false
                }
            }
        }

        return true
    }

    private fun requestMissingPermissions() {
        // create lists for missing permissions and rationale messages
        val grantedPermissions: MutableList<String> = ArrayList()
        val permissionRequestRationale: MutableList<String> = ArrayList()

        // add each missing permission to the list
        if (!addPermissionIfMissing(
                        grantedPermissions,
                        Manifest.permission.READ_PHONE_STATE)) {
            permissionRequestRationale.add(getString(R.string.permission))
        }

        if (!addPermissionIfMissing(grantedPermissions, Manifest.permission.READ_CONTACTS)) {
            permissionRequestRationale.add(getString(R.string.permission))
        }
        // Both branches request the same list, so the rationale entries do not change what is
        // requested; only an empty list skips the request and goes straight to MainActivity.
        if (grantedPermissions.size > 0) {
            if (permissionRequestRationale.size > 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // request permissions
                    requestPermissions(
                            grantedPermissions.toTypedArray(),
                            REQUEST_CODE)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            grantedPermissions.toTypedArray(),
                            REQUEST_CODE)

                }
            }
        } else {
            startMainActivity()
        }
    }

    /**
     * Posts to a Handler created on the main thread. After SPLASH_DELAY ms it starts MainActivity
     * and finishes the splash, so pressing back does not return here.
     */
    fun startMainActivity() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                startActivity(
                        Intent(this@SplashActivity, MainActivity::class.java))

                finish()
            }

        }, SPLASH_DELAY.toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions()
        } else {
            startMainActivity()
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            // Both required permissions start at their current state. A permission missing from
            // the result arrays, one already granted and not requested or one left out by an
            // interrupted request, therefore counts as it stands.
            val grantedResults: HashMap<String, Int> = HashMap()
            grantedResults[Manifest.permission.READ_PHONE_STATE] = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            grantedResults[Manifest.permission.READ_CONTACTS] = checkSelfPermission(Manifest.permission.READ_CONTACTS)
            // The result arrays are parallel, so grantResults[i] belongs to permissions[i] and
            // overwrites the defaults above. For example, if only READ_CONTACTS was requested and
            // then denied, phone state keeps its granted value, contacts becomes denied, and the
            // settings path runs.
            var index = 0
            for (permission in permissions) {
                grantedResults[permission] = grantResults[index]
                index++
            }

            if (grantedResults[Manifest.permission.READ_PHONE_STATE] == PackageManager.PERMISSION_GRANTED &&
                    grantedResults[Manifest.permission.READ_CONTACTS] == PackageManager.PERMISSION_GRANTED) {
                // start main activity
                startMainActivity()
            } else {
                // permission was denied
                // display toast
                Toast.makeText(
                        this,
                        getString(R.string.permission),
                        Toast.LENGTH_LONG)
                        .show()

                // open setting page
                val intent = Intent()
                // Opens this app's details page in system settings. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.setData(Uri.fromParts("package", getPackageName(), null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                startActivity(intent)

                // finish the current activity
                finish()
            }
        } else {
            // call super class function
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
