/*
 * Defines the contract for a persistent store of objects as integer ids mapped to field values. It
 * covers write transactions, allocation of id ranges for objects, special objects and fields, and
 * per-field read, insert, update and remove. open builds the file-backed XFileStorage
 * implementation. createSession gives an XObjectSession bound to this store.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.io.Closeable
import java.io.Flushable
import kd.bos.olapServer2.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

abstract class XObjectStorage : Closeable, Flushable {
    companion object {
        @JvmStatic
        fun open(path: String, isReadonly: Boolean = false): XObjectStorage = XFileStorage(path, isReadonly)
    }

    abstract val isReadonly: Boolean

    /**
     * 执行写事务。
     */
    abstract fun <R> executeTransaction(action: () -> R): R

    /**
     * 生成一段可用于生成对象ID的整数区间：[firstId, firstId + count)
     */
    abstract fun createObjectIntRange(count: Int): IntProgression

    /**
     * 生成一段可用于特殊对象ID的整数区间：[firstId, firstId + count)
     */
    abstract fun createSpecialIntRange(count: Int): IntProgression

    /**
     * 生成一段可用于生成属性ID的整数区间：[firstId, firstId + count)
     */
    abstract fun createFieldIntRange(count: Int): IntProgression

    /**
     * Returns every object id paired with that object's field id/value pairs.
     */
    abstract fun getAllFieldValues(): Iterable<IntKeyValue<Iterable<IntKeyValue<Any>>>>

    abstract fun getFieldValue(objectId: Int, fieldId: Int): Any?

    /**
     * 获取指定对象的所有属性
     */
    abstract fun getFieldValuesIterator(objectId: Int): Iterator<IntKeyValue<Any>>

    /**
     * 获取所有对象的所有属性
     */
    abstract val allFieldValuesIterator: XObjectDictionary.IEntryIterator

    abstract fun insertFieldValue(objectId: Int, fieldId: Int, value: Any)

    /**
     * Returns an Int count whose meaning is left to the implementation, as with updateFieldValue.
     */
    abstract fun removeFieldValues(objectId: Int, fieldId: Int): Int

    abstract fun updateFieldValue(objectId: Int, fieldId: Int, value: Any): Int

    abstract fun removeObjects(ids: Sequence<Int>)

    fun createSession(): XObjectSession = XObjectSession(this)

    abstract val changeVersion: Long

    abstract val lastObjectId: Int
}
