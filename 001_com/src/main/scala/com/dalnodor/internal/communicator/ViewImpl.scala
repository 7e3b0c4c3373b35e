/*
 * Streams a JavaFX stage to a remote client and feeds the client's input back into it. The
 * serializer's delta stream fills the buffers `adds`, `changes`, `delets`, `result` and
 * `commands`. On each pre-render pulse of the stage's scene, `sendUpdate` moves those buffers into
 * a `ServerMessageData` and hands it to the abstract `send`. Sends are chained on one Future, so
 * they go out one at a time in message order. `receiveInput` dispatches client messages to command
 * results, file uploads, logging, settings, window actions or the input stream. Every subscription
 * is kept in `disps` and released by `dispose`, which also drops the serializer and marks the view
 * inactive.
 */
package com.dalnodor.internal.communicator

import java.util.function.Consumer

import com.dalnodor.JSFileImpl
import com.dalnodor.WebAPIImpl.{createJSFileImpl, getJSFileByID, getNodeByID, registerView, toExtendNode, toExtendStage}
import com.dalnodor.internal.config.{ApplicationStarter, Config}
import com.dalnodor.internal.logger.StructuredLogMessage
import com.dalnodor.internal.stats.{InstanceInfo, ServerInfo, ViewInfo}
import com.dalnodor.internal.util.Utils
import com.dalnodor.webapi.WebAPI
import com.dalnodor.meta.gc.CleanupDetector.SimplePhantomBasedCleanupDetector
import com.dalnodor.meta.stream.FXAppSerializer
import com.dalnodor.meta.stream.Util._
import javafx.scene.Scene
import javafx.stage.{Stage, Window}
import p.Data._
import p.Data.Input._
import simplefx.all._

import scala.collection.JavaConverters._
import scala.collection.immutable.{HashMap, HashSet}

/**
 * Construction has side effects. It logs, asserts that the scheduler is running and the stage is
 * non-null, counts the view in `ServerInfo.viewsCreated`, registers the view and sets `active`.
 */
abstract class ViewImpl(_instance: InstanceInfo, val clientInfo: ClientInfo) extends ViewInfo {

  /**
   * Resolves the application definition, with an optional new instance ID, into an `InstanceInfo`
   * before delegating to the primary constructor.
   */
  def this(appDef: ApplicationStarter.ApplicationDefinition, clientInfo: ClientInfo, newInstanceID: Option[String]) =
    this(ApplicationStarter.getApplication(ApplicationStarter.withNewInstanceID(appDef, newInstanceID)), clientInfo)

  /**
   * `instance` is a lazy val declared further down, so reading it here during construction
   * evaluates it from `_instance` rather than seeing an uninitialised field.
   */
  private val viewCreatedLogMessage = StructuredLogMessage(message = "View created", fields = List(
    "app_name" -> instance.applicationName,
    "host_name" -> Utils.getHostName(clientInfo).getOrElse("Unknown"),
    "instance_id" -> instance.instanceID,
    "browser" -> Utils.getBrowser(clientInfo).getOrElse("Unknown"),
    "browser_url" -> clientInfo.browserURL,
    "client_ip" -> clientInfo.remoteAddr))
  logger.info(viewCreatedLogMessage.toString)

  def UPDATE_FREQUENCY = second / 30

  /**
   * When overridden to true, `sendUpdate` only sends once `finished` is set, which happens on a
   * pulse with no pending runAfterUpdate tasks.
   */
  def sendWhenFinished = false
  var finished: Boolean = false

  /**
   * Every disposer prepended here is disposed and the list cleared in `dispose`.
   */
  var disps: List[Disposer] = Nil;

  assert(schedulerIsRunning)
  assert(_instance.stage != null, "Stage of Instance was null!")
  ServerInfo.viewsCreated = ServerInfo.viewsCreated + 1

  @bindable lazy val instance: InstanceInfo = _instance;

