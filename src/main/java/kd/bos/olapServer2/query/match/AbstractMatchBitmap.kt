/*
 * Defines the set algebra for dimension member match results, plus two constant cases for all
 * members matched and none matched. These constants act as identity or absorbing elements for
 * and/or. Subclasses report their kind through matchBitmapType, so callers can branch on it.
 */
package kd.bos.olapServer2.query.match

/**
 * 维度选项的匹配结果
 */
abstract class AbstractMatchBitmap {
    /**
     * 和另一个Bitmap取交集
     */
    abstract fun and(other: AbstractMatchBitmap): AbstractMatchBitmap
    /**
     * 和另一个Bitmap取并集
     */
    abstract fun or(other: AbstractMatchBitmap): AbstractMatchBitmap
    /**
     * The two constants show the contract: it returns the first marked index at or after
     * fromIndex, or -1 when none is left.
     */
    abstract fun nextSetBit(fromIndex: Int): Int
    abstract fun isMark(index: Int): Boolean

    abstract val matchBitmapType: MatchBitmapType

    /**
     * 结果全满（全true）
     */
    data object FullBitmap : AbstractMatchBitmap() {
        /**
         * Full is the identity for and, so the other operand is returned unchanged, while or is
         * absorbed by Full.
         */
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap = other
        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap = this
        override fun nextSetBit(fromIndex: Int): Int = fromIndex
        override fun isMark(index: Int): Boolean = true
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Full
    }

    /**
     * 结果全空（全false）
     */
    data object EmptyBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap = this
        /**
         * Empty is the identity for or and absorbs and, mirroring FullBitmap.
         */
        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap = other
        override fun nextSetBit(fromIndex: Int): Int = -1
        override fun isMark(index: Int): Boolean = false
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Empty
    }
}
