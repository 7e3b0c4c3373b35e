/*
 * Defines the vocabulary of messages between server and client as immutable case classes, sealed
 * traits and case objects. Server messages carry Tokens. ServerMessageData bundles commands,
 * deleted ids, an array of added tokens with a start id, id-keyed changes and an optional Result
 * root, while ServerMessageExit ends a session. Node parts nest by composition: each richer part
 * holds its base part, and properties are referred to through ID wrappers instead of being
 * embedded. Client messages, in Input, carry lists of InputTokens for mouse, key, touch, text,
 * window and environment changes.
 */
package p

/**
 * The protocol between server and client. The server streams Tokens: every value it sends gets an
 * id (ID), is added once (Add) and later replaced (Update) or dropped (Delete). Parts refer to
 * other values by their ids, so a change of one property sends only that property's token.
 */
object Data {

  /**
   * Every Token is also a Delta, so any value can travel as a change. The alias below lets code
   * inside Data name Delta unqualified.
   */
  trait Token extends Delta
  type Delta = p.Delta

  /** Refers to the token sent under this id. */
  case class ID[+A](id: Int) extends Token

  // ---- deltas of the token stream
  case class Add(id: Int, token: Token) extends Token
  /**
   * Update carries a whole replacement token for an existing id, not a diff of its fields.
   */
  case class Update(id: Int, token: Token) extends Token
  case class Delete(id: Int) extends Token
  /** The window a user sees: the root of what was sent. */
  case class Result(userid: String, id: Int) extends Token

  // ---- plain values
  case class D1(v: Double) extends Token
  /**
   * D1, D2 and D3 wrap one, two or three doubles. Parts use D2 both for points (xy, center) and
   * for sizes (wh), so the field name decides the meaning.
   */
  case class D2(x: Double, y: Double) extends Token
  case class D3(x: Double, y: Double, z: Double) extends Token
  case class DBoolean(v: Boolean) extends Token
  case class DInt(v: Int) extends Token
  case class DInt2(a: Int, b: Int) extends Token
  case class DLong(v: Long) extends Token
  case class DOptionBoolean(v: Option[Boolean]) extends Token
  case class DString(s: String) extends Token
  case class DoubleList(list: List[Double]) extends Token
  /**
   * DList is covariant, so a DList[DString] can stand where a DList[Token] is expected.
   */
  case class DList[+B](list: List[B]) extends Token
  case class DTime(nanos: Long) extends Token

  /**
   * These are plain constructors for the wrappers. toDL is overloaded: a Long gives DLong and a
   * List[Double] gives DoubleList. toString takes a String, so it overloads Any.toString instead
   * of overriding it.
   */
  def toD1(v: Double): D1 = D1(v)
  def toD2(v: (Double, Double)): D2 = D2(v._1, v._2)
  def toD3(v: (Double, Double, Double)): D3 = D3(v._1, v._2, v._3)
  def toB(v: Boolean): DBoolean = DBoolean(v)
  def toI1(v: Int): DInt = DInt(v)
  def toDL(v: Long): DLong = DLong(v)
  def toDL(v: List[Double]): DoubleList = DoubleList(v)
  def toOB(v: Option[Boolean]): DOptionBoolean = DOptionBoolean(v)
  def toL[B](v: List[B]): DList[B] = DList(v)
  def toString(s: String): DString = DString(s)
  /**
   * This is the only implicit conversion here: an (Int, Int) where a DInt2 is expected converts
   * silently, so (3, 7) becomes DInt2(3, 7).
   */
  implicit def toI2(v: (Int, Int)): DInt2 = DInt2(v._1, v._2)

