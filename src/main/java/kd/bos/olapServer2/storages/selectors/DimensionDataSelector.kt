/*
 * Selects dimension-key lists for a cube, either mutable or immutable, and binds metadata events,
 * on top of the shared SelectorBase buffer provider and SelectorContext. Both list getters run
 * inside ctx.create, so resources they register are closed if building the list fails.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent

class DimensionDataSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) :
    SelectorBase(bufferProvider, ctx) {

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        return ctx.create {
            throw NotImplementedError()
        }
    }

    fun getOrCreateImmutableList(cube: Cube): IImmutableList<IDimensionKeys> {
        return ctx.create {
            throw NotImplementedError()
        }
    }

    fun bind(event: MetadataEvent) {

        throw NotImplementedError()
    }
}
