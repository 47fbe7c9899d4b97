/*
 * Test helpers for WorkManager and the Robolectric main looper: one installs a test WorkManager,
 * the other polls a probe while draining the looper until it yields a value.
 */
package com.fenleren.callgate.service

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf

/**
 * A SynchronousExecutor runs enqueued work on the calling thread, so a test sees its effects right
 * after enqueueing.
 */
internal fun initTestWorkManager(context: Context) =
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

/** Runs the main looper until [probe] gives a value; fails after 20 s. */
internal fun <T : Any> awaitValue(what: String, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(20)
    }
}
