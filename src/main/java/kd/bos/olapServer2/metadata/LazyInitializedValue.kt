/*
 * Holds one value that must be set before it is read, else reading throws
 * UninitializedPropertyAccessException; a private sentinel marks the unset state, so null counts
 * as a set value.
 */
package kd.bos.olapServer2.metadata

import kotlin.UninitializedPropertyAccessException

class LazyInitializedValue<T>{
    private var _value: Any? = UninitializedValue

    private object UninitializedValue

    val isInitialized: Boolean
        get() = _value !==UninitializedValue

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() {
            if(_value === UninitializedValue){
                throwUninitializedPropertyAccessException();
            }
            // The cast is unchecked, so a value of the wrong type fails only where the caller uses
            // it.
            return _value as T
        }
        set(value) {
            _value = value;
        }

    private fun throwUninitializedPropertyAccessException(): Unit = throw  UninitializedPropertyAccessException("lazy init field has not been initialized");
}
