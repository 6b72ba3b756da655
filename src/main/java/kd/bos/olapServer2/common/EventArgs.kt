package kd.bos.olapServer2.common

/**
 * Base of the event arguments; Default is the shared instance for events that carry no data.
 */
open class EventArgs {
    companion object {
        @JvmField
        val Default = EventArgs()
    }
}
