/*
 * Tags each kind of backup entry with a fixed integer, independent of declaration order.
 */
package kd.bos.olapServer2.backup

enum class BackupFileType(val value: Int) {
    MetaData(0),
    Keys(1),
    MeasureMain(2),
    OtherFile(3),
    ExtMetaData(4),// 扩展元数据
}
