/*
 * Presents a list's element count as an array length, reading and writing through to the wrapped
 * list metadata.
 */
package kd.bos.olapServer2.memoryMappedFiles

//将IListMetadata包装为IArrayMetadata。
public class WrapArrayMetadata(private val listMetadata: IListMetadata) : IArrayMetadata {
    /**
     * No length is stored here, so setting it changes the list's count directly.
     */
    override var length: Long
        get() = listMetadata.count
        set(value) {
            listMetadata.count = value
        }

    override var version: Long
        get() = listMetadata.version
        set(value) {
            listMetadata.version = value
        }
}
