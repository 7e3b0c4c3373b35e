/*
 * Small stateless helpers that format epoch-millisecond timestamps and read the Host and
 * User-Agent headers of a client's request.
 */
package com.dalnodor.internal.util

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import p.Data.Input.ClientInfo

object Utils {

  /**
   * Renders the millisecond timestamp in the given zone using the RFC 1123 layout used by HTTP
   * date headers.
   */
  def dateTimeFormatter(dateTime: Long, zoneId: ZoneId): String = {
    DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(dateTime).atZone(zoneId))
  }

  def getHostName(clientInfo : ClientInfo) : Option[String] = {
    // Takes the first Host value, so this is None when the header is absent or has no values.
    clientInfo.headers.get("Host").flatMap(_.headOption)
  }

  def getBrowser(clientInfo : ClientInfo): Option[String] = {
    // Order matters: Opera and Edge user agents also contain Chrome and Safari tokens, so the more
    // specific patterns must be tried first.
    val OperaPattern = ".*(Opera|OPR)/([\\d.]+).*".r
    val EdgePattern = ".*(Edg)/([\\d.]+).*".r
    val ChromePattern = ".*(Chrome)/([\\d.]+).*".r
    val SafariPattern = ".*(Safari)/([\\d.]+).*".r

    // A missing header becomes an empty string, which matches no pattern and so yields None.
    val userAgent = clientInfo.headers.get("User-Agent").mkString("")

    return userAgent match {
      case OperaPattern(_, version) => Some(s"Opera $version")
      case EdgePattern(_, version) => Some(s"Microsoft Edge $version")
      case ChromePattern(_, version) => Some(s"Google Chrome $version")
      case SafariPattern(_, version) => Some(s"Safari $version")
      case _ => None
    }
  }

}