  // ---- paints
  sealed trait DPaint extends Token
  /**
   * Gradient stops pair a Double position with an RGBA, so a two-stop gradient is List((0.0,
   * RGBA(...)), (1.0, RGBA(...))).
   */
  case class RGBA(r: Double, g: Double, b: Double, a: Double) extends DPaint
  case class DLinearGradient(start: (Double, Double), end: (Double, Double), proportional: Boolean, cycleMethod: DCycleMethod, stops: List[(Double, RGBA)]) extends DPaint
  case class DRadialGradient(focusAngle: Double, focusDistance: Double, center: (Double, Double), radius: Double, proportional: Boolean, cycleMethod: DCycleMethod, stops: List[(Double, RGBA)]) extends DPaint
  /**
   * The image is embedded by value here, not referred to by ID.
   */
  case class DImagePattern(image: DImage, xy: (Double, Double), wh: (Double, Double), proportional: Boolean) extends DPaint
  /**
   * DNoFill has no fields, so every instance equals every other and a match on DNoFill() catches
   * any of them.
   */
  case class DNoFill() extends DPaint

  sealed trait DCycleMethod extends Token
  case object DCycle_NO_CYCLE extends DCycleMethod
  case object DCycle_REFLECT extends DCycleMethod
  case object DCycle_REPEAT extends DCycleMethod

  // ---- images, fonts, cursors, text
  case class DImage(url: String, wh: ID[D2]) extends Token
  case class DFont(name: String, family: String, style: String, size: Double, resource: String) extends Token
  case class DCursor(name: String, imageURL: String, hotspotX: Double, hotspotY: Double) extends Token
  case class DTextRun(glyphCount: Int, location: (Double, Double), width: Double, ascent: Double) extends Token
  /**
   * DRectBounds stores two corners while DRectangle2D stores a corner and a size. For example, min
   * (10, 20) with wh (30, 40) covers the same area as min (10, 20) with max (40, 60).
   */
  case class DRectBounds(min: (Double, Double), max: (Double, Double)) extends Token
  case class DRectangle2D(min: (Double, Double), wh: (Double, Double)) extends Token
  /**
   * These bounds are three-dimensional: a min point plus a size along each axis.
   */
  case class DBounds(min: (Double, Double, Double), size: (Double, Double, Double)) extends Token
  /**
   * This is a 3x4 matrix in row-major order; tx, ty and tz form the translation column.
   */
  case class DMatrix3D(mxx: Double, mxy: Double, mxz: Double, tx: Double,
                       myx: Double, myy: Double, myz: Double, ty: Double,
                       mzx: Double, mzy: Double, mzz: Double, tz: Double) extends Token
  /**
   * Insets are ordered top, right, bottom, left; DBorderWidths follows the same order.
   */
  case class DInsets(top: Double, right: Double, bottom: Double, left: Double) extends Token
  /**
   * Both fields are arrays, so case-class equality and hashCode compare them by reference. Two
   * frames with equal bytes are not equal.
   */
  case class DCanvasFrame(bytes: Array[Byte], objects: Array[Token]) extends Token

  // ---- backgrounds and borders
  case class DBackground(fills: List[DBackgroundFill], images: List[DBackgroundImage], outsets: DInsets) extends Token
  case class DBackgroundFill(fill: DPaint, radii: DCornerRadii, insets: DInsets) extends Token
  case class DRadiiCorner(horizontal: Double, vertical: Double, horizontalAsPercentage: Boolean, verticalAsPercentage: Boolean) extends Token
  /**
   * The isEmpty and isUniform flags are stored next to the four corners; they are not computed
   * from them.
   */
  case class DCornerRadii(isEmpty: Boolean, isUniform: Boolean, topLeft: DRadiiCorner, topRight: DRadiiCorner, bottomRight: DRadiiCorner, bottomLeft: DRadiiCorner) extends Token
  case class DBackgroundImage(image: DImage, repeatX: DBackgroundRepeat, repeatY: DBackgroundRepeat, position: DBackgroundPosition, size: DBackgroundSize) extends Token
  /**
   * Each axis of wh has its own percentage flag in asPercentage; contain and cover are separate
   * booleans.
   */
  case class DBackgroundSize(wh: (Double, Double), asPercentage: (Boolean, Boolean), contain: Boolean, cover: Boolean) extends Token
  case class DBackgroundPosition(horizontalSide: DSide, horizontalPosition: Double, horizontalAsPercentage: Boolean,
                                 verticalSide: DSide, verticalPosition: Double, verticalAsPercentage: Boolean) extends Token
  /**
   * A border may stack several strokes and several images, each kept in its own list.
   */
  case class DBorder(strokes: List[DBorderStroke], images: List[DBorderImage]) extends Token
  case class DBorderStroke(topStroke: DPaint, rightStroke: DPaint, bottomStroke: DPaint, leftStroke: DPaint,
                           topStyle: DBorderStrokeStyle, rightStyle: DBorderStrokeStyle, bottomStyle: DBorderStrokeStyle, leftStyle: DBorderStrokeStyle,
                           radii: DCornerRadii, widths: DBorderWidths, insets: DInsets) extends Token
  /**
   * dashArray is a plain List[Double], while ShapePart refers to its dash array through an ID.
   */
  case class DBorderStrokeStyle(name: String, strokeType: DStrokeType, lineJoin: DStrokeLineJoin, lineCap: DStrokeLineCap,
                                miterLimit: Double, dashOffset: Double, dashArray: List[Double], basedOnWidth: Boolean) extends Token
  case class DBorderWidths(top: Double, right: Double, bottom: Double, left: Double,
                           topAsPercentage: Boolean, rightAsPercentage: Boolean, bottomAsPercentage: Boolean, leftAsPercentage: Boolean) extends Token
  /**
   * slices reuses DBorderWidths, so each side has its own percentage flag, just as widths does.
   */
  case class DBorderImage(image: DImage, widths: DBorderWidths, insets: DInsets, slices: DBorderWidths, filled: Boolean,
                          repeatX: DBorderRepeat, repeatY: DBorderRepeat) extends Token

