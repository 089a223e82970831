/*
 * Stand-in for the hadith files service (cdn.jsdelivr.net, hadith-api editions), which can't be
 * reached here. It serves the JSON files kept in stubs/hadith-api, one per edition and hadith
 * number (editions/eng-bukhari/1.json and so on), as HadithRepository.fetchText reads them; a
 * file it doesn't hold is a 404.
 */
package com.ixvaria.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object HadithFilesStub {
    /** Starts the service on this machine; port 0 takes a free port. Its base URL is "http://127.0.0.1:<port>/". */
    fun start(root: File = File("stubs/hadith-api"), port: Int = 0): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                try {
                    val file = File(root, exchange.requestURI.path.trimStart('/')).canonicalFile
                    val inside = file.path.startsWith(root.canonicalPath + File.separator)
                    if (!inside || !file.isFile) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.responseHeaders.add("Content-Type", "application/json")
                        exchange.sendResponseHeaders(200, file.length())
                        file.inputStream().use { it.copyTo(exchange.responseBody) }
                    }
                } finally {
                    exchange.close()
                }
            }
            start()
        }
}
