package com.dalnodor.meta.stream

import java.io.File
import java.nio.charset.StandardCharsets
import javafx.scene.Node
import org.apache.commons.io.IOUtils

object UtilResource {
  val jproVersion: String = readResourceContent("/jpro/info/jpro.version")
  val gitCommit: String = readResourceContent("/jpro/info/latestGitCommit")
  /**
   * Parsed during object initialization, so a non-numeric buildTime resource makes that
   * initialization throw.
   */
  val buildTime: Long = java.lang.Long.parseLong(readResourceContent("/jpro/info/buildTime"))

  private val cpTriggers = List("jar!", "classes", "main")
  private val local = new File("").getAbsoluteFile.toURI.toURL.toString
  private val home = new File(System.getProperty("user.home")).getAbsoluteFile.toURI.toURL.toString
  def fixFile(x: String) = "file://" + x.drop("file:".length)
  private val shortcuts = List(
    local -> "local://",
    "jar:" + fixFile(local)-> "jar:local://",
    home -> "home://",
    "jar:" + fixFile(home)-> "jar:home://",
  )
  final implicit class ExtStr(val x: String) extends AnyVal {
    /**
     * Repeats until the string stops changing, because one pass misses overlaps: "///" becomes
     * "/1//" and then "/1/1/".
     */
    def replaceRepeatedly(oldString: String, newString: String): String = {
      var current = x
      var r = current.replaceAllLiterally(oldString, newString)
      while (r != current) {
        current = r
        r = current.replaceAllLiterally(oldString, newString)
      }
      r
    }
  }
  def simplifyAndEncode(x: String): String = {
    if (x.startsWith("data:")) {
      x // data URIs are passed through unchanged
    } else encodeSlashes(simplifyURL(x))
  }
  def expandAndDecode(x: String): String = expandURL(decodeSlashes(x))
  /**
   * "a/1//b" encodes to "a/11/1/b" and decodes back, because decodeSlashes restores "//" before
   * unescaping "/11".
   */
  def encodeSlashes(x: String): String = {
    x.replaceAllLiterally("/1", "/11").replaceRepeatedly("//", "/1/") // "/1" is escaped as "/11", so "//" can become "/1/"
  }
  def decodeSlashes(x: String): String = {
    x.replaceRepeatedly("/1/", "//").replaceAllLiterally("/11", "/1")
  }
  def simplifyURL(x: String): String = {
    cpTriggers.collectFirst(Function.unlift(cpTrigger => {
      val split = x.split(cpTrigger)
      if (split.length > 1) {
        val cp = split.last
        val url = classOf[Node].getResource(cp)
        if (url ne null) {
          if (x == url.toString) {
            Some("cp://" + cp)
          } else None
        } else None
      } else None
    })).getOrElse {
      shortcuts.collectFirst(Function.unlift({
        case (long, short) =>
          if (x.startsWith(long)) {
            Some(short + x.drop(long.length))
          } else None
      })).getOrElse(x)
    }
  }
  def expandURL(x: String): String = {
    if (x.startsWith("cp://")) {
      classOf[javafx.scene.Node].getResource(x.drop("cp://".length)).toString
    } else {
      shortcuts.collectFirst(Function.unlift({
        case (long, short) if x.startsWith(short) =>
          Some(long + x.drop(short.length))
        case _ =>
          None
      })).getOrElse(x)
    }
  }
  def encodeURL(x: String): String = {
    // "*" is escaped first so that existing stars cannot be mistaken for codes, and decodeURL
    // undoes "*1" last; e.g. "a b?" becomes "a*4b*5".
    x.replace("*", "*1").replace("%", "*2").replace("+", "*3").replace(" ", "*4").replace("?", "*5")
  }
  def decodeURL(x: String): String = {
    x.replace("*5", "?").replace("*4", " ").replace("*3", "+").replace("*2", "%").replace("*1", "*")
  }

  private def readResourceContent(name: String): String = {
    IOUtils.toString(getClass.getResource(name), StandardCharsets.UTF_8).trim()
  }
}
