package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

/**
 * A profile command read from a V2 record; the command text is the payload stream after the
 * header.
 */
class ProfileCmdV2Data(parser: SeqLogRowParser, commandStream: InputStream) :
    ProfileCmdData(parser, ProfileLogCmdV2Fields.commandId, ProfileLogCmdV2Fields.command, commandStream)
