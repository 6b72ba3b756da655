/*
 * Node of a boolean tag expression, checked against a set of tag names.
 */
package kd.bos.olapServer2.metadata.extend

interface ITagNode{
    fun validate(tags : Set<String>) : Boolean
}
