/*
 * Sets up low-level memory access and byte packing for the byte-buffer providers. When the object
 * first loads, it obtains the Unsafe singleton by reflection. From it, it derives the base offsets
 * and index shifts of long and int arrays, the native byte order, the page size and an accessible
 * handle to FileChannelImpl.unmap0. Step order matters: unsafe must be assigned before
 * initByteOrder runs, and properties declared after the init block read what it set. Separate pure
 * helpers pack and unpack longs and ints in byte arrays, big- or little-endian, at fixed or
 * 1..8-byte widths. Atomic and volatile element access on LongArray and IntArray goes through
 * Unsafe after a bounds-checked offset calculation.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method
import java.nio.ByteOrder
import java.util.Arrays

import kd.bos.olapServer.jdkAdapter.IJdkVersionAdapter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

import sun.misc.Unsafe
import sun.nio.ch.FileChannelImpl

/**
 * Singleton whose init block runs once, on first access of any member; any Exception raised during
 * setup leaves the object unusable.
 */
object Bits {
    /**
     * Assigned once in init by probing native memory in initByteOrder.
     */
    val byteOrder: ByteOrder
    /**
     * Cache for the unaligned getter; _unalignedKnown becomes true after the first call computes
     * _unaligned.
     */
    private var _unaligned: Boolean = false
    private var _unalignedKnown = false

    /**
     * 1024L*1024L evaluates to 1048576.
     */
    const val JNI_COPY_FROM_ARRAY_THRESHOLD = 6
    const val UNSAFE_COPY_THRESHOLD = 1024L*1024L

    /**
     * Byte数组的起始偏移/Starting offset of byte array
     * */
    val BYTE_ARRAY_OFFSET: Int

    /**
     * Unsafe类实例/Unsafe Class Instance
     * */
    val unsafe: Unsafe

    /**
     * FileChannelImpl 的 unmap0(long, long) 方法
     * */
    val unmapMethod:Method

    /**
     * Byte offset of element 0 inside a LongArray object, as reported by Unsafe; checkedByteOffset
     * adds it to every computed element offset.
     */
    private val LONG_ARRAY_BASE_OFFSET: Int

    private val INT_ARRAY_BASE_OFFSET: Int

    /**
     * Shift amounts that turn an element index into a byte distance from the base offset; they are
     * valid only because init verified that each element scale is a power of two.
     */
    private val LONG_ARRAY_SHIFT: Int
    private val INT_ARRAY_SHIFT: Int

    val jdkAdapter: IJdkVersionAdapter

    init {
        try {
            // theUnsafe is a private static field, so get(null) reads it without an instance once
            // setAccessible has run on the next line.
            val singleOneInstanceField = Unsafe::class.java.getDeclaredField("theUnsafe")
            AccessibleObject.setAccessible(arrayOf(singleOneInstanceField), true)
            unsafe = singleOneInstanceField.get(null) as Unsafe
            BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(ByteArray::class.java)
            jdkAdapter = IJdkVersionAdapter.createJdkVersionAdapter()

            // unmap0 takes two primitive longs, so the lookup must pass java.lang.Long.TYPE rather
            // than the boxed class; a missing method raises NoSuchMethodException, which the catch
            // below wraps.
            unmapMethod = getMethod(FileChannelImpl::class.java, "unmap0",  java.lang.Long.TYPE, java.lang.Long.TYPE)
            // Must follow the unsafe assignment because initByteOrder allocates memory through it.
            byteOrder = initByteOrder()

            LONG_ARRAY_BASE_OFFSET = unsafe.arrayBaseOffset(LongArray::class.java)
            val scaleLong = unsafe.arrayIndexScale(LongArray::class.java)

            //检查一个整数是否是2的幂或它是否等于0
            val isPowerOfTwo = scaleLong and (scaleLong - 1) == 0
            // The bit test also accepts a scale of 0, since 0 and -1 equals 0.
            if (!isPowerOfTwo) {
                throw Error("LongArray type scale not a power of two")
            }
            //元素大小以2为底的对数，用于把下标换算为字节偏移
            LONG_ARRAY_SHIFT = 31 - Integer.numberOfLeadingZeros(scaleLong)

            // Same derivation for IntArray. A scale of 4 gives 31 - numberOfLeadingZeros(4) = 31 -
            // 29 = 2, so index i lies i shl 2 bytes past the base.
            INT_ARRAY_BASE_OFFSET = unsafe.arrayBaseOffset(IntArray::class.java)
            val scaleInt = unsafe.arrayIndexScale(IntArray::class.java)
            if ((scaleInt and (scaleInt - 1)) != 0) {
                throw Error("IntArray type scale not a power of two")
            }
            INT_ARRAY_SHIFT = 31 - Integer.numberOfLeadingZeros(scaleInt)
        } catch (e: Exception) {
            // Only Exception subclasses reach this handler, so the Error thrown by either scale
            // check is not wrapped and propagates unchanged.
            throw Res.getRuntimeException(Res.abstractByteBufferException_1, e.message)
        }
    }

