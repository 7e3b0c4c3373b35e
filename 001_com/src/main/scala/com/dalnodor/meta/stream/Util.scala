/*
 * Mirrors JavaFX scenes for a client by attaching bindable state, through extension classes, to
 * nodes, parents, texts, text flows, scenes, windows, stages, popups and canvases. Node input
 * events become input tokens on a per-node stream. Scenes track focus, versioned text input,
 * cursors and drag images. Windows and popups work out their positions relative to their root
 * window, and canvases collect instruction frames. The object holds shared ID generators and frame
 * and byte totals, and an every-frame hook at the end calls activateWindow on each showing window.
 */
package com.dalnodor.meta.stream

import java.util.concurrent.atomic.AtomicInteger

import simplefx.all._
import simplefx.core._
import simplefx.experimental._
import simplefx.util.Predef._
import simplefx.util.ReflectionUtil._
import p.Data._

import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.internal.stats.ViewInfo
import com.dalnodor.meta.tk.SceneInputListener
import com.dalnodor.webapi.{HTMLView, SVGView, StageView}
import com.sun.javafx.geom.RectBounds
import com.sun.javafx.scene.text.{GlyphList, TextLayout}
import com.sun.javafx.sg.prism.NGNode
import p.Data
import p.Data.Input
import p.Data.Input.{InputToken, MouseButtonNone}
import p.CanvasConstants
import javafx.geometry.BoundingBox
import javafx.scene.control.{PasswordField, ScrollPane, TextArea}
import javafx.scene.input.ScrollEvent
import javafx.scene.media.MediaView
import javafx.scene.text.Text
import javafx.scene.{Cursor, ImageCursor => JImageCursor}
import simplefx.FXBindable

import scala.jdk.CollectionConverters._

object Util {

  /**
   * Source of each node's jproID: getAndIncrement, so the first node gets 0 and each later one the
   * next number.
   */
  lazy val atomicIDGen: AtomicInteger = new AtomicInteger()

  lazy val logger = org.slf4j.LoggerFactory.getLogger(Util.getClass.getName)

  /** Marks the windows of applications in their properties. */
  val IS_APP_OBJECT = "IS_APP_OBJECT"
  /**
   * Used with incrementAndGet in ExtWindow, so the first window ID is 1.
   */
  lazy val windowIDGen: AtomicInteger = new AtomicInteger()

  /** The font file of a font, for the client to load; null when it has none. */
  def getFontRes(font: com.sun.javafx.font.PGFont): String = {
    // Null when the font has no resource or the resource has no file name; otherwise the file path
    // is turned into a file URI string and passed through UtilResource.simplifyAndEncode.
    val res = font.getFontResource
    if (res == null || res.getFileName == null) null else UtilResource.simplifyAndEncode(new java.io.File(res.getFileName).toURI.toString)
  }
  /**
   * Looks up the native font through API.JVM, then uses the overload above.
   */
  def getFontRes(font: Font): String = getFontRes(API.JVM.getNativeFont(font))

  /** A cursor as the client shows it: by name, or by image and hotspot. */
  def toDCursor(c: Cursor): DCursor = c match {
    // A null cursor stays null. An image cursor sends its image URL and hotspot, with a null URL
    // when the image has no info. Any other cursor is sent by its toString name with hotspot 0, 0.
    case null => null
    case i: JImageCursor =>
      val info = UtilImages.toExtImage(i.getImage).imageInfo
      DCursor(null, if (info == null) null else info.normalURL, i.getHotspotX, i.getHotspotY)
    case c => DCursor(c.toString, null, 0, 0)
  }

  /**
   * A canvas image pattern's image as a JavaFX image, one per pattern, sent like any other image.
   * Its copy is made at once: the frame that holds the pattern is serialized now.
   */
  val imageOfPattern = simplefx.util.Predef.memoizeWeakKey[com.sun.prism.paint.ImagePattern, Image] { p =>
    // Memoized with a weak key, so each pattern is converted once and its entry can go when the
    // pattern is collected; the image info is created right away with
    // createInitialImageInfo(image, true).
    val image = com.sun.javafx.tk.Toolkit.getImageAccessor.fromPlatformImage(p.getImage)
    UtilImages.toExtImage(image).imageInfo = UtilImages.createInitialImageInfo(image, true)
    image
  }

  /**
   * Totals across all canvases, raised in ExtCanvas.addFrame; plain Int vars.
   */
  var overallFrameCounter: Int = 0
  var overallBytes: Int = 0

  class Stage_GCWorkaround extends Stage;
  class Scene_GCWorkaround(node: Parent) extends Scene(node);
  class Group_GCWorkaround extends Group
  /**
   * Runs on the FX thread through inFX: shows a throwaway stage, fullscreen when the config flag
   * is set, with an empty Group scene, then closes it at once.
   */
  def gcWorkaround(): Unit = inFX {
    val s = new Stage_GCWorkaround
    s.setTitle("JPRO_GC_WORKAROUND")
    if (Config.JPRO.gcWorkaroundStageFullscreen) s.setFullScreen(true)
    s.setScene(new Scene_GCWorkaround(new Group_GCWorkaround))
    s.show
    s.close()
  }

  /**
   * Buttons always go to fixButton. Text input controls get fixShortcuts only when
   * reduceInputKeyBindings is set. Other nodes are left as they are.
   */
  def applyWorkaround(x: Node): Unit = {
    x match {
      case b: Button => workaroundButton(b)
      case t: TextInputControl =>
        if (Config.JPRO.reduceInputKeyBindings){
          API.JVM.fixShortcuts(t)
        }
      case _ =>
    }
  }

  def workaroundButton(button: Button): Unit ={
    API.JVM.fixButton(button)
  }

  // a canvas frame: the instruction bytes together with the objects they refer to
  class JCanvasFrame(val bytes: Array[Byte], val objects: Array[AnyRef]) extends allowsExtension


