/*
 * Versioned cube metadata with a mutable split count and row count.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.IChangeVersionMetadata

interface ICubeMainMetadata:IChangeVersionMetadata {

    var splitCount:Long

    var rowCount:Long
}
