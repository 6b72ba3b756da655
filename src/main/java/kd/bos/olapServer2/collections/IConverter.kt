package kd.bos.olapServer2.collections

/**
 * Converts between a real value of type TX and a virtual value of type TY, both ways.
 */
interface IConverter<TX, TY> {
    fun toX(y: TY): TX

    fun toY(x: TX): TY
}
