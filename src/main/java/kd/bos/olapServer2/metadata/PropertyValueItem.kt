package kd.bos.olapServer2.metadata

/**
 * One custom property of a cube: its name and its value.
 */
class PropertyValueItem(xId: Int, name: String, val value: String) : NamedMetadata(xId, name) {
    override fun toString(): String = "$name=$value"
}
