/*
 * Stand-in for the JavaFX hook that stock OpenJFX 21 lacks: Canvas' default canvas accessor,
 * which a replacement accessor can extend and call for Canvas' own peer handling. It takes over
 * the accessor that Canvas installed, so that CanvasHelper.setCanvasAccessor accepts the new one.
 */
package javafx.scene.canvas

import com.sun.javafx.geom.BaseBounds
import com.sun.javafx.geom.transform.BaseTransform
import com.sun.javafx.scene.canvas.CanvasHelper
import com.sun.javafx.scene.canvas.CanvasHelper.CanvasAccessor
import com.sun.javafx.sg.prism.NGNode
import javafx.scene.Node

class DefaultCanvasAccessor extends CanvasAccessor {
  private val canvasOwn: CanvasAccessor = {
    Class.forName(classOf[Canvas].getName, true, classOf[Canvas].getClassLoader)
    val field = classOf[CanvasHelper].getDeclaredField("canvasAccessor")
    field.setAccessible(true)
    val own = field.get(null).asInstanceOf[CanvasAccessor]
    field.set(null, null)
    own
  }
  def doCreatePeer(node: Node): NGNode = canvasOwn.doCreatePeer(node)
  def doUpdatePeer(node: Node): Unit = canvasOwn.doUpdatePeer(node)
  def doComputeGeomBounds(node: Node, bounds: BaseBounds, tx: BaseTransform): BaseBounds = canvasOwn.doComputeGeomBounds(node, bounds, tx)
  def doComputeContains(node: Node, localX: Double, localY: Double): Boolean = canvasOwn.doComputeContains(node, localX, localY)
}
