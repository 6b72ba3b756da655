/*
 * Type tags written as a segment's first byte to select its encoding.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

internal enum class MinSegmentType(val value: Byte) {
    MinArray(0),
    MinBitmap(1),
    MinInvArray(2),
    RoaringArray(3),
    RoaringRunLength(4)
}
