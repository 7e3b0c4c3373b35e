/*
 * Loads the "jpro" settings by layering three Typesafe Config loads and exposes them as typed
 * values under JPRO, along with the JavaFX runtime version and Monocle platform flags. It also
 * turns the "jpro.applications" section, or a parsed string of the same shape, into a map keyed by
 * lowercased app name. configFromMap wraps such a map in a Config whose getAppDef resolves a
 * request in three steps: the map entry first, then an ./apps/<name> directory, then an AppByID
 * wrapper when the query carries a numeric instanceID. Reading Config.JPRO first initialises the
 * enclosing object, so jpro_conf is set before any JPRO value reads it.
 */
package com.dalnodor.internal.config
import com.dalnodor.internal.config.ApplicationStarter.{ApplicationDefinition, AppByMain}
import com.typesafe.config.{ConfigFactory, ConfigObject, ConfigValue, ConfigValueType}
import simplefx.core._

import java.io.File
import scala.collection.JavaConverters._

abstract class Config {
  /**
   * Turns an app name plus request query parameters into a definition, or None when nothing
   * matches; queries defaults to empty, so no singleton flag and no instance ids.
   */
  def getAppDef(x: String, queries: Map[String, String] = Map()): Option[ApplicationDefinition]
}

object Config {
  def AFK_TIME = 60.s

  object JavaFXVersion {
    // Populates the javafx.runtime.version property read next; without this call getProperty could
    // return null and the startsWith checks below would throw.
    com.sun.javafx.runtime.VersionInfo.setupSystemProperties()

    val JavaFXVersion = System.getProperty("javafx.runtime.version")
    /**
     * Prefix checks on the version string, so a runtime reporting "17.0.2" sets only is17.
     */
    val is11          = JavaFXVersion.startsWith("11")
    val is17          = JavaFXVersion.startsWith("17")
    val is18          = JavaFXVersion.startsWith("18")
    val is19          = JavaFXVersion.startsWith("19")
    val is20          = JavaFXVersion.startsWith("20")
    val is21          = JavaFXVersion.startsWith("21")
    val is22          = JavaFXVersion.startsWith("22")
    val is23          = JavaFXVersion.startsWith("23")
  }

  object JavaFX {
    /**
     * Any non-empty platform name counts; an unset property falls back to "", so the result is
     * false. isHeadless below instead requires exactly "Headless".
     */
    val monocleEnabled = System.getProperty("monocle.platform", "").toLowerCase != ""
  }

  object JPRO {
    /**
     * Each value is read once, on first access to JPRO; the plain getters throw when a path is
     * absent, so every key here must exist in at least one layer of jpro_conf.
     */
    val mode = jpro_conf.getString("jpro.mode")

    def getOptionBoolean(x: String): Option[Boolean] =
      // hasPath is also false for a value set to null, so an explicit null yields None rather than
      // reaching getBoolean.
      if (!jpro_conf.hasPath(x)) None
      else Some(jpro_conf.getBoolean(x))

    def getOptionInt(str: String): Option[Int] =
      if (!jpro_conf.hasPath(str)) None
      else Some(jpro_conf.getInt(str))

