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
    val AllowNull: Boolean,
    val DataType: OlapDataTypes,
    val IsList: Boolean,
    val RealDataFormat: String,
    val readonlyExpression:String?
) :
    ComponentMetadata(xId, name, aliases, position, globalID) {
    val DataFormat: OlapDataFormats
    /**
     * Reading leftMeasure or rightMeasure before resetSourceMeasure throws.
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
        return "Measure[$position]:$name (DataType=$DataType,IsList=$IsList,AllowNull=$AllowNull)"
    }

    fun resetSourceMeasure(
        leftMeasure: Measure?,
        rightMeasure: Measure?
    ) {
        this._leftMeasure.value=leftMeasure
        _rightMeasure.value=rightMeasure;
    }
    fun isStored(): Boolean {
        // Only the Dif format is treated as not stored.
        return DataFormat != OlapDataFormats.MeasureFormat_Dif
    }

    fun isSupportUndefined(): Boolean {
        return DataFormat.isSupportUndefined()
    }

    companion object {
        /**
         * The shared placeholder uses -1 for id and position and gets a random GUID per process.
         * It allows null object values.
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
        // An empty format string is derived from DataType. Only decimal and object are supported,
        // and any other type throws.
        DataFormat = if (RealDataFormat == "") {
            when (DataType) {
                OlapDataTypes.decimal -> OlapDataFormats.MeasureFormat_Decimal
                OlapDataTypes.`object` -> OlapDataFormats.MeasureFormat_Object
                else -> throw Res.getNotSupportedException(Res.commonException_8, DataType)
            }
        } else {
            OlapDataFormats[RealDataFormat]
        }
        StringValidator.validate(name)
        // The null GUID is reserved and cannot identify a measure.
        require(!globalID.equals(ComponentMetadata.null_ID))
        // A list measure must allow null.
        require(!(IsList&&!AllowNull))
    }

}
