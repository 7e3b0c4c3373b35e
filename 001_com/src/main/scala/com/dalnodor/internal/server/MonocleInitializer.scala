package com.dalnodor.internal.server

import java.util.concurrent.{CountDownLatch, TimeUnit}

import javafx.application.Platform

/**
 * Sets JavaFX up to run headless (Monocle, software rendering) and makes sure its toolkit runs.
 * With `jpro.realMain` the application starts the toolkit itself (Application.launch): the first
 * call only sets the properties, later calls wait for the application's toolkit.
 */
object MonocleInitializer {
  private var calls = 0

  def initialize(): Unit = synchronized {
    calls += 1
    setDefault("glass.platform", "Monocle")
    setDefault("monocle.platform", "Headless")
    setDefault("prism.order", "sw")
    setDefault("java.awt.headless", "true")
    if (System.getProperty("jpro.realMain") == null) startToolkit()
    else if (calls > 1) {
      val deadline = System.currentTimeMillis() + 30000
      while (!toolkitRunning && System.currentTimeMillis() < deadline) Thread.sleep(50)
      startToolkit()
    }
  }

  private def setDefault(key: String, value: String): Unit =
    if (System.getProperty(key) == null) System.setProperty(key, value)

  private def toolkitRunning: Boolean = {
    val f = classOf[com.sun.javafx.application.PlatformImpl].getDeclaredField("initialized")
    f.setAccessible(true)
    f.get(null).asInstanceOf[java.util.concurrent.atomic.AtomicBoolean].get
  }

  private def startToolkit(): Unit = if (!toolkitRunning) {
    val started = new CountDownLatch(1)
    try Platform.startup(() => started.countDown())
    catch { case _: IllegalStateException => started.countDown() }
    started.await(30, TimeUnit.SECONDS)
  }
}
