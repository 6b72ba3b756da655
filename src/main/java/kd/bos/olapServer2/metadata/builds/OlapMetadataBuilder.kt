/*
 * Loads the cube index from index.json under a root directory and always hands back a V4 builder.
 * Jackson picks the subclass from the file's "type" property, and untyped files fall back to the
 * old format. Older formats are converted and saved as V4 before being returned, and a missing
 * file yields an empty V4 builder. The builder holds the cube entry list and a maxId that never
 * shrinks, looks up, removes or replaces entries by case-insensitive name, and turns them into an
 * OlapMetadata snapshot with build. The injected "path" is the root directory, used for both
 * upgrade and save.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = OlapMetadataBuilderOld::class
)
@JsonSubTypes(
        value = [
            JsonSubTypes.Type(OlapMetadataBuilderOld::class, name = "olap_metadata_old"),
            JsonSubTypes.Type(OlapMetadataBuilderV2::class, name = "olap_metadata.v2"),
            JsonSubTypes.Type(OlapMetadataBuilderV3::class, name = "olap_metadata.v3"),
            JsonSubTypes.Type(OlapMetadataBuilderV4::class, name = "olap_metadata.v4")
        ]
)
abstract class OlapMetadataBuilder(@JacksonInject("path") private val path: String) {
    companion object {
        fun readFrom(rootPath: String): OlapMetadataBuilder {
            val directoryFileNames = Paths.get(rootPath, "index.json").toString()
            if (FileTools.isExist(directoryFileNames)) {
                val builder = directoryFileNames.fileSafeConstructor().let { json ->
                    JsonHelper.mapper.reader(OlapMetadataBuilder::class.java)
                            .with(InjectableValues.Std().addValue("path", rootPath))
                            .readValue<OlapMetadataBuilder>(json)
                }
                // Upgrading rewrites index.json in V4 form, so the next readFrom on the same root
                // reads a V4 builder and skips this conversion.
                return when (builder) {
                    is OlapMetadataBuilderOld, is OlapMetadataBuilderV2, is OlapMetadataBuilderV3 -> builder.upgrade()
                    else -> builder
                }
            }
            // Nothing is written here, so the directory and file appear only when save is called.
            return OlapMetadataBuilderV4(rootPath)
        }
    }

    // maxId only ever grows; smaller values are ignored
    @JsonProperty("maxId")
    var maxId: Int = 0
        set(value) {
            val oldMaxId = field
            if (value > oldMaxId) {
                field = value
            }
        }

    abstract val cubes: MutableList<CubeEntry>

    fun tryGetCubeEntry(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else cubes[index]
    }

    fun remove(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else cubes.removeAt(index)
    }

    /**
     * Names match ignoring case and the first match wins; -1 means no cube has that name.
     */
    private fun indexOf(name: String): Int {
        return this.cubes.indexOfFirst {
            name.equals(it.name, true)
        }
    }

    /**
     * The name must exist, because index -1 would make the list access throw. The entry keeps its
     * id and name, and its whole property map is replaced, not merged.
     */
    fun updateProperties(name: String, propertyMap: HashMap<String, String>) {
        val index = indexOf(name)
        val cubeEntry = this.cubes[index]
        val newCubeEntry = CubeEntry(cubeEntry.id, cubeEntry.name, propertyMap)
        this.cubes[index] = newCubeEntry
    }

    fun build(): OlapMetadata = OlapMetadata(cubes.toTypedArray(), maxId)

    /**
     * Properties for each cube come from the metadata database in the subdirectory named after the
     * cube. If that directory is missing or reading fails, the cube is still listed, with an empty
     * property map.
     */
    open fun upgrade(): OlapMetadataBuilder {
        val builder = OlapMetadataBuilderV4(path)
        for (cubeEntry in cubes) {
            val propertyMap = HashMap<String, String>()
            val cubeDir = Paths.toFile(path, cubeEntry.name)
            if (cubeDir.exists()) {
                try {
                    IMetadataDatabase.readFrom(cubeDir.absolutePath).use { database ->
                        database.createWriterContext().use { writerContext ->
                            writerContext.cubeBuilder.properties.forEach {
                                propertyMap[it.name] = it.value
                            }
                        }
                    }
                } catch (ex: Exception) {
                    println(cubeEntry.name + " upgrade failed：")
                    ex.printStackTrace()
                }
            }
            builder.cubes.add(CubeEntry(cubeEntry.id, cubeEntry.name, propertyMap))
        }
        // For cubes with ids 1, 2 and 4, maxId becomes 4. With no cubes it is 0.
        builder.maxId = cubes.maxByOrNull { it.id }?.id ?: 0
        // Saving here means V4's check that maxId is not below the cube count must hold.
        builder.save()
        return builder
    }

    abstract fun save()
}