    /**
     * Initialized after the init block because Kotlin runs property initializers and init blocks
     * in declaration order, so byteOrder is already set here. The value is true only when the
     * detected order is big-endian.
     */
    val nativeByteOrder: Boolean = byteOrder == ByteOrder.BIG_ENDIAN

    /**
     * 操作系统页大小/Operating system page size
     * */
    val pageSize: Int = unsafe.pageSize()

    //判断Unaligned
    val unaligned: Boolean
        get() {
            // The architecture test runs only on the first call; later calls return the cached
            // result.
            if (_unalignedKnown) {
                return _unaligned
            }
            // Only the six listed os.arch values yield true; any other value, or a null property,
            // yields false.
            val arch = System.getProperty("os.arch")
            _unaligned = arch == "i386"
                    || arch == "x86"
                    || arch == "amd64"
                    || arch == "x86_64"
                    || arch == "ppc64"
                    || arch == "ppc64le"
            _unalignedKnown = true
            return _unaligned
        }

    /**
     * 初始化字节序
     * */
    private fun initByteOrder(): ByteOrder {
        var order: ByteOrder? = null
        // Allocates 8 bytes off-heap; the finally block frees them whether detection succeeds or
        // throws.
        val mem = unsafe.allocateMemory(8)
        try {
             // Writes a long whose bytes are all distinct, then reads the byte at the lowest
             // address. 0x01 there means the most significant byte comes first (big-endian). 0x08
             // means the least significant byte comes first (little-endian).
             unsafe.putLong(mem, 0x0102030405060708L)
             val b: Byte = unsafe.getByte(mem)
             order = when (b) {
                0x01.toByte() -> {
                    ByteOrder.BIG_ENDIAN
                }
                0x08.toByte() -> {
                    ByteOrder.LITTLE_ENDIAN
                }
                else -> {
                    // Any other first byte matches neither order, so setup fails; the init catch
                    // turns this exception into the Res runtime exception.
                    throw RuntimeException()
                }
            }
        } finally {
            unsafe.freeMemory(mem)
        }
        // Each when branch either assigns order or throws, so order is non-null whenever this line
        // is reached.
        return order!!
    }


    /**
     * 通过反射获取方法并设为可访问
     * */
    fun getMethod(cls: Class<*>, name: String, vararg params: Class<*>?): Method {
        // Copies the vararg array before spreading it into getDeclaredMethod; a missing method
        // throws NoSuchMethodException to the caller.
        val m: Method = cls.getDeclaredMethod(name, *Arrays.copyOf(params, params.size))
        // Makes a non-public method invocable through reflection; the Method is returned with
        // accessibility already set.
        AccessibleObject.setAccessible(arrayOf(m), true)
        return m
    }

