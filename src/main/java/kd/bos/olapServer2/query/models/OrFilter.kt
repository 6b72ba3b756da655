/*
 * Tests dimension keys against an OR of child filters: a key matches when any child matches. When
 * every child is a slice-type AndFilter of DimensionFilters, a bitmap index is built once on first
 * use and answers match directly; otherwise each child is tried in order. Children must be
 * complete before the first match, because the index is cached.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.BitMapCubeDataLockScopes.MemberBitMapCollection
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class OrFilter : ContainerFilter {
	constructor(children: List<Filter>) : super(children) {}
	constructor() : this(ArrayList<Filter>(2)) {}

	override val keyword: String
		get() {
			return "or"
		}

	override fun match(key: IDimensionKeys): Boolean {
		// Falls back to scanning children and stops at the first match; an empty child list
		// matches nothing.
		val bitMapIndex = bitMap.value
		if (bitMapIndex != null) {
			return bitMapIndex.test(key)
		}
		for (item in children) {
			if (item.match(key)) {
				return true
			}
		}
		return false
	}

	// Bitmap index, only available when every child is a slice-type AndFilter made of dimension filters
	private val bitMap: Lazy<MemberBitMapCollection?> = lazy {
		// Dimensions are kept in first-seen order, so every child yields its member arrays in the
		// same column order.
		val dimensions = LinkedHashSet<Dimension>()
		for (item in this.children) {
			if ((item is AndFilter) && item.isSliceType) {
				for (item in item.children) {
					require(item is DimensionFilter)
					dimensions.add(item.dimension)
				}
			} else {
				return@lazy null
			}
		}
		val dimensionList: Array<Dimension> = dimensions.toTypedArray();
		// For each child, one member array is produced per dimension; a dimension the child does
		// not restrict gets all of its members. Example: children (year=2020) and (region=East)
		// give year and region as the dimensions, then [2020], all regions, all years, [East].
		val iter = sequence<Array<Member>> {
			for (item in this@OrFilter.children) {
				require(item is AndFilter)
				val map: MutableMap<Dimension, Array<Member>> = LinkedHashMap()
				for (it in item.children) {
					require(it is DimensionFilter)
					val dim = it.dimension
					map.put(dim, it.members.toTypedArray());
				}
				for (d in dimensionList) {
					val ms = map[d];
					if (ms != null) {
						yield(ms)
					} else {
						yield(d.members.toList().toTypedArray())
					}
				}
			}
		}
		MemberBitMapCollection(dimensionList, size, iter.iterator())
	}
}
