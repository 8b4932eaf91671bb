/*
 * Turns a nullable banner list into fixed-height image rows for a RecyclerView and forwards row
 * clicks to one optional listener set by setOnItemClickListener. Rows are built in code with no
 * layout resource, and every bind reloads its row's image and click handler.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.Resource
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/**
 * The banner list: one row per banner, showing its image through the SDK's Universal Image
 * Loader, which it sets up when nothing has yet (until the image is there the row shows its
 * plain background).
 */
class NewsV2BannerRecyclerViewAdapter(
    private val activity: Activity,
    private val bannerList: ArrayList<BannerList.Banner>?
) : RecyclerView.Adapter<NewsV2BannerRecyclerViewAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    class ViewHolder(val imageView: AppCompatImageView) : RecyclerView.ViewHolder(imageView)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val imageView = AppCompatImageView(activity)
        val density = activity.resources.displayMetrics.density
        // Sizes are given in dp and converted to pixels: on a density-2 screen a row is 320 px
        // high with a 16 px gap below.
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (160 * density).toInt())
        params.setMargins(0, 0, 0, (8 * density).toInt())
        imageView.layoutParams = params
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setBackgroundColor(Resource.getColor(activity, "news_banner_background_color"))
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount gives 0 for a null list, so binding happens only while the list exists.
        val banner = bannerList!![position]
        val loader = ImageLoader.getInstance()
        if (!loader.isInited) loader.init(ImageLoaderConfiguration.createDefault(activity.applicationContext))
        loader.displayImage(banner.image, holder.imageView)
        // Reads adapterPosition at click time rather than the bound position, so the listener gets
        // the row's current place after the list changes.
        holder.imageView.setOnClickListener { view -> onItemClickListener?.onItemClick(view, holder.adapterPosition) }
    }

    override fun getItemCount(): Int = bannerList?.size ?: 0
}
