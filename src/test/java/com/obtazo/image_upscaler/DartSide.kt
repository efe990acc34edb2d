/* Plays the Dart side for the tests and the example: calls MainActivity's channels and waits. */
package com.obtazo.image_upscaler

import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.robolectric.Shadows.shadowOf

/** A channel's reply: a value, an error code with its message, or not implemented. */
data class Reply(val value: Any?, val errorCode: String? = null)

fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = CompletableFuture<Reply>()
    flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply.complete(Reply(result)) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.complete(Reply(errorMessage, errorCode)) }
        override fun notImplemented() { reply.complete(Reply(null, "notImplemented")) }
    })
    idleUntil { reply.isDone }
    return reply.get(1, TimeUnit.SECONDS)
}

/** Runs the main looper, its clock going on, until done holds: for work posted to it or delayed. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
