package com.priletro.phonecolorcaller.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import com.priletro.phonecolorcaller.R
import com.priletro.phonecolorcaller.preference.PreferenceStore
import java.util.HashMap

/**
 * Fragment that provides settings options for the user:
 * rating the app, sharing the app and turning the call screen on or off.
 */

class SettingsFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var viewCache: HashMap<Int, View>? = null
    private var settingView: View? = null


    /**
     *  Opens the app's store page for rating, falling back to the web URL
     *  when no store app can handle it.
     */
    private fun openRateOrMarket() {
        val appPackageName = context!!.packageName
        try {
            // The store URL prefix is joined directly with the package name; if no activity can
            // handle it, ActivityNotFoundException triggers the web fallback below.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.marketurl) + appPackageName)))
        } catch (anfe: android.content.ActivityNotFoundException) {
            // This second startActivity is not guarded, so it throws if nothing can open the web
            // URL either.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateUrl) + appPackageName)))
        }
    }

    /**
     * Shares the app's store link through a chooser.
     */
    private fun shareApp() {

        // Any failure while building or starting the chooser is only logged, so a share tap may do
        // nothing.
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareBody = getString(R.string.rateUrl) + context!!.packageName
            val shareSubject = getString(R.string.app_name)

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharevia)))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Inflates the settings view from @layout/settingsfragment once.
     * Sets click listeners on the rate and share options.
     * The call screen switch shows the preference stored in PreferenceStore,
     * which is on by default.
     */


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The view is inflated only once and kept in settingView, so listeners and the switch
        // state are set up only on the first call; later calls return the same view.
        if (settingView == null) {
            settingView = inflater.inflate(R.layout.settingsfragment, container, false)

            settingView!!.findViewById<RelativeLayout>(R.id.rlrateus).setOnClickListener(this)
            settingView!!.findViewById<RelativeLayout>(R.id.rlshare).setOnClickListener(this)


            settingView!!.findViewById<android.support.v7.widget.SwitchCompat>(R.id.screenonswitch)

                .setOnCheckedChangeListener(this)
            // The listener is attached before isChecked is set, so restoring the stored value
            // calls onCheckedChanged and writes the same value back to PreferenceStore.
            settingView!!.findViewById<android.support.v7.widget.SwitchCompat>(R.id.screenonswitch)
                .isChecked =

                PreferenceStore.getInstance()!!.getValue(context!!.getString(R.string.is_callscreenenable), true) as Boolean

        }

        return settingView
    }


    /**
     * Clears the cached views
     */
    fun clearViewCache() {
        // viewCache is never filled here, so this clear has no effect unless other code puts views
        // in it.
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Stores whether the call screen is turned on or off
     * in PreferenceStore.
     */

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PreferenceStore.getInstance()!!.putValue(context!!.getString(R.string.is_callscreenenable), isChecked)
    }


    override fun onClick(v: View?) {
        // A null view throws here; ids other than the two rows are ignored.
        when (v!!.id) {
            R.id.rlrateus -> {
                openRateOrMarket()
            }
            R.id.rlshare -> {
                shareApp()
            }
        }
    }


}
