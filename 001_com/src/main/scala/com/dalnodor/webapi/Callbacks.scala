package com.dalnodor.webapi

/** Called with what a registered Java function receives from JavaScript. */
trait WebCallback {
  def callback(s: String): Unit
}

/** Called with the result of a script. */
trait ScriptResultListener {
  def handle(result: String): Unit
}

/** Called when the application's instance closes. */
trait InstanceCloseListener {
  def handle(): Unit
}

/** Receives a WebAPI once it is available. */
trait WebAPIConsumer {
  def consume(webAPI: WebAPI): Unit
}
