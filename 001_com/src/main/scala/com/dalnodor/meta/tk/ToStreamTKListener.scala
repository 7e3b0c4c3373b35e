/*
 * Adapts JavaFX toolkit scene callbacks into a stream of InputToken values. Mouse, scroll, key and
 * resize callbacks are converted into tokens and pushed onto `stream`, which consumers subscribe
 * to. Touch, swipe, rotate, zoom, menu, location and input-method callbacks produce no token; they
 * only log when `log` is true. Every logging branch is gated by that one constant flag. The one
 * exception is getSceneAccessible, which logs a warning unconditionally.
 */
package com.dalnodor.meta.tk

import com.dalnodor.internal.jvmabstraction.{API => APIAlias}
import p.Data.Input
import org.slf4j.LoggerFactory
import simplefx.all.{EventType => EventTypeAlias, KeyEvent => KeyEventAlias, MouseEvent => MouseEventAlias, InputMethodEvent => InputMethodEventAlias, MouseButton => MouseButtonAlias, _}

import com.sun.glass.ui.Accessible
import simplefx.all.InputMethodTextRun
import com.sun.javafx.tk.TKSceneListener

class ToStreamTKListener extends TKSceneListener {
 import Input._
 import UtilSceneTKListener._

 /**
  * The single output of this listener: `emit` and the direct call in mouseEvent both push onto
  * this same emitter.
  */
 val stream = simplefx.core.createEventEmitter[InputToken]()

 def emit(x: InputToken): Unit = stream.emit(x)

 /**
  * Lazy, so the logger is only created on first use. With `log` false, that happens only when
  * getSceneAccessible is called.
  */
 lazy val logger = LoggerFactory.getLogger(this.getClass().getName())

 /**
  * A constant false value, so every `if (log)` branch is skipped. Setting it to true turns on info
  * logging for each callback.
  */
 val log = false

 /**
  * This callback and the other token-less ones below do nothing beyond optional logging.
  */
 override def changedLocation(x: Float, y: Float): Unit = {
    if (log) logger.info("changedLocation")
  }

  override def touchEventEnd(): Unit = {
    if (log) logger.info("touchEventEnd")
  }

  override def touchEventBegin(time: Long, touchCount: Int, isDirect: Boolean, _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean, _metaDown: Boolean): Unit = {
    if (log) logger.info("touchEventBegin")
  }

  override def touchEventNext(state: javafx.scene.input.TouchPoint.State, touchId: Long, x: Double, y: Double, xAbs: Double, yAbs: Double): Unit = {
    if (log) logger.info("touchEventNext")
  }

  override def menuEvent(x: Double, y: Double, xAbs: Double, yAbs: Double, isKeyboardTrigger: Boolean): Unit = {
    if (log) logger.info("menuEvent")
  }

  override def swipeEvent(eventType: EventTypeAlias[SwipeEvent], touchCount: Int, x: Double, y: Double, screenX: Double, screenY: Double, _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean, _metaDown: Boolean, _direct: Boolean): Unit = {
    if (log) logger.info("swipeEvent")
  }

  override def rotateEvent(eventType: EventTypeAlias[RotateEvent], angle: Double, totalAngle: Double, x: Double, y: Double, screenX: Double, screenY: Double, _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean, _metaDown: Boolean, _direct: Boolean, _inertia: Boolean): Unit = {
    if (log) logger.info("rotateEvent")
  }

  override def mouseEvent(`type`: EventTypeAlias[MouseEventAlias], x: Double, y: Double, screenX: Double, screenY: Double, button: MouseButtonAlias, popupTrigger: Boolean, synthesized: Boolean, shiftDown: Boolean, controlDown: Boolean, altDown: Boolean, metaDown: Boolean, primaryDown: Boolean, middleDown: Boolean, secondaryDown: Boolean, backDown: Boolean, forwardDown: Boolean): Unit = {
    if (log) logger.info("mouseevent: "+`type`+", "+x+", "+y+", "+screenX+", "+screenY+", "+button+", "+popupTrigger+", "+synthesized+", "+shiftDown+", "+controlDown+", "+altDown+", "+metaDown+", "+primaryDown+", "+middleDown+", "+secondaryDown)
    // The token keeps the scene-relative x and y. The screen coordinates, popupTrigger and the
    // back/forward button states are not forwarded. The event type and button are converted by
    // fromEventType and fromMouseButtonToken, imported from UtilSceneTKListener.
    stream.emit(MouseEventToken(fromEventType(`type`), x, y, fromMouseButtonToken(button), synthesized, shiftDown, controlDown, altDown, metaDown, primaryDown, middleDown, secondaryDown))
  }

