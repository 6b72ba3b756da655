/*
 * Per-dimension extension that gives access to simple members and tags.
 */
package kd.bos.olapServer2.metadata.extend

interface IExtendDimension {
    fun createSimpleMembers(): ISimpleMemberCollection
    fun getTags(): ITagCollection
}