  @bindable lazy val stage: Window = <*>(instance.stageBindable)

  /**
   * Set to null in `dispose`; after that, `deltaStream` and `inputStream` return null.
   */
  var serializer: FXAppSerializer = new FXAppSerializer(stage, userid, clientInfo.pixelRatio);

  registerView(this)
  active = true
  updated {
    if (serializer != null) {
      serializer.activeBindable := true
    }
  }

  def cleanupDetector: SimplePhantomBasedCleanupDetector[Any] = serializer.cleanupDetector

  def deltaStream = if (serializer != null) serializer.deltaStream else null
  def inputStream = if (serializer != null) serializer.inputStream else null

  /**
   * Commands are prepended and reversed in `sendUpdate`, so they go out in the order they were
   * queued, starting with the server information.
   */
  var commands: List[Command] = List.empty;
  commands ::= ServerInformations(instance.instanceID, Config.JPRO.addInstanceID)

  // move commands queued before the stage was available into the outgoing commands
  disps ::= stageBindable ==> { x =>
    // Because `commandsLeft` is prepended, after the reversal in `sendUpdate` those leftover
    // commands go out after the ones already in `commands`.
    if (x != null) {
      commandsLeftBindable --> { _ =>
        commands = commandsLeft ::: commands
        commandsLeft = Nil
      }
    }
  }

  var lastSceneSize: (Double, Double) = (0.0, 0.0);
  var nextSceneSize: (Double, Double) = (0.0, 0.0);

  var delets: Set[Int] = HashSet();
  /**
   * ID of the first token in `adds`; the token with ID `a` sits at `adds(a - lastStartID)`.
   */
  var lastStartID: Int = 0;
  var adds: scala.collection.mutable.ArrayBuffer[Token] = scala.collection.mutable.ArrayBuffer();
  /**
   * Keyed by token ID, so a later update to the same already-sent token replaces the earlier one.
   */
  var changes: Map[Int, Token] = HashMap();
  var result: Option[Result] = None;

  var changesCount = 0;
  var deltaCount = 0;

  var scenesSent = 0;

  var deltaLastSecond = 0;

  var lastFuture = scala.concurrent.Future[Unit] {}(scala.concurrent.ExecutionContext.Implicits.global); // ensures that two messages are not sent at the same time
  var lastMessageTime = time;

  /**
   * A ping is required when no message has been sent for two seconds.
   */
  def pingRequired(): Boolean = { time - lastMessageTime > 2.s };

  /**
   * Forces one extra message after a message that carried changes. Pulse 1 has changes and sends;
   * pulse 2 has nothing but still sends because this flag is false; pulse 3 sends only if a ping
   * is due.
   */
  var lastChangesEmpty: Boolean = false;

  // Registers `sendUpdate` as a pre-render pulse listener on the current scene; the returned
  // `DetectedDisposer` removes that listener when it is disposed.
  disps ::= stage.sceneBindable ==> { scene =>
    val r: Runnable = () => sendUpdate()
    if (scene != null) {
      scene.addPreRenderPulseListener(r)
      DetectedDisposer {
        scene.removePreRenderPulseListener(r)
      }
    }
  }

  /**
   * Starts at 1 and increases by one for each message actually sent.
   */
  var messageCounter: Int = 1;

  // Once per second, adds the per-second delta count to the running total and resets it.
  disps ::= every(second) --> {
    deltaCount = deltaCount + deltaLastSecond
    deltaLastSecond = 0
  }

