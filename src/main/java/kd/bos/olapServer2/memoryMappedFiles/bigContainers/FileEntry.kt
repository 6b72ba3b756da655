/*
 * Names one numbered file by its base name and extension.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.FileIndex

data class FileEntry(
        val fileIndex: FileIndex,
        val name: String,
        val ext: String
)
