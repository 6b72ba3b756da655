/*
 * Supplies extension helpers that combine bitmaps and index scanners with OR and AND by wrapping
 * both operands in composite objects. It also turns a bitmap plus a range of positions into an
 * iterator over valid values.
 */
@file:JvmName("QueryOperationKt")

package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IIndexValueIterator

import kotlin.collections.LongIterator
import kotlin.ranges.LongRange

fun IImmutableBitmap.or(other:IImmutableBitmap):IImmutableBitmap{
    return ImmutableOrBitmap2(this,other)
}
fun IImmutableBitmap.and(other:IImmutableBitmap):IImmutableBitmap{
    return ImmutableAndBitmap2(this,other)
}

fun IImmutableBitmap.getValidValues(range:LongRange):IIndexValueIterator{
    return getValidValues(range.iterator())
}
fun IImmutableBitmap.getValidValues(range: LongIterator):IIndexValueIterator{
    return ValidValueIterator(this,range)
}

/**
 * Each scanner combinator wraps exactly two scanners in an array, so a.or(b).or(c) nests wrappers
 * instead of flattening them.
 */
fun IIndexScanner.or(other:IIndexScanner):IIndexScanner{
    return OrIndexScanner(arrayOf(this,other))
}

fun IIndexScanner.and(other:IIndexScanner):IIndexScanner{
    return AndIndexScanner(arrayOf(this,other))
}
