/*
 * Treats a 64-bit LSN as a byte position in the redo log: the low 13 bits address a byte in an
 * 8192-byte page, the low 24 bits a byte in a 16 MiB file, and the higher bits number the file.
 * Page and file helpers clear or add these bit ranges, and the name helpers map file numbers to
 * hex redo file names and back, so folder scans can rebuild LSN ranges from names and sizes.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.util.Locale
import kd.bos.olapServer2.common.Paths
import kotlin.ranges.LongRange

/**
 * 日志记录序号 64位
 */
object LSNUtil {

    /**
     * 获取日志记录序号对应的数据页的起始日志记录序号
     */
    fun pageLSN(lsn: Long): Long {
        // Clears the low 13 bits, e.g. 0x2345 becomes 0x2000.
        return lsn.and(0x1FFFL.inv())
    }


    /**
     * 获取日志记录序号对应的文件的起始日志记录序号
     */
    fun fileLSN(lsn: Long): Long {
        // Clears the low 24 bits, e.g. 0x1002345 becomes 0x1000000.
        return lsn.and(0xFFFFFFL.inv())
    }

    /**
     * 获取日志记录序号对应的数据页的前一个数据页的起始日志记录序号
     */
    fun prePageLSN(lsn: Long): Long {
        // Returns -1 only for the page starting at 0; otherwise steps back one page, crossing
        // files when needed, e.g. 0x1000010 gives 0xFFE000.
        return if (pageLSN(lsn) in 0L until 8192L) {
            -1L
        } else {
            pageLSN(lsn) - 8192L
        }
    }

    /**
     * 获取日志记录序号对应的数据页的下一个数据页的起始日志记录序号
     */
    fun nextPageLSN(lsn: Long): Long {
        return pageLSN(lsn) + 8192L
    }

    /**
     * 获取当前日志文件对应的下一个日志文件的起始日志记录序号
     */
    fun nextFileLSN(lsn: Long): Long {
        return fileLSN(lsn) + 16777216L
    }

    /**
     * 当前日志文件对应的上一个日志文件的结束日志记录序号
     */
    fun prevFileEndLSN(lsn: Long): Long {
        val curFileLsn = fileLSN(lsn)
        // Last LSN before the current file's start, so -1 for any LSN in the first file.
        return curFileLsn - 1L
    }

    /**
     * 当前日志文件对应的前n个日志文件的起始日志记录序号
     */
    fun prevNFileLSN(lsn: Long, count: Long): Long {
        // Returns -1 when fewer than count files precede; e.g. lsn 0x3000123 with count 2 gives
        // 0x1000000.
        return if (fileLSN(lsn) >= count * 16777216L) {
            fileLSN(lsn) - count * 16777216L
        } else {
            -1
        }
    }

    /**
     * 是否是文件的初始日志记录序号
     */
    internal fun isFileLSN(lsn: Long): Boolean {
        return lsn.and(FILE_LSN_MASK) == 0L
    }

    /**
     * 是否是文件的初始页的初始日志记录序号
     */
    fun isFirstPage(lsn: Long): Boolean {
        // True for any LSN inside the first page of its file, not only page starts.
        return lsn.and(FILE_PAGE_LSN_MASK) == 0L
    }

    private const val FILE_LSN_MASK   = 0x0000_0000_00FF_FFFFL
    private const val FILE_PAGE_LSN_MASK   = 0x0000_0000_00FF_E000L

    /**
     * 获取页的初始日志记录序号在日志文件的位置
     */
    fun getPageStartPosition(lsn: Long): Long {
        // Offset of the page start within its file, e.g. 0x1002345 gives 0x2000.
        return lsn.and(FILE_PAGE_LSN_MASK)
    }

    /**
     * 获取当前lsn在日志文件中的相对位置
     */
    fun getLsnPositionInFile(lsn: Long): Long {
        return lsn.and(FILE_LSN_MASK)
    }

    /**
     * 获取日志记录序号对应的文件名称
     */
    fun getFileName(lsn: Long, requireFileLSN: kotlin.Boolean = true): String {
        // With the default flag the LSN must start a file; otherwise offset bits are dropped by
        // the shift.
        require(!requireFileLSN || isFileLSN(lsn)) { "unexpected lsn: $lsn" }
        // The unsigned shift leaves 40 bits, so at most 10 hex digits and the padding count never
        // goes negative.
        val hexValue = java.lang.Long.toUnsignedString(lsn.ushr(24), 16).uppercase(Locale.ROOT)
        val result = StringBuilder()
        // Starting at -2 puts underscores before the 3rd and 7th digits, giving XX_XXXX_XXXX, e.g.
        // file number 1 becomes 00_0000_0001.redo.
        var length = -2
        repeat(10 - hexValue.length) {
            if (length % 4 == 0) {
                result.append('_')
            }
            result.append('0')
            length++
        }
        for (c in hexValue) {
            if (length % 4 == 0) {
                result.append('_')
            }
            result.append(c)
            length++
        }
        return result.append(".redo").toString()
    }

