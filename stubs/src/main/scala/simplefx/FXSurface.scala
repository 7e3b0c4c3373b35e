/*
 * Stand-in for the reactive UI library's JavaFX surface (its maker's, not served): the JavaFX
 * types it names and the property members the callers read and write on JavaFX objects, as plain
 * values (read with dependency tracking) and as `...Bindable`s. Written from the callers alone.
 */
package simplefx

import javafx.beans.value.{ObservableObjectValue, ObservableValue}
import javafx.collections.ObservableList

trait FXSurface {
  // ---- reading JavaFX properties with dependency tracking
  protected def o[T](p: ObservableValue[T]): Bindable[T] = FXBindable(p)
  protected def d(p: ObservableValue[Number]): Bindable[Double] = FXBindable.double(p)
  protected def i(p: ObservableValue[Number]): Bindable[Int] = FXBindable.int(p)
  protected def b(p: ObservableValue[java.lang.Boolean]): Bindable[Boolean] = FXBindable.boolean(p)
  protected def l[T](p: ObservableList[T]): Bindable[List[T]] = FXBindable.list(p)

  // ---- types
  type Node = javafx.scene.Node
  type Parent = javafx.scene.Parent
  type Group = javafx.scene.Group
  type Scene = javafx.scene.Scene
  type Window = javafx.stage.Window
  type Stage = javafx.stage.Stage
  type PopupWindow = javafx.stage.PopupWindow
  type Button = javafx.scene.control.Button
  type TextInputControl = javafx.scene.control.TextInputControl
  type Canvas = javafx.scene.canvas.Canvas
  type Font = javafx.scene.text.Font

  implicit class NodeFX(private val x: javafx.scene.Node) {
    def sceneBindable: Bindable[javafx.scene.Scene] = o(x.sceneProperty)
    def scene(): javafx.scene.Scene = sceneBindable.get
  }

  implicit class ControlFX(private val x: javafx.scene.control.Control) {
    def skinBindable: Bindable[javafx.scene.control.Skin[_]] = o(x.skinProperty).asInstanceOf[Bindable[javafx.scene.control.Skin[_]]]
    def skin(): javafx.scene.control.Skin[_] = skinBindable.get
  }
}
