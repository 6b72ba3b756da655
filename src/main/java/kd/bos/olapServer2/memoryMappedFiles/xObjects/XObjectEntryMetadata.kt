/*
 * Gives typed read and write access to the header of a memory-mapped metadata list file. The
 * nested field collection reserves each header slot from a `HeadFieldCollectionBuilder`, and the
 * outer properties read and write `headBuffer` at those slots' offsets. `initFile` writes the
 * starting values of a new header: the free-list head, the last built-in ID and the starting
 * custom field ID. Callers then read and advance these counters through the properties.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * The default `headItems` is one shared companion instance, so every header opened without an
 * explicit collection uses the same field layout.
 */
class XObjectEntryMetadata(headBuffer: IByteBuffer, headItems: XObjectEntityHeadFiledCollection = xObjectEntityHeadItems)
    : ListMetadata<XObjectEntryMetadata.XObjectEntityHeadFiledCollection>(headBuffer, headItems) {


    companion object {

        /**
         * The immediately invoked lambda builds the layout once, when the companion is first
         * initialised.
         */
        val xObjectEntityHeadItems : XObjectEntityHeadFiledCollection = {
            XObjectEntityHeadFiledCollection(HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Metadata XObjectEntry"))
        }()

        // 用户定义自定义字段时，自定义字段的起始编号
        const val initCustomFieldId = 10001
    }

    /**
     * Fields are requested from the builder in declaration order: two shorts, then a long, then
     * three ints. Their offsets come from that builder, so reordering or inserting a field may
     * move where existing files keep each value.
     */
    class XObjectEntityHeadFiledCollection(builder: HeadFieldCollectionBuilder) : ListHeadFieldCollection(builder) {

        // 元数据的版本，以major/minor区分。
        val majorVersionField: FileHeadField = builder.addShort()
        val minorVersionField: FileHeadField = builder.addShort()

        // free item list
        // 指向第一个
        val freeListHeadField: FileHeadField = builder.addLong()

        // 最后一个内置元数据的ID编号。
        val lastSpecialIdField: FileHeadField = builder.addInt()
        // 非特殊元数据最后一个对象编号
        val lastObjectIdField: FileHeadField = builder.addInt()

        // 最后一个自定义字段ID编号
        val lastCustomFieldIdField: FileHeadField = builder.addInt()


        /**
         * The base initialisation runs first, then the defaults are written. The free-list head
         * becomes -1, the last special ID -3, and the last custom field ID 10001. The version
         * fields and `lastObjectId` are not written here.
         */
        override fun initFile(fileHeadBuffer: IByteBuffer) {
            super.initFile(fileHeadBuffer)
            fileHeadBuffer.putLong(freeListHeadField.offset, -1)
            fileHeadBuffer.putInt(lastSpecialIdField.offset, -3)
            fileHeadBuffer.putInt(lastCustomFieldIdField.offset, initCustomFieldId)
        }

        /**
         * Reports the last declared field as the end of this header layout.
         */
        override val lastField: FileHeadField
            get() = lastCustomFieldIdField

    }


    /**
     * The version is stored as two shorts. For example, 3.2 is written as major 3 and minor 2, and
     * both are read back through `toIntNoNegative`.
     */
    var metadataVersion: Version
        get() {
            return Version(
                    toIntNoNegative(headBuffer.getShort(headItems.majorVersionField.offset)),
                    toIntNoNegative(headBuffer.getShort(headItems.minorVersionField.offset)))
        }
        set(value) {
            // Both checks run before any write, so a rejected version leaves both stored halves
            // untouched. Values from 32768 to 65533 pass the check but wrap to negative shorts
            // when `toShort()` is applied.
            require(value.majorVersion < 65534)
            require(value.minorVersion < 65534)
            headBuffer.putShort(headItems.majorVersionField.offset, value.majorVersion.toShort())
            headBuffer.putShort(headItems.minorVersionField.offset, value.minorVersion.toShort())
        }

    // free items
    var freeListHead: Long
        get() = headBuffer.getLong(headItems.freeListHeadField.offset)
        set(value) {
            // The value is written as given, with no range check.
            headBuffer.putLong(headItems.freeListHeadField.offset, value)
        }

    // 最后一个内置元数据的ID编号。
    var lastSpecialId: Int
        get() = headBuffer.getInt(headItems.lastSpecialIdField.offset)
        set(value) {
            headBuffer.putInt(headItems.lastSpecialIdField.offset, value)
        }
    // 非特殊元数据最后一个对象编号
    var lastObjectId: Int
        get() = headBuffer.getInt(headItems.lastObjectIdField.offset)
        set(value) {
            headBuffer.putInt(headItems.lastObjectIdField.offset, value)
        }
    // 最后一个自定义字段ID编号
    var lastCustomFieldId: Int
        get() = headBuffer.getInt(headItems.lastCustomFieldIdField.offset)
        set(value) {
            headBuffer.putInt(headItems.lastCustomFieldIdField.offset, value)
        }
}
