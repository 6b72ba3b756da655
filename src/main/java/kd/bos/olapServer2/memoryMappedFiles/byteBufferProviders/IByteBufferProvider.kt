/*
 * Abstracts storage by name: it opens a named byte-buffer resource, read-only or writable, and
 * creates, lists, tests, deletes, renames and copies files and folders; closing releases the
 * provider.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/** 磁盘操作 */
interface IByteBufferProvider:Closeable
{
   fun create(name: String, isReadonly:Boolean):IByteBufferResource

   fun createFolder(relativePath: String)

   fun listFiles(relativePath: String):Array<String>

   fun listFolder(relativePath: String):Array<String>

   fun exist(name: String):Boolean

   fun delete(name: String)

   fun rename(oldName:String, newName:String):Boolean

   fun copy(oldName: String, newName:String, overwrite:Boolean)
}
