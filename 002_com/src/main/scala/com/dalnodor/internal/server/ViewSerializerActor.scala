package com.dalnodor.internal.server

import akka.actor._
import boopickle.{BufferPool, Default}
import com.dalnodor.internal.communicator.ViewImpl
import com.dalnodor.internal.config.ApplicationStarter
import com.dalnodor.internal.config.ApplicationStarter.AppDef
import com.dalnodor.meta.util.GZip
import controllers.jpro
import org.slf4j.{Logger, LoggerFactory}
import p.Data._
import p.Data.Input._
import p.Dataimports._
import p._
import play.api.mvc.RequestHeader

import simplefx.all._

object ViewSerializerActor {
  def props(out: ActorRef, appDef: AppDef, newInstanceID: Option[String], header: RequestHeader): Props =
    Props(new ViewSerializerActor(out, appDef, newInstanceID, header))

  def error(out: ActorRef, error: Data.ServerMessageExit): Props =
    Props(new ViewSerializerError(out, error))

  def createErrorData(error: ServerMessageExit): Array[Byte] = {
    val data = Default.Pickle.intoBytes[ServerMessage](error)
    val zippedData = GZip.zip(data.array())
    // Released only after zipping, because data.array() reads the pooled buffer.
    BufferPool.release(data)
    zippedData
  }
}

class ViewSerializerActor(out: ActorRef, appDef: AppDef, newInstanceID: Option[String], header: RequestHeader) extends Actor {
  lazy val logger : Logger = LoggerFactory.getLogger(this.getClass.getName)

  var stopReason : Option[String] =  None
  var communicator: ViewImpl = null
  // Set on the actor's thread once a ClientInfo arrived; the view itself is created later on the
  // JavaFX thread.
  var viewRequested = false
  var isFirst = true
  var isPoisoned = false

  /**
   * Disposal runs through runLater, so it reads stopReason after the actor has stopped. Without a
   * recorded reason the session is disposed as "websocket-stop".
   */
  def dispose(): Unit = runLater {
    if (communicator != null && communicator.active) {
      communicator.dispose(stopReason.getOrElse("websocket-stop"))
    }
  }

  // The first websocket message carries the hash of the client's JS code
  def handleHashCheck(msg: Array[Byte]): Unit = {
    val initStr = new String(msg, "UTF-8")
    if (initStr != jpro.jprojshash) {
      // Desktop clients send this marker instead of a hash and are let through.
      if (initStr != "DESKTOP_CLIENT") {
        logger.warn(s"Wrong JS hash: ${initStr} expected: ${jpro.jprojshash}")
        poison("wrong-js-hash")
      }
    }
  }

  def handleFirstClientMessage(message: ClientMessage, size: Int): Unit = {
    val inputMessage = message.asInstanceOf[Data.Input.ClientMessageInput]
    inputMessage.input.collect {
      case receivedClientInfo: Data.Input.ClientInfo =>
        viewRequested = true
        runLater {
          try {
            val headers = header.headers.toMap
            val theWebsocketCookies = header.cookies.map(c => c.name -> c.value).toMap
            val remoteAddr = header.remoteAddress
            val clientInfo = receivedClientInfo.copy(websocketCookies = theWebsocketCookies, headers = headers, remoteAddr = remoteAddr)
            // A zero width or height is thrown here and lands in the generic case below, closing
            // the session as "internal-exception".
            if (clientInfo.browserWidth == 0.0)
              throw new Exception(s"Requested Snapshot with the width 0.0 agent: ${header.headers.get("User-Agent")}")
            if (clientInfo.browserHeight == 0.0)
              throw new Exception(s"Requested Snapshot with the height 0.0 agent: ${header.headers.get("User-Agent")}")
            communicator = new ViewByActor(appDef, newInstanceID, clientInfo, self, out)
            logger.debug(s"appdef: $appDef clientinfo: ${clientInfo.copy(websocketCookies = Map.empty, headers = Map.empty)} self: $self out: $out")
            communicator.receiveInput(inputMessage, size)
          } catch {
            case e: ApplicationStarter.ErrorInitializeApplicationException =>
              logger.warn(s"Creating new session was denied: ${e.getMessage}")
              // The exit message is sent before poisoning, so the client learns why it was
              // refused.
              out ! ViewSerializerActor.createErrorData(ServerMessageExit(
                (systemTime / millisecond).toLong, e.usermsg, "error-initialization", 1))
              poison("error-initialize-application")
            case e: Throwable =>
              logger.error(s"JavaFXStreamer - got Exception: ", e)
              poison("internal-exception")
          }
        }
    }
  }

  def poison(stopReason: String): Unit = {
    // Set first so frames that arrive before the socket closes are ignored.
    isPoisoned = true
    this.stopReason = Some(stopReason)
    // Completing out drains what was sent before the socket closes; the close stops this actor.
    out ! Status.Success(())
  }

  def handleClientMessage(message: ClientMessage, size: Int): Unit = runLater {
    // Runs after the view's creation, which was queued first; null only where creation failed.
    if (communicator != null)
      communicator.receiveInput(message.asInstanceOf[ClientMessageInput], size)
  }

  def receive: PartialFunction[Any, Unit] = {
    case bs: Array[Byte] =>
      try {
        if (isPoisoned) {
          // if we are poisoned, we don't process any other messages and just wait here in killing mood!
          logger.info("Got websocket message after closing, ignoring it.")
        } else {
          if (isFirst) {
            handleHashCheck(bs)
          } else {
            val message = Default.Unpickle[ClientMessage].fromBytes(
              java.nio.ByteBuffer.wrap(bs)
            )

            message match {
              case cmsg: Data.Input.ClientMessageClose =>
                stopReason = Some(cmsg.reason)
                self ! PoisonPill
              case _ =>
                // No view requested yet means this is the first pickled message. If it carries no
                // ClientInfo input, nothing is created and the next message is treated as first
                // again.
                if (!viewRequested)
                  handleFirstClientMessage(message,bs.length)
                else message match {
                  case input: ClientMessageInput =>
                    handleClientMessage(message,bs.length)
                  case _ =>
                    logger.warn(s"Unexpected message form client, closing session. type: ${message.getClass.getName}")
                    isPoisoned = true
                    stopReason = Some("unexpected-message")
                    self ! PoisonPill
                }
            }

          }
          // Cleared after any first frame, even one that failed the hash check. From then on every
          // frame is unpickled as a ClientMessage.
          isFirst = false
        }
      } catch {
        // Exceptions are logged and swallowed rather than rethrown, so Akka's default supervision
        // does not restart the actor and reset its state.
        case e: Throwable =>
            logger.error(s"JavaFXStreamer - got exception: ", e)
      }
    case other =>
      logger.warn(s"JavaFXStreamer got unexptected message: $other")
  }

  override def postStop() = {
    dispose()
  }

}
