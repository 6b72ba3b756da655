/*
 * A leaf tag that matches when its name is among the given tag names.
 */
package kd.bos.olapServer2.metadata.extend

data class Tag(val id: Int, val name: String) : ITagNode {
    override fun validate(tags: Set<String>): Boolean {
        return name in tags
    }

    override fun toString() = name
}
