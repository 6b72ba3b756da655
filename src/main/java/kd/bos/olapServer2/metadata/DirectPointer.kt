/*
 * Pointer holding its value directly; always initialized, with a reassignable current.
 */
package kd.bos.olapServer2.metadata

class DirectPointer<T>(var current: T) : IMetadataPointer<T>{
    override val value: T
        get() = current

    override fun isInitialized(): Boolean {
        return true;
    }

}
