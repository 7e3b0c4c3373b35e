package com.dalnodor.internal.stats

import com.dalnodor.meta.gc.CleanupDetector.SimpleCleanupDetector
import com.dalnodor.meta.stream.FXAppSerializer
import com.dalnodor.meta.stream.Util._
import javafx.scene.paint.Color
import org.slf4j.LoggerFactory
import p.Data
import p.Data.Input.ClientInfo
import simplefx.core._

/**
 * One client's view of an instance. While active it is listed in its instance's views and in its
 * stage's views; its user actions, timings and traffic feed the instance's statistics.
 */
trait ViewInfo {
  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  def instance: InstanceInfo
  def clientInfo: ClientInfo
  def serializer: FXAppSerializer
  def cleanupDetector: SimpleCleanupDetector[Any]
  def dispose(reason: String): Unit

  /** Identifies this view's user, e.g. for the cursors of the other views. */
  val userid: String = ServerInfo.genInstanceID()
  /** The color of this user's cursor in other views. */
  val color: Color = Color.hsb(math.abs(userid.hashCode % 360), 0.8, 0.9)

  /** How a view pickles and zips the messages it sends. */
  def pickleState: boopickle.PickleState = boopickle.PickleState.pickleStateSpeed
  object GZip extends com.dalnodor.meta.util.GZip

  @Bind var active: Boolean = false
  var explicitlyClosed: Boolean = false
  var closeTime: Time = 0 s

  /** Commands waiting to be sent with the next message. */
  @Bind var commandsLeft: List[Data.Command] = Nil

  @Bind var lastUserAction: Time = time()
  @Bind var mousePos: Option[(Double, Double)] = None
  @Bind var averageJitter: Time = 0 s
  @Bind var averageLatency: Time = 0 s
  @Bind var background: Boolean = false
  @Bind var dataSent: Int = 0
  @Bind var dataReceived: Int = 0

  // listed in the instance and the stage while active
  activeBindable -->* { (isActive: Boolean) =>
    if (isActive) {
      instance.views = instance.views :+ this
      if (instance.oldestView == null || instance.oldestView.isEmpty) instance.oldestView = Some(this)
    } else {
      instance.views = instance.views.filterNot(_ eq this)
      if (instance.oldestView != null && instance.oldestView.contains(this)) instance.oldestView = instance.views.headOption
    }
    instance.stage match {
      case stage: javafx.stage.Stage =>
        stage.views = if (isActive) stage.views :+ this else stage.views.filterNot(_ eq this)
      case _ =>
    }
  }
}

object ViewInfo {
  /** Messages the clients log. */
  lazy val jsLogger = LoggerFactory.getLogger("com.dalnodor.jslogger")

  /** The time, advancing once a second, so bindings that read it are re-evaluated each second. */
  lazy val timeSBindable: Bindable[Time] = {
    val b = `:=`(systemTime())
    withDetectDisposer(DefaultDetectDisposer)(every(1.s) --> { b := systemTime() })
    b
  }
  def timeS: Time = timeSBindable.v
}
