/*
 * Round-trips a metadata store through a JSON file and uses that round trip to compact it. Export
 * loads and saves every object through an XObjectSession, then streams each object id, field id
 * and value triple into a MetadataJsonWriter. Import reads the triples back and writes them
 * through a MetadataWriter. With optimization on, import gives every non-negative object id a new
 * id from the writer and rewrites references in object fields, int lists and two packed byte-array
 * fields. The optimize extension backs up the metadata files, exports them, imports into a temp
 * folder and swaps the result in, restoring from the backup on failure.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.io.File
import java.nio.file.Files
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayOutputStream
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeV2Builder
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.writers.MetadataWriter
import org.apache.commons.io.FileUtils

object MetadataJsonTools {

    /**
     * Returns the storage's changeVersion after export, which optimize passes to import so the
     * rebuilt store continues from that version.
     */
    fun exportToJsonFile(metadataPath: String, jsonMetadataFilePath: String): Long {
        require(Paths.toFile(metadataPath).exists())
        // The storage is closed by use before the version value is handed back to the caller.
        XFileStorage(metadataPath, false)
            .use { storage ->
                XObjectSession.loadAll(storage)
                    .save(true)
                storage.exportToJsonFile(jsonMetadataFilePath)
                return storage.changeVersion
            }
    }

    /**
     * Walks the nested map from getAllFieldValues, object by object and then field by field, and
     * flushes the writer before both streams close.
     */
    fun XFileStorage.exportToJsonFile(jsonMetadataFilePath: String) {
        Paths.createOutputStream(jsonMetadataFilePath)
            .use { outputStream ->
                MetadataJsonWriter(outputStream, XFieldContainer(this))
                    .use { writer ->
                        getAllFieldValues()
                            .forEach { (objectId, objEntry) ->
                                objEntry
                                    .forEach { (fieldId, value) ->
                                        writer.write(objectId, fieldId, value)
                                    }
                            }
                        writer.flush()
                    }
            }
    }

    /**
     * Both paths must already exist, or require throws IllegalArgumentException. Without
     * isOptimize, ids pass through unchanged and only the version bump differs from a plain copy.
     */
    fun importFromJsonFile(metadataPath: String, jsonMetadataFilePath: String,
                           isOptimize: Boolean = false, oldVersion: Long = 0L) {
        require(Paths.toFile(metadataPath).exists())
        require(Paths.toFile(jsonMetadataFilePath).exists())
        MetadataJsonReader.create(jsonMetadataFilePath)
            .use { reader ->
                // Byte arrays whose dimension count is not known yet are kept here and rewritten after the read loop
                val piecewiseDimensionCountMap = mutableMapOf<Int, Int>()
                // Points or members arrays that arrive before their object's dimensions string are
                // stashed by object id and rewritten after the read loop.
                val piecewisePointMap = mutableMapOf<Int, ByteArray>()
                val dataLockDimensionCountMap = mutableMapOf<Int, Int>()
                val dataLockPointMap = mutableMapOf<Int, ByteArray>()
                MetadataWriter(metadataPath) { }
                    .use { writer ->
                        val objectIdRelationMap = mutableMapOf<Int, Int>()
                        while (reader.next()) {
                            // The object id is mapped before its fields, so the same source id
                            // resolves to one new id whether it appears first as an owner or as a
                            // reference.
                            val objectId = getObjectId(isOptimize, objectIdRelationMap, writer, reader.getObjectId())
                            val fieldId = reader.getFieldId()
                            val fieldValue = reader.getValue()
                            // Unknown field ids of 10001 or more are treated as strings. Any other
                            // unknown id aborts the import.
                            val fieldType = XSystemFieldContainer.tryGet(fieldId)?.type
                                ?: if (fieldId >= 10001) XFieldType.String else throw IllegalArgumentException("Failed requirement.")
                            val realValue = when (fieldType) {
                                // A reference can appear before the object it names. The shared
                                // map lets both resolve to the same new id.
                                XFieldType.XObject -> getObjectId(isOptimize, objectIdRelationMap, writer, fieldValue as Int)
                                XFieldType.List -> when(fieldValue){
                                    is IntArray -> {
                                        // Each element of an int list is remapped and wrapped in
                                        // an IntArrayOutputStream. Lists of other types are
                                        // written as read.
                                        fieldValue
                                            .map { getObjectId(isOptimize, objectIdRelationMap, writer, it) }
                                            .let { IntArrayOutputStream(it.toIntArray()) }
                                    }
                                    else -> fieldValue
                                }
                                XFieldType.ByteArray -> when{
                                    // The array can be rewritten only once the dimension count is
                                    // known. Otherwise it is stashed and written by the loop after
                                    // reading.
                                    isOptimize && fieldId == DiscretePointScopeBuilder.POINTS_FIELD.id -> {
                                        if (piecewiseDimensionCountMap.containsKey(objectId)) {
                                            val dimensionCount = piecewiseDimensionCountMap[objectId]!!
                                            dealDiscretePointByteArray(isOptimize, objectIdRelationMap, writer, dimensionCount, fieldValue as ByteArray)
                                        } else {
                                            piecewisePointMap[objectId] = fieldValue as ByteArray
                                            // Skipping the write here keeps the field from being
                                            // written twice, once raw and once remapped.
                                            continue
                                        }
                                    }
                                    isOptimize && fieldId == SliceScopeV2Builder.MEMBERS_FIELD.id -> {
                                        if (dataLockDimensionCountMap.containsKey(objectId)) {
                                            val dimensionCount = dataLockDimensionCountMap[objectId]!!
                                            dealSliceScopeV2ByteArray(isOptimize, objectIdRelationMap, writer, dimensionCount, fieldValue as ByteArray)
                                        } else {
                                            dataLockPointMap[objectId] = fieldValue as ByteArray
                                            continue
                                        }
                                    }
                                    else -> fieldValue
                                }
                                XFieldType.String -> {
                                    when{
                                        // The dimension count is the number of commas plus one, so
                                        // "a,b,c" gives 3. Because put returns the previous value,
                                        // a second dimensions string for the same object fails the
                                        // require.
                                        isOptimize && fieldId == DiscretePointScopeBuilder.DIMENSIONS_FIELD.id -> {
                                            "$fieldValue"
                                                .count { it == ',' }.inc()
                                                .let { piecewiseDimensionCountMap.put(objectId, it) }
                                                .also { require(it == null) }
                                        }
                                        isOptimize && fieldId == SliceScopeV2Builder.DIMENSIONS_FIELD.id -> {
                                            "$fieldValue"
                                                .count { it == ',' }.inc()
                                                .let { dataLockDimensionCountMap.put(objectId, it) }
                                                .also { require(it == null) }
                                        }
                                    }
                                    // String values are always written as read. The when block
                                    // only records dimension counts for later array rewrites.
                                    fieldValue
                                }
                                else -> fieldValue
                            }
                            writer.write(objectId, fieldId, realValue)
                        }
                        // The !! means every stashed array must have had its dimensions string
                        // somewhere in the file. Otherwise the import fails here.
                        if (isOptimize && piecewisePointMap.isNotEmpty()) {
                            for ((objectId, byteArray) in piecewisePointMap) {
                                writer.write(objectId, DiscretePointScopeBuilder.POINTS_FIELD.id,
                                    dealDiscretePointByteArray(isOptimize, objectIdRelationMap, writer, piecewiseDimensionCountMap[objectId]!!, byteArray))
                            }
                        }
                        if (isOptimize && dataLockPointMap.isNotEmpty()) {
                            for ((objectId, byteArray) in dataLockPointMap) {
                                writer.write(objectId, SliceScopeV2Builder.MEMBERS_FIELD.id,
                                    dealSliceScopeV2ByteArray(isOptimize, objectIdRelationMap, writer, dataLockDimensionCountMap[objectId]!!, byteArray))
                            }
                        }
                        writer.flush()
                        // Set after the flush. For example, an exported version of 7 gives the new
                        // store version 8.
                        writer.changeVersion = oldVersion + 1
                    }
            }
    }

    /**
     * Any failure surfaces as a RuntimeException. The temp folders and the JSON file are removed
     * in every case.
     */
    fun IMetadataDatabase.optimize(path: String) {
        val tempPath = ITempFolder.tempFolder.absolutePath
        val targetMetadataFolder = Files.createTempDirectory(Paths.get(tempPath), "temp_metadata_optimize_").toFile()
        val metadataBackupFolder = Files.createTempDirectory(Paths.get(tempPath), "temp_metadata_backupDir_").toFile()
        val metadataJsonFile = Files.createTempFile(Paths.get(tempPath), "temp_metadata", "json").toFile()
        try {
            // Copying every file named by metaFileNames first gives both failure paths below a
            // full set of originals to restore.
            metaFileNames.forEach { metadataFileName ->
                val file = Paths.toFile(path, metadataFileName)
                FileUtils.copyFile(file, Paths.toFile(metadataBackupFolder, metadataFileName))
            }
            val oldVersion = exportToJsonFile(path, metadataJsonFile.absolutePath)
            // Imports into the freshly created, empty temp folder with optimization on, so the
            // originals are untouched until this succeeds.
            importFromJsonFile(targetMetadataFolder.absolutePath, metadataJsonFile.absolutePath, true, oldVersion)
            try {
                // Deletes each original that has a backup. If a delete fails, the missing files
                // are copied back before rethrowing.
                metadataBackupFolder.listFiles()?.forEach { file ->
                    val originFile = Paths.toFile(path, file.name)
                    FileUtils.delete(originFile)
                }
            } catch (t: java.lang.Exception) {
                recoveryFromBackupFolder(metadataBackupFolder, path)
                throw t
            }
            try {
                // If copying the new files fails partway, every copied file is deleted so that
                // recovery restores the whole original set.
                targetMetadataFolder.listFiles()?.forEach { newFile ->
                    val originFile = Paths.toFile(path, newFile.name)
                    FileUtils.copyFile(newFile, originFile)
                }
            } catch (t: java.lang.Exception) {
                targetMetadataFolder.listFiles()?.forEach { newFile ->
                    val originFile = Paths.toFile(path, newFile.name)
                    if (originFile.exists()) {
                        FileUtils.delete(originFile)
                    }
                }
                recoveryFromBackupFolder(metadataBackupFolder, path)
                throw t
            }
        } catch (t: java.lang.Exception) {
            // Errors rethrown by the inner handlers are wrapped here as well.
            throw RuntimeException("optimize error", t)
        } finally {
            FileUtils.deleteDirectory(targetMetadataFolder)
            FileUtils.deleteDirectory(metadataBackupFolder)
            FileUtils.delete(metadataJsonFile)
        }
    }

    /**
     * Allocates a one-id range from the writer and takes its only id.
     */
    private fun nextObjectId(writer: MetadataWriter): Int = writer.createObjectIntRange(1).first

    /**
     * Negative ids, and all ids when not optimizing, are returned unchanged. Each other source id
     * gets a new id on first sight and the same id on every later lookup.
     */
    private fun getObjectId(isOptimize: Boolean, objectIdRelationMap: MutableMap<Int, Int>, writer: MetadataWriter, sourceObjectId: Int): Int {
        return if (isOptimize && sourceObjectId >= 0) {
            objectIdRelationMap[sourceObjectId] ?: run {
                val i = nextObjectId(writer)
                objectIdRelationMap[sourceObjectId] = i
                i
            }
        } else {
            sourceObjectId
        }
    }

    // Layout: dimension header, row count, then per row a column count followed by that many object ids
    private fun dealDiscretePointByteArray(isOptimize: Boolean, objectIdRelationMap: MutableMap<Int, Int>, writer: MetadataWriter, dimensionCount: Int, byteArray: ByteArray): ByteArray {
        IntArrayByteBuffer(byteArray).run {
            // An empty buffer is returned untouched.
            if (isEmpty.not()) {
                // Skips the per-dimension header. With dimensionCount 2 and ints
                // [d0,d1,2,1,x,2,y,z], the row count 2 is at index 2, x is remapped at 4, and y
                // and z at 6 and 7.
                var index = dimensionCount
                repeat(get(index++)) {
                    val maxColumnCount = get(index++)
                    repeat(maxColumnCount) { i ->
                        val xObjectId = get(index + i)
                        set(index + i, getObjectId(isOptimize, objectIdRelationMap, writer, xObjectId))
                    }
                    index += maxColumnCount
                }
            }
        }
        // The ids are replaced inside the given array, so the caller receives the same instance.
        return byteArray
    }

    // Layout: per dimension a member count followed by that many object ids
    private fun dealSliceScopeV2ByteArray(isOptimize: Boolean, objectIdRelationMap: MutableMap<Int, Int>, writer: MetadataWriter, dimensionCount: Int, byteArray: ByteArray): ByteArray {
        IntArrayByteBuffer(byteArray).run {
            if (isEmpty.not()) {
                // With dimensionCount 2 and ints [1,a,2,b,c], a is remapped at index 1, then the
                // count 2 at index 2 covers b and c at indexes 3 and 4.
                var index = 0
                repeat(dimensionCount) {
                    repeat(get(index++)) {
                        val xObjectId = get(index)
                        set(index, getObjectId(isOptimize, objectIdRelationMap, writer, xObjectId))
                        index += 1
                    }
                }
            }
        }
        return byteArray
    }

    /**
     * Copies back only the files that are missing, so originals that were never deleted are left
     * as they are.
     */
    private fun recoveryFromBackupFolder(metadataBackupFolder: File, path: String) {
        metadataBackupFolder.listFiles()?.forEach { file ->
            val originFile = Paths.toFile(path, file.name)
            if (!originFile.exists()) {
                FileUtils.copyFile(file, originFile)
            }
        }
    }

}
