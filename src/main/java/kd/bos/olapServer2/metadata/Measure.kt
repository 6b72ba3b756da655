/*
 * Describes one cube measure: its data type, nullability, list flag and storage format, plus left
 * and right source measures that are set after construction. The init block derives dataFormat
 * from dataType when realDataFormat is empty, then validates the name and the global ID and
 * enforces that a list measure allows null.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class Measure(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    position: Int,
    globalID: UUID,
    val allowNull: Boolean,
    val dataType: OlapDataTypes,
    val isList: Boolean,
    val realDataFormat: String,
    val readonlyExpression:String?
) :
    ComponentMetadata(xId, name, aliases, position, globalID) {
    val dataFormat: OlapDataFormats
    /**
     * Source measures start unset, so reading leftMeasure or rightMeasure before
     * resetSourceMeasure throws; null passed to resetSourceMeasure is a valid set value.
     */
    private val _leftMeasure:LazyInitializedValue<Measure?> = LazyInitializedValue()
    private val _rightMeasure:LazyInitializedValue<Measure?> = LazyInitializedValue()
    val leftMeasure:Measure?
        get(){
            return _leftMeasure.value
        }
    val rightMeasure:Measure?
        get(){
            return _rightMeasure.value
        }
    val cache = MetadataCache();
    override fun toString(): String {
        return "Measure[$position]:$name (DataType=$dataType,IsList=$isList,AllowNull=$allowNull)"
    }

    fun resetSourceMeasure(
        leftMeasure: Measure?,
        rightMeasure: Measure?
    ) {
        this._leftMeasure.value=leftMeasure
        _rightMeasure.value=rightMeasure;
    }
    /**
     * Only the Dif format counts as not stored.
     */
    val isStored: Boolean
        get() = dataFormat != OlapDataFormats.MeasureFormat_Dif

    val isSupportUndefined: Boolean
        get() = dataFormat.isSupportUndefined

    companion object {
        /**
         * Shared measure with id and position -1, object type and a global ID drawn at random when
         * the class loads.
         */
        val virtualMeasure: Measure = Measure(
            -1,
            "virtualMeasure",
            emptyList(),
            -1,
            UUID.randomUUID(),
            true,
            OlapDataTypes.`object`,
            false,
            "",
            null
        )
    }

    init {
        // An empty format string falls back by type: decimal and object map to their formats, and
        // any other type throws NotSupported.
        dataFormat = if (realDataFormat == "") {
            when (dataType) {
                OlapDataTypes.decimal -> OlapDataFormats.MeasureFormat_Decimal
                OlapDataTypes.`object` -> OlapDataFormats.MeasureFormat_Object
                else -> throw Res.getNotSupportedException(Res.commonException_8, dataType)
            }
        } else {
            OlapDataFormats[realDataFormat]
        }
        StringValidator.validate(name)
        require(!globalID.equals(ComponentMetadata.null_ID))
        // A list measure must allow null, so isList with allowNull false fails here.
        require(!(isList&&!allowNull))
    }

}
