/*
 * Resolves a temp folder for the current context and creates temp directories and files inside it.
 * The companion's tempFolder asks OlapContext for a registered ITempFolder and, when none is
 * given, falls back to the JVM's java.io.tmpdir property. The getter runs again on each access, so
 * the creators that default to it always use the folder current at call time.
 */
package kd.bos.olapServer2.common

import java.io.File
import java.nio.file.Files

@Suppress("UNUSED")
interface ITempFolder {
    val tempFolder: File

    companion object {

        val tempFolder: File
            get() {
                val folder = OlapContext.tryGetContext(ITempFolder::class.java)
                return (folder?.tempFolder)
                        ?: fileSafeConstructor(System.getProperty("java.io.tmpdir"))
            }


        fun createTempDirectory(prefix: String = ""): File {
            return tempFolder.toPath()
                .let { p ->
                    Files.createTempDirectory(p, prefix)
                }
                .toAbsolutePath()
                .let {
                    Paths.toFile(it.toString())
                }
        }

        fun createTempFile(
            prefix: String = "",
            suffix: String = ""
        ): File {
            return createTempFile(prefix, suffix, tempFolder)
        }

        fun createTempFile(
            prefix: String = "",
            suffix: String = "",
            directory: File? = null
        ): File {
            // A null directory goes to the two-argument overload, which passes tempFolder back in,
            // so the file lands in the resolved temp folder.
            if (directory == null) {
                return createTempFile(prefix, suffix)
            } else {
                // Files.createTempFile takes any prefix (File.createTempFile wants three characters,
                // which the default "" and short cube names lack).
                return Files.createTempFile(directory.toPath(), prefix, suffix).toFile()
            }
        }

    }
}
