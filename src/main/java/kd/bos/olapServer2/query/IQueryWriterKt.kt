/*
 * Writes head, one row per successful reader step while the token allows, and end, which is
 * written even after cancellation.
 */
@file:JvmName("IQueryWriterKt")

package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.selects.IQueryReader

fun IQueryWriter.writeAll(reader:IQueryReader,cancelToken:IContinueToken): Unit {
    this.writeHead();
    while(reader.next() && cancelToken.canContinue()){
        this.writeRow();
    }
    this.writeEnd();
}
