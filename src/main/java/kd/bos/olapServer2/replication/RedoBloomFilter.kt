/*
 * Builds per-redo-file Guava Bloom filters over the row keys and schema-change markers in redo
 * records, and stores them in index files so a reader can skip redo files that cannot touch a
 * given cube row. BloomFilterContainer owns the disk layout: each index file holds up to
 * singleFileBloomFilterNum fixed-size slots, one per consecutive redo file, and slot k starts at
 * byte k * bloomFilterSize. RedoRecordBloomFilterWriter fills filters from an AbstractRedoReader,
 * holds back files whose DDL records continue into later files, and appends filters strictly in
 * redo-file order. RedoRecordBloomFilterReader maps a redo LSN back to its slot and answers "may
 * contain" whenever no usable filter exists. The container's init must run before a writer is
 * built, because the writer copies nextWroteBloomFilterLSN in its constructor and the reader sizes
 * its buffer from bloomFilterSize.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.hash.BloomFilter
import com.google.common.hash.Funnels
import com.google.common.math.LongMath
import com.google.common.primitives.Ints
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.math.RoundingMode
import java.nio.file.Files
import java.nio.file.Path
import kd.bos.olapServer2.backup.sequenceLog.SeqLog7zEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogFileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.RedoBloomFilterPerfInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kotlin.io.path.nameWithoutExtension
import kotlin.math.ln

class RedoBloomFilter {

    /**
     * Filter settings recorded in index.json and compared with the live configuration to detect a
     * change; the constructor defaults take the values configured at the moment of construction.
     */
    data class IndexInfoConfig(
        @JsonProperty("expectInsertions")
        val expectInsertions:Int=BloomFilterContainer.bloomFilterExpectInsertions,
        @JsonProperty("fpp")
        val fpp:Double=BloomFilterContainer.bloomFilterFpp
    )


    /**
     * Reads and writes index.json in the given directory as an IndexInfoConfig through the shared
     * Jackson mapper.
     */
    class Handler(private val directoryPath: String) {
        private val indexInfoFile:File= Paths.get(directoryPath, "index.json").toFile()



        /**
         * True only when index.json exists and is a regular file, so a directory of that name
         * counts as missing.
         */
        fun hasIndexInfoFile():Boolean{
            return indexInfoFile.exists() && indexInfoFile.isFile
        }

        fun readIndexInfoConfig():IndexInfoConfig{
            return JsonHelper.mapper.readValue(indexInfoFile, IndexInfoConfig::class.java)
        }

        fun writeIndexInfoConfig(config:IndexInfoConfig){
            JsonHelper.mapper.writerWithDefaultPrettyPrinter().writeValue(indexInfoFile,config)
        }


    }

    /**
     * Resolves and creates both index directories as soon as it is constructed, and owns the
     * arithmetic that maps a redo LSN to an index file and a slot inside it.
     */
    class BloomFilterContainer(
        private val seqRedoLogger: SeqRedoLogger,
        var singleFileBloomFilterNum: Long = DEFAULT_SINGLE_FILE_BLOOM_FILTER_NUM,
        var indexFileKeepNum: Int = DEFAULT_INDEX_FILE_KEEP_NUM ) {
        /**
         * Both paths become an empty string when the logger has no redo or archive path.
         */
        val bloomRedoIndexPath = getOrCreateIndexPath(seqRedoLogger.redoPath)
        val bloomBackupIndexPath = getOrCreateIndexPath(seqRedoLogger.archivePath)
        /**
         * Byte length of one filter slot; init recomputes it so it matches the configuration at
         * startup.
         */
        var bloomFilterSize:Int=updateBloomFilterSize()
        /**
         * Redo-file LSN whose filter is next to be appended; set by init and copied once by a new
         * writer.
         */
        var nextWroteBloomFilterLSN:Long = -1
            set
        /**
         * Redo-file LSN from which indexing resumes; init always sets it equal to
         * nextWroteBloomFilterLSN.
         */
        var nextIndexRedoLsn:Long = -1
            set

        /**
         * index.json is kept only in the redo index directory, not in the backup one.
         */
        private val indexInfoFileHandler:Handler=Handler(bloomRedoIndexPath)

        private fun deleteAllIndexFiles(){
            deleteIndexFiles(bloomRedoIndexPath);
            deleteIndexFiles(bloomBackupIndexPath);
        }

        /**
         * Deletes only regular files with the index extension; a directory that cannot be listed
         * is skipped.
         */
        private fun deleteIndexFiles(path:String){
            val dir = Paths.toFile(path)
            dir.listFiles()
                ?.filter { file ->
                    file.isFile && file.name.endsWith(
                        BLOOM_FILTER_INDEX_FILE_EXTENSION
                    )
                }
                ?.forEach { it.delete() }
        }

        /**
         * Predicts the byte length of Guava's writeTo output for one filter: a strategy byte, a
         * hash-count byte, an int with the number of longs, then the longs. numBits uses Guava's
         * optimal-bits formula and is rounded up to whole 64-bit words; Ints.checkedCast throws if
         * the word count exceeds an int. Example: 1000 insertions at fpp 0.01 give 9585 bits, 150
         * longs, 1200 bytes, so a slot is 1206 bytes. Slot offsets are products of this value, so
         * it must match what is written.
         */
        fun updateBloomFilterSize():Int{
            val expectInsertions=BloomFilterContainer.bloomFilterExpectInsertions
            val fpp = BloomFilterContainer.bloomFilterFpp
            val numBits = (-expectInsertions * ln(fpp) / (ln(2.0) * ln(2.0))).toLong()
            val bitArraySize = Ints.checkedCast(LongMath.divide(numBits, Long.SIZE_BITS.toLong(), RoundingMode.CEILING)) * 8
            val bloomFilterSize = 1+1+4+bitArraySize
            return bloomFilterSize
        }

        /**
         * Startup step for the container. tryToUpgrade may first wipe every index file, then the
         * resume point is chosen either from the newest index file or from the redo files
         * themselves.
         */
        fun init() {
            bloomFilterSize=updateBloomFilterSize()
            tryToUpgrade()
            // Any non-empty index file means indexing has progressed, so resume at the redo file
            // after the last filled slot.
            val lastFile=Paths.toFile(bloomRedoIndexPath).listFiles()
                ?.any { it.isFile && it.name.endsWith(BLOOM_FILTER_INDEX_FILE_EXTENSION) && it.length()!=0L }
            if(lastFile==true){
                nextIndexRedoLsn=getNextIndexLsn()
                nextWroteBloomFilterLSN= nextIndexRedoLsn
            }else{
                // No index data exists, so start at the first redo file of the last gap-free run.
                // Its index file is empty here and is stretched to that file's slot offset, so the
                // next append lands in the right slot. Example with 1024 slots per file: a redo
                // LSN in slot 3 sets the length to 3 * bloomFilterSize.
                val redoFileLsn = getStartRedoLsn()
                val indexFileLsn = getIndexFileLsnByRedoLsn(redoFileLsn)
                val indexFile = getIndexFile(indexFileLsn)
                val bloomFilterIndex=locateBloomFilterIndexByRedoLsn(redoFileLsn)
                RandomAccessFile(indexFile, "rw")
                    .use { file ->
                        file.setLength(bloomFilterIndex*bloomFilterSize)
                    }
                // -1 means no redo entries were found; indexing then starts at LSN 0.
                nextIndexRedoLsn = if (redoFileLsn != -1L) {
                    redoFileLsn
                } else {
                    0L
                }
                nextWroteBloomFilterLSN = nextIndexRedoLsn
            }
        }

        /**
         * Slot size and hashing depend on expectInsertions and fpp, so a missing index.json or
         * changed settings deletes all index files and records the current settings.
         */
        private fun tryToUpgrade(){
            if(!indexInfoFileHandler.hasIndexInfoFile()){
                rebuildBloomFilterConfig();
            }else if(bloomFilterConfigHasChanged()){
                OlapLogger.info("bloom filter configuration change is detected and rebuild bloom filter")
                rebuildBloomFilterConfig();
            }
        }

        /**
         * Doubles are compared exactly, so any difference in fpp counts as a change.
         */
        fun bloomFilterConfigHasChanged():Boolean{
            val config=indexInfoFileHandler.readIndexInfoConfig()
            return config.expectInsertions!=BloomFilterContainer.bloomFilterExpectInsertions
                    || config.fpp!=BloomFilterContainer.bloomFilterFpp;
        }

        private fun rebuildBloomFilterConfig(){
            deleteAllIndexFiles();
            val config=IndexInfoConfig(BloomFilterContainer.bloomFilterExpectInsertions,BloomFilterContainer.bloomFilterFpp)
            indexInfoFileHandler.writeIndexInfoConfig(config)
        }

        /**
         * Returns the first LSN of the last gap-free run of redo files. Example: files A, next(A)
         * and C, where C is not next(next(A)), give C. Returns -1 if there are no entries.
         */
        private fun getStartRedoLsn() :Long{
            val entries = seqRedoLogger.entries
            val lsnSet=LinkedHashSet<Long>()
            entries.forEach {
                when(it){
                    is SeqLog7zEntry->{
                        // Archive members are keyed by the part of their name before the first
                        // dot, plain files by their name without extension.
                        it.getEntriesCore().forEach{e ->
                            e.name?.let {lsnSet.add(LSNUtil.getLsnByFileName(it.split(".")[0], 0L))  }
                        }
                    }
                    is SeqLogFileEntry->{
                        lsnSet.add(LSNUtil.getLsnByFileName(it.file.nameWithoutExtension, 0L))
                    }
                    else->{
                        throw NotSupportedException("Unsupported types")
                    }
                }
            }
            // The set drops LSNs found in both an archive and a plain file before sorting.
            val lsnList = lsnSet.sorted()

            var startLsn=lsnList.firstOrNull() ?: -1L
            // Each adjacent pair whose second LSN is not the successor of the first marks a gap,
            // and the last such gap sets the start.
            lsnList.zipWithNext()
                .filter {
                    LSNUtil.nextFileLSN(it.first)!=it.second
                }
                .forEach { startLsn=it.second }
            return startLsn
        }


        /**
         * The newest index file is the one whose name parses to the highest LSN.
         */
        private fun getNextIndexLsn():Long{
            val filename = getLatestIndexFileName(bloomRedoIndexPath)
            return getNextIndexLsnByFilename(filename)
        }

        /**
         * Without an index file name, uses the index file that covers the first redo entry, or 0
         * when there are no entries.
         */
        private fun getIndexLsnByFileName(name: String?):Long{
            if(name.isNullOrEmpty()){
                val entries = seqRedoLogger.entries
                if(entries.isEmpty()){
                    return 0L
                }
                val startRedoFile=entries.first();
                return getIndexFileLsnByRedoLsn(startRedoFile.start)
            }

            return LSNUtil.getLsnByFileName(name, 0L)
        }

        private fun getNextIndexLsnByFilename(indexFilename:String?):Long{
            val curIndexLsn=getIndexLsnByFileName(indexFilename)
            val curWrittenFile=getIndexFile(curIndexLsn)
            return getNextIndexRedoFileStartLsn(curWrittenFile)
        }


        /**
         * Each complete slot stands for one redo file, so the next LSN is the file's start LSN
         * plus the slot count times the stride 16777216. Example: 5 slots in a file starting at 0
         * give 83886080.
         */
        private fun getNextIndexRedoFileStartLsn(curFile:File):Long{
            val size = curFile.length()
            val filterCount = size/bloomFilterSize

            val fileStartLsn=LSNUtil.getLsnByFileName(curFile.nameWithoutExtension, 0L);
            return fileStartLsn + filterCount* 16777216L
        }

        /**
         * Creates the index file if it is absent and cuts off a trailing partial slot left by an
         * interrupted append. Example with 1206-byte slots: a 2500-byte file holds 2 complete
         * slots and is truncated to 2412 bytes.
         */
        fun getIndexFile(indexFileLsn:Long):File{
            val file=Paths.get(bloomRedoIndexPath, getIndexFileNameWithExtension(indexFileLsn)).toFile()
            if(!file.exists()){
                if(!file.createNewFile()){
                    throw IOException("failed to create index file/${file.name}")
                }
            }
            val size=file.length()
            if(size%bloomFilterSize!=0L){
                val filterCount = size/bloomFilterSize
                RandomAccessFile(file, "rw").use { it.setLength(filterCount*bloomFilterSize) }
            }
            return file
        }

        private fun getFilterCounter(indexFile:File):Long{
            val size = indexFile.length()
            return size/bloomFilterSize
        }

        /**
         * Picks the index file with the highest start LSN; when there is none it creates an empty
         * file named for LSN 0 and returns that path.
         */
        private fun getLatestIndexFilePath(): Path {
            val files = File(bloomRedoIndexPath).listFiles()
            val file = files?.filter { it.name.endsWith(BLOOM_FILTER_INDEX_FILE_EXTENSION) }
                ?.maxByOrNull { LSNUtil.getLsnByFileName(it.nameWithoutExtension, 0L) }
            return if(file==null){
                val filename = LSNUtil.getFileName(0L)
                val filePath=Paths.get(bloomRedoIndexPath, filename)
                filePath.toFile().createNewFile()
                return filePath
            }else{
                file.toPath()
            }
        }

        /**
         * Removes every file ending in the index extension from both directories; index.json
         * remains.
         */
        fun cleanAllIndexFile() {
            Paths.toFile(bloomRedoIndexPath).listFiles()
                ?.filter { it.name.endsWith(BLOOM_FILTER_INDEX_FILE_EXTENSION) }
                ?.forEach { it.delete() }

            Paths.toFile(bloomBackupIndexPath).listFiles()
                ?.filter { it.name.endsWith(BLOOM_FILTER_INDEX_FILE_EXTENSION) }
                ?.forEach { it.delete() }
        }

        /**
         * Removes index files that no longer cover any redo file, in both the live and backup
         * directories.
         */
        fun deleteRedoIndexFile(redoFileLsn:Long){
            deleteIndexFile(bloomRedoIndexPath,redoFileLsn);
            deleteIndexFile(bloomBackupIndexPath,redoFileLsn);
        }

        /**
         * The boundary is the index file covering the redo file after redoFileLsn; only files that
         * start below it are deleted, so a partly covered index file survives. Example with 1024
         * slots: if that next redo file falls in the file starting at 17179869184, the file
         * starting at 0 is deleted.
         */
        private fun deleteIndexFile(dir:String,redoFileLsn:Long){
            val nextRedoLsn = LSNUtil.nextFileLSN(redoFileLsn)
            val indexFileLsn = getIndexFileLsnByRedoLsn(nextRedoLsn)
            Paths.toFile(dir).listFiles()
                ?.filter { it.name.endsWith(BLOOM_FILTER_INDEX_FILE_EXTENSION) }
                ?.forEach {
                    val fileLsn = LSNUtil.fileLSN(LSNUtil.getLsnByFileName(it.nameWithoutExtension, 0L))
                    if(fileLsn<indexFileLsn) {
                        it.delete()
                    }
                }
        }

        /**
         * Adds one index-file span, singleFileBloomFilterNum times 16777216, to fileLSN(lsn).
         */
        fun getNextIndexFileLsn(lsn: Long):Long{
            return LSNUtil.fileLSN(lsn)+singleFileBloomFilterNum*16777216L
        }

        /**
         * Rounds the redo file LSN down to a multiple of the index-file span. Example with 1024
         * slots: the span is 17179869184, so LSN 20000000000 falls in the file starting at
         * 17179869184.
         */
        fun getIndexFileLsnByRedoLsn(redoFileLsn: Long):Long{
            return LSNUtil.fileLSN(redoFileLsn)/ (singleFileBloomFilterNum*16777216L) *
                    (singleFileBloomFilterNum*16777216L)
        }

        /**
         * Offset from the start of the index-file span divided by the stride, computed on the raw
         * LSN. Example with 1024 slots: LSN 50331653 is 3 * 16777216 + 5, so slot 3.
         */
        fun locateBloomFilterIndexByRedoLsn(lsn:Long):Long{
            val pos=lsn%(singleFileBloomFilterNum*16777216L)
            val index: Long = pos/ 16777216L
            return index
        }

        /**
         * Looks in the backup directory only when the file is absent from the live one. Returns
         * null when the chosen file is missing or too short to contain this LSN's slot.
         */
        fun getIndexFilePath(redoLsn: Long): Path? {
            val indexFileName = getIndexFileNameWithExtension(getIndexFileLsnByRedoLsn(redoLsn))
            var indexFilePath = Paths.get(bloomRedoIndexPath, indexFileName)
            if(!Files.exists(indexFilePath)){
                indexFilePath = Paths.get(bloomBackupIndexPath, indexFileName)
            }
            if(!hasBloomFilter(indexFilePath,redoLsn)){
                return null
            }
            return indexFilePath
        }

        private fun hasBloomFilter(indexFilePath: Path,lsn: Long):Boolean{
            if(!Files.exists(indexFilePath)){
                return false
            }
            val file = indexFilePath.toFile()
            val filterCount=getFilterCounter(file)
            return locateBloomFilterIndexByRedoLsn(lsn)<filterCount
        }


        companion object{
            const val BLOOM_FILTER_DIR_NAME="index"
            const val DEFAULT_SINGLE_FILE_BLOOM_FILTER_NUM=1024L
            const val DEFAULT_INDEX_FILE_KEEP_NUM=16
            const val BLOOM_FILTER_INDEX_FILE_EXTENSION="rrbfi1"

            /**
             * Read from the shared configuration item on every access, and setting it writes back
             * to that item.
             */
            var bloomFilterExpectInsertions:Int
                get() {
                    return OlapConfigItems.bloomFilterExpectInsertionsItem.value
                }
                set(value){OlapConfigItems.bloomFilterExpectInsertionsItem.value=value}

            var bloomFilterFpp:Double
                get() {
                    return OlapConfigItems.bloomFilterFppItem.value
                }
                set(value){ OlapConfigItems.bloomFilterFppItem.value=value}

            /**
             * Suffix of the per-cube key cubeId-un_trace_back_point that the writer adds for
             * records it does not reduce to a row key; the reader tests it together with the row
             * keys, so such a record makes the whole cube match.
             */
            const val UN_TRACE_BACK_POINT="un_trace_back_point"

            /**
             * Returns an empty string for a null or empty parent; otherwise returns the "index"
             * subdirectory, creating it if needed.
             */
            fun getOrCreateIndexPath(parentPath:String?) : String{
                if(parentPath.isNullOrEmpty()){
                    return ""
                }
                return FileTools.getOrCreateDir(parentPath, BLOOM_FILTER_DIR_NAME)
            }

            /**
             * Returns null when the directory holds no index file or cannot be listed.
             */
            fun getLatestIndexFileName(dir: String): String? {
                val file = File(dir).listFiles()
                    ?.filter {
                        it.name.endsWith(
                            BLOOM_FILTER_INDEX_FILE_EXTENSION
                        )
                    }
                    ?.maxByOrNull { LSNUtil.getLsnByFileName(it.nameWithoutExtension, 0L) }
                return file?.nameWithoutExtension
            }

            /**
             * The index file name is the LSN file name plus the index extension.
             */
            fun getIndexFileNameWithExtension(fileLsn: Long): String {
                return "${LSNUtil.getFileNameWithoutExtension(fileLsn,false)}.${BLOOM_FILTER_INDEX_FILE_EXTENSION}"
            }

            const val BLOOM_FILTER_INDEX_INFO_FILE_NAME="index.json"

        }

    }

    /**
     * Query against the filter of the redo file at redoLsn for one cube and a list of keys.
     */
    class BloomFilterReaderInfo(
        val cubeId: Int,
        var redoLsn: Long,
        val keys: List<String>){

    }

    /**
     * Reads one filter slot per query and keeps one index file open between queries; close
     * releases it.
     */
    class RedoRecordBloomFilterReader(private val container: BloomFilterContainer):Closeable{
        private var curIndexFileName:String?=null
        private var curIndexFile:RandomAccessFile?=null
        /**
         * The buffer is sized once, from the container's bloomFilterSize at construction time.
         */
        private val buf=ByteArray(container.bloomFilterSize)
        /**
         * Returns true when no slot exists or the slot cannot be read, so a missing index never
         * rules out a redo file. Otherwise returns true if any key or the cube's untraced key may
         * be present. queryRedoCount counts every call, and hitBloomFilterCount counts true
         * answers that came from a filter.
         */
        fun contains(readerInfo :BloomFilterReaderInfo,perfInfo: RedoBloomFilterPerfInfo):Boolean{
            perfInfo.queryRedoCount++
            var indexFilePath = container.getIndexFilePath(readerInfo.redoLsn) ?: return true
            val filter =try { readBloomFilter(indexFilePath,readerInfo.redoLsn) }catch (t:Throwable){ return true }
            var unTraceKey="${readerInfo.cubeId}-${BloomFilterContainer.UN_TRACE_BACK_POINT}"
            return (readerInfo.keys.any { it-> filter.mightContain(it) }||filter.mightContain(unTraceKey))
                .also {  if(it){perfInfo.hitBloomFilterCount++}}
        }

        private fun readBloomFilter(indexFilePath: Path,lsn:Long): BloomFilter<CharSequence> {
            var curFile=curIndexFile
            // Reopens only when nothing is open or the requested file name differs from the cached
            // one.
            if(curFile==null||curIndexFileName.isNullOrEmpty()||curIndexFileName!=indexFilePath.nameWithoutExtension){
                curFile?.close()
                curIndexFileName=indexFilePath.nameWithoutExtension
                curFile=RandomAccessFile(indexFilePath.toFile() ,"r")
                curIndexFile=curFile

            }
            val filterIndex=container.locateBloomFilterIndexByRedoLsn(lsn)
            val pos=filterIndex*container.bloomFilterSize
            // Reading slot 0 clears the cached name, so the next call closes and reopens the file.
            if(pos==0L){
                curIndexFileName=null
            }

            curFile.seek(pos)
            // Any read or parse error propagates to contains, which treats it as a match.
            curFile.read(buf)
            return ByteArrayInputStream(buf).use {
                BloomFilter.readFrom(it, Funnels.stringFunnel(Charsets.UTF_8))
            }
        }

        override fun close() {
            curIndexFile?.close()
        }
    }

    /**
     * A DDL record still being assembled across redo files, with the LSNs of the redo files it
     * touches.
     */
    class DDLRecordInfo(var record: IDDLRecord,val associatedRedoFileLsn:MutableSet<Long>)

    /**
     * Builds one filter per redo file and writes them in order. A file's filter is held back while
     * DDL records that began there are incomplete, and the oldest one is forced out when too many
     * filters are cached.
     */
    class RedoRecordBloomFilterWriter (val container: BloomFilterContainer) {
        /**
         * Filters under construction, keyed by redo file LSN.
         */
        private val bloomFilters = mutableMapOf<Long, BloomFilter<CharSequence>>()
        /**
         * Keyed by cubeId, then tid; holds DDL records whose begin and end have not both been
         * seen.
         */
        val cacheDDLRecords = HashMap<Int, HashMap<Long, DDLRecordInfo>>()
        /**
         * Filters that are complete and are written once nextWroteBloomFilterLSN reaches them.
         */
        private var finishedBloomFilters = mutableSetOf<Long>()
        /**
         * Filters that received a completed multi-file DDL record and wait until no cached DDL
         * record still lists them.
         */
        private val pendingBloomFilterLsnSet = mutableSetOf<Long>()
        /**
         * A filter is appended only when its LSN equals this value, which keeps slots contiguous.
         */
        private var nextWroteBloomFilterLSN:Long=0
        init {
            nextWroteBloomFilterLSN=container.nextWroteBloomFilterLSN
        }


        /**
         * Discards all in-memory state and restarts ordering at the given LSN.
         */
        fun reset(nextBloomFilterLSN:Long){
            nextWroteBloomFilterLSN=nextBloomFilterLSN
            bloomFilters.clear()
            cacheDDLRecords.clear()
            finishedBloomFilters.clear()
            pendingBloomFilterLsnSet.clear()
        }

        private fun getOrCreateBloomFilter(redoFileLsn: Long): BloomFilter<CharSequence> {
            return bloomFilters.getOrPut(redoFileLsn) {
                BloomFilter.create(
                    Funnels.stringFunnel(Charsets.UTF_8),
                    BloomFilterContainer.bloomFilterExpectInsertions,
                    BloomFilterContainer.bloomFilterFpp
                )
            }
        }

        @Throws(FileNotFoundException::class)
        private fun getFileOutputStream(file: File): OutputStream {
            // Opens in append mode, so the filter lands after the bytes already in the file.
            return FileOutputStream(file, true)
        }

        private fun appendToFile(bloomFilter: BloomFilter<CharSequence>, file: File) {
            getFileOutputStream(file)
                .use { outputStream ->
                    bloomFilter.writeTo(outputStream)
                    outputStream.flush()
                }
        }

        /**
         * Indexes one redo file. If the first next() throws, all in-memory state is dropped,
         * ordering restarts at the following redo file, every index file is deleted, and false is
         * returned. Otherwise each record adds its key to this file's filter.
         */
        fun write(redoFileLsn: Long, redoRecordItr: AbstractRedoReader):Boolean{
            val lsn=LSNUtil.fileLSN(redoFileLsn)
            val bloomFilter= getOrCreateBloomFilter(lsn)

            val next = try {
                redoRecordItr.next()
            }catch (e:Throwable){
                reset(LSNUtil.nextFileLSN(redoFileLsn));
                container.cleanAllIndexFile()
                OlapLogger.warn("The redo file/${LSNUtil.getFileName(lsn,false)} read error, deleted the previous index file: ${e.message}")
                return false
            }
            if(next) {
                do {
                    val currentRecord = redoRecordItr.current
                    write(bloomFilter, (currentRecord.record))
                } while (redoRecordItr.next())
            }

            // DML records the reader is still caching are added as row keys to this file's filter
            // as well.
            redoRecordItr.cacheDMLRecords.values.forEach {
                it.values.forEach {
                    it.values.forEach {
                        var key=getNormalKey(it.record)
                        bloomFilter.put(key)
                    }
                }
            }

            // Open DDL records keep this file's filter waiting; without them the filter is
            // finished.
            if(redoRecordItr.cacheDDLRecords.any { it.value.size>0 }){
                dealWithIncompleteRecord(redoFileLsn,redoRecordItr.cacheDDLRecords)
            }else{
                finishedBloomFilters.add(redoFileLsn)
            }
            // A DDL record completed above may release earlier files that were pending.
            dealWithPendingBloom()

            // Past 64 cached filters, the oldest is forced out with untraced keys; flush requires
            // it to be the next one to write.
            if(bloomFilters.size>64){
                OlapLogger.warn("too many Bloom filters cached, need to force a disk brush")
                flush()
            }

            // Writes consecutive finished filters and stops at the first gap. Example: with A,
            // next(A) and a later file finished and A due, A and next(A) are written and the later
            // file waits.
            while (finishedBloomFilters.contains(nextWroteBloomFilterLSN)){
                writeBloomFilter()
            }
            return true
        }

        /**
         * A pending LSN becomes finished once no cached DDL record lists it.
         */
        private fun dealWithPendingBloom(){
            val pendingItr=pendingBloomFilterLsnSet.iterator()
            while(pendingItr.hasNext()){
                val pendingLsn=pendingItr.next()
                val found = cacheDDLRecords.values
                    .any { recordMap ->
                        recordMap.values
                            .any { record -> record.associatedRedoFileLsn.contains(pendingLsn) }
                    }
                if(!found){
                    finishedBloomFilters.add(pendingLsn)
                    pendingItr.remove()
                }
            }

        }

        /**
         * The lowest cached LSN must equal nextWroteBloomFilterLSN, or an IllegalArgumentException
         * is thrown. Each cached DDL record that touches it puts its cube's untraced key into that
         * filter instead of its content, and loses that association. A record left with no
         * associations is dropped unless it is a begin-only DDL, which is kept for merging with
         * later parts.
         */
        private fun flush(){
            val minLsn = bloomFilters.keys.min()
            if(minLsn!=nextWroteBloomFilterLSN){
                throw  IllegalArgumentException("bloom filter order error")
            }
            finishedBloomFilters.add(minLsn)
            pendingBloomFilterLsnSet.remove(minLsn)
            var bloom=bloomFilters[minLsn]?:throw IllegalStateException("bloom filter not found")

            cacheDDLRecords.forEach {
                var recordItr=it.value.iterator()
                while(recordItr.hasNext()){
                    val ddlRecordInfo=recordItr.next().value
                    val record = ddlRecordInfo.record
                    // A cached record is never both begin and end, because complete records are
                    // written in dealWithIncompleteRecord rather than cached.
                    require(!(record.isBofDDL&&record.isEofDDL))
                    if(ddlRecordInfo.associatedRedoFileLsn.contains(minLsn)){
                        var key=getUnTrackKey(record.cubeId)
                        bloom.put(key)
                        ddlRecordInfo.associatedRedoFileLsn.removeIf { it->it==minLsn}
                    }

                    if(ddlRecordInfo.associatedRedoFileLsn.isEmpty()){
                        if(!record.isBofDDL) {
                            recordItr.remove()
                        }
                    }

                }
            }

        }

        /**
         * Merges each DDL part from this redo file into cacheDDLRecords by cube and tid. A new tid
         * is cached with this file as its only association. For a known tid, this file is added
         * and the part is consolidated with the cached record; a merge that is still incomplete
         * replaces the cached record. A complete merge is written into the filter of every
         * associated file, those files become pending, and the entry is removed.
         */
        private fun dealWithIncompleteRecord(redoFileLsn:Long,ddlRecords:HashMap<Int,HashMap<Long,PageDDLRecord>>){
            ddlRecords.forEach {(cubeId,records)->
                records.forEach{(tid,pageRecord)->
                    var preCubeRecord=cacheDDLRecords.get(cubeId)
                    var preRecordInfo= preCubeRecord?.get(tid)
                    var record=pageRecord.record;
                    if(preCubeRecord == null|| preRecordInfo == null){
                        if(preCubeRecord==null){
                            cacheDDLRecords[record.cubeId]=hashMapOf(record.tid to
                                    DDLRecordInfo(record, mutableSetOf(redoFileLsn)))
                        }else{
                            preCubeRecord[record.tid]=DDLRecordInfo(record,mutableSetOf(redoFileLsn))
                        }
                    }else {
                        // Cached entries are keyed by tid, so the stored record must have the same
                        // tid.
                        require((preRecordInfo.record.tid==record.tid))

                        preRecordInfo.associatedRedoFileLsn.add(redoFileLsn)

                        var mergedRecord = record.consolidate(preRecordInfo.record as IRedoRecord)

                        if (!mergedRecord.isEofDDL || !mergedRecord.isBofDDL) {
                            preRecordInfo.record = mergedRecord
                        } else {
                            preRecordInfo.associatedRedoFileLsn.forEach {
                                val bf = getOrCreateBloomFilter(it)
                                write(bf, mergedRecord as IRedoRecord)
                            }
                            pendingBloomFilterLsnSet.addAll(preRecordInfo.associatedRedoFileLsn)
                            preCubeRecord.remove(preRecordInfo.record.tid)
                        }
                    }
                }
            }
        }

        /**
         * Puts the filter for nextWroteBloomFilterLSN into its slot. Setting the file length to
         * slot * bloomFilterSize drops any bytes past that offset, or stretches the file to it, so
         * the append starts exactly at the slot. Then the filter is forgotten and ordering moves
         * to the next redo file.
         */
        private fun writeBloomFilter(){
            var bf = getOrCreateBloomFilter(nextWroteBloomFilterLSN)
            var indexFileLsn = container.getIndexFileLsnByRedoLsn(nextWroteBloomFilterLSN);
            var indexFile=container.getIndexFile(indexFileLsn)
            var bloomFilterIndex=container.locateBloomFilterIndexByRedoLsn(nextWroteBloomFilterLSN)
            RandomAccessFile(indexFile,"rw").use { it.setLength(bloomFilterIndex*container.bloomFilterSize) }
            appendToFile(bf,indexFile);
            finishedBloomFilters.remove(nextWroteBloomFilterLSN)
            bloomFilters.remove(nextWroteBloomFilterLSN)
            nextWroteBloomFilterLSN= LSNUtil.nextFileLSN(nextWroteBloomFilterLSN)
        }


        /**
         * CubeRecover records, plain DMLRecord inserts and invalidating DDL commands add the
         * cube's untraced key. V2 and V3 inserts, updates and compensations add the row key. Other
         * types add nothing.
         */
        private fun write(bloomFilter: BloomFilter<CharSequence>, record:IRedoRecord) {
            when (record.redoType) {
                RedoType.CubeRecover->{
                    var key=getUnTrackKey(record.cubeId)
                    bloomFilter.put(key)
                }
                RedoType.METADATA -> {
                    var ddlRecord=record as IDDLRecord
                    val commandStr = ddlRecord.getDDLCommand()
                    when (ddlRecord){
                        is DDLRecordV3->{
                            // DDLRecordV3 passes ignoreMember, so a member drop alone does not
                            // mark the cube.
                            if (isUnValidDDLCommand(commandStr,true)) {
                                var key=getUnTrackKey(record.cubeId)
                                bloomFilter.put(key)
                            }
                        }
                        is DDLRecord,
                        is DDLRecordV0 -> {
                            if (isUnValidDDLCommand(commandStr)) {
                                var key=getUnTrackKey(record.cubeId)
                                bloomFilter.put(key)
                            }
                        }
                        else -> throw Res.getNotSupportedException("not support record type")
                    }
                }
                RedoType.INSERT->{
                    if(record is AbstractDMLRecord){
                        when(record){
                            is DMLRecord ->{
                                var key=getUnTrackKey(record.cubeId)
                                bloomFilter.put(key)
                            }
                            is DMLRecordV2,
                            is DMLRecordV3 ->{
                                var key=getNormalKey(record)
                                bloomFilter.put(key)
                            }
                        }
                    }
                }
                RedoType.UPDATE,
                RedoType.Compensation -> {
                    var key=getNormalKey(record)
                    bloomFilter.put(key)
                }
                else -> {}
            }
        }

        /**
         * Builds the key cubeId-rowIndex; a non-negative partitionId is folded into the row index
         * by RowIndexUtil. The cast throws for records that are not DML.
         */
        private fun getNormalKey(record:IRedoRecord):String{
            val rd=record as IDMLRecord
            val rowIndex =
                if (rd.partitionId < 0) rd.rowIndex else RowIndexUtil.getRowIndex(rd.partitionId, rd.rowIndex)
            return "${rd.cubeId}-${rowIndex}"
        }

        private fun getUnTrackKey(cubeId:Int):String{
            return "${cubeId}-${BloomFilterContainer.UN_TRACE_BACK_POINT}"
        }

        /**
         * An empty command counts as valid. A command that fails to parse is logged and counted as
         * invalidating. Invalidating commands are a member drop (unless ignoreMember is set), a
         * dimension drop or create, a cube repair and a partition repair.
         */
        private fun isUnValidDDLCommand(ddlCommandStr: String,ignoreMember:Boolean = false):Boolean{
            if (ddlCommandStr.isNotEmpty()) {
                try {
                    val metaCmdInfo: MetadataCommandInfo = JsonHelper.mapper.readValue(ddlCommandStr, MetadataCommandInfo::class.java)
                    val isUnValid=(metaCmdInfo.metadataType == MetadataTypes.Member && metaCmdInfo.action == CommandTypes.drop && !ignoreMember)
                            || (metaCmdInfo.metadataType == MetadataTypes.Dimension && (metaCmdInfo.action == CommandTypes.drop || metaCmdInfo.action == CommandTypes.create))
                            || (metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.repair)
                            || (metaCmdInfo.metadataType == MetadataTypes.Partition && metaCmdInfo.action == CommandTypes.repair);
                    return isUnValid
                }catch (e:Throwable){
                    OlapLogger.warn("build bloom filter index error, the ddl command is ${ddlCommandStr}")
                    return true
                }

            }
            return false
        }
    }


    /**
     * Pair of resume positions with the same names as the container's fields.
     */
    class WrittenRedoBloomFilterInfo(
        var nextIndexRedoLsn:Long=0L,
        var nextWroteBloomFilterLSN:Long
    )
}
