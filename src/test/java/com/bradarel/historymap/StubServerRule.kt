package com.bradarel.historymap

import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.stub.StubServer
import org.junit.rules.ExternalResource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the server stand-in on 127.0.0.1 and points GlobalConfig at it for one test. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        GlobalConfig.urlAPI = server.baseUrl
        GlobalConfig.pubKey = server.publicKeyHex
    }

    override fun after() = server.stop()
}

/** Waits for a callback-style call to answer. */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var result: T? = null
    call { result = it; latch.countDown() }
    check(latch.await(15, TimeUnit.SECONDS)) { "no answer" }
    @Suppress("UNCHECKED_CAST")
    return result as T
}
