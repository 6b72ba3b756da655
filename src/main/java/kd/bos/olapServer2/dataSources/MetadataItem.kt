/*
 * Base for named metadata items read from JSON. Jackson picks the concrete subclass from the
 * "type" property, and each item carries a name plus an optional string-to-string map of
 * properties. The properties view lazily creates an empty map when JSON gave none and stores it
 * back, so the map written under "properties" is the one callers edited. The companion's
 * forEachItems walks a list that must hold only one given subclass.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.tools.Res

/**
 * Each versioned type name selects one subclass, so "sliceScope.v1" and "sliceScope.v2" bind to
 * SliceScopeItem and SliceScopeItemV2 respectively.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = MemberMetadataItem::class, name = "member.v1"
    ),
    JsonSubTypes.Type(
        value = PartitionMetadataItem::class, name = "partition.v1"
    ),
    JsonSubTypes.Type(
        value = AggFactorMetadataItem::class, name = "aggFactor.v1"
    ),
    JsonSubTypes.Type(
        value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"
    ),
    JsonSubTypes.Type(
        value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"
    ),
    JsonSubTypes.Type(
        value = DefaultValidSetItem::class, name = "validSet.v1"
    ),
    JsonSubTypes.Type(
        value = DefaultValidDataRuleMetadataItem::class, name = "validRule.v1"
    ),
    JsonSubTypes.Type(
        value = DiscretePointScopeItem::class, name = "discretePointScope.v1"
    ),
    JsonSubTypes.Type(
        value = SliceScopeItem::class, name = "sliceScope.v1"
    ),
    JsonSubTypes.Type(
        value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"
    ),
    JsonSubTypes.Type(
        value = PiecewisePairMetadataItem::class, name = "piecewisePair.v1"
    ),
    JsonSubTypes.Type(value = SimpleLevelPartitionMetadataItem::class, name = "partition.v2"),
    JsonSubTypes.Type(value = SliceScopeItemV2::class, name = "sliceScope.v2"),
    JsonSubTypes.Type(value = SimpleLevelPartitionMetadataItem::class, name = "partition.v2"),
    JsonSubTypes.Type(
            value = TagMetadataItem::class, name = "tag.v1"
    ),
    JsonSubTypes.Type(
        value = SimpleMemberMetadataItem::class, name = "simpleMember.v1"
    ),
)
public open class MetadataItem(@JsonProperty("name")public var name:String)
{
    // No-arg form; name starts as an empty string.
    public constructor()
            : this("") {
    }

    @field:JsonProperty("properties")
    private var  _properties:HashMap<String,String>? =  null
    // Built once, on first access. If JSON had no "properties", a new map is assigned to
    // _properties before wrapping, so entries added through the PropertyBag land in the field
    // Jackson serializes.
    @get:JsonIgnore
    public val properties : PropertyBag by lazy {
        var r = _properties
        if(r== null){
            r = HashMap<String, String>()
            _properties = r
            PropertyBag(r)
        }else{
            PropertyBag(r)
        }
    }

    public companion object
    {
      // Calls action for each element in list order, cast to T. The first element that is not a T
      // raises a runtime exception naming its class, after the earlier elements have already been
      // handled. An empty list does nothing.
      internal inline  fun<reified T : MetadataItem>List<MetadataItem>.forEachItems(  action:(T)->Unit) {
         this.forEach {
             if (it is T)
                action(it);
             else
                 throw Res.getRuntimeException(Res.memberMetadataCommandException_1, it.javaClass)
         }
     }
    }
}
