/*
 * Declares a lazily computed metadata value, plus a factory that caches a value derived from a
 * parent object.
 */
package kd.bos.olapServer2.metadata

import kotlin.Lazy

interface IMetadataPointer<T> : Lazy<T>

/**
 * A sentinel that differs from every real value, so a cached null result still counts as
 * initialized.
 */
@JvmField
val UNINITIALIZED_VALUE = Object()

/**
 * Caches the computed value and recomputes it only when the parent returned by [parentPointer] changes.
 */
inline fun <T, TParent> cacheMetadataPointer(crossinline parentPointer: () -> TParent, crossinline getValueCore: (TParent) -> T): IMetadataPointer<T> {
    var gLastParent: Any? = null
    var gLastValue: Any? = UNINITIALIZED_VALUE

    return object : IMetadataPointer<T>{
        override val value: T
            get() {
                val lastValue=gLastValue
                // The parent is compared by identity, so a new but equal parent instance forces a
                // new computation. On a miss, parentPointer is called again.
                if(UNINITIALIZED_VALUE!== lastValue&&parentPointer()===gLastParent){
                    return lastValue as T
                }
                val parent=parentPointer();
                val result=getValueCore( parent);
                gLastParent=parent;
                gLastValue=result;
                return result
            }
        /**
         * Becomes true after the first computation and stays true, even when a later parent change
         * makes the cached value stale.
         */
        override fun isInitialized(): Boolean = gLastValue !==UNINITIALIZED_VALUE

    }
}