  def sendUpdate() {
    val usedTime = time;

    // Pending tasks are taken and cleared first, so tasks registered while they run are left for
    // the next pulse.
    val runAfterUpdateTasks = stage.webAPI.runAfterUpdateTasks
    stage.webAPI.runAfterUpdateTasks = Nil
    if (runAfterUpdateTasks.isEmpty) {
      finished = true;
    }

    val sendFinishCond = if (sendWhenFinished) finished else true;
    // Sends only if there is something to send, the previous message had changes, or no message
    // went out for two seconds (the ping).
    if (sendFinishCond && active && (!adds.isEmpty || !changes.isEmpty || !lastChangesEmpty || !result.isEmpty || !commands.isEmpty || pingRequired)) {
      try {

        // Buffers are snapshotted and replaced with fresh ones on the calling thread, so the
        // background send sees a stable copy while new deltas collect separately.
        lastMessageTime = time;
        lastChangesEmpty = changes.isEmpty;
        val _lastStartID = lastStartID;
        // Example: with `lastStartID` 5, adds for IDs 5–7 and `nextIDVariable` 8, this message
        // carries startID 5 and three adds, and the next buffer starts at 8.
        lastStartID = nextIDVariable;
        val deletsToSend = delets;
        delets = HashSet();
        val addsToSend = adds.toArray;
        adds = scala.collection.mutable.ArrayBuffer();
        val changesToSend = changes;
        changes = HashMap();
        val resultToSend = result;
        result = None;
        val commandsToSend = commands.reverse;
        commands = Nil;

        val messageID = messageCounter;
        messageCounter = messageCounter + 1;

        // Mapping over the previous future runs each send only after the previous one finishes.
        // The inner catch handles every Throwable, so each future completes normally and one
        // failed send does not block later ones.
        lastFuture = lastFuture.map { _ =>
          try {
            // Runs on the global execution context, not the calling thread.
            changesCount = changesCount + changesToSend.size;
            val data = ServerMessageData(
              (usedTime / millisecond).toLong,
              messageID,
              commandsToSend,
              deletsToSend,
              _lastStartID,
              addsToSend,
              changesToSend,
              resultToSend
            );

            if (Config.JPRO.logSentPackageInfo) {
              logger.info("");
              logger.info("Package: ");
              logger.info(s"message: ${messageID}");
              logger.info(s"deletes: ${deletsToSend.size}");
              logger.info(s"startID: ${_lastStartID}");
              logger.info(s"adds   : ${addsToSend.size}");
              logger.info(s"changes: ${changesToSend.size}");
            }

            if (Config.JPRO.logSentData) {
              logger.info(s"Sending: ${data}");
            }

            send(data);
          } catch {
            case e: Throwable => logger.error("JavaFXStreamer: channel push failed!", e);
          }
          ()
        }(scala.concurrent.ExecutionContext.Implicits.global);

      } catch {
        case e: Throwable => logger.error("JavaFXStreamer: channel push failed!", e)
      }
    }

    // The tasks were prepended, so reversing runs them in registration order, after this pulse's
    // message has been queued. A failing task is logged and does not stop the rest.
    runAfterUpdateTasks.reverse.map { f =>
      try {
        f()
      } catch {
        case e: Throwable => logger.error("WebAPI.runAfterUpdate - provided function failed!", e)
      }
    }

  }

  var nextIDVariable = 0;

  /**
   * Hands out sequential IDs from 0; `Add` deltas must arrive in exactly this order.
   */
  def nextID(): Int = {
    val result = nextIDVariable;
    nextIDVariable = nextIDVariable + 1;
    return result;
  }

  // Folds each serializer delta into the pending buffers, counting it in `deltaCount`.
  disps ::= deltaStream.asInstanceOf[EventLike[Delta]] --> { delta =>
    deltaCount = deltaCount + 1
    delta match {
      case Update(a, b) =>
        // An ID at or above `lastStartID` belongs to an unsent add, so it is replaced in place.
        // For example, with `lastStartID` 8, `Update(9, b)` overwrites `adds(1)`. Lower IDs were
        // already sent and become changes.
        if (a >= lastStartID) {
          adds.update(a - lastStartID, b)
        } else {
          changes = changes + (a -> b)
        }
      case Add(i, b) =>
        val expectedID = nextID()
        // Keeps the `adds` index aligned with token IDs, which the update case and the startID
        // sent to the client rely on.
        assert(i == expectedID, s"id $i with token $b had wrong id, expected: $expectedID!")
        adds.append(b)
      case Delete(a) =>
        delets = delets + a
        // A pending change for a deleted token is dropped so it is not sent after the delete.
        changes = changes - a
      case result: Result =>
        scenesSent = scenesSent + 1
        // Only the latest result is kept until the next send.
        this.result = Some(result)
    }
  }

