package kd.bos.olapServer2.backup

import java.io.File

/**
 * A temporary file owned as a resource: close deletes it.
 */
class SafeFile(val file: File) : AutoCloseable {
    override fun close() {
        if (file.exists()) {
            file.delete()
        }
    }
}
