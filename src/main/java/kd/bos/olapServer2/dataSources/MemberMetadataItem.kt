/*
 * Models one member of a metadata model as a Jackson-mapped object that extends MetadataItem with
 * an expression, a list of aggregation factors and optional slow-evolving profiles. Most typed
 * accessors are not real fields. Each one reads or writes a string entry in the inherited
 * properties map, under a key from the companion object, and converts it to Int or Boolean on the
 * way out. The factor list sits in one nullable field that three entry points share, and the
 * factors getter creates an empty list on its first read. Every typed accessor carries JsonIgnore,
 * so Jackson binds only the expression, the factor field and the profiles.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.MemberStorageTypes

class MemberMetadataItem : MetadataItem {
    /**
     * Delegates with an empty name, which gives Jackson the no-argument constructor it needs to
     * create an instance before it fills in values.
     */
    constructor(): this("")

    /**
     * Passes the name straight to MetadataItem and sets nothing else, so expression, factors and
     * profiles all start out null.
     */
    constructor(name:String) : super(name){
    }

    /**
     * Bound to the JSON key "expression" and left null unless it is set or present in the input.
     */
    @JsonProperty("expression")
    var expression: ExpressionMetadataItem? = null

    /**
     * Backing list for every factor accessor, bound to the JSON key "factors". It is private and
     * nullable, so input without factors stays null here until the lazy getter below runs.
     */
    @JsonProperty("factors")
    private var _factors: MutableList<AggFactorMetadataItem>? = null

    /**
     * Raw read of the backing list that never allocates, so callers can tell an absent list (null)
     * from an empty one. It is hidden from Jackson so the list is not written a second time.
     */
    @get:JsonIgnore
    val factorsResult: List<AggFactorMetadataItem>?
        get() = _factors

    /**
     * Non-null view over the same backing list, hidden from Jackson on both accessors so the list
     * is serialized only through _factors. The setter stores the caller's list by reference, so
     * later changes the caller makes show through.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var factors: MutableList<AggFactorMetadataItem>
        get() {
            // Lazy allocation means that just reading factors changes state. After one read,
            // factorsResult returns an empty list instead of null, and the next serialization sees
            // an empty list rather than null.
            if (_factors == null) {
                _factors = ArrayList()
            }
            return _factors!!
        }
        set(value) {
            _factors = value
        }

    /**
     * Replaces the backing list with the given one, with the same effect as the factors setter.
     * The list is stored as is, not copied.
     */
    fun repairFactors(newFactors: MutableList<AggFactorMetadataItem>) {
        _factors = newFactors
    }

    /**
     * Public and unannotated, so Jackson maps it under its own name, slowEvolvingProfiles. Unlike
     * factors, it is never created lazily and stays null when absent.
     */
    var slowEvolvingProfiles: MutableList<SlowEvolvingProfileMetadataItem>? = null

    //region ~Properties
    @get:JsonIgnore
    @set:JsonIgnore
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.codeToStorageType(properties[MemberMetadataItem.KEY_STORAGE_TYPE])
        set(value) {
            // Stored is written as an empty string rather than its code, so reading it back
            // depends on how codeToStorageType treats that value. Every other type needs a
            // non-null code, or the !! below throws NullPointerException.
            if(value == MemberStorageTypes.Stored)
                properties[MemberMetadataItem.KEY_STORAGE_TYPE] = ""
            else
                properties[MemberMetadataItem.KEY_STORAGE_TYPE] = value.code!!
        }

    /**
     * Shield rule text is kept verbatim in the properties map, with no parsing or checking on
     * either side.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var memberAggShieldRule: String
        get() = properties[MemberMetadataItem.KEY_AGG_SHIELD_RULE]
        set(value) {
            properties[MemberMetadataItem.KEY_AGG_SHIELD_RULE] = value
        }

    /**
     * The int slots C0 to C9 all follow this pattern: the getter parses the stored text and falls
     * back to 0 when the text is not a valid Int.
     */
    @JsonIgnore
    fun getIntC0(): Int {
        // For example, "42" gives 42 and "-7" gives -7, while "abc" gives 0. "2147483648" also
        // gives 0 because it overflows Int and toIntOrNull returns null, so a stored 0 and a bad
        // value read the same.
        return properties[MemberMetadataItem.KEY_INT_C0].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC0(value: Int) {
        // Writes plain decimal text, for example 42 becomes "42", which the getter parses back
        // unchanged for any Int.
        properties[MemberMetadataItem.KEY_INT_C0] = value.toString()
    }

    @JsonIgnore
    fun getIntC1(): Int {
        return properties[MemberMetadataItem.KEY_INT_C1].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC1(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C1] = value.toString()
    }

    @JsonIgnore
    fun getIntC2(): Int {
        return properties[MemberMetadataItem.KEY_INT_C2].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC2(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C2] = value.toString()
    }


    @JsonIgnore
    fun getIntC3(): Int {
        return properties[MemberMetadataItem.KEY_INT_C3].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC3(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C3] = value.toString()
    }

    @JsonIgnore
    fun getIntC4(): Int {
        return properties[MemberMetadataItem.KEY_INT_C4].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC4(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C4] = value.toString()
    }

    @JsonIgnore
    fun getIntC5(): Int {
        return properties[MemberMetadataItem.KEY_INT_C5].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC5(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C5] = value.toString()
    }

    @JsonIgnore
    fun getIntC6(): Int {
        return properties[MemberMetadataItem.KEY_INT_C6].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC6(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C6] = value.toString()
    }

    @JsonIgnore
    fun getIntC7(): Int {
        return properties[MemberMetadataItem.KEY_INT_C7].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC7(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C7] = value.toString()
    }

    @JsonIgnore
    fun getIntC8(): Int {
        return properties[MemberMetadataItem.KEY_INT_C8].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC8(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C8] = value.toString()
    }

    /**
     * Last int slot. There is no intC10 key, so this class offers exactly ten int slots.
     */
    @JsonIgnore
    fun getIntC9(): Int {
        return properties[MemberMetadataItem.KEY_INT_C9].toIntOrNull() ?: 0
    }

    @JsonIgnore
    fun setIntC9(value: Int) {
        properties[MemberMetadataItem.KEY_INT_C9] = value.toString()
    }

    /**
     * The string slots C0 to C9 pass the map value through, with no conversion or default applied
     * here.
     */
    @JsonIgnore
    fun getStringC0(): String {
        return properties[MemberMetadataItem.KEY_STRING_C0]
    }

    @JsonIgnore
    fun setStringC0(value: String) {
        // Stores the text as given. Unlike the storage type setter, no value is translated before
        // writing.
        properties[MemberMetadataItem.KEY_STRING_C0] = value
    }

    @JsonIgnore
    fun getStringC1(): String {
        return properties[MemberMetadataItem.KEY_STRING_C1]
    }

    @JsonIgnore
    fun setStringC1(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C1] = value
    }

    @JsonIgnore
    fun getStringC2(): String {
        return properties[MemberMetadataItem.KEY_STRING_C2]
    }

    @JsonIgnore
    fun setStringC2(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C2] = value
    }

    @JsonIgnore
    fun getStringC3(): String {
        return properties[MemberMetadataItem.KEY_STRING_C3]
    }

    @JsonIgnore
    fun setStringC3(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C3] = value
    }

    @JsonIgnore
    fun getStringC4(): String {
        return properties[MemberMetadataItem.KEY_STRING_C4]
    }

    @JsonIgnore
    fun setStringC4(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C4] = value
    }

    @JsonIgnore
    fun getStringC5(): String {
        return properties[MemberMetadataItem.KEY_STRING_C5]
    }

    @JsonIgnore
    fun setStringC5(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C5] = value
    }

    @JsonIgnore
    fun getStringC6(): String {
        return properties[MemberMetadataItem.KEY_STRING_C6]
    }

    @JsonIgnore
    fun setStringC6(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C6] = value
    }

    @JsonIgnore
    fun getStringC7(): String {
        return properties[MemberMetadataItem.KEY_STRING_C7]
    }

    @JsonIgnore
    fun setStringC7(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C7] = value
    }

    @JsonIgnore
    fun getStringC8(): String {
        return properties[MemberMetadataItem.KEY_STRING_C8]
    }

    @JsonIgnore
    fun setStringC8(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C8] = value
    }

    @JsonIgnore
    fun getStringC9(): String {
        return properties[MemberMetadataItem.KEY_STRING_C9]
    }

    @JsonIgnore
    fun setStringC9(value: String) {
        properties[MemberMetadataItem.KEY_STRING_C9] = value
    }

    /**
     * The boolean slots C0 to C31 parse with Kotlin's String.toBoolean, which returns true only
     * for "true" in any letter case.
     */
    @JsonIgnore
    fun getBoolC0(): Boolean {
        // For example, "true" and "TRUE" give true, while "yes", "1" and an empty string give
        // false, so an unset or malformed slot reads as false.
        return properties[MemberMetadataItem.KEY_BOOL_C0].toBoolean()
    }

    @JsonIgnore
    fun setBoolC0(value: Boolean) {
        // Writes "true" or "false", and the getter reads either one back to the same value.
        properties[MemberMetadataItem.KEY_BOOL_C0] = value.toString()
    }

    @JsonIgnore
    fun getBoolC1(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C1].toBoolean()
    }

    @JsonIgnore
    fun setBoolC1(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C1] = value.toString()
    }

    @JsonIgnore
    fun getBoolC2(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C2].toBoolean()
    }

    @JsonIgnore
    fun setBoolC2(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C2] = value.toString()
    }

    @JsonIgnore
    fun getBoolC3(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C3].toBoolean()
    }

    @JsonIgnore
    fun setBoolC3(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C3] = value.toString()
    }

    @JsonIgnore
    fun getBoolC4(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C4].toBoolean()
    }

    @JsonIgnore
    fun setBoolC4(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C4] = value.toString()
    }

    @JsonIgnore
    fun getBoolC5(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C5].toBoolean()
    }

    @JsonIgnore
    fun setBoolC5(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C5] = value.toString()
    }

    @JsonIgnore
    fun getBoolC6(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C6].toBoolean()
    }

    @JsonIgnore
    fun setBoolC6(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C6] = value.toString()
    }

    @JsonIgnore
    fun getBoolC7(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C7].toBoolean()
    }

    @JsonIgnore
    fun setBoolC7(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C7] = value.toString()
    }

    @JsonIgnore
    fun getBoolC8(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C8].toBoolean()
    }

    @JsonIgnore
    fun setBoolC8(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C8] = value.toString()
    }

    @JsonIgnore
    fun getBoolC9(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C9].toBoolean()
    }

    @JsonIgnore
    fun setBoolC9(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C9] = value.toString()
    }

    @JsonIgnore
    fun getBoolC10(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C10].toBoolean()
    }

    @JsonIgnore
    fun setBoolC10(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C10] = value.toString()
    }

    @JsonIgnore
    fun getBoolC11(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C11].toBoolean()
    }

    @JsonIgnore
    fun setBoolC11(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C11] = value.toString()
    }

    @JsonIgnore
    fun getBoolC12(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C12].toBoolean()
    }

    @JsonIgnore
    fun setBoolC12(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C12] = value.toString()
    }

    @JsonIgnore
    fun getBoolC13(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C13].toBoolean()
    }

    @JsonIgnore
    fun setBoolC13(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C13] = value.toString()
    }

    @JsonIgnore
    fun getBoolC14(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C14].toBoolean()
    }

    @JsonIgnore
    fun setBoolC14(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C14] = value.toString()
    }

    @JsonIgnore
    fun getBoolC15(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C15].toBoolean()
    }

    @JsonIgnore
    fun setBoolC15(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C15] = value.toString()
    }

    @JsonIgnore
    fun getBoolC16(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C16].toBoolean()
    }

    @JsonIgnore
    fun setBoolC16(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C16] = value.toString()
    }

    @JsonIgnore
    fun getBoolC17(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C17].toBoolean()
    }

    @JsonIgnore
    fun setBoolC17(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C17] = value.toString()
    }

    @JsonIgnore
    fun getBoolC18(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C18].toBoolean()
    }

    @JsonIgnore
    fun setBoolC18(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C18] = value.toString()
    }

    @JsonIgnore
    fun getBoolC19(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C19].toBoolean()
    }

    @JsonIgnore
    fun setBoolC19(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C19] = value.toString()
    }

    @JsonIgnore
    fun getBoolC20(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C20].toBoolean()
    }

    @JsonIgnore
    fun setBoolC20(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C20] = value.toString()
    }

    @JsonIgnore
    fun getBoolC21(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C21].toBoolean()
    }

    @JsonIgnore
    fun setBoolC21(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C21] = value.toString()
    }

    @JsonIgnore
    fun getBoolC22(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C22].toBoolean()
    }

    @JsonIgnore
    fun setBoolC22(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C22] = value.toString()
    }

    @JsonIgnore
    fun getBoolC23(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C23].toBoolean()
    }

    @JsonIgnore
    fun setBoolC23(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C23] = value.toString()
    }

    @JsonIgnore
    fun getBoolC24(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C24].toBoolean()
    }

    @JsonIgnore
    fun setBoolC24(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C24] = value.toString()
    }

    @JsonIgnore
    fun getBoolC25(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C25].toBoolean()
    }

    @JsonIgnore
    fun setBoolC25(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C25] = value.toString()
    }

    @JsonIgnore
    fun getBoolC26(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C26].toBoolean()
    }

    @JsonIgnore
    fun setBoolC26(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C26] = value.toString()
    }

    @JsonIgnore
    fun getBoolC27(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C27].toBoolean()
    }

    @JsonIgnore
    fun setBoolC27(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C27] = value.toString()
    }

    @JsonIgnore
    fun getBoolC28(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C28].toBoolean()
    }

    @JsonIgnore
    fun setBoolC28(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C28] = value.toString()
    }

    @JsonIgnore
    fun getBoolC29(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C29].toBoolean()
    }

    @JsonIgnore
    fun setBoolC29(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C29] = value.toString()
    }

    @JsonIgnore
    fun getBoolC30(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C30].toBoolean()
    }

    @JsonIgnore
    fun setBoolC30(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C30] = value.toString()
    }

    /**
     * Highest boolean slot. The 32 slots C0 through C31 match the 32 KEY_BOOL_C constants below
     * one to one.
     */
    @JsonIgnore
    fun getBoolC31(): Boolean {
        return properties[MemberMetadataItem.KEY_BOOL_C31].toBoolean()
    }

    @JsonIgnore
    fun setBoolC31(value: Boolean) {
        properties[MemberMetadataItem.KEY_BOOL_C31] = value.toString()
    }
    //endregion


    companion object {
        //region Keys
        const val KEY_STORAGE_TYPE = "storageType"
        /**
         * Key for memberAggShieldRule. All accessors write into the same properties map, so each
         * key string must stay distinct, or two accessors would overwrite each other.
         */
        const val KEY_AGG_SHIELD_RULE = "aggShieldRule"

        /**
         * Int slot keys. Each one is the prefix KEY_INT_CX followed by its index, for example
         * "intC" plus 3 gives "intC3".
         */
        const val KEY_INT_C0 = "intC0"
        const val KEY_INT_C1 = "intC1"
        const val KEY_INT_C2 = "intC2"
        const val KEY_INT_C3 = "intC3"
        const val KEY_INT_C4 = "intC4"
        const val KEY_INT_C5 = "intC5"
        const val KEY_INT_C6 = "intC6"
        const val KEY_INT_C7 = "intC7"
        const val KEY_INT_C8 = "intC8"
        const val KEY_INT_C9 = "intC9"

        /**
         * String slot keys follow the same scheme with the prefix "stringC", from "stringC0" to
         * "stringC9".
         */
        const val KEY_STRING_C0 = "stringC0"
        const val KEY_STRING_C1 = "stringC1"
        const val KEY_STRING_C2 = "stringC2"
        const val KEY_STRING_C3 = "stringC3"
        const val KEY_STRING_C4 = "stringC4"
        const val KEY_STRING_C5 = "stringC5"
        const val KEY_STRING_C6 = "stringC6"
        const val KEY_STRING_C7 = "stringC7"
        const val KEY_STRING_C8 = "stringC8"
        const val KEY_STRING_C9 = "stringC9"

        /**
         * Boolean slot keys run from "boolC0" to "boolC31" with the prefix "boolC".
         */
        const val KEY_BOOL_C0 = "boolC0"
        const val KEY_BOOL_C1 = "boolC1"
        const val KEY_BOOL_C2 = "boolC2"
        const val KEY_BOOL_C3 = "boolC3"
        const val KEY_BOOL_C4 = "boolC4"
        const val KEY_BOOL_C5 = "boolC5"
        const val KEY_BOOL_C6 = "boolC6"
        const val KEY_BOOL_C7 = "boolC7"
        const val KEY_BOOL_C8 = "boolC8"
        const val KEY_BOOL_C9 = "boolC9"
        const val KEY_BOOL_C10 = "boolC10"
        const val KEY_BOOL_C11 = "boolC11"
        const val KEY_BOOL_C12 = "boolC12"
        const val KEY_BOOL_C13 = "boolC13"
        const val KEY_BOOL_C14 = "boolC14"
        const val KEY_BOOL_C15 = "boolC15"
        const val KEY_BOOL_C16 = "boolC16"
        const val KEY_BOOL_C17 = "boolC17"
        const val KEY_BOOL_C18 = "boolC18"
        const val KEY_BOOL_C19 = "boolC19"
        const val KEY_BOOL_C20 = "boolC20"
        const val KEY_BOOL_C21 = "boolC21"
        const val KEY_BOOL_C22 = "boolC22"
        const val KEY_BOOL_C23 = "boolC23"
        const val KEY_BOOL_C24 = "boolC24"
        const val KEY_BOOL_C25 = "boolC25"
        const val KEY_BOOL_C26 = "boolC26"
        const val KEY_BOOL_C27 = "boolC27"
        const val KEY_BOOL_C28 = "boolC28"
        const val KEY_BOOL_C29 = "boolC29"
        const val KEY_BOOL_C30 = "boolC30"
        const val KEY_BOOL_C31 = "boolC31"
        /**
         * Bare prefixes of the slot keys above. Appending an index reproduces a slot key, for
         * example KEY_BOOL_CX + 17 equals KEY_BOOL_C17, and KEY_INT_CX + 9 equals KEY_INT_C9.
         */
        const val KEY_INT_CX = "intC"
        const val KEY_STRING_CX = "stringC"
        const val KEY_BOOL_CX = "boolC"
        //endregion
    }
}
