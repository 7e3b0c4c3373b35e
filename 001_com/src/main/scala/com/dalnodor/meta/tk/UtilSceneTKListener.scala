/*
 * Attaches per-scene helper objects to JavaFX scenes through implicit conversions and converts
 * between JavaFX mouse and key event types and Data.Input tokens. Each conversion looks up a
 * private marker object in the scene's extension map and builds the helper only on a miss, so
 * later conversions of the same scene share one helper and its state. ExtendView reaches the
 * toolkit peers, Glass view and window through reflection, tracks drag starts and builds Monocle
 * mouse and touch input on first use. SceneWithOutTKListener makes its own instances of Scene's
 * nested listener classes through reflection and exposes them as read-only bindables.
 */
package com.dalnodor.meta.tk

import javafx.scene.input.{KeyEvent, MouseButton, MouseEvent}
import javafx.event.EventType
import com.sun.glass.ui.Window

import javafx.scene.Scene
import com.sun.javafx.tk.{TKDragSourceListener, TKDropTargetListener, TKScene, TKSceneListener, TKStage}

import com.dalnodor.internal.jvmabstraction.API._

import p.Data
import p.Data.Input.MouseEventType

import simplefx.all._
import simplefx.core
import simplefx.cores.interfaces.parts.CoreTypesBindable
import simplefx.util.ReflectionUtil._

object UtilSceneTKListener {

  /**
   * Used only as a map key; a fresh Object equals nothing but itself, so this helper's entry
   * cannot clash with any other entry in the map.
   */
  private[this] val extensionMarkerExtendView = new Object

  // Creates one ExtendView per scene and keeps it in the scene's extension map
  implicit final def toExtendView(scene: Scene): ExtendView = {
    val map = core.SceneAllowsExtension(scene).extensionMap
    val existing = map.get(extensionMarkerExtendView)
    if (existing != null) {
      return existing.asInstanceOf[ExtendView]
    }
    val extension = core.withGetter(core.DefaultBindableGetter) {
      core.withDetectDisposer(core.DefaultDetectDisposer) {
        new ExtendView(scene)
      }
    }
    // Storing the helper makes later conversions return it; without this, each conversion would
    // build a fresh ExtendView and lose the drag baseline and remembered window.
    map.put(extensionMarkerExtendView, extension)
    extension
  }

  class ExtendView(x: Scene) {

    def getScenePeer():TKScene = x._getPeer

    def getWindowPeer():TKStage = x.window._getPeer

    /**
     * Returns null while the scene has no toolkit peer.
     */
    def view: com.sun.glass.ui.View = {
      val peer = getScenePeer()
      if (peer == null) null
      else getScenePeer().useReflection.getPlatformView()
    }

    def monocleWindow : Window = if (view == null) null else view.getWindow

    /**
     * Does nothing if the scene has no window. On Monocle the Glass window is flagged focused even
     * when the JavaFX window already is; the JavaFX window and its platform window are set focused
     * only when the window is not focused and its peer is a quantum WindowStage.
     */
    def setInternalFocusedToTrue(isMonocle: Boolean): Unit = {
      if (x.window == null) {
        return
      }
      if (isMonocle && toExtendView(x).monocleWindow != null) {
        toExtendView(x).monocleWindow.useReflection.isFocused = true
      }
      if (x.window.isFocused) {
        return
      }
      val peer = toExtendView(x).getWindowPeer()
      // The class name check guards the reflective platformWindow access that follows.
      if (peer == null || peer.getClass.getName != "com.sun.javafx.tk.quantum.WindowStage") {
        return
      }
      x.window.useReflection.setFocused(true)
      peer.useReflection.platformWindow.useReflection.isFocused = true
    }

    /**
     * The baseline is read when the helper is built. Example: old holds listener L1; once the peer
     * holds L2, dragHasStarted gives true until dragDetected stores L2. Both sides may be null,
     * and != compares them with equals.
     */
    private var old: AnyRef = getDragSourceListener
    def getDragSourceListener: AnyRef = if (getScenePeer() == null) null else getScenePeer().useReflection.dragSourceListener

    def dragHasStarted(): Boolean = old != getDragSourceListener
    def dragDetected() = old = getDragSourceListener

    private var latestMonocleWindow: Window = null
    /**
     * Falls back to the last non-null window it saw, so callers still get a window after the view
     * is gone; returns null if none was ever seen.
     */
    def getLatestMonocleWindow(): Window = {
      val w = monocleWindow
      if (w == null) {
        return latestMonocleWindow
      }
      latestMonocleWindow = w
      w
    }

