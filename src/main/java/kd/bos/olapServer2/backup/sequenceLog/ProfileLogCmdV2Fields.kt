package kd.bos.olapServer2.backup.sequenceLog

/**
 * Columns of a V2 (".log2") profile command log record, as LogMessage writes it: the hexadecimal
 * header "commandId,dataLength", a newline, then dataLength bytes of command.
 */
object ProfileLogCmdV2Fields {
    val commandId = SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongHexadecimal)
    val dataLength = SeqLogField("dataLength", 1, SeqLogField.FieldValueType.LongHexadecimal)
    val command = SeqLogField("command", 2, SeqLogField.FieldValueType.Stream)

    val all = arrayOf(commandId, dataLength, command)
}
