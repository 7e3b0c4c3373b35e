/*
 * Translates JavaFX enum values to the D-prefixed types from p.Data and back, with one immutable
 * Map per enum family. Each R-prefixed map is built by swapping the pairs of its forward map, so
 * forward and reverse stay in step only while every forward value is distinct. Lookups with apply
 * throw NoSuchElementException for a key that has no entry, including null wherever no null pair
 * is listed. All maps are built once, when the object is first accessed, and are never changed.
 */
package p

import javafx.scene.shape.ArcType
import javafx.stage.StageStyle
import simplefx.all._
import p.Data._

object ConversionMaps {

  val MapBackgroundRepeat: Map[javafx.scene.layout.BackgroundRepeat, DBackgroundRepeat] = Map(
    BackgroundRepeat.NO_REPEAT -> DNo_Repeat,
    BackgroundRepeat.REPEAT -> DRepeat,
    BackgroundRepeat.ROUND -> DRound,
    BackgroundRepeat.SPACE -> DSpace
  )
  val RMapBackgroundRepeat: Map[DBackgroundRepeat, javafx.scene.layout.BackgroundRepeat] = MapBackgroundRepeat.map { case (x, y) ⇒ y -> x }

  /**
   * The (null, null) pair lets an unset blend mode pass through in both directions: the swap in
   * RMapBlendMode turns it into null -> null, so null maps to null in each map instead of
   * throwing.
   */
  val MapBlendMode: Map[javafx.scene.effect.BlendMode, DBlendMode] = {
    import BlendMode._;
    Map(
      (null, null),
      ADD -> DADD,
      BLUE -> DBLUE,
      COLOR_BURN -> DCOLOR_BURN,
      COLOR_DODGE -> DCOLOR_DODGE,
      DARKEN -> DDARKEN,
      DIFFERENCE -> DDIFFERENCE,
      EXCLUSION -> DEXCLUSION,
      GREEN -> DGREEN,
      HARD_LIGHT -> DHARD_LIGHT,
      LIGHTEN -> DLIGHTEN,
      MULTIPLY -> DMULTIPLY,
      OVERLAY -> DOVERLAY,
      RED -> DRED,
      SCREEN -> DSCREEN,
      SOFT_LIGHT -> DSOFT_LIGHT,
      SRC_ATOP -> DSRC_ATOP,
      SRC_OVER -> DSRC_OVER
    )
  }
  val RMapBlendMode: Map[DBlendMode, javafx.scene.effect.BlendMode] = MapBlendMode.map { case (x, y) ⇒ y -> x }

  val MapBlurType: Map[javafx.scene.effect.BlurType, DBlurType] = Map(
    BlurType.GAUSSIAN -> DGAUSSIAN,
    BlurType.ONE_PASS_BOX -> DONE_PASS_BOX,
    BlurType.TWO_PASS_BOX -> DTWO_PASS_BOX,
    BlurType.THREE_PASS_BOX -> DTHREE_PASS_BOX,
    (null, DTHREE_PASS_BOX) // null is treated as three pass box; it is left out of the reverse map
  )
  /**
   * The filter is needed because two pairs share DTHREE_PASS_BOX as their value. Without it, the
   * swap would produce that key twice, and whichever pair came later in the map's iteration would
   * win, so the reverse lookup could return null instead of BlurType.THREE_PASS_BOX.
   */
  val RMapBlurType: Map[DBlurType, javafx.scene.effect.BlurType] = MapBlurType.filter(_._1 != null).map { case (x, y) ⇒ y -> x }

  val MapCycleMethod: Map[javafx.scene.paint.CycleMethod, DCycleMethod] = Map(
    CycleMethod.NO_CYCLE -> DCycle_NO_CYCLE,
    CycleMethod.REFLECT -> DCycle_REFLECT,
    CycleMethod.REPEAT -> DCycle_REPEAT
  )
  val RMapCycleMethod: Map[DCycleMethod, javafx.scene.paint.CycleMethod] = MapCycleMethod.map { case (x, y) ⇒ y -> x }

