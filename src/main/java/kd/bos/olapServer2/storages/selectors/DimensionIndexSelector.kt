package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.tools.Res

class DimensionIndexSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        // A cube with no dimensions gives null here, so indexFormat is null and the not-supported
        // branch is taken.
        val dimension = cube.dimensions.count.let { i -> if (i == 0) null else cube.dimensions[0] }
        val indexFormat = dimension?.indexFormat
        if (indexFormat == "TODO") {
            throw NotImplementedError()
        } else {
            throw Res.getNotSupportedException(Res.commonException_8, indexFormat)
        }
    }

    fun bind(event: MetadataEvent) {
        if (event is CreateDimensionEvent) {
            if (event.dimBuilder.indexFormat == "TODO") throw NotImplementedError()
            // This step expects the dimension builder to hold at least one member, since index 0
            // is read directly.
            val firstMemberName = event.dimBuilder.members[0].name
            // With no default member builder, the name compared is the empty string.
            val defaultMemberName = event.defaultMemberBuilder?.name ?: ""
            firstMemberName == defaultMemberName
        } else if (event is CreateMemberEvent) {
            // Member creation reads the format from the event's builder, while member drop below
            // reads it from the existing dimension.
            onMemberChangeBind(event, event.dimBuilder.indexFormat)
        } else if (event is DropMemberEvent) {
            onMemberChangeBind(event, event.dimension.indexFormat)
        }
    }

    private fun onMemberChangeBind(event: MetadataEvent, indexFormat: String?) {
        if (indexFormat == "TODO") {
            throw NotImplementedError()
        } else {
            throw Res.getNotSupportedException(Res.commonException_8, indexFormat)
        }
    }
}
