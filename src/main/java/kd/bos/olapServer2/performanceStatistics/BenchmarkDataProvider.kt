/*
 * Builds a throwaway benchmark cube on disk and serves fixed query and computing commands against
 * it. The constructor writes an index.json that names one cube and a cube.json that describes
 * thirteen dimensions, one object measure and a Year/Entity partition. It then reads that metadata
 * back into an OlapWorkspace and a CubeWorkspace. Each of the three getters fills its command list
 * on the first call and caches it, so later calls return the same list. close releases the cube
 * workspace before the olap workspace and then deletes the written files, once only.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import java.nio.file.Files
import java.util.UUID
import kotlin.math.min

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools

/***
 *用来提供基准测试用的数据立方体
 */
@Suppress("SpellCheckingInspection")
class BenchmarkDataProvider(val benchmarkPath:String,val onlyUnitTest: Boolean): Closeable {

    /**
     * The same name goes into index.json, becomes the cube folder name and is passed to
     * getCubeWorkspace, so all three stay in step through this one value.
     */
    private val _cubeName = "cubeBenchmarkTest"
    /**
     * The three workspace fields are assigned at the end of init, only after both JSON files exist
     * on disk.
     */
    val olapWorkspace:OlapWorkspace
    val cubeWorkspace:CubeWorkspace
    val cube: Cube


    /**
     * Member names are index-based, account0 to account9999. The command builders slice by index
     * up to account4020 and entity49, so these sizes must stay above those bounds.
     */
    val accounts = Array(10000) { "account$it" }
    val entities = Array(1000) { "entity$it" }
    val years = arrayOf("FY2018","FY2019","FY2020","FY2021","FY2022")
    val periods = Array(12){ "M_M$it" }
    val scenarios = arrayOf("QRpt","FRpt")
    val process = arrayOf("CC","EJE","EICA","EIT")
    val currencies = arrayOf("EC","PC","CNY","HKD","USD")
    val auditTrails = arrayOf("ATTotal","DataCollection","EntityInput","ADJE","CWP")
    val changeTypes=arrayOf("EndingBalance","YTD","CurrentPeriod","BBOY","BFLY")
    val internalCompanys = Array(5000){"internalCompany$it"}
    val multiGAAPs= arrayOf("PRCGAAP","HKGAAP")
    val dataSorts = arrayOf("Budget","CRate")
    val versions = arrayOf("V1","V2")
    /**
     * This name must match the measure name written in MeasuresJson.
     */
    private val _mainMeaName = "FMONEY"

    /**
     * These caches stay empty until the matching getter first runs; the getters use emptiness to
     * decide whether to build them.
     */
    private val _selectCommandInfos = ArrayList<SelectCommandInfo>()
    private val _computingCommandInfos = ArrayList<ComputingCommandInfo>()
    private val _computingFelCommandInfos = ArrayList<ComputingCommandInfo>()
    init {
        // The index file lists the cubes under benchmarkPath; here it lists only the benchmark
        // cube.
        val indexJson =  """
            {
                "cubes":["$_cubeName"]
            }
            """

        // Every dimension block has the same shape. Its members array comes from joinMembers, so
        // member ids are fresh UUIDs on every construction.
        @Suppress("LocalVariableName", "SpellCheckingInspection")
        val AccountsJson="""{
            "name": "Account",
            "defaultMemberName": "",
            "continuousData": false,
            "dataFormat": "dk",
            "indexFormat": "mv3",
            "allowNull": false,
            "members":[${joinMembers(accounts)}]
        }"""

        @Suppress("LocalVariableName")
        val EntityJson="""{
		"name": "Entity",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(entities)}]
	}"""

        // Year, Period, Scenario and Currency are declared with continuousData true and dataFormat
        // "rk"; the other nine use false and "dk".
        @Suppress("LocalVariableName")
        val YearsJson="""{
		"name": "Year",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(years)}]
	}"""

        @Suppress("LocalVariableName")
        val PeriodJson="""{
		"name": "Period",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(periods)}]
	}"""

        @Suppress("LocalVariableName")
        val ScenarioJson="""{
		"name": "Scenario",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(scenarios)}]
	}"""

        @Suppress("LocalVariableName")
        val ProcessJson="""{
		"name": "Process",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(process)}]
	}"""

        @Suppress("LocalVariableName")
        val CurrencyJson="""{
		"name": "Currency",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(currencies)}]
	}"""

        val auditTrailJson="""{
		"name": "AuditTrail",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(auditTrails)}]
	}"""

        val changeTypeJson="""{
		"name": "ChangeType",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(changeTypes)}]
	}"""

        val internalCompanyJson="""{
		"name": "InternalCompany",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(internalCompanys)}]
	}"""

        val multiGAAPJson="""{
		"name": "MultiGAAP",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(multiGAAPs)}]
	}"""

        val dataSortJson="""{
		"name": "DataSort",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(dataSorts)}]
	}"""

        val versionJson="""{
		"name": "Version",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(versions)}]
	}"""

        // This is a bare "measures" property fragment rather than an object. It is spliced into
        // the cube object right after the dimensions array.
        @Suppress("LocalVariableName")
        val MeasuresJson="""
       "measures": [{
		"name": "FMONEY",
		"dataType": "object",
		"allowNull": true,
		"dataFormat": "object",
		"isList": false
	}]"""

        // The leading comma lets this fragment follow MeasuresJson directly inside the cube
        // object.
        val partitionsJson= """,
            "partition":{
            "type" : "dimensionPartition.v1",
            "dimensions" : ["Year", "Entity"]
        }
        """

        // The cube name is appended between two raw-string pieces to form the "name" value, and
        // the dimension blocks are then embedded in the order listed.
        val totalJson = StringBuilder().append(
		   """
		   {
			"name": """").append(_cubeName).append("""",
			"dimensions":[$AccountsJson,
			$EntityJson,
			$YearsJson,
			$PeriodJson,
			$ScenarioJson,
			$ProcessJson,
			$CurrencyJson,
			$auditTrailJson,
			$changeTypeJson,
			$internalCompanyJson,
			$multiGAAPJson,
			$dataSortJson,
			$versionJson
			],
			$MeasuresJson
            $partitionsJson
		   }
		""").toString()

        //写Json文件，配置仓库
        Files.write(Paths.get(benchmarkPath,"index.json"), listOf(indexJson))
        // The cube folder sits under benchmarkPath and is named after the cube. mkdirs runs first
        // because Files.write does not create missing parent directories.
        val cubeFolderFile = Paths.toFile(benchmarkPath,_cubeName)
        cubeFolderFile.mkdirs()
        Files.write(Paths.get(cubeFolderFile.absolutePath,"cube.json"), listOf(totalJson))

        //构建元数据，创建Cube实例。
        val olapMetadata = OlapMetadata.ReadFrom(benchmarkPath)
        // The metadata was read from the files written just above, so these writes must come
        // before it.
        olapWorkspace = OlapWorkspace(olapMetadata,benchmarkPath)
        cubeWorkspace = olapWorkspace.getCubeWorkspace(_cubeName)
        cube=cubeWorkspace.metadata
    }

