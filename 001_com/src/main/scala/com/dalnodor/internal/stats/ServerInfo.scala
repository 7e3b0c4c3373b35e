/*
 * Gathers the server's figures. Instance and view counts come from the bound instance list; memory
 * and CPU come from the GCInfo beans; disk space is taken from the working directory's file
 * system; the rest are version and JVM default strings. If the object is first touched on the
 * JavaFX application thread, it also starts a per-frame counter and a 1 s timer that publish
 * framerate and the JavaFX thread's CPU share. If it is first touched elsewhere, those two stay 0.
 * stats copies a set of these figures into one map in a fixed order.
 */
package com.dalnodor.internal.stats

import java.lang.management.ManagementFactory
import java.lang.ref.WeakReference

import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.server.JProInitializer
import com.dalnodor.meta.gc.GCInfo
import com.dalnodor.meta.stream.UtilResource
import simplefx.core._

import scala.jdk.CollectionConverters._

/**
 * The server's state and statistics: its instances and views, and the machine's memory, CPU and
 * disk. Started on the JavaFX thread, where the instance list is written; readInstances may be
 * called from any thread.
 */
object ServerInfo {
  val startTime: Long = JProInitializer.startMillis
  /**
   * This is wall-clock time since startTime, so it follows any change to the system clock.
   */
  def runningTime: java.time.Duration = java.time.Duration.ofMillis(System.currentTimeMillis() - startTime)

  var instancesCreated: Int = 0
  var viewsCreated: Int = 0
  @Bind var instances: List[InstanceImpl] = Nil
  var firstInstance: Option[WeakReference[InstanceImpl]] = None

  /**
   * Returns the immutable list as it stands, so a caller can iterate it while the JavaFX thread
   * replaces the field.
   */
  def readInstances(): List[InstanceImpl] = instances

  /** A new id: digits only, so that a numeric instanceID names an instance. */
  def genInstanceID(): String = {
    // The remainder by 10^12 limits an id to at most twelve digits. The loop draws again while a
    // current instance already uses that id.
    var id = ""
    do id = (math.abs(random(RandomGenerator.randomLong)) % 1000000000000L).toString
    while (instanceIDExists(id))
    id
  }
  def instanceIDExists(id: String): Boolean = instances.exists(_.instanceID == id)

  def activeInstancesCount: Int = instances.size
  /**
   * Counts only the instances whose afk flag is set; the afk views are the views of those
   * instances.
   */
  def afkInstancesCount: Int = instances.count(_.afk)
  def activeViewsCount: Int = instances.map(_.views.size).sum
  def afkViewsCount: Int = instances.filter(_.afk).map(_.views.size).sum
  /**
   * Counts every showing JavaFX window in the JVM, not one instance's windows.
   */
  def activeWindowsCount: Int = javafx.stage.Window.getWindows.asScala.count(_.isShowing)
  def openInstances: List[String] = instances.map(i => s"${i.applicationName} ${i.instanceID} ${i.instanceState}")

  /** Frames per second of the JavaFX thread, counted over the last second. */
  @volatile var framerate: Int = 0
  /** Share of one core the JavaFX thread used over the last second, from 0 to 1. */
  @volatile var javaFXCpuUsage: Double = 0.0

  private val threadMXBean = ManagementFactory.getThreadMXBean
  private var frames = 0
  private var lastFXCpuTime = 0L
  /**
   * The thread id is captured only when initialized on the application thread; otherwise it is -1
   * and the timers below never start.
   */
  private val fxThreadID = if (isApplicationThread) Thread.currentThread().getId else -1L
  if (isApplicationThread) {
    // Counts rendered frames; the 1 s tick copies the count and resets it, so framerate is the
    // number of frames in the last second, for example 60.
    everyFrame --> { frames += 1 }
    every(1.s) --> {
      framerate = frames
      frames = 0
      // Thread CPU time is in nanoseconds, so the growth over a one-second tick divided by 1e9 is
      // a share of one core: 250000000 ns gives 0.25. The first tick subtracts 0, so it reports
      // all the CPU time the thread has used so far.
      val cpu = if (threadMXBean.isThreadCpuTimeSupported) threadMXBean.getThreadCpuTime(fxThreadID) else 0L
      javaFXCpuUsage = (cpu - lastFXCpuTime) / 1e9
      lastFXCpuTime = cpu
    }
  }