    /**
     * 获取日志记录序号对应的文件名称(不含扩展名)
     */
    fun getFileNameWithoutExtension(lsn: Long, requireFileLSN: kotlin.Boolean = true): String {
        val fileName = getFileName(lsn, requireFileLSN)
        val index = fileName.lastIndexOf(".")
        require(index != -1)
        return fileName.substring(0, index)
    }

    /**
     * 根据文件名称, 日志记录序号在文件中的位置, 获取日志记录序号
     *
     * @param fileName 文件名
     * @param offset 日志记录序号在文件中的位置
     */
    fun getLsnByFileName(fileName: String, offset: Long): Long {
        var realFileName = fileName

        /**
         * 如果文件名包含-, 则从后缀为.redo的文件名称得到的是其起始LSN
         * 如果范围合并后则文件名为 0411_40AB_E000-0411_40C6_E000.redoz,且没有.redo文件, 不能用-前部分LSN做offset的基础值
         */
        if (fileName.contains("-")) {
            realFileName = fileName.split("-")[0]
        }

        // Inverse of getFileName: e.g. 00_0000_0001 with offset 0x10 gives 0x1000010.
        return (realFileName.replace("_", "").toLong(16).shl(24)) + offset
    }

    /**
     * 根据文件名称, 获取其表示的LSN范围
     */
    fun getLsnRangeByFileName(fileName: String): LongRange {
        return if (fileName.contains("-")) {
            val split = fileName.split("-")
            val firstFileStartLSN = split[0].replace("_", "").toLong(16).shl(24)
            // The end is the start of the file after the last one, so the inclusive range also
            // holds the next file's first LSN.
            val endLSN = (split[1].replace("_", "").toLong(16).shl(24)) + 16777216L
            firstFileStartLSN..endLSN
        } else {
            val start = fileName.replace("_", "").toLong(16).shl(24)
            val end = start + 16777216L
            start..end
        }
    }

    /**
     * 根据文件, 获取其表示的LSN范围
     */
    fun getRealLsnRangeByFile(file: File): LongRange {
        val fileName = file.nameWithoutExtension
        return if (fileName.contains("-")) {
            val split = fileName.split("-")
            val firstFileStartLSN = split[0].replace("_", "").toLong(16).shl(24)
            val endLSN = (split[1].replace("_", "").toLong(16).shl(24)) + 16777216L
            firstFileStartLSN..endLSN
        } else {
            val start = fileName.replace("_", "").toLong(16).shl(24)
            // Unlike getLsnRangeByFileName, a single file ends at its actual length.
            val end = start + file.length()
            start..end
        }
    }

    /**
     * 根据文件夹路径和偏移获取文件夹中所有日志范围
     */
    private inline fun getLsnRangeByFolderPathCore(folderPath: String, getLsnRangeCore: (File) -> LongRange): LongRange {
        /**
         * 当前folder内真实redo文件的LSN起始
         */
        var minLSN = -1L

        /**
         * 当前folder内真实redo文件的LSN结尾
         */
        var maxLSN = -1L


        // A null listing or no .redo/.redoz files leaves the range -1..-1.
        Paths.toFile(folderPath).listFiles()?.filter { file ->
            file.extension == "redo" || file.extension == "redoz"
        }?.sortedBy { file ->
            when(file.extension) {
                "redo" -> getLsnByFileName(file.nameWithoutExtension, 0L)
                "redoz" -> getLsnByFileName(file.nameWithoutExtension.split("-")[0], 0L)
                else -> throw UnsupportedOperationException("error file type")
            }
        }?.let { files ->
            if(files.isNotEmpty()) {
                val firstFile = files.first()
                val lastFile = files.last()

                // Files are sorted by start LSN, so the first gives the lowest start and the last
                // the end.
                minLSN = getLsnRangeCore(firstFile).first
                maxLSN = getLsnRangeCore(lastFile).last
            }
        }

        return minLSN..maxLSN
    }

    /**
     * 根据文件夹路径获取文件夹中所有日志范围
     */
    fun getLsnRangeByFolderPath(folderPath: String): LongRange = getLsnRangeByFolderPathCore(folderPath, {f -> getLsnRangeByFileName(f.nameWithoutExtension)})


    /**
     * 根据真实文件夹路径获取文件夹中所有文件真实表示的LSN范围
     */
    fun getRealLsnRangeByFolderPath(folderPath: String): LongRange = getLsnRangeByFolderPathCore(folderPath, LSNUtil::getRealLsnRangeByFile)

    /**
     * 从备份文件名最后一个_之后的部分解析LSN
     */
    fun getLsnByBackupFileName(fileName: String): Long {
        // Parses the tail after the last underscore as decimal; with no underscore the whole name
        // is parsed.
        return fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length).toLong()
    }
}
