/*
 * Holds OR-combined groups of AND dimension filters as a JSON-mapped list and checks that every OR
 * branch filters on one and the same set of dimensions. Callers build the list through the
 * constructor or `addOrFilter`, then pass the whole collection with a `DimensionCollection` to
 * `getDimensions`, which resolves filter names to dimensions.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

public class OrDimensionFilterItemCollection(
        @JsonProperty("orFilters")
        
        public var orFilters: MutableList<AndDimensionFilterItemCollection> = ArrayList<AndDimensionFilterItemCollection>()) {
    @JsonIgnore()
    fun addOrFilter(item: AndDimensionFilterItemCollection): OrDimensionFilterItemCollection {
        // Appends to the shared list and returns this instance so calls can be chained.
        orFilters.add(item);
        return this;
    }
    
    companion object {
        /**
         * Returns an empty set when there are no branches. For branches on {A,B} then {B,A} it
         * returns {A,B}; branches {A} then {A,B} throw. Names repeated within one branch collapse
         * through `toSet`.
         */
        internal fun getDimensions(dimensionCollection: DimensionCollection, item: OrDimensionFilterItemCollection): MutableSet<Dimension> {
            val dimensions = LinkedHashSet<Dimension>();
            for (filter in item.orFilters) {
                if (filter.andFilters.isEmpty()) {
                    throw Res.getRuntimeException(Res.orDimensionFilterItemCollectionException_1);
                }
                
                else {
                    // every OR branch must filter on the same set of dimensions
                    val curSet = filter.andFilters.map {
                        if (it.values.isEmpty()) {
                            throw Res.getRuntimeException(Res.dimensionFilterItemException_2);
                        }
                        dimensionCollection.get(it.name)
                    }.toSet();
                    // The first branch always gives a non-empty set, so only that branch seeds the
                    // result.
                    if (dimensions.isEmpty()) {
                        dimensions.addAll(curSet);
                    }
                    
                    else if (!(dimensions.size == curSet.size && dimensions.containsAll(curSet))) {
                        throw Res.getRuntimeException(Res.queryTaskBuilderException_5);
                    }
                }
            }
            
            return dimensions;
        }
    }
    
    /**
     * Marked ignored so it is not written to JSON as a property.
     */
    @JsonIgnore()
    fun isEmpty():Boolean {
        return this.orFilters.isEmpty();
    }
}
