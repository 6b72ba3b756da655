/*
 * Gives keys that hold one member position per dimension of a cube the equality, hashing and text
 * form of IDimensionKeys. Equality and hashing defer to the interface's equals2 and hashCode2, so
 * a subclass instance equals any IDimensionKeys with the same positions. The text form walks the
 * cube's dimensions in order, looks each position up in that dimension's members and writes
 * name=member pairs.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection

abstract class DimensionKeysBase(cube: Cube) : IDimensionKeys {

    private val dims: DimensionCollection = cube.dimensions

    override val count: Int
        get() = dims.count

    final override fun equals(other: Any?): Boolean {
        if (other is IDimensionKeys)
            return this.equals2(other)
        else
            return false
    }

    final override fun hashCode(): Int {
        // Only the low 32 bits of the 64-bit hashCode2 value are kept; equal keys still hash alike
        // because both depend only on the positions.
        val hashCode: Long = hashCode2()
        return hashCode.toInt()
    }

    override fun toString(): String
    {
        return this.toString(dims)
    }

    companion object {
        fun IDimensionKeys.toString(dims: DimensionCollection): String
        {
            var sb: StringBuilder = StringBuilder()
            toStringBuilder(dims, sb)
            var s = sb.toString()
            return s
        }

        fun IDimensionKeys.toStringBuilder(dims: DimensionCollection, sb: StringBuilder)
        {
            for (i in 0 until count)
            {
                var dim: Dimension = dims.get(i)
                var memberPosition = this[i]
                // A position is valid only among the standard members [0, nextUnusedPosition) or
                // the simple members starting at START_SIMPLE_MEMBER_POSITION; anything else
                // prints <Error> and is never looked up.
                var isStandardMember = (0 <= memberPosition) &&
                        (memberPosition < dim.members.nextUnusedPosition)
                var isSimpleMember = (MemberCollection.START_SIMPLE_MEMBER_POSITION <= memberPosition) &&
                        (memberPosition < (MemberCollection.START_SIMPLE_MEMBER_POSITION + dim.members.simpleMemberNextUnusedPosition))
                var s =
                    if ((!isStandardMember) && (!isSimpleMember))
                    {
                        "<Error>"
                    }
                    else
                    {
                        var member : Member = dim.members.getMemberByFixedNumber(memberPosition)
                        member.name +
                                (if (member.position < 0) "<Deleted>" else "") +
                                (if (isSimpleMember) "<Simple Member>" else "")
                    }

                // The separator depends on dim.position, not on i, so with the first dimension at
                // position 0 the output reads like D1=a, D2=b<Deleted>.
                sb.append(
                        (if (dim.position > 0) ", " else "") +
                                dim.name + '=' +
                                s
                )
            }
        }
    }
}
