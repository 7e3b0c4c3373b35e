/*
 * Stand-in for the reactive UI library's JavaFX surface (its maker's, not served): the JavaFX
 * types it names and the property members the callers read and write on JavaFX objects, as plain
 * values (read with dependency tracking) and as `...Bindable`s; tuples stand for composed values
 * such as `wh` (width, height). Written from the callers alone.
 */
package simplefx

import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import javafx.event.{Event, EventHandler, EventType}

import scala.jdk.CollectionConverters._

trait FXSurface {
  protected def o[T](p: ObservableValue[T]): Bindable[T] = FXBindable(p)
  protected def d(p: ObservableValue[Number]): Bindable[Double] = FXBindable.double(p)
  protected def i(p: ObservableValue[Number]): Bindable[Int] = FXBindable.int(p)
  protected def b(p: ObservableValue[java.lang.Boolean]): Bindable[Boolean] = FXBindable.boolean(p)
  protected def l[T](p: ObservableList[T]): Bindable[List[T]] = FXBindable.list(p)
  protected def doubles(p: ObservableList[java.lang.Double]): Bindable[List[Double]] =
    new MappedBindable[List[java.lang.Double], List[Double]](FXBindable.list(p), _.map(_.doubleValue), _.map(Double.box))
  /** The events of the given type that reach x, as an event stream. */
  protected def events[E <: Event](x: javafx.event.EventTarget, t: EventType[E]): EventLike[E] = new EventLike[E] {
    def subscribe(f: E => Unit): Subscription = {
      val h: EventHandler[E] = e => f(e)
      // Only nodes, scenes and windows are matched in this stub, so subscribing to any other
      // JavaFX event target, such as a MenuItem (which in JavaFX also takes event handlers), ends
      // in a MatchError.
      x match {
        case n: javafx.scene.Node => n.addEventHandler(t, h); Disposer(n.removeEventHandler(t, h))
        case s: javafx.scene.Scene => s.addEventHandler(t, h); Disposer(s.removeEventHandler(t, h))
        case w: javafx.stage.Window => w.addEventHandler(t, h); Disposer(w.removeEventHandler(t, h))
      }
    }
  }

  // ---- JavaFX types under their own names
  type Node = javafx.scene.Node
  type Parent = javafx.scene.Parent
  type Group = javafx.scene.Group
  type Scene = javafx.scene.Scene
  type SubScene = javafx.scene.SubScene
  type Window = javafx.stage.Window
  type Stage = javafx.stage.Stage
  type PopupWindow = javafx.stage.PopupWindow
  type Button = javafx.scene.control.Button
  type Label = javafx.scene.control.Label
  type TextInputControl = javafx.scene.control.TextInputControl
  type ScrollPane = javafx.scene.control.ScrollPane
  type Tab = javafx.scene.control.Tab
  type TabPane = javafx.scene.control.TabPane
  type GridPane = javafx.scene.layout.GridPane
  type ColumnConstraints = javafx.scene.layout.ColumnConstraints
  type TextFlow = javafx.scene.text.TextFlow
  type Font = javafx.scene.text.Font
  type Canvas = javafx.scene.canvas.Canvas
  type ImageView = javafx.scene.image.ImageView
  type Image = javafx.scene.image.Image
  type ImageCursor = javafx.scene.ImageCursor
  type Dragboard = javafx.scene.input.Dragboard
  type Color = javafx.scene.paint.Color
  type Insets = javafx.geometry.Insets
  type Transform = javafx.scene.transform.Transform
  type Translate = javafx.scene.transform.Translate
  type Rotate = javafx.scene.transform.Rotate
  type EventType[T <: Event] = javafx.event.EventType[T]
  type MouseEvent = javafx.scene.input.MouseEvent
  type MouseButton = javafx.scene.input.MouseButton
  type KeyEvent = javafx.scene.input.KeyEvent
  type KeyCode = javafx.scene.input.KeyCode
  type DragEvent = javafx.scene.input.DragEvent
  type ContextMenuEvent = javafx.scene.input.ContextMenuEvent
  type ScrollEvent = javafx.scene.input.ScrollEvent
  type InputMethodEvent = javafx.scene.input.InputMethodEvent
  type InputMethodTextRun = javafx.scene.input.InputMethodTextRun
  type SwipeEvent = javafx.scene.input.SwipeEvent
  type RotateEvent = javafx.scene.input.RotateEvent
  type ZoomEvent = javafx.scene.input.ZoomEvent
  type Orientation = javafx.geometry.Orientation
  /** A group that is a JavaFX Group. */
  class SimpleFXGroup extends javafx.scene.Group

  // ---- JavaFX constants under their own names
  object Side { val BOTTOM = javafx.geometry.Side.BOTTOM; val LEFT = javafx.geometry.Side.LEFT; val RIGHT = javafx.geometry.Side.RIGHT; val TOP = javafx.geometry.Side.TOP }
  /**
   * Only CENTER is named here, out of JavaFX's twelve Pos values such as TOP_LEFT or
   * BASELINE_RIGHT.
   */
  object Pos { val CENTER = javafx.geometry.Pos.CENTER }
  object Orientation { val HORIZONTAL = javafx.geometry.Orientation.HORIZONTAL; val VERTICAL = javafx.geometry.Orientation.VERTICAL }
  /**
   * JavaFX's MouseButton also has BACK and FORWARD, which this stub does not name.
   */
  object MouseButton { val NONE = javafx.scene.input.MouseButton.NONE; val PRIMARY = javafx.scene.input.MouseButton.PRIMARY; val MIDDLE = javafx.scene.input.MouseButton.MIDDLE; val SECONDARY = javafx.scene.input.MouseButton.SECONDARY }
  /**
   * JavaFX's KeyEvent also has the ANY event type, the supertype of these three, which is not
   * named here.
   */
  object KeyEvent { val KEY_PRESSED = javafx.scene.input.KeyEvent.KEY_PRESSED; val KEY_RELEASED = javafx.scene.input.KeyEvent.KEY_RELEASED; val KEY_TYPED = javafx.scene.input.KeyEvent.KEY_TYPED }
  object KeyCode { def all: List[javafx.scene.input.KeyCode] = javafx.scene.input.KeyCode.values.toList }
  object SelectionMode { val SINGLE = javafx.scene.control.SelectionMode.SINGLE; val MULTIPLE = javafx.scene.control.SelectionMode.MULTIPLE }
  object CycleMethod { val NO_CYCLE = javafx.scene.paint.CycleMethod.NO_CYCLE; val REFLECT = javafx.scene.paint.CycleMethod.REFLECT; val REPEAT = javafx.scene.paint.CycleMethod.REPEAT }
  object BackgroundRepeat { val NO_REPEAT = javafx.scene.layout.BackgroundRepeat.NO_REPEAT; val REPEAT = javafx.scene.layout.BackgroundRepeat.REPEAT; val ROUND = javafx.scene.layout.BackgroundRepeat.ROUND; val SPACE = javafx.scene.layout.BackgroundRepeat.SPACE }
  object BorderRepeat { val REPEAT = javafx.scene.layout.BorderRepeat.REPEAT; val ROUND = javafx.scene.layout.BorderRepeat.ROUND; val SPACE = javafx.scene.layout.BorderRepeat.SPACE; val STRETCH = javafx.scene.layout.BorderRepeat.STRETCH }
  object BlurType { val GAUSSIAN = javafx.scene.effect.BlurType.GAUSSIAN; val ONE_PASS_BOX = javafx.scene.effect.BlurType.ONE_PASS_BOX; val TWO_PASS_BOX = javafx.scene.effect.BlurType.TWO_PASS_BOX; val THREE_PASS_BOX = javafx.scene.effect.BlurType.THREE_PASS_BOX }
  object StrokeType { val CENTERED = javafx.scene.shape.StrokeType.CENTERED; val INSIDE = javafx.scene.shape.StrokeType.INSIDE; val OUTSIDE = javafx.scene.shape.StrokeType.OUTSIDE }
  object StrokeLineJoin { val BEVEL = javafx.scene.shape.StrokeLineJoin.BEVEL; val MITER = javafx.scene.shape.StrokeLineJoin.MITER; val ROUND = javafx.scene.shape.StrokeLineJoin.ROUND }
  object StrokeLineCap { val BUTT = javafx.scene.shape.StrokeLineCap.BUTT; val ROUND = javafx.scene.shape.StrokeLineCap.ROUND; val SQUARE = javafx.scene.shape.StrokeLineCap.SQUARE }
  object FillRule { val NON_ZERO = javafx.scene.shape.FillRule.NON_ZERO; val EVEN_ODD = javafx.scene.shape.FillRule.EVEN_ODD }
  /**
   * JavaFX's BorderStrokeStyle also has NONE and SOLID, which are not named here.
   */
  object BorderStrokeStyle { val DASHED = javafx.scene.layout.BorderStrokeStyle.DASHED; val DOTTED = javafx.scene.layout.BorderStrokeStyle.DOTTED }
  /**
   * Only EMPTY is named here; other JavaFX CornerRadii values must be built with its constructors.
   */
  object CornerRadii { val EMPTY = javafx.scene.layout.CornerRadii.EMPTY }
  /**
   * Only WHITE and DARKGRAY are named here, unlike JavaFX's Color with its full list of named
   * colors. isTransparentBindable takes TRANSPARENT straight from the JavaFX class.
   */
  object Color { val WHITE = javafx.scene.paint.Color.WHITE; val DARKGRAY = javafx.scene.paint.Color.DARKGRAY }
  object BlendMode {
    import javafx.scene.effect.{BlendMode => B}
    val ADD = B.ADD; val BLUE = B.BLUE; val COLOR_BURN = B.COLOR_BURN; val COLOR_DODGE = B.COLOR_DODGE; val DARKEN = B.DARKEN
    val DIFFERENCE = B.DIFFERENCE; val EXCLUSION = B.EXCLUSION; val GREEN = B.GREEN; val HARD_LIGHT = B.HARD_LIGHT; val LIGHTEN = B.LIGHTEN
    val MULTIPLY = B.MULTIPLY; val OVERLAY = B.OVERLAY; val RED = B.RED; val SCREEN = B.SCREEN; val SOFT_LIGHT = B.SOFT_LIGHT
    val SRC_ATOP = B.SRC_ATOP; val SRC_OVER = B.SRC_OVER
  }
  object Transform { val IDENTITY: javafx.scene.transform.Transform = new javafx.scene.transform.Affine() }
  object Translate { def apply(xy: (Double, Double)): javafx.scene.transform.Translate = new javafx.scene.transform.Translate(xy._1, xy._2) }

