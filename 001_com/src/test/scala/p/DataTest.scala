/*
 * Checks that protocol messages come back equal after boopickle pickling followed by gzip, that
 * unpickling a client message refuses a class outside the protocol, and that each conversion map
 * agrees with its reverse map. Every round-trip test builds a message, sends it through roundTrip
 * and compares the result field by field with the original.
 */
package p

import com.dalnodor.meta.util.GZip
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import p.Data._
import p.Data.Input._

class DataTest {
  /**
   * Pickles into a ByteBuffer and copies its remaining bytes into an array, because GZip zips and
   * unzips arrays. The unzipped bytes are wrapped again for Unpickle, so the test covers the whole
   * pickle, zip, unzip and unpickle path.
   */
  private def roundTrip[A](x: A)(implicit pickler: boopickle.Pickler[A]): A = {
    val bb = boopickle.Default.Pickle.intoBytes(x)
    val bytes = new Array[Byte](bb.remaining()); bb.get(bytes)
    boopickle.Default.Unpickle[A].fromBytes(java.nio.ByteBuffer.wrap(GZip.unzip(GZip.zip(bytes))))
  }

  @Test def serverMessagesSurvivePickleAndGzip(): Unit = {
    import Dataimports._
    // The IDs are arbitrary and may repeat, since only equality after the round trip matters.
    val node = NodePart(OwnExtension(ID(1), ID(2), ID(3), ID(4), ID(4), ID(4), ID(4), None, ID(4), ID(5)),
      ID(6), ID(7), ID(4), ID(5), ID(6), ID(8), ID(6), ID(4), ID(8), ID(9), ID(10), ID(4), ID(11), ID(12), ID(13), ID(14))
    val adds: Array[Token] = Array(
      WindowPart(ID(20), ID(6), ID(6), ID(21), ID(4), ID(1), ID(1), DStageStyle_Decorated, ID(22), ID(4), 7),
      ScenePart(ID(6), ID(23), ID(21), ID(4), ID(4), ID(10), ID(24), ID(10), ID(25)),
      RegionPart(ParentPart(node, ID(26)), ID(7), ID(4), ID(4), ID(27), ID(28), ID(6)),
      TextPart(ShapePart(node, ID(21), ID(21), ID(5), ID(29), ID(5), ID(30)), ID(1), ID(31), ID(6), ID(32), ID(21), ID(33), ID(5), ID(4), ID(4), ID(4)),
      DString("Copy"), RGBA(0, 0.5, 1, 1), DList(List(ID(3), ID(4))), DCanvasFrame(Array[Byte](70, 1), Array(DString("x"), null)))
    val message: ServerMessage = ServerMessageData(1L, 2, List(ServerInformations("7", true), LoadNode(ID(3))), Set(4), 5, adds,
      Map(6 -> D2(1, 2)), Some(Result("u", 0)))
    // Case-class equality compares arrays by reference. So adds is nulled on both copies before
    // the whole message is compared, and its contents are checked on their own below.
    val back = roundTrip(message).asInstanceOf[ServerMessageData]
    val orig = message.asInstanceOf[ServerMessageData]
    assertEquals(orig.copy(adds = null), back.copy(adds = null))
    // All tokens but the last compare by value through toList. The last is a DCanvasFrame, which
    // itself holds two arrays, including a null element.
    assertEquals(orig.adds.init.toList, back.adds.init.toList)
    val (f1, f2) = (orig.adds.last.asInstanceOf[DCanvasFrame], back.adds.last.asInstanceOf[DCanvasFrame])
    assertArrayEquals(f1.bytes, f2.bytes)
    assertEquals(f1.objects.toList, f2.objects.toList)
  }

  @Test def clientMessagesSurvivePickle(): Unit = {
    import Dataimports._
    val message: ClientMessage = ClientMessageInput(List(ClientInfo(browserWidth = 640, headers = Map("Host" -> List("h"))),
      MouseEventToken(MousePressed, 1, 2, MouseButtonPrimary, false, false, true, false, false, true, false, false)), Map("averageJitter" -> 3.0))
    assertEquals(message, roundTrip(message))
  }

  /** Only protocol classes are built from what a client sends. */
  @Test def refusesOtherClasses(): Unit = {
    import Dataimports._
    // Writes a pickle by hand that names java.io.File with a path, as a client could send it.
    // Unpickling it as a ClientMessage must throw before any such object is built.
    implicit val state: boopickle.PickleState = boopickle.PickleState.pickleStateSpeed
    state.enc.writeInt(14).writeString("java.io.File").writeInt(1).writeInt(5).writeString("/tmp")
    val bytes = state.toByteBuffer
    val e = assertThrows(classOf[IllegalArgumentException], () => boopickle.Default.Unpickle[ClientMessage].fromBytes(bytes))
    assertEquals("Not a protocol class: java.io.File", e.getMessage)
  }

  @Test def reverseMapsAgreeWithTheirMaps(): Unit = {
    import ConversionMaps._
    // The maps have different key and value types, so each reverse map is cast to Map[Any, Any].
    // For every key k with value v, the reverse map must give k back for v.
    for ((forward, reverse) <- List(MapBackgroundRepeat -> RMapBackgroundRepeat, MapBlendMode -> RMapBlendMode, MapCycleMethod -> RMapCycleMethod,
      MapSide -> RMapSide, MapArcType -> RMapArcType, MapBorderRepeat -> RMapBorderRepeat, MapStrokeType -> RMapStrokeType,
      MapStrokeLineJoin -> RMapStrokeLineJoin, MapStrokeLineCap -> RMapStrokeLineCap, MapFillRule -> RMapFillRule);
         (k, v) <- forward) assertEquals(k, reverse.asInstanceOf[Map[Any, Any]](v))
    // Checked apart from the loop: looking up null in MapBlurType and mapping the result back must
    // yield THREE_PASS_BOX.
    assertEquals(javafx.scene.effect.BlurType.THREE_PASS_BOX, RMapBlurType(MapBlurType(null)))
  }
}
