package com.dalnodor.internal.communicator

import com.dalnodor.internal.config.ApplicationStarter
import p.Data.Input.{ClientInfo, ClientMessageInput}
import p.Data.ServerMessage
import simplefx.all._

import scala.concurrent.{Future, Promise}
import scala.util.Try

/**
  * Renders a view of an application instance for the given client message
  * and returns the resulting server message once the view is finished.
  */
object ViewSnapshot {

  /**
   * Throws NoSuchElementException when the message input holds no ClientInfo.
   */
  def getInfo(message: ClientMessageInput): ClientInfo =
    message.input.collect {
      case info: ClientInfo => info
    }.head

  def getSnapshot(appDef: ApplicationStarter.ApplicationDefinition, message: ClientMessageInput): Future[ServerMessage] =
    getSnapshot(ApplicationStarter.getApplication(appDef), message)

  def getSnapshot(instance: InstanceImpl, clientMessage: ClientMessageInput): Future[ServerMessage] =
    inFX {
      val promise = Promise[ServerMessage]
      new ViewImpl(instance, getInfo(clientMessage)) {

        receiveInput(clientMessage)

        override def sendWhenFinished() = true

        override def send(output: ServerMessage): Unit = {
          // The first output completes the future, then the instance is disposed in a later FX
          // step; a later output, or one after the timeout, leaves the future as it is.
          promise.tryComplete(Try(output))
          inFX {
            instance.dispose("snapshot-finished")
          }
        }

      }

      inFX {
        // If no output arrives within 10 seconds, the future fails and the instance is disposed;
        // the completion check stops the timeout from overwriting a result already delivered.
        10.s --> {
          if (!promise.isCompleted) {
            promise.failure(new Exception("getSnapshot timed out after 10 seconds."))
            instance.dispose("snapshot-timed-out")
          }
        }
      }

      promise.future
    }
}
