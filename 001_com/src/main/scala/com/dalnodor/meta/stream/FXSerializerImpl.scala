/*
 * Converts a live JavaFX window and its scene graph into a stream of tokens on `deltaStream`:
 * `Add` when an object or property is first sent, `Update` when a property changes, `Delete` when
 * a tracked object is collected, and `Result` to tie a user id to a window. Every sent value gets
 * a sequential integer ID, which `toID` registers with a phantom-based cleanup detector so that
 * collection of the source object later emits `Delete`. Windows, scenes, nodes, effects, path
 * elements and canvas frames are memoized per object, so converting the same object again reuses
 * its ID and emits nothing new. Properties go through `_b`, which sends the current value,
 * subscribes for updates and keeps the subscription as a disposer until `active` turns false. Node
 * creation and collection are counted in private counters and copied into public bindables by
 * `requestUpdateStats`.
 */
package com.dalnodor.meta.stream

import com.dalnodor.WebAPIImpl._
import com.dalnodor.internal.config.Config
import com.dalnodor.meta.gc.{CleanupDetector, WeakCollection}
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.stream.UtilImages._
import com.dalnodor.meta.stream.UtilTextInput._
import com.dalnodor.webapi.{HTMLView, SVGView, StageView}
import com.sun.javafx.font.PGFont
import com.sun.javafx.geom.Path2D
import javafx.geometry.{Bounds, Rectangle2D}
import javafx.scene.{Node, Parent, Scene, SubScene}
import javafx.scene.canvas.Canvas
import javafx.scene.effect.{Blend, BlendMode, Bloom, BlurType, BoxBlur, ColorAdjust, ColorInput, DisplacementMap, DropShadow, Effect, GaussianBlur, Glow, ImageInput, InnerShadow, Light, Lighting, MotionBlur, PerspectiveTransform, Reflection, SepiaTone, Shadow}
import javafx.scene.image.{Image, ImageView}
import javafx.scene.layout.Region
import javafx.scene.paint.Paint
import javafx.scene.shape.{Arc, Circle, CubicCurve, Ellipse, Line, Path, Polygon, Polyline, QuadCurve, Rectangle, SVGPath}
import javafx.scene.text.{Font, Text}
import javafx.scene.web.WebView
import javafx.stage.Window
import org.slf4j.LoggerFactory
import p.{ConversionMaps, Data}
import p.Data._

import scala.collection.JavaConverters._
import simplefx.all._
import simplefx.core

class FXSerializerImpl extends FXSerializer {
  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  import core._

