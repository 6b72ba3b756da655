/*
 * Converts a query filter into one match bitmap per dimension and, for the computing
 * (DSAsDynamicCalc) and stored (DSAsStored) scenarios, builds a MultiDimensionAggComputingUnit.
 * The unit's axes hold the hit dynamic members in expanded form, plus the stored members that go
 * with them. All work runs once in init: buildAxis builds each dimension's axis and scans it into
 * one shared MemberRangeAnalyzer, and the key comparer is taken from that analyzer only after the
 * loop. Each finished unit then drives FilterWalker4Expanded to produce that scenario's expanded
 * Filter. A DSOutputFilter is also built for the dimensions that the filter covers with the
 * stored-full bitmap.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.ScenarioTypes
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.DynamicCalcMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSOutputFilter

/**
 * At least one of forDSAsD and forDSAsS must be true, or init throws IllegalArgumentException; a
 * false flag leaves its unit and expanded filter null, except when some dimension's bitmap is
 * Empty.
 */
class ExpandedDimensionFilter(
    sourceFilter:Filter?,
    val cube: Cube,
    /**
     * 此参数默认为False
     */
    public val includeDynamicMemberWhenNullFilter:Boolean=false,
    /**
     * 计算上下文范围内，完成单动态成员的展开
     */
    public val forDSAsD:Boolean=true,
    /**
     * 存储上下文范围内，完成单动态成员的展开，同时还需要完成组动态成员的展开
     */
    public val forDSAsS:Boolean=false
    ){
    //是否包含需要计算的动态成员，即展开后，是否仍然存在动态成员
    private var _containCalc:Boolean = false
    //计算需要展开的维度成员
    val unitDSAsD:MultiDimensionAggComputingUnit?
    //存储需要展开的维度成员
    val unitDSAsS:MultiDimensionAggComputingUnit?
    //维度key相等的比较器
    val equalityComparer: IEqualityComparer<IDimensionKeys>
    //对扫描出来的数据过滤掉不需要的路径
    val dsOutputFilter: IDimensionKeysFilter
    //每个维度提取出来的位图信息
    val matchBitmapTypes:List<MatchBitmapType>
    //计算上下文范围内，展开后的Filter
    val expandedFilterDSAsD:Filter?
    //存储上下文范围内，展开后的Filter
    val expandedFilterDSAsS:Filter?

    val containCalc:Boolean
        get()=_containCalc

    init {
        require(forDSAsD||forDSAsS)
        // bitmaps is read by dimension index below, so it must hold one entry per cube dimension
        // in cube.dimensions order.
        val bitmaps = FilterWalker4MatchBitmap.walk(sourceFilter, cube,includeDynamicMemberWhenNullFilter)
        // This analyzer is shared by every buildAxis call, and the equality comparer and long
        // converter are taken from it only after the loop, once every axis has been scanned into
        // it.
        val analyzer =MemberRangeAnalyzer(cube)

        var unitDSAsD=if(forDSAsD) MultiDimensionAggComputingUnit(cube) else null
        var unitDSAsS=if(forDSAsS) MultiDimensionAggComputingUnit(cube) else null

        val matchBitmapTypesList=ArrayList<MatchBitmapType>(bitmaps.size)
        val pairs=ArrayList<Pair<Int, INumberSetFilter>>()

        for (i in 0 until cube.dimensions.count) {
            val dimension=cube.dimensions[i]
            val bitmap=bitmaps[i]
            // An Empty bitmap means nothing can match on this dimension: both units become fresh
            // units with no axes, even a disabled one, and the loop stops, so matchBitmapTypes
            // keeps only the types of the dimensions before this one.
            if (bitmap.matchBitmapType==MatchBitmapType.Empty){
                unitDSAsD=MultiDimensionAggComputingUnit(cube)
                unitDSAsS=MultiDimensionAggComputingUnit(cube)
                break
            }
            matchBitmapTypesList.add(bitmap.matchBitmapType)
            if(unitDSAsD!=null){
                val axisAsD=buildAxis(dimension, bitmap, analyzer, ScenarioTypes.DSAsDynamicCalc)
                if (axisAsD!=null){
                    unitDSAsD.add(axisAsD)
                }
            }
            if(unitDSAsS!=null){
                val axisAsD=buildAxis(dimension, bitmap, analyzer, ScenarioTypes.DSAsStored)
                if (axisAsD!=null) {
                    unitDSAsS.add(axisAsD)
                }
            }
            // Identity comparison: only the shared storedFullBitmap instance qualifies, and only
            // on dimensions with D-stored members; each pair carries the dimension index and its
            // calculated-member filter for DSOutputFilter.
            if(bitmap===DynamicCalcMatchBitmap.storedFullBitmap){
                if(dimension.existAnyDStoredMember){
                    pairs.add(Pair(i,dimension.isCalculatedMemberFilter))
                }
            }
        }

        this.unitDSAsD=unitDSAsD
        this.unitDSAsS=unitDSAsS

        // The computing unit sets containCalc first; the stored unit or
        // fixedDSAsStored4ContainCalc can only turn it on, never off.
        unitDSAsD?.let {
            _containCalc=it.isAnyUnit
        }

        unitDSAsS?.let {
            _containCalc=_containCalc||it.isAnyUnit||fixedDSAsStored4ContainCalc(bitmaps)
        }

        equalityComparer=analyzer.createEqualityComparer()

        (equalityComparer as? TargetKeyEqualityComparer)?.let { it.converter = analyzer.tryCreateLongConverter() }

        matchBitmapTypes = matchBitmapTypesList

        // With no stored-full dimension to screen, every scanned key passes.
        dsOutputFilter=if(pairs.isEmpty()) AlwaysTrueDimensionKeysFilter else DSOutputFilter(pairs.toTypedArray())

        // A null unit or a null sourceFilter gives a null expanded filter.
        this.expandedFilterDSAsD=unitDSAsD?.let { FilterWalker4Expanded.walk(sourceFilter, it)}
        this.expandedFilterDSAsS=unitDSAsS?.let{FilterWalker4Expanded.walk(sourceFilter,it)}

    }

    override fun toString(): String {
        return "DSAsD: $expandedFilterDSAsD\nDSAsS: $expandedFilterDSAsS"
    }

    /**
     * Builds one dimension's axis for one scenario from the bitmap type, scans it into analyzer
     * even when it is empty, and returns null when it has no units; Empty or any other type
     * throws, which init avoids by stopping at an Empty bitmap first.
     */
    private fun buildAxis(dimension: Dimension,
                          bitmap: AbstractMatchBitmap,
                          analyzer: MemberRangeAnalyzer,
                          scenarioType: ScenarioTypes
                          ): Axis?{
        val axis=Axis(dimension,bitmap.matchBitmapType)
        when (bitmap.matchBitmapType) {
            MatchBitmapType.Full->when(scenarioType){
                //在计算上下文中
                ScenarioTypes.DSAsDynamicCalc->{
                    //并非所有的成员都存储了缓存，只有单动态成员才存储了缓存，将命中的动态成员直接添加到Axis中
                    val cacheCalculatedMembers = getCacheCalculatedMembers(dimension, scenarioType)
                    if(cacheCalculatedMembers.isNotEmpty()){
                        cacheCalculatedMembers.forEach{
                            val expressionUnit = it.getExpandedExpression(scenarioType)
                            axis.add(expressionUnit)
                        }
                    }
                }
                //在存储上下文中
                ScenarioTypes.DSAsStored->{
                    //并非所有的成员都存储了缓存，只有单动态成员才存储了缓存，将命中的动态成员直接添加到Axis中
                    val cacheCalculatedMembers = getCacheCalculatedMembers(dimension, scenarioType)
                    // The DynamicCalcAndStored members are added unexpanded only when the
                    // scenario's cache has members, so a Full bitmap on a dimension without cached
                    // members gives no axis.
                    if(cacheCalculatedMembers.isNotEmpty()){
                        cacheCalculatedMembers.forEach{
                            val expressionUnit = it.getExpandedExpression(scenarioType)
                            axis.add(expressionUnit)
                        }
                        //分别获取store的动态成员列表
                        with(MemberCollection) { dimension.members.getDynamicCalcAndStoredMembers() }.forEach{
                            axis.add(it)
                        }
                    }
                }
            }
            //指Match或FullStored
            MatchBitmapType.StoredFull, MatchBitmapType.Match->{
                //添加动态成员
                addCalculateMembersToAxis(dimension,bitmap,axis,scenarioType)
                //在计算的上下文范围内，满掩码的匹配结果中不存在存储成员，因为不存在单动态成员和组维度成员
                if(bitmap.matchBitmapType==MatchBitmapType.StoredFull){
                    // StoredFull adds plain stored members only in the stored scenario and only
                    // after some dynamic member was hit, so in DSAsDynamicCalc this axis holds
                    // just expanded members.
                    if(axis.units.isNotEmpty()){
                        //这是一个DS成员，存在两种展开可能
                        //1、DTemp，计算过程为：D
                        //2、STemp，计算过程为：D+S
                        if(scenarioType==ScenarioTypes.DSAsStored) {
                            addStoredMembersToAxis(dimension, bitmap, axis,ScenarioTypes.DSAsStored)
                        }
                    }
                }
                else{//Match
                    // Match: e.g. hits {A, B, C} with only B cached give B's expansion followed by
                    // plain A and C.
                    addStoredMembersToAxis(dimension,bitmap,axis,scenarioType)
                }
            }
            else->throw RuntimeException()
        }

        analyzer[dimension].scan(axis)

        return if(axis.units.isEmpty()) null else axis
    }

    /**
     * 将动态成员添加到Axis
     */
    private fun addCalculateMembersToAxis(dimension: Dimension, bitmap: AbstractMatchBitmap, axis: Axis,scenarioType: ScenarioTypes) {
        //并非所有的成员都存储了缓存，只有单动态成员才存储了缓存，将命中的动态成员直接添加到Axis中
        val cacheCalculatedMembers = getCacheCalculatedMembers(dimension, scenarioType)
        // A single-member bitmap is checked directly against the cache; otherwise the marked
        // members are intersected with it, and nothing is added when cloneBitSet returns null.
        val onlyOneBit = with(DynamicCalcMatchBitmap) { bitmap.onlyOne }
        if(onlyOneBit!=null){
            if(cacheCalculatedMembers.contains(onlyOneBit)){
                //获取展开过的单动态成员
                val expressionUnit = onlyOneBit.getExpandedExpression(scenarioType)
                axis.add(expressionUnit)
            }
        }
        else {
            val bitSetEx = with(DynamicCalcMatchBitmap) { bitmap.cloneBitSet() } ?: return
            val calculateMembers = bitSetEx.members
            //取动态成员列表和缓存中的动态成员列表的交集
            calculateMembers.retainAll(cacheCalculatedMembers)
            if (calculateMembers.isNotEmpty()) {
                calculateMembers.forEach {
                    val expressionUnit = it.getExpandedExpression(scenarioType)
                    axis.add(expressionUnit)
                }
            }
        }
    }


    /**
     * 添加存储成员到Axis
     */
    private fun addStoredMembersToAxis(dimension: Dimension, bitmap: AbstractMatchBitmap, axis: Axis,scenarioType: ScenarioTypes) {
        // Mirror of addCalculateMembersToAxis over the same cache set: members that it expands are
        // skipped here and the rest go in unexpanded, so no member lands on the axis in both
        // forms.
        val cacheCalculatedMembers = getCacheCalculatedMembers(dimension, scenarioType)
        val onlyOneBit = with(DynamicCalcMatchBitmap) { bitmap.onlyOne }
        if(onlyOneBit!=null){
            if(!cacheCalculatedMembers.contains(onlyOneBit)) {
                axis.add(onlyOneBit)
            }
        }else {
            val bitSetEx = with(DynamicCalcMatchBitmap) { bitmap.cloneBitSet() } ?: return
            val storedMembers = bitSetEx.members
            //将存储的成员添加到Axis中，缓存中的成员不添加
            storedMembers.removeAll(cacheCalculatedMembers)
            axis.addAll(storedMembers)
        }
    }

    /**
     * DSAsStored draws on isDynamicCalcMemberFilter and DSAsDynamicCalc on
     * isCalculatedMemberFilter, so one member can be expanded in one scenario and kept plain in
     * the other.
     */
    private fun getCacheCalculatedMembers(dimension: Dimension,scenarioType: ScenarioTypes): MutableSet<Member> {
        when(scenarioType){
            ScenarioTypes.DSAsStored->{
                return dimension.members.isDynamicCalcMemberFilter.members
            }
            ScenarioTypes.DSAsDynamicCalc->{
                return dimension.members.isCalculatedMemberFilter.members
            }
        }
    }

    /**
     * DS是否包含动态上下文计算
     * 当前已选择出来的DS成员是否包含了计算态
     */
    private fun fixedDSAsStored4ContainCalc(bitmaps: Array<AbstractMatchBitmap>): Boolean {
        // Only dimensions with D-stored members count: Full answers true at once, StoredFull or
        // Match answer true when any calculated member's position is marked, and Empty is passed
        // over; every dimension is checked, even those past the point where init's loop stopped.
        for (i in 0 until cube.dimensions.count) {
            val dimension=cube.dimensions[i]
            if (dimension.existAnyDStoredMember) {
                val bitmap=bitmaps[i]
                when(bitmap.matchBitmapType) {
                    MatchBitmapType.Empty ->{}
                    //展开到单级动态成员的计算态上下文中
                    MatchBitmapType.Full->return true
                    MatchBitmapType.StoredFull,MatchBitmapType.Match->{
                        //被选中的成员存一部分计算态
                        val dsMembers=dimension.members.isCalculatedMemberFilter.cloneWithoutFrozen()
                        if(dsMembers.members.any { bitmap.isMark(it.position) }){
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
