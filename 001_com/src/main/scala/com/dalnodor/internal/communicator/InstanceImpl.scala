/*
 * Tracks the lifecycle of one application instance tied to a JavaFX window and counts it in the
 * server-wide stats. The instance starts once a first view attaches, and it disposes itself after
 * a minute if no view has ever attached. Reactive bindings turn the tab-closed, disconnected, afk
 * and background states into timestamps. Those timestamps feed the close strategy, and a scheduler
 * rule disposes the instance at the instant the strategy returns. A repeated dispose call only
 * logs.
 */
package com.dalnodor.internal.communicator

import java.lang.ref.WeakReference

import com.dalnodor.WebAPIImpl
import com.dalnodor.internal.config.{CloseInstanceStrategyAPI, Config}
import com.dalnodor.internal.logger.StructuredLogMessage
import com.dalnodor.internal.stats.{InstanceInfo, ServerInfo}
import com.dalnodor.internal.util.Utils
import com.dalnodor.meta.gc.CleanupDetector
import com.dalnodor.meta.stream.Util
import javafx.stage.{Stage, Window}
import one.jpro.jmemorybuddy.JMemoryBuddyLive
import p.Data.Input.ClientInfo
import shared.SharedUtil._
import simplefx.all._
import simplefx.core._
import simplefx.util.Predef.ExtendedList

import Utils.getBrowser

class InstanceImpl(name: String, val suggestedInstanceID: Option[String], var _stage: Window, var onStart: (String, ClientInfo) => Any, var onDispose: () => Any, singletonApp: Boolean = false) extends InstanceInfo {

  // The when and in rules below register with the scheduler, so construction requires that it is
  // already running.
  assert(schedulerIsRunning)
  assert(_stage != null)
  ServerInfo.instancesCreated += 1
  _stage.getProperties.put(Util.IS_APP_OBJECT, null)
  // The first instance is held through a weak reference, so this record alone does not keep it
  // from being collected.
  if (ServerInfo.firstInstance.isEmpty) {
    ServerInfo.firstInstance = Some(new WeakReference(this))
  }

  var isDisposed: Boolean = false
  var closeReason: String = null

  @Bind var stage: Window = _stage
  @Bind val applicationName: String = name
  @Bind var cleanupDetector: CleanupDetector.SimpleCleanupDetector[Any] = null

  var firstClientInfo: Option[ClientInfo] = None

  // the instance starts as soon as the first view is attached
  onceWhen(!views.isEmpty) --> {
    // onceWhen fires a single time, so later views never replace the client info that start logs.
    firstClientInfo = Some(views.head.clientInfo)
    start()
  }

  /**
   * Setting wasStarted stops the one-minute no-view timeout and enables the tab-closed,
   * disconnected and close-scheduling rules. Errors from onStart or from logging are caught, so
   * memory tracking and the show check still run. If no view info was captured, a minimal
   * ClientInfo is passed instead.
   */
  def start(): Unit = {
    wasStarted = true
    startTime = time
    try {
      val clientInfo: ClientInfo = firstClientInfo.getOrElse(ClientInfo.minimal())

      WebAPIImpl.toExtendStage(stage).instance = this
      onStart(instanceID, clientInfo)

      val message: StructuredLogMessage = StructuredLogMessage(
        message = "Instance created",
        fields = ("app_name" -> applicationName) ::
          ("host_name" -> firstClientInfo.flatMap(clientInfo => Utils.getHostName(clientInfo)).getOrElse("Unknown")) ::
          ("instance_id" -> instanceID) ::
          ("browser" -> firstClientInfo.flatMap(clientInfo => getBrowser(clientInfo)).getOrElse("Unknown")) ::
          ("browser_url" -> firstClientInfo.map(clientInfo => clientInfo.browserURL).getOrElse("Unknown")) ::
          ("client_ip" -> firstClientInfo.map(clientInfo => clientInfo.remoteAddr).getOrElse("Unknown")) :: Nil)
      logger.info(message.toString)

    } catch {
      case e: Throwable =>
        logger.error("Error while starting application: ", e)
    }

    if (Config.JPRO.logAllMemUsage || Config.JPRO.logMemUsageAfter > 0) {
      // views.head is read here, so this step expects at least one attached view, as when the view
      // rule triggers start.
      cleanupDetector = views.head.cleanupDetector
    }

    // If onStart never showed the window, it is shown here, but only when it is a Stage.
    if (stage.isShowing == false) {
      logger.warn("Application didn't show the stage. JPro is now calling show()")
      stage match {
        case s: Stage => s.show()
        case _ => //nothing to do ...
      }
    }

  }

