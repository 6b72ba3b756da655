/*
 * Contract for a backup item: set up from a context, counted, closed.
 */
package kd.bos.olapServer2.backup

interface IBackupItem {
    fun init(ctx: BackupContext)
    val fileCount: Int
    fun close()
}
