/*
 * Maps named files under a root folder to byte buffer resources. Each name gets one cached pair of
 * FileInfo and MappedFile, keyed by the upper-cased name. Every create call wraps that shared pair
 * in a new ByteBufferResource. Delete, rename and close close the cached mapping before touching
 * the file on disk. The folder-level delete closes everything and then removes the whole directory
 * tree, throwing if that fails.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools

import kotlin.io.FileAlreadyExistsException

class DefaultByteBufferProvider(val path: String): IByteBufferProvider {
    private val _resources =ConcurrentHashMap<String, ResourcePair>()


    override fun createFolder(relativePath: String) {
        // An empty relative path creates the root folder itself.
        val folder = if(relativePath.isEmpty()) path else Paths.get(path,relativePath).toString()
        FileTools.autoMakeDir(folder)
    }

    override fun listFiles(relativePath: String): Array<String> {
        // File.list returns null when the path is not a readable directory, and that becomes an
        // empty array.
        return Paths.toFile(path,relativePath).list() ?: emptyArray()
    }

    override fun listFolder(relativePath: String): Array<String> {
        return Paths.toFile(path,relativePath).listFiles {file -> file.isDirectory}?.map { file-> file.name }?.toTypedArray() ?: emptyArray()
    }

    override fun create(name : String, isReadonly: Boolean) : IByteBufferResource {
        val pair = _resources.getOrPut(getResKey(name)){
            val file = Paths.get(path, name).toString()
            ResourcePair(FileInfo(fileSafeConstructor (file)),MappedFile(file))
        }
        return ByteBufferResource(pair.file,pair.mappedFile,isReadonly)
    }

    override fun exist(name : String) : Boolean{
        // A cached FileInfo answers from its own existence cache, while names never created here
        // fall back to checking the disk.
        return _resources[getResKey(name)]?.file?.exists() ?: Files.exists(Paths.get(path,name))
    }

    override fun delete(name : String){
        _resources.remove(getResKey(name))?.mappedFile?.close()
        Files.deleteIfExists(Paths.get(path, name))
    }

    private fun getResKey(name : String):String{
        // Locale.ROOT keeps the key independent of the default locale. Names that differ only in
        // letter case share one entry; for example, data.bin and DATA.BIN both map to DATA.BIN.
        return name.toUpperCase(Locale.ROOT)
    }

    private class ResourcePair(val file:FileInfo, val mappedFile:MappedFile){}

    fun delete() {
        this.close()
        val result = fileSafeConstructor(path).deleteRecursively()
        if (!result) {
            throw RuntimeException("Failed to delete folder \"$path\" and its subdirectory. ")
        }
    }

    override fun rename(oldName: String, newName: String): Boolean {
        // The mapping is closed before renaming, but the entry is removed only when the rename
        // succeeds.
        _resources[getResKey(oldName)]?.mappedFile?.close()
        val sourceFile = fileSafeConstructor(Paths.get(path,oldName).toString())
        val parent = sourceFile.parentFile.toString()
        val name = sourceFile.name
        val targetFile = fileSafeConstructor(Paths.get(parent, name.replace(name, newName,false)).toString())
        val success = sourceFile.renameTo(targetFile)
        if (success) {
            _resources.remove(getResKey(oldName))
        }
        return success
    }

    override fun copy(oldName: String, newName: String, overwrite: Boolean) {
        val sourceFile = fileSafeConstructor(Paths.get(path,oldName).toString())
        val targetFile = fileSafeConstructor(Paths.get(path,newName).toString())
        if (overwrite) {
            // Deleting the target first lets copyTo, which refuses an existing target, succeed.
            this.delete(newName)
        } else {
            if (targetFile.exists()) {
                throw FileAlreadyExistsException(sourceFile, targetFile, "The destination file already exists.")
            }
        }
        sourceFile.copyTo(targetFile)
    }

    override fun close() {
        for(value in _resources.values){
            value.mappedFile.close()
        }
        _resources.clear()
    }

}
