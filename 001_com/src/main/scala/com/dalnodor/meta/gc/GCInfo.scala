package com.dalnodor.meta.gc

import java.lang.management.ManagementFactory

/** The memory and CPU figures of this JVM and its machine. */
object GCInfo {
  lazy val OSMXBean: com.sun.management.OperatingSystemMXBean =
    ManagementFactory.getOperatingSystemMXBean.asInstanceOf[com.sun.management.OperatingSystemMXBean]
  lazy val memoryMXBean = ManagementFactory.getMemoryMXBean

  private var initialized = false
  /** Reads the beans once, so later reads don't pay for their setup. */
  def init(): Unit = if (!initialized) {
    initialized = true
    OSMXBean.getProcessCpuLoad
    memoryMXBean.getHeapMemoryUsage
  }

  def maxMemory: Long = Runtime.getRuntime.maxMemory
  def usedMemory: Long = Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory
  /** The share of the maximum heap in use, from 0 to 1. */
  def usedMemoryPercent(): Double = usedMemory.toDouble / maxMemory
  def freeSystemMemory: Long = OSMXBean.getFreeMemorySize
  def totalSystemMemory: Long = OSMXBean.getTotalMemorySize
}
