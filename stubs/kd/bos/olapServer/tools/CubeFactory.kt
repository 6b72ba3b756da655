/*
 * Stand-in for the old-format engine.
 *
 * The real engine of the old storage format is another program and is not rebuilt here.
 * CubeFactoryCreator loads this class by name; it reads and restores cubes kept in the plain
 * layout below, so that the upgrade of an old cube (MetadataXFileDatabase) and the recovery of a
 * backup of file version 1 to 4 (CubeRecovery) both run.
 *
 * Layout of an old-format cube folder:
 *   cube.json            any JSON without "metadataVersion"; this marks the folder as old, so the
 *                        server upgrades it when the cube is opened (recovery writes "{}" when
 *                        the backup holds none). Without metadata.json, cube.json is the old
 *                        engine's cube definition ({"name", "dimensions", "measures",
 *                        "partition"}, as performanceStatistics/BenchmarkDataProvider writes it);
 *                        its dimensions, measures and partition are read by their builders' JSON
 *                        form, and the upgrade repairs positions, ids and fixed numbers.
 *   metadata.json        the metadata entries, as MetadataJsonWriter writes them: a JSON array
 *                        with one object per metadata object, {"__id__": objectId,
 *                        "fieldId:fieldName": value, ...}
 *   partitions.txt       UTF-8, one partition key per line, in partition order; the only line of
 *                        a cube without partitions is empty. A missing file means one partition
 *                        with the empty key.
 *   keys_N.dat           the dimension keys of partition N (0-based line of partitions.txt), as
 *                        written by DataOutputStream: int dimensionCount, then for every row
 *                        dimensionCount ints (member positions), up to the end of the file
 *   measures_N.txt       UTF-8, the names of the measures stored for partition N, one per line
 *   measure_N_M.dat      the values of measure M (0-based line of measures_N.txt) of partition
 *                        N, one per row in the row order of keys_N.dat, each a tag byte and its
 *                        value as written by DataOutputStream:
 *                          0 undefined, 1 null, 2 int, 3 long, 4 decimal (UTF text),
 *                          5 string (UTF), 6 boolean, 7 double
 *
 * Layout of a backup of file version 1 to 4, after its header (and, for versions 3 and 4, the
 * transaction id, both read by CubeRecovery), as written by DataOutputStream:
 *   int fileCount, then for each file: UTF file name (a plain name, no folder), long byteCount,
 *   the bytes. The files are the files of an old-format cube folder; they are restored into
 *   rootPath/cubeName, and the cube is upgraded to the current format when it is next opened.
 */
package kd.bos.olapServer.tools

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files

import kd.bos.olapServer.dataAdapter.ICubeFactory
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.IDimensionKeysReader
import kd.bos.olapServer.dataAdapter.IMeasureDataReader
import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.MetadataJsonReader
import kd.bos.olapServer2.metadata.xObjectStorages.MetadataJsonTools
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.tools.JsonHelper
import org.decimal4j.immutable.Decimal6f

class CubeFactory : ICubeFactory {

    override fun openCubeReadAdapter(path: String): ICubeReadAdapter {
        val folder = File(path)
        if (!File(folder, METADATA_FILE).isFile && File(folder, CUBE_JSON_FILE).isFile) {
            return CubeReadAdapter(folder, metadataOfCubeDefinition(File(folder, CUBE_JSON_FILE)))
        }
        require(File(folder, METADATA_FILE).isFile) { "not an old-format cube: $path" }
        return CubeReadAdapter(folder, File(folder, METADATA_FILE))
    }

    /**
     * Writes the metadata entries of a cube definition into a metadata.json of a temporary folder.
     */
    private fun metadataOfCubeDefinition(cubeJson: File): File {
        val definition = JsonHelper.mapper.readTree(cubeJson)
        val tempFolder = Files.createTempDirectory(ITempFolder.tempFolder.toPath(), "old_cube_").toFile()
        val storageFolder = File(tempFolder, "storage").apply { mkdirs() }
        XFileStorage(storageFolder.path, false).use { storage ->
            val session = XObjectSession.loadAll(storage)
            val cube = CubeBuilder(session.getOrCreateObject("__root__"), storage.changeVersion)
            cube.name = definition["name"].asText()
            definition["dimensions"]?.forEach { cube.dimensions.add(JsonHelper.mapper.treeToValue(it, DimensionBuilder::class.java)) }
            definition["measures"]?.forEach { cube.measures.add(JsonHelper.mapper.treeToValue(it, MeasureBuilder::class.java)) }
            definition["partition"]?.let { cube.partition = JsonHelper.mapper.treeToValue(it, PartitionBuilder::class.java) }
            session.save()
        }
        val metadataFile = File(tempFolder, METADATA_FILE)
        MetadataJsonTools.exportToJsonFile(storageFolder.path, metadataFile.path)
        return metadataFile
    }

