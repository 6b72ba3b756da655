/*
 * A mutable list whose items pair a list's metadata with its offset metadata.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

import kotlin.Pair

interface IMutableListMetaBoot : IMutableList<Pair<IListMetadata,IOffsetMetadata>>
