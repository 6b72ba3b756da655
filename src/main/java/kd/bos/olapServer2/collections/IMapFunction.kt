/*
 * Functional interface mapping a member name to an Int; usable as a lambda.
 */
package kd.bos.olapServer2.collections

fun interface IMapFunction{
    fun invoke(memberName:String):Int
}
