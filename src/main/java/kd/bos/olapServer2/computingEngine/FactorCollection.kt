/*
 * Registers override data as numbered factors, with one collection for the current cube and one
 * per cube and measure pair for other cubes, all drawing ids from one shared counter so the ids
 * stay distinct. Registering equal data twice yields the same factor. disableBroadcast swaps a
 * registered factor for a copy with its flag turned off, in whichever collection owns it, and
 * records the copy. Lookups by name or data and plain iteration cover the current cube only, while
 * allFactorIterator also chains in the other cubes.
 */
package kd.bos.olapServer2.computingEngine

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

class FactorCollection : IFactorCollection, IOtherCubeFactorCollection {
    private val idCounter = AtomicInteger()
    private val currentCubeFactors = InternalFactorCollection(idCounter)
    private val otherCubeFactors = hashMapOf<CubeMeasureKey, InternalFactorCollection>()


    /**
     * Other-cube data is refused here; it has to be filed under its cube and measure key through
     * the overload below.
     */
    fun register(data: OverrideData): Factor {
        if (data is OverrideOtherCubeData) {
            throw IllegalArgumentException("please use otherCube register method")
        }
        return currentCubeFactors.register(data)
    }

    fun register(cubeId: Int, measureIndex: Int, data: OverrideOtherCubeData): Factor {
        val key = CubeMeasureKey(cubeId, measureIndex)
        val otherFactors = otherCubeFactors.getOrPut(key) { InternalFactorCollection(idCounter) }
        return otherFactors.register(data)
    }

    fun registerEmpty(cubeId: Int, cubeName: String, dims: DimensionCollection, measureIndex: Int): Factor {
        // Every dimension position gets -1, the no-override marker, so the factor covers the whole
        // cube.
        return register(
            cubeId, measureIndex, OverrideOtherCubeData(
                dims, IntArray(dims.count) { -1 }, 0,
                measureIndex, cubeId, cubeName, measureIndex
            )
        )
    }

    fun disableBroadcast(factor: Factor) {
        val enableFactor = Factor(factor.data, factor.id, false)
        // A cubeId of 0 means the current cube; otherwise the owning collection, keyed by cube and
        // overridden measure, must already exist.
        if (factor.cubeId == 0) {
            currentCubeFactors.replace(factor, enableFactor)
        } else {
            otherCubeFactors[CubeMeasureKey(
                factor.cubeId,
                factor.data.overrideMeasure
            )]!!.replace(factor, enableFactor)
        }
        // The list is created on the first disable, so disableBroadcastFactors stays null until
        // then.
        _disableBroadcastFactors?.add(enableFactor) ?: run { _disableBroadcastFactors = mutableListOf(enableFactor) }
    }

    fun registerAlias(name: String, data: OverrideData): Factor {
        return currentCubeFactors.registerAlias(name, data)
    }

    override fun getFactor(name: String): Factor {
        return currentCubeFactors.getFactor(name)
    }

    override fun getFactor(data: OverrideData): Factor {
        return currentCubeFactors.getFactor(data)
    }

    private var _disableBroadcastFactors: MutableList<Factor>? = null
    override val disableBroadcastFactors get() = _disableBroadcastFactors
    override val others: Map<CubeMeasureKey, IFactorCollection> get() = otherCubeFactors
    override fun getOtherFactors(cubeId: Int, measureIndex: Int): IFactorCollection {
        val key = CubeMeasureKey(cubeId, measureIndex)
        return otherCubeFactors.getOrPut(key) { InternalFactorCollection(idCounter) }
    }

    override fun iterator(): Iterator<Factor> {
        return currentCubeFactors.iterator()
    }

    fun allFactorIterator(): Sequence<Factor> {
        return otherCubeFactors.values.fold(currentCubeFactors.asSequence()) { acc, other -> acc + other }
    }

    private class InternalFactorCollection(private val idCounter: AtomicInteger) : IFactorCollection {
        private val factors = hashMapOf<OverrideData, Factor>()
        private var _aliases: HashMap<String, Factor>? = null

        fun register(data: OverrideData): Factor {
            // An id is drawn only for new data, so the first factor registered in the whole
            // collection gets 1.
            return factors.getOrPut(data) { Factor(data, idCounter.incrementAndGet()) }
        }

        fun registerAlias(name: String, data: OverrideData): Factor {
            require(name.isNotEmpty())
            // The first registration of a name wins; later calls with that name ignore their data
            // and return the stored factor.
            return (_aliases ?: hashMapOf<String, Factor>().also { _aliases = it })
                .getOrPut(name) { register(data) }
        }

        fun replace(source: Factor, target: Factor) {
            require(source.data == target.data)
            // This fails unless the stored factor for this data equals source; any aliases that
            // named source are then re-pointed to target.
            require(factors.replace(source.data, source, target))
            _aliases?.filter { it.value == source }?.map { it.key }?.toList()?.forEach {
                _aliases?.put(it, target)
            }
        }

        override fun getFactor(name: String): Factor {
            return _aliases?.get(name) ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, name)
        }

        override fun getFactor(data: OverrideData): Factor {
            return factors[data] ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, data)
        }

        override fun iterator(): Iterator<Factor> {
            return factors.values.iterator()
        }

        /**
         * Only the outer collection keeps this list; an inner one throws when asked.
         */
        override val disableBroadcastFactors: List<Factor> get() = throw RuntimeException()
    }
}
