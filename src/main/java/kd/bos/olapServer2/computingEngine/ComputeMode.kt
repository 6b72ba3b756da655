/*
 * Lists the dynamic-member modes a computation can run in.
 */
package kd.bos.olapServer2.computingEngine

enum class ComputeMode {
    /**
     * 非动态成员
     */
    Default,
    /**
     * 纯动态成员
     */
    Full,
    /**
     * 混合动态成员
     */
    FullNull
}
