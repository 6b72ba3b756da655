package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ISlowEvolvingSet
import kd.bos.olapServer2.tools.JsonHelper

/**
 * Returns a value that changes with a key's date. A getter chosen by dateModel turns the key into
 * an integer. The items, sorted by descending lowerLimit, are then scanned, and the first item
 * whose limit that integer reaches supplies the value. If no item matches, _initValue is used. The
 * JSON constructor leaves items empty and the getter at -1 until endBuild parses itemsJson and
 * builds the getter. For example, with items 20230000 mapped to B and 20220000 mapped to A, a date
 * of 20220399 gives A and 20210000 gives _initValue.
 */
class DateValueSlowEvolvingSet : AbstractMetadata, ISlowEvolvingSet {
    // 日期模型
    val dateModel: String
    // 初始值
    private var _initValue: Any?
    // 项
    private var _items: Array<DateValueSlowEvolvingPair>
    // 项Json
    private val _itemsJson: String

    /**
     * Until a getter is built, this returns -1, so invoke returns _initValue.
     */
    private var _getDateValueFun: (key: IDimensionKeys) -> Int

    constructor(
        dateModel: String,
        dimensions: DimensionCollection,
        initValue: Any?,
        items: Array<DateValueSlowEvolvingPair>
    ) : super(-1) {
        this.dateModel = dateModel
        _initValue = initValue
        if (items.size > 1) {
            // This sorts the caller's array in place, and that same array is kept as _items.
            items.sortByDescending { it.lowerLimit }
        }
        _items = items
        _itemsJson = ""
        _getDateValueFun = buildGetDateValueFun(dimensions)
    }

    constructor(xId: Int, dateModel: String, itemsJson: String) : super(xId) {
        this.dateModel = dateModel
        _initValue = null
        _items = arrayOf()
        _itemsJson = itemsJson
        _getDateValueFun = this::getDateValueDefault
    }

    val itemsJson: String
        get() = _itemsJson

    override fun endBuild(dimensions: DimensionCollection) {
        // If readValue returns null, the fallback gives a null initial value and no items.
        val v = JsonHelper.mapper
            .readValue(_itemsJson, DateValueSlowEvolvingPairList::class.java)
            ?: DateValueSlowEvolvingPairList(null, arrayOf())
        if (v.items.size > 1) {
            v.items.sortByDescending { it.lowerLimit }
        }
        _initValue = v.initValue
        _items = v.items
        _getDateValueFun = buildGetDateValueFun(dimensions)
    }

    private fun buildGetDateValueFun(dimensions: DimensionCollection): (key: IDimensionKeys) -> Int {
        // Only bcmGetDate produces a real date. Any other model yields -1 for every key.
        return if (dateModel == "bcmGetDate")
            BcmDateValueGetter(dimensions)::getDateValue
        else
            this::getDateValueDefault
    }

    private fun getDateValueDefault(key: IDimensionKeys) = -1

    override fun invoke(key: IDimensionKeys): Any? {
        val currentValue = _getDateValueFun(key)
        // A non-positive value means no date could be derived, so the items are skipped. The
        // descending sort makes the first match the largest limit at or below the date.
        if (currentValue > 0) {
            for(item in _items) {
                if (currentValue >= item.lowerLimit) {
                    return item.value
                }
            }
        }
        return _initValue
    }
}