  var closeReason: String = null

  /**
   * Must run on the application thread while the view is active, so a second call fails the first
   * assertion. Steps run in order: close the connection, detach the serializer, dispose
   * subscriptions, mark the view inactive, then log.
   */
  override def dispose(reason: String): Unit = {
    assert(active, s"Can't dispose, the JPro view is no longer active. Close reason was: ${closeReason}")
    assert(schedulerIsRunning)
    assert(isApplicationThread)

    closeConnection(reason, 1)

    serializer.active = false
    serializer = null
    instance.lastViewStopReason = Some(reason)

    disps.foreach(_.dispose());
    disps = Nil;

    active = false;

    closeReason = reason
    closeTime = time

    val logMessage = StructuredLogMessage(message = "View closed", fields = List(
      "app_name" -> instance.applicationName,
      "host_name" -> Utils.getHostName(clientInfo).getOrElse("Unknown"),
      "instance_id" -> instance.instanceID,
      "browser" -> Utils.getBrowser(clientInfo).getOrElse("Unknown"),
      "browser_url" -> clientInfo.browserURL,
      "client_ip" -> clientInfo.remoteAddr,
      "reason" -> reason))
    logger.info(logMessage.toString)
  }

  /**
   * Sets the explicit-close flag before disposing.
   */
  def explicitlyClose(reason: String): Unit = {
    explicitlyClosed = true
    dispose(reason)
  }

  /**
   * Does nothing by default; `dispose` calls it with code 1.
   */
  def closeConnection(reason: String, code: Int) = {}

  /**
   * Called from the global execution context through `lastFuture`, one message at a time and in
   * message order.
   */
  def send(p: ServerMessage): Unit;

