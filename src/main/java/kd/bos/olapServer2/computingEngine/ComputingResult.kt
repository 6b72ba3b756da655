/*
 * Carries one computed measure value and its target key index.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.ignoreValue

class ComputingResult(
    var measureValue: Any? = ignoreValue,
    var targetKeyIndexAtMainCube: Long = -2
)