    val sbtdevelopment      = jpro_conf.getBoolean("jpro.sbtdevelopment")
    val force_shutdown      = jpro_conf.getBoolean("jpro.forceShutdown")
    val restart             = jpro_conf.getBoolean("jpro.restart")
    val detectFreezeAfter   = jpro_conf.getInt("jpro.detectFreezeAfter")
    val freezeCommand       = jpro_conf.getString("jpro.freezeCommand")
    val forceGCEvery        = jpro_conf.getInt("jpro.forceGCEvery")
    val logConsole          = jpro_conf.getBoolean("jpro.logConsole")
    val internalLogJUL      = jpro_conf.getBoolean("jpro.internal.logJUL")
    val logToJUL            = jpro_conf.getBoolean("jpro.logToJUL")
    val logToJsonFormat     = jpro_conf.getBoolean("jpro.logToJsonFormat")
    val isUnitTest          = jpro_conf.getBoolean("jpro.isUnitTest")
    val logMemUsageAfter    = jpro_conf.getInt("jpro.logMemUsageAfter")
    val logAllMemUsage      = jpro_conf.getBoolean("jpro.logAllMemUsage")
    val logSentData         = jpro_conf.getBoolean("jpro.logSentData")
    val logSentPackageInfo  = jpro_conf.getBoolean("jpro.logSentPackageInfo")
    val preventSystemExit   = jpro_conf.getBoolean("jpro.preventSystemExit")
    val showPopups          = jpro_conf.getBoolean("jpro.showPopups")
    val gcWorkaroundStageFullscreen = jpro_conf.getBoolean("jpro.gcWorkaroundStageFullscreen")
    val monocleFrameBufferWorkaround =
      jpro_conf.getBoolean("jpro.monocleFrameBufferWorkaround")
    val reduceInputKeyBindings = jpro_conf.getBoolean("jpro.reduceInputKeyBindings")
    val adminUsername          = jpro_conf.getString("jpro.adminUsername")
    val adminPassword          =
      jpro_conf.getString("jpro.adminPassword")
    val apiKey              = jpro_conf.getString("jpro.apiKey")
    val maxSessions         = jpro_conf.getInt("jpro.maxSessions")
    val minimumMemoryLeftInPercentage =
      jpro_conf.getDouble("jpro.minimumMemoryLeftInPercentage")
    val realMain                  = jpro_conf.getString("jpro.realMain")
    val workaroundWindowPosition  = jpro_conf.getBoolean("jpro.workaroundWindowPosition")
    val skipLayoutBoundsForGroup  = jpro_conf.getBoolean("jpro.skipLayoutBoundsForGroup")
    val logCloseInstanceStrategy  = jpro_conf.getBoolean("jpro.logCloseInstanceStrategy")
    val logResourceAccess         = jpro_conf.getBoolean("jpro.logResourceAccess")
    val logUserInputEvents        = jpro_conf.getBoolean("jpro.logUserInputEvents")
    val optimizeUserInput         = jpro_conf.getBoolean("jpro.optimizeUserInput")
    val disableJProPopupAutoFix   = jpro_conf.getBoolean("jpro.disableJProPopupAutoFix")
    val autoFixAllPopups          = jpro_conf.getBoolean("jpro.autoFixAllPopups")
    val autoFixStages             = jpro_conf.getBoolean("jpro.autoFixStages")
    val workaroundPeerClearDirtyChildren =
      jpro_conf.getBoolean("jpro.workaroundPeerClearDirtyChildren")
    val deployment              = jpro_conf.getString("jpro.deployment")
    val imageWorkaroundFiletype = jpro_conf.getString("jpro.imageWorkaroundFiletype")
    val imageWorkaroundLosslessUntilPixels =
      jpro_conf.getInt("jpro.imageWorkaroundLosslessUntilPixels")
    val loggerResource = jpro_conf.getString("jpro.logger.resource")
    val loggerFile     = jpro_conf.getString("jpro.logger.file")
    val loggerUrl      = jpro_conf.getString("jpro.logger.url")
    object license {
      /**
       * Keys are read relative to jpro.license; this nested object initialises separately, so a
       * missing section fails only when license is first used.
       */
      val config         = jpro_conf.getConfig("jpro.license")
      val username       = config.getString("username")
      val password       = config.getString("password")
      val licensenumber  = config.getString("licensenumber")
    }
    /**
     * Kept as an Option so an absent key stays distinguishable from an explicit true or false.
     */
    val canvasRenderOnServer = getOptionBoolean("jpro.canvasRenderOnServer")
    val canvasLogDetails     = jpro_conf.getBoolean("jpro.canvasLogDetails")
    val deleteBufferOfImage  = jpro_conf.getBoolean("jpro.deleteBufferOfImage")
    val useHighResImages     = jpro_conf.getBoolean("jpro.useHighResImages")
    val trackStatistics      = jpro_conf.getBoolean("jpro.trackStatistics")
    val setFocusFrequently   = jpro_conf.getBoolean("jpro.setFocusFrequently")
    val addInstanceID        = jpro_conf.getBoolean("jpro.addInstanceID")
    val onJVMStartup: String =
      // getIsNull throws when the path is missing entirely, so these hook keys must be present,
      // possibly as null; callers receive a plain null rather than an Option and must check for
      // it.
      if (jpro_conf.getIsNull("jpro.onJVMStartup")) null
      else jpro_conf.getString("jpro.onJVMStartup")
    val onJVMShutdown =
      if (jpro_conf.getIsNull("jpro.onJVMShutdown")) null
      else jpro_conf.getString("jpro.onJVMShutdown")
    val onFXStartup =
      if (jpro_conf.getIsNull("jpro.onFXStartup")) null
      else jpro_conf.getString("jpro.onFXStartup")
    val statusUpdateTime                = jpro_conf.getDouble("jpro.statusUpdateTime")
    val checkOSEncoding                 = jpro_conf.getBoolean("jpro.checkOSEncoding")
    val linkUnownedWindowsToFirstInstance =
      jpro_conf.getBoolean("jpro.linkUnownedWindowsToFirstInstance")
    val websocketMaxMessageSize   = jpro_conf.getInt("jpro.websocketMaxMessageSize")
    val websocketMailboxBufferSize = jpro_conf.getInt("jpro.websocketMailboxBufferSize")
    /**
     * None when jpro.parent.pid is absent or null, otherwise the configured integer.
     */
    val parentPID                 = getOptionInt("jpro.parent.pid")
  }

