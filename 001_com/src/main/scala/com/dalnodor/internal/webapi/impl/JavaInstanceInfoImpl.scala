/*
 * Exposes a stats InstanceInfo through the public InstanceInfo interface as JavaFX read-only
 * properties. Most metrics get a Simple*Property that is seeded from the source's current value
 * and then kept in step by subscribing to the source's matching bindable. The getters read these
 * mirrored properties, not the source. Times are divided by millisecond to give plain numbers.
 * Latency is computed here as the mean of the per-view average latencies.
 */
package com.dalnodor.internal.webapi.impl

import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.internal.util.Utils
import com.dalnodor.webapi.InstanceInfo
import javafx.beans.property._
import simplefx.all._

class JavaInstanceInfoImpl(instanceInfo : com.dalnodor.internal.stats.InstanceInfo) extends InstanceInfo {

  /**
   * Per-view average latencies in milliseconds are averaged and then truncated by toInt, e.g. 12.4
   * and 15.0 give 13.7, then 13. With no views the result is 0.
   */
  @bindable.getter lazy val latency = average(instanceInfo.views.map(_.averageLatency / millisecond)).toInt
  val _latencyProperty = new SimpleIntegerProperty(latency)
  // Pushes each recomputed latency into the JavaFX property, so listeners on latencyProperty see
  // updates.
  latencyBindable --> (x => _latencyProperty.set(x))
  def latencyProperty(): ReadOnlyIntegerProperty = _latencyProperty
  def getLatency: Int = _latencyProperty.get

  /**
   * Requires the source to be an InstanceImpl with a recorded first client whose headers include
   * Host; otherwise the cast or a get throws.
   */
  def getInitialHostName : String = Utils.getHostName(instanceInfo.asInstanceOf[InstanceImpl].firstClientInfo.get).get
  /**
   * The start time is divided by millisecond, giving a plain millisecond count.
   */
  def creationTime: Long = instanceInfo.startTime.div(millisecond)


  val _dataSentProperty: SimpleLongProperty = new SimpleLongProperty(instanceInfo.dataSent)
  instanceInfo.dataSentBindable --> (x => _dataSentProperty.set(x))
  def dataSentWSProperty(): ReadOnlyLongProperty = _dataSentProperty
  def getDataSentWS: Long = _dataSentProperty.get

  val _dataReceivedProperty: SimpleLongProperty = new SimpleLongProperty(instanceInfo.dataReceived)
  instanceInfo.dataReceivedBindable --> (x => _dataReceivedProperty.set(x))
  def dataReceivedWSProperty(): ReadOnlyLongProperty = _dataReceivedProperty
  def getDataReceivedWS: Long = _dataReceivedProperty.get

  val _afkProperty = new SimpleBooleanProperty(instanceInfo.afk)
  instanceInfo.afkBindable --> (x => _afkProperty.set(x))
  def afkProperty(): ReadOnlyBooleanProperty = _afkProperty
  def isAfk: Boolean = _afkProperty.get

  val _backgroundProperty = new SimpleBooleanProperty(instanceInfo.background)
  instanceInfo.backgroundBindable --> (x => _backgroundProperty.set(x))
  def backgroundProperty(): ReadOnlyBooleanProperty = _backgroundProperty
  def isBackground: Boolean = _backgroundProperty.get

  val _lastActionTimeProperty = new SimpleLongProperty(instanceInfo.lastUserActionTime.div(millisecond))
  // Updates are converted with the same division as the initial value, so the property always
  // holds milliseconds.
  instanceInfo.lastUserActionTimeBindable --> (x => _lastActionTimeProperty.set(x.div(millisecond)))
  def lastActionTimeProperty(): ReadOnlyLongProperty = _lastActionTimeProperty
  def getLastActionTime: Long = _lastActionTimeProperty.get

  val _nodesCreatedProperty = new SimpleIntegerProperty(instanceInfo.nodesCreated)
  instanceInfo.nodesCreatedBindable --> (x => _nodesCreatedProperty.set(x))
  def nodesCreatedProperty(): ReadOnlyIntegerProperty = _nodesCreatedProperty
  def getNodesCreated: Int = _nodesCreatedProperty.get

  val _nodesSynchronizedProperty = new SimpleIntegerProperty(instanceInfo.nodesSynchronized)
  instanceInfo.nodesSynchronizedBindable --> (x => _nodesSynchronizedProperty.set(x))
  def nodesSynchronizedProperty(): ReadOnlyIntegerProperty = _nodesSynchronizedProperty
  def getNodesSynchronized: Int = _nodesSynchronizedProperty.get

  val _nodesCollectedProperty = new SimpleIntegerProperty(instanceInfo.nodesCollected)
  instanceInfo.nodesCollectedBindable --> (x => _nodesCollectedProperty.set(x))
  def nodesCollectedProperty(): ReadOnlyIntegerProperty = _nodesCollectedProperty
  def getNodesCollected: Int = _nodesCollectedProperty.get

  private def average(list : List[Double]): Double = {
    // An empty list returns 0.0 rather than dividing by a size of zero.
    if (list.isEmpty) 0.0 else list.sum / list.size.toDouble
  }
}
