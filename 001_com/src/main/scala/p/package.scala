/** What the serializer streams: every Data.Token is a delta of the client's scene. */
package object p {
  trait Delta

  object Core {
    type IEventStream[+T] = simplefx.EventLike[T]
  }

  /** The command bytes of canvas frames, as OpenJFX writes them. */
  object CanvasConstants {
    final val RESET: Byte = com.sun.javafx.sg.prism.NGCanvas.RESET
    final val SET_DIMS: Byte = com.sun.javafx.sg.prism.NGCanvas.SET_DIMS
  }
}
