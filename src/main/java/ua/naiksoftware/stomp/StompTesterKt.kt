@file:JvmName("StompTesterKt")

package ua.naiksoftware.stomp

/**
 * This entry point never calls onDestroy, so the loops stop only with the process.
 */
fun main(args: Array<String>) {
    StompTester().onCreate()
}