  /**
   * Must run on the application thread. A second call keeps the first closeReason. Closing and
   * onDispose run only while the window is still showing, and each is guarded so that a failure in
   * one does not stop the other.
   */
  override def dispose(reason: String): Unit = {
    assert(schedulerIsRunning)
    assert(isApplicationThread)
    if (isDisposed) {
      logger.info("Skip closing instance - it was already closed (id " + instanceID + ", name: " + applicationName + ", newReason: " + reason + ", closeReason: " + closeReason)
      return
    }
    if (stage.isShowing) {
      try {
        stage match {
          case s : Stage => s.close()
          case _ => stage.hide()
        }
      } catch {
        case e : Throwable =>
          logger.error("exception while calling stage.close: ", e)
      }
      try {
        onDispose()
      } catch {
        case e : Throwable =>
          logger.error("exception while calling InstanceImpl.onDispose: ", e)
      }
    }
    WebAPIImpl.toExtendStage(stage).webAPI.callInstanceCloseListeners()
    endTime = Some(time)
    if (Config.JPRO.logMemUsageAfter > 0) {
      in(Config.JPRO.logMemUsageAfter.s) --> {
        logMemUsage
        if (Config.JPRO.logAllMemUsage == false) {
          cleanupDetector = null
        }
      }
    }
    // The window is marked collectable before the references to it are cleared below.
    JMemoryBuddyLive.markCollectable("JPro_App_" + name, _stage)
    isDisposed = true
    closeReason = reason
    _stage = null
    // A null stage makes the stage != null conditions false, which turns off the tab-closed,
    // disconnected and close-scheduling rules.
    stage = null
    this.onStart = null
    this.onDispose = null
    ServerInfo.instances -= this

    views.map(view => view.dispose(reason))

    val message: StructuredLogMessage = StructuredLogMessage(
      message = "Instance closed",
      fields = ("app_name" -> applicationName) ::
        ("host_name" -> firstClientInfo.flatMap(clientInfo => Utils.getHostName(clientInfo)).getOrElse("Unknown")) ::
        ("instance_id" -> instanceID) ::
        ("browser" -> firstClientInfo.flatMap(clientInfo => getBrowser(clientInfo)).getOrElse("Unknown")) ::
        ("browser_url" -> firstClientInfo.map(clientInfo => clientInfo.browserURL).getOrElse("Unknown")) ::
        ("client_ip" -> firstClientInfo.map(clientInfo => clientInfo.remoteAddr).getOrElse("Unknown")) ::
        ("reason" -> reason) ::
        Nil)
    logger.info(message.toString)

  }

  // dispose instances which never received a view
  when(!wasStarted) ==> {
    // wasStarted is checked again because a view may have attached during the minute.
    in(1 * minute) --> {
      if (!wasStarted) {
        logger.warn("Instance " + name + " no view within 1 minute")
        dispose("no view within 1 minute")
      }
    }
  }

  /**
   * This holds only after start, with no views left and the window not yet disposed, when the last
   * view stopped because its tab closed.
   */
  @Bind var tabClosed  : Boolean                = <--(wasStarted && views.isEmpty && stage != null && lastViewStopReason == Some(CloseReason.tabClosed))
  @Bind var tabCloseTime  : Option[Time]                = None

  // The timestamp is cleared when the condition ends, for example when a view reattaches.
  tabClosedBindable --> {
    if (tabClosed) {
      tabCloseTime = Some(time)
    } else {
      tabCloseTime = None
    }
  }

  @Bind var isDisconnected  : Boolean                = <--(wasStarted && views.isEmpty && stage != null)
  @Bind var disconnectTime  : Option[Time]                = None

  isDisconnectedBindable --> {
    if (isDisconnected) {
      disconnectTime = Some(time)
    } else {
      disconnectTime = None
    }
  }

  @Bind var afkTime  : Option[Time]                = None

  afkBindable --> {
    if (afk) {
      afkTime = Some(time)
    } else {
      afkTime = None
    }
  }

  @Bind var backgroundTime  : Option[Time]                = None

  backgroundBindable --> {
    if (background) {
      backgroundTime = Some(time)
    } else {
      backgroundTime = None
    }
  }

  def toInstant(x: Time) = {
    // This converts Time to whole epoch milliseconds and truncates fractions. For example, 1500.7
    // ms becomes epoch plus 1.5 s.
    java.time.Instant.ofEpochMilli((x / millisecond).toLong)
  }
  def toTime(x: java.time.Instant) = {
    x.toEpochMilli * millisecond
  }

  /**
   * This is recomputed whenever the start time or any state timestamp changes. None means no close
   * is planned.
   */
  @Bind var closeTime  : Option[(java.time.Instant, String)] = <--(
    CloseInstanceStrategyAPI.getInstanceAliveInstant(
      toInstant(startTime),
      tabCloseTime.map(toInstant),
      disconnectTime.map(toInstant),
      afkTime.map(toInstant),
      backgroundTime.map(toInstant)))

  // schedules the disposal at the time given by the close strategy, but at least one second from now
  when(!singletonApp && wasStarted && closeTime.isDefined && stage != null) ==> {
    val (closeInstant, reason) = closeTime.get
    // If the strategy's instant lies 30 s ahead, closeIn is 30 s. A past instant gives a negative
    // value, and the max below turns it into 1 s.
    val closeIn = toTime(closeInstant) - time
    if (Config.JPRO.logCloseInstanceStrategy) {
      in(0.01.s) --> {
        logger.info("CloseInstanceStrategy: instance: " + instanceID + " closeIn: " + closeIn + ", reason: " + reason)
      }
    }
    in(1.s max closeIn) --> {
      dispose("close-" + reason)
    }
  }

  // Registration comes last, after all the bindings and rules are set up.
  WebAPIImpl.toExtendStage(stage).instance = this
  ServerInfo.instances ::= this

}
