/*
 * Stateless file-system helpers held in a singleton: creating, probing, renaming, deleting and
 * moving files and directories, counting numbered file sequences, writing text, and finding the
 * server folder from the running jar. moveDir walks a directory tree and hands each plain file to
 * moveFile, which tries a rename first and otherwise copies the file and then deletes the source.
 * deleteDir also recurses, removing the children before the directory itself. Paths are built
 * through Paths.toFile, Paths.get and fileSafeConstructor. No state is kept between calls, so the
 * methods can be called in any order.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.toFile

import org.apache.commons.io.FileExistsException
import org.apache.commons.io.FileUtils

/**
 * A tools class for files
 */
object FileTools {
    /**
     * 创建文件或目录
     * @param filePath 文件或目录路径
     * @param isfile true 创建文件，false 创建目录
     */
    fun createFile(filePath: String, isfile: Boolean): Boolean {
        // createNewFile returns false when the file already exists and throws IOException if the
        // parent directory is missing; mkdirs creates every missing parent but returns false when
        // the directory already exists.
        val f = fileSafeConstructor(filePath)
        return if (isfile) f.createNewFile() else f.mkdirs()
    }

    /**
     * 判断文件或目录是否存在
     * @param filePath 文件或目录路径
     * @return 存在 true, 否则 false
     */
    fun isExist(filePath: String): Boolean {
        val f = fileSafeConstructor(filePath)
        return f.exists()
    }