  def maxMemory: Long = GCInfo.maxMemory
  def usedHeapMemory: Long = GCInfo.memoryMXBean.getHeapMemoryUsage.getUsed
  /**
   * This is a percentage from 0 to 100 of the maximum heap, unlike GCInfo.usedMemoryPercent, which
   * runs from 0 to 1. For example, 512 MB used of 2048 MB gives 25.0.
   */
  def usedHeapMemoryPercent: Double = 100.0 * usedHeapMemory / maxMemory
  def usedNonHeapMemory: Long = GCInfo.memoryMXBean.getNonHeapMemoryUsage.getUsed
  def committedNonHeapMemory: Long = GCInfo.memoryMXBean.getNonHeapMemoryUsage.getCommitted
  def freeSystemMemory: Long = GCInfo.freeSystemMemory
  def totalSystemMemory: Long = GCInfo.totalSystemMemory
  /**
   * The OS bean reports machine and process load from 0 to 1, and a negative value when the load
   * is not available.
   */
  def cpuSystemLoad: Double = GCInfo.OSMXBean.getCpuLoad
  def jvmSystemLoad: Double = GCInfo.OSMXBean.getProcessCpuLoad
  /**
   * Both disk figures describe the file system that holds the process's working directory.
   */
  def freeDiskSpace: Long = new java.io.File(".").getUsableSpace
  def totalDiskSpace: Long = new java.io.File(".").getTotalSpace

  def javaVersion: String = System.getProperty("java.version")
  def javaFXVersion: String = System.getProperty("javafx.runtime.version")
  def jproVersion: String = UtilResource.jproVersion
  def jproGitCommit: String = UtilResource.gitCommit
  def jproBuildTime: Long = UtilResource.buildTime
  def jproMode: String = Config.JPRO.mode
  def jproDeployment: String = Config.JPRO.deployment
  def defaultJavaEncoding: String = java.nio.charset.Charset.defaultCharset().name
  def defaultJavaLocale: java.util.Locale = java.util.Locale.getDefault
  def defaultJavaTimeZone: java.util.TimeZone = java.util.TimeZone.getDefault

  /** Every figure above by name. */
  def stats: java.util.Map[String, Object] = {
    // A LinkedHashMap keeps the keys in insertion order. The cast boxes the numbers into Integer,
    // Long or Double, and openInstances goes in as a java.util.List.
    val m = new java.util.LinkedHashMap[String, Object]()
    def put(k: String, v: Any): Unit = m.put(k, v.asInstanceOf[Object])
    put("startTime", startTime)
    put("runningTime", runningTime.toString)
    put("instancesCreated", instancesCreated)
    put("instancesActive", activeInstancesCount)
    put("instancesAfk", afkInstancesCount)
    put("viewsCreated", viewsCreated)
    put("viewsActive", activeViewsCount)
    put("viewsAfk", afkViewsCount)
    put("windowsActive", activeWindowsCount)
    put("framerate", framerate)
    put("javaFXCpuUsage", javaFXCpuUsage)
    put("maxMemory", maxMemory)
    put("usedHeapMemory", usedHeapMemory)
    put("usedHeapMemoryPercent", usedHeapMemoryPercent)
    put("usedNonHeapMemory", usedNonHeapMemory)
    put("committedNonHeapMemory", committedNonHeapMemory)
    put("freeSystemMemory", freeSystemMemory)
    put("totalSystemMemory", totalSystemMemory)
    put("cpuSystemLoad", cpuSystemLoad)
    put("jvmSystemLoad", jvmSystemLoad)
    put("freeDiskSpace", freeDiskSpace)
    put("totalDiskSpace", totalDiskSpace)
    put("javaVersion", javaVersion)
    put("javaFXVersion", javaFXVersion)
    put("jproVersion", jproVersion)
    put("openInstances", openInstances.asJava)
    m
  }
}
