/*
 * Reads, optionally completes, checks and writes back a replication setup made of node, master and
 * slave settings. read runs a SAX handler that fills a fresh ReplicationConf as each element
 * closes. If auto master is on and the file left both replication flags false, buildDefaultMaster
 * then turns the node into a master, filling empty locations from rootPath. save writes the three
 * sections in a fixed order, with backupPath under slave; the parser matches only on element
 * names, so it reads that value back into the node settings. checkValid can then require that both
 * directories exist.
 */
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Each group starts with its constructor defaults, so any element missing from the file keeps that
 * default value.
 */
class ReplicationConf(
        val _node : NodeConfig = NodeConfig(),
        val _master : MasterConfig = MasterConfig(),
        val _slave : SlaveConfig = SlaveConfig()
        ){
    companion object {
        /**
         * Equals the NodeConfig field name, so it works as a key into the reflected field map.
         */
        const val BACKUP_PATH = "backupPath"
        const val BACKUP_DIR = "backupDir"
        /**
         * Names of the subdirectories created under rootPath when buildDefaultMaster finds no redo
         * or backup path.
         */
        const val REDO_DIR="redoDir"
        const val BACKUP="backup"
        /**
         * Messages go to standard output. A file with no masterReplication element keeps the
         * default true, so auto master leaves that config unchanged.
         */
        fun read(file: File, isAutoMaster:Boolean, rootPath:String):ReplicationConf{
            val sAXParserFactory = SAXParserFactory.newInstance();
            // Turning off external general and parameter entities keeps the parser from loading
            // entity content outside the file.
            sAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            sAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            val sAXParser  =  sAXParserFactory.newSAXParser();
            val conf = ReplicationConf()
            sAXParser.parse(file, SAXParserHandler(conf))
            if(isAutoMaster)
            {
               var preMsg ="The service enabled auto masterNode"
                if(conf._slave.slaveReplication==false&&conf._master.masterReplication==false)
                {
                    buildDefaultMaster(rootPath,conf)
                    preMsg+=",config master node success"
                    println(preMsg)
                }else{
                    preMsg+=",keep original config"
                    println(preMsg)
                }
            }else println("The service disabled auto masterNode,keep original config")
            return conf
        }

        /**
         * The map holds already parsed values. The redo fallback therefore runs only when redoPath
         * was set to empty text, because the default working directory is not empty.
         */
        private fun buildDefaultMaster(rootPath: String,config:ReplicationConf) {
            val initNodeConfigMap = parseInitNodeConfig(config)
            var vip=initNodeConfigMap["vip"]
            if(vip.isNullOrEmpty())
            {
                vip="127.0.0.1"
            }
            config._node.vip=vip
            var redoDir=initNodeConfigMap["redoPath"]
            if (redoDir.isNullOrEmpty()) {
                redoDir = Paths.get(rootPath,REDO_DIR).toString()
                FileTools.autoMakeDir(redoDir)
            }
            config._node.redoPath=redoDir

            //默认在主目录下创建备份目录
            var backupDir = initNodeConfigMap[BACKUP_PATH]
            // backupPath defaults to an empty string, so without a backupPath element this creates
            // rootPath/backup if it is missing and uses its absolute path.
            if (backupDir.isNullOrBlank())
            {
                backupDir = Paths.toFile(rootPath, BACKUP).run {
                    if (!exists()) mkdirs()
                    absolutePath
                }
            }
            // Both branches above leave backupDir non-null.
            config._node.backupPath = backupDir!!
            //主节点bindPort无效时为0
            var bindPort=initNodeConfigMap["bindPort"]?.toIntOrNull()
            config._master.bindPort= if(bindPort==null||bindPort<0) 0 else bindPort
            //主节点同步开启
            config._master.masterReplication=true
            //从节点同步关闭
            config._slave.slaveReplication=false

        }

        /**
         * The node and master field names do not overlap, so filling both into one map overwrites
         * nothing.
         */
        private fun parseInitNodeConfig(config: ReplicationConf): Map<String,String> {
            //通过反射获取需要配置的initNodeConfig
            val resMap = hashMapOf<String,String>()
            initObjectFieldsMap(config._node, resMap)
            initObjectFieldsMap(config._master,resMap)
            return resMap
        }
        private fun initObjectFieldsMap(obj:Any, configMap:HashMap<String,String>)
        {
            // Kotlin stores each constructor property in a backing field of the same name. Field
            // names that do not start with a letter are skipped.
            val fields=obj::class.java.declaredFields
            for (field in fields) {
                val fieldName=field.name
                val firstChar=fieldName[0]
                if(firstChar in 'a'..'z'||firstChar in 'A'..'Z')
                {
                    // Builds the getter name by capitalizing the first letter, so serverID calls
                    // getServerID. A list such as synSlavesID is stored as its toString form, for
                    // example "[1, 2]".
                    val fieldValue=obj::class.java.getDeclaredMethod("get${fieldName.replaceFirst(firstChar,firstChar.uppercaseChar())}").invoke(obj)
                    if(fieldValue!=null)configMap[fieldName]=fieldValue.toString()
                }
            }
        }
    }

    /**
     * Checks redoPath first, so when both paths are missing only the redo error is thrown.
     */
    fun checkValid() {
        if (!Paths.toFile(_node.redoPath).exists()) {
            throw Res.getRuntimeException("redoPath ${_node.redoPath} is not exists")
        }
        if (!Paths.toFile(_node.backupPath).exists()) {
            throw Res.getRuntimeException("backupPath ${_node.backupPath} path is not exists")
        }
    }

    /**
     * The stream is closed by use even if writing throws. Elements come out as config > node,
     * master, slave, indented and encoded as UTF-8.
     */
    fun save(file: File) {
        val transformerFactory = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        val transformerHandler = transformerFactory.newTransformerHandler()
        val transformer = transformerHandler.transformer
        transformer.setOutputProperty("encoding", "UTF-8")
        transformer.setOutputProperty("indent", "yes")
        file.safeOutputStream().use { fos ->
            val result = StreamResult(fos)
            transformerHandler.setResult(result)
            transformerHandler.startDocument()
            transformerHandler.startElement("", "", "config", null)
            transformerHandler.writeNodeConfig()
            transformerHandler.writeMasterConfig()
            transformerHandler.writeSlaveConfig()
            transformerHandler.endElement("", "", "config")
            transformerHandler.endDocument()
        }
    }

    private fun TransformerHandler.writeNodeConfig() {
        startElement("", "", "node", null)
        writeNode("serverId", _node.serverID.toString())
        writeNode("redoPath", _node.redoPath)
        writeNode("redoKeepSegments", _node.redoKeepSegments.toString())
        writeNode("enableStat", _node.enableStat.toString())
        writeNode("vip", _node.vip)
        writeNode("forceRecoveryLsn", _node.forceRecoveryLsn.toString())
        endElement("", "", "node")
    }

    private fun TransformerHandler.writeMasterConfig() {
        startElement("", "", "master", null)
        writeNode("bindPort", _master.bindPort.toString())
        writeNode("enableWriteDisk", _master.enableWriteDisk.toString())
        // Writes one synSlavesID element per entry; the parser adds each of them back to the list
        // in the same order.
        _master.synSlavesID.forEach {
            writeNode("synSlavesID", it.toString())
        }
        writeNode("masterReplication", _master.masterReplication.toString())
        endElement("", "", "master")
    }

    private fun TransformerHandler.writeSlaveConfig() {
        startElement("", "", "slave", null)
        writeNode("slaveReplication", _slave.slaveReplication.toString())
        writeNode("host", _slave.host)
        writeNode("port", _slave.port.toString())
        //备份目录随从节点配置一起写出
        writeNode("backupPath", _node.backupPath)
        endElement("", "", "slave")
    }

    /**
     * No attributes are written. The whole text goes out in one characters call.
     */
    private fun TransformerHandler.writeNode(nodeName: String, content: String) {
        startElement("", "", nodeName, null)
        characters(content.toCharArray(), 0, content.toCharArray().size)
        endElement("", "", nodeName)
    }

    class NodeConfig constructor(
            // server编号，在复制时每个server编号不同
            var serverID:Int = 1,
            // 产生的同步恢复日志路径
            var redoPath:String=System.getProperty("user.dir"),
            // 保留的同步日志段数
            var redoKeepSegments:Int = 1024,
            //是否开启统计
            var enableStat:Boolean = true,
            //ip地址
            var vip:String="127.0.0.1",
            //备份文件存放目录
            var backupPath:String="",
            //强制恢复到某一lsn
            var forceRecoveryLsn:Boolean = false
    )
    class MasterConfig constructor(
            //是否开启服务器数据同步
            var masterReplication: Boolean = true,
            //主节点监听端口
            var bindPort:Int = 16060,
            //  从节点数组
            var synSlavesID: ArrayList<Byte> = arrayListOf(),
            // 是否启动写磁盘复制恢复日志
            var enableWriteDisk: Boolean = true
    )
    class SlaveConfig constructor(
            // 是否开启数据同步
            var slaveReplication: Boolean = false,
            // 主节点IP地址
            var host:String= "127.0.0.1",
            // 主节点服务端口
            var port:Int = 16060
    )

    /**
     * Matches only on qName and ignores the parent element, so a known tag sets its field anywhere
     * in the document. Unknown tags and the section elements are ignored.
     */
    class SAXParserHandler @JvmOverloads constructor(
            private val config:ReplicationConf
            ):DefaultHandler(){
        /**
         * Trimmed text of the current element, gathered over all its characters() callbacks; each
         * end tag reads it as its value.
         */
        val trim get() = text.trim()
        private var text=""
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            super.startElement(uri, localName, qName, attributes)
            // Clearing on each start tag keeps the text of an earlier sibling out of the next
            // element's value.
            text=""
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            // A parser may split one text node over several calls, so the pieces are appended.
            text+=String(ch!!,start,length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            when(qName){
                "serverId" -> {
                    // Non-numeric text gives serverID 0. toBoolean in the branches below gives
                    // true only for "true" in any letter case; anything else gives false.
                    config._node.serverID = trim.toIntOrNull()?:0
                }
                "redoPath" -> {
                    config._node.redoPath= trim
                }
                "redoKeepSegments" -> {
                    // Unlike the other numeric fields, a bad value here falls back to the 1024
                    // default instead of 0.
                    config._node.redoKeepSegments= trim.toIntOrNull()?:1024
                }
                "vip"->{
                    config._node.vip = trim
                }
                "enableStat" -> {
                    config._node.enableStat = trim.toBoolean()
                }
                "backupPath" -> {
                    config._node.backupPath = trim
                }
                "forceRecoveryLsn"->{
                    config._node.forceRecoveryLsn=trim.toBoolean()
                }
                "bindPort" -> {
                    config._master.bindPort = trim.toIntOrNull()?:0
                }
                "enableWriteDisk" -> {
                    config._master.enableWriteDisk = trim.toBoolean()
                }
                "synSlavesID" -> {
                    // Only values from -128 to 127 fit, so "200" adds 0. Reading appends to
                    // whatever the list already holds.
                    config._master.synSlavesID.add(trim.toByteOrNull()?:0)
                }
                "masterReplication" -> {
                    config._master.masterReplication = trim.toBoolean()
                }
                "slaveReplication" -> {
                    config._slave.slaveReplication = trim.toBoolean()
                }
                "host" -> {
                    config._slave.host = trim
                }
                "port" -> {
                    config._slave.port = trim.toIntOrNull()?:0
                }
            }
        }
    }
}