  // ---- enumerations
  sealed trait DBackgroundRepeat extends Token
  /**
   * Each enumeration below is a sealed trait with case objects, so a match over its values can be
   * checked for exhaustiveness by the compiler.
   */
  case object DNo_Repeat extends DBackgroundRepeat
  case object DRepeat extends DBackgroundRepeat
  case object DRound extends DBackgroundRepeat
  case object DSpace extends DBackgroundRepeat

  /**
   * Border repeats add Stretch, which background repeats lack, so the two enumerations stay
   * separate types.
   */
  sealed trait DBorderRepeat extends Token
  case object DBorder_Repeat extends DBorderRepeat
  case object DBorder_Round extends DBorderRepeat
  case object DBorder_Space extends DBorderRepeat
  case object DBorder_Stretch extends DBorderRepeat

  sealed trait DSide extends Token
  case object DBottom extends DSide
  case object DLeft extends DSide
  case object DRight extends DSide
  case object DTop extends DSide

  sealed trait DStrokeType extends Token
  case object DCentered extends DStrokeType
  case object DInside extends DStrokeType
  case object DOutside extends DStrokeType

  sealed trait DStrokeLineJoin extends Token
  case object DJoin_Bevel extends DStrokeLineJoin
  case object DJoin_Miter extends DStrokeLineJoin
  case object DJoin_Round extends DStrokeLineJoin

  sealed trait DStrokeLineCap extends Token
  case object DCap_Butt extends DStrokeLineCap
  case object DCap_Round extends DStrokeLineCap
  case object DCap_Square extends DStrokeLineCap

  sealed trait DFillRule extends Token
  case object DFillRule_NONZERO extends DFillRule
  case object DFillRule_EVENODD extends DFillRule

  sealed trait DArcType extends Token
  case object DARC_CHORD extends DArcType
  case object DARC_OPEN extends DArcType
  case object DARC_ROUND extends DArcType

  /**
   * WindowPart embeds its DStageStyle directly, not through an ID.
   */
  sealed trait DStageStyle extends Token
  case object DStageStyle_Decorated extends DStageStyle
  case object DStageStyle_Undecorated extends DStageStyle

  sealed trait DBlurType extends Token
  case object DGAUSSIAN extends DBlurType
  case object DONE_PASS_BOX extends DBlurType
  case object DTWO_PASS_BOX extends DBlurType
  case object DTHREE_PASS_BOX extends DBlurType

