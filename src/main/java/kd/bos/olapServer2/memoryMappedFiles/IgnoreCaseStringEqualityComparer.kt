/*
 * Compares strings ignoring case. The hash folds uppercase ASCII letters to lowercase, so ASCII
 * strings that match ignoring case get the same hash. The 31-based hash is returned as its
 * absolute value.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.IEqualityComparer

import kotlin.math.abs

internal object IgnoreCaseStringEqualityComparer : IEqualityComparer<String> {
    private const val A = 'A'
    private const val Z = 'Z'
    private const val a_A = 'a' - 'A'
    override fun equals(x: String, y: String): Boolean = x.equals(y, true)

    override fun getHashCode(obj: String): Long {

        var h = 0
        obj.forEach { c ->
            // 大写字母按小写计算散列
            h = if (c in A..Z) 31 * h + (c.code + a_A) else 31 * h + c.code
        }

        return abs(h).toLong()
    }
}
