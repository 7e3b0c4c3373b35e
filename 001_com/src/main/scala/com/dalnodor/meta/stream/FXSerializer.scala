package com.dalnodor.meta.stream

import com.dalnodor.meta.gc.CleanupDetector
import javafx.stage.Window
import p.Data.{ID, NodeToken}
import simplefx.all._

object FXSerializer {
  /**
   * The anonymous subclass fixes `pixelRatio` to the argument, which defaults to 1.
   */
  @inline final def apply(_pixelRatio: Double = 1d): FXSerializer = new FXSerializerImpl {
    override final def pixelRatio = _pixelRatio
  }
}

trait FXSerializer {

  /**
   * Each property comes as a bindable plus a getter/setter pair over it.
   */
  val activeBindable : IBindable[Boolean]
  def active : Boolean
  def active_= (value : Boolean)

  val nodesCreatedBindable: IBindable[Int]
  def nodesCreated: Int
  def nodesCreated_=(value: Int)

  val nodesCollectedBindable: IBindable[Int]
  def nodesCollected: Int
  def nodesCollected_=(value: Int)

  /**
   * `protected[dalnodor]` limits access to code inside the `com.dalnodor` package.
   */
  protected[dalnodor] def pixelRatio: Double

  /**
    * The output delta stream.
    */
  def deltaStream: p.Core.IEventStream[p.Delta]

  /**
    * Transfers a window to be managed by this FXSerializer.
    */
  def transferWindow(userid: String, window: Window): Unit

  /**
    * Sandbox a node already added to the scenegraph, so that it becomes a root node.
    * @param node The node to be pseudo rooted
    */
  protected[dalnodor] def loadNode(node: Node): ID[NodeToken]

  /**
    * Get access to the cleanupDetector.
    */
  def detector : CleanupDetector.SimplePhantomBasedCleanupDetector[Any]

}
