/*
 * Declares three ways to evaluate client JavaScript: a direct result, a promise variable, or a
 * CompletableFuture.
 */
package com.dalnodor.webapi.js

import java.util.concurrent.CompletableFuture

import com.dalnodor.webapi.{JSVariable, PromiseJSVariable}

/** Evaluates JavaScript in the client. */
trait JS {
  def eval(code: String): JSVariable
  def evalAsync(code: String): PromiseJSVariable
  def evalFuture(code: String): CompletableFuture[JSVariable]
}
