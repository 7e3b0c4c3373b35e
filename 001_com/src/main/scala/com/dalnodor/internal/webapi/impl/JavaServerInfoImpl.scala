/*
 * Exposes the internal statistics object `stats.ServerInfo` through the public
 * `com.dalnodor.webapi.ServerInfo` interface, with each getter forwarding to one member of that
 * object. The class keeps no fields and does no arithmetic, so every figure, including derived
 * ones such as percentages and running time, is computed by `stats.ServerInfo`. Callers may use
 * any getter in any order, since none depends on an earlier call.
 */
package com.dalnodor.internal.webapi.impl

import com.dalnodor.internal.stats

/**
 * Every getter reads `stats.ServerInfo` at call time, with no caching here, so repeated calls can
 * return different values as the server state changes.
 */
class JavaServerInfoImpl extends com.dalnodor.webapi.ServerInfo {
  /**
   * The start time passes through as a raw `Long`, with no conversion to a date or time type in
   * this class.
   */
  override def getStartTime: Long = stats.ServerInfo.startTime

  /**
   * The `Duration` is taken as-is from the statistics object, not computed here from the start
   * time.
   */
  override def getRunningTime: java.time.Duration = stats.ServerInfo.runningTime

  override def getInstancesCreatedCount: Int = stats.ServerInfo.instancesCreated

  override def getInstancesActiveCount: Int = stats.ServerInfo.activeInstancesCount

  override def getInstancesAfkCount: Int = stats.ServerInfo.afkInstancesCount

  override def getViewsCreatedCount: Int = stats.ServerInfo.viewsCreated

  override def getViewsActiveCount: Int = stats.ServerInfo.activeViewsCount

  override def getViewsAfkCount: Int = stats.ServerInfo.afkViewsCount

  override def getActiveWindowsCount: Int = stats.ServerInfo.activeWindowsCount

  override def getFramerate: Int = stats.ServerInfo.framerate

  override def getMaxMemory: Long = stats.ServerInfo.maxMemory

  override def getUsedHeapMemory: Long = stats.ServerInfo.usedHeapMemory

  /**
   * The percentage comes ready-made from the statistics object; it is not derived here from used
   * heap and max memory.
   */
  override def getUsedHeapMemoryPercent: Double = stats.ServerInfo.usedHeapMemoryPercent

  override def getUsedNonHeapMemory: Long = stats.ServerInfo.usedNonHeapMemory

  override def getCommittedNonHeapMemory: Long = stats.ServerInfo.committedNonHeapMemory

  override def getJavaFXCpuUsage: Double = stats.ServerInfo.javaFXCpuUsage

  override def getJavaVersion: String = stats.ServerInfo.javaVersion

  override def getJavaFXVersion: String = stats.ServerInfo.javaFXVersion

  override def getJProVersion: String = stats.ServerInfo.jproVersion

  override def getJProGitCommit: String = stats.ServerInfo.jproGitCommit

  override def getJProBuildTime: Long = stats.ServerInfo.jproBuildTime

  override def getJProMode: String = stats.ServerInfo.jproMode

  override def getJProDeployment: String = stats.ServerInfo.jproDeployment

  /**
   * System memory and disk space figures below pass through unchanged as `Long` values, with no
   * unit conversion in this class.
   */
  override def getFreeSystemMemory: Long = stats.ServerInfo.freeSystemMemory

  override def getTotalSystemMemory: Long = stats.ServerInfo.totalSystemMemory

  override def getCpuSystemLoad: Double = stats.ServerInfo.cpuSystemLoad

  override def getJvmSystemLoad: Double = stats.ServerInfo.jvmSystemLoad

  override def getFreeDiskSpace: Long = stats.ServerInfo.freeDiskSpace

  override def getTotalDiskSpace: Long = stats.ServerInfo.totalDiskSpace

  override def getDefaultJavaEncoding: String = stats.ServerInfo.defaultJavaEncoding

  override def getDefaultJavaLocale: java.util.Locale = stats.ServerInfo.defaultJavaLocale

  override def getDefaultJavaTimeZone: java.util.TimeZone = stats.ServerInfo.defaultJavaTimeZone

  /**
   * There is no `override` here, unlike the other getters. The open instances come from
   * `stats.ServerInfo` and are converted to a `java.util.List` through JavaConverters.
   */
  def getOpenInstances: java.util.List[String] = {
    import scala.collection.JavaConverters._
    // The JavaConverters import is scoped to this method, so its conversions reach no other
    // getter.
    stats.ServerInfo.openInstances.asJava
  }

  /**
   * The map is handed out exactly as `stats.ServerInfo.stats` returns it.
   */
  override def getStats: java.util.Map[String, Object] = stats.ServerInfo.stats
}
