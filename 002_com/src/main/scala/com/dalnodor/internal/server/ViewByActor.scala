package com.dalnodor.internal.server

import akka.actor.{ActorRef, Status}
import boopickle.BufferPool
import com.dalnodor.internal.communicator.ViewImpl
import com.dalnodor.internal.config.ApplicationStarter.AppDef
import com.dalnodor.internal.config.Config
import p.Data.ServerMessage
import p.Data
import simplefx.core._

class ViewByActor(appDef: AppDef,
                  newInstanceID: Option[String],
                  clientInfo : Data.Input.ClientInfo,
                  self: ActorRef,
                  out: ActorRef) extends ViewImpl(appDef, clientInfo, newInstanceID) {
  override def closeConnection(reason: String, code: Int): Unit = {
    // "close-afk" is the only reason that tells the client not to reconnect; every other reason
    // allows reconnecting.
    val (reconnect, message) = if (reason == "close-afk")
      (false, "You were disconnected because you were afk for too long. Click anywhere to reconnect.")
    else
      (true, s"You were disconnected because of reason: $reason")
    send(Data.ServerMessageExit(time = (systemTime / millisecond).toLong,
      message = message, reason = "unknown-reason-" + reason, code = code, reconnect = reconnect))
    // Completing out drains the exit message before the socket closes; the close stops the actor.
    out ! Status.Success(())
  }

  override def send(output : ServerMessage) {
    import boopickle.Default._
    // brings the wtoken and LoadNode picklers used by the derived ServerMessage pickler
    import p.Dataimports._
    try {
      val state = pickleState
      val data = Pickle.intoBytes(output)(state, implicitly[boopickle.Pickler[ServerMessage]])
      val zippedData : Array[Byte] = GZip.zip(data.array())
      if (Config.JPRO.logSentPackageInfo) {
        logger.info(s"unzipped bytes: ${data.array().length}")
        logger.info(s"bytes: ${zippedData.length}")
      }
      // The buffer goes back to the pool only after its bytes were zipped and logged; data must
      // not be read after this.
      BufferPool.release(data)
      // send runs on a pool thread; the statistics change on the JavaFX thread
      runLater(dataSent += zippedData.length)
      out ! zippedData
    } catch {
      // Any pickling or zipping failure drops this message, and the caller is never told.
      case e : Throwable =>
        e.printStackTrace();
    }
  }

}
