/*
 * Stores numbered custom values in a nested XObject kept under BUILTIN_FIELDS_FIELD of an owner
 * XObject, and converts between that nested object and a BuiltinFieldCollection. Text commands
 * flow through builtinFieldsCommandToBuilder, which hands each property to
 * builtinFieldsPropertyToBuilder. That function accepts only the names intC0–intC9,
 * stringC0–stringC9 and boolC0–boolC31, parses the text, creates the nested object on demand
 * through getOrCreateBuiltinFieldsBuilder and writes the slot. Reading goes the other way:
 * getBuiltinFields copies the nested object's non-null values into a collection, and
 * applyBuiltinFields writes a collection back as the nested object. The shared
 * BuiltinFieldCollection.empty instance stands for "no builtin fields" in both directions.
 */
package kd.bos.olapServer2.metadata.builds

import java.util.IdentityHashMap

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.BuiltinFieldCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getRuntimeException

/**
 * Returns a builder over the owner's nested builtin-fields object, so writes through the builder
 * land in the owner; when the field holds null, an empty XObject is attached first, and later
 * calls wrap that same object.
 */
fun XObject.getOrCreateBuiltinFieldsBuilder(): BuiltinFieldBuilder {
    val builtinFields = getValueWithNull(BuiltinFieldBuilder.BUILTIN_FIELDS_FIELD) as XObject? ?: run {
        val tmp = XObject()
        // Stored before returning, so the next call finds this object instead of creating another
        // one.
        setValue(BuiltinFieldBuilder.BUILTIN_FIELDS_FIELD, tmp)
        tmp
    }
    return BuiltinFieldBuilder(builtinFields)
}

/**
 * Returns the shared empty instance, not a new collection, when nothing is stored;
 * applyBuiltinFields compares against that instance by identity and skips the write.
 */
fun XObject.getBuiltinFields(): BuiltinFieldCollection {
    val builtinFields = getValueWithNull(BuiltinFieldBuilder.BUILTIN_FIELDS_FIELD) as XObject?
            ?: return BuiltinFieldCollection.empty
    return buildBuiltinFieldCollection(builtinFields)
}

private fun buildBuiltinFieldCollection(x: XObject): BuiltinFieldCollection {
    // Keys are compared by reference, so lookups must use the same XField instances that the
    // nested object holds; definedFieldCount only sizes the map up front.
    val values = IdentityHashMap<XField, Any>(x.definedFieldCount)
    // Null values are dropped, so the collection holds only slots that carry a value rather than
    // entries mapped to null.
    x.forEachDirectValues { field, value ->
        if (value != null) values[field] = value
    }
    // The nested object's id is carried along with the values.
    return BuiltinFieldCollection(x.id, values)
}

fun XObject.applyBuiltinFields(values: BuiltinFieldCollection) {
    // This is an identity check, so only the singleton returned by getBuiltinFields is skipped,
    // and any existing nested object is left in place. Any other collection, even one with no
    // entries, replaces the nested object with the one its builder holds.
    if (values !== BuiltinFieldCollection.empty) {
        setValue(BuiltinFieldBuilder.BUILTIN_FIELDS_FIELD, BuiltinFieldBuilder(values).x)
    }
}

/**
 * The Boolean result is ignored, so unrecognised names are skipped silently. A bad value for a
 * recognised name stops the loop with the wrapped exception, and slots written before that point
 * stay written.
 */
fun builtinFieldsCommandToBuilder(properties: ImmutablePropertyBag, owner: XObject) {
    for ((property, value) in properties) {
        builtinFieldsPropertyToBuilder(property, value, owner)
    }
}

/**
 * Returns true when the property names a known slot and its value was stored, and false otherwise.
 * The prefix picks the type group, then an exact match picks the slot; a name with the right
 * prefix but no slot, such as "intC10" or "boolC32", falls out of the inner when and reaches the
 * final false.
 */
