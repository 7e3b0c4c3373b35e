package com.dalnodor.internal.server

import akka.actor.{Actor, ActorRef, PoisonPill}
import com.dalnodor.meta.util.GZip
import p.Data.ServerMessageExit

class ViewSerializerError(out:ActorRef, error:ServerMessageExit) extends Actor {

  object GZip extends GZip

  def receive: Receive = {
    // Replies with the error data, then queues its own stop.
    case msg: Array[Byte] ⇒
      out ! ViewSerializerActor.createErrorData(error)
      self ! PoisonPill;
  }
}
