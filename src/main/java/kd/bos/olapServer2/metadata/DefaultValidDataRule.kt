package kd.bos.olapServer2.metadata

/**
 * A cell is valid when it lies in any of the valid sets.
 */
class DefaultValidDataRule(xId: Int, name: String, val validSets: XValidSetCollection) : ValidDataRule(xId, name) {

    override fun toString(): String {
        return "ValidDataRule:$name (validSets=${validSets.count})"
    }
}
