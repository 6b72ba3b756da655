/*
 * Two scenarios for expanding member expressions: DSAsDynamicCalc or DSAsStored.
 */
package kd.bos.olapServer2.metadata

enum class ScenarioTypes {
    DSAsDynamicCalc,
    DSAsStored,
}
