/*
 * Holds the prefixes, extensions and fixed names of storage files, and jointToFileName joins a
 * prefix and an extension with a dot.
 */
package kd.bos.olapServer2.storages

object FilePrefixAndExtensionTypes {
    //控制文件
    const val controlPrefix = "control"
    const val controlExtension = "dat"

    //uuidMap
    const val uuidMapPrefix = "objectEntry"
    const val uuidMapExtension = "map"

    //longMap
    const val longMapPrefix = "longEntry"
    /**
     * Uses the same extension as uuidMapExtension, so only the prefix tells the two map files
     * apart.
     */
    const val longMapExtension = "map"
    /**
     * Key and data files share the mainUnzip prefix and differ only by extension.
     */
    const val mainUnzipKeyPrefix = "mainUnzip"
    const val mainUnzipKeyExtension = "key"
    const val mainUnzipDataPrefix = "mainUnzip"
    const val mainUnzipDataExtension = "dat"
    const val mainZipKeyPrefix = "main"
    /**
     * The v1 and v2 key files differ only in extension, so their names stay distinct under the
     * main prefix.
     */
    const val mainZipKeyExtensionV1 = "key" //v1
    const val mainZipKeyExtension = "keyV2" //v2

    const val mainZipDataPrefix = "main"
    const val mainZipDataExtension = "dat"

    const val indexKeyPrefix = "index"
    const val indexKeyExtension = "key"

    const val indexDataPrefix = "index"
    const val indexDataExtension = "dat"

    const val rowValidIndexKeyPrefix = "rowValid"
    const val rowValidIndexKeyExtension = "key"

    const val rowValidDataPrefix = "rowValid"
    const val rowValidDataExtension = "dat"
    const val bucketsPrefix = "buckets"
    const val bucketsExtension = "dat"
    const val entitiesPrefix = "entities"
    const val entitiesExtension = "dat"
    const val measureIndexPrefix = "measure"
    const val measureIndexExtension = "key"
    const val measureHeapPrefix = "measure"
    const val measureHeapExtension = "dat"
    /**
     * Uses the same prefix and extension as indexKeyPrefix and indexKeyExtension, so both yield
     * the name index.key.
     */
    const val sparseMeasureIndexPrefix = "index"
    const val sparseMeasureIndexExtension = "key"
    const val deletedData = "deletedData"
    const val bitmapKeyExtension = "key"
    const val bitmapDataExtension = "dat"

    //cube元信息
    const val cubeMetadataFilePrefix = "cube"
    const val cubeBucketsFileExtension = "metaB2"
    const val cubeEntriesFileExtension = "metaE2"
    const val cubeHeapFileExtension = "metaH2"
    /**
     * Equals jointToFileName(cubeMetadataFilePrefix, cubeBucketsFileExtension); the entries and
     * heap names below follow the same pattern.
     */
    const val cubeBucketsFileName = "cube.metaB2"
    const val cubeEntriesFileName = "cube.metaE2"
    const val cubeHeapFileName = "cube.metaH2"

    //redo日志
    const val redoFileExtension = "redo"
    const val redo7zFileExtension = "redoz"

    //备份恢复文件名相关
    const val backupRecordFileName = "backup.record"
    const val oldBackupRecordFileName = "backupOld.record"
    const val totalCubeBackupFilesName = "totalBackup.json"

    //extendMeta文件
    const val extendMetaPrefix = "extendMeta"
    const val extendMetaBootExtension = "boot"
    const val extendMetaDataExtension = "dat"
    const val extendMetaHeapExtension = "heap"
    /**
     * Equals jointToFileName(extendMetaPrefix, extendMetaBootExtension).
     */
    const val extendMetaBootFileName = "extendMeta.boot"

    const val pBackupRecordFileName = "pBackup.record"

    /**
     * Example: jointToFileName(controlPrefix, controlExtension) gives control.dat.
     */
    fun jointToFileName(prefix: String, ext: String): String = prefix + '.' + ext

}
