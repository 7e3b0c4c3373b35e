/*
 * Holds the request handlers registered through ServerAPI and passes each request to them in turn.
 */
package com.dalnodor

import com.dalnodor.meta.stream.UtilResource
import com.dalnodor.webapi.server.{Request, Response, ServerAPI}

object ServerAPIImpl extends ServerAPI {
  override def getJProVersion(): String = UtilResource.jproVersion

  type Handler = java.util.function.Function[Request, Response]
  /**
   * Writers lock the object so concurrent changes are not lost, and the volatile field lets
   * handleRequest read the list without locking.
   */
  @volatile private var handlers: List[Handler] = Nil

  override def addRequestHandler(handler: Handler): Unit = synchronized {
    // Prepending means the handler added last is asked first.
    handlers ::= handler
  }
  override def removeRequestHandler(handler: Handler): Unit = synchronized {
    handlers = handlers.filter(_ != handler)
  }

  // The first handler that returns a non-empty response wins
  def handleRequest(x: Request): Response = {
    var response: Response = Response.empty()
    handlers.foreach { handler =>
      if (response.isEmpty) {
        response = handler.apply(x)
      }
    }
    response
  }
}
