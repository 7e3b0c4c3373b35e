package com.dalnodor.webapi

import javafx.beans.property.{BooleanProperty, IntegerProperty, ObjectProperty, SimpleBooleanProperty, SimpleObjectProperty, SimpleStringProperty, StringProperty}
import javafx.scene.layout.Region
import javafx.stage.Stage
import simplefx.{Bindable, FXBindable}

/** A text input that the client renders itself. */
trait JProTextInputControl {
  def textProperty(): StringProperty
  def editableProperty(): BooleanProperty
  def vkTypeProperty(): StringProperty
  def anchorProperty(): IntegerProperty
  def caretPositionProperty(): IntegerProperty
  def selectRange(start: Int, end: Int): Unit
  def isTextArea: Boolean
}

/** HTML content shown in the client in place of this node. */
class HTMLView(content: String) extends Region {
  def this() = this("")
  val contentProperty: StringProperty = new SimpleStringProperty(this, "content", content)
  val blockMouseInputProperty: BooleanProperty = new SimpleBooleanProperty(this, "blockMouseInput", false)
  val blockKeyboardInputProperty: BooleanProperty = new SimpleBooleanProperty(this, "blockKeyboardInput", false)
  def getContent: String = contentProperty.get
  def setContent(v: String): Unit = contentProperty.set(v)
  def blockMouseInputBindable: Bindable[Boolean] = FXBindable.boolean(blockMouseInputProperty)
  def blockKeyboardInputBindable: Bindable[Boolean] = FXBindable.boolean(blockKeyboardInputProperty)
}

/** SVG content shown in the client in place of this node. */
class SVGView(content: String) extends Region {
  def this() = this("")
  val contentProperty: StringProperty = new SimpleStringProperty(this, "content", content)
  def getContent: String = contentProperty.get
  def setContent(v: String): Unit = contentProperty.set(v)
}

/** Shows the scene of another stage inside this node. */
class StageView(stage: Stage) extends Region {
  def this() = this(null)
  val stageProperty: ObjectProperty[Stage] = new SimpleObjectProperty[Stage](this, "stage", stage)
  def getStage: Stage = stageProperty.get
  def setStage(v: Stage): Unit = stageProperty.set(v)
}
