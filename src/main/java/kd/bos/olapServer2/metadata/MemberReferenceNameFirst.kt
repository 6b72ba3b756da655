/*
 * Returns the member's name as the text used for that member.
 */
package kd.bos.olapServer2.metadata

internal object MemberReferenceNameFirst : Function1<Member, CharSequence> {
    override fun invoke(member: Member): CharSequence {
        return member.name
    }
}
