package kd.bos.olapServer2.common

interface IChecker {
    /**
     * The default interval is 1 unless an implementer overrides it.
     */
    fun getCheckInterval() : Int = 1

}
