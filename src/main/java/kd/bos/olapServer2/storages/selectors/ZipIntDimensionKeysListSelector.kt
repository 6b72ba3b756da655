/*
 * Builds a mutable list of dimension keys whose rows are kept zipped in a "keys" "dat" container
 * on this selector's buffer provider; getOrCreate hands the construction to the shared selector
 * context.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube

/**
 * Dimension keys kept zipped, each dimension in the bits its serializer gives, in "keys.dat".
 */
class ZipIntDimensionKeysListSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {

    /**
     * A null serializers takes the serializers of the cube's dimensions.
     */
    fun getOrCreate(cube: Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> {
        // Construction is wrapped in a lambda and given to ctx.create rather than run directly
        // here.
        return ctx.create {
            // When serializers is null, they are built from the cube by
            // ZipIntArraySerializerBuilder; the container is created on the inherited
            // bufferProvider.
            ZipIntDimensionKeysList(
                cube,
                serializers ?: ZipIntArraySerializerBuilder.createSerializer(cube),
                VirtualListMetadata(0L),
                MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "keys", "dat")
            )
        }
    }
}
