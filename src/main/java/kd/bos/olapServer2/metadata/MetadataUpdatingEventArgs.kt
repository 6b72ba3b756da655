/*
 * Wraps a CommandInfo as a read-only event argument.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.CommandInfo

class MetadataUpdatingEventArgs
    (val commandInfo: CommandInfo)
