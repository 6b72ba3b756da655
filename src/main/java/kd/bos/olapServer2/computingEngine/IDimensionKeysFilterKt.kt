/*
 * Boolean operators on key filters that fold the always-true and always-false constants instead of
 * wrapping them where the outcome is fixed.
 */
package kd.bos.olapServer2.computingEngine

internal operator fun IDimensionKeysFilter.not(): IDimensionKeysFilter {
    return when (this) {
        is AlwaysTrueDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
        is AlwaysFalseDimensionKeysFilter -> AlwaysTrueDimensionKeysFilter
        else -> NotDimensionKeysFilter(this)
    }
}

infix fun IDimensionKeysFilter.and(y: IDimensionKeysFilter?): IDimensionKeysFilter {
    // False on either side wins first; after that, a true or null operand yields the other one.
    return when {
        this === AlwaysFalseDimensionKeysFilter -> {
            AlwaysFalseDimensionKeysFilter
        }
        y === AlwaysFalseDimensionKeysFilter -> {
            AlwaysFalseDimensionKeysFilter
        }
        this === AlwaysTrueDimensionKeysFilter -> {
            y ?: AlwaysTrueDimensionKeysFilter
        }
        y == null || y === AlwaysTrueDimensionKeysFilter -> {
            this
        }
        else -> {
            AndDimensionKeysFilter2(this, y)
        }
    }
}

infix fun IDimensionKeysFilter.or(y: IDimensionKeysFilter): IDimensionKeysFilter {
    // Only always-true is folded here; any other pair is wrapped.
    return if (this is AlwaysTrueDimensionKeysFilter || y is AlwaysTrueDimensionKeysFilter)
        AlwaysTrueDimensionKeysFilter
    else
        OrDimensionKeysFilter2(this, y)
}
