/*
 * Names the one-byte signals of the replication protocol, each enum constant carrying its wire
 * code. byteToSignalType maps a received byte back to its constant. The when table must list the
 * same codes as the constructors, or a valid code fails to decode.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.Res

enum class SignalType(val code: Byte) {
    CONTROL_CONNECT(1.toByte()),
    START_STREAM(2.toByte()),
    END_STREAM(3.toByte()),
    REDO_ACK(4.toByte()),
    SWITCH_TO_MASTER(5.toByte()),
    MASTER_CLOSE_ACK(6.toByte()),
    DATA_CONNECT(63.toByte()),
    AGREE(65.toByte()),
    DISAGREE(66.toByte()),
    MASTER_CLOSE(67.toByte()),
    KEEP_ALIVE(68.toByte());

    companion object {
        fun byteToSignalType(value: Byte): SignalType {
            return byteToSignalType(value.toInt())
        }

        /**
         * For example, 65 gives AGREE, while 64 or any negative byte throws the not-supported
         * exception.
         */
        private fun byteToSignalType(value: Int): SignalType {
            return when (value) {
                1 -> CONTROL_CONNECT
                2 -> START_STREAM
                3 -> END_STREAM
                4 -> REDO_ACK
                5 -> SWITCH_TO_MASTER
                6 -> MASTER_CLOSE_ACK
                63 -> DATA_CONNECT
                65 -> AGREE
                66 -> DISAGREE
                67 -> MASTER_CLOSE
                68 -> KEEP_ALIVE
                else -> throw Res.getNotSupportedException(Res.signalTypeException_1, value)
            }
        }
    }
}
