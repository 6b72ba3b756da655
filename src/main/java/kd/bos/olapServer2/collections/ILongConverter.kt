package kd.bos.olapServer2.collections

/**
 * Packs a value of type TY into a long (toX) and unpacks it (toY). max is the largest long that
 * toX can return.
 */
interface ILongConverter<TY> {
    /**
     * 最大值
     */
    val max: Long

    fun toX(y: TY): Long

    fun toY(x: Long): TY
}
