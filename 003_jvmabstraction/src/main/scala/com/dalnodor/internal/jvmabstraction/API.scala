package com.dalnodor.internal.jvmabstraction

/** Extension methods for JavaFX classes, delegating to the loaded JVM
  * abstraction. They are prefixed with an underscore (`_getPeer`,
  * `_getNativeFont`, ...).
  */
object API {
  implicit class ExtendImage(private val x: javafx.scene.image.Image) extends AnyVal {
    /** Returns the URL of the image on the server that can be fetches by the
      * client. */
    def _getURL(): String = JVM.getImageURL(x)
  }
  implicit class ExtendKeycode(private val x: javafx.scene.input.KeyCode) extends AnyVal {
    def _getCode: Int = JVM.getKeycodeCode(x)
  }
  implicit class ExtendScene(private val x: javafx.scene.Scene) extends AnyVal {
    def _getPeer: com.sun.javafx.tk.TKScene = JVM.getScenePeer(x)
  }
  implicit class ExtendWindow(private val x: javafx.stage.Window) extends AnyVal {
    def _getPeer: com.sun.javafx.tk.TKStage = JVM.getWindowPeer(x)
  }
  implicit class ExtendFont(private val x: javafx.scene.text.Font) extends AnyVal {
    def _getNativeFont: com.sun.javafx.font.PGFont = JVM.getNativeFont(x)
  }

  /**
   * Loaded by name through reflection on first access. Any failure, including a missing class or a
   * ClassCastException, is rethrown with the running java.version. Because a lazy val whose
   * initializer throws stays uninitialized, the next access retries the load.
   */
  lazy val JVM: AbstractJVM = {
    try {
      getClass.getClassLoader.loadClass("com.dalnodor.internal.jvmabstraction.JVM11").getConstructor().newInstance().asInstanceOf[AbstractJVM]
    } catch {
      case ex: Throwable =>
        throw new Exception("Couldn't find JVM-Abstract for the following java-version: " + System.getProperty("java.version"), ex)
    }
  }
}
