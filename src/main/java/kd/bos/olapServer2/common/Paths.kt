/*
 * Builds Path and File objects and file streams from strings after rejecting any string part that
 * contains "..". Paths come from a reflectively held java.nio.file.Paths.get(String, String[]) and
 * files from File's one- and two-string constructors, all reached through the private
 * defaultFileSystem object. Only the single-string toFile returns a canonical file, and File
 * parents are not checked.
 */
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.nio.file.Path
import java.util.Arrays

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

object Paths {
    private val getMethod: Method = Bits.getMethod(java.nio.file.Paths::class.java, "get", *arrayOf(String::class.java, Array<String>::class.java))
    private val fileConstructor1: Constructor<out Any?> = getConstructor(File::class.java, String::class.java)
    private val fileConstructor2: Constructor<out Any?> = getConstructor(File::class.java, String::class.java, String::class.java)

    /**
     * Each extra element is checked before first, and a failing check throws before any path is
     * built.
     */
    fun get(first: String, vararg more: String): Path {
        for (element in more) {
            validate(element)
        }
        return defaultFileSystem.get(validate(first), *more)
    }

    // rejects any path containing ".."
    internal fun validate(path: String): String {
        if (path.contains("..")) {
            throw Res.getRuntimeException(Res.pathsException_1, path)
        }

        return path
    }

    fun toFile(path: String) = defaultFileSystem.toFile(validate(path)).canonicalFile

    fun toFile(parent: String, child: String) = defaultFileSystem.toFile(validate(parent), validate(child))

    fun toFile(parent: File, child: String) = defaultFileSystem.toFile(parent, validate(child))

    fun joinToFile(first: String, vararg more: String): File {
        // Makes the path absolute and passes it through the single-string toFile, so the result is
        // canonical and its text is checked a second time.
        return toFile(Paths.get(first, *more).toAbsolutePath().toString())
    }

    fun createInputStream(file: File) = defaultFileSystem.createInputStream(file)

    fun createInputStream(path: String) = defaultFileSystem.createInputStream(toFile(path))

    fun createOutputStream(file: File) = defaultFileSystem.createOutputStream(file)

    fun createOutputStream(path: String) = defaultFileSystem.createOutputStream(toFile(path))

    fun createOutputStream(file: File, append: Boolean) = defaultFileSystem.createOutputStream(file, append)

    private fun getConstructor(cls: Class<*>, vararg params: Class<*>): Constructor<out Any?> {
        val m = cls.getConstructor(*params)
        // The constructors are made accessible before being stored, so that newInstance can call
        // them.
        AccessibleObject.setAccessible(arrayOf(m), true)
        return m
    }

    private val defaultFileSystem = object {
        fun get(first: String, vararg more: String): Path {
            // The call is static, so the receiver is null, and more is passed as the single
            // String[] argument.
            return getMethod.invoke(null, first, more) as Path
        }

        fun toFile(path: String) = getFile(path)

        fun toFile(parent: String, child: String) = getFile(parent, child)

        fun toFile(parent: File, child: String) = getFile(parent.absolutePath, child)

        fun createInputStream(file: File) = FileInputStream(file)

        fun createOutputStream(file: File) = FileOutputStream(file)

        fun createOutputStream(file: File, append: Boolean) = FileOutputStream(file, append)
    }

    private fun getFile(vararg params: String): File {
        // One string selects File(String) and otherwise File(String, String) is used; ("/data",
        // "x.bin") gives x.bin under /data. Only one or two strings are ever passed in here.
        return if (params.size == 1) {
            fileConstructor1.newInstance(params[0]) as File
        } else {
            fileConstructor2.newInstance(*Arrays.copyOf(params, params.size)) as File
        }
    }
}
