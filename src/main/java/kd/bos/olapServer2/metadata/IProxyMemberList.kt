/*
 * Iterable integer list that maps dimension keys to proxy member integers.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IProxyMemberList : Iterable<Int>{
    /**
     * 不保证一定返回有效的整数型 ref，调用方必须诚实、信任实现方
     */
    fun getProxyMember(key:IDimensionKeys):Int
}