    private def extended(): Scene = x
    /**
     * Lazy: the first access asserts that a Monocle window exists, and the mouse state is tied to
     * the window of that moment, not to later ones.
     */
    lazy val mouseInput: com.sun.glass.ui.monocle.input.fork.NativeMouseInput = new com.sun.glass.ui.monocle.input.fork.NativeMouseInput() {
      assert(monocleWindow != null, "MonocleWindow was null!")
      this.useReflection.state = new com.sun.glass.ui.monocle.input.fork.WindowMouseState(monocleWindow)
    }

    /**
     * Forces mouseInput, so the same window assertion applies here.
     */
    lazy val touchInput: com.sun.glass.ui.monocle.input.fork.NativeTouchInput =
      new com.sun.glass.ui.monocle.input.fork.NativeTouchInput(
        new com.sun.glass.ui.monocle.input.fork.NativeMouseInputSynthesizer(
          mouseInput),
        monocleWindow)

  }

  /**
   * A separate marker lets this helper and ExtendView share the scene's extension map.
   */
  private[this] val extensionMarkerSceneWithOutTKListener = new Object

  // Creates one SceneWithOutTKListener per scene and keeps it in the scene's extension map
  implicit final def toSceneWithOutTKListener(scene: Scene): SceneWithOutTKListener = {
    val map = core.SceneAllowsExtension(scene).extensionMap
    val existing = map.get(extensionMarkerSceneWithOutTKListener)
    if (existing != null) {
      return existing.asInstanceOf[SceneWithOutTKListener]
    }
    val extension = core.withGetter(core.DefaultBindableGetter) {
      core.withDetectDisposer(core.DefaultDetectDisposer) {
        new SceneWithOutTKListener(scene)
      }
    }
    map.put(extensionMarkerSceneWithOutTKListener, extension)
    extension
  }

  class SceneWithOutTKListener(scene: Scene) {
    val SCENE: Scene = scene
    // <val scene>.getTkSceneListener() should be accessed through this variable,
    // because on first access the variable gets written
    def outTkListener: TKSceneListener =
      outTkListenerBindable.v
    def outTkDropListener: TKDropTargetListener =
      outTkDropListenerBindable.v
    def outTkDragSourceListener: TKDragSourceListener =
      outTkDragSourceListenerBindable.v

    private def extended(): Scene = scene
    /**
     * Built once on first access, so each bindable keeps one listener instance that the outTk
     * getters read through .v.
     */
    lazy val outTkListenerBindable: CoreTypesBindable.IROBindable[TKSceneListener] =
      core.withGetter(core.DefaultBindableGetter) {
        core.withDetectDisposer(core.DefaultDetectDisposer) {
          implicit val implicitBindableName: String = "outTkListener"
          core.:=(getSceneListener(scene))
        }
      }.toROB
    lazy val outTkDropListenerBindable: CoreTypesBindable.IROBindable[TKDropTargetListener] =
      core.withGetter(core.DefaultBindableGetter) {
        core.withDetectDisposer(core.DefaultDetectDisposer) {
          implicit val implicitBindableName: String = "outTkDropListener"
          core.:=(getDropListener(scene))
        }
      }.toROB
    lazy val outTkDragSourceListenerBindable: CoreTypesBindable.IROBindable[TKDragSourceListener] =
      core.withGetter(core.DefaultBindableGetter) {
        core.withDetectDisposer(core.DefaultDetectDisposer) {
          implicit val implicitBindableName: String = "outTkDragSourceListener"
          core.:=(getDragSourceListener(scene))
        }
      }.toROB
  }

  def getDropListener(scene: Scene): TKDropTargetListener =
    getFromScene[TKDropTargetListener](scene, "DropTargetListener")
  def getDragSourceListener(scene: Scene): TKDragSourceListener =
    getFromScene[TKDragSourceListener](scene, "DragSourceListener")
  def getSceneListener(scene: Scene): TKSceneListener =
    getFromScene[TKSceneListener](scene, "ScenePeerListener")

  /**
   * Takes the first nested class of Scene whose name ends with classname; head throws
   * NoSuchElementException if none matches. The constructor takes the Scene as its outer instance,
   * and each call creates a new listener.
   */
  def getFromScene[A](scene: Scene, classname: String): A = {
    val cScene = classOf[Scene]
    val classes = cScene.getDeclaredClasses
    val peerListenerClass =
      classes.filter(_.getName.endsWith(classname)).head
    val constructor =
      peerListenerClass.getDeclaredConstructor(cScene)
    constructor.setAccessible(true)
    constructor.newInstance(scene).asInstanceOf[A]
  }

