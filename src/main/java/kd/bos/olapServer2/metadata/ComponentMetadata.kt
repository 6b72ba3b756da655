package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A dimension or measure of a cube: named, with aliases, a position in its collection and a global
 * id that stays the same across renames.
 */
abstract class ComponentMetadata(
    xId: Int,
    name: String,
    override val aliases: Collection<String>,
    val position: Int,
    val globalID: UUID
) : NamedMetadata(xId, name), IAliasedItem {

    companion object {
        /**
         * The unset global id; a built component never carries it.
         */
        val null_ID: UUID = UUID(0L, 0L)
    }
}