  @Extend final class ExtSVGView(x: SVGView) {
    @Bind var content: String = x.contentProperty.toBindable
  }
  @Extend final class ExtHTMLView(x: HTMLView) {
    @Bind var content: String = x.contentProperty.toBindable
  }
  /**
   * Every value derived from the embedded stage falls back when it has no scene: null root and
   * fill, 0 width and height, (0.0, 0.0) size.
   */
  @Extend final class ExtStageView(x: StageView) {
    @Bind val subStage = x.stageProperty.toBindable

    @Bind val subScene = <--(subStage.scene)

    @Bind val root = <-- {
      if (subScene == null) null
      else subScene.root
    }
    @Bind val fill = <-- {
      if (subScene == null) null
      else subScene.fill
    }
    @Bind val width = <--[Double] {
      if (subScene == null) 0
      else subScene.width
    }
    @Bind val height = <--[Double] {
      if (subScene == null) 0
      else subScene.height
    }
    @Bind val wh = <-- {
      if (subScene == null) (0.0, 0.0)
      else subScene.wh
    }

    // forwards the input of this view to the embedded scene
    subSceneBindable ==> { subScene =>
      // A new emitter for each embedded scene: each token from this view's inputStream is
      // re-emitted to it, and a SceneInputListener reads it for that scene.
      @Bind val subSceneInputStream = createEventEmitter[InputToken]
      extended.inputStream --> { (input: InputToken) => subSceneInputStream.emit(input) }
      new SceneInputListener(subSceneInputStream, subScene)
    }

