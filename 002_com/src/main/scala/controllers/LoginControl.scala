/*
 * Mixed into Play controllers to guard actions. Check applies HTTP Basic authentication against
 * the configured admin username and password. CheckAPIKey compares the apiKey query parameter with
 * the configured key. When nothing is configured, dev mode lets the result through and other modes
 * answer 403. Because result is by-name, the action is evaluated only when access is granted.
 */
package controllers

import com.dalnodor.internal.config.Config
import org.apache.commons.codec.binary.Base64
import play.api.mvc.{AnyContent, InjectedController, Request, Result}

trait LoginControl {
  self: InjectedController =>

  val username = Config.JPRO.adminUsername
  val password = Config.JPRO.adminPassword
  val apiKey = Config.JPRO.apiKey
  val realm = "JPRO-debug"

  /**
    * Checks the username and password for basic http authentication.
    */
  def check(result: => Result)(implicit request: Request[AnyContent]): Result = {
    if (username == "" && password == "") {
      if(Config.JPRO.mode=="dev") {
        result
      } else {
        Forbidden("Please set username and password in the jpro.conf to access this page in production!")
      }
    } else {
      request.headers.get("Authorization").flatMap { authorization =>
        // Drops the scheme word and takes the next space-separated token. A header with no second
        // token, or a wrong user or password, gets the 401 challenge.
        authorization.split(" ").drop(1).headOption.filter { encoded =>
          // Split at the first ':' only, so a password may contain ':'.
          new String(Base64.decodeBase64(encoded.getBytes)).split(":", 2).toList match {
            case u :: p :: Nil if u == username && password == p => true
            case _ => false
          }
        }.map(_ => result)
      }.getOrElse {
        Unauthorized.withHeaders("WWW-Authenticate" -> ("Basic realm=\"" + realm + "\""))
      }
    }
  }

  def checkAPIKey(result: => Result)(implicit request: Request[AnyContent]): Result = {
    if (apiKey == "") {
      if (Config.JPRO.mode == "dev") {
        result
      } else {
        Forbidden("No api-key is configured!")
      }
    } else {
      // If the parameter is repeated, only its first value is compared.
      val providedAPIKey = request.queryString.get("apiKey").flatMap(_.headOption)
      if(providedAPIKey.isEmpty) {
        Forbidden("Please provide an APIKey!")
      } else {
        if(providedAPIKey.getOrElse("") == apiKey) result else Forbidden("Your api-key was not correct.")
      }
    }
  }
}
