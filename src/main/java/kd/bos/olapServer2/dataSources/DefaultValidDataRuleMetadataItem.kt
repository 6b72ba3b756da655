/*
 * Holds a valid-data rule's sets. Jackson uses the nullable private field, while the validSets
 * property creates and stores an empty list on first read, so callers never see null.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class DefaultValidDataRuleMetadataItem(name: String) : ValidDataRuleMetadataItem(name) {
    @JsonProperty("validSets")
    private var _validSets: MutableList<DefaultValidSetItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var validSets: MutableList<DefaultValidSetItem>
        get() = _validSets ?: mutableListOf<DefaultValidSetItem>().also { _validSets = it }
        set(value) {
            _validSets = value
        }

    constructor() : this("")


    /**
     * Appends in argument order without a duplicate check and returns the rule for chaining.
     */
    fun addItems(vararg setList: DefaultValidSetItem): ValidDataRuleMetadataItem {
        setList.forEach {
            validSets.add(it)
        }
        return this
    }
}
