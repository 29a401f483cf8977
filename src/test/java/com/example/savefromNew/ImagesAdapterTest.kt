/*
 * Robolectric tests for two things. One is ImagesAdapter.createImageUriList, which turns grid
 * slots and a tapped slot into a 100-entry URI array and the tap's index in it. The other is alarm
 * removal by file name.
 */
package com.example.savefromNew

import com.example.savefromNew.fragment.images.adapter.ImagesAdapter
import com.example.savefromNew.helper.AnalyticHelper
import com.example.savefromNew.helper.FileLocalNotificationsHelper
import com.example.savefromNew.model.DocumentModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagesAdapterTest {

    @Before
    fun setUp() = resetFileProvider()

    @Test
    fun createImageUriListKeepsAWindowAroundTheTap() {
        val adapter = ImagesAdapter(app, AnalyticHelper(), 10, object : ImagesAdapter.OnImageClickListener {
            override fun tooltipShown() = false
            override fun onImageClick(extension: String, fileName: String) {}
        })
        val folder = app.getExternalFilesDir(null)
        val files = (0 until 200).map { File(folder, "Download/$it.png") }
        // Takes size files with 2.png replaced by a null slot and taps position. It expects the
        // URIs of slots from until from + count, with null at slot 2, then nulls filling the array
        // to 100, and the tap at slot.
        fun window(size: Int, position: Int, from: Int, count: Int, slot: Int) {
            val images = files.take(size).map { if (it.name == "2.png") null else DocumentModel(it, null) }
            val model = adapter.createImageUriList(images, position)
            val expected = (from until from + count).map { if (it == 2) null else uri(files[it]) } + List(100 - count) { null }
            assertArrayEquals(expected.toTypedArray(), model.imageList)
            assertEquals(slot, model.position)
        }
        window(10, 5, 0, 10, 5)
        window(200, 49, 0, 100, 49)
        // Near the end the window is the last 99 slots, 101 to 199, so tap 170 lands at 69 and tap
        // 150 lands at 49.
        window(200, 170, 101, 99, 69)
        window(200, 150, 101, 99, 49)
    }

    @Test
    fun removeAlarmClearsOnlyThatFile() {
        scheduleNotification("a.png", 1, true)
        // A row with no alarm must still be deleted.
        scheduleNotification("a.png", 2, false)
        scheduleNotification("b.png", 3, true)
        FileLocalNotificationsHelper(app).checkFileInDatabaseAndRemoveAlarm("a.png")
        assertEquals(0L, notificationRows("a.png"))
        assertEquals(1L, notificationRows("b.png"))
        assertEquals(listOf(3), alarmRequestCodes())
    }
}
