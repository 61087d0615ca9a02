/*
 * Runs as a JUnit rule, so each test gets a fresh server started before it and shut down after it;
 * tests register per-path answers, the dispatcher records every request and looks up its answer by
 * path, and tests then read back which requests arrived.
 */
package com.bravero.kiwidisktv

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.ExternalResource
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The service's API for a test: MockWebServer on 127.0.0.1:443 with the stand-in's certificate
 * (stubs/hosts points the app's host names here). It answers by path, a new response each time;
 * other paths, such as Glide's images, get 404.
 */
class ApiServer : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Maps an encoded path, without its query, to a response factory; setting a path again
     * replaces its earlier answer.
     */
    private val answers = HashMap<String, () -> MockResponse>()
    /**
     * Synchronized because the dispatcher adds to it on the server's threads while the test thread
     * reads it.
     */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(ArrayList())

    override fun before() {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, null, null)
        // The false argument serves HTTPS directly rather than through a proxy tunnel.
        server.useHttps(sslContext.socketFactory, false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return answers[request.requestUrl.encodedPath()]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        })
        // Port 443 on loopback, the port that https URLs use by default.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun after() {
        server.shutdown()
    }

    fun answer(path: String, json: String) {
        answers[path] = { MockResponse().setBody(json) }
    }

    fun answerStatus(path: String, status: Int) {
        answers[path] = { MockResponse().setResponseCode(status) }
    }

    /**
     * The server reads the request and then drops the connection without any response.
     */
    fun disconnect(path: String) {
        answers[path] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
    }

    /**
     * Iterating a synchronized list needs its lock held, hence the block around filter.
     */
    fun requested(path: String): List<RecordedRequest> =
        synchronized(requests) { requests.filter { it.requestUrl.encodedPath() == path } }

    companion object {
        const val CONTENT_LIST = "/api/tv/content_list"
        const val LOGIN = "/api/tv/login"
        const val CONTENT_VIEW = "/api/tv/content_view"
        const val DOWNPLAY = "/api/tv/downplay"

        /**
         * URLs carry no scheme, as //host/path; MainActivityTest expects the app to hand them back
         * with https: in front.
         */
        fun videoJson(idx: Int, title: String) = """{"idx":$idx,"title":"$title","studio":"스튜디오 $idx",
            "description":"설명 $idx","card":"//www.mediabox.example/card/$idx.png",
            "background":"//www.mediabox.example/background/$idx.png"}"""

        val CATEGORIES = """{"code":1,"bravero":[
            {"catename":"드라마","videos":[${videoJson(101, "바다의 시간")},${videoJson(102, "서울의 밤")}]},
            {"catename":"기타 영상","videos":[${videoJson(201, "바다 여행")}]}]}"""
    }
}
