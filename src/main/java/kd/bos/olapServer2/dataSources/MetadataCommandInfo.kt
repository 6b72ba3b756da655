/*
 * Holds one metadata command: an action on a typed metadata object identified by name and owner.
 * Jackson reads and writes it as the fields action, metadataType, name, ownerUniqueName, items and
 * properties. Child entries are added to items through the add helpers. Every other setting is
 * kept as a string in one key/value map, reached through a lazily built PropertyBag. The typed
 * accessors are JsonIgnore'd views that parse or format those strings on every call, so only the
 * raw map is serialized.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel

class MetadataCommandInfo : CommandInfo() {
    /**
     * Starts as CommandTypes.create until code sets it or deserialization overwrites it.
     */
    @JsonProperty("action")
    var action = CommandTypes.create

    /**
     * Starts as Unknown. Of the accessors here, only allowNull changes its result based on this
     * value, and only for Measure.
     */
    @JsonProperty("metadataType")
    var metadataType = MetadataTypes.Unknown

    /**
     * Defaults to an empty string rather than null, so callers never need a null check.
     */
    @JsonProperty("name")
    var name: String = ""

    @JsonProperty("ownerUniqueName")
    var ownerUniqueName: String = ""

    /**
     * The list reference is fixed, but its contents grow through the helpers below. Entries keep
     * the order in which they were appended.
     */
    @JsonProperty("items")
    val items: MutableList<MetadataItem> = mutableListOf()

    /**
     * Wraps each string as one MemberMetadataItem and appends them in argument order. No arguments
     * leaves items unchanged, and duplicate names are appended again rather than filtered.
     */
    fun addMembers(vararg items: String) {
        this.items.addAll(items.map { MemberMetadataItem(it) })
    }

    /**
     * Same as addMembers but wraps each string as a SimpleMemberMetadataItem, so both kinds can
     * sit side by side in items.
     */
    fun addSimpleMembers(vararg items: String) {
        this.items.addAll(items.map { SimpleMemberMetadataItem(it) })
    }

    /**
     * Builds a single rule item named name and passes all the given DefaultValidSetItem values to
     * it through addItems. Whatever addItems returns is appended as one entry, however many set
     * items were given.
     */
    fun addValidDataRule(name: String, vararg items: DefaultValidSetItem) {
        this.items.add(DefaultValidDataRuleMetadataItem(name).addItems(*items))
    }

    /**
     * Stays null until JSON supplies a map or properties is first read. This map is what gets
     * serialized under the properties key.
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * On first read, the deserialized map is reused, or an empty one is created and stored back
     * into _properties, so serialization emits the same map instance the bag was built over.
     * Because lazy caches the bag, a _properties assigned after that first read is not seen, so
     * deserialization must finish before any accessor runs.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy { PropertyBag(_properties ?: HashMap<String, String>().also { _properties = it }) }

    /**
     * Every getter of this kind applies !! to the bag lookup, so a key whose lookup yields null
     * throws NullPointerException instead of returning a default.
     */
    @get:JsonIgnore
    var defaultMemberName: String
        get() = properties["defaultMemberName"]!!
        set(value) = properties.set("defaultMemberName", value)

    @get:JsonIgnore
    var dataType: OlapDataTypes
        get() {
            // The setter stores the constant's name, so any value written through dataType
            // round-trips.
            val str = properties["dataType"]!!
            // An empty stored string reads as `object`. Any other text goes to valueOf, so it must
            // match a constant name exactly, in the same case.
            return if (str.isEmpty()) OlapDataTypes.`object` else OlapDataTypes.valueOf(str)
        }

        set(value) = properties.set("dataType", value.name)

    @get:JsonIgnore
    var dataFormat: String
        get() = properties["dataFormat"]!!

        set(value) = properties.set("dataFormat", value)

    @get:JsonIgnore
    var rightMeasure: String
        get() = properties["rightMeasure"]!!

        set(value) = properties.set("rightMeasure", value)

    @get:JsonIgnore
    var leftMeasure: String
        get() = properties["leftMeasure"]!!

        set(value) = properties.set("leftMeasure", value)

    /**
     * The Measure test runs first and short-circuits, so dataType is parsed only for measures. For
     * a measure whose stored dataType is empty, the result is true even when allowNull is stored
     * as false or is absent.
     */
    @get:JsonIgnore
    var allowNull: Boolean
        get() {
            //无数据类型的度量，默认允许为null
            if (this.metadataType == MetadataTypes.Measure && dataType == OlapDataTypes.`object`) {
                return true
            }

            // Reached for every case except a measure of type `object`. Text such as "1", "-1" or
            // "T" counts as true here.
            return properties["allowNull"]!!.convertToBoolean()
        }

        set(value) = properties.set("allowNull", if (value) "true" else "false")

    /**
     * Like the other named flags, this is written as "true" or "false" and read back through
     * convertToBoolean. That parser also accepts t, 1 and -1 from data that did not come through
     * the setter.
     */
    @get:JsonIgnore
    var dimensionContinuousData: Boolean
        get() = properties["dimensionContinuousData"]!!.convertToBoolean()


        set(value) = properties.set("dimensionContinuousData", if (value) "true" else "false")

    /**
     * Another named flag using the same true/false encoding and convertToBoolean parsing.
     */
    @get:JsonIgnore
    var preventDropCubeWhenRowExists: Boolean
        get() = properties["preventDropCubeWhenRowExists"]!!.convertToBoolean()


        set(value) = properties.set("preventDropCubeWhenRowExists", if (value) "true" else "false")

    /**
     * Named flag with the same encoding. Its key string matches the property name exactly.
     */
    @get:JsonIgnore
    var allowDropMemberWhenRowReferenced: Boolean
        get() = properties["allowDropMemberWhenRowReferenced"]!!.convertToBoolean()


        set(value) = properties.set("allowDropMemberWhenRowReferenced", if (value) "true" else "false")

    @get:JsonIgnore
    var allowDropMemberWithNullData: Boolean
        get() = properties["allowDropMemberWithNullData"]!!.convertToBoolean()


        set(value) = properties.set("allowDropMemberWithNullData", if (value) "true" else "false")

    /**
     * Stored under the key aggShieldRule, not under the property name. Code that reads the map
     * directly must use that shorter key.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var memberAggShieldRule: String
        get() = properties["aggShieldRule"]!!

        set(value) = properties.set("aggShieldRule", value)

    /**
     * Decoding of the stored code, including the empty string written for Stored, is left to
     * codeToStorageType.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.codeToStorageType(properties["storageType"]!!)

        set(value) {
            // Stored is written as an empty string rather than as its code.
            if (value == MemberStorageTypes.Stored) {
                properties.set("storageType", "")
            } else {
                // Every other storage type writes its code. The !! throws NullPointerException for
                // a value whose code is null.
                properties.set("storageType", value.code!!)
            }
        }

    /**
     * Plain string slot. It is not parsed or checked, so the getter returns exactly what was set.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var newName: String
        get() = properties["newName"]!!
        set(value) = properties.set("newName", value)

    /**
     * Plain string slot read back unchanged.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var alias: String
        get() = properties["alias"]!!
        set(value) = properties.set("alias", value)

    /**
     * Named flag parsed with convertToBoolean, so "1" stored by another writer reads as true.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var enabledDS: Boolean
        get() = properties["enabledDS"]!!.convertToBoolean()
        set(value) = properties.set("enabledDS", if (value) "true" else "false")

    /**
     * Kept as opaque text and not parsed or validated in this class.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var readonlyExpression: String
        get() = properties["readonlyExpression"]!!

        set(value) = properties.set("readonlyExpression", value)

    /**
     * Named flag with the same true/false encoding.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var dataLockAppendMember: Boolean
        get() = properties["dataLockAppendMember"]!!.convertToBoolean()


        set(value) = properties.set("dataLockAppendMember", if (value) "true" else "false")

    /**
     * Named flag with the same true/false encoding. Its key is distinct from dataLockAppendMember,
     * so the two flags are independent.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var dataLockRemoveMember: Boolean
        get() = properties["dataLockRemoveMember"]!!.convertToBoolean()


        set(value) = properties.set("dataLockRemoveMember", if (value) "true" else "false")

    /**
     * Kept as one opaque string. Any structure inside it is not interpreted here.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var tagDefinitions: String
        get() = properties["tagDefinitions"]!!

        set(value) = properties.set("tagDefinitions", value)


    /**
     * Named flag parsed with convertToBoolean.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var supportSimpleMember: Boolean
        get() = properties["supportSimpleMember"]!!.convertToBoolean()


        set(value) = properties.set("supportSimpleMember", if (value) "true" else "false")

    /**
     * Named flag parsed with convertToBoolean.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var autoCreateSimpleMember: Boolean
        get() = properties["autoCreateSimpleMember"]!!.convertToBoolean()


        set(value) = properties.set("autoCreateSimpleMember", if (value) "true" else "false")

    /**
     * Named flag parsed with convertToBoolean.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var simpleMemberCaseSensitive: Boolean
        get() = properties["simpleMemberCaseSensitive"]!!.convertToBoolean()


        set(value) = properties.set("simpleMemberCaseSensitive", if (value) "true" else "false")


    /**
     * Decoding, including of the empty string written for None, is left to codeToModel.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var treeEvolutionScopeModel: TreeEvolutionScopeModel
        get() = TreeEvolutionScopeModel.codeToModel(properties["treeEvolutionScopeModel"]!!)

        set(value) {
            // None is written as an empty string rather than as a code.
            if (value == TreeEvolutionScopeModel.None) {
                properties.set("treeEvolutionScopeModel", "")
            } else {
                // requireNotNull throws IllegalArgumentException if a non-None model has no code,
                // so nothing null reaches the map.
                properties["treeEvolutionScopeModel"] = requireNotNull(value.code)
            }
        }


    // Generic custom slots kept in the property bag.
    @set:JsonIgnore
    @get:JsonIgnore
    var intC0: Int
        get() = this.properties["intC0"]!!.toIntOrNull() ?: 0
        set(value) {
            // value.toString() writes plain decimal, so -5 becomes "-5" and reads back as -5.
            // Stored text that is not a valid Int reads as 0 rather than failing. Examples are "",
            // "abc" and the out-of-range "3000000000".
            properties.set("intC0", value.toString())
        }

    /**
     * Same integer slot pattern: a null lookup throws through !!, while unparsable text yields 0.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var intC1: Int
        get() = this.properties["intC1"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC1", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC2: Int
        get() = this.properties["intC2"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC2", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC3: Int
        get() = this.properties["intC3"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC3", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC4: Int
        get() = this.properties["intC4"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC4", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC5: Int
        get() = this.properties["intC5"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC5", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC6: Int
        get() = this.properties["intC6"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC6", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC7: Int
        get() = this.properties["intC7"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC7", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC8: Int
        get() = this.properties["intC8"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC8", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var intC9: Int
        get() = this.properties["intC9"]!!.toIntOrNull() ?: 0
        set(value) {
            properties.set("intC9", value.toString())
        }

    /**
     * String slots return the stored text unchanged. There is no trimming and no default beyond
     * the !! on a null lookup.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var stringC0: String
        get() = this.properties["stringC0"]!!
        set(value) {
            properties.set("stringC0", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC1: String
        get() = this.properties["stringC1"]!!
        set(value) {
            properties.set("stringC1", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC2: String
        get() = this.properties["stringC2"]!!
        set(value) {
            properties.set("stringC2", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC3: String
        get() = this.properties["stringC3"]!!
        set(value) {
            properties.set("stringC3", value)
        }

    /**
     * Same string slot pattern. Each of stringC0 through stringC9 uses its own property name as
     * the key.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var stringC4: String
        get() = this.properties["stringC4"]!!
        set(value) {
            properties.set("stringC4", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC5: String
        get() = this.properties["stringC5"]!!
        set(value) {
            properties.set("stringC5", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC6: String
        get() = this.properties["stringC6"]!!
        set(value) {
            properties.set("stringC6", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC7: String
        get() = this.properties["stringC7"]!!
        set(value) {
            properties.set("stringC7", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC8: String
        get() = this.properties["stringC8"]!!
        set(value) {
            properties.set("stringC8", value)
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var stringC9: String
        get() = this.properties["stringC9"]!!
        set(value) {
            properties.set("stringC9", value)
        }

    /**
     * Bool slots parse with Kotlin's String.toBoolean, which is true only for "true" in any case.
     * Unlike convertToBoolean, values such as "1", "t" or "-1" read as false here.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var boolC0: Boolean
        get() = this.properties["boolC0"]!!.toBoolean()
        set(value) {
            // value.toString() writes "true" or "false", which both parsers read back the same
            // way.
            properties.set("boolC0", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC1: Boolean
        get() = this.properties["boolC1"]!!.toBoolean()
        set(value) {
            properties.set("boolC1", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC2: Boolean
        get() = this.properties["boolC2"]!!.toBoolean()
        set(value) {
            properties.set("boolC2", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC3: Boolean
        get() = this.properties["boolC3"]!!.toBoolean()
        set(value) {
            properties.set("boolC3", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC4: Boolean
        get() = this.properties["boolC4"]!!.toBoolean()
        set(value) {
            properties.set("boolC4", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC5: Boolean
        get() = this.properties["boolC5"]!!.toBoolean()
        set(value) {
            properties.set("boolC5", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC6: Boolean
        get() = this.properties["boolC6"]!!.toBoolean()
        set(value) {
            properties.set("boolC6", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC7: Boolean
        get() = this.properties["boolC7"]!!.toBoolean()
        set(value) {
            properties.set("boolC7", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC8: Boolean
        get() = this.properties["boolC8"]!!.toBoolean()
        set(value) {
            properties.set("boolC8", value.toString())
        }

    /**
     * Same bool slot pattern, so only "true" in any case reads as true.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var boolC9: Boolean
        get() = this.properties["boolC9"]!!.toBoolean()
        set(value) {
            properties.set("boolC9", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC10: Boolean
        get() = this.properties["boolC10"]!!.toBoolean()
        set(value) {
            properties.set("boolC10", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC11: Boolean
        get() = this.properties["boolC11"]!!.toBoolean()
        set(value) {
            properties.set("boolC11", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC12: Boolean
        get() = this.properties["boolC12"]!!.toBoolean()
        set(value) {
            properties.set("boolC12", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC13: Boolean
        get() = this.properties["boolC13"]!!.toBoolean()
        set(value) {
            properties.set("boolC13", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC14: Boolean
        get() = this.properties["boolC14"]!!.toBoolean()
        set(value) {
            properties.set("boolC14", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC15: Boolean
        get() = this.properties["boolC15"]!!.toBoolean()
        set(value) {
            properties.set("boolC15", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC16: Boolean
        get() = this.properties["boolC16"]!!.toBoolean()
        set(value) {
            properties.set("boolC16", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC17: Boolean
        get() = this.properties["boolC17"]!!.toBoolean()
        set(value) {
            properties.set("boolC17", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC18: Boolean
        get() = this.properties["boolC18"]!!.toBoolean()
        set(value) {
            properties.set("boolC18", value.toString())
        }

    /**
     * Same bool slot pattern as boolC0, with the key equal to the property name.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var boolC19: Boolean
        get() = this.properties["boolC19"]!!.toBoolean()
        set(value) {
            properties.set("boolC19", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC20: Boolean
        get() = this.properties["boolC20"]!!.toBoolean()
        set(value) {
            properties.set("boolC20", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC21: Boolean
        get() = this.properties["boolC21"]!!.toBoolean()
        set(value) {
            properties.set("boolC21", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC22: Boolean
        get() = this.properties["boolC22"]!!.toBoolean()
        set(value) {
            properties.set("boolC22", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC23: Boolean
        get() = this.properties["boolC23"]!!.toBoolean()
        set(value) {
            properties.set("boolC23", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC24: Boolean
        get() = this.properties["boolC24"]!!.toBoolean()
        set(value) {
            properties.set("boolC24", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC25: Boolean
        get() = this.properties["boolC25"]!!.toBoolean()
        set(value) {
            properties.set("boolC25", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC26: Boolean
        get() = this.properties["boolC26"]!!.toBoolean()
        set(value) {
            properties.set("boolC26", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC27: Boolean
        get() = this.properties["boolC27"]!!.toBoolean()
        set(value) {
            properties.set("boolC27", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC28: Boolean
        get() = this.properties["boolC28"]!!.toBoolean()
        set(value) {
            properties.set("boolC28", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC29: Boolean
        get() = this.properties["boolC29"]!!.toBoolean()
        set(value) {
            properties.set("boolC29", value.toString())
        }

    @set:JsonIgnore
    @get:JsonIgnore
    var boolC30: Boolean
        get() = this.properties["boolC30"]!!.toBoolean()
        set(value) {
            properties.set("boolC30", value.toString())
        }

    /**
     * Last of the 32 bool slots, boolC0 through boolC31. Each one stores under its own name and
     * parses with toBoolean.
     */
    @set:JsonIgnore
    @get:JsonIgnore
    var boolC31: Boolean
        get() = this.properties["boolC31"]!!.toBoolean()
        set(value) {
            properties.set("boolC31", value.toString())
        }

    /**
     * The extension is declared in the companion, so every getter in this class can call it
     * unqualified.
     */
    companion object {
        /**
         * Returns true for "true", "t", "1" or "-1", with the letter forms compared ignoring case.
         * For example, "TRUE" and "T" give true, while "0", "false", "yes" and "" give false.
         */
        fun String.convertToBoolean(): Boolean =
            "true" == this || "t" == this || "1" == this || "-1" == this || "true".equals(
                this,
                ignoreCase = true
            ) || "t".equals(this, ignoreCase = true)
    }
}
