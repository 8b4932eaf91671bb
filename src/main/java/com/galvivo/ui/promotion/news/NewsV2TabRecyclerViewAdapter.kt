/*
 * Builds the news screen's tab strip. Each menu gets a padded, centred text view showing its
 * title, coloured by resources looked up by name, with one colour for the selected index and
 * another for the rest. A tap moves the selection to the tapped position and rebinds every row, so
 * the old and new tabs swap colours. Only then is the new position reported to the listener set
 * through setOnItemClickListener.
 */
package com.galvivo.ui.promotion.news

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.Resource

/** The news screen's tabs: one title per menu, the selected one in the "on" colour. */
class NewsV2TabRecyclerViewAdapter(
    private val activity: NewsV2Activity,
    private val menuList: ArrayList<Navigation.Menu>,
    private var selected: Int
) : RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class ViewHolder(val titleView: AppCompatTextView) : RecyclerView.ViewHolder(titleView)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val titleView = AppCompatTextView(activity)
        // This is 12 dp in pixels: at a density of 2.0 the padding is 24 px on each side.
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        titleView.gravity = Gravity.CENTER
        return ViewHolder(titleView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleView.text = menuList[position].title
        holder.titleView.setTextColor(Resource.getColor(activity,
            if (position == selected) "com_galvivo_sdk_promotion_news_tab_item_on_color" else "com_galvivo_sdk_promotion_news_tab_item_off_color"))
        // The position is read from the holder at tap time rather than taken from the bound
        // position, so it is the row's current place in the list.
        holder.titleView.setOnClickListener { view ->
            selected = holder.adapterPosition
            notifyDataSetChanged()
            onItemClickListener?.onItemClick(view, selected)
        }
    }

    override fun getItemCount(): Int = menuList.size
}
