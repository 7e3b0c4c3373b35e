package com.dalnodor.webapi

import java.util.concurrent.CompletableFuture

/**
 * A JavaScript value in the client, named by the code that reads it. cleanupCode, if given, runs
 * in the client when the variable is collected; future completes when the value exists.
 */
class JSVariable(val webAPI: WebAPI, val name: String, val cleanupCode: String, val future: CompletableFuture[Void]) {
  def this(webAPI: WebAPI, name: String, cleanupCode: String) = this(webAPI, name, cleanupCode, CompletableFuture.completedFuture(null))
  def this(webAPI: WebAPI, name: String) = this(webAPI, name, null)

  if (cleanupCode != null) {
    val (api, code) = (webAPI, cleanupCode)
    one.jpro.jmemorybuddy.CleanupDetector.onCleanup(this, () => api.executeScript(code))
  }

  /** The same variable, read as a promise that the client resolves. */
  def toPromise: PromiseJSVariable = new PromiseJSVariable(webAPI, name, cleanupCode, future)

  override def toString: String = name
}

class PromiseJSVariable(webAPI: WebAPI, name: String, cleanupCode: String, future: CompletableFuture[Void])
  extends JSVariable(webAPI, name, cleanupCode, future)
