/*
 * Kotlin helpers that forward to Paths. Every file or stream built from a string goes through
 * Paths.toFile, so ".." is rejected and the file is canonical, while File receivers are used as
 * given.
 */
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun File.safeInputStream() = Paths.createInputStream(this)

fun File.safeOutputStream() = Paths.createOutputStream(this)

fun String.toFile(): File {
    return fileSafeConstructor(this)
}

fun fileSafeConstructor(path: String): File {
    return Paths.toFile(path)
}

fun fileInputStreamSafeConstructor(path: String): FileInputStream {
    return Paths.createInputStream(fileSafeConstructor(path))
}

fun fileOutputStreamSafeConstructor(path: String): FileOutputStream {
    return Paths.createOutputStream(fileSafeConstructor(path))
}

/**
 * Renamed on the JVM because this extension and the top-level fileSafeConstructor(String) would
 * otherwise compile to the same static signature.
 */
@JvmName("fileSafeConstructorOf")
fun String.fileSafeConstructor(): File = fileSafeConstructor(this)
