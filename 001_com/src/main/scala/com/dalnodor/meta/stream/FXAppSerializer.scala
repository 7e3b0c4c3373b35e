/*
 * Connects one window to an FXSerializer built with the given pixel ratio, exposing its delta
 * stream and emitting input tokens from the window's scene. While active, showing and holding a
 * scene, it attaches an input listener, transfers the window under the user id and may refresh
 * focus every 0.2 s; the disposers gathered in disps are released once active turns false.
 */
package com.dalnodor.meta.stream

import com.dalnodor.internal.config.Config
import javafx.scene.input._
import javafx.stage.Window
import com.dalnodor.meta.tk.SceneInputListener
import org.slf4j.LoggerFactory
import simplefx.all._
import simplefx.application.impl.SimpleFXAppObject
import simplefx.util.ReflectionUtil.HelperReflection

/**
  * Represent one app/window
  */
class FXAppSerializer(val stage: Window, userid: String = "", pixelRatio: Double = 1d) {

  assert(stage != null, "FXAppSerializer, stage was null!")

  lazy val logger = {
    LoggerFactory.getLogger(this.getClass.getName)
  }

  lazy val serializer = {
    FXSerializer(pixelRatio)
  }

  val deltaStream = serializer.deltaStream

  val inputStream = inFX {
    createEventEmitter[p.Data.Input.InputToken]
  }

  lazy val activeBindable = false.toBindable
  def active = activeBindable.v
  def active_=(value: Boolean) = activeBindable.set(value)

  @inline def this(app: SimpleFXAppObject) = this(app.stage)

  @inline def this(app: SimpleFXAppObject, userid: String) = this(app.stage, userid)

  // The serializer's own active flag follows this one, so toggling active here also switches the
  // serializer.
  serializer.activeBindable <-- active

  val cleanupDetector = serializer.detector

  lazy val sceneProp = unwrapROB[Scene] {
    stage.sceneProperty().toBindable
  }

  var disps = List.empty[Disposer]

  when(active && stage.showing && stage.scene != null) {

    // The disposer for the scene input listener is kept in disps so that turning active off
    // detaches it.
    disps ::= sceneProp.==> { (scene: Scene) =>
      new SceneInputListener(inputStream, scene)
    }

    serializer.transferWindow(userid, stage)

    if (Config.JPRO.setFocusFrequently) {
      // periodically marks the window and its platform window as focused via reflection
      disps ::= every(0.2 s) --> {
        stage.useReflection.setFocused(true)
        val peer = stage.useReflection.peer
        if (peer == null) {
          logger.trace("On setting focus to window: peer was null")
        } else {
          val pwindow = peer.useReflection.platformWindow
          if (pwindow == null) {
            logger.warn("On setting focus to window: platformWindow was null")
          } else {
            pwindow.useReflection.isFocused = true
          }
        }
      }
    }

    assert(stage != null)
  }

  // Emptying the list after disposing means a later activation starts with no leftover listeners
  // or timers.
  when(!active) {
    disps.foreach(_.dispose())
    disps = Nil
  }

}
