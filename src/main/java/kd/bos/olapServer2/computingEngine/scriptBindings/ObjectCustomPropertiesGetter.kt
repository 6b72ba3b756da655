/*
 * Builds one shared property getter for Member objects, which pairs a string key with a lambda
 * that reads that value from a given Member. The map is filled once, inside apply, when this
 * top-level value is first initialized. It then holds 54 entries: name, storageType, and 52
 * numbered builtinFields slots. Each key is spelled exactly like the property it reads, so
 * exposing a new slot means adding one line whose key and accessor match.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer2.metadata.Member

/**
 * The "Member" argument is passed to the constructor as given, and apply returns the same getter
 * after the map is filled. Being a top-level val, this one instance is shared by every caller, so
 * entries added here are visible everywhere.
 */
val memberPropertiesGetter: SimpleObjectCustomPropertiesGetter<Member> = SimpleObjectCustomPropertiesGetter<Member>("Member").apply {
    // Only these first two keys read straight from Member. Every later key goes through
    // member.builtinFields.
    map["name"] = { obj -> obj.name }
    map["storageType"] = { member -> member.storageType }
    // Ten integer slots follow, from intC0 to intC9. Their keys keep the zero-based numbering of
    // the fields.
    map["intC0"] = { member -> member.builtinFields.intC0 }
    map["intC1"] = { member -> member.builtinFields.intC1 }
    map["intC2"] = { member -> member.builtinFields.intC2 }
    map["intC3"] = { member -> member.builtinFields.intC3 }
    map["intC4"] = { member -> member.builtinFields.intC4 }
    map["intC5"] = { member -> member.builtinFields.intC5 }
    map["intC6"] = { member -> member.builtinFields.intC6 }
    map["intC7"] = { member -> member.builtinFields.intC7 }
    map["intC8"] = { member -> member.builtinFields.intC8 }
    map["intC9"] = { member -> member.builtinFields.intC9 }
    // Ten string slots follow, numbered like the integer ones, from stringC0 to stringC9.
    map["stringC0"] = { member -> member.builtinFields.stringC0 }
    map["stringC1"] = { member -> member.builtinFields.stringC1 }
    map["stringC2"] = { member -> member.builtinFields.stringC2 }
    map["stringC3"] = { member -> member.builtinFields.stringC3 }
    map["stringC4"] = { member -> member.builtinFields.stringC4 }
    map["stringC5"] = { member -> member.builtinFields.stringC5 }
    map["stringC6"] = { member -> member.builtinFields.stringC6 }
    map["stringC7"] = { member -> member.builtinFields.stringC7 }
    map["stringC8"] = { member -> member.builtinFields.stringC8 }
    map["stringC9"] = { member -> member.builtinFields.stringC9 }
    // The boolean slots run further than the others, from boolC0 through boolC31, which makes 32
    // keys.
    map["boolC0"] = { member -> member.builtinFields.boolC0 }
    map["boolC1"] = { member -> member.builtinFields.boolC1 }
    map["boolC2"] = { member -> member.builtinFields.boolC2 }
    map["boolC3"] = { member -> member.builtinFields.boolC3 }
    map["boolC4"] = { member -> member.builtinFields.boolC4 }
    map["boolC5"] = { member -> member.builtinFields.boolC5 }
    map["boolC6"] = { member -> member.builtinFields.boolC6 }
    map["boolC7"] = { member -> member.builtinFields.boolC7 }
    map["boolC8"] = { member -> member.builtinFields.boolC8 }
    map["boolC9"] = { member -> member.builtinFields.boolC9 }
    map["boolC10"] = { member -> member.builtinFields.boolC10 }
    map["boolC11"] = { member -> member.builtinFields.boolC11 }
    map["boolC12"] = { member -> member.builtinFields.boolC12 }
    map["boolC13"] = { member -> member.builtinFields.boolC13 }
    map["boolC14"] = { member -> member.builtinFields.boolC14 }
    map["boolC15"] = { member -> member.builtinFields.boolC15 }
    map["boolC16"] = { member -> member.builtinFields.boolC16 }
    map["boolC17"] = { member -> member.builtinFields.boolC17 }
    map["boolC18"] = { member -> member.builtinFields.boolC18 }
    map["boolC19"] = { member -> member.builtinFields.boolC19 }
    map["boolC20"] = { member -> member.builtinFields.boolC20 }
    map["boolC21"] = { member -> member.builtinFields.boolC21 }
    map["boolC22"] = { member -> member.builtinFields.boolC22 }
    map["boolC23"] = { member -> member.builtinFields.boolC23 }
    map["boolC24"] = { member -> member.builtinFields.boolC24 }
    map["boolC25"] = { member -> member.builtinFields.boolC25 }
    map["boolC26"] = { member -> member.builtinFields.boolC26 }
    map["boolC27"] = { member -> member.builtinFields.boolC27 }
    map["boolC28"] = { member -> member.builtinFields.boolC28 }
    map["boolC29"] = { member -> member.builtinFields.boolC29 }
    map["boolC30"] = { member -> member.builtinFields.boolC30 }
    map["boolC31"] = { member -> member.builtinFields.boolC31 }
}
