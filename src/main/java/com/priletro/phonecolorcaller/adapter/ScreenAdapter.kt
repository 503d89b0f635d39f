/*
 * RecyclerView adapter that shows a list of ScreenModel rows from the screen_row layout. Each row
 * gets its image through Glide and its file size text. A row is marked active when its name equals
 * the caller screen stored in preferences. Taps on a row are passed to a ScreenSelectListener.
 * addScreens and clearScreens change the list without notifying the RecyclerView, so the caller
 * has to trigger a refresh after them.
 */
package com.priletro.phonecolorcaller.adapter

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.priletro.phonecolorcaller.R
import com.priletro.phonecolorcaller.model.ScreenModel
import com.priletro.phonecolorcaller.preference.PreferenceStore
import com.bumptech.glide.Glide

class ScreenAdapter(private var context: Context, callerScreenItemInterface: ScreenSelectListener) :
    RecyclerView.Adapter<ScreenAdapter.ScreenViewHolder>() {

    private var callerScreenItemInterface: ScreenSelectListener? = callerScreenItemInterface

    private var screenArrayList: ArrayList<ScreenModel> = arrayListOf()

    override fun getItemCount(): Int {
        return screenArrayList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same layout, so one view type serves all positions.
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.screen_row, parent, false)
        return ScreenViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ScreenViewHolder, position: Int) {
        // Reads through holder.adapterPosition, which matches the bound position at this point.
        Glide.with(context).load(screenArrayList[holder.adapterPosition].imageUrl).into(holder.background!!)
        holder.screenLayout!!.setOnClickListener {
            // A tap between a list change and the next layout has no position and selects nothing.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                callerScreenItemInterface!!.onScreenSelected(screenArrayList[holder.adapterPosition])
            }
        }
        holder.fileSizeText!!.setText(screenArrayList[holder.adapterPosition].fileSize)
        // When no screen has been chosen, the default "100" is compared instead, so a row is
        // marked only if its name is exactly the stored text.
        val callScreen = PreferenceStore.getInstance()!!.getValue(context.getString(R.string.prefKeyCallerscreen), "100")
        if (callScreen.toString() == screenArrayList[holder.adapterPosition].name) {
            // Both branches are set because holders are recycled; without the GONE branch a reused
            // row would keep the marker of the row it showed before.
            holder.activeLayout!!.visibility = View.VISIBLE
        } else {
            holder.activeLayout!!.visibility = View.GONE
        }
    }

    inner class ScreenViewHolder : RecyclerView.ViewHolder {
        /**
         * The casts are to non-null types, so a layout missing one of these ids fails when the
         * holder is built, despite the nullable field types.
         */
        private val profileImage: AppCompatImageView? = itemView.findViewById<View>(R.id.ivcallerprofile) as AppCompatImageView
        private val nameText: AppCompatTextView? = itemView.findViewById<View>(R.id.tvname) as AppCompatTextView
        private val numberText: AppCompatTextView? = itemView.findViewById<View>(R.id.tvnumber) as AppCompatTextView
        private val callingText: AppCompatTextView? = itemView.findViewById<View>(R.id.tvcalling) as AppCompatTextView
        private val callCutButton: AppCompatImageView? = itemView.findViewById<View>(R.id.imgcallcut) as AppCompatImageView
        private val callReceiveButton: AppCompatImageView? = itemView.findViewById<View>(R.id.imgcallrecive) as AppCompatImageView
        val background: ImageView? = itemView.findViewById<View>(R.id.ivbackground) as ImageView
        val screenLayout: FrameLayout? = itemView.findViewById<View>(R.id.flscreen) as FrameLayout
        val fileSizeText: AppCompatTextView? = itemView.findViewById<View>(R.id.tvfilesize) as AppCompatTextView
        val activeLayout: RelativeLayout? = itemView.findViewById<View>(R.id.rlactive) as RelativeLayout

        constructor(view: View, viewType: Int) : super(view)
    }

    /**
     * Appends to the current rows, so calling it twice without clearScreens shows the items twice.
     */
    fun addScreens(list: ArrayList<ScreenModel>) {
        screenArrayList.addAll(list)
    }

    fun clearScreens() {
        screenArrayList.clear()
    }

    /**
     * Receives the ScreenModel of the tapped row, looked up at tap time.
     */
    interface ScreenSelectListener {
        fun onScreenSelected(screenModel: ScreenModel)
    }
}