    /**
     * Joins members into JSON objects, adding a comma only once the builder already has content.
     * For example, ["a","b"] gives {"name": "a","id": "<uuid>"},{"name": "b","id": "<uuid>"}, and
     * an empty array gives an empty string.
     */
    private fun joinMembers(names: Array<String>)=StringBuilder().apply {
        names.forEach {
            if(isNotEmpty())append(",")
            append("""{"name": "$it","id": "${UUID.randomUUID()}"}""")
        }
    }.toString()

    /**
     * Builds 50 select commands, one each for entity0 to entity49. Each groups by Process, Account
     * and InternalCompany and pins every other dimension to its first member. It also filters
     * Account to account100..account199 and Entity to that one entity.
     */
    fun getSelectCommandInfos():List<SelectCommandInfo>{
        if(_selectCommandInfos.isEmpty()){
            val mainMesure = cube.measures[0].name
            entities.sliceArray(0 until 50).forEach { entity->
                val selectCommand = SelectCommandInfo()
                selectCommand.addDims(*arrayOf("Process","Account","InternalCompany"))
                cube.dimensions.forEach {
                    // These four dimensions are grouped or filtered separately below, so
                    // return@forEach skips them like a continue.
                    if(it.name == "Account" || it.name == "Process" || it.name=="Entity" || it.name == "InternalCompany") return@forEach
                    selectCommand.addFilter(it.name, it.members[0].name)
                }
                selectCommand.addFilter("Account", *accounts.sliceArray(100 until 200))
                selectCommand.addFilter("Entity", entity)
                selectCommand.addMeasures(*arrayOf(mainMesure))
                _selectCommandInfos.add(selectCommand)
            }
        }
        return _selectCommandInfos
    }
    /**
     * Builds one aggregation command per available processor, capped at the 1000 entities. With 8
     * processors this gives commands for entity0 through entity7, each limited to its own entity.
     */
    fun getComputingCommandInfos():List<ComputingCommandInfo> {
        if(_computingCommandInfos.isEmpty()){
            val computingCommandInfos = _computingCommandInfos

            for (i in 0 until min(availableProcessors, entities.size)) {
                computingCommandInfos.add(createAggComputingCommand(i))
            }
        }
        return _computingCommandInfos
    }

