package kd.bos.olapServer2.backup.sequenceLog

/**
 * Columns of a V1 (".log") profile command log line: "commandId#command", the id in decimal.
 */
object ProfileLogCmdV1Fields {
    val commandId = SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongDecimal)
    val command = SeqLogField("command", 1, SeqLogField.FieldValueType.String)

    val all = arrayOf(commandId, command)
}
