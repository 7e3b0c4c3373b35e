package com.dalnodor.internal.jvmabstraction

/**
 * Implemented by the class that API.JVM loads reflectively. That class must extend this trait and
 * have a public no-argument constructor, or the load fails.
 */
trait AbstractJVM {

  /** Returns an iterator over all windows (javafx.stage.Window). */
  def getAllWindows(): java.util.Iterator[javafx.stage.Window]

  /** Returns the URL of the image on the server that can be fetches by the
    * client. */
  def getImageURL(x: javafx.scene.image.Image): String

  def getKeycodeCode(x: javafx.scene.input.KeyCode): Int

  def getNodePeer(x: simplefx.all.Node): com.sun.javafx.sg.prism.NGNode

  def getScenePeer(x: simplefx.all.Scene): com.sun.javafx.tk.TKScene

  def getWindowPeer(x: javafx.stage.Window): com.sun.javafx.tk.TKStage

  def fixShortcutsStatic(): Unit

  def fixShortcuts(x: simplefx.all.TextInputControl): Unit

  def getNativeFont(x: simplefx.all.Font): com.sun.javafx.font.PGFont

  def isVirtualFlow(x: simplefx.all.Node): Boolean

  def fixButton(x: simplefx.all.Button): Unit

  def setCanvasUpdatePeer(f: (simplefx.all.Canvas,Array[Byte],Array[AnyRef])=>Boolean): Unit

}
