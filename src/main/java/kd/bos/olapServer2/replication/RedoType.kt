/*
 * Maps each kind of redo record to a one-byte code and converts a code, read back as an Int, into
 * its constant.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.Res

enum class RedoType(val code: Byte) {
    INSERT(1), UPDATE(2), METADATA(3), CubeRecover(4), TranStatus(5), Compensation(6);
    companion object {

        /**
         * The cases repeat the constructor codes and must change with them; any other value, such
         * as 0 or 7, throws the not-supported exception carrying that value.
         */
        fun byteToRedoType(value: Int) =
            when (value) {
                1 -> INSERT
                2 -> UPDATE
                3 -> METADATA
                4 -> CubeRecover
                5 -> TranStatus
                6 -> Compensation
                else -> {
                    throw Res.getNotSupportedException(Res.redoTypeException_1, value)
                }
            }
    }
}