  val MapSide: Map[javafx.geometry.Side, DSide] = Map(
    Side.BOTTOM -> DBottom,
    Side.LEFT -> DLeft,
    Side.RIGHT -> DRight,
    Side.TOP -> DTop
  )
  /**
   * Unlike the other reverse maps, RMapSide has no declared type; its type is inferred from the
   * swap as Map[DSide, javafx.geometry.Side].
   */
  val RMapSide = MapSide.map { case (x, y) ⇒ y -> x }

  val MapArcType: Map[ArcType, DArcType] = Map(
    ArcType.CHORD -> DARC_CHORD,
    ArcType.OPEN -> DARC_OPEN,
    ArcType.ROUND -> DARC_ROUND
  )
  /**
   * The type is inferred here as well: Map[DArcType, ArcType].
   */
  val RMapArcType = MapArcType.map { case (x, y) ⇒ y -> x }

  val MapBorderRepeat: Map[javafx.scene.layout.BorderRepeat, DBorderRepeat] = Map(
    BorderRepeat.REPEAT -> DBorder_Repeat,
    BorderRepeat.ROUND -> DBorder_Round,
    BorderRepeat.SPACE -> DBorder_Space,
    BorderRepeat.STRETCH -> DBorder_Stretch
  )
  val RMapBorderRepeat: Map[DBorderRepeat, javafx.scene.layout.BorderRepeat] = MapBorderRepeat.map { case (x, y) ⇒ y -> x }

  val MapStrokeType: Map[javafx.scene.shape.StrokeType, DStrokeType] = Map(
    StrokeType.CENTERED -> DCentered,
    StrokeType.INSIDE -> DInside,
    StrokeType.OUTSIDE -> DOutside
  )
  val RMapStrokeType: Map[DStrokeType, javafx.scene.shape.StrokeType] = MapStrokeType.map { case (x, y) ⇒ y -> x }

  val MapStrokeLineJoin: Map[javafx.scene.shape.StrokeLineJoin, DStrokeLineJoin] = Map(
    StrokeLineJoin.BEVEL -> DJoin_Bevel,
    StrokeLineJoin.MITER -> DJoin_Miter,
    StrokeLineJoin.ROUND -> DJoin_Round
  )
  val RMapStrokeLineJoin: Map[DStrokeLineJoin, javafx.scene.shape.StrokeLineJoin] = MapStrokeLineJoin.map { case (x, y) ⇒ y -> x }

  val MapStrokeLineCap: Map[javafx.scene.shape.StrokeLineCap, DStrokeLineCap] = Map(
    StrokeLineCap.BUTT -> DCap_Butt,
    StrokeLineCap.ROUND -> DCap_Round,
    StrokeLineCap.SQUARE -> DCap_Square
  )
  val RMapStrokeLineCap: Map[DStrokeLineCap, javafx.scene.shape.StrokeLineCap] = MapStrokeLineCap.map { case (x, y) ⇒ y -> x }

  val MapFillRule: Map[javafx.scene.shape.FillRule, DFillRule] = Map(
    FillRule.NON_ZERO -> DFillRule_NONZERO,
    FillRule.EVEN_ODD -> DFillRule_EVENODD
  )
  val RMapFillRule: Map[DFillRule, javafx.scene.shape.FillRule] = MapFillRule.map { case (x, y) ⇒ y -> x }

  /**
   * Five stage styles collapse onto two values: TRANSPARENT goes to Undecorated, while UNIFIED and
   * UTILITY go to Decorated. No reverse map is built here, and swapping the pairs would keep only
   * one style per value.
   */
  val MapStageStyle: Map[StageStyle, DStageStyle] = Map(
    StageStyle.DECORATED -> DStageStyle_Decorated,
    StageStyle.UNDECORATED -> DStageStyle_Undecorated,
    StageStyle.TRANSPARENT -> DStageStyle_Undecorated,
    StageStyle.UNIFIED -> DStageStyle_Decorated,
    StageStyle.UTILITY -> DStageStyle_Decorated
  )

}
