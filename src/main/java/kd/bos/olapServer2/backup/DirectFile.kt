package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * The backup is streamed directly: written to the response, or read from the request or a local
 * file that the caller opens.
 */
class DirectFile @JsonCreator constructor() : BackupFile() {
    override fun toString(): String {
        return "direct"
    }
}
