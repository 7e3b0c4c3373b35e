package com.dalnodor.internal.server

import akka.actor.{Actor, ActorRef, Status}
import p.Data.ServerMessageExit

class ViewSerializerError(out:ActorRef, error:ServerMessageExit) extends Actor {

  def receive: Receive = {
    // Replies with the error data, then completes the output: it drains, the socket closes, and
    // that stops this actor.
    case msg: Array[Byte] ⇒
      out ! ViewSerializerActor.createErrorData(error)
      out ! Status.Success(())
  }
}
