/*
 * Queues input tokens from the client stream and replays them on the JavaFX application thread
 * into the primary scene or into one of its popup windows. Each token is appended to `inputs`.
 * processOrRequest then empties the queue at most once per value of `time`, and combineInput
 * merges runs of similar mouse-move and scroll tokens. processInput picks the target window and
 * shifts coordinates with moveInput, and processInputInScene turns the token into Monocle touch or
 * mouse state or into toolkit listener calls. The last mouse position, the mouse-entered flag and
 * the window of the last press are shared state updated along this path, and disposal reads them
 * to send a final move and exit.
 */
package com.dalnodor.meta.tk

import com.dalnodor.internal.config.Config
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.stream.UtilTextInput.{AddTextInputAPI, TextInputLike}
import com.dalnodor.meta.tk.UtilSceneTKListener._
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.input.ScrollEvent.SCROLL
import javafx.scene.input.{KeyEvent, MouseEvent}
import javafx.stage.Window
import p.Data
import p.Data._
import com.sun.glass.events.{MouseEvent => GlassMouseEvent}
import com.sun.glass.ui.monocle.input.fork.{TouchState, WindowMouseState}
import org.slf4j.LoggerFactory
import simplefx.all._
import simplefx.core._
import simplefx.experimental._
import simplefx.util.ReflectionUtil._

/**
  * Receives the input events of the client and replays them in the scene
  * and in the windows (popups) that belong to it.
  */
