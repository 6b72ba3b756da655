package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.TimeZone

class TimeUtil {
    companion object {
        /**
         * A new formatter each read, in the JVM default zone: SimpleDateFormat is not safe to share
         * between threads.
         */
        val defaultSdf get() = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getDefault() }
        val timeSdf get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getDefault() }
        /**
         * parse throws ParseException when the text does not match yyyyMMddHHmmss.
         */
        fun toTimeStamp(date: String): Long = defaultSdf.parse(date).time
        fun toDateString(time: Long): String = defaultSdf.format(time)
        fun toTimeStamp(date: String, format: SimpleDateFormat): Long {
            return format.parse(date).time
        }

        fun toDateString(time: Long, format: SimpleDateFormat): String = format.format(time)
    }
}
