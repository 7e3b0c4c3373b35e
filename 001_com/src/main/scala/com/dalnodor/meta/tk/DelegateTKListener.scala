/*
 * Fans each JavaFX toolkit scene callback out to a list of TKSceneListener instances, so several
 * listeners can observe one scene. Every event method forwards its arguments unchanged to each
 * listener, in list order, and returns nothing. The list is read at the moment of each call, so
 * replacing it takes effect from the next event onward. getSceneAccessible is the one call that
 * returns a value, and it consults only the first listener.
 */
package com.dalnodor.meta.tk

import com.sun.glass.ui.Accessible
import com.sun.javafx.tk.TKSceneListener
import javafx.collections.ObservableList
import javafx.event.EventType
import javafx.scene.input._

/**
 * del is a public var, so callers can swap in a new list at any time. An empty list makes every
 * event a no-op but breaks getSceneAccessible. If one listener throws, foreach stops and the
 * listeners after it miss that event.
 */
class DelegateTKListener(var del: List[TKSceneListener]) extends TKSceneListener {
  /**
   * Location and size changes go to every listener, so each one sees the same window geometry.
   */
  override def changedLocation(x: Float, y: Float): Unit = del.foreach(_.changedLocation(x, y))

  override def touchEventEnd(): Unit = del.foreach(_.touchEventEnd())

  /**
   * Touch begin, next and end are forwarded independently, with no state kept between them. Each
   * listener receives the toolkit's own sequence of calls.
   */
  override def touchEventBegin(time: Long, touchCount: Int, isDirect: Boolean,
                               _shiftDown: Boolean, _controlDown: Boolean,
                               _altDown: Boolean, _metaDown: Boolean): Unit = del.foreach(_.touchEventBegin(time, touchCount, isDirect, _shiftDown, _controlDown,
    _altDown, _metaDown))

  override def touchEventNext(state: TouchPoint.State, touchId: Long,
                              x: Double, y: Double, xAbs: Double, yAbs: Double): Unit = del.foreach(_.touchEventNext(state, touchId, x, y, xAbs, yAbs))

  override def menuEvent(x: Double, y: Double, xAbs: Double, yAbs: Double, isKeyboardTrigger: Boolean): Unit = del.foreach(_.menuEvent(x, y, xAbs, yAbs, isKeyboardTrigger))

  override def swipeEvent(eventType: EventType[SwipeEvent], touchCount: Int,
                          x: Double, y: Double, screenX: Double, screenY: Double, _shiftDown: Boolean,
                          _controlDown: Boolean, _altDown: Boolean, _metaDown: Boolean, _direct: Boolean): Unit = del.foreach(_.swipeEvent(eventType, touchCount, x, y, screenX, screenY, _shiftDown,
    _controlDown, _altDown, _metaDown, _direct))

  override def rotateEvent(eventType: EventType[RotateEvent], angle: Double,
                           totalAngle: Double, x: Double, y: Double, screenX: Double, screenY: Double,
                           _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean,
                           _metaDown: Boolean, _direct: Boolean, _inertia: Boolean): Unit = del.foreach(_.rotateEvent(eventType, angle, totalAngle, x, y, screenX, screenY,
    _shiftDown, _controlDown, _altDown, _metaDown, _direct, _inertia))

  /**
   * The whole parameter list is passed through in its original order, so a positional mismatch
   * here would reach every listener. With the list (a, b), a sees the mouse event before b does.
   */
  override def mouseEvent(`type`: EventType[MouseEvent], x: Double, y: Double,
                          screenX: Double, screenY: Double, button: MouseButton, popupTrigger: Boolean,
                          synthesized: Boolean, shiftDown: Boolean, controlDown: Boolean,
                          altDown: Boolean, metaDown: Boolean, primaryDown: Boolean,
                          middleDown: Boolean, secondaryDown: Boolean, backDown: Boolean, forwardDown: Boolean): Unit = del.foreach(_.mouseEvent(`type`, x, y, screenX, screenY, button,
    popupTrigger, synthesized, shiftDown, controlDown, altDown, metaDown,
    primaryDown, middleDown, secondaryDown, backDown, forwardDown))

  /**
   * Scroll deltas, totals, multipliers and text-scroll amounts are passed through without scaling,
   * so each listener applies any multipliers itself.
   */
  override def scrollEvent(eventType: EventType[ScrollEvent], scrollX: Double,
                           scrollY: Double, totalScrollX: Double, totalScrollY: Double,
                           xMultiplier: Double, yMultiplier: Double, touchCount: Int,
                           scrollTextX: Int, scrollTextY: Int, defaultTextX: Int, defaultTextY: Int,
                           x: Double, y: Double, screenX: Double, screenY: Double,
                           _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean,
                           _metaDown: Boolean, _direct: Boolean, _inertia: Boolean): Unit = del.foreach(_.scrollEvent(eventType, scrollX, scrollY, totalScrollX, totalScrollY,
    xMultiplier, yMultiplier, touchCount, scrollTextX, scrollTextY, defaultTextX,
    defaultTextY, x, y, screenX, screenY, _shiftDown, _controlDown, _altDown,
    _metaDown, _direct, _inertia))

  override def zoomEvent(eventType: EventType[ZoomEvent], zoomFactor: Double,
                         totalZoomFactor: Double, x: Double, y: Double, screenX: Double,
                         screenY: Double, _shiftDown: Boolean, _controlDown: Boolean,
                         _altDown: Boolean, _metaDown: Boolean, _direct: Boolean, _inertia: Boolean): Unit = del.foreach(_.zoomEvent(eventType, zoomFactor, totalZoomFactor, x, y, screenX, screenY,
    _shiftDown, _controlDown, _altDown, _metaDown, _direct, _inertia))

  /**
   * The same KeyEvent object is handed to every listener, so any change one listener makes to it
   * is visible to the later ones.
   */
  override def keyEvent(keyEvent: KeyEvent): Unit = del.foreach(_.keyEvent(keyEvent))

  override def changedSize(width: Float, height: Float): Unit = del.foreach(_.changedSize(width, height))

  /**
   * The composed list is shared by reference across all listeners.
   */
  override def inputMethodEvent(`type`: EventType[InputMethodEvent],
                                composed: ObservableList[InputMethodTextRun], committed: String,
                                caretPosition: Int): Unit = del.foreach(_.inputMethodEvent(`type`, composed, committed, caretPosition))

  /**
   * Only the first listener answers. On an empty list, List.head throws NoSuchElementException, so
   * del must stay non-empty whenever accessibility is queried.
   */
  override def getSceneAccessible(): Accessible = del.head.getSceneAccessible
}
