/*
 * Reads and writes a cube main file head, where a row count and a split count are longs at offsets
 * taken from a HeadFieldCollectionBuilder and are accessed directly through the head buffer. The
 * companion builds a single control layout. In it, the main fields come first, followed by the
 * metadata and data bucket and entry collections, two offset collections, a large-segment
 * collection and the two version collections, all registered on one builder. Its initFile and
 * checkFile delegate to those collections in declaration order.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.LargeSegmentMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.OffsetMetadata

class CubeMainMetadata internal constructor(
    headBuffer: IByteBuffer,
    headItems: CubeMainHeadFieldCollection
)
    : AbstractMetadata<CubeMainMetadata.CubeMainHeadFieldCollection>(
    headBuffer, headItems
), ICubeMainMetadata {

    class CubeMainHeadFieldCollection internal constructor(
        builder: HeadFieldCollectionBuilder
    ) : AbstractHeadFieldCollection(builder) {
        /**
         * Both longs come from the same builder one after the other, so the order of these two
         * lines decides which offset each field gets.
         */
        val rowCountField = builder.addLong()
        val splitCountField = builder.addLong()

        /**
         * splitCountField is the final field this collection registers, so it marks the end of the
         * collection.
         */
        override val lastField: FileHeadField get() = splitCountField

        override fun initFile(fileHeadBuffer: IByteBuffer) {
            super.initFile(fileHeadBuffer)
            // The version field is written only after the base initialisation has run, so the
            // value 1 is what stays in the head.
            fileHeadBuffer.putLong(versionField.offset, 1)
        }
    }

    /**
     * No range check is made here, so any long, including a negative one, goes straight into the
     * head.
     */
    override var splitCount: Long
        get() = headBuffer.getLong(headItems.splitCountField.offset)
        set(value) {
            headBuffer.putLong(headItems.splitCountField.offset, value)
        }

    override var rowCount: Long
        get() = headBuffer.getLong(headItems.rowCountField.offset)
        set(value) {
            headBuffer.putLong(headItems.rowCountField.offset, value)
        }

    companion object {
        /**
         * It is built once from the given label and shared by every user of the companion, so all
         * cube main files share one offset layout.
         */
        val cubeControlItems = CubeControlFieldCollection(
            HeadFieldCollectionBuilder.build("Contoso Shrek OLAP Control")
        )

        class CubeControlFieldCollection internal constructor(builder: HeadFieldCollectionBuilder)
            : AbstractHeadFieldCollection(builder) {
            // The main collection is created first on the shared builder, so rowCount and
            // splitCount sit ahead of every other control field.
            val mainFields = CubeMainHeadFieldCollection(builder)

            val metadataBucketFields = ArrayMetadata.ArrayHeadFieldCollection(builder)
            val metadataEntryFields = ListMetadata.ListHeadFieldCollection(builder)
            val metadataBucketByteOffsetField=OffsetMetadata.OffsetHeadFieldCollection(builder)
            val metadataEntryByteOffsetField=OffsetMetadata.OffsetHeadFieldCollection(builder)
            val unzipSegmentIndexesListMetadataField=LargeSegmentMetadata.LargeSegmentHeadFieldCollection(builder)

            val dataBucketFields = ArrayMetadata.ArrayHeadFieldCollection(builder)
            val dataEntryFields = ListMetadata.ListHeadFieldCollection(builder)
            val dsVersionFields = DSVersionMetadata.DSLSNHeadFieldCollection(builder)
            val dataVersionFields = DataVersionMetadata.DataHeadFieldCollection(builder)

            // Each sub-collection initialises its own fields rather than calling the base
            // initFile, and the calls follow the order in which the fields were registered.
            override fun initFile(fileHeadBuffer: IByteBuffer) {
                mainFields.initFile(fileHeadBuffer)

                metadataBucketFields.initFile(fileHeadBuffer)
                metadataEntryFields.initFile(fileHeadBuffer)
                metadataBucketByteOffsetField.initFile(fileHeadBuffer)
                metadataEntryByteOffsetField.initFile(fileHeadBuffer)
                unzipSegmentIndexesListMetadataField.initFile(fileHeadBuffer)

                dataBucketFields.initFile(fileHeadBuffer)
                dataEntryFields.initFile(fileHeadBuffer)
                dsVersionFields.initFile(fileHeadBuffer)
                dataVersionFields.initFile(fileHeadBuffer)
            }

            // The two offset collections are initialised in initFile but are not passed to
            // checkFile here.
            override fun checkFile(fileHeadBuffer: IByteBuffer) {
                mainFields.checkFile(fileHeadBuffer)

                metadataBucketFields.checkFile(fileHeadBuffer)
                metadataEntryFields.checkFile(fileHeadBuffer)
                unzipSegmentIndexesListMetadataField.checkFile(fileHeadBuffer)

                dataBucketFields.checkFile(fileHeadBuffer)
                dataEntryFields.checkFile(fileHeadBuffer)
                dsVersionFields.checkFile(fileHeadBuffer)
                dataVersionFields.checkFile(fileHeadBuffer)
            }

            // The data version field is the last one registered on the builder, so it ends the
            // whole control layout.
            override val lastField: FileHeadField get() = dataVersionFields.lastField
        }
    }
}
