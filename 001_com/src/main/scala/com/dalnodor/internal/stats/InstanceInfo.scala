/*
 * Tracks one application instance's lifecycle and usage as simplefx bindables, so the derived
 * values recompute when their inputs change. Start and end times, keep-alive time, the views list
 * and the oldest view are plain settable values. User-action time, AFK and background flags,
 * traffic totals and node counts are derived from the views or the oldest view. Those feed
 * instanceState, which sorts the instance into one of four states. Implementers supply the
 * suggested ID, stage, application name, cleanup detector and disposal.
 */
package com.dalnodor.internal.stats

import com.dalnodor.internal.config.Config
import com.dalnodor.meta.gc.CleanupDetector.SimpleCleanupDetector
import javafx.stage.Window
import org.slf4j.LoggerFactory
import simplefx.core._

/**
 * Each state's toString is padded to eight characters so the states line up in columns when
 * printed.
 */
trait InstanceState

case object InstanceActive extends InstanceState {override def toString = "Active  "}

case object InstanceInactive extends InstanceState {override def toString = "Inactive"}

case object InstanceNoUsers extends InstanceState {override def toString = "NoUsers "}

case object InstanceEnded extends InstanceState {override def toString = "Ended   "}

trait InstanceInfo {
  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  def suggestedInstanceID: Option[String]

  // The suggested ID is only used if no other instance has it yet
  val instanceID: String = {
    suggestedInstanceID
        .filter(id => !ServerInfo.instanceIDExists(id))
        .getOrElse(ServerInfo.genInstanceID())
  }

  /**
   * This is negative once systemTime() passes keepAliveTime, and always negative while
   * keepAliveTime keeps its default of 0 s.
   */
  def timeLeft: Time = keepAliveTime - systemTime()

  def runningDuration: Time = time() - startTime

  /**
   * The instance counts as active until endTime is set to Some.
   */
  def active: Boolean = endTime.isEmpty

  def dispose(reason: String)

  def isDisposed: Boolean

  def logMemUsage() = {
    // The no-op callback is there only so the detector refreshes its counts before they are read.
    cleanupDetector.checkForAllCleanups{_ =>}
    val msg = applicationName+": "+" active "+active+" overall "+cleanupDetector.registeredCleanup + " left "+cleanupDetector.cleanupsLeft
    // Integer division is used. With 10 registered and 6 left, 5 < 6 gives a warning; with 5 left
    // it logs info. With 9 registered, 9/2 = 4, so 5 left already warns.
    if (cleanupDetector.registeredCleanup / 2 < cleanupDetector.cleanupsLeft) {
      logger.warn("memoryleak?")
      logger.warn(msg)
    } else {
      logger.info(msg)
    }
  }

  lazy val viewsBindable: B[List[ViewInfo]] = `:=`(Nil: List[ViewInfo])

  def views: List[ViewInfo] = viewsBindable.v
  def views_=(value: viewsBindable.tt): Unit = viewsBindable.set(value)

  def stageBindable: ROBindable[Window]

  def stage: Window

  def cleanupDetectorBindable: Bindable[SimpleCleanupDetector[Any]]

  def cleanupDetector: SimpleCleanupDetector[Any]

  def cleanupDetector_=(v: SimpleCleanupDetector[Any]): Unit

  /**
   * This is the latest lastUserAction over all views, or startTime when there are no views. The
   * setter overrides the binding.
   */
  lazy val lastUserActionTimeBindable = `<--`(
    views.map(_.lastUserAction).fold(startTime)(_ max _)
  )

  def lastUserActionTime: Time = lastUserActionTimeBindable.v
  def lastUserActionTime_=(value: Time): Unit = lastUserActionTimeBindable.set(value)
  /**
   * AFK is true once the instance has ended, or once the idle time reaches Config.AFK_TIME,
   * because the check is the negation of <.
   */
  lazy val afkBindable = `<--`(
    !active ||
    !(ViewInfo.timeS - lastUserActionTime < Config.AFK_TIME)
  )

