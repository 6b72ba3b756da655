package kd.bos.olapServer2.storages.converters

import java.math.BigInteger

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.BigIntegerConverter

/**
 * Converts dimension keys to a BigInteger row key and back, for keys too wide for a long.
 */
internal class DimensionKeysWithoutCubeBigIntConverter(private val realConverter: BigIntegerConverter) : IConverter<BigInteger, IDimensionKeys> {

    override fun toX(y: IDimensionKeys): BigInteger {
        return realConverter.toX(y.array)
    }

    override fun toY(x: BigInteger): IDimensionKeys {
        // Decoded keys carry no cube reference.
        return IntArrayDimensionKeys(realConverter.toY(x))
    }
}