  // ---- members that aren't single JavaFX properties
  implicit class NodeFX(private val x: javafx.scene.Node) {
    def isMirroredBindable: Bindable[Boolean] = new MappedBindable[javafx.geometry.NodeOrientation, Boolean](
      FXBindable(x.effectiveNodeOrientationProperty), _ == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT, _ => throw new UnsupportedOperationException)
    def isMirrored: Boolean = isMirroredBindable.get
    /** The layout bounds' size. */
    def labWH: (Double, Double) = { val b = x.layoutBounds; (b.getWidth, b.getHeight) }
    /** The height of the bounds in local coordinates. */
    def bilH: Double = x.boundsInLocal.getHeight
    /** The node's own transforms, concatenated (identity without any). */
    def transform: javafx.scene.transform.Transform = {
      val ts = FXBindable.list(x.getTransforms).get
      ts.foreach(_.changeCounter)
      ts.foldLeft(Transform.IDENTITY)(_ * _)
    }
    def onMouseClicked: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_CLICKED)
    def onMousePressed: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_PRESSED)
    def onMouseReleased: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_RELEASED)
    def onMouseMoved: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_MOVED)
    def onMouseDragged: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_DRAGGED)
    def onMouseEntered: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_ENTERED)
    def onMouseExited: EventLike[MouseEvent] = events(x, javafx.scene.input.MouseEvent.MOUSE_EXITED)
    def onScroll: EventLike[ScrollEvent] = events(x, javafx.scene.input.ScrollEvent.SCROLL)
    def onContextMenuRequested: EventLike[ContextMenuEvent] = events(x, javafx.scene.input.ContextMenuEvent.CONTEXT_MENU_REQUESTED)
    def onDragOver: EventLike[DragEvent] = events(x, javafx.scene.input.DragEvent.DRAG_OVER)
    def onKeyPressed: EventLike[KeyEvent] = events(x, javafx.scene.input.KeyEvent.KEY_PRESSED)
    def onKeyReleased: EventLike[KeyEvent] = events(x, javafx.scene.input.KeyEvent.KEY_RELEASED)
    def onKeyTyped: EventLike[KeyEvent] = events(x, javafx.scene.input.KeyEvent.KEY_TYPED)
  }

  implicit class SceneExtraFX(private val x: javafx.scene.Scene) {
    /** Runs r before each render pulse of the scene, after its layout. */
    def addPreRenderPulseListener(r: Runnable): Unit = x.addPostLayoutPulseListener(r)
    def removePreRenderPulseListener(r: Runnable): Unit = x.removePostLayoutPulseListener(r)
    def isMirroredBindable: Bindable[Boolean] = new MappedBindable[javafx.geometry.NodeOrientation, Boolean](
      FXBindable(x.effectiveNodeOrientationProperty), _ == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT, _ => throw new UnsupportedOperationException)
    /** Whether the scene lets what is below it show through (no fill or a transparent one). */
    def isTransparentBindable: Bindable[Boolean] = new MappedBindable[javafx.scene.paint.Paint, Boolean](
      FXBindable(x.fillProperty), f => f == null || f == javafx.scene.paint.Color.TRANSPARENT, _ => throw new UnsupportedOperationException)
  }

  /** What windows that aren't stages show for a stage's title, resizability and style. */
  implicit class WindowExtraFX(private val x: javafx.stage.Window) {
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(FXBindable.double(x.xProperty), FXBindable.double(x.yProperty)) {
      override protected def write(v: (Double, Double)): Unit = { x.setX(v._1); x.setY(v._2) }
    }
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
    def titleBindable: Bindable[String] = x match { case s: javafx.stage.Stage => FXBindable(s.titleProperty); case _ => constant("title", null) }
    def resizableBindable: Bindable[Boolean] = x match { case s: javafx.stage.Stage => FXBindable.boolean(s.resizableProperty); case _ => constant("resizable", false) }
    /** A value that never changes, kept by the window: what is streamed of it lives as long as its bindable. */
    private def constant[T](name: String, v: T): Bindable[T] =
      // One VarBindable per window and name is made on the first call and stored in the window's
      // JavaFX properties map under "simplefx." plus the name. Later calls for the same window get
      // that same object.
      x.getProperties.computeIfAbsent("simplefx." + name, _ => new VarBindable[T](v)).asInstanceOf[Bindable[T]]
    /**
     * JavaFX gives a style only to a Stage. For any other window, such as a PopupWindow, this stub
     * reports UNDECORATED.
     */
    def style: javafx.stage.StageStyle = x match { case s: javafx.stage.Stage => s.getStyle; case _ => javafx.stage.StageStyle.UNDECORATED }
  }

  implicit class WebViewExtraFX(private val x: javafx.scene.web.WebView) {
    def locationBindable: Bindable[String] = FXBindable(x.getEngine.locationProperty)
  }

  implicit class toExtensionTransform(private val x: javafx.scene.transform.Transform) {
    /** Counts the changes of the transform; reading it makes a binding follow them. The shared
     *  identity never changes, so nothing listens to it (it would keep every reader alive). */
    def changeCounter: Int = if (x eq Transform.IDENTITY) 0 else FXBindable.transformChanges(x).get
    def *(t: javafx.scene.transform.Transform): javafx.scene.transform.Transform = x.createConcatenation(t)
  }

  implicit class ImageExtraFX(private val x: javafx.scene.image.Image) {
    private def platformImage = com.sun.javafx.tk.Toolkit.getImageAccessor.getImageProperty(x)
    /** Called whenever the image's pixels change (e.g. a WritableImage written to). */
    def onDirty: () => Unit = null
    def onDirty_=(f: () => Unit): Unit = platformImage.addListener((_: javafx.beans.Observable) => f())
  }
  implicit class toNodeExtension(private val fx: javafx.scene.Node) {
    def visibleBindable: Bindable[Boolean] = b(fx.visibleProperty)
    def visible: Boolean = visibleBindable.get
    def visible_=(v: Boolean): Unit = visibleBindable.set(v)
    def clipBindable: Bindable[javafx.scene.Node] = o(fx.clipProperty)
    def clip: javafx.scene.Node = clipBindable.get
    def clip_=(v: javafx.scene.Node): Unit = clipBindable.set(v)
    def effectBindable: Bindable[javafx.scene.effect.Effect] = o(fx.effectProperty)
    def effect: javafx.scene.effect.Effect = effectBindable.get
    def effect_=(v: javafx.scene.effect.Effect): Unit = effectBindable.set(v)
    def opacityBindable: Bindable[Double] = d(fx.opacityProperty)
    def opacity: Double = opacityBindable.get
    def opacity_=(v: Double): Unit = opacityBindable.set(v)
    def blendModeBindable: Bindable[javafx.scene.effect.BlendMode] = o(fx.blendModeProperty)
    def blendMode: javafx.scene.effect.BlendMode = blendModeBindable.get
    def blendMode_=(v: javafx.scene.effect.BlendMode): Unit = blendModeBindable.set(v)
    def mouseTransparentBindable: Bindable[Boolean] = b(fx.mouseTransparentProperty)
    def mouseTransparent: Boolean = mouseTransparentBindable.get
    def mouseTransparent_=(v: Boolean): Unit = mouseTransparentBindable.set(v)
    def parentBindable: Bindable[javafx.scene.Parent] = o(fx.parentProperty)
    def parent: javafx.scene.Parent = parentBindable.get
    def focusedBindable: Bindable[Boolean] = b(fx.focusedProperty)
    def focused: Boolean = focusedBindable.get
    def rotateBindable: Bindable[Double] = d(fx.rotateProperty)
    def rotate: Double = rotateBindable.get
    def rotate_=(v: Double): Unit = rotateBindable.set(v)
    def rotationAxisBindable: Bindable[javafx.geometry.Point3D] = o(fx.rotationAxisProperty)
    def rotationAxis: javafx.geometry.Point3D = rotationAxisBindable.get
    def rotationAxis_=(v: javafx.geometry.Point3D): Unit = rotationAxisBindable.set(v)
    def localToSceneTransformBindable: Bindable[javafx.scene.transform.Transform] = o(fx.localToSceneTransformProperty)
    def localToSceneTransform: javafx.scene.transform.Transform = localToSceneTransformBindable.get
    def layoutBoundsBindable: Bindable[javafx.geometry.Bounds] = o(fx.layoutBoundsProperty)
    def layoutBounds: javafx.geometry.Bounds = layoutBoundsBindable.get
    def boundsInLocalBindable: Bindable[javafx.geometry.Bounds] = o(fx.boundsInLocalProperty)
    def boundsInLocal: javafx.geometry.Bounds = boundsInLocalBindable.get
    def managedBindable: Bindable[Boolean] = b(fx.managedProperty)
    def managed: Boolean = managedBindable.get
    def managed_=(v: Boolean): Unit = managedBindable.set(v)
    def cursorBindable: Bindable[javafx.scene.Cursor] = o(fx.cursorProperty)
    def cursor: javafx.scene.Cursor = cursorBindable.get
    def cursor_=(v: javafx.scene.Cursor): Unit = cursorBindable.set(v)
    def idBindable: Bindable[String] = o(fx.idProperty)
    def id: String = idBindable.get
    def id_=(v: String): Unit = idBindable.set(v)
    def styleBindable: Bindable[String] = o(fx.styleProperty)
    def style: String = styleBindable.get
    def style_=(v: String): Unit = styleBindable.set(v)
    def hoverBindable: Bindable[Boolean] = b(fx.hoverProperty)
    def hover: Boolean = hoverBindable.get
    def sceneBindable: Bindable[javafx.scene.Scene] = o(fx.sceneProperty)
    def scene: javafx.scene.Scene = sceneBindable.get
    def effectiveNodeOrientationBindable: Bindable[javafx.geometry.NodeOrientation] = o(fx.effectiveNodeOrientationProperty)
    def effectiveNodeOrientation: javafx.geometry.NodeOrientation = effectiveNodeOrientationBindable.get
    def styleClassBindable: Bindable[List[String]] = l(fx.getStyleClass)
    def styleClass: List[String] = styleClassBindable.get
    def styleClass_=(v: List[String]): Unit = styleClassBindable.set(v)
    def translateXYZBindable: Bindable[(Double, Double, Double)] = new TripleBindable(d(fx.translateXProperty), d(fx.translateYProperty), d(fx.translateZProperty))
    def translateXYZ: (Double, Double, Double) = translateXYZBindable.get
    def translateXYZ_=(v: (Double, Double, Double)): Unit = translateXYZBindable.set(v)
    def scaleXYZBindable: Bindable[(Double, Double, Double)] = new TripleBindable(d(fx.scaleXProperty), d(fx.scaleYProperty), d(fx.scaleZProperty))
    def scaleXYZ: (Double, Double, Double) = scaleXYZBindable.get
    def scaleXYZ_=(v: (Double, Double, Double)): Unit = scaleXYZBindable.set(v)
    def layoutXYBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.layoutXProperty), d(fx.layoutYProperty))
    def layoutXY: (Double, Double) = layoutXYBindable.get
    def layoutXY_=(v: (Double, Double)): Unit = layoutXYBindable.set(v)
    def translateXYBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.translateXProperty), d(fx.translateYProperty))
    def translateXY: (Double, Double) = translateXYBindable.get
    def translateXY_=(v: (Double, Double)): Unit = translateXYBindable.set(v)
  }
  implicit class ParentFX(private val fx: javafx.scene.Parent) {
    def childrenUnmodifiableBindable: Bindable[List[javafx.scene.Node]] = l(fx.getChildrenUnmodifiable)
    def childrenUnmodifiable: List[javafx.scene.Node] = childrenUnmodifiableBindable.get
    def childrenUnmodifiable_=(v: List[javafx.scene.Node]): Unit = childrenUnmodifiableBindable.set(v)
  }
  implicit class PaneFX(private val fx: javafx.scene.layout.Pane) {
    def childrenBindable: Bindable[List[javafx.scene.Node]] = l(fx.getChildren)
    def children: List[javafx.scene.Node] = childrenBindable.get
    def children_=(v: List[javafx.scene.Node]): Unit = childrenBindable.set(v)
  }
  implicit class RegionFX(private val fx: javafx.scene.layout.Region) {
    def backgroundBindable: Bindable[javafx.scene.layout.Background] = o(fx.backgroundProperty)
    def background: javafx.scene.layout.Background = backgroundBindable.get
    def background_=(v: javafx.scene.layout.Background): Unit = backgroundBindable.set(v)
    def borderBindable: Bindable[javafx.scene.layout.Border] = o(fx.borderProperty)
    def border: javafx.scene.layout.Border = borderBindable.get
    def border_=(v: javafx.scene.layout.Border): Unit = borderBindable.set(v)
    def shapeBindable: Bindable[javafx.scene.shape.Shape] = o(fx.shapeProperty)
    def shape: javafx.scene.shape.Shape = shapeBindable.get
    def shape_=(v: javafx.scene.shape.Shape): Unit = shapeBindable.set(v)
    def scaleShapeBindable: Bindable[Boolean] = b(fx.scaleShapeProperty)
    def scaleShape: Boolean = scaleShapeBindable.get
    def scaleShape_=(v: Boolean): Unit = scaleShapeBindable.set(v)
    def centerShapeBindable: Bindable[Boolean] = b(fx.centerShapeProperty)
    def centerShape: Boolean = centerShapeBindable.get
    def centerShape_=(v: Boolean): Unit = centerShapeBindable.set(v)
    def paddingBindable: Bindable[javafx.geometry.Insets] = o(fx.paddingProperty)
    def padding: javafx.geometry.Insets = paddingBindable.get
    def padding_=(v: javafx.geometry.Insets): Unit = paddingBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
  }
  implicit class SceneFX(private val fx: javafx.scene.Scene) {
    def widthBindable: Bindable[Double] = d(fx.widthProperty)
    def width: Double = widthBindable.get
    def heightBindable: Bindable[Double] = d(fx.heightProperty)
    def height: Double = heightBindable.get
    def windowBindable: Bindable[javafx.stage.Window] = o(fx.windowProperty)
    def window: javafx.stage.Window = windowBindable.get
    def rootBindable: Bindable[javafx.scene.Parent] = o(fx.rootProperty)
    def root: javafx.scene.Parent = rootBindable.get
    def root_=(v: javafx.scene.Parent): Unit = rootBindable.set(v)
    def fillBindable: Bindable[javafx.scene.paint.Paint] = o(fx.fillProperty)
    def fill: javafx.scene.paint.Paint = fillBindable.get
    def fill_=(v: javafx.scene.paint.Paint): Unit = fillBindable.set(v)
    def focusOwnerBindable: Bindable[javafx.scene.Node] = o(fx.focusOwnerProperty)
    def focusOwner: javafx.scene.Node = focusOwnerBindable.get
    def cursorBindable: Bindable[javafx.scene.Cursor] = o(fx.cursorProperty)
    def cursor: javafx.scene.Cursor = cursorBindable.get
    def cursor_=(v: javafx.scene.Cursor): Unit = cursorBindable.set(v)
    def effectiveNodeOrientationBindable: Bindable[javafx.geometry.NodeOrientation] = o(fx.effectiveNodeOrientationProperty)
    def effectiveNodeOrientation: javafx.geometry.NodeOrientation = effectiveNodeOrientationBindable.get
    def stylesheetsBindable: Bindable[List[String]] = l(fx.getStylesheets)
    def stylesheets: List[String] = stylesheetsBindable.get
    def stylesheets_=(v: List[String]): Unit = stylesheetsBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
  }
  implicit class SubSceneFX(private val fx: javafx.scene.SubScene) {
    def rootBindable: Bindable[javafx.scene.Parent] = o(fx.rootProperty)
    def root: javafx.scene.Parent = rootBindable.get
    def root_=(v: javafx.scene.Parent): Unit = rootBindable.set(v)
    def fillBindable: Bindable[javafx.scene.paint.Paint] = o(fx.fillProperty)
    def fill: javafx.scene.paint.Paint = fillBindable.get
    def fill_=(v: javafx.scene.paint.Paint): Unit = fillBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
  }
  implicit class WindowFX(private val fx: javafx.stage.Window) {
    def sceneBindable: Bindable[javafx.scene.Scene] = o(fx.sceneProperty)
    def scene: javafx.scene.Scene = sceneBindable.get
    def showingBindable: Bindable[Boolean] = b(fx.showingProperty)
    def showing: Boolean = showingBindable.get
    def focusedBindable: Bindable[Boolean] = b(fx.focusedProperty)
    def focused: Boolean = focusedBindable.get
    def xBindable: Bindable[Double] = d(fx.xProperty)
    def x: Double = xBindable.get
    def yBindable: Bindable[Double] = d(fx.yProperty)
    def y: Double = yBindable.get
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
  }
  implicit class StageFX(private val fx: javafx.stage.Stage) {
    def titleBindable: Bindable[String] = o(fx.titleProperty)
    def title: String = titleBindable.get
    def title_=(v: String): Unit = titleBindable.set(v)
    def resizableBindable: Bindable[Boolean] = b(fx.resizableProperty)
    def resizable: Boolean = resizableBindable.get
    def resizable_=(v: Boolean): Unit = resizableBindable.set(v)
    def style(): javafx.stage.StageStyle = fx.getStyle
    def owner(): javafx.stage.Window = fx.getOwner
  }
  implicit class ImageCursorFX(private val fx: javafx.scene.ImageCursor) {
    def imageBindable: Bindable[javafx.scene.image.Image] = o(fx.imageProperty)
    def image(): javafx.scene.image.Image = imageBindable.get
    def hotspotXBindable: Bindable[Double] = d(fx.hotspotXProperty)
    def hotspotX: Double = hotspotXBindable.get
    def hotspotYBindable: Bindable[Double] = d(fx.hotspotYProperty)
    def hotspotY: Double = hotspotYBindable.get
  }
  implicit class PopupWindowFX(private val fx: javafx.stage.PopupWindow) {
    def ownerWindowBindable: Bindable[javafx.stage.Window] = o(fx.ownerWindowProperty)
    def ownerWindow: javafx.stage.Window = ownerWindowBindable.get
    def autoFixBindable: Bindable[Boolean] = b(fx.autoFixProperty)
    def autoFix: Boolean = autoFixBindable.get
    def autoFix_=(v: Boolean): Unit = autoFixBindable.set(v)
    def anchorXBindable: Bindable[Double] = d(fx.anchorXProperty)
    def anchorX: Double = anchorXBindable.get
    def anchorYBindable: Bindable[Double] = d(fx.anchorYProperty)
    def anchorY: Double = anchorYBindable.get
  }
  implicit class ControlFX(private val fx: javafx.scene.control.Control) {
    def skinBindable: Bindable[javafx.scene.control.Skin[_]] = o(fx.skinProperty)
    def skin: javafx.scene.control.Skin[_] = skinBindable.get
    def skin_=(v: javafx.scene.control.Skin[_]): Unit = skinBindable.set(v)
  }
  implicit class TextInputControlFX(private val fx: javafx.scene.control.TextInputControl) {
    def textBindable: Bindable[String] = o(fx.textProperty)
    def text: String = textBindable.get
    def text_=(v: String): Unit = textBindable.set(v)
    def anchorBindable: Bindable[Int] = i(fx.anchorProperty)
    def anchor: Int = anchorBindable.get
    def caretPositionBindable: Bindable[Int] = i(fx.caretPositionProperty)
    def caretPosition: Int = caretPositionBindable.get
    def editableBindable: Bindable[Boolean] = b(fx.editableProperty)
    def editable: Boolean = editableBindable.get
    def editable_=(v: Boolean): Unit = editableBindable.set(v)
  }
  implicit class LabeledFX(private val fx: javafx.scene.control.Labeled) {
    def textBindable: Bindable[String] = o(fx.textProperty)
    def text: String = textBindable.get
    def text_=(v: String): Unit = textBindable.set(v)
    def textFillBindable: Bindable[javafx.scene.paint.Paint] = o(fx.textFillProperty)
    def textFill: javafx.scene.paint.Paint = textFillBindable.get
    def textFill_=(v: javafx.scene.paint.Paint): Unit = textFillBindable.set(v)
    def wrapTextBindable: Bindable[Boolean] = b(fx.wrapTextProperty)
    def wrapText: Boolean = wrapTextBindable.get
    def wrapText_=(v: Boolean): Unit = wrapTextBindable.set(v)
  }
  implicit class ScrollPaneFX(private val fx: javafx.scene.control.ScrollPane) {
    def contentBindable: Bindable[javafx.scene.Node] = o(fx.contentProperty)
    def content: javafx.scene.Node = contentBindable.get
    def content_=(v: javafx.scene.Node): Unit = contentBindable.set(v)
    def vvalueBindable: Bindable[Double] = d(fx.vvalueProperty)
    def vvalue: Double = vvalueBindable.get
    def vvalue_=(v: Double): Unit = vvalueBindable.set(v)
    def viewportBoundsBindable: Bindable[javafx.geometry.Bounds] = o(fx.viewportBoundsProperty)
    def viewportBounds: javafx.geometry.Bounds = viewportBoundsBindable.get
    def viewportBounds_=(v: javafx.geometry.Bounds): Unit = viewportBoundsBindable.set(v)
    def fitToHeightBindable: Bindable[Boolean] = b(fx.fitToHeightProperty)
    def fitToHeight: Boolean = fitToHeightBindable.get
    def fitToHeight_=(v: Boolean): Unit = fitToHeightBindable.set(v)
    def fitToWidthBindable: Bindable[Boolean] = b(fx.fitToWidthProperty)
    def fitToWidth: Boolean = fitToWidthBindable.get
    def fitToWidth_=(v: Boolean): Unit = fitToWidthBindable.set(v)
  }
  implicit class TabFX(private val fx: javafx.scene.control.Tab) {
    def contentBindable: Bindable[javafx.scene.Node] = o(fx.contentProperty)
    def content: javafx.scene.Node = contentBindable.get
    def content_=(v: javafx.scene.Node): Unit = contentBindable.set(v)
    def textBindable: Bindable[String] = o(fx.textProperty)
    def text: String = textBindable.get
    def text_=(v: String): Unit = textBindable.set(v)
  }
  implicit class TabPaneFX(private val fx: javafx.scene.control.TabPane) {
    def sideBindable: Bindable[javafx.geometry.Side] = o(fx.sideProperty)
    def side: javafx.geometry.Side = sideBindable.get
    def side_=(v: javafx.geometry.Side): Unit = sideBindable.set(v)
    def tabsBindable: Bindable[List[javafx.scene.control.Tab]] = l(fx.getTabs)
    def tabs: List[javafx.scene.control.Tab] = tabsBindable.get
    def tabs_=(v: List[javafx.scene.control.Tab]): Unit = tabsBindable.set(v)
  }
  implicit class ComboBoxFX[T](private val fx: javafx.scene.control.ComboBox[T]) {
    def itemsBindable: Bindable[List[T]] = l(fx.getItems)
    def items: List[T] = itemsBindable.get
    def items_=(v: List[T]): Unit = itemsBindable.set(v)
    def valueBindable: Bindable[T] = o(fx.valueProperty)
    def value: T = valueBindable.get
    def value_=(v: T): Unit = valueBindable.set(v)
  }
  implicit class ButtonBaseFX(private val fx: javafx.scene.control.ButtonBase) {
    def onClick: EventLike[javafx.event.ActionEvent] = events(fx, javafx.event.ActionEvent.ACTION)
  }
  implicit class ColumnConstraintsFX(private val fx: javafx.scene.layout.ColumnConstraints) {
    def percentWidthBindable: Bindable[Double] = d(fx.percentWidthProperty)
    def percentWidth: Double = percentWidthBindable.get
    def percentWidth_=(v: Double): Unit = percentWidthBindable.set(v)
  }
  implicit class GridPaneFX(private val fx: javafx.scene.layout.GridPane) {
    def hgapBindable: Bindable[Double] = d(fx.hgapProperty)
    def hgap: Double = hgapBindable.get
    def hgap_=(v: Double): Unit = hgapBindable.set(v)
    def vgapBindable: Bindable[Double] = d(fx.vgapProperty)
    def vgap: Double = vgapBindable.get
    def vgap_=(v: Double): Unit = vgapBindable.set(v)
  }
  implicit class XYChartFX[X,Y](private val fx: javafx.scene.chart.XYChart[X,Y]) {
    def dataBindable: Bindable[List[javafx.scene.chart.XYChart.Series[X, Y]]] = l(fx.getData)
    def data: List[javafx.scene.chart.XYChart.Series[X, Y]] = dataBindable.get
    def data_=(v: List[javafx.scene.chart.XYChart.Series[X, Y]]): Unit = dataBindable.set(v)
    def minHeightProp: Bindable[Double] = d(fx.minHeightProperty)
  }
  implicit class SeriesFX[X,Y](private val fx: javafx.scene.chart.XYChart.Series[X,Y]) {
    def nameBindable: Bindable[String] = o(fx.nameProperty)
    def name: String = nameBindable.get
    def name_=(v: String): Unit = nameBindable.set(v)
    def dataBindable: Bindable[List[javafx.scene.chart.XYChart.Data[X, Y]]] = l(fx.getData)
    def data: List[javafx.scene.chart.XYChart.Data[X, Y]] = dataBindable.get
    def data_=(v: List[javafx.scene.chart.XYChart.Data[X, Y]]): Unit = dataBindable.set(v)
  }
  implicit class PieChartFX(private val fx: javafx.scene.chart.PieChart) {
    def dataBindable: Bindable[List[javafx.scene.chart.PieChart.Data]] = l(fx.getData)
    def data: List[javafx.scene.chart.PieChart.Data] = dataBindable.get
    def data_=(v: List[javafx.scene.chart.PieChart.Data]): Unit = dataBindable.set(v)
  }
  implicit class ShapeFX(private val fx: javafx.scene.shape.Shape) {
    def fillBindable: Bindable[javafx.scene.paint.Paint] = o(fx.fillProperty)
    def fill: javafx.scene.paint.Paint = fillBindable.get
    def fill_=(v: javafx.scene.paint.Paint): Unit = fillBindable.set(v)
    def strokeBindable: Bindable[javafx.scene.paint.Paint] = o(fx.strokeProperty)
    def stroke: javafx.scene.paint.Paint = strokeBindable.get
    def stroke_=(v: javafx.scene.paint.Paint): Unit = strokeBindable.set(v)
    def strokeWidthBindable: Bindable[Double] = d(fx.strokeWidthProperty)
    def strokeWidth: Double = strokeWidthBindable.get
    def strokeWidth_=(v: Double): Unit = strokeWidthBindable.set(v)
    def strokeLineCapBindable: Bindable[javafx.scene.shape.StrokeLineCap] = o(fx.strokeLineCapProperty)
    def strokeLineCap: javafx.scene.shape.StrokeLineCap = strokeLineCapBindable.get
    def strokeLineCap_=(v: javafx.scene.shape.StrokeLineCap): Unit = strokeLineCapBindable.set(v)
    def strokeDashOffsetBindable: Bindable[Double] = d(fx.strokeDashOffsetProperty)
    def strokeDashOffset: Double = strokeDashOffsetBindable.get
    def strokeDashOffset_=(v: Double): Unit = strokeDashOffsetBindable.set(v)
    def strokeDashArrayBindable: Bindable[List[Double]] = doubles(fx.getStrokeDashArray)
    def strokeDashArray: List[Double] = strokeDashArrayBindable.get
  }
  implicit class RectangleFX(private val fx: javafx.scene.shape.Rectangle) {
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
    def arcBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.arcWidthProperty), d(fx.arcHeightProperty))
    def arc: (Double, Double) = arcBindable.get
    def arc_=(v: (Double, Double)): Unit = arcBindable.set(v)
  }
  implicit class CircleFX(private val fx: javafx.scene.shape.Circle) {
    def radiusBindable: Bindable[Double] = d(fx.radiusProperty)
    def radius: Double = radiusBindable.get
    def radius_=(v: Double): Unit = radiusBindable.set(v)
    def centerBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.centerXProperty), d(fx.centerYProperty))
    def center: (Double, Double) = centerBindable.get
    def center_=(v: (Double, Double)): Unit = centerBindable.set(v)
  }
  implicit class EllipseFX(private val fx: javafx.scene.shape.Ellipse) {
    def centerBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.centerXProperty), d(fx.centerYProperty))
    def center: (Double, Double) = centerBindable.get
    def center_=(v: (Double, Double)): Unit = centerBindable.set(v)
    def radiusBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.radiusXProperty), d(fx.radiusYProperty))
    def radius: (Double, Double) = radiusBindable.get
    def radius_=(v: (Double, Double)): Unit = radiusBindable.set(v)
  }
  implicit class ArcFX(private val fx: javafx.scene.shape.Arc) {
    def startAngleBindable: Bindable[Double] = d(fx.startAngleProperty)
    def startAngle: Double = startAngleBindable.get
    def startAngle_=(v: Double): Unit = startAngleBindable.set(v)
    def lengthBindable: Bindable[Double] = d(fx.lengthProperty)
    def length: Double = lengthBindable.get
    def length_=(v: Double): Unit = lengthBindable.set(v)
    def typeBindable: Bindable[javafx.scene.shape.ArcType] = o(fx.typeProperty)
    def `type`: javafx.scene.shape.ArcType = typeBindable.get
    def type_=(v: javafx.scene.shape.ArcType): Unit = typeBindable.set(v)
    def centerBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.centerXProperty), d(fx.centerYProperty))
    def center: (Double, Double) = centerBindable.get
    def center_=(v: (Double, Double)): Unit = centerBindable.set(v)
    def radiusBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.radiusXProperty), d(fx.radiusYProperty))
    def radius: (Double, Double) = radiusBindable.get
    def radius_=(v: (Double, Double)): Unit = radiusBindable.set(v)
  }
  implicit class LineFX(private val fx: javafx.scene.shape.Line) {
    def startBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.startXProperty), d(fx.startYProperty))
    def start: (Double, Double) = startBindable.get
    def start_=(v: (Double, Double)): Unit = startBindable.set(v)
    def endBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.endXProperty), d(fx.endYProperty))
    def end: (Double, Double) = endBindable.get
    def end_=(v: (Double, Double)): Unit = endBindable.set(v)
  }
  implicit class CubicCurveFX(private val fx: javafx.scene.shape.CubicCurve) {
    def startBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.startXProperty), d(fx.startYProperty))
    def start: (Double, Double) = startBindable.get
    def start_=(v: (Double, Double)): Unit = startBindable.set(v)
    def control1Bindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlX1Property), d(fx.controlY1Property))
    def control1: (Double, Double) = control1Bindable.get
    def control1_=(v: (Double, Double)): Unit = control1Bindable.set(v)
    def control2Bindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlX2Property), d(fx.controlY2Property))
    def control2: (Double, Double) = control2Bindable.get
    def control2_=(v: (Double, Double)): Unit = control2Bindable.set(v)
    def endBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.endXProperty), d(fx.endYProperty))
    def end: (Double, Double) = endBindable.get
    def end_=(v: (Double, Double)): Unit = endBindable.set(v)
  }
  implicit class QuadCurveFX(private val fx: javafx.scene.shape.QuadCurve) {
    def startBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.startXProperty), d(fx.startYProperty))
    def start: (Double, Double) = startBindable.get
    def start_=(v: (Double, Double)): Unit = startBindable.set(v)
    def controlBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlXProperty), d(fx.controlYProperty))
    def control: (Double, Double) = controlBindable.get
    def control_=(v: (Double, Double)): Unit = controlBindable.set(v)
    def endBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.endXProperty), d(fx.endYProperty))
    def end: (Double, Double) = endBindable.get
    def end_=(v: (Double, Double)): Unit = endBindable.set(v)
  }
  implicit class PolygonFX(private val fx: javafx.scene.shape.Polygon) {
    def pointsBindable: Bindable[List[Double]] = doubles(fx.getPoints)
    def points: List[Double] = pointsBindable.get
  }
  implicit class PolylineFX(private val fx: javafx.scene.shape.Polyline) {
    def pointsBindable: Bindable[List[Double]] = doubles(fx.getPoints)
    def points: List[Double] = pointsBindable.get
  }
  implicit class SVGPathFX(private val fx: javafx.scene.shape.SVGPath) {
    def contentBindable: Bindable[String] = o(fx.contentProperty)
    def content: String = contentBindable.get
    def content_=(v: String): Unit = contentBindable.set(v)
    def fillRuleBindable: Bindable[javafx.scene.shape.FillRule] = o(fx.fillRuleProperty)
    def fillRule: javafx.scene.shape.FillRule = fillRuleBindable.get
    def fillRule_=(v: javafx.scene.shape.FillRule): Unit = fillRuleBindable.set(v)
  }
  implicit class PathFX(private val fx: javafx.scene.shape.Path) {
    def elementsBindable: Bindable[List[javafx.scene.shape.PathElement]] = l(fx.getElements)
    def elements: List[javafx.scene.shape.PathElement] = elementsBindable.get
    def elements_=(v: List[javafx.scene.shape.PathElement]): Unit = elementsBindable.set(v)
    def fillRuleBindable: Bindable[javafx.scene.shape.FillRule] = o(fx.fillRuleProperty)
    def fillRule: javafx.scene.shape.FillRule = fillRuleBindable.get
    def fillRule_=(v: javafx.scene.shape.FillRule): Unit = fillRuleBindable.set(v)
  }
  implicit class HLineToFX(private val fx: javafx.scene.shape.HLineTo) {
    def xBindable: Bindable[Double] = d(fx.xProperty)
    def x: Double = xBindable.get
    def x_=(v: Double): Unit = xBindable.set(v)
  }
  implicit class VLineToFX(private val fx: javafx.scene.shape.VLineTo) {
    def yBindable: Bindable[Double] = d(fx.yProperty)
    def y: Double = yBindable.get
    def y_=(v: Double): Unit = yBindable.set(v)
  }
  implicit class LineToFX(private val fx: javafx.scene.shape.LineTo) {
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class MoveToFX(private val fx: javafx.scene.shape.MoveTo) {
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class QuadCurveToFX(private val fx: javafx.scene.shape.QuadCurveTo) {
    def controlBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlXProperty), d(fx.controlYProperty))
    def control: (Double, Double) = controlBindable.get
    def control_=(v: (Double, Double)): Unit = controlBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class CubicCurveToFX(private val fx: javafx.scene.shape.CubicCurveTo) {
    def control1Bindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlX1Property), d(fx.controlY1Property))
    def control1: (Double, Double) = control1Bindable.get
    def control1_=(v: (Double, Double)): Unit = control1Bindable.set(v)
    def control2Bindable: Bindable[(Double, Double)] = new PairBindable(d(fx.controlX2Property), d(fx.controlY2Property))
    def control2: (Double, Double) = control2Bindable.get
    def control2_=(v: (Double, Double)): Unit = control2Bindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class ArcToFX(private val fx: javafx.scene.shape.ArcTo) {
    def XAxisRotationBindable: Bindable[Double] = d(fx.XAxisRotationProperty)
    def XAxisRotation: Double = XAxisRotationBindable.get
    def XAxisRotation_=(v: Double): Unit = XAxisRotationBindable.set(v)
    def largeArcFlagBindable: Bindable[Boolean] = b(fx.largeArcFlagProperty)
    def largeArcFlag: Boolean = largeArcFlagBindable.get
    def largeArcFlag_=(v: Boolean): Unit = largeArcFlagBindable.set(v)
    def sweepFlagBindable: Bindable[Boolean] = b(fx.sweepFlagProperty)
    def sweepFlag: Boolean = sweepFlagBindable.get
    def sweepFlag_=(v: Boolean): Unit = sweepFlagBindable.set(v)
    def radiusBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.radiusXProperty), d(fx.radiusYProperty))
    def radius: (Double, Double) = radiusBindable.get
    def radius_=(v: (Double, Double)): Unit = radiusBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class TextFX(private val fx: javafx.scene.text.Text) {
    def textBindable: Bindable[String] = o(fx.textProperty)
    def text: String = textBindable.get
    def text_=(v: String): Unit = textBindable.set(v)
    def fontBindable: Bindable[javafx.scene.text.Font] = o(fx.fontProperty)
    def font: javafx.scene.text.Font = fontBindable.get
    def font_=(v: javafx.scene.text.Font): Unit = fontBindable.set(v)
    def selectionFillBindable: Bindable[javafx.scene.paint.Paint] = o(fx.selectionFillProperty)
    def selectionFill: javafx.scene.paint.Paint = selectionFillBindable.get
    def selectionFill_=(v: javafx.scene.paint.Paint): Unit = selectionFillBindable.set(v)
    def strikethroughBindable: Bindable[Boolean] = b(fx.strikethroughProperty)
    def strikethrough: Boolean = strikethroughBindable.get
    def strikethrough_=(v: Boolean): Unit = strikethroughBindable.set(v)
    def underlineBindable: Bindable[Boolean] = b(fx.underlineProperty)
    def underline: Boolean = underlineBindable.get
    def underline_=(v: Boolean): Unit = underlineBindable.set(v)
    def lineSpacingBindable: Bindable[Double] = d(fx.lineSpacingProperty)
    def lineSpacing: Double = lineSpacingBindable.get
    def lineSpacing_=(v: Double): Unit = lineSpacingBindable.set(v)
    def wrappingWidthBindable: Bindable[Double] = d(fx.wrappingWidthProperty)
    def wrappingWidth: Double = wrappingWidthBindable.get
    def wrappingWidth_=(v: Double): Unit = wrappingWidthBindable.set(v)
    def boundsTypeBindable: Bindable[javafx.scene.text.TextBoundsType] = o(fx.boundsTypeProperty)
    def boundsType: javafx.scene.text.TextBoundsType = boundsTypeBindable.get
    def boundsType_=(v: javafx.scene.text.TextBoundsType): Unit = boundsTypeBindable.set(v)
    def textAlignmentBindable: Bindable[javafx.scene.text.TextAlignment] = o(fx.textAlignmentProperty)
    def textAlignment: javafx.scene.text.TextAlignment = textAlignmentBindable.get
    def textAlignment_=(v: javafx.scene.text.TextAlignment): Unit = textAlignmentBindable.set(v)
    def textOriginBindable: Bindable[javafx.geometry.VPos] = o(fx.textOriginProperty)
    def textOrigin: javafx.geometry.VPos = textOriginBindable.get
    def textOrigin_=(v: javafx.geometry.VPos): Unit = textOriginBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
    def textSelectionBindable: Bindable[(Int, Int)] = new PairBindable(i(fx.selectionStartProperty), i(fx.selectionEndProperty))
    def textSelection: (Int, Int) = textSelectionBindable.get
    def textSelection_=(v: (Int, Int)): Unit = textSelectionBindable.set(v)
  }
  implicit class ImageViewFX(private val fx: javafx.scene.image.ImageView) {
    def imageBindable: Bindable[javafx.scene.image.Image] = o(fx.imageProperty)
    def image(): javafx.scene.image.Image = imageBindable.get
    def image_=(v: javafx.scene.image.Image): Unit = imageBindable.set(v)
    def viewportBindable: Bindable[javafx.geometry.Rectangle2D] = o(fx.viewportProperty)
    def viewport: javafx.geometry.Rectangle2D = viewportBindable.get
    def viewport_=(v: javafx.geometry.Rectangle2D): Unit = viewportBindable.set(v)
    def preserveRatioBindable: Bindable[Boolean] = b(fx.preserveRatioProperty)
    def preserveRatio: Boolean = preserveRatioBindable.get
    def preserveRatio_=(v: Boolean): Unit = preserveRatioBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
    def fitWHBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.fitWidthProperty), d(fx.fitHeightProperty))
    def fitWH: (Double, Double) = fitWHBindable.get
    def fitWH_=(v: (Double, Double)): Unit = fitWHBindable.set(v)
  }
  implicit class ImageFX(private val fx: javafx.scene.image.Image) {
    def progressBindable: Bindable[Double] = d(fx.progressProperty)
    def progress: Double = progressBindable.get
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
  }
  implicit class WebViewFX(private val fx: javafx.scene.web.WebView) {
    def zoomBindable: Bindable[Double] = d(fx.zoomProperty)
    def zoom: Double = zoomBindable.get
    def zoom_=(v: Double): Unit = zoomBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
  }
  implicit class CanvasFX(private val fx: javafx.scene.canvas.Canvas) {
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
  }
  implicit class RotateFX(private val fx: javafx.scene.transform.Rotate) {
    def angleBindable: Bindable[Double] = d(fx.angleProperty)
    def angle: Double = angleBindable.get
    def angle_=(v: Double): Unit = angleBindable.set(v)
    def axisBindable: Bindable[javafx.geometry.Point3D] = o(fx.axisProperty)
    def axis: javafx.geometry.Point3D = axisBindable.get
    def axis_=(v: javafx.geometry.Point3D): Unit = axisBindable.set(v)
  }
  implicit class BloomFX(private val fx: javafx.scene.effect.Bloom) {
    def thresholdBindable: Bindable[Double] = d(fx.thresholdProperty)
    def threshold: Double = thresholdBindable.get
    def threshold_=(v: Double): Unit = thresholdBindable.set(v)
  }
  implicit class BoxBlurFX(private val fx: javafx.scene.effect.BoxBlur) {
    def iterationsBindable: Bindable[Int] = i(fx.iterationsProperty)
    def iterations: Int = iterationsBindable.get
    def iterations_=(v: Int): Unit = iterationsBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
  }
  implicit class DropShadowFX(private val fx: javafx.scene.effect.DropShadow) {
    def blurTypeBindable: Bindable[javafx.scene.effect.BlurType] = o(fx.blurTypeProperty)
    def blurType: javafx.scene.effect.BlurType = blurTypeBindable.get
    def blurType_=(v: javafx.scene.effect.BlurType): Unit = blurTypeBindable.set(v)
    def colorBindable: Bindable[javafx.scene.paint.Color] = o(fx.colorProperty)
    def color: javafx.scene.paint.Color = colorBindable.get
    def color_=(v: javafx.scene.paint.Color): Unit = colorBindable.set(v)
    def spreadBindable: Bindable[Double] = d(fx.spreadProperty)
    def spread: Double = spreadBindable.get
    def spread_=(v: Double): Unit = spreadBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
    def offsetBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.offsetXProperty), d(fx.offsetYProperty))
    def offset: (Double, Double) = offsetBindable.get
    def offset_=(v: (Double, Double)): Unit = offsetBindable.set(v)
  }
  implicit class GaussianBlurFX(private val fx: javafx.scene.effect.GaussianBlur) {
    def radiusBindable: Bindable[Double] = d(fx.radiusProperty)
    def radius: Double = radiusBindable.get
    def radius_=(v: Double): Unit = radiusBindable.set(v)
  }
  implicit class InnerShadowFX(private val fx: javafx.scene.effect.InnerShadow) {
    def blurTypeBindable: Bindable[javafx.scene.effect.BlurType] = o(fx.blurTypeProperty)
    def blurType: javafx.scene.effect.BlurType = blurTypeBindable.get
    def blurType_=(v: javafx.scene.effect.BlurType): Unit = blurTypeBindable.set(v)
    def colorBindable: Bindable[javafx.scene.paint.Color] = o(fx.colorProperty)
    def color: javafx.scene.paint.Color = colorBindable.get
    def color_=(v: javafx.scene.paint.Color): Unit = colorBindable.set(v)
    def chokeBindable: Bindable[Double] = d(fx.chokeProperty)
    def choke: Double = chokeBindable.get
    def choke_=(v: Double): Unit = chokeBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
    def offsetBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.offsetXProperty), d(fx.offsetYProperty))
    def offset: (Double, Double) = offsetBindable.get
    def offset_=(v: (Double, Double)): Unit = offsetBindable.set(v)
  }
  implicit class MotionBlurFX(private val fx: javafx.scene.effect.MotionBlur) {
    def angleBindable: Bindable[Double] = d(fx.angleProperty)
    def angle: Double = angleBindable.get
    def angle_=(v: Double): Unit = angleBindable.set(v)
    def radiusBindable: Bindable[Double] = d(fx.radiusProperty)
    def radius: Double = radiusBindable.get
    def radius_=(v: Double): Unit = radiusBindable.set(v)
  }
  implicit class PerspectiveTransformFX(private val fx: javafx.scene.effect.PerspectiveTransform) {
    def ulBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.ulxProperty), d(fx.ulyProperty))
    def ul: (Double, Double) = ulBindable.get
    def ul_=(v: (Double, Double)): Unit = ulBindable.set(v)
    def urBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.urxProperty), d(fx.uryProperty))
    def ur: (Double, Double) = urBindable.get
    def ur_=(v: (Double, Double)): Unit = urBindable.set(v)
    def lrBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.lrxProperty), d(fx.lryProperty))
    def lr: (Double, Double) = lrBindable.get
    def lr_=(v: (Double, Double)): Unit = lrBindable.set(v)
    def llBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.llxProperty), d(fx.llyProperty))
    def ll: (Double, Double) = llBindable.get
    def ll_=(v: (Double, Double)): Unit = llBindable.set(v)
  }
  implicit class ReflectionFX(private val fx: javafx.scene.effect.Reflection) {
    def topOffsetBindable: Bindable[Double] = d(fx.topOffsetProperty)
    def topOffset: Double = topOffsetBindable.get
    def topOffset_=(v: Double): Unit = topOffsetBindable.set(v)
    def fractionBindable: Bindable[Double] = d(fx.fractionProperty)
    def fraction: Double = fractionBindable.get
    def fraction_=(v: Double): Unit = fractionBindable.set(v)
    def opacityBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.topOpacityProperty), d(fx.bottomOpacityProperty))
    def opacity: (Double, Double) = opacityBindable.get
    def opacity_=(v: (Double, Double)): Unit = opacityBindable.set(v)
  }
  implicit class ShadowFX(private val fx: javafx.scene.effect.Shadow) {
    def blurTypeBindable: Bindable[javafx.scene.effect.BlurType] = o(fx.blurTypeProperty)
    def blurType: javafx.scene.effect.BlurType = blurTypeBindable.get
    def blurType_=(v: javafx.scene.effect.BlurType): Unit = blurTypeBindable.set(v)
    def colorBindable: Bindable[javafx.scene.paint.Color] = o(fx.colorProperty)
    def color: javafx.scene.paint.Color = colorBindable.get
    def color_=(v: javafx.scene.paint.Color): Unit = colorBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
  }
  implicit class ColorAdjustFX(private val fx: javafx.scene.effect.ColorAdjust) {
    def hueBindable: Bindable[Double] = d(fx.hueProperty)
    def hue: Double = hueBindable.get
    def hue_=(v: Double): Unit = hueBindable.set(v)
    def saturationBindable: Bindable[Double] = d(fx.saturationProperty)
    def saturation: Double = saturationBindable.get
    def saturation_=(v: Double): Unit = saturationBindable.set(v)
    def brightnessBindable: Bindable[Double] = d(fx.brightnessProperty)
    def brightness: Double = brightnessBindable.get
    def brightness_=(v: Double): Unit = brightnessBindable.set(v)
    def contrastBindable: Bindable[Double] = d(fx.contrastProperty)
    def contrast: Double = contrastBindable.get
    def contrast_=(v: Double): Unit = contrastBindable.set(v)
  }
  implicit class GlowFX(private val fx: javafx.scene.effect.Glow) {
    def levelBindable: Bindable[Double] = d(fx.levelProperty)
    def level: Double = levelBindable.get
    def level_=(v: Double): Unit = levelBindable.set(v)
  }
  implicit class SepiaToneFX(private val fx: javafx.scene.effect.SepiaTone) {
    def levelBindable: Bindable[Double] = d(fx.levelProperty)
    def level: Double = levelBindable.get
    def level_=(v: Double): Unit = levelBindable.set(v)
  }
  implicit class LightingFX(private val fx: javafx.scene.effect.Lighting) {
    def lightBindable: Bindable[javafx.scene.effect.Light] = o(fx.lightProperty)
    def light: javafx.scene.effect.Light = lightBindable.get
    def light_=(v: javafx.scene.effect.Light): Unit = lightBindable.set(v)
    def diffuseConstantBindable: Bindable[Double] = d(fx.diffuseConstantProperty)
    def diffuseConstant: Double = diffuseConstantBindable.get
    def diffuseConstant_=(v: Double): Unit = diffuseConstantBindable.set(v)
    def specularConstantBindable: Bindable[Double] = d(fx.specularConstantProperty)
    def specularConstant: Double = specularConstantBindable.get
    def specularConstant_=(v: Double): Unit = specularConstantBindable.set(v)
    def specularExponentBindable: Bindable[Double] = d(fx.specularExponentProperty)
    def specularExponent: Double = specularExponentBindable.get
    def specularExponent_=(v: Double): Unit = specularExponentBindable.set(v)
    def surfaceScaleBindable: Bindable[Double] = d(fx.surfaceScaleProperty)
    def surfaceScale: Double = surfaceScaleBindable.get
    def surfaceScale_=(v: Double): Unit = surfaceScaleBindable.set(v)
    def bumpInputBindable: Bindable[javafx.scene.effect.Effect] = o(fx.bumpInputProperty)
    def bumpInput: javafx.scene.effect.Effect = bumpInputBindable.get
    def bumpInput_=(v: javafx.scene.effect.Effect): Unit = bumpInputBindable.set(v)
  }
  implicit class BlendFX(private val fx: javafx.scene.effect.Blend) {
    def modeBindable: Bindable[javafx.scene.effect.BlendMode] = o(fx.modeProperty)
    def mode: javafx.scene.effect.BlendMode = modeBindable.get
    def mode_=(v: javafx.scene.effect.BlendMode): Unit = modeBindable.set(v)
    def bottomInputBindable: Bindable[javafx.scene.effect.Effect] = o(fx.bottomInputProperty)
    def bottomInput: javafx.scene.effect.Effect = bottomInputBindable.get
    def bottomInput_=(v: javafx.scene.effect.Effect): Unit = bottomInputBindable.set(v)
    def topInputBindable: Bindable[javafx.scene.effect.Effect] = o(fx.topInputProperty)
    def topInput: javafx.scene.effect.Effect = topInputBindable.get
    def topInput_=(v: javafx.scene.effect.Effect): Unit = topInputBindable.set(v)
  }
  implicit class ColorInputFX(private val fx: javafx.scene.effect.ColorInput) {
    def paintBindable: Bindable[javafx.scene.paint.Paint] = o(fx.paintProperty)
    def paint: javafx.scene.paint.Paint = paintBindable.get
    def paint_=(v: javafx.scene.paint.Paint): Unit = paintBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
    def whBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.widthProperty), d(fx.heightProperty))
    def wh: (Double, Double) = whBindable.get
    def wh_=(v: (Double, Double)): Unit = whBindable.set(v)
  }
  implicit class ImageInputFX(private val fx: javafx.scene.effect.ImageInput) {
    def sourceBindable: Bindable[javafx.scene.image.Image] = o(fx.sourceProperty)
    def source: javafx.scene.image.Image = sourceBindable.get
    def source_=(v: javafx.scene.image.Image): Unit = sourceBindable.set(v)
    def xyBindable: Bindable[(Double, Double)] = new PairBindable(d(fx.xProperty), d(fx.yProperty))
    def xy: (Double, Double) = xyBindable.get
    def xy_=(v: (Double, Double)): Unit = xyBindable.set(v)
  }
  implicit class LightFX(private val fx: javafx.scene.effect.Light) {
    def colorBindable: Bindable[javafx.scene.paint.Color] = o(fx.colorProperty)
    def color: javafx.scene.paint.Color = colorBindable.get
    def color_=(v: javafx.scene.paint.Color): Unit = colorBindable.set(v)
  }
  implicit class LightDistantFX(private val fx: javafx.scene.effect.Light.Distant) {
    def azimuthBindable: Bindable[Double] = d(fx.azimuthProperty)
    def azimuth: Double = azimuthBindable.get
    def azimuth_=(v: Double): Unit = azimuthBindable.set(v)
    def elevationBindable: Bindable[Double] = d(fx.elevationProperty)
    def elevation: Double = elevationBindable.get
    def elevation_=(v: Double): Unit = elevationBindable.set(v)
  }
  implicit class LightPointFX(private val fx: javafx.scene.effect.Light.Point) {
    def xyzBindable: Bindable[(Double, Double, Double)] = new TripleBindable(d(fx.xProperty), d(fx.yProperty), d(fx.zProperty))
    def xyz: (Double, Double, Double) = xyzBindable.get
    def xyz_=(v: (Double, Double, Double)): Unit = xyzBindable.set(v)
  }
  implicit class LightSpotFX(private val fx: javafx.scene.effect.Light.Spot) {
    def specularExponentBindable: Bindable[Double] = d(fx.specularExponentProperty)
    def specularExponent: Double = specularExponentBindable.get
    def specularExponent_=(v: Double): Unit = specularExponentBindable.set(v)
  }
}
