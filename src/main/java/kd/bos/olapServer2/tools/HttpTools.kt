/*
 * Sends recovery-file requests to a remote web server over HttpURLConnection and normalizes IP
 * address strings. remoteGetRecoveryFiles and transportRecoveryFile each open a POST connection
 * and set headers, including the Authorization token. The caller's action or a file copy then
 * drives the body. Afterwards the connection goes to validateResult, which turns a non-200 reply
 * into a RuntimeException built from the error stream, and then to safeClose, which closes the
 * input stream and disconnects. The address helpers resolve a string with InetAddress and bracket
 * IPv6 results.
 */
package kd.bos.olapServer2.tools

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

/**
 * A tools class for HTTP
 */
class HttpTools {
    companion object {

        /**
         * Inside the companion, this::class is the companion class, so log lines use its name as
         * the logger name.
         */
        private val logger = LoggerFactory.getLogger(this::class.java);

        /**
         * 通过输出参数定制各种请求的输入参数，使用本方法需要注意：
         * 1. 里面没有处理具体的异常，需要在调用时处理;
         * 2. 为了使连接可以重用，即使抛异常，也会先validateResult（）等。
         */
        fun remoteGetRecoveryFiles(socketAddress: String, startLsn: Long, token: String, action: (HttpURLConnection) -> Unit) {

            val conn = URL("http://$socketAddress/bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn").openConnection() as HttpURLConnection

            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.useCaches = false
                conn.setRequestProperty("Content-Type", "text/plain")
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate")
                conn.setRequestProperty("ClientVersion", "2")
                // startLsn travels as a request header, not in the body.
                conn.setRequestProperty("startLsn", "$startLsn")
                conn.setRequestProperty("Authorization", token)

                // The caller writes any body and reads the response through conn; an exception
                // from action reaches the caller after the finally block runs.
                action.invoke(conn)
            } finally {
                // This runs even when action throws, and a non-200 code raises a RuntimeException
                // here.
                Companion.validateResult(conn)
                Companion.safeClose(conn)
            }

        }

        /**
         * transportation. Client send http request with a file
         */
        fun transportRecoveryFile(socketAddress: String, token: String, cubeNameNew: String, inputFile: File) {
            try {
                // copy the file to the conn controller machine
                transportRecoveryFileCore(socketAddress, cubeNameNew, inputFile, token)
            } catch (ex: Exception) {
                // 异常信息中含有#HttpCommandExecutor200时，转换为复制异常抛出
                if (ex.message?.contains("#HttpCommandExecutor200") == true) {
                    // A message containing the marker is turned into a RuntimeException whose
                    // message is Res.replicationSlaveException_3, with the original as its cause;
                    // any other exception is rethrown unchanged.
                    throw RuntimeException(Res.replicationSlaveException_3, ex)
                } else {
                    throw ex
                }
            }
        }

