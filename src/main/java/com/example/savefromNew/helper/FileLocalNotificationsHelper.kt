/*
 * Removes a file's scheduled notifications. It opens the private database and reads every request
 * code stored under the file name. It cancels each matching broadcast alarm through AlarmManager,
 * then deletes all rows for that name.
 */
package com.example.savefromNew.helper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * File notifications are kept in an SQLite table: the file name and the request code of the
 * alarm that shows the notification.
 */
class FileLocalNotificationsHelper(val context: Context) {

    companion object {
        const val ACTION_FILE_NOTIFICATION = "com.example.savefromNew.FILE_NOTIFICATION"
    }

    // Cancels the alarms stored for this file name and deletes their rows.
    fun checkFileInDatabaseAndRemoveAlarm(fileName: String) {
        val database = context.openOrCreateDatabase("file_notifications.db", Context.MODE_PRIVATE, null)
        database.execSQL("CREATE TABLE IF NOT EXISTS file_notifications (file_name TEXT, request_code INTEGER)")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        database.rawQuery("SELECT request_code FROM file_notifications WHERE file_name = ?", arrayOf(fileName)).use { cursor ->
            while (cursor.moveToNext()) {
                // FLAG_NO_CREATE returns null rather than a new PendingIntent when no alarm was
                // set with this action and request code, so such rows are skipped; alarms of other
                // names stay.
                PendingIntent.getBroadcast(
                    context,
                    cursor.getInt(0),
                    Intent(ACTION_FILE_NOTIFICATION),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )?.let { alarmManager.cancel(it) }
            }
        }
        database.delete("file_notifications", "file_name = ?", arrayOf(fileName))
        database.close()
    }
}