    /**
     * 颠倒字节序
     * */
    fun reverseBytes(value: Short): Short {
        // Kotlin infix calls associate left to right, so this is ((v and 0xFF00) shr 8) or (v shl
        // 8), truncated to 16 bits. For 0x1234: 0x1200 shr 8 = 0x12, 0x1234 shl 8 = 0x123400, or
        // gives 0x123412, and toShort keeps 0x3412.
        return (value.toInt() and 65280 shr 8 or (value.toInt() shl 8)).toShort()
    }
    /**
     * Swaps bytes by doubling block sizes: first adjacent bytes, then adjacent 16-bit pairs, then
     * the two 32-bit halves. For 0x0102030405060708 the steps give 0x0201040306050807, then
     * 0x0403020108070605, then 0x0807060504030201.
     */
    fun reverseBytes(value: Long): Long {
        var value = value
        value = (value and 0x00ff00ff00ff00ffL) shl 8 or (value ushr 8 and 0x00ff00ff00ff00ffL)
        value = (value and 0x0000ffff0000ffffL) shl 16 or (value ushr 16 and 0x0000ffff0000ffffL)
        return value shl 32 or (value ushr 32)
    }

    /*将大小向上取整为4096的整数倍*/
    inline fun roundTo4096(i: Long):Long=i + 0xFFFL and 0xFFFL.inv()

    /**
     * longK yields bits 8K..8K+7 of x; toByte keeps only the low 8 bits after the shift, so shr
     * and ushr would give the same byte.
     */
    private inline fun long7(x: Long) :Byte=(x shr 56).toByte()
    private inline fun long6(x: Long):Byte=(x shr 48).toByte()
    private inline fun long5(x: Long):Byte=(x shr 40).toByte()
    private inline fun long4(x: Long):Byte=(x shr 32).toByte()
    private inline fun long3(x: Long):Byte=(x shr 24).toByte()
    private inline fun long2(x: Long):Byte=(x shr 16).toByte()
    private inline fun long1(x: Long):Byte=(x shr 8).toByte()
    private inline fun long0(x: Long):Byte=(x).toByte()

    /**
     * Same byte extraction for Int, with index 3 the most significant byte.
     */
    private inline fun int3(x: Int):Byte=(x shr 24).toByte()
    private inline fun int2(x: Int):Byte=(x shr 16).toByte()
    private inline fun int1(x: Int):Byte=(x shr 8).toByte()
    private inline fun int0(x: Int):Byte=x.toByte()

