package com.dalnodor.webapi.server

import java.util.function.{Function => JFunction}

/** An HTTP request the server hands to the applications' request handlers. */
case class Request(method: String, path: String, query: Map[String, Seq[String]], headers: Map[String, Seq[String]], body: Array[Byte])

/** The answer of a request handler; the empty response means "not mine". */
case class Response(status: Int, contentType: String, body: Array[Byte], headers: Map[String, String] = Map.empty) {
  def isEmpty: Boolean = this eq Response.emptyResponse
}

object Response {
  private val emptyResponse = Response(404, "text/plain", Array.emptyByteArray)
  def empty(): Response = emptyResponse
}

/** Lets applications answer HTTP requests the server doesn't serve itself. */
abstract class ServerAPI {
  def getJProVersion(): String
  def addRequestHandler(handler: JFunction[Request, Response]): Unit
  def removeRequestHandler(handler: JFunction[Request, Response]): Unit
}

object ServerAPI {
  @volatile private var api: ServerAPI = null
  def setServerAPI(x: ServerAPI): Unit = api = x
  def getServerAPI(): ServerAPI = {
    if (api == null) throw new IllegalStateException("The ServerAPI is only available when the application runs on the server.")
    api
  }
}
