/*
 * Exposes one parsed row as an ISeqLogRecord: id comes from the parser, time is always null, and
 * command is read fully from commandStream when one was given, otherwise from the parser.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

open class ProfileCmdData(
    private val parser: SeqLogRowParser,
    private val commandIdField: SeqLogField,
    private val commandField: SeqLogField,
    private val commandStream: InputStream? = null
) : ISeqLogRecord {

    override val id: Long
        get() {
            return parser.getLongValue(commandIdField)
        }

    override val time: Long?
        get() {
            return null
        }

    val command: String
        get() {
            return if (commandStream != null) {
                commandStream.bufferedReader().readText()
            } else {
                parser.getStringValue(commandField)
            }
        }
}
