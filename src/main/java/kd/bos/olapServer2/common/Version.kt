/*
 * Represents a major.minor version that may keep its source string, whose third dot-separated
 * number breaks ties when ordering. createVersion parses text, compareTo orders by major, then
 * minor, then that third number, and equals follows compareTo. The companion resolves the running
 * version once at class load, from the jar manifest or else from a version.gradle file near the
 * working directory, giving null on any failure.
 */
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.tools.Res
import java.util.regex.Pattern

/**
 * The private constructor keeps the parsed text so toString and the tie-break can use it; the
 * public one leaves it null.
 */
class Version private constructor(val majorVersion: Int, val minorVersion: Int, private val _stringValue: String? = null) : Comparable<Version>{

    constructor(majorVersion: Int, minorVersion: Int) : this(majorVersion,minorVersion,null){}

    val stringValue: String
        get() = _stringValue ?: "$majorVersion.$minorVersion"

    override fun compareTo(other: Version) =
        when {
            this.majorVersion > other.majorVersion -> 1
            this.majorVersion < other.majorVersion -> -1
            this.minorVersion > other.minorVersion -> 1
            this.minorVersion < other.minorVersion -> -1
            else -> (getExtVersionInfo().compareTo(other.getExtVersionInfo()))
        }

    /**
     * Third dot-separated part of the kept text: "1.2.7" gives 7, while "1.2", "1.2.x" or no kept
     * text give 0.
     */
    private fun getExtVersionInfo(): Int {
        return _stringValue?.let {
            it.split(".").let {
                if(it.size >= 3)it[2].toIntOrNull()?:0
                else 0
            }
        } ?: 0
    }

    /**
     * Uses only major and minor; versions that are equal share both, so the hash agrees with
     * equals.
     */
    override fun hashCode(): Int = majorVersion xor minorVersion

    override fun equals(other: Any?): Boolean = when {
        other is Version -> this.compareTo(other) == 0
        else -> false
    }

    override fun toString(): String = stringValue

    /**
     * Excluded from JSON; true only for 0.0, whatever the third part.
     */
    @get:JsonIgnore
    val isEmpty: Boolean
        get() = this.majorVersion == 0 && this.minorVersion == 0

    companion object {
        /**
         * Computed once when the class initializes and null if both sources fail.
         */
        val currentVersion: Version? = getCurVersion()

        /**
         * Parses digits up to the first dot as major and up to the second dot as minor; the rest
         * is kept but not checked here. For example, "12.3.5" gives 12.3 with text "12.3.5", and
         * "" gives 0.0.
         */
        fun createVersion(value: String): Version {
            var majorVersion = 0
            var minorVersion = 0
            var c: Char
            var i = 0
            val vLen = value.length

            while (i < vLen) {
                c = value[i++]
                if (c in '0'..'9') { // 48-57
                    majorVersion = majorVersion * 10 + (c - '0')
                } else if (c == '.') {
                    break
                } else {
                    throw Res.getNotSupportedException(Res.versionException_1, value)
                }
            }

            while (i < vLen) {
                c = value[i++]
                if (c in '0'..'9') { // 48-57
                    minorVersion = minorVersion * 10 + (c - '0')
                } else if (c == '.') {
                    break
                } else {
                    throw Res.getNotSupportedException(Res.versionException_1, value)
                }
            }

            return Version(majorVersion, minorVersion, value)
        }

        /**
         * 获取当前的版本信息，有两种方式
         *      一是从jar包中的Manifest中读取
         *      二是从本地的version.gradle文件中读取
         */
        private fun getCurVersion(): Version? {
            // Implementation-Version from the jar manifest, or null when running outside a jar.
            val versionFromJar = Version::class.java.`package`.implementationVersion

            return try {
                if(versionFromJar != null) createVersion(versionFromJar)
                else getVersionFromFile()
            } catch (ex : Exception) {
                null
            }
        }

        private fun getVersionFromFile(): Version? {
            val userDir = System.getProperty("user.dir", "")
            val currentFile = fileSafeConstructor(userDir)
            // A working directory named "out" is treated as two levels below the root; any other
            // is one level below.
            val rootPath = if(currentFile.name == "out") {
                (currentFile.getParentFile()).getParentFile().getPath()!!
            }
            else {
                currentFile.getParentFile().getPath()!!
            }

            val versionFile = Paths.toFile(rootPath, "version.gradle")
            if(versionFile.exists() && versionFile.isFile) {
                val pt = Pattern.compile("version *= *\"*\"") // version = "0.0.3"
                Paths.createInputStream(versionFile).bufferedReader().use { readerIn ->
                    var line: String? = readerIn.readLine()
                    while (line != null) {
                        val mt = pt.matcher(line)
                        if(mt.find()) {
                            // For the line version = "0.0.3", the text between the first quote
                            // after the match and the next quote is "0.0.3".
                            val start = line.indexOf("\"", mt.start()) + 1
                            val end = line.indexOf("\"", start)
                            return createVersion(line.substring(start, end))
                        }
                        line = readerIn.readLine()
                    }
                }
            }
            return null
        }

        fun max(a: Version?, b: Version?): Version? {
            return when {
                // A null side yields the other; when the two compare equal, b is returned.
                a == null -> b
                b == null -> a
                else -> (when {
                    a > b -> a
                    else -> b
                })
            }
        }
    }
}
