/*
 * Wraps an XObject as an editable, JSON-bound description of a chain of level partitions. Each
 * link names a dimension, optional group and drill-down filter text, a hash size and an optional
 * next link. Every property reads and writes straight through the XObject fields registered in the
 * companion, so the builder keeps no state of its own. build resolves each dimension name against
 * the runtime dimensions and turns the chain into nested SimpleLevelPartitionMetadata. The
 * constructor from metadata goes the other way, and from builds a chain out of a list of items in
 * list order.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import kd.bos.olapServer2.dataSources.SimpleLevelPartitionMetadataItem
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.partitions.SimpleLevelPartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

@JsonPropertyOrder("type", "dimension", "groups", "hashSize", "drillDownFilter", "next")
class SimpleLevelPartitionBuilder(x: XObject): PartitionBuilder(x) {
    @JsonCreator
    constructor(): this(XObject())
    {
        PartitionBuilder.select(this);
    }
    constructor(source: SimpleLevelPartitionMetadata): this(XObject())
    {
        XObject.loading(x, source.xId) {
            select(this);
            dimension = source.dimension.name;
            drillDownFilter = source.drillDownFilter;
            groups = source.group;
            hashSize = source.hashSize;
            // next is converted recursively, so one new builder is made for each link of the
            // source chain.
            next = source.next?.let { SimpleLevelPartitionBuilder(it) }
        }
    }
    var dimension : String
        get()
        {
            return x.getValue(DIMENSION_FIELD) as String;
        }
        set(value)
        {
            x.setValue(DIMENSION_FIELD, value);
        }
    var groups : String?
        get()
        {
            return x.getValueWithNull(GROUPS_FIELD) as String?;
        }
        set(value)
        {
            x.setValue(GROUPS_FIELD, value);
        }
    var hashSize : Int
        get()
        {
            return x.getValue(HASH_SIZE_FIELD) as Int;
        }
        set(value)
        {
            x.setValue(HASH_SIZE_FIELD, value);
        }
    var drillDownFilter : String?
        get()
        {
            return x.getValueWithNull(DRILL_DOWN_FILTER_FIELD) as String?;
        }
        set(value)
        {
            x.setValue(DRILL_DOWN_FILTER_FIELD, value);
        }
    var next : SimpleLevelPartitionBuilder?
        get()
        {
            // Each read makes a new builder around the stored XObject, so two reads are different
            // instances; equals compares them by field values instead.
            return (x.getValueWithNull(NEXT_FIELD) as XObject?)?.let { SimpleLevelPartitionBuilder(it) }
        }
        set(value)
        {
            // Only the wrapped XObject is stored, and setting null clears the link, which ends the
            // chain here.
            x.setValue(NEXT_FIELD, value?.x);
        }

    /**
     * Recursion follows next until a link is null, so a chain of three builders yields three
     * nested metadata objects.
     */
    override fun build(runtimeDimensions: DimensionCollection): SimpleLevelPartitionMetadata {
        return SimpleLevelPartitionMetadata(
            x.id,
            runtimeDimensions.get(dimension),
            drillDownFilter,
            groups,
            hashSize,
            next?.build(runtimeDimensions)
        )
    }
    /**
     * The whole next chain is compared through recursive equals, and the XObject id is not
     * compared, so builders with different ids but the same fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is SimpleLevelPartitionBuilder &&
            other.dimension == dimension &&
            other.groups == groups &&
            other.hashSize == hashSize &&
            other.drillDownFilter == drillDownFilter &&
            other.next == next;
    }
    override fun hashCode(): Int {
        var res = dimension.hashCode();
        // The hash is a plain sum over the same fields that equals uses, so it stays consistent
        // with equals and also ignores the id.
        res += (groups?.hashCode() ?: 0) + hashSize.hashCode();
        res += drillDownFilter?.hashCode() ?: 0;
        res += next?.hashCode() ?: 0;
        return res;
    }

    companion object {
        /**
         * dimension is registered as a not-null string, which is why its getter casts without a
         * null check while groups and drillDownFilter allow null.
         */
        val DIMENSION_FIELD = XSystemFieldContainer.registerNotNullStringField("dimension", 1601);
        val DRILL_DOWN_FILTER_FIELD = XSystemFieldContainer.registerStringField("drillDownFilter", 1602);
        val GROUPS_FIELD = XSystemFieldContainer.registerStringField("groups", 1603);
        val HASH_SIZE_FIELD = XSystemFieldContainer.registerIntField("hashSize", 1604);
        val NEXT_FIELD = XSystemFieldContainer.registerXObjectField("next", 1605);

        /**
         * Text with no double quote, as written by serializeGroups, has every single quote turned
         * into a double quote before parsing; ordinary double-quoted JSON is parsed as it is.
         */
        fun deserializeGroups(str: String): GroupItem {
            val newStr = if (str.contains('"')) str else str.replace('\'', '"');
            return JsonHelper.mapper.readValue(newStr, GroupItem::class.java);
        }
        fun deserializeFilter(str: String): FilterItem {
            // This follows the same quote rule as deserializeGroups: text with no double quote,
            // such as ['a','b'], becomes ["a","b"] before it is parsed into a FilterItem.
            val newStr = if (str.contains('"')) str else str.replace('\'', '"');
            return JsonHelper.mapper.readValue(newStr, FilterItem::class.java);
        }

        fun serializeGroups(g: GroupItem): String {
            val str = JsonHelper.mapper.writeValueAsString(g);
            // Every double quote becomes a single quote, so {"k":["a"]} becomes {'k':['a']}, the
            // form that deserializeGroups turns back.
            return str.replace('"', '\'');
        }
        fun serializeFilter(f: FilterItem): String {
            val str = JsonHelper.mapper.writeValueAsString(f);
            return str.replace('"', '\'');
        }

        fun from(items: List<SimpleLevelPartitionMetadataItem>): SimpleLevelPartitionBuilder
        {
            // An empty list fails here with IllegalArgumentException; otherwise the first item
            // becomes the returned head.
            require(items.isNotEmpty());
            val res = SimpleLevelPartitionBuilder();
            var cur = res;
            for ((i, item) in items.withIndex())
            {
                if (i != 0)
                {
                    val next = SimpleLevelPartitionBuilder();
                    cur.next = next;
                    cur = next;
                }
                cur.dimension = item.name;
                // Groups and filters are stored as ordinary double-quoted Jackson JSON, not in the
                // single-quote form of serializeGroups; both deserialize functions accept either
                // form.
                cur.groups = item.groups?.let { JsonHelper.mapper.writeValueAsString(it) }
                cur.hashSize = item.hashSize;
                cur.drillDownFilter = item.drillDownFilter?.let { JsonHelper.mapper.writeValueAsString(it) };
            }
            return res;
        }
        const val UNGROUP_FLAG : Short = -1;
    }
    /**
     * Each key maps to its list of strings, and LinkedHashMap keeps the keys in insertion order.
     */
    class GroupItem: LinkedHashMap<String, FilterItem>()
    class FilterItem: ArrayList<String>()
}