  sealed trait DBlendMode extends Token
  case object DADD extends DBlendMode
  case object DBLUE extends DBlendMode
  case object DCOLOR_BURN extends DBlendMode
  case object DCOLOR_DODGE extends DBlendMode
  case object DDARKEN extends DBlendMode
  case object DDIFFERENCE extends DBlendMode
  case object DEXCLUSION extends DBlendMode
  case object DGREEN extends DBlendMode
  case object DHARD_LIGHT extends DBlendMode
  case object DLIGHTEN extends DBlendMode
  case object DMULTIPLY extends DBlendMode
  case object DOVERLAY extends DBlendMode
  case object DRED extends DBlendMode
  case object DSCREEN extends DBlendMode
  case object DSOFT_LIGHT extends DBlendMode
  case object DSRC_ATOP extends DBlendMode
  case object DSRC_OVER extends DBlendMode

  // ---- effects and lights
  sealed trait DEffect extends Token
  /**
   * Unlike backgrounds, every effect parameter is an ID, so one parameter such as a blur radius
   * can be replaced without resending the effect.
   */
  case class DNoEffect() extends DEffect
  case class DBloom(threshold: ID[D1]) extends DEffect
  case class DBoxBlur(wh: ID[D2], iterations: ID[DInt]) extends DEffect
  case class DDropShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2], spread: ID[D1], offset: ID[D2]) extends DEffect
  case class DGaussianBlur(radius: ID[D1]) extends DEffect
  case class DInnerShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2], choke: ID[D1], offset: ID[D2]) extends DEffect
  case class DMotionBlur(angle: ID[D1], radius: ID[D1]) extends DEffect
  case class DPerspectiveTransform(ul: ID[D2], ur: ID[D2], lr: ID[D2], ll: ID[D2]) extends DEffect
  case class DReflection(topOffset: ID[D1], fraction: ID[D1], opacity: ID[D2]) extends DEffect
  case class DShadow(blurType: ID[DBlurType], color: ID[RGBA], wh: ID[D2]) extends DEffect
  case class DColorAdjust(hue: ID[D1], saturation: ID[D1], brightness: ID[D1], contrast: ID[D1]) extends DEffect
  case class DGlow(level: ID[D1]) extends DEffect
  case class DSepiaTone(level: ID[D1]) extends DEffect
  /**
   * bumpInput is an ID whose token is itself an ID of an effect. Replacing the outer token
   * switches which effect is used, while that effect's own parameters change under its own ids.
   */
  case class DLighting(light: ID[DLight], diffuseConstant: ID[D1], specularConstant: ID[D1], specularExponent: ID[D1],
                       surfaceScale: ID[D1], bumpInput: ID[ID[DEffect]]) extends DEffect
  /**
   * Both blend inputs use the same two-level reference as bumpInput.
   */
  case class DBlend(mode: ID[DBlendMode], bottomInput: ID[ID[DEffect]], topInput: ID[ID[DEffect]]) extends DEffect
  case class DColorInput(xy: ID[D2], wh: ID[D2], paint: ID[DPaint]) extends DEffect
  case class DImageInput(source: ID[DImage], xy: ID[D2]) extends DEffect

  /**
   * A light is referred to from DLighting by ID, so the light kind can change by replacing that
   * token.
   */
  sealed trait DLight extends Token
  case class DLightSpot(xyz: ID[D3], specularExponent: ID[D1], color: ID[RGBA]) extends DLight
  case class DLightDistance(azimuth: ID[D1], elevation: ID[D1], color: ID[RGBA]) extends DLight
  case class DLightPoint(xyz: ID[D3], color: ID[RGBA]) extends DLight

  // ---- path elements
  sealed trait DPathElement extends Token
  /**
   * Horizontal and vertical line elements carry only the one coordinate that changes.
   */
  case class DHLineTo(x: ID[D1]) extends DPathElement
  case class DVLineTo(y: ID[D1]) extends DPathElement
  case class DLineTo(xy: ID[D2]) extends DPathElement
  case class DMoveTo(xy: ID[D2]) extends DPathElement
  case class DQuadCurveTo(control: ID[D2], xy: ID[D2]) extends DPathElement
  case class DCubicCurveTo(control1: ID[D2], control2: ID[D2], xy: ID[D2]) extends DPathElement
  /**
   * The arc flags are DBoolean tokens reached by ID, not raw booleans.
   */
  case class DArcTo(radius: ID[D2], xAxisRotation: ID[D1], xy: ID[D2], largeArcFlag: ID[DBoolean], sweepFlag: ID[DBoolean]) extends DPathElement
  /**
   * A close element has no fields; like DNoFill, all its instances are equal.
   */
  case class DClosePath() extends DPathElement

  // ---- text input
  /** A text field's state; version is (client changes, server changes). */
  case class TextInput(text: String, selection: (Int, Int), id: Int, version: (Int, Int)) extends Token
  /**
   * Here the TextInput is embedded by value. focusedNode is None when no node is given.
   */
  case class TextInputControlInfo(textInput: TextInput, vkType: String, isTextArea: Boolean, focusedNode: Option[ID[NodeToken]]) extends Token
  /**
   * Each keyboard setting is its own ID, so toggling editable replaces only that boolean token.
   */
  case class KeyboardInfo(vkOnclick: ID[DBoolean], editable: ID[DBoolean], vkType: ID[DString], isTextArea: ID[DBoolean]) extends Token
  /**
   * mousePos is None when the user has no pointer position to show.
   */
  case class MultiViewCursor(userid: String, color: RGBA, mousePos: Option[(Double, Double)]) extends Token

  // ---- nodes, scenes, windows
  sealed trait NodeToken extends Token
  /**
   * OwnExtension mixes ID references with keyboardInfo, which is an embedded Option.
   */
  case class OwnExtension(className: ID[DString], webAPIID: ID[DLong], supportedExtensions: ID[DList[DString]], multiple: ID[DBoolean],
                          selectFileOnDrop: ID[DBoolean], selectFileOnClick: ID[DBoolean], shouldCreateObjectURL: ID[DBoolean],
                          keyboardInfo: Option[KeyboardInfo], scrollTransparent: ID[DBoolean], scrollPos: ID[D1]) extends Token
  /**
   * NodePart is the base held by every node part. clip and effect use the two-level ID[ID[...]]
   * reference, so the clip node or effect can be swapped by replacing one token.
   */
  case class NodePart(own: OwnExtension, translateXYZ: ID[D3], clip: ID[ID[NodeToken]], visible: ID[DBoolean], opacity: ID[D1],
                      layoutXY: ID[D2], rotateMatrix: ID[DMatrix3D], scaleXYZ: ID[D3], isMirrored: ID[DBoolean], transform: ID[DMatrix3D],
                      layoutBounds: ID[DBounds], cursor: ID[DCursor], mouseTransparent: ID[DBoolean], effect: ID[ID[DEffect]],
                      blendMode: ID[DBlendMode], jproID: ID[DInt], translate: ID[DOptionBoolean]) extends NodeToken
  /**
   * UnknownPart keeps the common node properties and adds a free-text description.
   */
  case class UnknownPart(node: NodePart, description: String) extends NodeToken
  /**
   * The children list is a single token of node ids. Adding a child replaces that list token,
   * while each child keeps its own id and tokens.
   */
  case class ParentPart(node: NodePart, children: ID[DList[ID[NodeToken]]]) extends NodeToken
  /**
   * ShapePart wraps NodePart. The concrete shapes below wrap ShapePart, so a circle reaches its
   * opacity through shape.node.opacity.
   */
  case class ShapePart(node: NodePart, fill: ID[DPaint], stroke: ID[DPaint], strokeWidth: ID[D1], strokeLineCap: ID[DStrokeLineCap],
                       strokeDashOffset: ID[D1], strokeDashArray: ID[DoubleList]) extends NodeToken
  /**
   * The center is an ID[D2]. Moving a circle therefore replaces one D2 token and leaves the radius
   * and the ShapePart unchanged.
   */
  case class CirclePart(shape: ShapePart, center: ID[D2], radius: ID[D1]) extends NodeToken
  case class EllipsePart(shape: ShapePart, center: ID[D2], radius: ID[D2]) extends NodeToken
  case class RectanglePart(shape: ShapePart, xy: ID[D2], wh: ID[D2], arc: ID[D2]) extends NodeToken
  case class LinePart(shape: ShapePart, start: ID[D2], end: ID[D2]) extends NodeToken
  case class ArcPart(shape: ShapePart, center: ID[D2], radius: ID[D2], startAngle: ID[D1], length: ID[D1], arcType: ID[DArcType]) extends NodeToken
  case class CubicCurvePart(shape: ShapePart, start: ID[D2], control1: ID[D2], control2: ID[D2], end: ID[D2]) extends NodeToken
  case class QuadCurvePart(shape: ShapePart, start: ID[D2], control: ID[D2], end: ID[D2]) extends NodeToken
  /**
   * Polygon and polyline points are one flat DoubleList; the pairs (x1, y1, x2, y2) are written as
   * List(x1, y1, x2, y2).
   */
  case class PolygonPart(shape: ShapePart, points: ID[DoubleList]) extends NodeToken
  case class PolylinePart(shape: ShapePart, points: ID[DoubleList]) extends NodeToken
  /**
   * Text runs are a list of layout runs held as one token. textSelection is a DInt2 pair, which
   * the implicit toI2 can build from a tuple.
   */
  case class TextPart(shape: ShapePart, text: ID[DString], font: ID[DFont], xy: ID[D2], textSelection: ID[DInt2], selectionFill: ID[DPaint],
                      textRuns: ID[DList[DTextRun]], yRendering: ID[D1], strikethrough: ID[DBoolean], underline: ID[DBoolean],
                      isInTextFlow: ID[DBoolean]) extends NodeToken
  /**
   * An SVG path carries its geometry as one string, whereas PathPart carries a list of element
   * tokens.
   */
  case class SVGPathPart(shape: ShapePart, content: ID[DString], fillRule: ID[DFillRule]) extends NodeToken
  case class PathPart(shape: ShapePart, elements: ID[DList[DPathElement]], fillRule: ID[DFillRule]) extends NodeToken
  /**
   * The sub-scene root uses the same two-level reference as ParentPart's clip, so a new root can
   * be swapped in.
   */
  case class SubScenePart(node: NodePart, fill: ID[DPaint], wh: ID[D2], root: ID[ID[NodeToken]]) extends NodeToken
  /**
   * RegionPart wraps ParentPart, which wraps NodePart: region.parent.node reaches the common
   * properties.
   */
  case class RegionPart(parent: ParentPart, shape: ID[ID[NodeToken]], scaleShape: ID[DBoolean], centerShape: ID[DBoolean],
                        background: ID[DBackground], border: ID[DBorder], wh: ID[D2]) extends NodeToken
  case class ImageViewPart(node: NodePart, viewport: ID[DRectangle2D], xy: ID[D2], fitWH: ID[D2], image: ID[DImage], preserveRatio: ID[DBoolean]) extends NodeToken
  /**
   * WebViewPart wraps ParentPart directly, not RegionPart, so it has no background or border
   * fields.
   */
  case class WebViewPart(parent: ParentPart, wh: ID[D2], zoom: ID[D1], location: ID[DString]) extends NodeToken
  /**
   * HTML views sit one level deeper; visibility is htmlView.region.parent.node.visible.
   */
  case class HTMLViewPart(region: RegionPart, content: ID[DString], blockMouseInput: ID[DBoolean], blockKeyboardInput: ID[DBoolean]) extends NodeToken
  case class SVGViewPart(region: RegionPart, content: ID[DString]) extends NodeToken
  /**
   * A canvas keeps a list of frame ids. Each DCanvasFrame is its own token, so new frames extend
   * the list without resending old ones.
   */
  case class CanvasPart(node: NodePart, wh: ID[D2], frames: ID[DList[ID[DCanvasFrame]]]) extends NodeToken

  /**
   * ScenePart is a Token but not a NodeToken, so it cannot appear where a node reference is
   * expected.
   */
  case class ScenePart(wh: ID[D2], root: ID[ID[NodeToken]], fill: ID[DPaint], isTransparent: ID[DBoolean], isMirrored: ID[DBoolean],
                       cursor: ID[DCursor], multicursors: ID[DList[MultiViewCursor]], dragboardCursor: ID[DCursor],
                       textInputControlInfo: ID[TextInputControlInfo]) extends Token
  /**
   * windowID and style are stored inline, and child windows are a list of WindowPart ids, so
   * windows can nest.
   */
  case class WindowPart(scene: ID[ID[ScenePart]], xyOffToParent: ID[D2], sceneWH: ID[D2], themeColor: ID[DPaint], resizable: ID[DBoolean],
                        title: ID[DString], icon: ID[DString], style: DStageStyle, windows: ID[DList[ID[WindowPart]]], focused: ID[DBoolean],
                        windowID: Int) extends Token

  // ---- commands the server sends besides the tokens
  sealed trait Command
  /**
   * Command does not extend Token. Commands travel only in the commands list of ServerMessageData,
   * not in the token stream.
   */
  case class ServerInformations(instanceID: String, addInstanceID: Boolean) extends Command
  /**
   * Each code-running command carries an Int id. Input.CommandResult and CommandResultError carry
   * an Int id as well, which lets a reply be paired with its command.
   */
  case class DefaultCommand(id: Int, code: String) extends Command
  case class DefaultCommandGlobal(id: Int, code: String) extends Command
  case class DefaultCommandVar(id: Int, code: String) extends Command
  case class DefaultCommandAsync(id: Int, code: String) extends Command
  case class DefaultCommandAsyncPromise(id: Int, code: String) extends Command
  case class DefaultCommandReturn(id: Int, code: String) extends Command
  /**
   * Node ids here are Longs, as in SelectedFiles and FileDropHover, not the Int ids of the token
   * stream.
   */
  case class DefineNode(name: String, nodeID: Long) extends Command
  case class DefineHTMLViewElement(name: String, nodeID: Long) extends Command
  case class DefineValue(name: String, value: String) extends Command
  case class DefineCallback(name: String, id: Int) extends Command
  case class DefineCallbackJSVariable(name: String, id: Int) extends Command
  case class WrapNode(tag: String, name: String, nodeID: Long) extends Command
  /**
   * LoadNode is the one command that refers to a node by a token-stream ID.
   */
  case class LoadNode(id: ID[NodeToken]) extends Command
  case class SetCookie(key: String, value: String) extends Command
  case class DeleteCookie(key: String) extends Command
  /** Asks the client to post the file behind objectURL, naming it with the file's id. */
  case class UploadFile(fileID: String, filename: String, objectURL: String) extends Command

  // ---- messages
  sealed trait ServerMessage
  /**
   * deletes is a Set, so a repeated id collapses to one. changes is a Map, so each id has at most
   * one change per message. adds is an Array and compares by reference.
   */
  case class ServerMessageData(time: Long, messageID: Int, commands: List[Command], deletes: Set[Int], startID: Int,
                               adds: Array[Token], changes: Map[Int, Token], result: Option[Result]) extends ServerMessage
  /**
   * reconnect defaults to true, so a ServerMessageExit built without it lets the client reconnect.
   */
  case class ServerMessageExit(time: Long, message: String, reason: String, code: Int, reconnect: Boolean = true) extends ServerMessage

  object Input {
    sealed trait ClientMessage
    /**
     * stats defaults to an empty map, so input can be sent without statistics.
     */
    case class ClientMessageInput(input: List[InputToken], stats: Map[String, Double] = Map.empty) extends ClientMessage
    case class ClientMessageClose(reason: String) extends ClientMessage

    /**
     * InputToken is a separate sealed hierarchy, not a Token, so client input never mixes with
     * server values.
     */
    sealed trait InputToken

    sealed trait MouseEventType
    case object MousePressed extends MouseEventType
    case object MouseReleased extends MouseEventType
    case object MouseMoved extends MouseEventType
    case object MouseClicked extends MouseEventType
    case object MouseEntered extends MouseEventType
    case object MouseExited extends MouseEventType
    case object MouseContextMenu extends MouseEventType

    sealed trait MouseButtonToken
    case object MouseButtonNone extends MouseButtonToken
    case object MouseButtonPrimary extends MouseButtonToken
    case object MouseButtonMiddle extends MouseButtonToken
    case object MouseButtonSecondary extends MouseButtonToken

    sealed trait KeyEventType
    case object KeyPressed extends KeyEventType
    case object KeyReleased extends KeyEventType
    case object KeyTyped extends KeyEventType

    sealed trait LogLevel
    case object TRACE extends LogLevel
    case object DEBUG extends LogLevel
    case object INFO extends LogLevel
    case object WARN extends LogLevel
    case object ERROR extends LogLevel

    /**
     * type is backquoted because it is a Scala keyword. The token carries both the button of this
     * event and the down-state of all three buttons.
     */
    case class MouseEventToken(`type`: MouseEventType, x: Double, y: Double, button: MouseButtonToken, synthesized: Boolean,
                               shiftDown: Boolean, controlDown: Boolean, altDown: Boolean, metaDown: Boolean,
                               primaryButtonDown: Boolean, middleButtonDown: Boolean, secondaryButtonDown: Boolean) extends InputToken {
      /**
       * pos only pairs x and y for callers that want a tuple.
       */
      def pos: (Double, Double) = (x, y)
    }
    case class KeyEventToken(`type`: KeyEventType, character: String, code: Int,
                             shiftDown: Boolean, controlDown: Boolean, altDown: Boolean, metaDown: Boolean) extends InputToken
    case class ScrollEventToken(scroll: (Double, Double), x: Double, y: Double,
                                shiftDown: Boolean, controlDown: Boolean, altDown: Boolean, metaDown: Boolean) extends InputToken
    /**
     * A touch point is not an InputToken itself; it only appears inside TouchEventToken.
     */
    case class DTouchPoint(id: Int, pos: (Double, Double))
    /**
     * isStill is optional, so a client may omit it.
     */
    case class TouchEventToken(points: List[DTouchPoint], isStill: Option[Boolean]) extends InputToken
    case class TextInputToken(textInput: TextInput) extends InputToken
    case class ChangedSize(width: Double, height: Double) extends InputToken
    case class CommandResult(id: Int, result: String) extends InputToken
    case class CommandResultError(id: Int, error: String) extends InputToken
    /**
     * SelectedFile is only a member of SelectedFiles, and its objectURL is the same kind of value
     * that UploadFile later asks for.
     */
    case class SelectedFile(name: String, size: Long, objectURL: String)
    case class SelectedFiles(nodeID: Long, files: List[SelectedFile]) extends InputToken
    case class FileDropHover(nodeID: Long, types: List[String]) extends InputToken
    case class UploadProgress(fileID: Long, progress: Double) extends InputToken
    case class LoggingMessage(msg: String, level: LogLevel) extends InputToken
    case class ChangedDarkMode(dark: Boolean) extends InputToken
    case class ChangedPixelRatio(ratio: Double) extends InputToken
    case class UpdateCookies(cookies: String) extends InputToken
    case class UpdateBackground(background: Boolean) extends InputToken
    case class WindowClose(windowID: Int) extends InputToken
    /**
     * A window move reports deltas, not an absolute position.
     */
    case class WindowMove(windowID: Int, deltaX: Double, deltaY: Double) extends InputToken
    case class WindowFocus(windowID: Int) extends InputToken
    /**
     * A window resize reports edge changes as DInsets, one value per side.
     */
    case class WindowResize(windowID: Int, insets: DInsets) extends InputToken

    /**
     * What the client tells about itself when it connects; the server fills in headers,
     * websocketCookies and remoteAddr from the websocket request.
     */
    case class ClientInfo(browserURL: String = "",
                          respath: String = "",
                          browserWidth: Double = 800,
                          browserHeight: Double = 600,
                          pixelRatio: Double = 1.0,
                          dark: Boolean = false,
                          isMobile: Boolean = false,
                          language: String = "en",
                          languages: List[String] = List("en"),
                          timezone: String = "UTC",
                          cookies: String = "",
                          websocketCookies: Map[String, String] = Map.empty,
                          headers: Map[String, Seq[String]] = Map.empty,
                          remoteAddr: String = "") extends InputToken
    /**
     * minimal() returns every default: 800x600 at pixel ratio 1.0, light mode, not mobile,
     * language "en", timezone "UTC", and no cookies, headers or address.
     */
    object ClientInfo {
      def minimal(): ClientInfo = ClientInfo()
    }
  }
}