    /**
     * Pins one entity and the first member of most other dimensions, with Period covering the
     * first two months. Account, Process and InternalCompany are left unfiltered.
     */
    private fun createFilter(entityIndex:Int):MutableList<DimensionFilterItem>{
        val filter = ArrayList<DimensionFilterItem>()
        DimensionFilterItem.addFilter(filter,"Entity", arrayOf(entities[entityIndex]))
        DimensionFilterItem.addFilter(filter,"Year", arrayOf(years[0]))
        DimensionFilterItem.addFilter(filter,"Period", arrayOf(periods[0],periods[1]))
        DimensionFilterItem.addFilter(filter,"Scenario", arrayOf(scenarios[0]))
        DimensionFilterItem.addFilter(filter,"Currency", arrayOf(currencies[0]))
        DimensionFilterItem.addFilter(filter,"AuditTrail", arrayOf(auditTrails[0]))
        DimensionFilterItem.addFilter(filter,"ChangeType", arrayOf(changeTypes[0]))
        DimensionFilterItem.addFilter(filter,"MultiGAAP", arrayOf(multiGAAPs[0]))
        DimensionFilterItem.addFilter(filter,"DataSort", arrayOf(dataSorts[0]))
        DimensionFilterItem.addFilter(filter,"Version", arrayOf(versions[0]))

        return filter
    }
    /**
     * Uses the same count and entity mapping as getComputingCommandInfos, but builds expression
     * commands instead of aggregations.
     */
    fun getComputingFelCommandInfos():List<ComputingCommandInfo> {
        if(_computingFelCommandInfos.isEmpty()){
            val computingFelCommandInfos = _computingFelCommandInfos
            for (i in 0 until min(availableProcessors, entities.size)) {
                computingFelCommandInfos.add(createFelComputingCommand(i))
            }
        }
        return _computingFelCommandInfos
    }

    /**
     * Adds three guarded ratio expressions on the Account dimension. For example, account10 gets 0
     * when account11 is 0, and otherwise account12 divided by account11; accounts 20–22 and 30–32
     * follow the same pattern.
     */
    private fun createFelComputingCommand(entityIndex: Int):ComputingCommandInfo {
        val cmd = ComputingCommandInfo()
        cmd.mainDimName = "Account"
        cmd.mainMeaName = _mainMeaName
        val filter = createFilter(entityIndex)
        cmd.filter = filter
        val expressionItem = DragonLambdaExpression()
        expressionItem.expressLeft = accounts[10]
        expressionItem.expression =
            "v('Account.${accounts[11]}')==0?0:v('Account.${accounts[12]}')/v('Account.${accounts[11]}')"
        cmd.addExpression(expressionItem)

        val expressionItem1 = DragonLambdaExpression()
        expressionItem1.expressLeft = accounts[20]
        expressionItem1.expression =
            "v('Account.${accounts[21]}')==0?0:v('Account.${accounts[22]}')/v('Account.${accounts[21]}')"
        cmd.addExpression(expressionItem1)

        val expressionItem2 = DragonLambdaExpression()
        expressionItem2.expressLeft = accounts[30]
        expressionItem2.expression =
            "v('Account.${accounts[31]}')==0?0:v('Account.${accounts[32]}')/v('Account.${accounts[31]}')"
        cmd.addExpression(expressionItem2)
        return cmd
    }

    /**
     * Each of the five slices holds 21 accounts. The first becomes the target and the other 20 are
     * its operands, so account1000 is built from account1001 through account1020.
     */
    private fun createAggComputingCommand(entityIndex:Int):ComputingCommandInfo{
        val command = ComputingCommandInfo()
        command.mainDimName = "Account"
        command.mainMeaName = _mainMeaName

        command.filter = createFilter(entityIndex)
        val aggItems = arrayOf(
            accounts.sliceArray(0 until 21),
            accounts.sliceArray(1000 until 1021),
            accounts.sliceArray(2000 until 2021),
            accounts.sliceArray(3000 until 3021),
            accounts.sliceArray(4000 until 4021)
        )
        aggItems.forEach {
            val expressionItem = AggExpression()
            expressionItem.expressLeft = it[0]
            for (index in 1 until it.size) {
                expressionItem.add(it[index])
            }
            command.expressionItems.add(expressionItem)
        }
        return command
    }

    /**
     * Starts true and is cleared after the first full close, so repeated close calls do nothing.
     */
    private var _closeProvider = true
    /**
     * Removes the cube folder and index.json that init wrote, leaving benchmarkPath itself in
     * place.
     */
    private fun deleteCubeData(){
        FileTools.deleteDir( Paths.get( benchmarkPath,_cubeName).toString().fileSafeConstructor())
        Paths.get( benchmarkPath,"index.json").toString().fileSafeConstructor().delete()
    }
    /**
     * Closes the cube workspace before its parent olap workspace and deletes the files only after
     * both are closed. The flag is cleared last, so a step that throws leaves it set.
     */
    override fun close() {
        if(_closeProvider){
            cubeWorkspace.close()
            olapWorkspace.close()
            deleteCubeData()
            _closeProvider = false
        }
    }
}
