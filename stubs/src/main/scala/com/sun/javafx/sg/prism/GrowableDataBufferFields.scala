/*
 * Stand-in for the JavaFX hook that stock OpenJFX 21 lacks: access to GrowableDataBuffer's
 * package fields (the written values and objects and their write positions).
 */
package com.sun.javafx.sg.prism

object GrowableDataBufferFields {
  private def field[T](b: GrowableDataBuffer, name: String): T = {
    val f = classOf[GrowableDataBuffer].getDeclaredField(name)
    f.setAccessible(true)
    f.get(b).asInstanceOf[T]
  }
  implicit class Fields(private val b: GrowableDataBuffer) extends AnyVal {
    def vals: Array[Byte] = field(b, "vals")
    def writevalpos: Int = field[Integer](b, "writevalpos")
    def objs: Array[AnyRef] = field(b, "objs")
    def writeobjpos: Int = field[Integer](b, "writeobjpos")
  }
}
