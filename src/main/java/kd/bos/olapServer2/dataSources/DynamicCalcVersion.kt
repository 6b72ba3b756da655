/*
 * Two version markers, V1 and V2, for dynamic calculation.
 */
package kd.bos.olapServer2.dataSources

enum class DynamicCalcVersion {
    V1,
    V2
}
