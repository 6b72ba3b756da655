/*
 * Read-only list of 48-bit values packed as 6-byte entries in the resource's content buffer, with
 * the length taken from the metadata when the list is built.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

class MinImmutableListByteOffset(metadata: IListMetadata, res: IDynamicByteBufferResource) :
    IImmutableListLong {

    private val buffer = res.contentBuffer

    override val count = metadata.count

    override fun get(index: Long): Long {
        if (index < 0 || index >= count) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, index, count)
        }
        // Entry i starts at byte i*6, e.g. index 2 reads from byte 12. Eight bytes are read and
        // only 48 bits are kept.
        return buffer.getLong(index * 6) and 0XFFFFFFFFFFFFL
    }
}
