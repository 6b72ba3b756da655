/*
 * Defines the named statistics recorded per command, where each item pairs a resource key with a
 * kind (time point, time span or amount) and a numeric index. The companion holds thirteen shared
 * instances plus two arrays over them. StandardCommandStatisticsItems re-exposes those through
 * getters, together with one event handler list typed on ICommandStatistics and
 * CommandStatisticsItem. Captions and descriptions are read from the current resource bundle on
 * every access rather than stored.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.tools.Res

/**
 * The index is whatever the caller passes; each shared item in the companion gets an index equal
 * to its position in allCommandStatisticsTypes.
 */
class CommandStatisticsItem(val captionResKey: String, val dataType: CommandStatisticsTypes, val index: Int)
{
    /**
     * Looked up anew on each read, so a change of Res.currentBundle shows up without rebuilding
     * any item.
     */
    val caption: String
        get() = Res.currentBundle.getString(captionResKey)

    /**
     * Appends the suffix _Description to the caption key, so CommandStatisticsItem_Begin becomes
     * CommandStatisticsItem_Begin_Description.
     */
    val description: String
        get() = Res.currentBundle.getString(captionResKey + "_Description")

    override fun toString(): String
    {
        return this.caption
    }


    /**
     * In the companion the six progress stages are Time, the two lock items TimeSpan, and the five
     * counts Amount.
     */
    enum class CommandStatisticsTypes
    {
        Time,
        TimeSpan,
        Amount
    }

    object StandardCommandStatisticsItems
    {

        val begin: CommandStatisticsItem
            get() = CommandStatisticsItem.begin

        val end: CommandStatisticsItem
            get() = CommandStatisticsItem.end

        // A single list shared by every caller of this object, unlike the other members here,
        // which only forward to the companion.
        val stateChanged = EventHandlerList<ICommandStatistics, CommandStatisticsItem>()

        val allCommandStatisticsTypeInfo: Array<CommandStatisticsItem>
            get() = CommandStatisticsItem.allCommandStatisticsTypes

        val timePointInfo: Array<CommandStatisticsItem>
            get() = CommandStatisticsItem.timePointOrderArray
    }

    companion object
    {

        val begin = CommandStatisticsItem("CommandStatisticsItem_Begin", CommandStatisticsTypes.Time, 0)

        val waitingMetadataLock = CommandStatisticsItem("CommandStatisticsItem_WaitingMetadataLock", CommandStatisticsTypes.Time, 1)

        val calculating = CommandStatisticsItem("CommandStatisticsItem_Calculating", CommandStatisticsTypes.Time, 2)

        val writing = CommandStatisticsItem("CommandStatisticsItem_Writing", CommandStatisticsTypes.Time, 3)

        val finishing = CommandStatisticsItem("CommandStatisticsItem_Finishing", CommandStatisticsTypes.Time, 4)

        val end = CommandStatisticsItem("CommandStatisticsItem_End", CommandStatisticsTypes.Time, 5)

        val selectCount = CommandStatisticsItem("CommandStatisticsItem_SelectCount",
                CommandStatisticsTypes.Amount, 6)

        val writeCount = CommandStatisticsItem("CommandStatisticsItem_WriteCount",
                CommandStatisticsTypes.Amount, 7)

        val metadataLockTimeSpan = CommandStatisticsItem("CommandStatisticsItem_MetadataLockTimeSpan",
                CommandStatisticsTypes.TimeSpan, 8)

        val dataLockTimeSpan = CommandStatisticsItem("CommandStatisticsItem_DataLockTimeSpan",
                CommandStatisticsTypes.TimeSpan, 9)

        val selectOutputCount = CommandStatisticsItem("CommandStatisticsItem_SelectOutputCount",
                CommandStatisticsTypes.Amount, 10)

        val addCount = CommandStatisticsItem("CommandStatisticsItem_AddCount",
                CommandStatisticsTypes.Amount, 11)

        val validWriteCount = CommandStatisticsItem("CommandStatisticsItem_ValidWriteCount",
                CommandStatisticsTypes.Amount, 12)

        // Lists all thirteen items in index order, so allCommandStatisticsTypes[i].index == i; a
        // new item needs the next free index and must be appended here to keep that.
        val allCommandStatisticsTypes = arrayOf(

                begin,

                waitingMetadataLock,

                calculating,

                writing,

                finishing,

                end,

                selectCount,

                writeCount,

                metadataLockTimeSpan,

                dataLockTimeSpan,

                selectOutputCount,

                addCount,

                validWriteCount)

        // Holds only the Time items, in index order from begin to end; amounts and spans are left
        // out.
        val timePointOrderArray = arrayOf(begin,waitingMetadataLock,calculating ,writing,finishing,end )
    }


}
