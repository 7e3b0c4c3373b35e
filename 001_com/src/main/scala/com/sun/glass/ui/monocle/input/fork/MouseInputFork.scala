package com.sun.glass.ui.monocle.input.fork

import com.sun.glass.events.{KeyEvent => GK, MouseEvent => GM}
import com.sun.glass.ui.{View, Window}

/**
 * Monocle's input classes adapted to one given window: the server hands each view's mouse and
 * touch input to its own window instead of to the platform's single mouse.
 */
object MouseInputFork {
  private lazy val notifyMouseMethod = {
    val m = classOf[View].getDeclaredMethod("notifyMouse", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
      Integer.TYPE, Integer.TYPE, Integer.TYPE, java.lang.Boolean.TYPE, java.lang.Boolean.TYPE)
    m.setAccessible(true)
    m
  }

  /** Hands one glass mouse event to the window's view, at the screen position (x, y). */
  def notifyMouse(window: Window, eventType: Int, button: Int, x: Int, y: Int, modifiers: Int, synthesized: Boolean): Unit = {
    if (window == null) return
    val view = window.getView
    if (view == null) return
    val relX = x - window.getX - view.getX
    val relY = y - window.getY - view.getY
    val popupTrigger = eventType == GM.DOWN && button == GM.BUTTON_RIGHT
    notifyMouseMethod.invoke(view, Int.box(eventType), Int.box(button), Int.box(relX), Int.box(relY), Int.box(x), Int.box(y),
      Int.box(modifiers), Boolean.box(popupTrigger), Boolean.box(synthesized))
  }
}

/** The state of the mouse over one window: position on the screen, pressed buttons, modifier keys. */
class WindowMouseState(val window: Window) {
  private var x = 0
  private var y = 0
  private var buttons = List.empty[Int]
  private var keys = 0

  def getX: Int = x
  def getY: Int = y
  def setX(v: Int): Unit = x = v
  def setY(v: Int): Unit = y = v
  def pressButton(button: Int): Unit = if (!buttons.contains(button)) buttons :+= button
  def releaseButton(button: Int): Unit = buttons = buttons.filterNot(_ == button)
  def getButtonsPressed: List[Int] = buttons
  def setKeys(shift: Boolean, control: Boolean, alt: Boolean, meta: Boolean): Unit =
    keys = (if (shift) GK.MODIFIER_SHIFT else 0) | (if (control) GK.MODIFIER_CONTROL else 0) |
      (if (alt) GK.MODIFIER_ALT else 0) | (if (meta) GK.MODIFIER_COMMAND else 0)

  /** The button a drag or move reports: the first one held, else none. */
  def getButton: Int = buttons.headOption.getOrElse(GM.BUTTON_NONE)

  def getModifiers: Int = buttons.foldLeft(keys) { (m, b) =>
    m | (b match {
      case GM.BUTTON_LEFT => GK.MODIFIER_BUTTON_PRIMARY
      case GM.BUTTON_RIGHT => GK.MODIFIER_BUTTON_SECONDARY
      case GM.BUTTON_OTHER => GK.MODIFIER_BUTTON_MIDDLE
      case _ => 0
    })
  }

  def copyTo(target: WindowMouseState): Unit = {
    target.x = x
    target.y = y
    target.buttons = buttons
    target.keys = keys
  }
}

/**
 * The mouse of one window. A new state is compared with the last one: the mouse moves (a drag
 * while buttons are held), then released buttons go up and newly pressed ones go down.
 */
class NativeMouseInput {
  var state: WindowMouseState = null
  private var inside = false

  def getState(target: WindowMouseState): Unit = state.copyTo(target)

  def setState(newState: WindowMouseState, synthesized: Boolean): Unit = {
    val window = newState.window
    val old = state
    if (!inside) {
      inside = true
      MouseInputFork.notifyMouse(window, GM.ENTER, GM.BUTTON_NONE, newState.getX, newState.getY, newState.getModifiers, synthesized)
    }
    if (old.getX != newState.getX || old.getY != newState.getY) {
      val moveType = if (old.getButtonsPressed.isEmpty) GM.MOVE else GM.DRAG
      MouseInputFork.notifyMouse(window, moveType, old.getButton, newState.getX, newState.getY, old.getModifiers, synthesized)
    }
    val position = new WindowMouseState(window)
    newState.copyTo(position)
    old.getButtonsPressed.filterNot(newState.getButtonsPressed.contains).foreach { button =>
      position.pressButton(button)
      position.releaseButton(button)
      MouseInputFork.notifyMouse(window, GM.UP, button, newState.getX, newState.getY, position.getModifiers, synthesized)
    }
    newState.getButtonsPressed.filterNot(old.getButtonsPressed.contains).foreach { button =>
      MouseInputFork.notifyMouse(window, GM.DOWN, button, newState.getX, newState.getY, newState.getModifiers, synthesized)
    }
    state = new WindowMouseState(window)
    newState.copyTo(state)
  }

  /**
   * JavaFX started a drag-and-drop gesture with the held button. The gesture goes on through the
   * same drag events, so the mouse keeps no state for it.
   */
  def notifyDragStart(): Unit = ()
}

/** Touch points on one window. */
class TouchState(val window: Window) {
  private var points = List.empty[TouchState.Point]
  def addPoint(p: TouchState.Point): Unit = points :+= p
  def getPoints: List[TouchState.Point] = points
}

object TouchState {
  class Point {
    var id: Int = 0
    var x: Int = 0
    var y: Int = 0
  }
}

/** Turns touches into the mouse events of their primary point. */
class NativeMouseInputSynthesizer(mouseInput: NativeMouseInput) {
  private var primaryID: Option[Int] = None

  def setState(touch: TouchState): Unit = {
    val state = new WindowMouseState(touch.window)
    mouseInput.getState(state)
    val primary = primaryID.flatMap(id => touch.getPoints.find(_.id == id)).orElse(touch.getPoints.headOption)
    primary match {
      case Some(p) =>
        primaryID = Some(p.id)
        state.setX(p.x)
        state.setY(p.y)
        state.pressButton(GM.BUTTON_LEFT)
      case None =>
        primaryID = None
        state.releaseButton(GM.BUTTON_LEFT)
    }
    mouseInput.setState(state, true)
  }
}

/** The touch screen of one window; its touches reach the window as synthesized mouse events. */
class NativeTouchInput(synthesizer: NativeMouseInputSynthesizer, window: Window) {
  def setState(state: TouchState): Unit = synthesizer.setState(state)
}
