package kd.bos.olapServer2.tools

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * Times are formatted as 14 digits, yyyyMMddHHmmss, in the JVM default time zone. Each call
 * takes a formatter of its own: SimpleDateFormat is not safe to share between threads.
 */
object TimeTools {
    fun formattedTimeToDate(time: String): Date {
        return simpleDateFormat.parse(time)
    }
    private val simpleDateFormat: SimpleDateFormat get() = SimpleDateFormat("yyyyMMddHHmmss")
    fun longToInstant(time: Long): Instant {
        return Instant.ofEpochMilli(time)
    }
    fun longToFormattedTime(time: Long): String {
        // The millisecond value is formatted as an epoch instant.
        return simpleDateFormat.format(time)!!
    }

    fun instantToLocalDate(time: Instant): LocalDate {
        // Uses the system zone. localDateToInstant reverses this to the start of that day in the
        // same zone.
        return time.atZone(ZoneId.systemDefault()).toLocalDate()
    }

    fun localDateToInstant(time: LocalDate): Instant {
        return time.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()
    }

    fun dateToFormattedTime(date: Date): String {
        return simpleDateFormat.format(date)!!
    }
}