    // popups of the embedded scene are registered at the window that shows this view
    runAsAnimation {
      // Nothing is registered unless the view is in a scene, that scene has a window and an
      // embedded scene exists; each embedded popup is then added to the main window's popups with
      // <++.
      x.sceneBindable ==> { scene =>
        if (scene != null) {
          scene.windowBindable ==> { mainWindow =>
            if (mainWindow != null) {
              subSceneBindable ==> { subScene =>
                if (subScene != null) {
                  subScene.popupsBindable ==> { popups =>
                    popups.foreach { popup =>
                      mainWindow.popupsBindable <++ popup
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Extend final class ExtNodeInputstream(x: Node) {
    /**
     * Every handler below funnels into this stream through send.
     */
    @Bind val inputStream = createEventEmitter[InputToken]

    private def send(input: InputToken): Unit = {
      inputStream.emit(input)
    }

    def createContextMenuEvent(e: ContextMenuEvent, tp: Input.MouseEventType): Unit = {
      // Context menu tokens carry only the position: no button, and every modifier and button flag
      // is false.
      send(Input.MouseEventToken(`type`= tp, x = e.getX, y = e.getY, button = MouseButtonNone, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryButtonDown = false, middleButtonDown = false, secondaryButtonDown = false))
    }

    def createDragEvent(e: DragEvent, tp: Input.MouseEventType): Unit = {
      // A drag-over is always reported as a move with the primary button held, whatever the real
      // buttons.
      val button = Input.MouseButtonPrimary
      send(Input.MouseEventToken(`type` = tp, x = e.getX, y = e.getY, button, synthesized = false, shiftDown = false, controlDown = false, altDown = false, metaDown = false, primaryButtonDown = true, middleButtonDown = false, secondaryButtonDown = false))
    }

    def createMouseEvent(e: MouseEvent, tp: Input.MouseEventType): Unit = {
      // Maps the four JavaFX buttons to the token buttons one to one.
      val b = e.getButton match {
        case MouseButton.PRIMARY => Input.MouseButtonPrimary
        case MouseButton.MIDDLE => Input.MouseButtonMiddle
        case MouseButton.NONE => MouseButtonNone
        case MouseButton.SECONDARY => Input.MouseButtonSecondary
      }
      send(Input.MouseEventToken(`type` = tp, x= e.getX, y = e.getY, button = b, synthesized = e.isSynthesized, shiftDown = e.isShiftDown, controlDown = e.isControlDown, altDown = e.isAltDown, metaDown = e.isMetaDown, primaryButtonDown = e.isPrimaryButtonDown, middleButtonDown = e.isMiddleButtonDown, secondaryButtonDown = e.isSecondaryButtonDown))
    }
    def createKeyboardEvent(e: KeyEvent, tp: Input.KeyEventType): Unit = {
      import API.ExtendKeycode
      // The key code is taken from the JavaFX KeyCode through ExtendKeycode._getCode.
      send(Input.KeyEventToken(`type` = tp, character = e.getCharacter, code = (e.getCode: ExtendKeycode)._getCode, shiftDown = e.isShiftDown, controlDown = e.isControlDown, altDown = e.isAltDown, metaDown = e.isMetaDown))
    }

    // Any click on the node asks for focus on it.
    extended.onMouseClicked --> { x.requestFocus() }
    extended.onScroll --> { (e: ScrollEvent) =>
      // Inside this block x and y shadow the node and hold the scroll deltas, while posX and posY
      // are the pointer position.
      val (posX, posY) = (e.getX, e.getY)
      val (x, y) = (e.getDeltaX, e.getDeltaY)
      send(Input.ScrollEventToken(scroll = (x, y),
        x = posX, y = posY, shiftDown = e.isShiftDown, controlDown = e.isControlDown, altDown = e.isAltDown, metaDown = e.isMetaDown))
    }

    extended.onContextMenuRequested --> { (e: ContextMenuEvent) => createContextMenuEvent(e, Input.MouseContextMenu)}
    extended.onMouseExited --> { (e: MouseEvent) => createMouseEvent(e, Input.MouseExited)}
    extended.onMouseEntered --> { (e: MouseEvent) => createMouseEvent(e, Input.MouseEntered)}
    extended.onMousePressed --> { (e: MouseEvent) => createMouseEvent(e, Input.MousePressed)}
    extended.onMouseReleased --> { (e: MouseEvent) => createMouseEvent(e, Input.MouseReleased)}
    extended.onMouseMoved --> { (e: MouseEvent) => createMouseEvent(e, Input.MouseMoved)}
    // Drags and drag-overs are both sent as MouseMoved, so the client sees one move type; for
    // mouse drags the button-down flags of the event still show which button is held.
    extended.onMouseDragged --> { (e: MouseEvent) => createMouseEvent(e, Input.MouseMoved)}
    extended.onDragOver --> { (e: DragEvent) => createDragEvent(e, Input.MouseMoved)}
    extended.onKeyPressed --> { (e: KeyEvent) => createKeyboardEvent(e, Input.KeyPressed)}
    extended.onKeyReleased --> { (e: KeyEvent) => createKeyboardEvent(e, Input.KeyReleased)}
    extended.onKeyTyped --> { (e: KeyEvent) => createKeyboardEvent(e, Input.KeyTyped)}
  }

  @Extend final class ExtNode(x: Node) {

    /**
     * Only nodes in a popup window get a transform: a translation by the popup's offset to its
     * parent. Other nodes, and nodes without a scene, get null.
     */
    def sceneToCorner: Transform = if (extended.scene != null) {
      extended.scene.window match {
        case popup: PopupWindow => Translate(popup.xyOffToParent)
        case _ => null
      }
    } else null

    @Bind val className = x.getClass.getName

    @Bind val dCursor: DCursor = <--(toDCursor(x.cursor))

    /** Whether the client may translate the node's text: the node property "translate", if set. */
    @Bind val translate: Option[Boolean] = Option(x.getProperties.get("translate")).map(_.toString.toBoolean)

    /**
     * Taken once when the extension is made, so it stays fixed for the node.
     */
    @Bind val jproID = atomicIDGen.getAndIncrement()

    /**
     * The last text state received from the client; ExtScene compares it with the current text to
     * decide whether to bump the server version.
     */
    @Bind var lastTextInputFromClient: TextInput = null

    if (x.isInstanceOf[TextInputControl]) {
      // While a text input control is fake focused, the scene's fakeFocusedO points at it. The
      // scene is captured so that the reset on dispose goes to the same scene even if the node has
      // moved.
      when (isFakeFocused) ==> {
        x.scene.fakeFocusedO = Some(x.asInstanceOf[TextInputControl])
        val scene = x.scene
        onDispose {
          scene.fakeFocusedO = None
        }
      }
    }
    @Bind val isFakeFocused = <-- {
      // Built on prev of the condition: the node reports focused, yet the scene's focus owner is
      // another node.
      prev (x.focused && x.scene != null && x.scene.focusOwner != x)
    }

    @Bind val fakeLayoutBounds = new BoundingBox(0,0,10,10)

    /**
     * Walks up the parents. The checked set stops cycles: a node seen twice gives false. Reaching
     * a null parent gives true. scene and window are lazy, so window is read only after scene
     * proves non-null. Example: a visible node under an invisible parent gives false.
     */
    @Bind val isRendered = <-- {
      lazy val scene = x.scene
      lazy val window = scene.window
      var checked = Set[Node]()

      def isVisibleR(toCheck: Node): Boolean = {
        if (toCheck == null) true
        else if (checked.contains(toCheck)) false
        else {
          checked += toCheck
          if (!toCheck.visible) false
          else isVisibleR(toCheck.parent)
        }
      }

      scene != null && window != null && window.showing && isVisibleR(x)
    }

    /**
     * Reading changeCounter makes this depend on in-place changes of the scene transform too; for
     * popups the scene-to-corner translation is appended after it.
     */
    @Bind val localToCornerTransform = <-- {
      val toCorner = sceneToCorner
      extended.localToSceneTransform.changeCounter
      if (toCorner == null) extended.localToSceneTransform
      else extended.localToSceneTransform * sceneToCorner
    }
    @Bind val cornerToLocalTransform: Transform = <-- {
      // Recomputed on each change of the corner transform, through its changeCounter.
      x.localToCornerTransform.changeCounter
      x.localToCornerTransform.createInverse()
    }

    /**
     * Follows the node's rotate angle and axis. rotateMatrix is null at angle 0; otherwise
     * IDENTITY * rotateInstance gives a Transform.
     */
    @Bind private val rotateInstance = new Rotate {
      this.angleBindable <-- x.rotate
      this.axisBindable <-- x.rotationAxis
    }
    @Bind val rotateMatrix = <-- {
      if (extended.rotate == 0) null
      else Transform.IDENTITY * rotateInstance
    }

    @Bind val inScene = <-- {
      x.scene != null
    }

    @Bind val transformUpdated: Transform = <-- {
      // Reading changeCounter makes this fire when the transform is changed in place, even though
      // the object stays the same.
      x.transform.changeCounter
      x.transform
    }

    @Bind val stageOpen = <-- {
      if (x.scene == null) false
      else if (x.scene.window == null) false
      else x.scene.window.showing
    }

    /**
     * True only for editable text input controls.
     */
    @Bind val vkOnclick = <-- {
      x match {
        case t: TextInputControl => t.editable
        case _ => false
      }
    }

    @Bind val isTextArea = <-- {
      x.isInstanceOf[TextArea]
    }

    /**
     * Password fields always give "password". Other nodes use their "vkType" property in lower
     * case, "text" by default, and "numeric" becomes "number". Example: "Numeric" gives "numeric",
     * then "number"; "EMAIL" gives "email".
     */
    @Bind val vkType: String = <-- {
      if (x.isInstanceOf[PasswordField]) {
        "password"
      } else {
        x.getProperties.getOrDefault("vkType", "text").toString.toLowerCase match {
          case "numeric" => "number"
          case t => t
        }
      }
    }

    /**
     * Virtual flows are never scroll transparent, and plain nodes always are. A ScrollPane is
     * transparent when it has no content or its content fits the viewport, with 1 of slack.
     * Example: viewport 400, bilH 401 gives true; bilH 402 gives false.
     */
    @Bind val scrollTransparent = <-- {
      x match {
        case node if API.JVM.isVirtualFlow(node) => false
        case s: ScrollPane =>
          if (s.content == null){
            true
          } else if (s.content.bilH <= s.viewportBounds.getHeight + 1) {
            true
          } else {
            false
          }
        case _ => true
      }
    }

    /**
     * A ScrollPane's vertical value; every other node reports 0.5.
     */
    @Bind val scrollPos = <-- {
      x match {
        case s: ScrollPane =>
          s.vvalue
        case _ => 0.5
      }
    }

    // Media views get activateMediaView once, when the extension is made.
    if (x.isInstanceOf[MediaView]) {
      UtilMedia.toExtMediaView(x.asInstanceOf[MediaView]).activateMediaView
    }
  }

  @Extend final class ExtParent(x: Parent) {

    lazy val peer: NGNode = API.JVM.getNodePeer(x)

    @Bind val childrenVisible = <-- {
      // An invisible parent reports no children, so nothing below it is listed.
      if (!x.visible) Nil
      else x.childrenUnmodifiable
    }

    /** In drawing order: a higher viewOrder is drawn first. */
    @Bind val childrenVisibleSorted = <--(childrenVisible.sortBy(n => -n.getViewOrder))

    // With the config flag set, each change of the children schedules clearDirty on the peer,
    // through reflection, 0.1 s later.
    if (Config.JPRO.workaroundPeerClearDirtyChildren) {
      x.childrenUnmodifiableBindable --> {
        in (0.1 s) --> {
          peer.useReflection.clearDirty()
        }
      }
    }

  }

  @Extend final class ExtTextFlow(x: TextFlow) {

    /**
     * Empty body; ExtText calls it when its parent is a TextFlow.
     */
    def activate(): Unit = {}

    def getRuns: Array[GlyphList] = {
      // The flow's runs, read from its text layout through reflection, in layout order.
      x.useReflection.getTextLayout().asInstanceOf[TextLayout].getRuns
    }

    private var hiddenCounter: Int = 0
    /**
     * Reads the layout bounds and, for Text, the text of every managed child, so any change there
     * recomputes this. The counter makes every recompute a new value, which triggers
     * updateChildren.
     */
    @Bind val childrenChanged = <-- {
      for (node <- extended.children) {
        if (node.managed) {
          node.layoutBounds
          node match {
            case t: Text => t.text
            case _ =>
          }
        }
      }
      hiddenCounter = hiddenCounter + 1
      hiddenCounter
    }
    /**
     * Hands out the flow's runs in order across the managed Text children. Each Text takes
     * consecutive runs until their counted glyphs reach its text length, and runIndex carries over
     * to the next Text. Example: texts "hello" and "ab" with runs of 3, 2 and 2 glyphs: "hello"
     * takes the first two (3, then 5), "ab" takes the third. Other managed nodes take no runs.
     */
    def updateChildren(): Unit = {
      val nodes = x.getChildren.asScala.filter(_.managed)
      var runIndex = 0
      val runs = getRuns
      def getRunSizeSum: Int = {
        var sum = 0
        runs.foreach(run => sum += run.getGlyphCount)
        sum
      }
      for (node <- nodes) node match {
        case text: Text =>
          var buf = 0
          var temp = List[GlyphList]()
          val textLen = text.getText.length
          def printDebugInfo(): Unit = {
            logger.info("---- TextFlow Debugging ----")
            logger.info("--> size of text is: " + textLen + " sum of textrun sizes: " + getRunSizeSum)
            logger.info("runlist size: " + runs.size)
            logger.info("--> printing the complete list of runs: ")
            runs.foreach(println(_))
            logger.info("--> printing the current text: " + text )
            logger.info("--> the last runindex is: " + runIndex)
            logger.info("buffer is: " + buf)
          }
          try {
            while (buf < textLen) {
              // line breaks and tabs count as a single character
              buf += {if (runs(runIndex).asInstanceOf[com.sun.javafx.text.TextRun].isLinebreak() || runs(runIndex).asInstanceOf[com.sun.javafx.text.TextRun].isTab) {1} else {runs(runIndex).getGlyphCount}}
              // A run that would pass the text length is logged and not taken. runIndex stays put,
              // and since buf is now at least the length the loop ends, so the next Text starts
              // with that run. Example: buf 4 plus a 3-glyph run gives 7 against a length of 5.
              if (buf > text.getText.length ) {
                logger.warn("textruns are generated incorrectly ")
              } else {
                logger.debug("trying to access runindex: " + runIndex + " runlist size is: " + runs.size)
                temp = runs(runIndex) :: temp
                runIndex = runIndex + 1
              }
            }
            // Runs were prepended, so reverse restores layout order.
            text.textFlowRuns = temp.reverse
          } catch {
            // Reading past the last run lands here. The Text keeps its earlier runs, the details
            // are logged, and the loop goes on with the next child.
            case e: ArrayIndexOutOfBoundsException =>
              logger.error("an  error occured when processing the textflow: " + e )
              if (getRunSizeSum != textLen) logger.error("the size of the text doesn't fit the sum of textrun sizes")
              printDebugInfo()

            // Any other throwable is logged in the same way, and the loop continues.
            case anyError =>{
              logger.error("an unexpected error occured when processing the textflow: " + anyError)
              printDebugInfo()
            }
          }
        case _ =>
      }
    }
    // updateChildren runs on each change of childrenChanged.
    updated {
      childrenChangedBindable --> {
        updateChildren()
      }
    }

  }

  @Extend final class ExtText(x: javafx.scene.text.Text) {
    /**
     * Turns layout bounds into DRectBounds as a (minX, minY) pair and a (maxX, maxY) pair.
     */
    implicit def getDRectBound(x: RectBounds): Data.DRectBounds = {
      new Data.DRectBounds((x.getMinX, x.getMinY), (x.getMaxX, x.getMaxY))
    }

    // When the text sits in a TextFlow, the flow's activate is called.
    when (x.parent.isInstanceOf[TextFlow]) --> {
      x.parent.asInstanceOf[TextFlow].activate()
    }

    var i = 0;
    /**
     * The Text's own layout, read once through reflection.
     */
    lazy val textLayout: TextLayout = {
      x.useReflection.getTextLayout().asInstanceOf[TextLayout]
    }

    /**
     * Inside a TextFlow the flow assigns the runs; elsewhere the Text's own layout runs are used.
     */
    def usedRuns: List[GlyphList] = {
      if (isInTextFlow) textFlowRuns else textRunList
    }

    /**
     * Run positions are shifted by a TextFlow parent's left and top padding, and by nothing
     * otherwise.
     */
    def padding: Double2 = {
      x.parent match {
        case p: TextFlow => (p.padding.getLeft, p.padding.getTop)
        case _ => (0, 0)
      }
    }

    /**
     * Reads each listed property so that any change recomputes this, ignoring exceptions, and
     * bumps i so every recompute yields a new value.
     */
    @Bind val changed: Int = <-- {
      try{
        x.text
        x.font
        x.lineSpacing; x.wrappingWidth; x.xy; x.boundsType; x.textAlignment; x.textOrigin
      } catch {
        case t: Throwable => // ignore
      }
      i = i + 1; i
    }

    @Bind var changedAndNextFrame = 0
    // changedAndNextFrame is bumped now and once more on the next frame, so the runs and
    // yRendering are read again one frame later.
    changedBindable --> {
      changedAndNextFrame = changedAndNextFrame + 1
      nextFrame --> {
        changedAndNextFrame = changedAndNextFrame + 1
      }
    }

    @Bind var textFlowRuns = Nil: List[GlyphList]
    /**
     * Read again on each bump of changedAndNextFrame.
     */
    @Bind var textRunList = <-- {
      changedAndNextFrame
      textLayout.getRuns.toList
    }
    @Bind val yRendering = <-- {
      changedAndNextFrame
      // Read through reflection as a Float and widened to Double.
      x.useReflection.getYRendering().asInstanceOf[Float].toDouble
    }

    /**
     * Each run gives a glyph count (1 for a line break or tab), its location shifted by padding,
     * its width and the negated top of its line. Example: a run at (10, 20) with padding (5, 3)
     * and line min Y -12 gives (15, 23) and 12.
     */
    @Bind val textRuns = <-- {
      changedAndNextFrame;
      val (px, py) = padding
      usedRuns.map{a => DTextRun(if (a.asInstanceOf[com.sun.javafx.text.TextRun].isLinebreak() || a.asInstanceOf[com.sun.javafx.text.TextRun].isTab) {1} else {a.getGlyphCount()}, (a.getLocation.x + px, a.getLocation.y + py), a.getWidth, - a.getLineBounds.getMinY)}
    }

    @Bind val isInTextFlow = <-- {
      // Unmanaged children of a TextFlow count as outside it.
      x.parent.isInstanceOf[TextFlow] && x.managed
    }
  }
  @Extend final class ExtScene(x: Scene) {
    /**
     * Empty body.
     */
    def activateScene: Unit = {}

    /**
     * A short description: the stage title, "window: null", or the window's toString.
     */
    def getSceneAppInfo(): String = {
      x.window match {
        case s: Stage => s"stage title: ${s.title}"
        case null => "window: null"
        case w => "window: "+w
      }
    }

    // Each new non-null window gets activateWindow.
    x.windowBindable --> { (window: Window) =>
      if (window != null) window.activateWindow
    }
    // Only stages are laid out here: requestLayout runs on each change of the window's prefWH and
    // also inside the updated block.
    when (x.window != null && x.window.isInstanceOf[Stage]) ==> {
      x.window.prefWHBindable -->* {
        x.requestLayout()
      }
      updated {
        x.requestLayout()
      }
    }

    /**
     * The window's popup list, empty while there is no window.
     */
    @Bind var popups = <-- (if (extended.window == null) List.empty else extended.window.popups)
    /**
     * Cursors of other viewers come from the stage; any other window gives Nil.
     */
    @Bind val multicursors = <--{
      x.window match {
        case stage: Stage => stage.cursors
        case _ => Nil
      }
    }

    /**
     * Only the second part changes here: it goes up by one for each text state not taken from the
     * client.
     */
    var serverInputVersion: (Int, Int) = (0, 0)

    /** The window of this scene's view that gets keyboard input: its own window until a press picks another. */
    @Bind var focusedWindow: Window = x.window

    @Bind val dCursor: DCursor = <--(toDCursor(x.cursor))
    @Bind val dDragboardCursor: DCursor = <--(toDCursor(dragboardCursor))

    /**
     * Set to the current time at creation and by updateFocusTimestamp.
     */
    @Bind var focusTimestamp: Time = time()
    def updateFocusTimestamp(): Unit = focusTimestamp = time()

    def layoutRoot(): Unit = {
      // CSS is applied before layout so that the sizes use styled values.
      x.root.applyCss()
      x.root.layout()
    }

    /**
     * Clamps to [min, max], with max lifted to min when it is smaller, so min wins. Example: value
     * 50, min 100, max 80 gives 100.
     */
    private def boundedSize(value: Double, min: Double, max:Double) = Math.min(Math.max(value, min), Math.max(min, max))

    // sizes the root from the preferred size of the window and applies the result to the scene and the stage
    def requestLayout(): Unit = {
      // Preconditions: the scene must be in a window, and that window a Stage. Scala's assert
      // throws AssertionError when they fail.
      assert(x.window != null, "requestLayout: Window was null")
      assert(x.window.isInstanceOf[Stage], "requestLayout: Window was not a Stage!")

      // A negative value means the size is not set; ExtWindow starts at (-1, -1).
      val (widthSetByUser, heightSetByUser) = extended.window.prefWH

      val scene = x
      val root = scene.root
      var computeWidth = false;
      var computeHeight = false;

      var rootWidth = widthSetByUser
      var rootHeight = heightSetByUser;

      // An unset width uses the root's preferred width for the set height, or for -1, clamped to
      // its min and max; height works the same way below.
      if (widthSetByUser < 0) {
        rootWidth = root.prefWidth(if (heightSetByUser >= 0) heightSetByUser else -1)
        rootWidth = boundedSize(rootWidth,
                root.minWidth(if (heightSetByUser >= 0) heightSetByUser else -1),
                root.maxWidth(if (heightSetByUser >= 0) heightSetByUser else -1));
        computeWidth = true
      }

      if (heightSetByUser < 0) {
        rootHeight = root.prefHeight(if (widthSetByUser >= 0) widthSetByUser else -1)
        rootHeight = boundedSize(rootHeight,
                root.minHeight(if (widthSetByUser >= 0) widthSetByUser else -1),
                root.maxHeight(if (widthSetByUser >= 0) widthSetByUser else -1));
        computeHeight = true
      }

      // With a content bias, the dependent size is computed again from the final other size.
      // Example: nothing set and a HORIZONTAL bias: width = prefWidth(-1), say 400, then height =
      // prefHeight(400).
      val contentBias = root.getContentBias();
      if (contentBias == Orientation.HORIZONTAL) {
        if (heightSetByUser < 0) {
          rootHeight = boundedSize(root.prefHeight(rootWidth),
                  root.minHeight(rootWidth), root.maxHeight(rootWidth));
          computeHeight = true
        }
      } else if (root.getContentBias() == Orientation.VERTICAL) {
        if (widthSetByUser < 0) {
          rootWidth = boundedSize(root.prefWidth(rootHeight),
                  root.minWidth(rootHeight), root.maxWidth(rootHeight));
          computeWidth = true
        }
      }

      root.resize(rootWidth, rootHeight);

      if (computeWidth) {
        // A resizable root gives layoutX + translateX + layout width; example: 0 + 10 + 400 = 410.
        // Otherwise the maxX of its bounds in parent is used.
        scene.useReflection.setWidth(if (root.isResizable) root.getLayoutX() + root.getTranslateX() + root.getLayoutBounds().getWidth() else root.getBoundsInParent().getMaxX())
      } else {
        scene.useReflection.setWidth(widthSetByUser)
      }
      if (computeHeight) {
        scene.useReflection.setHeight(
          if (root.isResizable) root.getLayoutY() + root.getTranslateY() + root.getLayoutBounds().getHeight() else root.getBoundsInParent().getMaxY())
      } else {
        scene.useReflection.setHeight(heightSetByUser);
      }

      // The values the user set are stored on the scene through reflection before the stage
      // adjusts its size.
      scene.useReflection.widthSetByUser = widthSetByUser;
      scene.useReflection.heightSetByUser = heightSetByUser;

      scene.window.asInstanceOf[Stage].useReflection.adjustSize(false);
    }

    def getDragBoard: Dragboard = {
      // Null when there is no drag-and-drop gesture; otherwise its dragboard, read through
      // reflection.
      if (x.useReflection.dndGesture != null) {
        x.useReflection.dndGesture.useReflection.dragboard.asInstanceOf[Dragboard]
      } else null
    }

    // Polled every 0.1 s while the window shows.
    when (extended.window != null && extended.window.showing) ==> {
      every(0.1 s) --> {
        updateDragboardCursor()
      }
    }

    @Bind var dragboardCursor: ImageCursor = null

    /**
     * No dragboard or no drag view clears the cursor. Images over 128 in either side only log a
     * warning and are still used. An unchanged image and offset keep the same cursor object, so
     * the binding does not fire.
     */
    def updateDragboardCursor(): Unit = {
      val dragboard = getDragBoard
      if (dragboard == null) {
        dragboardCursor = null
      } else {
        dragboard.getContentTypes.asScala.toList
        val img = dragboard.getDragView
        if (img == null) {
          dragboardCursor = null
        } else {
          if (img.getWidth > 128 || img.getHeight > 128) {
            Util.logger.warn("Too big images, for dragImage. Size: "+img.getWidth + "x" + img.getHeight+" max: 128x128")
          }
          /* check if nothing has been changed */
          if (dragboardCursor != null) {
            if (dragboardCursor.image == img &&
              dragboardCursor.hotspotX == dragboard.getDragViewOffsetX() &&
              dragboardCursor.hotspotY == dragboard.getDragViewOffsetY()) {
              return
            }
          }
          dragboardCursor = new ImageCursor(img, dragboard.getDragViewOffsetX(), dragboard.getDragViewOffsetY())
        }
      }
    }

    /**
     * Set and cleared by ExtNode for fake-focused text input controls.
     */
    @Bind var fakeFocusedO: Option[TextInputControl] = None
    @Bind val focusedTextInputO = <-- {
      x.focusOwner.asInstanceOfOption[TextInputControl]
    }
    /**
     * A fake-focused control takes precedence over the scene's focus owner; the text of a
     * fake-focused control that isn't a password field is logged.
     */
    @Bind val fixedFocusedElement = <-- {
      if (fakeFocusedO.isDefined && !fakeFocusedO.get.isInstanceOf[PasswordField]) logger.info(fakeFocusedO.get.getText())
      if (fakeFocusedO.isDefined) fakeFocusedO else focusedTextInputO
    }

    @Bind var textInputControlInfo: TextInputControlInfo = null
    /**
     * Text, selection anchor and caret, and node ID, with a placeholder version of (-1, -1); None
     * when no text input is focused.
     */
    @Bind val textInputControlInfoWithoutVersion = <-- {
      fixedFocusedElement.map{focused =>
        val textInput = TextInput(focused.text, (focused.anchor, focused.caretPosition), focused.jproID, (-1, -1))
        Data.TextInputControlInfo(textInput, focused.vkType, focused.isInstanceOf[TextArea], null)
      }
    }

    // The version is kept only when the current state equals the last client input, version aside,
    // and that input carries the current server version; otherwise the client input is dropped and
    // the version bumped. Example: server (0, 3), client input at (0, 3) matching gives (0, 3); a
    // local edit gives (0, 4). With nothing focused the info becomes null.
    textInputControlInfoWithoutVersionBindable --> { withoutVersion =>
      fixedFocusedElement.map{focused =>
        // an unchanged text that came from the client keeps the version of the client
        if (focused.lastTextInputFromClient == null || focused.lastTextInputFromClient.copy(version = (-1, -1))
          != TextInput(focused.text, (focused.anchor, focused.caretPosition), focused.jproID, (-1, -1)) ||
          focused.lastTextInputFromClient.version != serverInputVersion) {
          focused.lastTextInputFromClient = null
          serverInputVersion = (serverInputVersion._1, serverInputVersion._2 + 1)
        }
      }
      textInputControlInfo = withoutVersion.map(i =>
        i.copy(textInput=i.textInput.copy(version=serverInputVersion))).getOrElse(null)
    }
  }

  @Extend final class ExtWindow(x: Window) {

    def activateWindow: Unit = {}

    /**
     * (-1, -1) means no size is set; read by ExtScene.requestLayout.
     */
    @Bind var prefWH = (-1.0, -1.0)

    /**
     * Filled by ExtPopupWindow and ExtStageView as popups show.
     */
    @Bind var popups = List.empty[PopupWindow]

    /**
     * The window's position plus the scene's offset inside it.
     */
    @Bind val sceneXY = <--{extended.xy + extended.scene.xy}
    @Bind val sceneWH = <-- {extended.scene.wh}

    /**
     * Taken once per window.
     */
    @Bind val windowID: Int = windowIDGen.incrementAndGet()
    @Bind var autoResize = false
    @Bind var lastFocusingAction: Time = time()

    /** The window this one belongs to: a popup's owner or a stage's owner. */
    def internalOwner: Window = x match {
      // A popup's owner window, or a stage's owner; null for any other window.
      case p: PopupWindow => p.ownerWindow
      case s: Stage => s.owner
      case _ => null
    }
    /**
     * Follows owners up to the first window that has none.
     */
    def rootWindow: Window = if (internalOwner == null) x else internalOwner.rootWindow
    def friendlyName: String = x match {
      case s: Stage => "Stage \"" + s.title + "\""
      case w => w.getClass.getSimpleName
    }

    /** The stages owned by this window. */
    @Bind val ownedStages = <--(FXBindable.list(javafx.stage.Window.getWindows).get().collect { case s: Stage if s.owner == x && s.showing => s: Window })
    /** The popups and owned stages of this window, the most recently focused last. */
    @Bind val sortedWindows = <--((popups ::: ownedStages).sortBy(_.lastFocusingAction))
    /** This window and all windows that belong to it. */
    def windows: List[Window] = x :: sortedWindows.flatMap(_.windows)
    /**
     * Focus is tracked on the root window's scene: true when that scene's focusedWindow is this
     * window.
     */
    @Bind val jproFocused = <-- {
      val scene = rootWindow.scene
      scene != null && scene.focusedWindow == x
    }
    /** The color of the window's surroundings: its scene's fill. */
    @Bind val themeColor = <--(if (x.scene == null) null else x.scene.fill)
    /** The URL of the window's icon. */
    @Bind val dicon: DString = <-- {
      // The URL of the first icon of a stage; null without icons, without image info, or for other
      // windows.
      x match {
        case s: Stage if s.getIcons.size > 0 =>
          val info = UtilImages.toExtImage(s.getIcons.get(0)).imageInfo
          if (info == null) null else DString(info.normalURL)
        case _ => null
      }
    }

    // Where the window is, relative to its root window: what popups compute for themselves
    // (clamped), and for an owned stage its position.
    def xyPos: Double2 = x match {
      case p: PopupWindow => p.xyPos
      case _ if internalOwner == null => (0.0, 0.0)
      case _ => x.sceneXY - rootWindow.sceneXY
    }
    /**
     * Popups use their clamped position; other windows use xyPos.
     */
    def usedPos: Double2 = x match {
      case p: PopupWindow => p.usedPos
      case _ => xyPos
    }
    def xyCorrected: Double2 = x match {
      case p: PopupWindow => p.xyCorrected
      case _ => xyPos
    }
    /**
     * For an owned stage, the offset from its owner's position; example: owner at (100, 100),
     * stage at (150, 120) gives (50, 20). Windows without an owner give (0.0, 0.0).
     */
    @Bind val xyOffToParent = <-- {
      x match {
        case p: PopupWindow => p.xyOffToParent
        case _ if internalOwner == null => (0.0, 0.0)
        case _ => x.xy - internalOwner.xy
      }
    }

    // Calls the popup or stage activator for this window's kind.
    x match {
      case p: PopupWindow => p.activatePopupWindow
      case s: Stage => s.activateStage
      case _ =>
    }

    // With the config flag, each move of a popup schedules updateWindow with its anchor, through
    // reflection and runLater.
    if (Config.JPRO.workaroundWindowPosition && x.isInstanceOf[PopupWindow]) {
      val popup = x.asInstanceOf[PopupWindow]
      popup.xyBindable --> {
        runLater {
          x.useReflection.updateWindow(popup.anchorX, popup.anchorY)
        }
      }
    }

    // A showing window whose position is NaN is moved to (50, 50) after 1 s.
    when (x.showing && (x.x.isNaN || x.y.isNaN)) ==> {
      in (1 s) --> {
        logger.info("WORKAROUND! setting XY for Window because current XY is NaN")
        x.xy = (50, 50)
      }
    }
  }
  @Extend final class ExtStage_cursors(stage: Stage) {

    @Bind var views = List.empty[ViewInfo]
    /**
     * One cursor per view: user ID, color as RGBA components, and mouse position.
     */
    @Bind val cursors = <--(
      views.map(x => MultiViewCursor(x.userid, ColorToRGBA(x.color), x.mousePos)))

    implicit private def ColorToRGBA(x: Color): Data.RGBA = Data.RGBA(x.getRed, x.getGreen, x.getBlue, x.getOpacity)
  }

  @Extend final class ExtStage(x: Stage) {

    @Bind val id = random[Int]
    @Bind val mainStage = x

    /** Moves the stage into the screen's visible area, as far as it fits. */
    def moveToVissibleArea(): Unit = {
      // Clamps the position so the stage ends inside the primary screen's visual bounds. Example:
      // bounds 0 to 1920 with width 800 and x 1500 give min(1500, 1120) = 1120. A stage wider than
      // the bounds is placed at the left edge.
      val area = javafx.stage.Screen.getPrimary.getVisualBounds
      x.setX(math.max(area.getMinX, math.min(x.getX, area.getMaxX - x.getWidth)))
      x.setY(math.max(area.getMinY, math.min(x.getY, area.getMaxY - x.getHeight)))
    }

    def activateStage: Unit = {}

  }
  @Extend final class ExtPopupWindow(x: PopupWindow) {
    def activatePopupWindow: Unit = {}

    /**
     * Follows parent popups up to the first owner that is not a popup.
     */
    def adamWindow: Window = parentPopup.map(_.adamWindow).getOrElse(extended.ownerWindow)

    def root: javafx.scene.Parent = x.scene.root
    /**
     * spaceStart is the root's translation; internalWH adds labWH to it.
     */
    def spaceStart: (Double, Double) = root.translateXY
    def internalWH: (Double, Double) = root.translateXY + root.labWH
    /**
     * Off when disableJProPopupAutoFix is set; otherwise on when autoFixAllPopups or the popup's
     * own autoFix is set.
     */
    def useAutofix: Boolean = !Config.JPRO.disableJProPopupAutoFix && (Config.JPRO.autoFixAllPopups || x.autoFix)

    @Bind val parentPopup = <-- {
      if (x.ownerWindow.isInstanceOf[PopupWindow]) Some(x.ownerWindow.asInstanceOf[PopupWindow])
      else None
    }
    /**
     * Position relative to the scene of adamWindow.
     */
    @Bind val xyPos = <-- {
      x.sceneXY - adamWindow.sceneXY
    }

    /**
     * How far the parent popup was shifted by clamping, passed on so child popups move with it;
     * (0.0, 0.0) without a parent popup.
     */
    @Bind val parrentCorrection = <-- {
      parentPopup.map{ p =>
        p.usedPos - p.xyPos
      }.getOrElse((0.0, 0.0))

    }
    @Bind val xyCorrected = <-- (xyPos + parrentCorrection)
    /**
     * Clamped between -spaceStart and the adamWindow's scene size minus internalWH, with that
     * upper bound at least (0, 0). Example: scene 800x600, internalWH 200x100, xyCorrected (700,
     * 50) give (600, 50).
     */
    @Bind val usedPos: Double2 = <-- { if (useAutofix) {
      minmax(-spaceStart, xyCorrected, maxi((0.0, 0.0), x.adamWindow.sceneWH - internalWH)) }
    else xyCorrected }

    /**
     * Offset from the parent popup's used position; a top-level popup uses its own.
     */
    @Bind val xyOffToParent = <-- {
      parentPopup.map{ p =>
        usedPos - p.usedPos
      }.getOrElse(usedPos)
    }

    // Adds itself to its owner's popups while showing, and only when showPopups is set.
    runLater {
      when(extended.showing && Config.JPRO.showPopups) ==> {
        extended.ownerWindow.popupsBindable <++ x
      }
    }
  }

  @Extend final class ExtCanvas(x: Canvas) {

    /**
     * Frames added to this canvas so far.
     */
    var frameCounter = 0
    /** The width and height bytes of the last SET_DIMS. */
    var dims: List[Byte] = Nil

    /**
     * Frames kept since the last reset, oldest first.
     */
    @Bind var frames: List[JCanvasFrame] = Nil
    def addFrame(bytes: Array[Byte], objs: Array[AnyRef]): Unit = {
      import CanvasConstants._
      // The first byte is the command of the frame; new dimensions or a reset make the cached
      // frames obsolete. Every buffer starts with SET_DIMS, so only changed dimensions count.
      if (bytes(0) == RESET || (bytes(0) == SET_DIMS && bytes.slice(1, 9).toList != dims)) {
        // Drops the cached frames.
        frames = Nil
      }
      // Bytes 1 to 8 of a SET_DIMS frame are kept to compare with the next one.
      if (bytes(0) == SET_DIMS) dims = bytes.slice(1, 9).toList
      // Appended at the end, so frames keep their arrival order.
      frames = frames ::: (new JCanvasFrame(bytes, objs) :: Nil)
      frameCounter = frameCounter+1
      // Shared totals across all canvases.
      Util.overallFrameCounter = Util.overallFrameCounter+1
      Util.overallBytes = Util.overallBytes+bytes.length

      // Logs only when canvasLogDetails is set.
      def logDetails(x: String) =  if (Config.JPRO.canvasLogDetails) {
        Util.logger.info(x)
      }
      logDetails("")
      logDetails(s"Canvas, id: ${x.id} classes: ${x.styleClass.mkString("", ",", "")}")
      logDetails(s"Canvas overall Frame counter: ${Util.overallFrameCounter}")
      logDetails(s"Canvas overall bytes: ${Util.overallBytes}")
      logDetails(s"Canvas Frame counter: ${frameCounter}")
      logDetails(s"Canvas Frame byts: ${bytes.length}")
      logDetails(s"Canvas Frame objs: ${objs.length}")
      logDetails(s"Canvas Frame count: ${frames.length}")
      if (frames.length > 1) {
        logDetails(s"Multiple Canvas Frames:${frames.length}")
      }
      // Beyond 100 frames only the oldest 90 are kept; example: at 101 frames the 11 newest are
      // dropped.
      if (frames.length > 100) {
        Util.logger.warn("Dropping Canvas Instructions, because of missing clear statement")
        frames = frames.take(90)
      }
    }
  }

  // activates the extensions of every showing window
  everyFrame --> {
    // Iterates every window from API.JVM; only showing ones get activateWindow.
    val windows = API.JVM.getAllWindows
    while (windows.hasNext) {
      val window = windows.next()
      if (window.isShowing) window.activateWindow
    }
  }

}