  /**
   * getProperty returns null when unset, and comparing null with == gives false instead of
   * throwing.
   */
  val isHeadless  = System.getProperty("monocle.platform") == "Headless"
  /**
   * withFallback gives priority to the receiver. A key in the "jpro" resource seen by the system
   * class loader wins over the "jpro" resource from the default loader, and that wins over
   * "jpro.default". For example, maxSessions set in the first layer hides the value in
   * jpro.default.
   */
  val jpro_conf = com.typesafe.config.ConfigFactory
    .load(ClassLoader.getSystemClassLoader, "jpro")
    .withFallback(com.typesafe.config.ConfigFactory.load("jpro"))
    .withFallback(com.typesafe.config.ConfigFactory.load("jpro.default"))

  def resolveConfig(): Config = configFromMap(configMap)

  /**
   * Keys are lowercased so byName, which lowercases its argument too, matches names
   * case-insensitively; two entries differing only in case collapse into one map key and only one
   * value survives.
   */
  lazy val configMap: Map[String, ConfigValue] = {
    val apps = jpro_conf.getConfig("jpro.applications")
    apps
      .root()
      .entrySet()
      .asScala
      .map(entry => (entry.getKey.toLowerCase(), entry.getValue))
      .toMap
  }

  /**
   * Sorted lowercased names of the configured applications; folder-only apps under ./apps are not
   * included.
   */
  lazy val availableApps: List[String] = {
    configMap.toList.map(_._1).sorted
  }

  /**
   * Parses a standalone HOCON string whose top-level keys are app names, in the same shape as
   * jpro.applications; the result is not merged with jpro_conf.
   */
  def configFromString(configStr: String): Config = {
    val map = com.typesafe.config.ConfigFactory
      .parseString(configStr)
      .root()
      .entrySet()
      .asScala
      .map(entry => (entry.getKey.toLowerCase(), entry.getValue))
      .toMap
    configFromMap(map)
  }

  def configFromMap(map: Map[String, ConfigValue]): Config = new Config {

    // Relative to the process working directory, so the same name can resolve differently
    // depending on where the JVM was started.
    private def appfolder(appname: String): File = new File("./apps/" + appname)

    override def getAppDef(appName: String, queries: Map[String, String]): Option[ApplicationDefinition] = {
      // Only the exact value "true" enables singleton mode; "TRUE" or "1" do not.
      val isSingleton = queries.get("singleton").contains("true")
      val newInstanceID = queries.get("newInstanceID")
      val id = queries.get("instanceID")
      // A configured entry shadows a same-named ./apps folder, and the folder is checked only when
      // the map has no entry.
      val app = byName(appName, newInstanceID, isSingleton).orElse(folderApp(appName, newInstanceID, isSingleton))
      // A numeric instanceID selects an instance by id, with the named app as fallback
      id match {
        // Only the first character is tested, so "42" and "4x" both become AppByID, which is built
        // even when app is None; "" or "abc" return app unchanged.
        case Some(id) if id.nonEmpty && id.head.isDigit =>
          Some(ApplicationStarter.AppByID(id, app))
        case _ => app
      }
    }

    private def folderApp(appName: String, newInstanceID: Option[String], isSingleton: Boolean): Option[AppByMain] = {
      if (appfolder(appName).exists()) {
        // A folder app gets the literal "from-manifest" in place of a configured class name and
        // loads classes from its own directory.
        val app = AppByMain(
          appName.toLowerCase(),
          "from-manifest",
          Some("from-manifest"),
          new ApplicationStarter.DirectoryClassLoader(appfolder(appName)),
          newInstanceID,
          isSingleton
        )
        Some(app)
      } else {
        None
      }
    }

    private def configApp(appName: String, newInstanceID: Option[String], isSingleton: Boolean): Option[ApplicationDefinition] =
      byName(appName, newInstanceID, isSingleton)

    private def byName(x: String, newInstanceID: Option[String], isSingleton: Boolean): Option[ApplicationDefinition] = {
      val appname = x.toLowerCase()
      // Two entry shapes are accepted. An object such as { class = "a.Main", classloader = "x" }
      // supplies both the class and a named loader. Any other value, such as the string "a.Main",
      // is used as the class name with the "system" loader.
      if (map.isDefinedAt(appname) && map(appname).valueType() == ConfigValueType.OBJECT) {
        val app       = map(appname).asInstanceOf[ConfigObject]
        val classname = app.get("class").unwrapped().toString
        val classloader = app.get("classloader").unwrapped().toString
        Some(
          AppByMain(
            appname,
            classname,
            None,
            new ApplicationStarter.NamedClassLoader(classloader),
            newInstanceID,
            isSingleton
          )
        )
      } else {
        val mainClassOption = map.get(
          appname
        )
        mainClassOption.map(mainClass => {
          val classname = mainClass.unwrapped().toString
          AppByMain(
            appname,
            classname,
            None,
            new ApplicationStarter.NamedClassLoader("system"),
            newInstanceID,
            isSingleton
          )
        })
      }
    }

  }

}
