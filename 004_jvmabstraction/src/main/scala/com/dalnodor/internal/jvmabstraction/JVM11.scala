/*
 * Adapts the abstract JVM layer to JavaFX internals. It reads node, scene, window and font peers
 * through reflection and rewrites the key mappings of text input controls once their skin exists.
 * It also strips a button's default and cancel accelerators from the scene the button leaves, and
 * installs a canvas accessor so a supplied function sees each pending canvas command buffer before
 * the peer update.
 */
package com.dalnodor.internal.jvmabstraction

import javafx.event.EventHandler
import javafx.scene.canvas.Canvas
import javafx.scene.{Node, Scene}
import javafx.stage.Window

import javafx.scene.image.Image
import com.sun.javafx.scene.canvas.CanvasHelper
import javafx.scene.canvas.DefaultCanvasAccessor
import com.sun.javafx.sg.prism.GrowableDataBufferFields._
import javafx.scene.control._
import javafx.scene.control.skin.{TextInputControlSkin, VirtualFlow, ButtonSkin}

import com.sun.javafx.font.PGFont
import com.sun.javafx.scene.control.inputmap.{InputMap, KeyBinding}
import com.sun.javafx.sg.prism.{GrowableDataBuffer, NGNode}
import javafx.scene.input.{KeyCode, KeyCodeCombination, KeyEvent}
import simplefx.all._

import scala.collection.JavaConverters._

import com.sun.javafx.scene.control.behavior.TextInputControlBehavior
import javafx.scene.text.Font

import simplefx.util.ReflectionUtil._
import com.sun.javafx.tk.TKScene
import com.sun.javafx.tk.TKStage

