/*
 * Tracks one file's existence, length and header initialization for memory-mapped access.
 * Existence is cached once it is observed true, and length is cached until clearLengthCache is
 * called. A file that already has bytes at construction counts as initialized. For a new file,
 * open writes the header exactly once across threads. For an existing file, it verifies that the
 * length and the buffer capacity cover the header before checking the header fields.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.File

import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection
import kd.bos.olapServer2.tools.Res

class FileInfo(val file: File) {
    @Volatile
    private var initialized: Boolean = false
    @Volatile
    private var _lengthCache : Long = -1
    @Volatile
    private var _fileExists = false

    init {
        if (getLength() > 0) {
            initialized = true
        }
    }

    fun exists() : Boolean{
        if(_fileExists){
            return true
        }
        if(file.exists()){
            _fileExists = true
            return true
        }
        return false
    }

    fun getLength() : Long{
        if(!exists()){
            return 0
        }
        return if(_lengthCache<0){
            val len = file.length()
            _lengthCache=len
            len
        }else{
            _lengthCache
        }
    }

    fun open(headFields: IHeadFieldCollection, buffer: IByteBuffer) {
        var needCheckFile=true
        if (!initialized) {
            synchronized(this) {
                // The flag is checked again under the lock so that only one thread initializes the
                // header; the others fall through to the checks.
                if (!initialized) {
                    _fileExists = true
                    headFields.initFile(buffer)
                    clearLengthCache()
                    initialized = true
                    needCheckFile = false
                }
            }
        }
        if(needCheckFile){
            if (getLength() < headFields.nextOffset || buffer.capacity < headFields.nextOffset) {
                throw Res.getRuntimeException(Res.abstractMetadataException_1, headFields.fileType)
            }
            headFields.checkFile(buffer)
        }
    }

    fun clearLengthCache(){
        _lengthCache=-1
    }
}
