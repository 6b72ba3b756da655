/*
 * Pairs a file with an optional relative path; the single-argument constructor leaves the path
 * null.
 */
package kd.bos.olapServer2.backup

import java.io.File

class ArchiveFile {

    constructor(file: File) : this(file, null)
    constructor(file: File, relativePath: String?) {
        this.file = file
        this.relativePath = relativePath
    }

    val file: File
    val relativePath: String?
}