        private fun transportRecoveryFileCore(socketAddress: String, cubeNameNew: String, inputFile: File, token: String) {
            val conn = URL("http://$socketAddress/bos-olap-webserver/services/dbmanage/transportFile").openConnection() as HttpURLConnection
            var outputChannel: WritableByteChannel? = null
            var ous: OutputStream? = null
            var sent = false
            try {
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.useCaches = false
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    conn.setRequestProperty("Accept-Encoding", "gzip,deflate")
                    conn.setRequestProperty("ClientVersion", "2")
                    conn.setRequestProperty("cubeName", cubeNameNew)
                    conn.setRequestProperty("fileName", inputFile.name)
                    conn.setRequestProperty("Authorization", token)
                    // Fixed-length streaming sends the file size as Content-Length without
                    // buffering the body, so exactly that many bytes must be written.
                    conn.setFixedLengthStreamingMode(inputFile.length())

                    // copy the file to the conn controller machine
                    ous = conn.outputStream
                    outputChannel = Channels.newChannel(ous)
                    // One 4096-byte buffer is reused for each round: read fills it, flip limits it
                    // to the bytes just read so they can be written, and clear resets it for the
                    // next read; the loop ends when read returns -1 at end of file.
                    val buffer = ByteBuffer.allocate(4096)
                    // use closes the file channel and its stream even when the copy fails.
                    Channels.newChannel(FileInputStream(inputFile)).use { inputChannel ->
                        while (inputChannel.read(buffer) >= 0) {
                            buffer.flip()
                            /* Write remaining data */
                            outputChannel!!.write(buffer)
                            buffer.clear()
                        }
                    }
                    sent = true
                } catch (t: Throwable) {
                    // Any failure while setting up or copying is rethrown with only its message
                    // text, naming the cube and the address.
                    throw RuntimeException("transport recovery file[$cubeNameNew] to[$socketAddress] error:${t.message}")
                }
            } finally {
                // sent becomes true only after the full body is written; only then is the response
                // validated, otherwise the connection is just disconnected.
                if (sent) {
                    // Closing the output stream ends the request body before the response code is
                    // read.
                    ous?.close()
                    outputChannel?.close()
                    Companion.validateResult(conn)
                    Companion.safeClose(conn)
                } else {
                    conn.disconnect()
                }
            }
        }


        /**
         * 验证返回结果是否成功
         * 由于连接被Dispose时，其HTTP流将未读，可能会引起连接在重用时出现问题，
         * 所以，验证HTTP response code是否是200，如果不是就尝试读取错误流。
         */
        private fun validateResult(conn: HttpURLConnection) {
            // Reading responseCode sends the request if it has not gone out yet.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                val strBuilder = StringBuilder()
                // errorStream can be null when there is no body, which leaves the text empty;
                // lines are joined with the system line separator, so lines "a" and "b" give "a",
                // the separator, then "b".
                conn.errorStream?.let { BufferedReader(InputStreamReader(it, "utf-8")) }?.use { reader ->
                    var line = reader.readLine()
                    val lineSeperator = System.lineSeparator()
                    while (line != null) {
                        if (strBuilder.isNotEmpty()) {
                            strBuilder.append(lineSeperator)
                        }
                        strBuilder.append(line)
                        line = reader.readLine()
                    }
                }
                if (conn.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // 500 error
                    val exInfo = JsonHelper.mapper.readValue(strBuilder.toString(), ExceptionInfo::class.java)
                    logger.error(exInfo.errorMsg, exInfo.stackTrace)
                    throw RuntimeException(exInfo.errorMsg)
                }
                // Any other non-200 code uses the raw error text as the message.
                throw RuntimeException(strBuilder.toString())
            }
        }

        /**
         * 防止一些异常时，Http流不能释放，而导致socket一直占用进而超出系统容量的情况。
         */
        @Throws(IOException::class)
        private fun safeClose(conn: HttpURLConnection?) {
            if (conn != null) {
                // getInputStream throws IOException for error status codes, so the stream is
                // closed only on 200.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream?.close()
                }
                // disconnect runs whatever the status code was.
                conn.disconnect()
            }
        }

        fun getStandardIpAddress(ipAddress: String): String {
            val inetAddress = getInetAddressByString(ipAddress)
            // IPv4 addresses come back in dotted form; for IPv6 the %scope suffix is removed and
            // the address is wrapped in brackets, so fe80::1%5 gives [fe80:0:0:0:0:0:0:1].
            return if (inetAddress is Inet4Address) {
                inetAddress.hostAddress
            } else "[" + inetAddress.hostAddress.split("%")[0] + "]"
        }

        /**
         * 解析 internet 地址字符串为 [InetAddress] 对象
         *
         * eg: "10.20.7.114%5"
         */
        fun getInetAddressByString(ipAddress: String): InetAddress {
            try {
                // getByName accepts a literal address or a host name to look up; any failure is
                // rethrown through Res.getRuntimeException with the input string.
                return InetAddress.getByName(ipAddress)
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.netException_1, ipAddress)
            }

        }
    }
}
