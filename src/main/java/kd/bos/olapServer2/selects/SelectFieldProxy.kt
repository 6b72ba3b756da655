package kd.bos.olapServer2.selects

/**
 * A select field whose values come from realField, which can be replaced between rows (e.g. for
 * each partition or each source reader). The name is read from the field behind the proxy.
 */
abstract class SelectFieldProxy<T : ISelectField>(realField: T) : ISelectField {
    var realField: T = realField

    override val name: String
        get() = realField.name
}
