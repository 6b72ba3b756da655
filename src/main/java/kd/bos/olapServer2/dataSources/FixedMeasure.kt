/*
 * Pairs a Measure with a fixed value, which may be null.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.Measure

public class FixedMeasure(public val measure:Measure,public val value:Any?) {
}