class SceneInputListener(
  stream:  EventS[Data.Input.InputToken],
  primaryScene: Scene
)() {
  import p.Data.Input._
  // The scene must exist from the start: previousWindow reads its focused window during
  // construction, and every routing branch dereferences it.
  assert(primaryScene != null, "Scene was null: " + primaryScene)
  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  /**
   * Tokens waiting in arrival order, consumed from the head on the FX thread. lastRequestTime
   * holds the `time` of the last emptying of the queue, and scheduled marks that a next-frame
   * retry is already registered.
   */
  var inputs = Vector.empty[Input.InputToken]
  var lastRequestTime = 0 s
  var scheduled = false
  var disposed = false
  // Each token is queued and a processOrRequest call is posted to the FX thread, so tokens that
  // arrive before it runs are handled together.
  stream --> { input: Input.InputToken =>
    assert(input != null, "input was null!")
    inputs :+= input
    runLater(processOrRequest)
  }
  // disposed is set first, so retries still pending stop replaying the queue; the synthetic events
  // below call processInput directly and are not affected by that flag.
  onDispose {
    try {
      disposed = true
      // force a release of the mouse
      if (mouseEntered) {
        // Both tokens are routed through getWindowOfInput, which asserts that the primary window
        // exists, so they are skipped without one.
        if (primaryScene.window != null) {
          processInput(Input.MouseEventToken(Input.MouseMoved, previousMousePositionX, previousMousePositionY, Input.MouseButtonNone, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryButtonDown = false, middleButtonDown = false, secondaryButtonDown = false))
          processInput(Input.MouseEventToken(Input.MouseExited, previousMousePositionX, previousMousePositionY, Input.MouseButtonNone, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryButtonDown = false, middleButtonDown = false, secondaryButtonDown = false))
        } else {
          logger.info(s"On disposing SceneInputListener: primaryScene.window was null. Skipped the forced release of the mouse.")
        }
      }
    } catch {
      // Any failure during disposal is logged and not rethrown.
      case t: Throwable => logger.error("Error while disposing SceneInputListener", t)
    }
  }

  /**
    * throttle the requests for faster processing
    * allows for combination and skipping of events that can't be processed by the client
    */
  def processOrRequest(): Unit = {
    assert(schedulerIsRunning == false)
    // Throttle: only the first call for a given `time` empties the queue. Later calls in the same
    // time register one nextFrame retry, so tokens that arrive meanwhile wait and can be merged in
    // a later frame. Example: a token arriving right after the queue was emptied in the same frame
    // waits for the retry.
    if (lastRequestTime != time) {
      // Clearing the flag lets the next same-time call register a fresh retry.
      scheduled = false
      lastRequestTime = time
      // After disposal, lastRequestTime still advances, but the queue is no longer replayed.
      if (!disposed)
        processInputs()
    } else if (!scheduled) {
      scheduled = true
      nextFrame --> (runLater(processOrRequest()), "SceneInputListener.scala:45")
    }
  }

  /**
   * Window that received the last press; drag and release tokens are sent to it.
   */
  var previousWindow: Window = focusedWindow
  /**
   * Last pointer position as sent by the client, before any window offset is applied; dispose uses
   * it for its synthetic events.
   */
  var previousMousePositionX: Double = 0
  var previousMousePositionY: Double = 0
  /**
   * Written only in the Monocle mouse branch: true for every mouse type except exit.
   */
  var mouseEntered = false // is the mouse inside the scene

  /**
    * tries to combine multiple following inputs to save processing of the event
    *
    * @return Some if the input could be combined, else None
    */
  def combineMouseMove(x: Input.InputToken, next: Input.InputToken): Option[Input.InputToken] = (next, x) match {
    case (n: MouseEventToken, x: MouseEventToken) if x.`type` == Input.MouseMoved =>
      if (x.copy(x = 0, y = 0) == n.copy(x = 0, y = 0)) {
        if (Config.JPRO.logUserInputEvents)
          logger.info("Merged MouseEvents")
        Some(n)
      } else None
    case _ => None
  }

  /**
   * Two scrolls at the same position whose deltas have the same sign on each axis (zero counts as
   * its own sign) become one token. It carries the summed deltas and the later token's modifiers.
   * Example: (0,3) and (0,5) at (40,40) give (0,8), while (0,3) and (0,-5) stay separate.
   */
  def combineScroll(x: Input.InputToken, next: Input.InputToken): Option[Input.InputToken] = (next, x) match {
    case (n: ScrollEventToken, x: ScrollEventToken) if x.x == n.x && x.y == n.y && x.scroll._1.signum == n.scroll._1.signum && x.scroll._2.signum == n.scroll._2.signum =>
      if (Config.JPRO.logUserInputEvents)
        logger.info("Merged ScrollEvents")
      Some(n.copy(scroll = n.scroll + x.scroll))
    case _ => None
  }

  /**
   * Repeatedly merges x with the head of the queue until no rule applies, so a whole run of
   * mergeable tokens collapses into one. Runs only when Config.JPRO.optimizeUserInput is set.
   */
  def combineInput(x: Input.InputToken): Input.InputToken = {
    if (Config.JPRO.optimizeUserInput && inputs.nonEmpty) {
      lazy val next = inputs.head
      var optimized: Option[Data.Input.InputToken] = Option.empty
      // try multiple options of optimization
      // if one suceeds, optimized is no longer None
      if (optimized.isEmpty)
        optimized = combineMouseMove(x, next)
      if (optimized.isEmpty)
        optimized = combineScroll(x, next)

      optimized match {
        case Some(x) =>
          // The absorbed head is removed, and the merged token is tried again against the new
          // head.
          inputs = inputs.tail
          combineInput(x)
        case None => x
      }
    } else {
      x
    }
  }

  /**
   * Each token is popped before combining, so combineInput sees the following token as the queue
   * head.
   */
  def processInputs(): Unit = {
    // The queue is emptied only on the FX thread; on any other thread it is logged and left
    // untouched.
    if (Platform.isFxApplicationThread) {
      while (inputs.nonEmpty) {
        val input = inputs.head
        inputs = inputs.tail
        if (Config.JPRO.logUserInputEvents) {
          logger.info("Got user-input-event: " + input)
        }
        processInput(combineInput(input))
      }
    } else {
      logger.error("We are not using the JavaFX-Thread after runlater! (shouldn't be possible, according to the API)")
    }
  }
  def focusedWindow = primaryScene.focusedWindow
  def processInput(input: Input.InputToken): Unit = {
    // A touch token with no points counts as a release, not a press.
    lazy val isPress = input match {
      case MouseEventToken(Input.MousePressed, _, _, _, _, _, _, _, _, _, _, _) => true
      case TouchEventToken(points, _) => points.nonEmpty
      case _ => false
    }
    // A release, or any mouse token with a button held. Such tokens follow the window of the last
    // press instead of the window under the pointer.
    lazy val isDrag = input match {
      case MouseEventToken(tpe, _, _, _, _, _, _, _, _, p, m, s) => tpe == Input.MouseReleased || p || m || s
      case _ => false
    }
    lazy val isKeyEvent = input.isInstanceOf[KeyEventToken]
    lazy val isClientInfo = input.isInstanceOf[ClientInfo]
    def windowOffset(x: Window) = x.usedPos - x.xyPos

    // update the previous mouse position
    input match {
      case MouseEventToken(_, x, y, _, _, _, _, _, _, _, _, _) =>
        previousMousePositionX = x
        previousMousePositionY = y
      case TouchEventToken(point, _) if point.nonEmpty =>
        previousMousePositionX = point(0).pos.x
        previousMousePositionY = point(0).pos.y
      case _ =>
    }

    // Depth-first hit test. sortedWindows is reversed so the last sorted popup is checked first,
    // and each popup's own children are searched before the popup itself; the first hit wins. When
    // nothing matches, the root window is returned, so the result is never null.
    def getWindowOfInput(input: Input.InputToken): Window = {
      val w = primaryScene.window
      assert(w != null, "Window of main scene was null!")

      def getWindowOfInputInWindow(window: Window): Window = {
        assert(window != null, "Window was null")
        var result: Window = null
        // map is used only for its side effects; once result is set, the remaining popups are
        // skipped.
        window.sortedWindows.reverse.map(subpopup => {
          if (result == null) {
            result = getWindowOfInputInWindow(subpopup)
            if (result == null) {
              if (isInside(input, subpopup.usedPos, subpopup.wh)) {
                result = subpopup
              }
            }
          }
        })
        // if non of our sub-popups contains the input, then check if the window itself contains it
        if (result == null) {
          // Tokens without a position never count as inside, so they resolve to the root window.
          if (isInside(input, window.usedPos, window.wh)) {
            window
          } else {
            // the window doesn't contain it, so return that to our parent
            null
          }
        } else {
          // The window contained the popup, so return that value up to our parent
          result
        }
      }

      val r = getWindowOfInputInWindow(w)
      if (r != null) {
        r
      } else {
        // We found nothing in ourself, so return the root window
        w
      }
    }

    // Order matters. A press usually also has a button flag set, so it must be matched before the
    // drag case to move focus.
    input match {
      case input: TextInputToken =>
        // text input is only supported in the main FX scene
        processInputInScene(input, primaryScene)
      // Keys and client info go to the focused window whatever their position.
      case something if isKeyEvent || isClientInfo =>
        processInputInScene(moveInput(input, windowOffset(focusedWindow)), focusedWindow.scene)
      case _ if isPress =>
        // if we press on a window, request the focus
        primaryScene.focusedWindow = getWindowOfInput(input)
        primaryScene.focusedWindow.lastFocusingAction = time
        primaryScene.focusedWindow.scene.updateFocusTimestamp()

        previousWindow = focusedWindow
        processInputInScene(moveInput(input, windowOffset(focusedWindow)), focusedWindow.scene)
      case _ if isDrag =>
        // while dragging, keep sending the events to the window where the press happened
        processInputInScene(moveInput(input, windowOffset(previousWindow)), previousWindow.scene)
      case something =>
        // otherwise send the input to the window below it
        val window = getWindowOfInput(something)
        processInputInScene(moveInput(something, windowOffset(window)), window.scene)
    }
  }

  /**
   * Monocle window of the last touch token, reused when a token arrives with no points.
   */
  var previousTouchEventWindow: com.sun.glass.ui.Window = null

  /**
   * Called after each replayed touch or Monocle mouse state; it does nothing unless the scene
   * reports that a drag has started.
   */
  def setupDragging(scene: Scene): Unit = {
    /*
     * first, we check if the view calls `dragDetected()`. Only then does
     * JavaFX go in the drag-state. Simply migrating `dragboard`, etc. is
     * not enough, because then we will miss a lot of required method
     * calls into `GestureSupport`.
     */
    if (scene.dragHasStarted) {
      scene.dragDetected()
      primaryScene.mouseInput.notifyDragStart()

      // from here, we basically copy the internals of grabbing the drag
      // board and storing it into `dragboard`, because those methods
      // assume JavaFX to be the driver of Drag'n'Drop, which it isn't.
      val old = primaryScene.getDragBoard
      // Inside runAsAnimation, the dragboard read before the block is written back into the
      // scene's dndGesture through reflection.
      runAsAnimation {
        val dragBoard = primaryScene.getDragBoard
        if (old == null || old != dragBoard) {
          // new dragBoard, nothing to do here
        }
        primaryScene.useReflection.dndGesture.useReflection.dragboard = old
      }
    }
  }

  /**
   * Turns one token, already offset for its window, into calls on the scene. Any throwable is
   * logged with the window and app info and then swallowed, so one bad token does not stop
   * processInputs. Listener calls wrapped in handleExceptions go to the thread's uncaught handler
   * instead.
   */
  def processInputInScene(input: Input.InputToken, scene: Scene): Unit = {
    try {
      input match {
        case TouchEventToken(points, isStill) =>
          // A token with no points means all touches ended, so it goes to the window that got the
          // earlier touches.
          val window =
            if(points.isEmpty)
              previousTouchEventWindow
            else
              scene.getLatestMonocleWindow()
          previousTouchEventWindow = window

          // de-juggle the touchpoints
          val state = new TouchState(window)

          points.map { dpoint =>
            import dpoint._
            // Lazy, so the primary window is read only after the null check below. If the window
            // is missing or the sum is NaN, the raw point is used.
            lazy val p = primaryScene.window.xy + pos
            state.addPoint({
              val point = new TouchState.Point()
              point.id = id
              val (x, y) =
                if (primaryScene.window != null && !p._1.isNaN && !p._2.isNaN) {
                  p
                } else {
                  pos
                }
              // Coordinates are truncated to whole pixels.
              point.x = x.toInt
              point.y = y.toInt
              point
            })
          }
          // When present, the stillness flag is copied onto the click generator's last press
          // through reflection, and only if such a press exists.
          isStill.map{ isStill =>
            val clickgen = primaryScene.useReflection.clickGenerator
            val lastPress = clickgen.useReflection.lastPress
            if(lastPress != null)
              lastPress.useReflection.still = isStill
            ()
          }
          setupDragging(scene)
          // The new state replaces the touch input's state as a whole, so only the points in this
          // token remain.
          primaryScene.touchInput.useReflection.setState(state);

        // Context-menu tokens go straight to menuEvent, with absolute coordinates from the window
        // and scene positions. They are matched before the Monocle case, so they never become
        // mouse state.
        case MouseEventToken(tpe, x, y, button0, syn, shift, control, alt, meta, prim, middle, second) if (tpe == Input.MouseContextMenu) =>
          val (absx, absy) = (x, y) + scene.window.xy + scene.xy
          handleExceptions {
            scene.outTkListener.menuEvent(x, y, absx, absy, false)
          }
        case MouseEventToken(tpe, x, y, button, syn, shift, control, alt, meta, prim, middle, second) if isMonocle =>
          lazy val p = primaryScene.window.xy + (x, y)
          val state = new WindowMouseState(scene.getLatestMonocleWindow())
          mouseEntered = tpe != Input.MouseExited

          def updateButton(pressed: Boolean, button: Int) = {
            if (pressed) {
              state.pressButton(button)
            } else {
              state.releaseButton(button)
            }
          }

          // initialize the mouse-state with the current state, so we can
          // override it in the next step
          primaryScene.mouseInput.useReflection.getState(state)

          // Same fallback as for touch: raw coordinates when there is no primary window or the sum
          // is NaN.
          val (px, py) =
            if (primaryScene.window != null && !p._1.isNaN && !p._2.isNaN) {
              p
            } else {
              (x, y)
            }
          state.setX(px.toInt)
          state.setY(py.toInt)
          // All three buttons are set from the token's flags, so the held-button state follows
          // every mouse token, not only press and release tokens.
          updateButton(prim, GlassMouseEvent.BUTTON_LEFT)
          updateButton(middle, GlassMouseEvent.BUTTON_OTHER)
          updateButton(second, GlassMouseEvent.BUTTON_RIGHT)

          state.setKeys(shift, control, alt, meta)

          // The Monocle path passes true here, while the listener path below passes false.
          scene.setInternalFocusedToTrue(true)
          setupDragging(scene)

          assert(primaryScene.mouseInput != null, "mouseInput was null!")
          primaryScene.mouseInput.useReflection.setState(state, false)
        case MouseEventToken(tpe, x, y, button0, syn, shift, control, alt, meta, prim, middle, second) =>
          // Relative coordinates subtract the target window's corrected position. Absolute
          // coordinates add the primary window and primary scene positions.
          val (relX, relY) = (x, y) - scene.window.xyCorrected
          val (absx, absy) = (x, y) + primaryScene.window.xy + primaryScene.xy

          // A move with any button held is reported as MOUSE_DRAGGED; other types are mapped by
          // toEventType.
          val eventType = if ((prim || middle || second) && tpe == Input.MouseMoved) MouseEvent.MOUSE_DRAGGED else toEventType(tpe)
          scene.setInternalFocusedToTrue(false)
          val button = toMouseButtonToken(button0)
          handleExceptions {
            // The listener's mouseEvent takes two more trailing flags when the JavaFX version is
            // not 11, both passed as false.
            if (Config.JavaFXVersion.is11) {
              scene.outTkListener.useReflection.mouseEvent(eventType, relX, relY, absx, absy, button, false, syn, shift, control, alt, meta, prim, middle, second)
            } else {
              scene.outTkListener.useReflection.mouseEvent(eventType, relX, relY, absx, absy, button, false, syn, shift, control, alt, meta, prim, middle, second, false, false)
            }
          }
        case KeyEventToken(tpe, s, code, shift, control, alt, meta) =>
          // Unknown client key codes become UNDEFINED. Typed events carry s as the character with
          // empty text, while press and release carry it as the text with an undefined character.
          val fxcode = KeyCodeUtil.keyMap.getOrElse(code, javafx.scene.input.KeyCode.UNDEFINED)
          val ev =
            if (tpe == Input.KeyTyped) {
              new KeyEvent(toJKeyEvent(tpe), s, "", fxcode, shift, control, alt, meta);
            } else {
              new KeyEvent(toJKeyEvent(tpe), KeyEvent.CHAR_UNDEFINED, s, fxcode, shift, control, alt, meta);
            }
          handleExceptions {
            scene.outTkListener.keyEvent(ev)
          }
        case TextInputToken(Data.TextInput(text, (start, end), id, version)) =>
          // Only the scene itself or its popups' scenes qualify, the scene listed first. The
          // focused element must have jproID equal to id, and the server input version's second
          // part must not exceed the token's. Example: server version (_,5) and token version
          // (_,4) means the input is dropped as outdated.
          val matchingScenes =
            (scene :: scene.window.sortedWindows.map(_.scene))
              .filter { s =>
                val n = s.fixedFocusedElement
                n.isDefined && n.get.asTextInputLike.node.jproID == id && s.serverInputVersion._2 <= version._2
              }
              .map(s => s.fixedFocusedElement)
          if (matchingScenes.nonEmpty) {
            val n = matchingScenes.head
            try {
              // stop runs in finally and only if start returned true. The text is set only when
              // the node is editable, but lastTextInputFromClient and the selection are always
              // updated.
              val sched = tryStartSchedulerStart()
              try {
                n.get.asTextInputLike.node.lastTextInputFromClient = new Data.TextInput(text, (start, end), id, version)
                if (n.get.asTextInputLike._editable) {
                  n.get.asTextInputLike.getTextProperty.set(text)
                }
                n.get.asTextInputLike.selectRange(start, end)
              } finally {
                if (sched) {
                  tryStartSchedulerStop(sched)
                }
              }
            } catch {
              // Logged here, then rethrown to the outer catch, which logs it again and swallows
              // it.
              case e: Throwable =>
                getLogger.logException(e)
                throw e
            }
          } else {
            // With no matching scene, debug messages record which check failed.
            if (scene.getFocusOwner() != null) {
              if (scene.getFocusOwner.jproID != id) {
                logger.debug("prevented Input because jproID doesn't match: " + scene.getFocusOwner.jproID + " " + id)
              }
              if (scene.serverInputVersion._2 > version._2) {
                logger.debug("received input is outdated")
              }
            } else {
              logger.debug("scene has no focused elements")
            }
          }
        case ScrollEventToken(scroll, x, y, shift, control, alt, meta) =>
          val ev = SCROLL

          // Positions are computed as in the plain mouse path.
          val (relX, relY) = (x, y) - scene.window.xyCorrected
          val (absx, absy) = (x, y) + primaryScene.window.xy + primaryScene.xy
          handleExceptions {
            // Both deltas are divided by 10 before they are passed. Example: 30 becomes 3.0.
            scene.outTkListener.scrollEvent(ev, scroll._1 / 10, scroll._2 / 10, 0, 0, 10, 10, 0, 0, 0, 0, 0, relX, relY, absx, absy, shift, control, alt, meta, false, false)
          }
        // Size changes and client info cause no scene event here.
        case _: ChangedSize =>
        case input: ClientInfo =>
      }
    } catch {
      case t: Throwable =>
        logger.error(s"Error while processing the input: $input window: ${scene.window.friendlyName} app: ${primaryScene.getSceneAppInfo()}", t);
    }
  }
  /**
   * Subtracts des from each position and returns tokens without a position unchanged. Example: a
   * mouse token at (300,200) with des (100,50) becomes (200,150).
   */
  def moveInput(input: Input.InputToken, des: (Double, Double)): Input.InputToken = {
    input match {
      case TouchEventToken(points, isStill) =>
        TouchEventToken(points.map { case DTouchPoint(id, pos) => DTouchPoint(id, pos - des) }, isStill)
      case MouseEventToken(tpe, x, y, button, syn, shift, control, alt, meta, prim, middle, second) =>
        MouseEventToken(tpe, x - des._1, y - des._2, button, syn, shift, control, alt, meta, prim, middle, second)
      case ScrollEventToken(scroll, x, y, shift, control, alt, meta) =>
        ScrollEventToken(scroll, x - des._1, y - des._2, shift, control, alt, meta)
      case ki: KeyEventToken => ki
      case _: ChangedSize => input
      case ti: TextInputToken => ti
      case _: ClientInfo =>
        input
    }
  }
  /**
   * True when clamping pos between xy and xy+wh leaves it unchanged, which includes both edges.
   * Example: with xy (100,100) and wh (50,50), (150,120) is inside and (151,120) is not. A NaN in
   * xy or wh, or a token without a position, gives false.
   */
  def isInside(input: Input.InputToken, xy: (Double, Double), wh: (Double, Double)) = {
    getPos(input).map(pos => {
      val validNumbers =
        !xy._1.isNaN &&
          !xy._2.isNaN &&
          !wh._1.isNaN &&
          !wh._2.isNaN
      validNumbers && minmax(xy, pos, xy + wh) == pos
    }).getOrElse(false)
  }
  /**
   * Touch tokens use their first point, and a token with no points gives None.
   */
  def getPos(input: Input.InputToken): Option[(Double, Double)] = {
    input match {
      case MouseEventToken(tpe, x, y, button, syn, shift, control, alt, meta, prim, middle, second) =>
        Some((x, y))
      case ScrollEventToken(scroll, x, y, shift, control, alt, meta) =>
        Some((x, y))
      case TouchEventToken(points, _) =>
        points.headOption.map { p =>
          p.pos
        }
      case _: KeyEventToken =>
        None
      case _: ChangedSize =>
        None
      case _: TextInputToken =>
        None
    }
  }

  /**
   * Runs f and hands any throwable to the current thread's uncaught-exception handler instead of
   * rethrowing, so the caller goes on.
   */
  def handleExceptions(f: => Unit): Unit = {
    try {
      f
    } catch {
      case t: Throwable => Thread.currentThread.getUncaughtExceptionHandler.uncaughtException(Thread.currentThread, t)
    }
  }

}
