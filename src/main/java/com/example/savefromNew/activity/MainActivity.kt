/*
 * Builds the image grid from the files in the app's external downloads folder. Image files, known
 * by the MIME type of their extension, are sorted newest first and grouped by their formatted day.
 * They are appended as DocumentModel rows to one list, which goes to ImagesAdapter with cells a
 * third of the screen width. Null entries in that list are padding, not images.
 */
package com.example.savefromNew.activity

import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.savefromNew.fragment.images.adapter.ImagesAdapter
import com.example.savefromNew.helper.AnalyticHelper
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.model.DocumentModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The grid of the images in the app's downloads folder, newest first, three to a row, each day
 * starting a new row.
 */
class MainActivity : AppCompatActivity(), ImagesAdapter.OnImageClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cell side in pixels: a 1080 px wide screen gives 360.
        val size = resources.displayMetrics.widthPixels / 3
        val adapter = ImagesAdapter(this, AnalyticHelper(), size, this)
        val format = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault())
        val images = ArrayList<DocumentModel?>()
        // Either the folder or its listing can be null, and both give an empty grid. groupBy keeps
        // first-seen order, so the days stay newest first.
        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles().orEmpty()
            .filter { FileManagerItemHelper().getType(it)?.startsWith("image/") == true }
            .sortedByDescending { it.lastModified() }
            .groupBy { format.format(Date(it.lastModified())) }
            .forEach { (date, files) ->
                files.mapTo(images) { DocumentModel(it, date) }
                // Pads the day to a full row, so the next day starts a row with its header.
                while (images.size % 3 != 0) images.add(null)
            }
        adapter.images = images
        val recycler = RecyclerView(this)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = adapter
        setContentView(recycler)
    }

    override fun tooltipShown(): Boolean {
        return false
    }

    override fun onImageClick(extension: String, fileName: String) {
    }
}