    /*长整型变成字节数组，大端*/
    fun putLongB(x:Long,bytes: ByteArray,start:Int){
        // Writes all eight bytes from start to start+7, most significant first; an array too short
        // for start+8 fails partway with ArrayIndexOutOfBoundsException after earlier bytes are
        // written.
        bytes[start]=long7(x)
        bytes[start+1]=long6(x)
        bytes[start+2]=long5(x)
        bytes[start+3]=long4(x)
        bytes[start+4]=long3(x)
        bytes[start+5]=long2(x)
        bytes[start+6]=long1(x)
        bytes[start+7]=long0(x)
    }
    /*长整型变成字节数组，小端*/
    fun putLongL(x:Long,bytes: ByteArray,start:Int){
        // Mirror of putLongB: the least significant byte goes to start.
        bytes[start]=long0(x)
        bytes[start+1]=long1(x)
        bytes[start+2]=long2(x)
        bytes[start+3]=long3(x)
        bytes[start+4]=long4(x)
        bytes[start+5]=long5(x)
        bytes[start+6]=long6(x)
        bytes[start+7]=long7(x)
    }
    /*长整型变成字节数组，指定长度并按照大端添加*/
    fun putLongBL(x: Long, bytes: ByteArray, start: Int, len:Int){
        // Writes only the low len bytes of x, most significant of those first, and silently drops
        // higher bytes. For x = 0x0A0B0C and len 2, bytes[start] = 0x0B and bytes[start+1] = 0x0C.
        // A len outside 1..8 throws NotSupportedException before anything is written.
        when(len){
            1->{
                bytes[start]=long0(x)
            }
            2->{
                bytes[start]=long1(x)
                bytes[start+1]=long0(x)
            }
            3->{
                bytes[start]=long2(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long0(x)
            }
            4->{
                bytes[start]=long3(x)
                bytes[start+1]=long2(x)
                bytes[start+2]=long1(x)
                bytes[start+3]=long0(x)
            }
            5->{
                bytes[start]=long4(x)
                bytes[start+1]=long3(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long1(x)
                bytes[start+4]=long0(x)
            }
            6->{
                bytes[start]=long5(x)
                bytes[start+1]=long4(x)
                bytes[start+2]=long3(x)
                bytes[start+3]=long2(x)
                bytes[start+4]=long1(x)
                bytes[start+5]=long0(x)
            }
            7->{
                bytes[start]=long6(x)
                bytes[start+1]=long5(x)
                bytes[start+2]=long4(x)
                bytes[start+3]=long3(x)
                bytes[start+4]=long2(x)
                bytes[start+5]=long1(x)
                bytes[start+6]=long0(x)
            }
            8->{
                bytes[start]=long7(x)
                bytes[start+1]=long6(x)
                bytes[start+2]=long5(x)
                bytes[start+3]=long4(x)
                bytes[start+4]=long3(x)
                bytes[start+5]=long2(x)
                bytes[start+6]=long1(x)
                bytes[start+7]=long0(x)
            }
            else-> {
                throw NotSupportedException(len.toString())
            }
        }
    }
    /*长整型变成字节数组，指定长度并按照小端添加*/
    fun putLongLL(x: Long, bytes: ByteArray, start: Int, len:Int){
        // Writes the low len bytes least significant first; for x = 0x0A0B0C and len 2 this gives
        // 0x0C then 0x0B. Like putLongBL, it drops higher bytes and rejects a len outside 1..8.
        when(len){
            1->{
                bytes[start]=long0(x)
            }
            2->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
            }
            3->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
            }
            4->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long3(x)
            }
            5->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long3(x)
                bytes[start+4]=long4(x)
            }
            6->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long3(x)
                bytes[start+4]=long4(x)
                bytes[start+5]=long5(x)
            }
            7->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long3(x)
                bytes[start+4]=long4(x)
                bytes[start+5]=long5(x)
                bytes[start+6]=long6(x)
            }
            8->{
                bytes[start]=long0(x)
                bytes[start+1]=long1(x)
                bytes[start+2]=long2(x)
                bytes[start+3]=long3(x)
                bytes[start+4]=long4(x)
                bytes[start+5]=long5(x)
                bytes[start+6]=long6(x)
                bytes[start+7]=long7(x)
            }
            else-> {
                throw NotSupportedException(len.toString())
            }
        }
    }
    /*大端，32位定长*/
    fun putIntB(x: Int, bytes: ByteArray, start: Int){
        // Fixed four-byte big-endian form; there is no int counterpart for little-endian or
        // variable width.
        bytes[start]=int3(x)
        bytes[start+1]=int2(x)
        bytes[start+2]=int1(x)
        bytes[start+3]=int0(x)
    }

    /*从字节数组中取得长整型*/
    /*大端*/
    fun getLongB(bytes: ByteArray, start: Int):Long{
        // The first byte is not masked: its sign-extension bits all shift past bit 63, so only its
        // 8 bits survive. Every other byte is masked with 0xff to stop sign extension, and the
        // summed terms never overlap, so + acts like or.
        return   (bytes[start].toLong() shl 56)+
                ((bytes[start+1].toLong() and 0xff) shl 48) +
                ((bytes[start+2].toLong() and 0xff) shl 40) +
                ((bytes[start+3].toLong() and 0xff) shl 32) +
                ((bytes[start+4].toLong() and 0xff) shl 24) +
                ((bytes[start+5].toLong() and 0xff) shl 16) +
                ((bytes[start+6].toLong() and 0xff) shl 8) +
                (bytes[start+7].toLong() and 0xff)
    }
    /*小端*/
    fun getLongL(bytes: ByteArray, start: Int):Long{
        // Here the last byte carries the top bits, so it is the one left unmasked.
        return   (bytes[start].toLong() and 0xff) +
                ((bytes[start+1].toLong() and 0xff) shl 8) +
                ((bytes[start+2].toLong() and 0xff) shl 16) +
                ((bytes[start+3].toLong() and 0xff) shl 24) +
                ((bytes[start+4].toLong() and 0xff) shl 32) +
                ((bytes[start+5].toLong() and 0xff) shl 40) +
                ((bytes[start+6].toLong() and 0xff) shl 48) +
                (bytes[start+7].toLong() shl 56)
    }
    /*小端并指定长度按照小端添加*/
    fun getLongLL(bytes: ByteArray, start: Int, len:Int):Long{
        // For len below 8, every byte is masked, so the result is zero-extended and never
        // negative. Writing -1 with putLongLL at len 2 stores 0xFF 0xFF, and reading it back
        // yields 65535. Values round-trip only when they fit in len unsigned bytes, apart from len
        // 8.
        return when(len){
            1->{
                (bytes[start].toLong() and 0xff)
            }
            2->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8)
            }
            3->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16)
            }
            4->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16) +
                        ((bytes[start+3].toLong() and 0xff) shl 24)
            }
            5->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16) +
                        ((bytes[start+3].toLong() and 0xff) shl 24)+
                        ((bytes[start+4].toLong() and 0xff) shl 32)
            }
            6->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16) +
                        ((bytes[start+3].toLong() and 0xff) shl 24)+
                        ((bytes[start+4].toLong() and 0xff) shl 32)+
                        ((bytes[start+5].toLong() and 0xff) shl 40)
            }
            7->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16) +
                        ((bytes[start+3].toLong() and 0xff) shl 24)+
                        ((bytes[start+4].toLong() and 0xff) shl 32)+
                        ((bytes[start+5].toLong() and 0xff) shl 40)+
                        ((bytes[start+6].toLong() and 0xff) shl 48)
            }
            8->{
                (bytes[start].toLong() and 0xff) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        ((bytes[start+2].toLong() and 0xff) shl 16) +
                        ((bytes[start+3].toLong() and 0xff) shl 24)+
                        ((bytes[start+4].toLong() and 0xff) shl 32)+
                        ((bytes[start+5].toLong() and 0xff) shl 40)+
                        ((bytes[start+6].toLong() and 0xff) shl 48)+
                        (bytes[start+7].toLong() shl 56)
            }
            else-> {
                throw NotSupportedException(len.toString())
            }
        }
    }
    /*大端并指定长度按照大端添加*/
    fun getLongBL(bytes: ByteArray, start: Int, len:Int):Long{
        // Big-endian counterpart of getLongLL with the same zero-extension for len below 8. Bytes
        // 0x01 0x02 at len 2 give (1 shl 8) + 2 = 258; a len outside 1..8 throws
        // NotSupportedException.
        return when(len){
            1->{
                (bytes[start].toLong() and 0xff)
            }
            2->{
                ((bytes[start].toLong() and 0xff) shl 8) +
                        (bytes[start+1].toLong() and 0xff)
            }
            3->{
                ((bytes[start].toLong() and 0xff) shl 16) +
                        ((bytes[start+1].toLong() and 0xff) shl 8) +
                        (bytes[start+2].toLong() and 0xff)
            }
            4->{
                ((bytes[start].toLong() and 0xff) shl 24) +
                        ((bytes[start+1].toLong() and 0xff) shl 16) +
                        ((bytes[start+2].toLong() and 0xff) shl 8) +
                        (bytes[start+3].toLong() and 0xff)
            }
            5->{
                ((bytes[start].toLong() and 0xff) shl 32) +
                        ((bytes[start+1].toLong() and 0xff) shl 24)+
                        ((bytes[start+2].toLong() and 0xff) shl 16)+
                        ((bytes[start+3].toLong() and 0xff) shl 8)+
                        (bytes[start+4].toLong() and 0xff)
            }
            6->{
                ((bytes[start].toLong() and 0xff) shl 40) +
                        ((bytes[start+1].toLong() and 0xff) shl 32)+
                        ((bytes[start+2].toLong() and 0xff) shl 24)+
                        ((bytes[start+3].toLong() and 0xff) shl 16)+
                        ((bytes[start+4].toLong() and 0xff) shl 8)+
                        (bytes[start+5].toLong() and 0xff)
            }
            7->{
                ((bytes[start].toLong() and 0xff) shl 48) +
                        ((bytes[start+1].toLong() and 0xff) shl 40)+
                        ((bytes[start+2].toLong() and 0xff) shl 32)+
                        ((bytes[start+3].toLong() and 0xff) shl 24)+
                        ((bytes[start+4].toLong() and 0xff) shl 16)+
                        ((bytes[start+5].toLong() and 0xff) shl 8)+
                        (bytes[start+6].toLong() and 0xff)
            }
            8->{
                (bytes[start].toLong() shl 56)+
                        ((bytes[start+1].toLong() and 0xff) shl 48)+
                        ((bytes[start+2].toLong() and 0xff) shl 40)+
                        ((bytes[start+3].toLong() and 0xff) shl 32)+
                        ((bytes[start+4].toLong() and 0xff) shl 24)+
                        ((bytes[start+5].toLong() and 0xff) shl 16)+
                        ((bytes[start+6].toLong() and 0xff) shl 8)+
                        (bytes[start+7].toLong() and 0xff)
            }
            else-> {
                throw NotSupportedException(len.toString())
            }
        }
    }
    /*从字节数组中取得整型，大端*/
    fun getIntB(bytes: ByteArray, start: Int):Int{
        // Like getLongB, the unmasked first byte sets the sign; bytes 0xFF 0xFF 0xFF 0xFE read
        // back as -2.
        return  (bytes[start].toInt() shl 24)+
                ((bytes[start+1].toInt() and 0xff) shl 16) +
                ((bytes[start+2].toInt() and 0xff) shl 8) +
                (bytes[start+3].toInt() and 0xff)
    }


    /**
     * Atomically replaces element i with update only if it currently equals expect, and returns
     * whether the swap happened. The index is bounds-checked first because Unsafe accesses the raw
     * offset without any check.
     */
    fun LongArray.compareAndSet(i: Int, expect: Long, update: Long)
    = unsafe.compareAndSwapLong(this, checkedByteOffset(this,i), expect, update )

    /**
     * Reads element i with volatile semantics through Unsafe, using the same checked offset as
     * compareAndSet.
     */
    fun LongArray.getVolatile(i: Int): Long = unsafe.getLongVolatile(this, checkedByteOffset(this,i))

    /**
     * Plain-call forms of the two above, for callers outside a with(Bits) block. Their JVM names
     * differ because the extensions take the same parameters.
     */
    @JvmName("getVolatileOf")
    fun getVolatile(array: LongArray, i: Int): Long = array.getVolatile(i)

    @JvmName("compareAndSetOf")
    fun compareAndSet(array: LongArray, i: Int, expect: Long, update: Long): Boolean = array.compareAndSet(i, expect, update)


    /**
     * Offset = base + (i shl shift), widened to Long before shifting so large indexes cannot
     * overflow Int. With a base of 16 and a shift of 3, index 2 maps to 16 + 16 = 32. A negative
     * index or one at or past size throws IndexOutOfBoundsException.
     */
    private fun checkedByteOffset(array: LongArray,i: Int)  = when {
        i >= 0 && i < array.size -> {
            LONG_ARRAY_BASE_OFFSET + (i.toLong() shl LONG_ARRAY_SHIFT)
        }
        else -> throw IndexOutOfBoundsException("index $i")
    }

    /**
     * Int version of the atomic compare-and-swap, with the same bounds check through the IntArray
     * overload of checkedByteOffset.
     */
    fun IntArray.compareAndSet(i: Int, expect: Int, update: Int)
    = unsafe.compareAndSwapInt(this, checkedByteOffset(this,i), expect, update)

    /**
     * Volatile read of an IntArray element at its checked offset.
     */
    fun IntArray.getVolatile(i: Int): Int = unsafe.getIntVolatile(this, checkedByteOffset(this,i))

    /**
     * Same offset rule using the int base and shift. With a shift of 2, index 3 lies 12 bytes past
     * the base.
     */
    private fun checkedByteOffset(array: IntArray,i: Int)  = when {
        i >= 0 && i < array.size -> INT_ARRAY_BASE_OFFSET + (i.toLong() shl INT_ARRAY_SHIFT)
        else -> throw IndexOutOfBoundsException("index $i")
    }
}
