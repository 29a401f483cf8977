/*
 * Shows a grid of image thumbnails from a list of DocumentModel entries, with a date header on the
 * first item of each date group, and opens a full-screen viewer when one is tapped. Setting images
 * replaces the list and rebinds every row, and each row is drawn by ViewHolder.bind. The click
 * handler in each ViewHolder turns file paths into FileProvider URIs, reports the tap to
 * OnImageClickListener, and uses createImageUriList to cut the list down to at most 100 URIs
 * before starting ImagesActivity. Null entries take up a cell but show a blank image and do
 * nothing when tapped.
 */
package com.example.savefromNew.fragment.images.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.example.savefromNew.R
import com.example.savefromNew.fragment.videosAndAudios.adapter.VideosAdapter
import com.example.savefromNew.helper.AnalyticHelper
import com.example.savefromNew.helper.FileLocalNotificationsHelper
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.activity.ImagesActivity
import com.example.savefromNew.model.DocumentModel
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * size is used in pixels as both the width and the height of each thumbnail, so every cell is
 * square.
 */
class ImagesAdapter(
    val context: Context,
    val analyticHelper: AnalyticHelper,
    val size: Int,
    val onImageClickListener: OnImageClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The click handler calls tooltipShown first and then onImageClick, which gets the tapped
     * document's extension and name.
     */
    interface OnImageClickListener{
        fun tooltipShown(): Boolean
        fun onImageClick(extension: String, fileName: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_image, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // The count includes null entries, and these bind as blank cells.
        return images.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind()
    }

    var listener: VideosAdapter.VideoAdapterListener? = null
    /**
     * Center-crops each image, then rounds its corners by the gallery_corner dimension with no
     * margin. One instance is built per adapter and shared by every Glide request.
     */
    private val multi =
        MultiTransformation<Bitmap>(
            CenterCrop(),
            RoundedCornersTransformation(
                context.resources.getDimensionPixelOffset(R.dimen.gallery_corner), 0
            )
        )
    /**
     * Worked out once when the adapter is built, so the Today and Yesterday labels match the day
     * the adapter was created. The match only works if DocumentModel.date uses this same pattern
     * and locale.
     */
    private val today: String = SimpleDateFormat(
        "dd, MMM yyyy",
        Locale.getDefault()
    ).format(Date())
    /**
     * The current time minus exactly 24 hours, formatted in the same pattern as today.
     */
    private val yesterday: String = SimpleDateFormat(
        "dd, MMM yyyy",
        Locale.getDefault()
    ).format(Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))

    var images: List<DocumentModel?> = ArrayList()
        set(images) {
            field = images
            // Every bound row is rebound, because there is no per-item diffing.
            notifyDataSetChanged()
        }

    /**
     * imageList holds the URIs, and position is the index of the tapped image inside imageList,
     * not inside the full list.
     */
    inner class ImageModel(var imageList: Array<String?>, var position: Int)


    // Builds a window of at most 100 image URIs around the clicked position
    internal fun createImageUriList(images: List<DocumentModel?>, position: Int): ImageModel {
        var position = position
        val imageModels: MutableList<DocumentModel?> = ArrayList()
        /**
         * With fewer than 100 items, every item is used and position stays as it was.
         */
        if (images.size < 100) {
            for (image in images) {
                imageModels.add(image)
            }
        } else if (position < 50) {
            var i = 0
            for (image in images) {
                if (i < 100) {
                    imageModels.add(image)
                }
                i++
            }
        } else if (images.size - position < 50) {
            var i = 0
            for (image in images) {
                if (i > images.size - 100) {
                    imageModels.add(image)
                }
                i++
            }
            position -= images.size - 99
        } else {
            // The strict bounds take position - 49 to position + 49, which is 99 items with the
            // tapped one at index 49. Example: position 120 takes indices 71 to 169, and 120 - 71
            // = 49.
            var i = 0
            for (image in images) {
                if ((i > position - 50 && i < position + 50)) {
                    imageModels.add(image)
                }
                i++
            }
            position = 49
        }
        /**
         * The array is always 100 long, so unused slots and slots for null models stay null.
         */
        val uriArray = arrayOfNulls<String>(100)
        for (i in imageModels.indices) {
            val imageModel = imageModels[i]
            if (imageModel != null) {
                val imageFile = File(imageModel.document.path)

                // FileProvider.getUriForFile throws IllegalArgumentException if the file is
                // outside the paths configured for this authority.
                val uri = FileProvider.getUriForFile(context, "com.example.savefromNew.provider", imageFile).toString()
                uriArray[i] = uri
            }
        }
        return ImageModel(uriArray, position)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The listener is set once per holder and reads adapterPosition when the click happens, so
         * it acts on whatever item the holder shows at that moment.
         */
        init {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {

                    onImageClickListener.tooltipShown()
                    // A null entry or a null document leaves filePath null, and then the click
                    // does nothing.
                    val filePath = images[adapterPosition]?.document?.path
                    if (filePath != null) {
                        sendEvent()
                        val file = File(filePath)
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            FileProvider.getUriForFile(
                                context,
                                "com.example.savefromNew.provider",
                                file
                            )
                        )
                        // Grants read access to the content URI to whatever handles the intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            FileProvider.getUriForFile(
                                context,
                                "com.example.savefromNew.provider",
                                file
                            ),
                            FileManagerItemHelper().getType(images[adapterPosition]!!.document)
                        )


                        FileLocalNotificationsHelper(context).checkFileInDatabaseAndRemoveAlarm(file.name)
                        onImageClickListener.onImageClick(
                            images[adapterPosition]?.document!!.extension,
                            images[adapterPosition]?.document!!.name
                        )
                        // The window is built from the adapter's full list, so the viewer can move
                        // between nearby images, not only the tapped one.
                        val imgUris = createImageUriList(
                            images,  adapterPosition
                        )
                        try {
                            val viewerIntent = Intent(
                                context,
                                ImagesActivity::class.java
                            )
                            // position is the tapped image's index within list_uris, taken from
                            // the trimmed window.
                            viewerIntent.putExtra("calling_tab_index", 3)
                            viewerIntent.putExtra("list_uris", imgUris.imageList)
                            viewerIntent.putExtra("position", imgUris.position)
                            viewerIntent.putExtra("senderTab", "images")
                            context.startActivity(viewerIntent)
                        } catch (activityNotFoundException: ActivityNotFoundException) {
                            // If no activity handles the viewer intent, a short Snackbar is shown
                            // instead of crashing.
                            Snackbar.make(view, R.string.no_application, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }

        fun bind() {
           val model = images[adapterPosition]
            // Recycled holders may still hold an old bitmap and date, so both are cleared. The
            // date view's visibility is left as it was.
            if (model == null) {
                view.findViewById<ImageView>(R.id.image).setImageBitmap(null)
                val date = view.findViewById<TextView>(R.id.date)
                date.text = ""
                return
            }
            // Stores the number of non-null entries. This runs on every bind and walks the whole
            // list each time.
            context.getSharedPreferences(
                "shared_prefs_events",
                Context.MODE_PRIVATE
            ).edit().putInt("tab_images_files", getNumberOfFiles(images)).apply()

            // Show the date header on the first item of each date group
            if (adapterPosition == 0
                || (adapterPosition > 0 && (images[adapterPosition - 1] == null || images[adapterPosition - 1]?.date != images[adapterPosition]?.date))
            ) {

                // The stored string is compared with today and yesterday and replaced by a
                // localized label when they match. Otherwise it is shown as it is.
                val date = images[adapterPosition]?.date

                if (date != null && date.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).setText(
                        if (date == today) context.getString(
                            R.string.today
                        ) else if (date == yesterday) context.getString(
                            R.string.yesterday
                        ) else images[adapterPosition]?.date
                    )

                } else if (adapterPosition == 0) {

                    // Position 0 always keeps a visible header, left blank when there is no date
                    // to show.
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).text = ""
                } else
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
            } else if (adapterPosition == 0) {

                view.findViewById<TextView>(R.id.date)
                    .setVisibility(View.VISIBLE)
                view.findViewById<TextView>(R.id.date).text = ""
            } else
                view.findViewById<TextView>(R.id.date).visibility = View.GONE

            val params = view.findViewById<ImageView>(R.id.image)
                .layoutParams as LinearLayout.LayoutParams
            params.height = size
            params.width = size
            // Treats rows as three items wide and adds a bottom margin only to items after the
            // last full row. Example: with 10 items, 10 / 3 * 3 - 1 = 8, so only position 9 gets
            // the margin. With 9 items, no position gets it.
            params.bottomMargin =
                if (adapterPosition > (images.size / 3 * 3) - 1) context.resources.getDimensionPixelSize(
                    R.dimen.images_horizontal_margin
                ) else 0
            val filePath = images[adapterPosition]?.document?.path
            // Loading into the same ImageView replaces any earlier Glide request for a recycled
            // holder, so an old load does not land in the new cell.
            Glide.with(context)
                .load(filePath)
                .apply(RequestOptions.bitmapTransform(multi))
                .into(view.findViewById<ImageView>(R.id.image))
        }

        /**
         * Counts only the non-null entries, which is how placeholder slots are left out of the
         * stored count.
         */
        private fun getNumberOfFiles(images: List<DocumentModel?>): Int {
            var counter = 0
            for (image in images) {
                if (image != null) {
                    counter += 1
                }
            }
            return counter
        }

        internal fun sendEvent() {
        }
    }

}