    override fun recovery(fileVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream) {
        require(fileVersion in 1..4) { "file version $fileVersion is not an old format" }
        val folder = File(rootPath, cubeName)
        folder.mkdirs()
        val fileCount = inputStream.readInt()
        val buffer = ByteArray(64 * 1024)
        repeat(fileCount) {
            val name = inputStream.readUTF()
            require(name.isNotEmpty() && !name.contains('/') && !name.contains('\\') && name != "." && name != "..") { "bad file name in backup: $name" }
            var remaining = inputStream.readLong()
            require(remaining >= 0) { "bad length of $name in backup" }
            FileOutputStream(File(folder, name)).use { output ->
                while (remaining > 0) {
                    val read = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (read < 0) throw EOFException("backup ends inside $name")
                    output.write(buffer, 0, read)
                    remaining -= read
                }
            }
        }
        require(File(folder, METADATA_FILE).isFile) { "the backup of $cubeName holds no $METADATA_FILE" }
        // Without cube.json the folder would be taken for a new, empty cube instead of an old one.
        val cubeJson = File(folder, CUBE_JSON_FILE)
        if (!cubeJson.exists()) {
            cubeJson.writeText("{}", Charsets.UTF_8)
        }
    }

    private class CubeReadAdapter(private val folder: File, private val metadataFile: File) : ICubeReadAdapter {
        override val metadataReader: IMetadataReader
            get() = MetadataJsonReader.create(metadataFile.absolutePath)

        override val partitionReadAdapters: Iterable<IPartitionReadAdapter>
            get() {
                val file = File(folder, PARTITIONS_FILE)
                val keys = if (file.isFile) file.readLines(Charsets.UTF_8) else listOf("")
                return keys.mapIndexed { index, key -> PartitionReadAdapter(folder, index, key) }
                        .filter { File(folder, "keys_${it.index}.dat").isFile }
            }

        override fun close() {
            if (metadataFile.parentFile != folder) {
                metadataFile.parentFile.deleteRecursively()
            }
        }
    }

    private class PartitionReadAdapter(private val folder: File, val index: Int, override val partitionKey: String) : IPartitionReadAdapter {
        override fun createDimensionKeysReader(): IDimensionKeysReader {
            return DimensionKeysReader(openData(File(folder, "keys_$index.dat")))
        }

        override fun createMeasureDataReaders(): Iterable<IMeasureDataReader> {
            val file = File(folder, "measures_$index.txt")
            if (!file.isFile) return emptyList()
            return file.readLines(Charsets.UTF_8).filter { it.isNotEmpty() }.mapIndexed { m, name ->
                MeasureDataReader(name, File(folder, "measure_${index}_$m.dat"))
            }
        }
    }

    private class DimensionKeysReader(private val input: DataInputStream) : IDimensionKeysReader {
        private val _keys = IntArray(input.readInt())

        override val type: String
            get() = "CubeFactory.DimensionKeys.v1"

        override val current: IntArray
            get() = _keys

        override fun next(): Boolean {
            for (i in _keys.indices) {
                try {
                    _keys[i] = input.readInt()
                } catch (e: EOFException) {
                    if (i == 0) return false
                    throw e
                }
            }
            return true
        }

        override fun close() {
            input.close()
        }
    }

    private class MeasureDataReader(override val name: String, file: File) : IMeasureDataReader {
        private val _input = openData(file)
        private var _current: Any? = null

        override val current: Any?
            get() = _current

        override fun next(): Boolean {
            val tag = _input.read()
            if (tag < 0) return false
            _current = when (tag) {
                0 -> undefined
                1 -> null
                2 -> _input.readInt()
                3 -> _input.readLong()
                4 -> Decimal6f.valueOf(_input.readUTF())
                5 -> _input.readUTF()
                6 -> _input.readBoolean()
                7 -> _input.readDouble()
                else -> throw IllegalStateException("unknown value tag $tag in measure $name")
            }
            return true
        }

        override fun close() {
            _input.close()
        }
    }

    companion object {
        const val CUBE_JSON_FILE = "cube.json"
        const val METADATA_FILE = "metadata.json"
        const val PARTITIONS_FILE = "partitions.txt"

        private fun openData(file: File) = DataInputStream(BufferedInputStream(FileInputStream(file)))
    }
}
