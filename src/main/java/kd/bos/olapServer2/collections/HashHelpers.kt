package kd.bos.olapServer2.collections

/**
 * Prime sizes for the bucket arrays of the chained hash maps. A prime bucket count spreads
 * hashcode % length evenly even when hashcodes share factors.
 */
object HashHelpers {
    /**
     * Each prime is a little over 1.2 times the previous one, so a table grows in small steps.
     */
    val primes = intArrayOf(
        3, 7, 11, 17, 23, 29, 37, 47, 59, 71, 89, 107, 131, 163, 197, 239, 293, 353, 431, 521, 631, 761, 919,
        1103, 1327, 1597, 1931, 2333, 2801, 3371, 4049, 4861, 5839, 7013, 8419, 10103, 12143, 14591,
        17519, 21023, 25229, 30293, 36353, 43627, 52361, 62851, 75431, 90523, 108631, 130363, 156437,
        187751, 225307, 270371, 324449, 389357, 467237, 560689, 672827, 807403, 968897, 1162687, 1395263,
        1674319, 2009191, 2411033, 2893249, 3471899, 4166287, 4999559, 5999471, 7199369)

    /**
     * Candidates with (candidate - 1) % HashPrime == 0 are skipped, so the size never shares that
     * factor with the hash multiplier.
     */
    private const val HashPrime = 101L

    fun isPrime(candidate: Long): Boolean {
        if (candidate and 1L != 0L) {
            var divisor = 3L
            // divisor <= candidate / divisor is the overflow-free form of divisor * divisor <= candidate.
            while (divisor <= candidate / divisor) {
                if (candidate % divisor == 0L) return false
                divisor += 2
            }
            return true
        }
        return candidate == 2L
    }

    /**
     * The smallest table prime that is at least min, e.g. 0 gives 3 and 100 gives 107.
     */
    fun getPrime(min: Int): Long = getPrime4Long(min.toLong())

    /**
     * As getPrime, but past the table it searches odd numbers up to Long range.
     */
    fun getPrime4Long(min: Long): Long {
        require(min >= 0L)
        for (prime in primes) {
            if (prime >= min) return prime.toLong()
        }
        var i = min or 1L
        while (i < Long.MAX_VALUE) {
            if (isPrime(i) && (i - 1) % HashPrime != 0L) return i
            i += 2
        }
        return min
    }

    /**
     * The next size when a table is full: the smallest prime of at least twice oldSize.
     */
    fun expandPrime4Long(oldSize: Long): Long {
        val newSize = 2 * oldSize
        return getPrime4Long(if (newSize < 0L) Long.MAX_VALUE / 2 else newSize)
    }
}
