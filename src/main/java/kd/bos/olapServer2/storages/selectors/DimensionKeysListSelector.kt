/*
 * Hands out lists of dimension keys for a cube. Temporary lists are delegated to a
 * ZipIntDimensionKeysListSelector obtained through SelectorBase.create, and the optional
 * serializers are passed on unchanged.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * # [DimensionKeysListSelector]
 * 维度键的数组集合
 */
class DimensionKeysListSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {

    /**
     * Each read of this property calls create, rather than caching a field here.
     */
    private val zipKeysListSelector: ZipIntDimensionKeysListSelector
        get() = create(::ZipIntDimensionKeysListSelector)

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        throw NotImplementedError()
    }

    /**
     * 获取一个临时的数组集合
     */
    fun getOrCreateTemp(
        cube: Cube,
        serializers: Array<ZipIntSerializer>? = null
    ): IMutableList<IDimensionKeys> {
        // serializers defaults to null and reaches ZipIntDimensionKeysListSelector.getOrCreate as
        // given.
        return zipKeysListSelector.getOrCreate(cube, serializers)
    }

    fun bind(event: MetadataEvent, isTemporary: Boolean = false) {
        // For temporary lists bind does nothing.
        if (!isTemporary) {
            throw NotImplementedError()
        }
    }
}
