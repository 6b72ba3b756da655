/*
 * Pairs an integer lower limit with an untyped, nullable value.
 */
package kd.bos.olapServer2.dataSources

class DateValueSlowEvolvingPairMetadataItem{
    var lowerLimit = 0
    var value : Any? = null
}