class JVM11 extends AbstractJVM {
	override def getAllWindows() = {
		Window.getWindows.iterator()
	}
	override def getImageURL(x: Image) = x.getUrl()
	override def getKeycodeCode(x: KeyCode) = x.getCode()
	/**
	 * The peer is read by reflection and cast to the internal peer type; a peer of another type
	 * throws ClassCastException.
	 */
	override def getNodePeer(x: Node) = x.useReflection.getPeer().asInstanceOf[NGNode]
	override def getScenePeer(x: Scene) = x.useReflection.getPeer().asInstanceOf[TKScene]
	override def getWindowPeer(x: Window) = x.useReflection.getPeer().asInstanceOf[TKStage]
	override def getNativeFont(x: Font) = x.useReflection.getNativeFont().asInstanceOf[PGFont]
    override def fixShortcutsStatic(): Unit = {
        // nothing to do here
    }
	/**
	 * Only key mappings on these codes survive fixShortcuts2; a mapping on KeyCode.A is removed,
	 * one on ENTER stays.
	 */
	val allowedKeyCodes = Set(
		KeyCode.SPACE,
		KeyCode.ENTER,
		KeyCode.TAB,
		KeyCode.ESCAPE,
		KeyCode.F10,
		KeyCode.UP,
		KeyCode.RIGHT,
		KeyCode.DOWN,
		KeyCode.LEFT
	)
	override def fixShortcuts(x: TextInputControl) = {
		// The skin may not exist yet, so the rework waits until skin is non-null and runs it once.
		onceWhen (x.skin != null) --> fixShortcuts2(x)
	}
	def fixShortcuts2(x: TextInputControl): Unit = {
		try {
			val skin = x.skin.asInstanceOf[SkinBase[TextInputControl]]
			// The behavior is read from the skin by reflection, so a skin with no such field ends
			// in the catch below.
			val behavior = skin.useReflection.behavior
		    behavior match {
		    	case behavior: TextInputControlBehavior[_] =>
					val inputMap = behavior.useReflection.inputMap.asInstanceOf[InputMap[TextInputControl]]
					// drop every key mapping whose key code isn't explicitly allowed
					inputMap.getMappings().asScala.toList.map {
						case mapping: InputMap.KeyMapping =>
							if (!allowedKeyCodes.contains(mapping.useReflection.keyBinding.useReflection.getCode())) {
								inputMap.getMappings().remove(mapping)
							}
						case _ =>
					}
					// A null key code with every modifier set to ANY matches each KEY_TYPED event;
					// the handler consumes it while caret animation is paused, then resumes
					// animation.
					inputMap.getMappings().add(new InputMap.KeyMapping(
						new KeyBinding(null, KeyEvent.KEY_TYPED).alt(KeyBinding.OptionalBoolean.ANY)
							.shift(KeyBinding.OptionalBoolean.ANY)
							.ctrl(KeyBinding.OptionalBoolean.ANY)
							.meta(KeyBinding.OptionalBoolean.ANY), new EventHandler[KeyEvent]() {
							override def handle(e: KeyEvent)= {
								skin.asInstanceOf[TextInputControlSkin[_]].setCaretAnimating(false)
								e.consume()
								skin.asInstanceOf[TextInputControlSkin[_]].setCaretAnimating(true)
							}
					}))
					// Matches every KEY_PRESSED with any shift state; function keys return
					// unconsumed, so they still propagate, while all other pressed keys are
					// consumed.
					inputMap.getMappings().add(new InputMap.KeyMapping(
						new KeyBinding(null, KeyEvent.KEY_PRESSED).shift(KeyBinding.OptionalBoolean.ANY), new EventHandler[KeyEvent]() {
							override def handle(e: KeyEvent): Unit = {
								if (e.getCode().isFunctionKey()) {
									return
								}
								e.consume()
							}
						}))
		    	case other => println("JPro fixShourtcuts - Unexpected behavior: " + other)
		    }
	    } catch {
	    	// Any failure is printed with its stack trace and not rethrown, so a broken control
	    	// does not stop the caller.
	    	case e => {
	    		println("Error at fixShourtcuts:")
	    		e.printStackTrace()
	    	}
	    }
	}
    override def isVirtualFlow(x: Node): Boolean = {
    	x.isInstanceOf[VirtualFlow[_]]
    }
	override def fixButton(button: Button): Unit = {
		// Holds the scene from the previous call; the first call only records it.
		var oldScene: Scene = null
		button.sceneBindable --> { scene: Scene =>
			if (oldScene != null) {
				button.getSkin match {
					case skin: ButtonSkin =>
						try {
							val defaultButtonRunnable = skin.useReflection.defaultButtonRunnable[Runnable]
							val cancelButtonRunnable = skin.useReflection.cancelButtonRunnable[Runnable]
							val defaultAcceleratorKeyCodeCombination = new KeyCodeCombination(KeyCode.ENTER)
							val cancelAcceleratorKeyCodeCombination = new KeyCodeCombination(KeyCode.ESCAPE)
							val currentDefaultRunnable = oldScene.getAccelerators.get(defaultAcceleratorKeyCodeCombination)
							val currentCancelRunnable = oldScene.getAccelerators.get(cancelAcceleratorKeyCodeCombination)
							// An accelerator is removed only while it still maps to this skin's
							// runnable, so one set by another button is kept.
							if (defaultButtonRunnable.equals(currentDefaultRunnable)) {
								oldScene.getAccelerators.remove(defaultAcceleratorKeyCodeCombination)
							}
							if (cancelButtonRunnable.equals(currentCancelRunnable)) {
								oldScene.getAccelerators.remove(cancelAcceleratorKeyCodeCombination)
							}
						} catch {
							case e: Throwable => println("Error while fixing Button", e)
						}
					case _ =>
				}
			}
			oldScene = scene
		}
	}

	override def setCanvasUpdatePeer(f: (Canvas, Array[Byte], Array[Object]) => Boolean): Unit = {
		// Replaces the canvas accessor for all canvases, not for a single one.
		CanvasHelper.setCanvasAccessor(new DefaultCanvasAccessor() {
			override def doUpdatePeer(node: Node) = {
				val canvas = node.asInstanceOf[Canvas]

				val buffer = canvas.useReflection.current[GrowableDataBuffer]
				if (buffer != null) {
					// Only the written part of each array is passed; a buffer with 40 of 1024
					// value bytes written gives f 40 bytes.
					val bytes = buffer.vals.take(buffer.writevalpos)
					val objs = buffer.objs.take(buffer.writeobjpos)
					// When f returns true the normal peer update runs; when false the pending
					// buffer is dropped and the peer gets none of these commands.
					if (f(canvas, bytes, objs)) {
						super.doUpdatePeer(node);
					} else {
						canvas.useReflection.current = null
					}
				}
			}

		})
	}
}
