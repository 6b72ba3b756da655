/*
 * Abstract named metadata for a cube data scope that acts as a Predicate over dimension keys and
 * answers whether it covers a dimension, a member, or any of several members; the no-argument
 * constructor uses id -1 and an empty name.
 */
package kd.bos.olapServer2.metadata

import java.util.function.Predicate

import kd.bos.olapServer2.dataEntities.IDimensionKeys

abstract class CubeDataScope(xId: Int, name: String) : NamedMetadata(xId, name), Predicate<IDimensionKeys> {

    constructor(): this(-1, "")

    abstract val enabled: Boolean

    /**
     * 维度是否包含节点
     */
    abstract fun containsMember(dimension: Dimension, member: Member): Boolean

    /**
     * 维度是否包含任意节点
     */
    abstract fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean

    /**
     * 是否包含维度
     */
    abstract fun containsDimension(dimension: Dimension): Boolean
}
