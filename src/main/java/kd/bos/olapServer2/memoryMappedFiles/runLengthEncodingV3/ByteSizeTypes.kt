/*
 * Names the four element widths, one to four bytes, used by segments.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

enum class ByteSizeTypes(val elementByteSize: Int) {
    Byte1(1), Byte2(2), Byte3(3), Byte4(4)
}
