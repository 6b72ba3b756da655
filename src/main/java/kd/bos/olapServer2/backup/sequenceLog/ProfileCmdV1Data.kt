package kd.bos.olapServer2.backup.sequenceLog

/**
 * A profile command read from a V1 line; the command text is the line's second column.
 */
class ProfileCmdV1Data(parser: SeqLogRowParser) :
    ProfileCmdData(parser, ProfileLogCmdV1Fields.commandId, ProfileLogCmdV1Fields.command)