  /**
   * Evaluated once; matches the glass.platform property case-insensitively and is false when it is
   * unset.
   */
  lazy val isMonocle : Boolean = {
    System.getProperty("glass.platform") match {
      case null => false
      case x => x.toLowerCase == "monocle"
    }
  }

  lazy val logger = org.slf4j.LoggerFactory.getLogger(this.getClass.getName)

  /**
   * MOUSE_DRAGGED folds into MouseMoved, so a drag converted here and back through toEventType
   * comes out as MOUSE_MOVED. Any unmatched type is logged, then ??? throws NotImplementedError.
   */
  implicit def fromEventType(x:EventType[MouseEvent]):Data.Input.MouseEventType = x match {
    case MouseEvent.MOUSE_PRESSED => Data.Input.MousePressed
    case MouseEvent.MOUSE_RELEASED => Data.Input.MouseReleased
    case MouseEvent.MOUSE_MOVED => Data.Input.MouseMoved
    case MouseEvent.MOUSE_CLICKED => Data.Input.MouseClicked
    case MouseEvent.MOUSE_DRAGGED => Data.Input.MouseMoved
    case MouseEvent.MOUSE_ENTERED => Data.Input.MouseEntered
    case MouseEvent.MOUSE_EXITED => Data.Input.MouseExited
    case _ => logger.warn("unexpected mouse-event: "+x); ???
  }

  /**
   * Any unmatched token is logged, then ??? throws NotImplementedError.
   */
  implicit def toEventType(x:MouseEventType):EventType[MouseEvent] = x match {
    case Data.Input.MousePressed => MouseEvent.MOUSE_PRESSED
    case Data.Input.MouseReleased => MouseEvent.MOUSE_RELEASED
    case Data.Input.MouseMoved => MouseEvent.MOUSE_MOVED
    case Data.Input.MouseClicked => MouseEvent.MOUSE_CLICKED
    case Data.Input.MouseEntered => MouseEvent.MOUSE_ENTERED
    case Data.Input.MouseExited => MouseEvent.MOUSE_EXITED
    case _ => logger.warn("unexpected mouse-event: "+x); ???
  }

  /**
   * Any button without a case is logged, then ??? throws NotImplementedError.
   */
  implicit def fromMouseButtonToken(x:MouseButton):Data.Input.MouseButtonToken = x match {
    case MouseButton.MIDDLE => Data.Input.MouseButtonMiddle
    case MouseButton.NONE => Data.Input.MouseButtonNone
    case MouseButton.PRIMARY => Data.Input.MouseButtonPrimary
    case MouseButton.SECONDARY => Data.Input.MouseButtonSecondary
    case _ => logger.warn("unexpected mouse-button: "+x); ???
  }

  implicit def toMouseButtonToken(x:Data.Input.MouseButtonToken):MouseButton = x match {
    case Data.Input.MouseButtonMiddle => MouseButton.MIDDLE
    case Data.Input.MouseButtonNone => MouseButton.NONE
    case Data.Input.MouseButtonPrimary => MouseButton.PRIMARY
    case Data.Input.MouseButtonSecondary => MouseButton.SECONDARY
    case _ => logger.warn("unexpected mouse-button: "+x); ???
  }

  private val KeyEventMap : Map[Data.Input.KeyEventType, EventType[KeyEvent]] = Map(
    Data.Input.KeyPressed -> KeyEvent.KEY_PRESSED,
    Data.Input.KeyReleased -> KeyEvent.KEY_RELEASED,
    Data.Input.KeyTyped -> KeyEvent.KEY_TYPED
  )
  /**
   * The swap is exact because the three JavaFX key types in KeyEventMap are distinct, so no key is
   * lost.
   */
  private val KeyEventMapRev : Map[EventType[KeyEvent], Data.Input.KeyEventType] = {
    KeyEventMap.map(_.swap)
  }
  /**
   * Map apply throws NoSuchElementException for a type with no entry.
   */
  implicit def toJKeyEvent(x:Data.Input.KeyEventType) : EventType[KeyEvent] = KeyEventMap(x)
  implicit def toKeyEvent(x:EventType[KeyEvent]): Data.Input.KeyEventType = KeyEventMapRev(x)

}
