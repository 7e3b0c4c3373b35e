/*
 * Read-only Java interfaces over instance and server statistics. InstanceInfo offers each figure
 * twice: as an observable read-only property and as a getter for its current value. ServerInfo
 * offers getters only, and getStats bundles figures into one name-keyed map.
 */
package com.dalnodor.webapi

import javafx.beans.property.{ReadOnlyBooleanProperty, ReadOnlyIntegerProperty, ReadOnlyLongProperty}

/** Statistics of one application instance. */
trait InstanceInfo {
  /**
   * The property and the getter carry the same figure, so Java callers can either bind to changes
   * or poll.
   */
  def latencyProperty(): ReadOnlyIntegerProperty
  def getLatency: Int
  def getInitialHostName: String
  def creationTime: Long
  def dataSentWSProperty(): ReadOnlyLongProperty
  def getDataSentWS: Long
  def dataReceivedWSProperty(): ReadOnlyLongProperty
  def getDataReceivedWS: Long
  def afkProperty(): ReadOnlyBooleanProperty
  def isAfk: Boolean
  def backgroundProperty(): ReadOnlyBooleanProperty
  def isBackground: Boolean
  def lastActionTimeProperty(): ReadOnlyLongProperty
  def getLastActionTime: Long
  def nodesCreatedProperty(): ReadOnlyIntegerProperty
  def getNodesCreated: Int
  def nodesSynchronizedProperty(): ReadOnlyIntegerProperty
  def getNodesSynchronized: Int
  def nodesCollectedProperty(): ReadOnlyIntegerProperty
  def getNodesCollected: Int
}

/** Statistics of the server. */
trait ServerInfo {
  /**
   * There are no properties here, so these figures are read on each call rather than observed.
   */
  def getStartTime: Long
  def getRunningTime: java.time.Duration
  def getInstancesCreatedCount: Int
  def getInstancesActiveCount: Int
  def getInstancesAfkCount: Int
  def getViewsCreatedCount: Int
  def getViewsActiveCount: Int
  def getViewsAfkCount: Int
  def getActiveWindowsCount: Int
  def getFramerate: Int
  def getMaxMemory: Long
  def getUsedHeapMemory: Long
  def getUsedHeapMemoryPercent: Double
  def getUsedNonHeapMemory: Long
  def getCommittedNonHeapMemory: Long
  def getJavaFXCpuUsage: Double
  def getJavaVersion: String
  def getJavaFXVersion: String
  def getJProVersion: String
  def getJProGitCommit: String
  def getJProBuildTime: Long
  def getJProMode: String
  def getJProDeployment: String
  def getFreeSystemMemory: Long
  def getTotalSystemMemory: Long
  def getCpuSystemLoad: Double
  def getJvmSystemLoad: Double
  def getFreeDiskSpace: Long
  def getTotalDiskSpace: Long
  def getDefaultJavaEncoding: String
  def getDefaultJavaLocale: java.util.Locale
  def getDefaultJavaTimeZone: java.util.TimeZone
  /**
   * Keys are figure names and values are boxed numbers, strings or lists.
   */
  def getStats: java.util.Map[String, Object]
}
