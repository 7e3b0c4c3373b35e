/*
 * Wraps two kinds of text input, JPro web controls and JavaFX TextInputControl, behind one
 * abstract API. The API covers text, editability, virtual-keyboard type, anchor, caret position,
 * selection and the raw text property. A caller tests a Node with isTextInputLike, then converts
 * it with asTextInputLike, or uses textInputLikeO to do both. The implicit class makes these three
 * calls available directly on any Node.
 */
package com.dalnodor.meta.stream

import com.dalnodor.webapi.JProTextInputControl
import javafx.beans.property.StringProperty
import javafx.scene.control.TextArea
import simplefx.all._
import simplefx.core._

/**
  * TextInputLike unifies
  * - JProTextInputControl
  * - TextInputControl
  */
object UtilTextInput {

  /**
   * Most state appears twice: once as a bindable for observing changes and once as a plain current
   * value.
   */
  abstract class TextInputLike {
    def node: Node

    def getTextProperty: StringProperty

    def selectRange(start: Int, end: Int): Unit

    def isTextAreaBindable: ROBindable[Boolean]
    def isTextArea: Boolean
    def _editableBindable: ROBindable[Boolean]
    def _editable: Boolean
    def _textBindable: Bindable[String]
    def _text: String
    def _text_=(v: String): Unit
    def _vkTypeBindable: ROBindable[String]
    def _vkType: String
    def _anchorBindable: ROBindable[Int]
    def _anchor: Int
    def _caretPositionBindable: ROBindable[Int]
    def _caretPosition: Int
  }

  object Impl {
    @extension final class TextInputLikeWebAPI(x: JProTextInputControl with Node) extends TextInputLike {
      override def node: JProTextInputControl with Node = x
      //////////////////////////////////////////////////////////////////////////////////////
      // Delegates to node:
      //////////////////////////////////////////////////////////////////////////////////////
      @Bind val isTextArea: Boolean = x.isTextArea
      @Bind val _editable: Boolean = x.editableProperty.toBindable
      @Bind var _text: String = x.textProperty.toBindable
      @Bind val _vkType: String = x.vkTypeProperty.toBindable
      @Bind val _anchor: Int = x.anchorProperty.toBindable
      @Bind val _caretPosition: Int = x.caretPositionProperty.toBindable
      override def getTextProperty: StringProperty = x.textProperty()
      override def selectRange(start: Int, end: Int): Unit = x.selectRange(start, end)
    }

    @extension final class TextInputLikeJavaFX(x: TextInputControl) extends TextInputLike {
      override def node: TextInputControl = x
      /**
       * Decided by runtime type, so a TextArea yields true and a TextField yields false.
       */
      @Bind val isTextArea: Boolean = x.isInstanceOf[TextArea]
      @Bind val _editable: Boolean = <*>(x.editableBindable)
      @Bind var _text: String = <*>(x.textBindable)
      /**
       * The virtual-keyboard type is read through Util.toExtNode, not from the control itself.
       */
      @Bind val _vkType: String = <*>(Util.toExtNode(x).vkTypeBindable)
      @Bind val _anchor: Int = <*>(x.anchorBindable)
      @Bind val _caretPosition: Int = <*>(x.caretPositionBindable)
      override def getTextProperty: StringProperty = x.textProperty()
      override def selectRange(start: Int, end: Int): Unit = x.selectRange(start, end)
    }
  }

  implicit class AddTextInputAPI(val x: Node) extends AnyVal {
    def asTextInputLike: UtilTextInput.TextInputLike = UtilTextInput.asTextInputLike(x)

    def isTextInputLike: Boolean = UtilTextInput.isTextInputLike(x)

    /**
     * Runs the type match twice: once to test the node and once to wrap it.
     */
    def textInputLikeO: Option[UtilTextInput.TextInputLike] =
      if (isTextInputLike) Some(asTextInputLike) else None
  }

  /**
   * Takes Any, so null and every value of another type fall to false.
   */
  def isTextInputLike(x: Any): Boolean = {
    x match {
      // The JPro case comes first here and in asTextInputLike, so a node matching both types wraps
      // as the web variant in either method.
      case x: JProTextInputControl =>
        true
      case x: TextInputControl =>
        true
      case _ =>
        false
    }
  }

  def asTextInputLike(node: Node): UtilTextInput.TextInputLike = {
    node match {
      case node: JProTextInputControl =>
        Impl.toTextInputLikeWebAPI(node)
      case node: TextInputControl =>
        Impl.toTextInputLikeJavaFX(node)
      case _ =>
        // For example, passing a Label throws here, so check with isTextInputLike or use
        // textInputLikeO first.
        throw new IllegalArgumentException("Not a TextInputLike: " + node)
    }
  }

}
