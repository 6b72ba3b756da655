/*
 * Wraps a measure field so that its value comes from the sandbox's updated values when the current
 * row index has an entry there, and from the real measure field otherwise.
 */
package kd.bos.olapServer2.query.sandboxs

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.collections.IImmutableDictionaryLong
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField

class SandboxMeasureSelectField (private val realMeasureField : IMeasureSelectField,
                                 private val dataLock : ReentrantReadWriteLock,
                                 private val updatedSandboxDict : IImmutableDictionaryLong<Any?>,
                                 private val rowIndexItr : IRowIndexSelectField
                                ) : IMeasureSelectField
{
    override val current: Any?
        get() {
            var ret : Any? = undefined
            // The lookup holds the read lock of dataLock. ret starts as undefined, and the check
            // below treats undefined as no entry for this row.
            dataLock.readLock().withLock {
                ret = updatedSandboxDict.tryGetValue(rowIndexItr.current)
            }
            // rows not updated in the sandbox fall back to the real measure value
            return if (ret === undefined) realMeasureField.current else ret
        }

    override val name: String
        get() = realMeasureField.name

}
