package kd.bos.olapServer2.common.reasons

/**
 * Why a cube workspace is being closed; set as the OlapContext value around the close.
 */
enum class CloseReasons {
    GcUnloadClosing,
    DeleteClosing
}
