/*
 * Robolectric tests that drive MainActivity and ImagesActivity end to end, plus helpers that
 * ImagesAdapterTest also uses. The helpers write real PNG files with chosen timestamps into the
 * downloads folder and build the FileProvider URI strings the intents carry. They also seed and
 * count rows in the notification table, list scheduled alarms and wait for Glide to finish
 * loading.
 */
package com.example.savefromNew

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.savefromNew.activity.ImagesActivity
import com.example.savefromNew.activity.MainActivity
import com.example.savefromNew.helper.FileLocalNotificationsHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

// FileProvider keeps its roots across tests, while each test has its own files folder.
fun resetFileProvider() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * A real 4×4 PNG, so Glide can decode it. The modification time is set after writing, since
 * writing itself updates it, and it drives the grid's order and day groups.
 */
fun image(name: String, time: Long): File {
    val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
    file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    file.setLastModified(time)
    return file
}

/**
 * The authority must match the one the app's URIs use, because the tests compare these strings
 * with the intent's list entries.
 */
fun uri(file: File) = FileProvider.getUriForFile(app, "com.example.savefromNew.provider", file).toString()

/**
 * Same file name and mode as FileLocalNotificationsHelper, so the tests see its table.
 */
fun database() = app.openOrCreateDatabase("file_notifications.db", Context.MODE_PRIVATE, null)

/**
 * Inserts a row for the file. With alarm true it also sets a broadcast alarm whose action and
 * request code match what the helper looks up; alarm false leaves a row with no alarm.
 */
fun scheduleNotification(fileName: String, requestCode: Int, alarm: Boolean) {
    database().use {
        it.execSQL("CREATE TABLE IF NOT EXISTS file_notifications (file_name TEXT, request_code INTEGER)")
        it.execSQL("INSERT INTO file_notifications VALUES (?, ?)", arrayOf<Any>(fileName, requestCode))
    }
    if (alarm) (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, 0L,
        PendingIntent.getBroadcast(app, requestCode, Intent(FileLocalNotificationsHelper.ACTION_FILE_NOTIFICATION), PendingIntent.FLAG_IMMUTABLE))
}

fun notificationRows(fileName: String) =
    database().use { DatabaseUtils.queryNumEntries(it, "file_notifications", "file_name = ?", arrayOf(fileName)) }

/**
 * Request codes of the alarms still scheduled in Robolectric's shadow AlarmManager.
 */
fun alarmRequestCodes() =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.map { shadowOf(it.operation).requestCode }

/**
 * Glide loads on a background thread and delivers on the main looper, so this polls up to 100
 * times at 50 ms, about 5 s, idling the looper each turn.
 */
fun waitForDrawable(view: ImageView) {
    for (i in 0 until 100) {
        if (view.drawable != null) return
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("image not loaded")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetFileProvider()

    /**
     * Idles the main looper so pending layout runs, then returns the view given to setContentView.
     */
    private fun <T> content(activity: Activity): T {
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as T
    }

    private fun start(): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to content(activity)
    }

    /**
     * RecyclerView only binds holders near the visible area, so the cell is scrolled in and laid
     * out first.
     */
    private fun cell(recycler: RecyclerView, position: Int): View {
        recycler.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun showsImagesByDayAndOpensTheTappedOne() {
        val now = System.currentTimeMillis()
        val older = now - 10 * 24 * 3600 * 1000L
        image("a.png", now)
        image("b.jpg", now)
        val yesterday = image("c.png", now - 24 * 3600 * 1000)
        image("d.png", older)
        File(yesterday.parentFile, "notes.txt").apply { writeText("text"); setLastModified(now) }
        scheduleNotification("c.png", 7, true)

        val (activity, recycler) = start()
        // Two today images plus one pad, then one yesterday plus two pads, then one older plus two
        // pads: 9 slots. notes.txt is left out by its MIME type.
        assertEquals(9, recycler.adapter!!.itemCount)
        val headers = (0 until 9).map { cell(recycler, it).findViewById<TextView>(R.id.date) }
        assertEquals("Today", headers[0].text)
        assertEquals(View.GONE, headers[1].visibility)
        assertEquals("Yesterday", headers[3].text)
        assertEquals(SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(older), headers[6].text)
        waitForDrawable(cell(recycler, 6).findViewById(R.id.image))
        // The counter under this key is expected to equal the four image files, not the nine
        // slots.
        assertEquals(4, activity.getSharedPreferences("shared_prefs_events", 0).getInt("tab_images_files", 0))

        // Slot 5 is padding, so a tap there starts nothing.
        cell(recycler, 5).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        cell(recycler, 3).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ImagesActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("position", -1))
        assertEquals(uri(yesterday), intent.getStringArrayExtra("list_uris")!![3])
        // Opening c.png also drops its notification row and alarm 7.
        assertEquals(0L, notificationRows("c.png"))
        assertEquals(listOf<Int>(), alarmRequestCodes())

        val viewer = Robolectric.buildActivity(ImagesActivity::class.java, intent).setup().get()
        val pager = content<ViewPager2>(viewer)
        // Slot 3, behind one null pad at slot 2, becomes page 2.
        assertEquals(2, pager.currentItem)
        val shown = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView as ImageView
        waitForDrawable(shown)
    }

    @Test
    fun tapDeepInALargeGridOpensTheImageAmongItsNeighbours() {
        // Noon UTC, so the 150 files share one local day in every time zone.
        val files = (0 until 150).map { image("img$it.png", 1_600_000_000_000L - it * 1000L) }
        val (activity, recycler) = start()
        // All 150 files share a day, so slots equal indices. A tap at 120 gets the last 99 slots,
        // 51 to 149, and lands at 69.
        cell(recycler, 120).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val uris = intent.getStringArrayExtra("list_uris")!!
        assertEquals(69, intent.getIntExtra("position", -1))
        assertEquals(uri(files[120]), uris[69])
        assertEquals(uri(files[51]), uris[0])
        assertEquals(uri(files[149]), uris[98])
    }

    @Test
    fun tapShowsNoApplicationWhenNoActivityCanOpen() {
        image("a.png", System.currentTimeMillis())
        shadowOf(app.packageManager).removeActivity(ComponentName(app, ImagesActivity::class.java))
        // checkActivities(true) makes starting an unresolved activity throw, and the tap is
        // expected to answer that with a snackbar.
        shadowOf(app).checkActivities(true)
        val (activity, recycler) = start()
        cell(recycler, 0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.no_application), snackbar.text)
    }
}