    /**
     * 文件或目录不存在时创建
     */
    fun autoMakeDir(path: String) {
        // Creation is skipped when anything, file or directory, already exists at the path.
        val f = fileSafeConstructor(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     *修改文件名，修改时必须要保证文件存在（重命名：仅改变文件最后一个"/"分隔符后的文件名）
     * @param file 一个文件对象（目录和文件都可以）
     * @param newName 新文件名
     * @return true重命名成功，否则false
     */
    fun rename(file: File, newName: String): Boolean {
        val preName = file.getName()
        // preName is the whole current name, so the replace yields newName and the target stays in
        // the same parent directory; renameTo's result is returned as is.
        val targetFile: File = Paths.toFile(file.getParentFile().toString(), file.getName().replace(preName, newName))
        return file.renameTo(targetFile)
    }

    /**
     * return the path of the dir, created if it doesn't exist
     */
    fun getOrCreateDir(rootPath: String, key: String): String {
        // dir is the path Paths.get builds from rootPath and key; autoMakeDir creates it with any
        // missing parents before it is returned.
        val dir = Paths.get(rootPath, key).toString()
        autoMakeDir(dir)
        return dir
    }

    /**
     * 递归删除目录下的所有子文件和目录，然后删除目录本身
     * @param dir 目录对象
     * @return true成功，false失败
     */
    fun deleteDir(dir: File): Boolean {
        // A failed child does not stop the loop, so every child is still tried; result then stays
        // false and the directory itself is not deleted.
        var result = true
        if (dir.isDirectory) {
            val children = dir.list()
            // list() returns null when the directory cannot be read, and that case, like an empty
            // list, goes straight to deleting dir.
            if (!children.isNullOrEmpty()) {
                for (element in children) {
                    val success = deleteDir(Paths.toFile(dir, element))
                    if (!success) result = false
                }
            }
        }
        // Plain files and emptied directories reach here, and the method returns whatever delete
        // returns.
        return if (result) return dir.delete() else false
    }

    /**
     * 获取[path]目录下，以[pre]开头[suffix]结尾的递增序列已有多少个了
     * 没找到返回0 依此类推
     * @param path
     * @param pre begin of file
     * @param suffix end of file
     * @return Int the count of file sequence
     */
    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        // Both parts must be non-empty, or IllegalArgumentException is thrown.
        require(pre.isNotEmpty() && suffix.isNotEmpty())
        var count = 0
        // The first member has no number and later ones count from 1. Example: with a.txt, a1.txt
        // and a2.txt present but no a3.txt, pre "a" and suffix "txt" probe a.txt, a1.txt, a2.txt
        // and a3.txt and return 3. Counting stops at the first gap, and a directory with a
        // matching name also ends it.
        var file = Paths.toFile(path, "$pre.$suffix")
        while (file.exists() && file.isFile) {
            count++
            file = Paths.toFile(path, "$pre$count.$suffix")
        }
        return count
    }

    /**
     * 使用输出流FileWrite将内容写入到文件中
     * @param contents   输入参数contents：Json字符串
     * @param url    输入参数url：文件路径
     * @throws Exception
     */
    fun writeToFile(contents: String, url: String): Boolean {
        try {
            // FileWriter truncates an existing file, creates a missing one and uses the platform
            // default charset; use closes the writer even when write throws.
            FileWriter(url).use { writer -> //输入数据到宿主文件中
                writer.write(contents)
                writer.flush()
            }
        } catch (e: IOException) {
            // Any IOException, such as a missing parent directory, is rethrown as the runtime
            // exception that Res.getRuntimeException builds from the exception and its message, so
            // a normal return is always true.
            throw Res.getRuntimeException(Res.fileToolsException_1, e, e.message)
        }
        return true
    }

    /**
     * 移动文件夹下的所有文件
     * 1. sourceDir 必须存在且为文件夹
     * 2. 如果targetDir 存在，则targetDir必须为文件夹
     *
     * @param sourceDir
     * @param targetDir
     * @param doNotMoveFileSet
     * @param isThrowException
     * @param skipExistingFile true时，仅在目标目录中不存在同名文件时移动
     */
    fun moveDir(
        sourceDir: File,
        targetDir: File,
        doNotMoveFileSet: Set<String>,
        isThrowException: Boolean = true,
        skipExistingFile: Boolean = false
    ) {

        // Preconditions: sourceDir must be an existing directory and targetDir must be absent or a
        // directory, otherwise IllegalArgumentException.
        require(sourceDir.exists() && sourceDir.isDirectory)
        //构造dest目录
        require(!(targetDir.exists() && !targetDir.isDirectory))

        if (!targetDir.exists()) {
            // mkdir creates only the last path level, so targetDir's parent must already exist.
            targetDir.mkdir()
        }

        val files = sourceDir.listFiles()

        if (files != null) {
            for (file in files) {

                val targetFile: File = Paths.toFile(targetDir.absolutePath, file.name)

                if (file.isFile) {
                    // doNotMoveFileSet is matched against bare names, not paths, so an excluded
                    // name is skipped at every depth of the tree.
                    if (!doNotMoveFileSet.contains(file.name)) {
                        try {
                            // With skipExistingFile a name clash leaves the source file in place;
                            // otherwise moveFile throws FileExistsException, which the catch below
                            // rethrows or ignores.
                            if (!(skipExistingFile && targetFile.exists())) {
                                moveFile(file, targetFile)
                            }
                        } catch (e: Exception) {
                            // When isThrowException is false the failure is ignored and the file
                            // stays in sourceDir.
                            if (isThrowException) {
                                throw Res.getRuntimeException(
                                    Res.fileToolsException_2,
                                    file.name
                                )
                            }
                        }
                    }
                } else {
                    if (!doNotMoveFileSet.contains(file.name)) {
                        // Subdirectories recurse with skipExistingFile forced to false, so a
                        // clashing file below the top level makes moveFile throw.
                        moveDir(file, targetFile, doNotMoveFileSet, isThrowException, false)
                    }
                }
            }
        }

        // The directory is listed again after the moves and is deleted only once it is empty, so
        // skipped or failed entries keep it in place.
        val files2 = sourceDir.listFiles()
        if (files2 != null && files2.isEmpty()) {
            if (!sourceDir.delete() && isThrowException) {
                throw Res.getRuntimeException(Res.fileToolsException_3, sourceDir.name)
            }
        }
    }

    /**
     * if the parent dir of target file doesn't exist, this is will throw exception
     */
    fun copyFileByChannel(sourceFile: File, targetFile: File) {

        // A missing source is reported before any target file is created.
        if (!sourceFile.exists()) {
            throw FileNotFoundException("$sourceFile not found")
        }

        if (!targetFile.exists()) {
            // createNewFile throws IOException when the target's parent directory is missing.
            targetFile.createNewFile()
        }

        // TRUNCATE_EXISTING cuts a longer existing target, and transferFrom writes source.size()
        // bytes from target position 0; use closes both channels.
        FileChannel.open(sourceFile.toPath(), StandardOpenOption.READ).use { source ->
            FileChannel.open(targetFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                .use { target -> target.transferFrom(source, 0, source.size()) }
        }
    }

    /**
     * 移动文件，重命名失败时先复制再删除源文件
     */
    fun moveFile(srcFile: File, destFile: File) {
        // The checks run in order: missing source, source not a plain file, destination already
        // present; each throws before anything is moved.
        if (!srcFile.exists()) {
            throw FileNotFoundException("Source $srcFile does not exist")
        } else if (!srcFile.isFile) {
            throw IllegalArgumentException("Parameter srcFile is not a file: $srcFile")
        } else if (destFile.exists()) {
            throw FileExistsException("File element in parameter destFile already exists: $destFile")
        } else {
            // A rename is tried first; when it fails, for example across file systems, the code
            // falls back to copy and delete.
            val rename = srcFile.renameTo(destFile)
            if (!rename) {
                // Equal canonical paths mean one and the same file, so copying and then deleting
                // the source would lose it.
                if (srcFile.canonicalPath == destFile.canonicalPath) {
                    throw IllegalArgumentException(
                        "File canonical paths are equal: ${srcFile.canonicalPath} (file1=$srcFile, file2=$destFile)"
                    )
                }
                // mkdirs returns false both on failure and when the parent already exists, so the
                // isDirectory check tells the two cases apart.
                if (!destFile.parentFile.mkdirs() && !destFile.parentFile.isDirectory) {
                    throw IOException("Cannot create directory '${destFile.parentFile}'.")
                }

                //copy
                Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES)

                //delete
                if (!srcFile.delete()) {
                    // When the source cannot be removed the copy is deleted, so the file does not
                    // end up in both places, and the failure is raised.
                    FileUtils.deleteQuietly(destFile)
                    throw RuntimeException("can not delete file: ${srcFile.absolutePath}")
                }
            }
        }
    }

    /**
     * 判断当前系统是否是windows系统
     *
     * @return `true` if the currently executing JVM is running on
     * Windows or `false` otherwise.
     */
    fun isWin(): Boolean {
        val property = System.getProperty("os.name")
        // The match ignores case, so a name such as "Windows 10" passes.
        return property.contains("win", true)
    }

    /**
     * 获得根目录路径
     */
    fun getServerRootFolderPath(): String? {

        // The code source location is the jar or class directory this class was loaded from; "+"
        // is escaped to %2B first so that URLDecoder keeps a literal plus instead of turning it
        // into a space.
        val jarPath = URLDecoder.decode(this::class.java.protectionDomain.codeSource.location.path.replace("+", "%2B"), "UTF-8")

        // Null means the class was not loaded from a jar, for example when it runs from a class
        // directory.
        return if (!jarPath.endsWith(".jar")) null else {

            val fileJar = jarPath.toFile()

            // require throws IllegalArgumentException if the decoded jar path or the derived
            // folder does not exist.
            require(fileJar.exists())

            // The folder is three levels above the jar: for root/a/b/x.jar the result is root.
            val olapServerFolder = fileJar.parentFile.parentFile.parentFile

            require(olapServerFolder.exists())

            olapServerFolder.absolutePath
        }
    }

}
