package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.TimeZone

class TimeUtil {
    companion object {
        /**
         * The zone is read from the JVM default once, when the companion is initialised.
         */
        val defaultSdf = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getDefault() }
        val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getDefault() }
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
