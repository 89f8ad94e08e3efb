package dev.obnodor.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * The update server for the start and the tests: the JDK's HTTP server on 127.0.0.1, serving an update
 * description (update.json) and an APK file that it writes into a folder of its own.
 */
class LocalUpdateServer(versionCode: Long, versionName: String, changelog: List<String>, apkBytes: Int = 300_000) {
    val dir: File = Files.createTempDirectory("update").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/update.json"

    init {
        File(dir, "app.apk").writeBytes(ByteArray(apkBytes) { (it % 251).toByte() })
        val notes = changelog.joinToString(",") { "\"$it\"" }
        File(dir, "update.json").writeText(
            """{"versionCode":$versionCode,"versionName":"$versionName","changelog":[$notes],"size":$apkBytes,"url":"app.apk"}"""
        )
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path.removePrefix("/"))
            if (f.isFile) {
                ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { it.write(f.readBytes()) }
            } else {
                ex.sendResponseHeaders(404, -1); ex.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