  def afk: Boolean = afkBindable.v
  def afk_=(value: Boolean): Unit = afkBindable.set(value)
  /**
   * This is true only if every view is in the background, and also true when there are no views.
   */
  lazy val backgroundBindable = `<--`(views.map(_.background).fold(true
  )(_ && _))

  def background: Boolean = backgroundBindable.v
  def background_=(value: Boolean): Unit = backgroundBindable.set(value)
  lazy val startTimeBindable = `:=`(time())

  def startTime: Time = startTimeBindable.v
  def startTime_=(value: Time): Unit = startTimeBindable.set(value)
  lazy val endTimeBindable = `:=`(None:Option[Time])

  def endTime: Option[Time] = endTimeBindable.v
  def endTime_=(value: Option[Time]): Unit = endTimeBindable.set(value)

  lazy val wasStartedBindable: B[Boolean] = `:=`(false)

  def wasStarted: Boolean = wasStartedBindable.v
  def wasStarted_=(value: wasStartedBindable.tt): Unit = wasStartedBindable.set(value)

  def applicationNameBindable: ROBindable[String]
  def applicationName: String

  lazy val keepAliveTimeBindable = `:=`(0 s)

  def keepAliveTime: Time = keepAliveTimeBindable.v
  def keepAliveTime_=(value: Time): Unit = keepAliveTimeBindable.set(value)

  /**
   * These are read-only sums of the per-view traffic counters, and 0 with no views.
   */
  lazy val dataSentBindable = `<--`(views.map(_.dataSent).sum).toROB
  def dataSent: Int = dataSentBindable.v
  lazy val dataReceivedBindable = `<--`(views.map(_.dataReceived).sum).toROB
  def dataReceived: Int = dataReceivedBindable.v

  lazy val oldestViewBindable: Bindable[Option[ViewInfo]] = `:=`(None)

  def oldestView: Option[ViewInfo] = oldestViewBindable.v
  def oldestView_=(value: Option[ViewInfo]): Unit = oldestViewBindable.set(value)

  lazy val lastViewStopReasonBindable = `:=`(None: Option[String])

  def lastViewStopReason: Option[String] = lastViewStopReasonBindable.v
  def lastViewStopReason_=(value: Option[String]): Unit = lastViewStopReasonBindable.set(value)

  /**
   * Node counts come only from the oldest view's serializer, and are 0 while oldestView is None.
   */
  lazy val nodesCreatedBindable: B[Int] = `<--`(oldestView.map(_.serializer.serializer.nodesCreated).getOrElse(0))

  def nodesCreated: Int = nodesCreatedBindable.v
  def nodesCreated_=(value: nodesCreatedBindable.tt): Unit = nodesCreatedBindable.set(value)
  lazy val nodesCollectedBindable: B[Int] = `<--`(oldestView.map(_.serializer.serializer.nodesCollected).getOrElse(0))

  def nodesCollected: Int = nodesCollectedBindable.v
  def nodesCollected_=(value: nodesCollectedBindable.tt): Unit = nodesCollectedBindable.set(value)
  /**
   * This is the number of nodes created minus those collected, for example 120 − 20 = 100.
   */
  lazy val nodesSynchronizedBindable: B[Int] = `<--`(nodesCreated - nodesCollected)

  def nodesSynchronized: Int = nodesSynchronizedBindable.v
  def nodesSynchronized_=(value: nodesSynchronizedBindable.tt): Unit = nodesSynchronizedBindable.set(value)

  /**
   * Ended takes precedence, then having no views, then AFK. Only an active instance with views
   * that is not AFK is InstanceActive.
   */
  lazy val instanceStateBindable: B[InstanceState] = `<--`(
    if (active) {
      if (views.isEmpty) InstanceNoUsers
      else if (afk) InstanceInactive
      else InstanceActive
    } else {
      InstanceEnded
    }
  )

  def instanceState: InstanceState = instanceStateBindable.v

  def instanceState_=(value: instanceStateBindable.tt): Unit = instanceStateBindable.set(value)
}