fun builtinFieldsPropertyToBuilder(property: String, value: String, owner: XObject): Boolean {
    try {
        when {
            property.startsWith("intC") -> {
                when (property) {
                    "intC0" -> {
                        // The receiver is evaluated before the value, so the nested object is
                        // created and attached even when toInt then throws. toInt rejects
                        // non-numeric text and values outside the Int range, for example
                        // "2147483648".
                        owner.getOrCreateBuiltinFieldsBuilder().intC0 = value.toInt()
                        return true
                    }
                    "intC1" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC1 = value.toInt()
                        return true
                    }
                    "intC2" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC2 = value.toInt()
                        return true
                    }
                    "intC3" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC3 = value.toInt()
                        return true
                    }
                    "intC4" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC4 = value.toInt()
                        return true
                    }
                    "intC5" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC5 = value.toInt()
                        return true
                    }
                    "intC6" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC6 = value.toInt()
                        return true
                    }
                    "intC7" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC7 = value.toInt()
                        return true
                    }
                    "intC8" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC8 = value.toInt()
                        return true
                    }
                    "intC9" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().intC9 = value.toInt()
                        return true
                    }
                }
            }
            property.startsWith("stringC") -> {
                when (property) {
                    "stringC0" -> {
                        // Every string slot goes through the length check; the exception from that
                        // check is caught and wrapped again by the handler below.
                        owner.getOrCreateBuiltinFieldsBuilder().stringC0 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC1" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC1 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC2" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC2 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC3" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC3 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC4" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC4 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC5" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC5 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC6" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC6 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC7" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC7 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC8" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC8 = validateCustomStringProperty(value)
                        return true
                    }
                    "stringC9" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().stringC9 = validateCustomStringProperty(value)
                        return true
                    }
                }
            }
            property.startsWith("boolC") -> {
                when (property) {
                    "boolC0" -> {
                        // toBooleanStrict accepts only the exact lowercase text "true" or "false";
                        // input such as "True", "1" or "" throws IllegalArgumentException.
                        owner.getOrCreateBuiltinFieldsBuilder().boolC0 = value.toBooleanStrict()
                        return true
                    }
                    "boolC1" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC1 = value.toBooleanStrict()
                        return true
                    }
                    "boolC2" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC2 = value.toBooleanStrict()
                        return true
                    }
                    "boolC3" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC3 = value.toBooleanStrict()
                        return true
                    }
                    "boolC4" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC4 = value.toBooleanStrict()
                        return true
                    }
                    "boolC5" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC5 = value.toBooleanStrict()
                        return true
                    }
                    "boolC6" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC6 = value.toBooleanStrict()
                        return true
                    }
                    "boolC7" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC7 = value.toBooleanStrict()
                        return true
                    }
                    "boolC8" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC8 = value.toBooleanStrict()
                        return true
                    }
                    "boolC9" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC9 = value.toBooleanStrict()
                        return true
                    }
                    "boolC10" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC10 = value.toBooleanStrict()
                        return true
                    }
                    "boolC11" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC11 = value.toBooleanStrict()
                        return true
                    }
                    "boolC12" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC12 = value.toBooleanStrict()
                        return true
                    }
                    "boolC13" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC13 = value.toBooleanStrict()
                        return true
                    }
                    "boolC14" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC14 = value.toBooleanStrict()
                        return true
                    }
                    "boolC15" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC15 = value.toBooleanStrict()
                        return true
                    }
                    "boolC16" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC16 = value.toBooleanStrict()
                        return true
                    }
                    "boolC17" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC17 = value.toBooleanStrict()
                        return true
                    }
                    "boolC18" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC18 = value.toBooleanStrict()
                        return true
                    }
                    "boolC19" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC19 = value.toBooleanStrict()
                        return true
                    }
                    "boolC20" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC20 = value.toBooleanStrict()
                        return true
                    }
                    "boolC21" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC21 = value.toBooleanStrict()
                        return true
                    }
                    "boolC22" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC22 = value.toBooleanStrict()
                        return true
                    }
                    "boolC23" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC23 = value.toBooleanStrict()
                        return true
                    }
                    "boolC24" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC24 = value.toBooleanStrict()
                        return true
                    }
                    "boolC25" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC25 = value.toBooleanStrict()
                        return true
                    }
                    "boolC26" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC26 = value.toBooleanStrict()
                        return true
                    }
                    "boolC27" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC27 = value.toBooleanStrict()
                        return true
                    }
                    "boolC28" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC28 = value.toBooleanStrict()
                        return true
                    }
                    "boolC29" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC29 = value.toBooleanStrict()
                        return true
                    }
                    "boolC30" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC30 = value.toBooleanStrict()
                        return true
                    }
                    "boolC31" -> {
                        owner.getOrCreateBuiltinFieldsBuilder().boolC31 = value.toBooleanStrict()
                        return true
                    }
                }
            }
        }
        // Reached for names outside the three prefixes and for prefixed names with no matching
        // slot; neither path calls getOrCreateBuiltinFieldsBuilder, so nothing is attached or
        // written.
        return false
    } catch (ex: Exception) {
        // Any parse or length failure is rethrown as one runtime exception that carries the
        // original cause, the property name and the raw value.
        throw Res.commonException_13.getRuntimeException(ex, property, value)
    }
}

/**
 * The limit counts UTF-16 code units: 1024 characters pass, 1025 throw, and the empty string
 * passes unchanged.
 */
private fun validateCustomStringProperty(source: String): String {
    if (source.length > 1024) {
        throw Res.stringValidatorException_2.getRuntimeException(source, 1024)
    }
    return source
}