  override def scrollEvent(eventType: EventTypeAlias[ScrollEvent], scrollX: Double, scrollY: Double, totalScrollX: Double, totalScrollY: Double, xMultiplier: Double, yMultiplier: Double, touchCount: Int, scrollTextX: Int, scrollTextY: Int, defaultTextX: Int, defaultTextY: Int, x: Double, y: Double, screenX: Double, screenY: Double, shiftDown: Boolean, controlDown: Boolean, altDown: Boolean, metaDown: Boolean, direct: Boolean, inertia: Boolean): Unit = {
    if (log) {
      logger.info("type: "+eventType)
      logger.info("scrollX: "+scrollX)
      logger.info("scrollY: "+scrollY)
      logger.info("totalScrollX: "+totalScrollX)
      logger.info("totalScrollY: "+totalScrollY)
      logger.info("xMultiplier: "+xMultiplier)
      logger.info("yMultiplier: "+yMultiplier)
      logger.info("touchCount: "+touchCount)
      logger.info("scrollTextX: "+scrollTextX)
      logger.info("scrollTextY: "+scrollTextY)
      logger.info("defaultTextX: "+defaultTextX)
      logger.info("defaultTextY: "+defaultTextY)
      logger.info("x: "+x)
      logger.info("y: "+y)
      logger.info("screenX: "+screenX)
      logger.info("screenY: "+screenY)
      logger.info("direct: "+direct)
      logger.info("inertia: "+inertia)
    }

    // The emitted delta is each raw scroll amount times its axis multiplier. For example, scrollY
    // 3 with yMultiplier 40 gives 120 on y. Totals, text units, touch count, screen coordinates
    // and the direct/inertia flags are dropped.
    emit(ScrollEventToken(
      (scrollX * xMultiplier, scrollY * yMultiplier),
      x,
      y,
      shiftDown,
      controlDown,
      altDown,
      metaDown
    ))
  }

  override def zoomEvent(eventType: EventTypeAlias[ZoomEvent], zoomFactor: Double, totalZoomFactor: Double, x: Double, y: Double, screenX: Double, screenY: Double, _shiftDown: Boolean, _controlDown: Boolean, _altDown: Boolean, _metaDown: Boolean, _direct: Boolean, _inertia: Boolean): Unit = {
    if (log) logger.info("zoomEvent")
  }

  override def keyEvent(keyEvent: simplefx.all.KeyEvent): Unit = {
    if (log) {
      logger.info(keyEvent.getCode.toString)
      logger.info("in tpe: '"+keyEvent.getEventType+"'")
      logger.info("in character: '"+keyEvent.getCharacter+"'")
      logger.info("in text: '"+keyEvent.getText+"'")
      logger.info("in code: '"+keyEvent.getCode+"'")
      logger.info("in target: "+keyEvent.getTarget)
      logger.info("in source: "+keyEvent.getSource)
    }

    // typed events carry their text in the character field
    val text = if (keyEvent.getEventType == KeyEventAlias.KEY_TYPED) {
      keyEvent.getCharacter
    } else {
      // Pressed and released events take their text from getText, so the token's text field
      // depends on the event type.
      keyEvent.getText
    }

    // The event type is mapped by toKeyEvent. The key code is reduced through
    // APIAlias.ExtendKeycode(...)._getCode before it goes into the token.
    emit(KeyEventToken(toKeyEvent(keyEvent.getEventType),
      text,
      APIAlias.ExtendKeycode(keyEvent.getCode)._getCode,
      keyEvent.isShiftDown,
      keyEvent.isControlDown,
      keyEvent.isAltDown,
      keyEvent.isMetaDown)
    )
  }

  override def changedSize(width: Float, height: Float): Unit = {
    // The size token is emitted before the optional log line, so it is sent whether or not logging
    // is on.
    emit(ChangedSize(width, height))
    if (log) logger.info("changedSize")
  }

  override def inputMethodEvent(`type`: EventTypeAlias[InputMethodEventAlias], composed: javafx.collections.ObservableList[InputMethodTextRun], committed: String, caretPosition: Int): Unit = {
    if (log) logger.info("inputMethodEvent")
  }

  // Returns null on every call and logs a warning each time, regardless of `log`. Callers
  // therefore never receive an Accessible object from this listener.
  override def getSceneAccessible(): Accessible = {
    logger.warn("TKSceneListener.getSceneAccessible was called with the result null")
    null
  }
}
