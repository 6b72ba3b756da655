@file:JvmName("IDimensionKeysKt")

package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.tools.Res

/**
 * A key to be written must name a member in every dimension: a negative position (-1 marks an
 * unset member) throws.
 */
fun verify(key: IDimensionKeys) {
    for (i in 0 until key.count) {
        if (key[i] < 0) {
            throw Res.getRuntimeException(Res.commonException_6, key)
        }
    }
}
