package kd.bos.olapServer2.metadata.builds

import java.io.Closeable

import kd.bos.olapServer2.metadata.builds.extend.ExtendCubeBuilder

/**
 * 元数据编辑器入口类
 */
interface IMetadataWriterContext : Closeable {
    /**
     * cube编辑器
     */
    val cubeBuilder: CubeBuilder

    /**
     * 扩展cube编辑器，例如对外cube，部署cube等
     */
    val extendCubeBuilder: ExtendCubeBuilder

    /**
     * 在close前调用保存，save之后还可以继续编辑，然后再save
     */
    fun save()

    /**
     * 是否已经close
     */
    val isClosed: Boolean
}
