/*
 * Turns a requested application name plus query parameters into either the resolved
 * ApplicationDefinition or a ServerMessageExit to send back. Config resolves the name first. An
 * unresolved name, or an AppByID whose id is missing from ServerInfo's instance list and whose
 * second field is empty, gives the same "unknown-app" exit message.
 */
package com.dalnodor.internal.server

import com.dalnodor.internal.config.ApplicationStarter.{ApplicationDefinition, AppByID}
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.stats.ServerInfo
import org.slf4j.LoggerFactory
import p.Data
import simplefx.all._

object ServerHelper {
  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)
  def getResponse(appName: String, queries: Map[String, String]): Either[Data.ServerMessageExit, ApplicationDefinition] = {
    val appDefO = Config.resolveConfig.getAppDef(appName, queries)

    if (appDefO.isEmpty) {
      logger.warn(s"""The requested application "$appName" does not exist!""")
      // A leading "0!" is dropped only for the message text, so "0!shop" is reported as "App shop
      // does not exist!".
      val simpleAppName = if (appName.startsWith("0!")) appName.drop(2) else appName;
      // The exit carries the current time converted to a millisecond count, the message, the
      // "unknown-app" tag and the value 1.
      return Left(Data.ServerMessageExit((systemTime / millisecond).toLong, s"App $simpleAppName does not exist!", "unknown-app", 1))
    }
    lazy val appDef = appDefO.get

    appDef match {
      // Only reconnections by id are checked here; an id whose instance is gone is still accepted
      // when the second field is non-empty.
      case AppByID(id, or) if !doesInstanceExist(id) && or.isEmpty =>
        logger.warn(s"""Can't reconnect to instanceID "$id" because it does not exist!""")
        val simpleAppName = if (appName.startsWith("0!")) appName.drop(2) else appName;
        return Left(Data.ServerMessageExit((systemTime / millisecond).toLong, s"App $simpleAppName does not exist!", "unknown-app", 1))
      case _=>
    }
    return Right(appDef)

  }

  /**
   * Reads the current instance list on each call and matches instanceID exactly.
   */
  private def doesInstanceExist(x: String): Boolean = {
    !ServerInfo.readInstances().filter(_.instanceID == x).isEmpty
  }
}