  /**
   * Must run on the application thread while the view is active. `messageSize` is added to
   * `dataReceived` after every input has been handled.
   */
  def receiveInput(message: ClientMessageInput, messageSize: Int = 0): Unit = {
    assert(isApplicationThread, "isApplicationThread was " + isApplicationThread)
    assert(active, "Can't proccess input, the JPro view is no longer active.")
    // Client statistics arrive in milliseconds and are converted to durations on a later run.
    message.stats.foreach {
      case ("averageJitter", v) => runLater { averageJitter = millisecond * v; }
      case ("averageLatency", v) => runLater { averageLatency = millisecond * v; }
      case _ => //ignore
    }

    def emitToInputStream(input: InputToken) = {
      def cond = inputStream != null && serializer.stage.showing;
      // defer until the input stream exists and the stage is showing
      if (cond)
        inputStream.asInstanceOf[IEventEmitter[InputToken]].emit(input);
      else {
        onceWhen(cond) --> {
          inputStream.asInstanceOf[IEventEmitter[InputToken]].emit(input)
        }
      }
    }

    // The final `case other` matches everything, so every input in the message is handled.
    message.input.collect {
      case CommandResult(id, result) =>
        stage.webAPI.setCommandResult(id, result);
      case CommandResultError(id, error) =>
        stage.webAPI.setCommandResultError(id, error)
      // Wraps each file as a JSFile. In single-file mode, the first file is stored and its name is
      // passed to the `FileSelectedListener`. The files listener, if set, always gets the whole
      // list.
      case SelectedFiles(id, files) => inFX {
        println("got selected files: " + files.mkString("\n"))
        assert(files.length > 0)
        assert(files.forall(_.objectURL != null), files)
        val jsFiles = files.map(f => createJSFileImpl(this.stage, f.name, f.size, f.objectURL))
        val node = getNodeByID(id)
        if (node.fileUploaderImpl.singleFileActivated) {
          node.fileUploaderImpl.jsFileO = jsFiles.headOption
          node.fileUploaderImpl.onFileSelectedProperty.get match {
            case s: WebAPI.FileSelectedListener => s.handle(jsFiles.head.getFilename())
            case _ =>
          }
        }
        node.fileUploaderImpl.onFilesSelectedProperty.get match {
          case s: Consumer[java.util.List[WebAPI.JSFile]] => s.accept((jsFiles: List[WebAPI.JSFile]).asJava)
          case _ =>
        }
        ()
      }
      case FileDropHover(id, list) =>
        inFX {
          getNodeByID(id).fileUploaderImpl.filesDragOverTypes = list
        }
      case UploadProgress(id, value) =>
        inFX {
          // Incoming progress is capped at 0.99 and never lowered. With stored progress 0.5, a
          // value of 0.3 keeps 0.5 and a value of 1.0 gives 0.99.
          val jsFile: JSFileImpl = getJSFileByID(id);
          // progress never decreases
          jsFile.progress = math.max(math.min(value, 0.99), jsFile.progress);
        }
      case LoggingMessage(msg, level) => level match {
        case TRACE => ViewInfo.jsLogger.trace(s"received msg: ${msg}")
        case DEBUG => ViewInfo.jsLogger.debug(s"received msg: ${msg}")
        case INFO => ViewInfo.jsLogger.info(s"received msg: ${msg}")
        case WARN => ViewInfo.jsLogger.warn(s"received msg: ${msg}")
        case ERROR => ViewInfo.jsLogger.error(s"received msg: ${msg}")
      }
      case ChangedDarkMode(dark) =>
        // run with the scheduler started, stopping it again if it was started here
        try {
          val sched = tryStartSchedulerStart
          try {
            stage.webAPI.darkModeBind = dark
          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          // Logged and rethrown, so the failure propagates out of `receiveInput` and the remaining
          // inputs in the message are skipped.
          case e: Throwable =>
            getLogger.logException(e)
            throw e
        }
      case ChangedPixelRatio(ratio) =>
        try {
          val sched = tryStartSchedulerStart
          try {
            stage.webAPI.devicePixelRatioBind = ratio
          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          case e: Throwable =>
            getLogger.logException(e)
            throw e
        }
      // Repeating the same size does nothing; a new size turns on auto-resize and becomes the
      // stage's preferred size.
      case ChangedSize(width, height) => {
        nextSceneSize = (width, height);
        try {
          val sched = tryStartSchedulerStart
          try {
            if (lastSceneSize != nextSceneSize) {
              lastSceneSize = nextSceneSize;
              stage.autoResize = true;
              stage.prefWH = lastSceneSize;
            }
          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          case e: Throwable =>
            getLogger.logException(e)
            throw e
        }
      }
      case UpdateCookies(cookies) =>
        try {
          val sched = tryStartSchedulerStart
          try {
            stage.webAPI.updateCookies(cookies)
          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          case e: Throwable =>
            getLogger.logException(e)
            throw e
        }
      case UpdateBackground(background) =>
        try {
          val sched = tryStartSchedulerStart
          try {
            this.background = background;
          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          case e: Throwable =>
            getLogger.logException(e)
            throw e
        }
      case WindowClose(id) =>
        // Looks up the window by `windowID` among the stage's windows. A missing window or one
        // that is not a Stage is logged and ignored.
        def findStage() = {
          val candidates = stage.windows
          candidates.find({ w =>
            w.windowID == id
          }) match {
            case Some(w: Stage) => Some(w)
            case Some(w) =>
              logger.warn(s"Window with ID $id is not a Stage in View ${instance.instanceID}")
              None
            case None =>
              logger.warn(s"Window with ID $id not found in View ${instance.instanceID} - might be closed already")
              None
          }
        }
        runLater { findStage().map(s => s.close()) }
      // Brings the window into the visible area, shifts it by the deltas and then focuses it.
      case WindowMove(id, deltaX, deltaY) =>
        def findStage() = {
          val candidates = stage.windows
          candidates.find({ w =>
            w.windowID == id
          }) match {
            case Some(w: Stage) => Some(w)
            case Some(w) =>
              logger.warn(s"Window with ID $id is not a Stage in View ${instance.instanceID}")
              None
            case None =>
              logger.warn(s"Window with ID $id not found in View ${instance.instanceID} - might be closed already")
              None
          }
        }
        runLater { findStage().map { stage =>
          stage.moveToVissibleArea()
          stage.setX(stage.getX() + deltaX)
          stage.setY(stage.getY() + deltaY)
          focusWindow(stage)
        }}
      case WindowFocus(id) =>
        def findStage() = {
          val candidates = stage.windows
          candidates.find({ w =>
            w.windowID == id
          }) match {
            case Some(w: Stage) => Some(w)
            case Some(w) =>
              logger.warn(s"Window with ID $id is not a Stage in View ${instance.instanceID}")
              None
            case None =>
              logger.warn(s"Window with ID $id not found in View ${instance.instanceID} - might be closed already")
              None
          }
        }
        runLater { findStage().map(focusWindow(_)) }
      // Widths and heights never go below 100. When the left or top edge moves, X or Y shifts by
      // the actual size change, so the opposite edge stays put.
      case WindowResize(id, insets) =>
        val minWidth = 100
        val minHeight = 100
        def findStage() = {
          val candidates = stage.windows
          candidates.find({ w =>
            w.windowID == id
          }) match {
            case Some(w: Stage) => Some(w)
            case Some(w) =>
              logger.warn(s"Window with ID $id is not a Stage in View ${instance.instanceID}")
              None
            case None =>
              logger.warn(s"Window with ID $id not found in View ${instance.instanceID} - might be closed already")
              None
          }
        }
        runLater { findStage().map { stage =>
          val left = insets.left
          val top = insets.top
          val right = insets.right
          val bottom = insets.bottom
          
          if (left != 0) {
            val prevWidth = stage.getWidth()
            // Example: width 150 and left −80 give max(70, 100) = 100, so `diffX` is −50 and X
            // grows by 50.
            stage.setWidth(Math.max(stage.getWidth() + left, minWidth))
            val diffX = stage.getWidth() - prevWidth
            stage.setX(stage.getX() - diffX)
          }
          if (right != 0) {
            stage.setWidth(Math.max(stage.getWidth() + right, minWidth))
          }
          if (top != 0) {
            val prevHeight = stage.getHeight()
            stage.setHeight(Math.max(stage.getHeight() + top, minHeight))
            val diff = stage.getHeight() - prevHeight
            stage.setY(stage.getY() - diff)
          }
          if (bottom != 0) {
            stage.setHeight(Math.max(stage.getHeight() + bottom, minHeight))
          }
          
          focusWindow(stage)
        }}
      // Records the time of the user action and the mouse position, cleared when the mouse exits,
      // then forwards the token to the input stream.
      case other =>
        runLater {
          lastUserAction = time;
          other match {
            case mouseEvent: MouseEventToken => {
              if (mouseEvent.`type` == MouseExited) {
                mousePos = None;
              } else {
                mousePos = Some(mouseEvent.pos);
              }
            }
            case _ => // do nothing
          }
          emitToInputStream(other);
        }
    }
    dataReceived += messageSize
  }

  /**
   * `ViewImpl.this` is needed because the parameter shadows the view's own `stage`. Focus is set
   * on the main stage's scene, and the focusing time is stamped on the window.
   */
  private def focusWindow(stage: Stage) = {
    ViewImpl.this.stage.scene.focusedWindow = stage
    stage.lastFocusingAction = time

  }

}