  /**
   * The one outgoing channel. Every token is emitted here in the order the conversions run, so a
   * consumer sees the IDs a part refers to before the part itself (see `_v`).
   */
  lazy val deltaStream = createEventEmitter[Token]()
  /**
   * Maps each tracked source object to its integer ID. The timer below passes each reported ID to
   * `delete`.
   */
  val detector: CleanupDetector.SimplePhantomBasedCleanupDetector[Int] = new CleanupDetector.SimplePhantomBasedCleanupDetector[Int]()
  /**
   * Holds the listener disposers created by `_b`. They are disposed and cleared in one step when
   * `active` goes false.
   */
  var disps: WeakCollection[Disposer] = new WeakCollection[Disposer]
  def active: Boolean = activeBindable.v
  def active_=(value: Boolean): Unit = activeBindable.set(value)
  /**
   * Starts as true. Turning it false stops the cleanup timer and disposes every stored listener.
   * Turning it back on restarts only the timer.
   */
  lazy val activeBindable: IBindable[Boolean] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer) {
    implicit val implicitBindableName: BindableName = BindableName("active")
    core.:=(true)
  }}

  /**
   * Fixed at 1.0 here, so `getDImageFun` never picks the high-resolution URL unless a subclass
   * overrides this.
   */
  def pixelRatio: Double = 1.0

  /**
   * A disposer added after deactivation is disposed at once, so a listener created late never
   * stays subscribed.
   */
  def addDisp(disp: Disposer) = {
    if (!active) {
      disp.dispose()
    } else {
      disps.add(disp)
    }
  }

  // while active, periodically releases collected objects and dropped disposers
  when (active) ==> {
    every(0.1.s) --> {
      // Each pass hands every collected ID to `delete`, which emits `Delete`. The empty loops
      // repeat a pass as long as the previous one reported more than 20, so a large backlog is
      // drained within one tick.
      while (detector.check(100)(id => delete(id)) > 20) {}
      while (disps.check(100) > 20) {}
    }
  }

  when (!active) --> {
    // Drops every property subscription, so no further `Update` tokens come from existing
    // bindables.
    disps.foreachAndClear(x => x.dispose())
  }

  /**
   * Lets an `ID` be passed wherever the raw int is expected, as in `add` and `update` calls.
   */
  implicit def IDToInt(x: ID[_]): Int = x.id

  /**
   * Takes the next ID and registers `ref` with the detector under it. `f` is never called here; it
   * only fixes the token type `B` from the conversion's result type.
   */
  private final def toID[R, A, B <: Token](ref: R)(implicit f: A => B): ID[B] = {
    val id = nextID()
    detector.register(ref, id)
    ID[B](id)
  }

  private var nextIDVariable: Int = 0
  /**
   * Hands out IDs in sequence from 0. The first call returns 0, the next 1, and so on, so IDs are
   * never reused within one instance.
   */
  private def nextID() = {
    val result = nextIDVariable
    nextIDVariable += 1
    result
  }

  def update(id: Int, x: Token): Unit = deltaStream.emit(Update(id, x))
  def add(id: Int, x: Token): Unit = deltaStream.emit(Add(id, x))
  /**
   * Runs for every collected ID, but only IDs recorded by `rememberNode` move the node counters.
   * An ID of a property or effect just emits `Delete`.
   */
  def delete(id: Int): Unit = {
    deltaStream.emit(Delete(id))

    if (nodes.contains(id)) {
      _nodesCollected += 1
      nodes -= id
      requestUpdateStats()
    }
  }

  /**
   * The public counters change only when `requestUpdateStats` copies the private `_` counters into
   * them.
   */
  lazy val nodesCreatedBindable : IBindable[Int] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
    implicit val implicitBindableName: BindableName = BindableName("nodesCreated")
    core.:=( 0 )
  }}
  override def nodesCreated : Int = nodesCreatedBindable.v
  override def nodesCreated_= (value: Int): Unit = nodesCreatedBindable.set(value)

  lazy val nodesCollectedBindable : IBindable[Int] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
    implicit val implicitBindableName: BindableName = BindableName("nodesCollected")
    core.:=( 0 )
  }}
  override def nodesCollected : Int = nodesCollectedBindable.v
  override def nodesCollected_= (value: Int): Unit = nodesCollectedBindable.set(value)

  /**
   * Bumped directly on each node conversion and collection. The public counters follow through
   * `requestUpdateStats`.
   */
  lazy val _nodesCreatedBindable : IBindable[Int] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
    implicit val implicitBindableName: BindableName = BindableName("_nodesCreated")
    core.:=( 0 )
  }}
  def _nodesCreated : Int = _nodesCreatedBindable.v
  def _nodesCreated_= (value: Int): Unit = _nodesCreatedBindable.set(value)

  lazy val _nodesCollectedBindable : IBindable[Int] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
    implicit val implicitBindableName: BindableName = BindableName("_nodesCollected")
    core.:=( 0 )
  }}
  def _nodesCollected : Int = _nodesCollectedBindable.v
  def _nodesCollected_= (value: Int): Unit = _nodesCollectedBindable.set(value)

  /**
   * Set true and then false within the same call. The only effect is that a nested call made while
   * the copy is running, for example from a listener on `nodesCreated`, returns without doing
   * anything.
   */
  var requestedUpdateStats = false
  def requestUpdateStats(): Unit = {
    if (!requestedUpdateStats) {
      requestedUpdateStats = true
      // copies the internal counters to the public ones inside the scheduler
      try {
        // The returned flag is true only if this call started the scheduler. Stopping it only in
        // that case leaves a scheduler that an outer caller opened running for that caller.
        val sched = core.tryStartSchedulerStart
        try {
          requestedUpdateStats = false
          nodesCreated = _nodesCreated
          nodesCollected = _nodesCollected
        } finally {
          if (sched) {
            core.tryStartSchedulerStop(sched)
          }
        }
      } catch {
        // Logs and rethrows, so a failure is recorded but still reaches the caller.
        case e: Throwable =>
          core.getLogger.logException(e)
          throw e
      }
    }
  }

  /**
   * IDs of converted nodes whose source has not yet been reported as collected. `delete` checks
   * membership here to tell node IDs from other IDs.
   */
  var nodes = Set[Int]()

  def rememberNode(x: ID[Token]): Unit = {
    nodes += x.id
    _nodesCreated += 1
    requestUpdateStats()
  }

  /**
   * Entry point for sending a whole window. The window goes through the memoized `_Window`, so a
   * second call for the same window only emits another `Result` with the existing ID. The whole
   * call runs inside the same scheduler start/stop pattern as `requestUpdateStats`.
   */
  def transferWindow(userid: String, window: Window): Unit = {
    try {
      val sched = core.tryStartSchedulerStart
      try {
        assert(window != null, "scene was null")
        assert(window.scene.root != null, "root was null")
        // An empty root still gets serialized. The warning is the only effect.
        if (window.scene.root.childrenUnmodifiable.length <= 0) {
          logger.warn("WARNING: serializing empty scene!")
        }

        val id = _Window(window)
        deltaStream.emit(Result(userid, IDToInt(id)))
      } finally {
        if (sched) {
          core.tryStartSchedulerStop(sched)
        }
      }
    } catch {
      case e: Throwable =>
        core.getLogger.logException(e)
        throw e
    }
  }

  /**
   * Public access to the memoized node conversion. A node converted before keeps its first ID.
   */
  def loadNode(node: javafx.scene.Node): ID[NodeToken] = {
    __Node(node)
  }

  def _Scene(scene: Scene): ID[ScenePart] = _memSceneType(scene)
  /**
   * One `ScenePart` per scene, so the scene referenced from a window bindable, and any later
   * window that shows it, reuse the same ID.
   */
  val _memSceneType = simplefx.util.Predef.memoizeWeakKey[Scene, ID[ScenePart]](_funSceneType)
  def _funSceneType(x: Scene): ID[ScenePart] = {
    // Rebuilds the text-input info with the scene's focus owner converted to a node ID at the
    // moment each value is converted. A null info passes through unchanged.
    def fixTextInput(t: TextInputControlInfo): TextInputControlInfo = {
      if (t == null) {
        return null
      }
      t.copy(focusedNode = Option(x.focusOwner).map(__Node(_)))
    }
    _v(x, ScenePart(
      _b(x.whBindable)(toD2),
      _bParent(x.rootBindable),
      _b(x.fillBindable)(paintToData),
      _b(x.isTransparentBindable)(v => toB(v)),
      _b(x.isMirroredBindable)(v => toB(v)),
      _b(x.dCursorBindable),
      _bList(x.multicursorsBindable),
      _b(x.dDragboardCursorBindable),
      _b(x.textInputControlInfoBindable)(t => fixTextInput(t))
    ))
  }

  /**
   * `sortedWindowsBindable` is converted with `_Window` itself, so child windows reuse their IDs
   * from this same memo.
   */
  val _Window = simplefx.util.Predef.memoizeWeakKey[Window, ID[WindowPart]](_WindowFun)
  /**
   * The style is converted once and sent as a plain value, so later style changes are not
   * streamed. `windowID` is also sent as it stands.
   */
  def _WindowFun(x: Window): ID[WindowPart] = _v(x, WindowPart(
    _b(x.sceneBindable)(_memSceneType),
    _b(x.xyOffToParentBindable)(toD2),
    _b(x.sceneWHBindable)(toD2),
    _b(x.themeColorBindable)(paintToData),
    _b(x.resizableBindable)(v => toB(v)),
    _b(x.titleBindable)(s => Data.toString(s)),
    _b(x.diconBindable),
    getDStageStyle(x.style),
    _bList(x.sortedWindowsBindable)(_Window),
    _b(x.jproFocusedBindable)(v => toB(v)),
    x.windowID
  ))

  def __Node(node: Node): ID[NodeToken] = __memNodeType(node)
  val __memNodeType = simplefx.util.Predef.memoizeWeakKey[Node, ID[NodeToken]](__funNodeType)
  /**
   * Case order matters because a match takes the first fitting case. `StageView`, `SVGView` and
   * `HTMLView` must come before `Region`, and `Region` and `WebView` before `Parent`; otherwise a
   * more specific node would be sent as a plain region or parent. Overload resolution then picks
   * the `_T` for the static type of each case.
   */
  def __funNodeType(orig: Node): ID[NodeToken] = {
    applyWorkaround(orig)
    val r = _v(orig, orig match {
      case x: StageView => _T(x)
      case x: SVGView => _T(x)
      case x: HTMLView => _T(x)
      case x: Region => _T(x)
      case x: WebView => _T(x)
      case x: Parent => _T(x)
      case x: Circle => _T(x)
      case x: Ellipse => _T(x)
      case x: Rectangle => _T(x)
      case x: Line => _T(x)
      case x: Text => _T(x)
      case x: ImageView => _T(x)
      case x: SVGPath => _T(x)
      case x: Path => _T(x)
      case x: SubScene => _T(x)
      case x: Arc => _T(x)
      case x: CubicCurve => _T(x)
      case x: QuadCurve => _T(x)
      case x: Polygon => _T(x)
      case x: Polyline => _T(x)
      case x: Canvas => _T(x)
      // Any other node type still gets a base `NodePart`, wrapped with its class and superclass
      // names, so the stream stays complete.
      case x: Node =>
        logger.error("couldn't wrap node ... class: " + x.getClass.getName
          + " ... " + x.getClass.getSuperclass.getName)
        _T(x, "class: " + x.getClass.getName + " ... " + x.getClass.getSuperclass.getName)
      case null => null
    })

    // Every node conversion is counted and its ID is recorded for `delete`.
    rememberNode(r)
    r
  }

  /**
   * `x` is built before this call, so all `_b` calls inside it have already emitted their own
   * `Add` tokens and taken lower IDs. For a `Circle`, the shape and node property IDs come first
   * and the circle's own ID is the highest of the group.
   */
  def _v[B, A <: Token](ref: B, x: A): ID[A] = {
    val result = toID[B, A, A](ref)
    add(IDToInt(result), x)
    result
  }

  // sends the initial value and an update on every change; the listener is released as a disposer
  def _b[A, B <: Token](x: IROBindable[A])(implicit f: A => B): ID[B] = {
    // The conversion runs before the ID is taken, so IDs created inside `f` (for example a clip
    // node via `__Node`) precede this property's ID. The detector tracks the bindable itself, so
    // `Delete` follows when the bindable is collected.
    val initV = f(x.getSilent())
    val id = toID(x)(f)
    add(IDToInt(id), initV)

    // A single object serves as both the change callback and its own disposer, so the same
    // instance can be subscribed through `-->*` and stored in `disps`. Disposing it cancels the
    // subscription that `-->*` returned.
    val dispAndFun: (A => Unit) with Disposer = new (A => Unit) with Disposer {
      val disp: Disposer = x.-->*(this)
      def apply(v: A): Unit = {
        update(IDToInt(id), f(v))
      }
      def dispose(): Unit = {
        disp.dispose()
      }
    }
    addDisp(dispAndFun)
    id
  }

  /**
   * Differs from `_b` in three ways: it logs each change, it reads `x.get` twice per change
   * instead of using the passed value, and its subscription is not given to `addDisp`, so
   * deactivation does not release it.
   */
  def _bLog[A, B <: Token](x: IROBindable[A])(f: A => B): ID[B] = {
    val id = toID(x)(f)
    add(IDToInt(id), f(x.getSilent()))
    x -->* { _ =>
      logger.info(id + " changed: " + f(x.get))
      update(IDToInt(id), f(x.get))
    }
    id
  }

  /**
   * The whole list is sent as one token on every change. Elements are converted by `f` each time,
   * so only a memoized `f` keeps element IDs stable across updates.
   */
  def _bList[A, B <: Token](x: IROBindable[List[A]])(implicit f: A => B): ID[DList[B]] = _b(x)(x => toL(x.map(f)))

  /**
   * Children go through the memoized `__Node`. For example, going from `[a, b]` to `[b]` sends a
   * list holding `b`'s existing ID and converts nothing new.
   */
  def _Children(x: IROBindable[List[Node]]): ID[DList[ID[NodeToken]]] = _bList(x)(__Node(_))

  def _bParent(x: IROBindable[javafx.scene.Parent]): ID[ID[NodeToken]] = _bNode(x)
  def _bShape(x: IROBindable[javafx.scene.shape.Shape]): ID[ID[NodeToken]] = _bNode(x)
  /**
   * The token is the ID of the converted node. Swapping the referenced node sends an `Update`
   * carrying the other node's ID.
   */
  def _bNode(x: IROBindable[javafx.scene.Node]): ID[ID[NodeToken]] = _b(x)(__Node(_))

  def PathElemToIDFun(path: javafx.scene.shape.PathElement): DPathElement = {
    path.absoluteProperty().set(path.isAbsolute)
    // A relative element is still converted with its coordinates unchanged. Only the warning marks
    // it.
    if (!path.isAbsolute) {
      logger.warn("Relative paths are not supported!")
    }
    path match {
      case path: javafx.scene.shape.HLineTo =>
        DHLineTo(_b(path.xBindable)(x => toD1(x)))
      case path: javafx.scene.shape.VLineTo =>
        DVLineTo(_b(path.yBindable)(x => toD1(x)))
      case path: javafx.scene.shape.LineTo =>
        DLineTo(_b(path.xyBindable)(toD2))
      case path: javafx.scene.shape.MoveTo =>
        DMoveTo(_b(path.xyBindable)(toD2))
      case path: javafx.scene.shape.QuadCurveTo =>
        DQuadCurveTo(_b(path.controlBindable)(toD2), _b(path.xyBindable)(toD2))
      case path: javafx.scene.shape.CubicCurveTo =>
        DCubicCurveTo(_b(path.control1Bindable)(toD2), _b(path.control2Bindable)(toD2),
          _b(path.xyBindable)(toD2))
      case path: javafx.scene.shape.ArcTo =>
        DArcTo(_b(path.radiusBindable)(toD2), _b(path.XAxisRotationBindable)(x => toD1(x)),
          _b(path.xyBindable)(toD2), _b(path.largeArcFlagBindable)(x => toB(x)),
          _b(path.sweepFlagBindable)(x => toB(x)))
      case path: javafx.scene.shape.ClosePath =>
        DClosePath()
      // An unrecognised element becomes a close-path, so the path keeps its element count.
      case path =>
        logger.warn("unknown Path element: " + path + " inserting closePath as replacement")
        DClosePath()
    }
  }
  /**
   * Implicit and memoized. `_T(Path)` uses it for each element, so an element that stays in the
   * list keeps the bindable IDs created for it the first time.
   */
  implicit val PathElemToID: (javafx.scene.shape.PathElement) => DPathElement = simplefx.util.Predef.memoizeWeakKey[javafx.scene.shape.PathElement, DPathElement](PathElemToIDFun)

  def _TKeyboardInfo(x: TextInputLike): KeyboardInfo = {
    KeyboardInfo(_b(x.node.vkOnclickBindable)(v => toB(v)), _b(x._editableBindable)(v => toB(v)),
      _b(x._vkTypeBindable)(s => Data.toString(s)),
    _b(x.isTextAreaBindable)(v => toB(v)))
  }
  /**
   * Only nodes that pass `isTextInputLike` carry keyboard info. For all other nodes this is
   * `None`, so no bindables are created for it.
   */
  def _TKeyboardInfoO(x: javafx.scene.Node): Option[KeyboardInfo] = if (x.isTextInputLike) Some(_TKeyboardInfo(x.asTextInputLike)) else None

  def _TOwnExtension(x: javafx.scene.Node): OwnExtension =
    OwnExtension(
      _b(x.classNameBindable)(s => Data.toString(s)),
      _b(x.webAPIIDBindable)(v => toDL(v)),
      _bList(x.fileUploaderImpl.supportedExtensionsListBindable)(s => Data.toString(s)),
      _b(x.fileUploaderImpl.multipleBindable)(v => toB(v)),
      _b(x.fileUploaderImpl.selectFileOnDropBindable)(v => toB(v)),
      _b(x.fileUploaderImpl.selectFileOnClickBindable)(v => toB(v)),
      _b(x.fileUploaderImpl.shouldCreateObjectURLBindable)(v => toB(v)),
      _TKeyboardInfoO(x),
      _b(x.scrollTransparentBindable)(v => toB(v)),
      _b(x.scrollPosBindable)(v => toD1(v))
      )

  /**
   * The base part shared by every node. Each specialised overload builds it through a type
   * ascription such as `_T(x: Node)`, which selects this overload instead of recursing into
   * itself.
   */
  def _T(x: javafx.scene.Node): NodePart = {
    def layoutBoundsToSend(x: Node) = {
      // With the `skipLayoutBoundsForGroup` config flag set, a `Group` sends
      // `fakeLayoutBoundsBindable` instead of its layout bounds.
      if (Config.JPRO.skipLayoutBoundsForGroup && x.isInstanceOf[javafx.scene.Group]) {
        Util.toExtNode(x).fakeLayoutBoundsBindable
      } else {
        toNodeExtension(x).layoutBoundsBindable
      }
    }
    NodePart(
      _TOwnExtension(x),
      _b(x.translateXYZBindable)(toD3),
      _bNode(x.clipBindable),
      _b(x.visibleBindable)(v => toB(v)),
      _b(x.opacityBindable)(v => toD1(v)),
      _b(x.layoutXYBindable)(toD2),
      _b(x.rotateMatrixBindable)(getMatrix3D),
      _b(x.scaleXYZBindable)(toD3),
      _b(x.isMirroredBindable)(v => toB(v)),
      _b(x.transformUpdatedBindable)(getMatrix3D),
      _b(layoutBoundsToSend(x))(getDBounds),
      _b(x.dCursorBindable),
      _b(x.mouseTransparentBindable)(v => toB(v)),
      _b(x.effectBindable)(effectToData),
      _b(x.blendModeBindable)(toDBlendMode),
      _b(x.jproIDBindable)(v => toI1(v)),
      _b(x.translateBindable)(v => toOB(v))
    )
  }

  def _T(x: Node, description: String): UnknownPart =
    UnknownPart(_T(x), description)

  /**
   * Children come from `childrenVisibleSortedBindable`, so the sent list follows that bindable's
   * order and filtering rather than the raw child list.
   */
  def _T(x: javafx.scene.Parent): ParentPart =
    ParentPart(_T(x: Node), _Children(x.childrenVisibleSortedBindable))

  def _T(x: javafx.scene.shape.Shape): ShapePart =
    ShapePart(_T(x: Node), _b(x.fillBindable)(paintToData), _b(x.strokeBindable)(paintToData),
      _b(x.strokeWidthBindable)(v => toD1(v)),
      _b(x.strokeLineCapBindable)(getDStrokeLineCap), _b(x.strokeDashOffsetBindable)(v => toD1(v)),
      _b(x.strokeDashArrayBindable)(x => toDL(x)))

  def _T(x: javafx.scene.shape.Circle): CirclePart =
    CirclePart(_T(x: javafx.scene.shape.Shape), _b(x.centerBindable)(toD2), _b(x.radiusBindable)(v => toD1(v)))

  def _T(x: javafx.scene.shape.Ellipse): EllipsePart =
    EllipsePart(_T(x: javafx.scene.shape.Shape), _b(x.centerBindable)(toD2), _b(x.radiusBindable)(toD2))

  def _T(x: javafx.scene.shape.Rectangle): RectanglePart =
    RectanglePart(_T(x: javafx.scene.shape.Shape), _b(x.xyBindable)(toD2), _b(x.whBindable)(toD2), _b(x.arcBindable)(toD2))

  def _T(x: javafx.scene.shape.Line): LinePart =
    LinePart(_T(x: javafx.scene.shape.Shape), _b(x.startBindable)(toD2), _b(x.endBindable)(toD2))

  def _T(x: javafx.scene.shape.Arc): ArcPart =
    ArcPart(_T(x: javafx.scene.shape.Shape), _b(x.centerBindable)(toD2), _b(x.radiusBindable)(toD2),
      _b(x.startAngleBindable)(v => toD1(v)),
      _b(x.lengthBindable)(v => toD1(v)),
      _b(x.typeBindable)(toDArcType))

  def _T(x: javafx.scene.shape.CubicCurve): CubicCurvePart =
    CubicCurvePart(_T(x: javafx.scene.shape.Shape), _b(x.startBindable)(toD2), _b(x.control1Bindable)(toD2),
      _b(x.control2Bindable)(toD2), _b(x.endBindable)(toD2))

  def _T(x: javafx.scene.shape.QuadCurve): QuadCurvePart =
    QuadCurvePart(_T(x: javafx.scene.shape.Shape), _b(x.startBindable)(toD2), _b(x.controlBindable)(toD2),
      _b(x.endBindable)(toD2))

  def _T(x: javafx.scene.shape.Polygon): PolygonPart =
    PolygonPart(_T(x: javafx.scene.shape.Shape), _b(x.pointsBindable)(v => toDL(v)))

  def _T(x: javafx.scene.shape.Polyline): PolylinePart =
    PolylinePart(_T(x: javafx.scene.shape.Shape), _b(x.pointsBindable)(v => toDL(v)))

  def _T(x: javafx.scene.text.Text): TextPart = {
    TextPart(_T(x: javafx.scene.shape.Shape), _b(x.textBindable)(s => Data.toString(s)),
      _b(x.fontBindable)(font => fontToDFont(font)),
      _b(x.xyBindable)(toD2), _b(x.textSelectionBindable),
      _b(x.selectionFillBindable)(paintToData),
      _b(x.textRunsBindable)(toL),
      _b(x.yRenderingBindable)(v => toD1(v)),
      _b(x.strikethroughBindable)(v => toB(v)),
      _b(x.underlineBindable)(v => toB(v)),
      _b(x.isInTextFlowBindable)(v => toB(v)))
  }

  def _T(x: javafx.scene.shape.SVGPath): SVGPathPart =
    SVGPathPart(_T(x: javafx.scene.shape.Shape), _b(x.contentBindable)(s => Data.toString(s)),
      _b(x.fillRuleBindable)(getDFillRule))

  def _T(x: javafx.scene.shape.Path): PathPart =
    PathPart(_T(x: javafx.scene.shape.Shape), _bList(x.elementsBindable)(PathElemToID), _b(x.fillRuleBindable)(getDFillRule))

  def _T(x: javafx.scene.SubScene): SubScenePart =
    SubScenePart(_T(x: Node),
      _b(x.fillBindable)(paintToData),
      _b(x.whBindable)(toD2),
      _bParent(x.rootBindable))

  /**
   * A `StageView` goes out as the same part type as a `SubScene`, built from its own fill, size
   * and root bindables.
   */
  def _T(x: StageView): SubScenePart =
    SubScenePart(_T(x: Node),
      _b(x.fillBindable)(paintToData),
      _b(x.whBindable)(toD2),
      _bParent(x.rootBindable))

  /**
   * Background and border come from the per-region `ExtendRegion`, whose values are already
   * converted to data.
   */
  def _T(x: javafx.scene.layout.Region): RegionPart = {
    RegionPart(_T(x: javafx.scene.Parent),
      _bShape(x.shapeBindable),
      _b(x.scaleShapeBindable)(v => toB(v)),
      _b(x.centerShapeBindable)(v => toB(v)),
      _b(toExtendRegion(x).backgroundDBindable),
      _b(toExtendRegion(x).borderDBindable),
      _b(x.whBindable)(toD2))
  }

  /**
   * `getDImageFun` may return null, which is then sent as the image value.
   */
  def _T(x: javafx.scene.image.ImageView): ImageViewPart =
    ImageViewPart(_T(x: Node),
      _b(x.viewportBindable)(getDRectangle2D),
      _b(x.xyBindable)(toD2),
      _b(x.fitWHBindable)(toD2),
      _b(x.imageInfoBindable)(getDImageFun),
      _b(x.preserveRatioBindable)(v => toB(v)))

  def _T(x: javafx.scene.web.WebView): WebViewPart =
    WebViewPart(_T(x: javafx.scene.Parent), _b(x.whBindable)(toD2),
      _b(x.zoomBindable)(v => toD1(v)),
      _b(x.locationBindable)(v => Data.toString(v)))

  def _T(x: HTMLView): HTMLViewPart =
    HTMLViewPart(_T(x: javafx.scene.layout.Region), _b(x.contentBindable)(v => Data.toString(v)),
      _b(x.blockMouseInputBindable)(v => toB(v)),
      _b(x.blockKeyboardInputBindable)(v => toB(v)))

  def _T(x: SVGView): SVGViewPart =
    SVGViewPart(_T(x: javafx.scene.layout.Region), _b(x.contentBindable)(v => Data.toString(v)))

  /**
   * Frames go through the memoized `__memToDCanvasFrame`, so a frame that stays in the list is
   * sent only once.
   */
  def _T(x: javafx.scene.canvas.Canvas): CanvasPart =
    CanvasPart(_T(x: Node), _b(x.whBindable)(toD2),
      _bList(x.framesBindable)(__memToDCanvasFrame))

  /**
   * Uses JavaFX's double channel values in the range 0 to 1. For example, `Color.RED` becomes
   * `RGBA(1, 0, 0, 1)`.
   */
  def ColorToRGBA(x: javafx.scene.paint.Color): RGBA = RGBA(x.getRed, x.getGreen, x.getBlue, x.getOpacity)

  /**
   * A null paint becomes `DNoFill`. Any paint type not listed becomes half-transparent grey,
   * `RGBA(0.5, 0.5, 0.5, 0.5)`, with a warning.
   */
  implicit def paintToData(x: javafx.scene.paint.Paint): DPaint = {
    x match {
      case x: javafx.scene.paint.Color => ColorToRGBA(x)
      case x: javafx.scene.paint.LinearGradient =>
        val t: List[(Double, RGBA)] = x.getStops.asScala.toList.map(x => fromStop(x))
        DLinearGradient(
          (x.getStartX, x.getStartY), (x.getEndX, x.getEndY),
          x.isProportional,
          x.getCycleMethod,
          t)
      case x: javafx.scene.paint.RadialGradient =>
        val t: List[(Double, RGBA)] = x.getStops.asScala.toList.map(x => fromStop(x))
        DRadialGradient(x.getFocusAngle, x.getFocusDistance, (x.getCenterX, x.getCenterY), x.getRadius, x.isProportional, x.getCycleMethod, t)
      case x: javafx.scene.paint.ImagePattern =>
        DImagePattern(getDImage(x.getImage), (x.getX, x.getY), (x.getWidth, x.getHeight), x.isProportional)
      case x if x == null =>
        DNoFill()
      case x =>
        logger.warn("couldn't transform " + x + " to Paint")
        RGBA(0.5, 0.5, 0.5, 0.5)
    }
  }

  /**
   * Converts prism paints, as found in canvas frame objects. No default case exists, so null or
   * any other paint type ends in a `MatchError`.
   */
  def pgradientToData(x: com.sun.prism.paint.Paint): DPaint = {
    x match {
      case x: com.sun.prism.paint.Color => RGBA(x.getRed, x.getGreen, x.getBlue, x.getAlpha)
      case x: com.sun.prism.paint.LinearGradient =>
        val t: List[(Double, RGBA)] = x.getStops.asScala.toList.map(x => (x.getOffset.toDouble, prismColorToRGBA(x.getColor)))
        DLinearGradient(
          (x.getX1.toDouble, x.getY1.toDouble), (x.getX2.toDouble, x.getY2.toDouble),
          x.isProportional,
          spreadToDCycleMethod(x.getSpreadMethod),
          t)
      case x: com.sun.prism.paint.RadialGradient =>
        val t: List[(Double, RGBA)] = x.getStops.asScala.toList.map(x => (x.getOffset.toDouble, prismColorToRGBA(x.getColor)))
        DRadialGradient(x.getFocusAngle, x.getFocusDistance, (x.getCenterX, x.getCenterY), x.getRadius, x.isProportional, spreadToDCycleMethod(x.getSpreadMethod), t)
      case x: com.sun.prism.paint.ImagePattern =>
        DImagePattern(getDImage(Util.imageOfPattern(x)), (x.getX.toDouble, x.getY.toDouble), (x.getWidth.toDouble, x.getHeight.toDouble), x.isProportional)
    }
  }

  def prismColorToRGBA(c: com.sun.prism.paint.Color): RGBA = RGBA(c.getRed, c.getGreen, c.getBlue, c.getAlpha)

  /**
   * Maps the prism spread constants: 0 to `NO_CYCLE`, 1 to `REFLECT`, 2 to `REPEAT`. Any other int
   * throws.
   */
  def spreadToDCycleMethod(x: Int): DCycleMethod = x match {
    case 0 => CycleMethod.NO_CYCLE
    case 1 => CycleMethod.REFLECT
    case 2 => CycleMethod.REPEAT
    case e => throw new Exception("unknown prism cycle method:" + e)
  }

  def effectToDataFun(x: javafx.scene.effect.Effect): ID[DEffect] = _v(x, toDEffect(x))
  /**
   * `DisplacementMap` and any unlisted effect still get an ID through `_v`, carrying `DNoEffect`.
   */
  def toDEffect(x: javafx.scene.effect.Effect): DEffect = {
    x match {
      case x: Bloom => DBloom(_b(x.thresholdBindable)(v => toD1(v)))
      case x: BoxBlur => DBoxBlur(_b(x.whBindable)(toD2), _b(x.iterationsBindable)(v => toI1(v)))
      case x: DisplacementMap =>
        logger.warn("Server: The Effect \"DisplacementMap\" is currently not supported!")
        DNoEffect()
      case x: DropShadow => DDropShadow(
        _b(x.blurTypeBindable)(toDBlurType), _b(x.colorBindable)(ColorToRGBA),
        _b(x.whBindable)(toD2), _b(x.spreadBindable)(v => toD1(v)),
        _b(x.offsetBindable)(toD2))
      case x: GaussianBlur => DGaussianBlur(_b(x.radiusBindable)(v => toD1(v)))
      case x: InnerShadow => DInnerShadow(
        _b(x.blurTypeBindable)(toDBlurType), _b(x.colorBindable)(ColorToRGBA),
        _b(x.whBindable)(toD2), _b(x.chokeBindable)(v => toD1(v)),
        _b(x.offsetBindable)(toD2))
      case x: MotionBlur => DMotionBlur(_b(x.angleBindable)(v => toD1(v)),
        _b(x.radiusBindable)(v => toD1(v)))
      case x: PerspectiveTransform => DPerspectiveTransform(_b(x.ulBindable)(toD2),
        _b(x.urBindable)(toD2), _b(x.lrBindable)(toD2),
        _b(x.llBindable)(toD2))
      case x: Reflection => DReflection(_b(x.topOffsetBindable)(v => toD1(v)),
        _b(x.fractionBindable)(v => toD1(v)),
        _b(x.opacityBindable)(toD2))
      case x: Shadow => DShadow(
        _b(x.blurTypeBindable)(toDBlurType), _b(x.colorBindable)(ColorToRGBA), _b(x.whBindable)(toD2)
      )
      case x: ColorAdjust => DColorAdjust(_b(x.hueBindable)(v => toD1(v)), _b(x.saturationBindable)(v => toD1(v)),
        _b(x.brightnessBindable)(v => toD1(v)), _b(x.contrastBindable)(v => toD1(v)))
      case x: Glow => DGlow(_b(x.levelBindable)(v => toD1(v)))
      case x: SepiaTone => DSepiaTone(_b(x.levelBindable)(v => toD1(v)))
      // The bump input, and the blend inputs below, go through the memoized `effectToData`, so an
      // effect shared by several inputs is sent once and referenced by the same ID.
      case x: Lighting => DLighting(_b(x.lightBindable)(toDLight),
        _b(x.diffuseConstantBindable)(v => toD1(v)), _b(x.specularConstantBindable)(v => toD1(v)),
        _b(x.specularExponentBindable)(v => toD1(v)), _b(x.surfaceScaleBindable)(v => toD1(v)),
        _b(x.bumpInputBindable)(effectToData))
      case x: Blend => DBlend(_b(x.modeBindable)(toDBlendMode),
        _b(x.bottomInputBindable)(effectToData), _b(x.topInputBindable)(effectToData))
      case x: ColorInput => DColorInput(_b(x.xyBindable)(toD2), _b(x.whBindable)(toD2),
        _b(x.paintBindable)(paintToData))
      case x: ImageInput => DImageInput(_b(x.sourceBindable)(getDImage), _b(x.xyBindable)(toD2))
      case _ =>
        DNoEffect()
    }
  }
  val effectToData = simplefx.util.Predef.memoizeWeakKey[javafx.scene.effect.Effect, ID[DEffect]](effectToDataFun)

  implicit def toDCycleMethod(x: javafx.scene.paint.CycleMethod): DCycleMethod = ConversionMaps.MapCycleMethod(x)

  implicit def fromStop(x: javafx.scene.paint.Stop): (Double, RGBA) =
    (x.getOffset, ColorToRGBA(x.getColor))

  implicit def fontToDFont(font: PGFont): DFont =
    DFont(font.getName, font.getFamilyName, font.getStyleName, font.getSize, Util.getFontRes(font))

  implicit def fontToDFont(font: Font): DFont = if (font == null) fontToDFont(Font.getDefault) else
    DFont(font.getName, font.getFamily, font.getStyle, font.getSize, Util.getFontRes(font))

  /**
   * A null background becomes empty fill and image lists with zero outsets, so the receiver always
   * gets a value.
   */
  implicit def getDBackground(x: javafx.scene.layout.Background): DBackground = if (x == null) DBackground(Nil, Nil, DInsets(0, 0, 0, 0)) else {
    DBackground(x.getFills.asScala.map(getDBackgroundFill).toList, x.getImages.asScala.map(getDBackgroundImage).toList,
      getDInsets(x.getOutsets))
  }
  implicit def getDInsets(x: javafx.geometry.Insets): DInsets = DInsets(x.getTop, x.getRight, x.getBottom, x.getLeft)
  implicit def getDBackgroundFill(x: javafx.scene.layout.BackgroundFill): DBackgroundFill = {
    DBackgroundFill(paintToData(x.getFill), getDCornerRadii(x.getRadii), getDInsets(x.getInsets))
  }
  implicit def getDCornerRadii(x: javafx.scene.layout.CornerRadii): DCornerRadii = {
    val topLeft: DRadiiCorner = DRadiiCorner(x.getTopLeftHorizontalRadius, x.getTopLeftVerticalRadius, x.isTopLeftHorizontalRadiusAsPercentage,
      x.isTopLeftVerticalRadiusAsPercentage)
    val topRight: DRadiiCorner = DRadiiCorner(x.getTopRightHorizontalRadius, x.getTopRightVerticalRadius, x.isTopRightHorizontalRadiusAsPercentage,
      x.isTopRightVerticalRadiusAsPercentage)
    val bottomRight: DRadiiCorner = DRadiiCorner(x.getBottomRightHorizontalRadius, x.getBottomRightVerticalRadius, x.isBottomRightHorizontalRadiusAsPercentage,
      x.isBottomRightVerticalRadiusAsPercentage)
    val bottomLeft: DRadiiCorner = DRadiiCorner(x.getBottomLeftHorizontalRadius, x.getBottomLeftVerticalRadius, x.isBottomLeftHorizontalRadiusAsPercentage,
      x.isBottomLeftVerticalRadiusAsPercentage)

    // The first flag is true only when the radii equal `CornerRadii.EMPTY`.
    DCornerRadii(x == CornerRadii.EMPTY, x.isUniform, topLeft, topRight, bottomRight, bottomLeft)
  }
  implicit def getDBackgroundImage(x: javafx.scene.layout.BackgroundImage): DBackgroundImage = DBackgroundImage(getDImage(x.getImage),
    getDBackgroundRepeat(x.getRepeatX), getDBackgroundRepeat(x.getRepeatY), getDBackgroundPosition(x.getPosition), getDBackgroundSize(x.getSize))
  implicit def getDBackgroundRepeat(x: javafx.scene.layout.BackgroundRepeat): DBackgroundRepeat = ConversionMaps.MapBackgroundRepeat(x)
  implicit def getDBackgroundSize(x: javafx.scene.layout.BackgroundSize): DBackgroundSize = {
    DBackgroundSize((x.getWidth, x.getHeight), (x.isWidthAsPercentage, x.isHeightAsPercentage), x.isContain, x.isCover)
  }

  implicit def getDBackgroundPosition(x: javafx.scene.layout.BackgroundPosition): DBackgroundPosition = {
    DBackgroundPosition(getDSide(x.getHorizontalSide), x.getHorizontalPosition, x.isHorizontalAsPercentage, getDSide(x.getVerticalSide),
      x.getVerticalPosition, x.isVerticalAsPercentage)
  }
  implicit def getDSide(x: javafx.geometry.Side): DSide = ConversionMaps.MapSide(x)

  implicit def getDBorder(x: javafx.scene.layout.Border): DBorder = if (x == null) DBorder(Nil, Nil) else DBorder(
    x.getStrokes.asScala.map(getDBorderStroke).toList,
    x.getImages.asScala.map(getDBorderImage).toList)
  implicit def getDBorderStroke(x: javafx.scene.layout.BorderStroke): DBorderStroke = DBorderStroke(
    x.getTopStroke, x.getRightStroke, x.getBottomStroke, x.getLeftStroke,
    x.getTopStyle, x.getRightStyle, x.getBottomStyle, x.getLeftStyle,
    x.getRadii, x.getWidths, x.getInsets
  )
  implicit def getDBorderStrokeStyle(x: javafx.scene.layout.BorderStrokeStyle): DBorderStrokeStyle = {
    // The miter limit is raised to at least 1. For example, 0.5 is sent as 1.0, while 4.0 is sent
    // unchanged.
    val m: Double = scala.math.max(1.0, x.getMiterLimit)
    // Reference identity: only the shared `DASHED` and `DOTTED` constants give true. A separately
    // built style with the same dashes gives false.
    val basedOnWidth: Boolean = (x eq BorderStrokeStyle.DASHED) || (x eq BorderStrokeStyle.DOTTED)
    DBorderStrokeStyle(x.toString, x.getType, x.getLineJoin, x.getLineCap, m, x.getDashOffset, x.getDashArray.asScala.map(d => d: Double).toList, basedOnWidth)
  }
  implicit def getDStrokeType(x: javafx.scene.shape.StrokeType): DStrokeType = ConversionMaps.MapStrokeType(x)
  implicit def getDStrokeLineJoin(x: javafx.scene.shape.StrokeLineJoin): DStrokeLineJoin = ConversionMaps.MapStrokeLineJoin(x)
  implicit def getDStrokeLineCap(x: javafx.scene.shape.StrokeLineCap): DStrokeLineCap = ConversionMaps.MapStrokeLineCap(x)
  implicit def getDBorderWidth(x: javafx.scene.layout.BorderWidths): DBorderWidths = DBorderWidths(x.getTop, x.getRight, x.getBottom, x.getLeft,
    x.isTopAsPercentage, x.isRightAsPercentage, x.isBottomAsPercentage, x.isLeftAsPercentage)
  implicit def getDBorderImage(x: javafx.scene.layout.BorderImage): DBorderImage = DBorderImage(
    getDImage(x.getImage),
    getDBorderWidth(x.getWidths),
    getDInsets(x.getInsets),
    getDBorderWidth(x.getSlices),
    x.isFilled,
    getDBorderRepeat(x.getRepeatX),
    getDBorderRepeat(x.getRepeatY)
  )
  implicit def getDBorderRepeat(x: javafx.scene.layout.BorderRepeat): DBorderRepeat = ConversionMaps.MapBorderRepeat(x)

  implicit def getDFillRule(x: javafx.scene.shape.FillRule): DFillRule = ConversionMaps.MapFillRule(x)

  implicit def getDStageStyle(x: javafx.stage.StageStyle): DStageStyle = ConversionMaps.MapStageStyle(x)

  /**
   * A null transform is sent as null. Values go row by row, each row ending with its translation.
   * For example, a pure translate of (5, 7) gives 1,0,0,5, 0,1,0,7, 0,0,1,0.
   */
  implicit def getMatrix3D(x: javafx.scene.transform.Transform): DMatrix3D = {
    if (x == null) return null
    toExtensionTransform(x).changeCounter
    DMatrix3D(x.getMxx, x.getMxy, x.getMxz, x.getTx, x.getMyx, x.getMyy, x.getMyz, x.getTy,
      x.getMzx, x.getMzy, x.getMzz, x.getTz)
  }

  /**
   * Sent as the minimum corner plus size. For example, minX 10 and maxX 30 give x 10 and width 20.
   */
  implicit def getDBounds(x: Bounds): DBounds = DBounds((x.getMinX, x.getMinY, x.getMinZ), (x.getWidth, x.getHeight, x.getDepth))

  implicit def getDTime(t: simplefx.cores.statics.TimeImport.Time): DTime = DTime(t.nanos)

  def getDImage(img: Image): DImage = if (img == null) null else getDImageFun(img.imageInfo)
  /**
   * The high-resolution URL is used only when the `useHighResImages` config flag is on and
   * `pixelRatio` is at least 2. A missing URL logs an error and yields null. The image size is a
   * separate bindable, so a later size change is streamed as an `Update`.
   */
  def getDImageFun(img: ImageInfo): DImage = {
    if (img == null) return null
    val useHighRes = Config.JPRO.useHighResImages && pixelRatio >= 2.0

    val url = if (useHighRes) img.highResURL else img.normalURL
    if (url == null) {
      logger.error("Couldn't get the URL of the image " + img)
      return null
    }
    DImage(url, _b(img.infowhBindable)(toD2))
  }

  implicit def getDRectangle2D(x: Rectangle2D): DRectangle2D = if (x == null) null else DRectangle2D((x.getMinX, x.getMinY), (x.getWidth, x.getHeight))

  implicit def toDBlurType(x: BlurType): DBlurType = ConversionMaps.MapBlurType(x)

  /**
   * Only spot, distant and point lights are handled. Any other `Light` subtype ends in a
   * `MatchError`.
   */
  def toDLight(x: Light): DLight = {
    import simplefx.scene.effect.Light._
    x match {
      case x: Light.Spot =>
        DLightSpot(_b(x.xyzBindable)(toD3), _b(x.specularExponentBindable)(v => toD1(v)), _b(x.colorBindable)(ColorToRGBA))
      case x: Light.Distant =>
        DLightDistance(_b(x.azimuthBindable)(v => toD1(v)), _b(x.elevationBindable)(v => toD1(v)), _b(x.colorBindable)(ColorToRGBA))
      case x: Light.Point =>
        DLightPoint(_b(x.xyzBindable)(toD3), _b(x.colorBindable)(ColorToRGBA))
    }
  }
  implicit def toDBlendMode(x: BlendMode): DBlendMode = ConversionMaps.MapBlendMode(x)
  implicit def toDArcType(x: _root_.javafx.scene.shape.ArcType): DArcType = ConversionMaps.MapArcType(x)

  val __memToDCanvasFrame = simplefx.util.Predef.memoizeWeakKey[Util.JCanvasFrame, ID[DCanvasFrame]](toDCanvasFrame)

  /**
   * The frame's bytes are sent as they are. Its objects are converted in order, so positions in
   * the list match positions in the frame.
   */
  implicit def toDCanvasFrame(x: Util.JCanvasFrame): ID[DCanvasFrame] = {
    _v(x, DCanvasFrame(x.bytes, x.objects.map(objectsToID)))
  }

  /**
   * Paints, effects, fonts and images are converted by type. Nodes and effects keep their memoized
   * IDs. A `Path2D`, a null or any other type gives null, so the list keeps its length. Arrays are
   * read as doubles, and a non-double element throws on the cast.
   */
  def objectsToID(x: Any): Token = x match {
    case x: Node => __memNodeType(x)
    case x: String => DString(x)
    case x: Paint => paintToData(x)
    case x: com.sun.prism.paint.Paint => pgradientToData(x)
    case x: Effect => effectToData(x)
    case x: PGFont => fontToDFont(x)
    case x: Image => getDImage(x)
    case x: Path2D =>
      logger.warn("Canvas Path2D is not supported yet!")
      null
    case x: Array[_] =>
      DoubleList(x.map(v => v.asInstanceOf[Double]).toList)
    case x if x == null =>
      null
    case x =>
      val str = x match {
        case x: Array[_] =>
          x.mkString("Array[", ",", "]")
        case x => x.toString
      }
      logger.warn("Unsupported Object: " + str + " ... " + x.getClass.getName)
      null
  }

  /**
   * The key in each node's extension map. It is a fresh object per serializer instance, so each
   * instance keeps its own `ExtendRegion` per region.
   */
  private val extensionMarkerExtendRegion: Object = new Object

  // the extension is created once per region and kept in the node's extension map
  final def toExtendRegion(region: Region): ExtendRegion = {
    val map = core.NodeAllowsExtension(region).extensionMap
    val v = map.get(extensionMarkerExtendRegion)
    if (v != null) {
      v.asInstanceOf[ExtendRegion]
    } else {
      // Built inside the same getter and disposer scope as the class's other bindables.
      val extension: ExtendRegion = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
        new ExtendRegion(region)
      }}
      map.put(extensionMarkerExtendRegion, extension)
      extension
    }
  }

  /**
   * Holds a region's background and border already converted to data. Each is defined with `<--`
   * from the region's property, so `_T(Region)` can stream them through `_b` like any other
   * bindable.
   */
  final class ExtendRegion(x: Region) {
    lazy val backgroundDBindable : IBindable[DBackground] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
      implicit val implicitBindableName: BindableName = BindableName("backgroundD")
      core.<--(getDBackground(x.background))
    }}
    def backgroundD : DBackground = backgroundDBindable.v
    def backgroundD_= (value: DBackground): Unit = backgroundDBindable.set(value)

    lazy val borderDBindable : IBindable[DBorder] = core.withGetter(core.DefaultBindableGetter){ core.withDetectDisposer(core.DefaultDetectDisposer){
      implicit val implicitBindableName: BindableName = BindableName("borderD")
      core.<--(getDBorder(x.border))
    }}
    def borderD : DBorder = borderDBindable.v
    def borderD_= (value: DBorder): Unit = borderDBindable.set(value)
  }
}
