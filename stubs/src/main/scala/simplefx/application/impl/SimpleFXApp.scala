/*
 * Stand-in for the reactive UI library's application support (its maker's, not served): an app
 * object around its stage, as the project's apps are written.
 */
package simplefx.application.impl

import javafx.scene.Scene
import javafx.stage.Stage

/** An application's stage and what it shows. */
class SimpleFXAppObject(val stage: Stage) {
  def scene: Scene = stage.getScene
  def scene_=(s: Scene): Unit = stage.setScene(s)
  /** Whether starting the app shows its stage. */
  def showStage: Boolean = true
}

/** The object that launches an app and can create it. */
trait SimpleFXAppFactory {
  def createApp: SimpleFXAppObject
}

/** Marks a JavaFX Application written with an app object. */
trait SimpleFXApplication
