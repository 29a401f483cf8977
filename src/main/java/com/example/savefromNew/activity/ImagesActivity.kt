/*
 * Full-screen pager over the image URIs that a grid tap sends. The string array "list_uris" may
 * hold null padding slots, which are dropped before paging. The int "position" is a slot index, so
 * it is remapped to the matching page. Each page is a bare full-size ImageView that Glide fills
 * from the URI string.
 */
package com.example.savefromNew.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

/**
 * Shows the tapped image full screen; a swipe goes through the other images of the grid's window.
 */
class ImagesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val slots = intent.getStringArrayExtra("list_uris") ?: arrayOf()
        val uris = slots.filterNotNull()
        val pager = ViewPager2(this)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(parent.context)
                image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun getItemCount(): Int {
                return uris.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                Glide.with(this@ImagesActivity).load(uris[position]).into(holder.itemView as ImageView)
            }
        }
        // The tapped slot, counted among the non-null URIs before it.
        val position = intent.getIntExtra("position", 0)
        // Example: slots [a, b, null, c] with position 3 give take(3) = [a, b, null], which holds
        // two non-null entries, so page 2 shows c; the pager opens there without animating.
        pager.setCurrentItem(slots.take(position).count { it != null }, false)
        setContentView(pager)
    }
}
