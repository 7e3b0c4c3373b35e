/*
 * Starts the server once at JVM start-up and records its shutdown. The object body configures
 * logging if that has not yet happened, outside unit tests. After that, init runs initialize a
 * single time. initialize logs the environment and then runs a fixed series of named steps through
 * execute. Each step either passes or ends the process. The shared systemShuttingDown flag is what
 * lets the installed SecurityManager allow the exit. onShutdown logs final statistics, runs a
 * configured hook, stops logging and may force the JVM to halt.
 */
package com.dalnodor.internal.server

import java.nio.charset.Charset
import java.security.Permission

import ch.qos.logback.classic.LoggerContext
import com.dalnodor.boot.JProBoot
import com.dalnodor.internal.chart.model.MonitoredData
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.internal.logger.StructuredLogMessage
import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.internal.util.Utils
import com.dalnodor.meta.gc.GCInfo
import com.dalnodor.meta.stream.UtilResource
import com.dalnodor.meta.stream.Util._
import com.dalnodor.webapi.WebAPI
import com.dalnodor.{ServerAPIImpl, WebAPIImpl}
import javafx.application.Platform
import javafx.scene.canvas.Canvas
import javafx.scene.text.Font
import org.slf4j.bridge.SLF4JBridgeHandler
import org.slf4j.LoggerFactory
import simplefx.all._
import simplefx.core._
import simplefx.util._

object JProInitializer {

  /**
   * Guards init so a second call does nothing; initialize itself has no guard of its own.
   */
  private var initialized = false
  def init(): Unit = {
    if (!initialized) {
      initialized = true
      initialize()
    }
  }

  // Runs during object initialization, before the lazy logger below is declared; it works because
  // a lazy val is created on first use.
  if (!LoggerInitializer.isExecuted && !Config.JPRO.isUnitTest) {
    LoggerInitializer.configure()
    logger.info("LoggerInitializer has not been executed yet. Executed it now.")
  }

  lazy private val logger = LoggerFactory.getLogger(this.getClass)
  lazy private val activityLogger = LoggerFactory.getLogger("com.dalnodor.activity")

  /**
   * Set only after every step in initialize has returned, since any failing step exits the process
   * first.
   */
  var executed = false
  var success = true
  val startMillis = System.currentTimeMillis()
  /**
   * Turns the epoch milliseconds captured when the object was created into a duration by
   * multiplying by the millisecond unit.
   */
  def startTime = startMillis * millisecond

  var systemShuttingDown = false

  /**
   * Thrown by a step to abort start-up; execute then exits without logging it as a configuration
   * error.
   */
  class CancelStartup extends Exception;

  /**
   * Evaluates the by-name block x under try. Any throwable marks the start-up as failed. It also
   * sets systemShuttingDown before System.exit(-1), so the installed SecurityManager lets that
   * exit through.
   */
  def execute(name: String)(x : => Any) : Unit = {
    var finished = false
    // warns when a startup step takes longer than 5 seconds
    val checkThread = new Thread() {
      override def run(): Unit = {
        Thread.sleep(5000)
        if (!finished) {
          println(s"Initialization didn't finished after 5 seconds: $name")
        }
      }
    }

    // A daemon watcher, so it never keeps the JVM alive. It prints once, after 5 seconds, only if
    // the step has not set finished by then.
    checkThread.setDaemon(true)
    checkThread.start()

    try {
      x
      finished = true
    } catch {
      case e: CancelStartup =>
        success = false
        finished = true
        systemShuttingDown = true
        System.exit(-1)
      case t: Throwable =>
        success = false
        finished = true
        logger.error("error while applying configuration " + name + ": ", t)
        System.out.println("error while applying configuration " + name + ": " + t)
        t.printStackTrace()
        systemShuttingDown = true
        System.exit(-1)
    }
  }

  private def initialize(): Unit = {

    activityLogger.info("Starting the server")

    logger.info(" *** Starting JPro: https://www.jpro.one/ ***")
    logger.info("OS: " + System.getProperty("os.name"))
    logger.info("JPro: " + UtilResource.jproVersion)

    // The build time is logged only for versions containing SNAPSHOT.
    if (UtilResource.jproVersion.contains("SNAPSHOT")) {
      logger.info("JPro buildtime: " + Utils.dateTimeFormatter(UtilResource.buildTime, java.util.TimeZone.getDefault().toZoneId()))
    }
    logger.info("Java version: " + System.getProperty("java.version"))
    logger.info("JVM: " + System.getProperty("java.version") + " " + System.getProperty("java.vm.vendor"))
    logger.info("JavaFX jar: " + classOf[javafx.scene.Scene].getProtectionDomain.getCodeSource.getLocation)
    System.setProperty("jpro.isbrowser", "true")

    execute("Log pre-configure logging") {
      if (!Config.JPRO.isUnitTest) {
        LoggerInitializer.logErrors()
        LoggerInitializer.configLoggerUrl.map { url =>
          logger.info("Configuring logging from url: '{}'", url)
        }
      }

    }

    execute("Check Encoding") {
      if (Charset.defaultCharset() != Charset.forName("UTF-8")) {
        logger.error("Encoding must be UTF-8 but was " + Charset.defaultCharset())
        throw new CancelStartup()
      }
    }

    execute("Check OS Encoding") {
      try {
        if (Config.JPRO.checkOSEncoding) {
          // the following must not throw:
          new java.io.File("/folder/\u00fcml\u00e4\u00fcuts").toPath()
        }
      } catch {
        case t: Throwable =>
          logger.error("OS doesn't support umlaut - canceling startup.", t)
          throw new CancelStartup()
      }
    }

    execute("Register Parent Alive Check") {
      // When a parent PID is configured, polls it every second; once the process is gone or dead,
      // marks shutdown and exits.
      Config.JPRO.parentPID.map{ pid =>
        new Thread(() => {
          val processHandle = ProcessHandle.of(pid)
          while (processHandle.isPresent && processHandle.get().isAlive) {
            Thread.sleep(1000)
          }
          logger.info("Parent process is not alive anymore. Shutting down.")
          systemShuttingDown = true
          System.exit(-1)
        }).start()
      }
    }

    execute("Check JavaFX Classloader") {
      // check if JavaFX classes are loaded by SystemClassLoader and if so, stop the startup.
      val sceneloader = classOf[javafx.scene.Scene].getClassLoader
      // The parent of the system class loader is the platform loader, so a match means JavaFX came
      // from the runtime image.
      if (sceneloader == ClassLoader.getSystemClassLoader.getParent()) {
        logger.error("JavaFX classes are loaded by the SystemClassLoader. This typically happens, when using a JDK/JRE which bundles JavaFX. Please use a JDK/JRE which does not bundle JavaFX.")
        throw new CancelStartup()
      }
    }

    execute("Install SecurityManager") {
      if (Config.JPRO.preventSystemExit) {
        val oldSecurityManager = System.getSecurityManager();
        val newSecurityManager = new SecurityManager() {

          // A permission whose name starts with exitVM is refused with an exception unless
          // shutdown has begun or a unit test is running. Every check is then passed on to any
          // previously installed manager.
          private def checkOnlyPermission(permission: Permission) {
            // allow exit only when systemShuttingDown is activated
            if (!systemShuttingDown && !Config.JPRO.isUnitTest) {
              if (permission.getName().startsWith("exitVM")) {
                logger.warn("JPro prevent System.exit")
                throw new Exception("Prevented System.exit")
              }
            }
          }

          override def checkPermission(permission: Permission) = {
            checkOnlyPermission(permission)
            if (oldSecurityManager != null) {
              oldSecurityManager.checkPermission(permission)
            }
          }

          override def checkPermission(permission: Permission, context: Any) = {
            checkOnlyPermission(permission)
            if (oldSecurityManager != null) {
              oldSecurityManager.checkPermission(permission, context)
            }
          }

        }
        System.setSecurityManager(newSecurityManager);
      }
    }

    execute("inject monocle") {
      MonocleInitializer.initialize()
    }

    execute("Load Fonts") {
      inFX {
        // listFiles returns null when the folder is missing or unreadable; Option turns that into
        // an empty array, so no fonts load. Each .ttf file is loaded by URI at size 12.
        val fontDirStr = System.getProperty("prism.fontdir")
        val fontDir: java.io.File = if (fontDirStr != null) new java.io.File(fontDirStr) else null
        val ttfFiles: Array[java.io.File] =
          if (fontDir != null)
            Option(fontDir.listFiles(new java.io.FileFilter {
              override def accept(pathname: java.io.File): Boolean = pathname.getName.endsWith(".ttf")
            })).getOrElse(Array())
          else
            Array()

        for (f: java.io.File <- ttfFiles) {
          val ttfStr: String = f.getAbsoluteFile().toURI().toString()
          Font.loadFont(ttfStr, 12)
        }
      }
    }

    execute("reduce javafx keybindings") {
      if (Config.JPRO.reduceInputKeyBindings) {
        runLater {
          API.JVM.fixShortcutsStatic()
        }
      }
    }

    execute("javafx configuration") {
      runLater {
        try {
          // The scheduler stop runs in finally only when the start returned true, even if the
          // configuration below throws.
          val sched = tryStartSchedulerStart()
          try {
            logger.info("JavaFX version: " + System.getProperty("javafx.runtime.version"))

            // Makes the application's class loader the context loader of the JavaFX thread when
            // one is set.
            if (JProBoot.appClassloader != null)
              Thread.currentThread().setContextClassLoader(JProBoot.appClassloader)

            ConfigLogger.logBindingsAfter = 999999 * hour
            // A positive setting gives Some(x seconds), e.g. 30 gives Some(30.s). Zero or negative
            // gives None.
            forcedGC = Config.JPRO.forceGCEvery match {
              case x if x > 0 => Some(x.s)
              case _ => None
            }
            // Keeps the JavaFX runtime alive after its last window closes.
            Platform.setImplicitExit(false)

            if (Config.JPRO.restart) {
              logger.info("jpro.restart is enabled! ")
              new Restarter().start()
            }
            if (Config.JPRO.trackStatistics) {
              logger.info("Tracking Statistics active")
              MonitoredData.start(true)
            }

          } finally {
            if (sched) tryStartSchedulerStop(sched)
          }
        } catch {
          // Logs through the JavaFX-side logger and rethrows. Because this runs inside runLater,
          // execute has already returned and cannot catch it.
          case t: Throwable => {
            getLogger.logException(t)
            throw t
          }
        }
      }

    }

    execute("set WebAPIImplClass") {
      val getWebAPIImpl: java.util.function.BiConsumer[javafx.scene.Node, com.dalnodor.webapi.WebAPIConsumer] =
        (node: javafx.scene.Node, consumer: com.dalnodor.webapi.WebAPIConsumer) => {
          // The && chain checks each link for null before the next is dereferenced. The consumer
          // is called once, when the node is rendered in a window that has a WebAPI.
          onceWhen(node.isRendered
            && node.scene != null
            && node.scene.window != null
            && WebAPIImpl.containsWebAPI(node.scene.window)) -->
            consumer.consume(WebAPI.getWebAPI(node.scene.window))
        }
      WebAPI.setWebAPIImpl(getClass().getClassLoader().loadClass("com.dalnodor.WebAPIImpl"), getWebAPIImpl, WebAPIImpl.WebAPIStaticImpl)
    }

    execute("set ServerAPIImpl") {
      com.dalnodor.webapi.server.ServerAPI.setServerAPI(ServerAPIImpl);
    }

    execute("Init Canvas Accessor") {
      def isSnapshot(canvas : javafx.scene.canvas.Canvas): Boolean = {
        // A canvas without a scene or window has no client to draw it, so it counts as a snapshot
        // and is rendered on the server.
        if(canvas.scene == null || canvas.scene.window == null) {
          true
        } else {
          false
        }
      }
      // The peer stores each frame on the canvas and returns whether to render it on the server. A
      // configured value wins; otherwise isSnapshot decides. For example, a canvas not yet in a
      // window gives true.
      com.dalnodor.internal.jvmabstraction.API.JVM.setCanvasUpdatePeer((canvas : javafx.scene.canvas.Canvas, bytes : Array[Byte], objs : Array[AnyRef]) => {
        canvas.addFrame(bytes, objs)
        Config.JPRO.canvasRenderOnServer.getOrElse(isSnapshot(canvas))
      })
    }

    execute("Start ServerInfo") {
      inFX {
        // Referencing the ServerInfo object forces its initialization on the JavaFX thread.
        ServerInfo
      }
      inFX {
        GCInfo.init()
      }
    }

    execute("Call jpro.onFXStartup") {
      inFX {
        val onFXStartupString: String = Config.JPRO.onFXStartup
        if (onFXStartupString != null) {
          logger.info("Calling " + onFXStartupString + ".main()")

          // Calls the static main of the class named in configuration with an empty argument
          // array, loading it through the system class loader.
          val refl = new ReflectionUtil(ClassLoader.getSystemClassLoader)
          refl.callStatic(onFXStartupString, "main", Array[String]())
        }
      }
    }
    executed = true

    logger.info("finished init!")

    {
      val logMessage = StructuredLogMessage(
        event = "Server started",
        content = List(
          "start_time" -> java.lang.Long.toString(ServerInfo.startTime),
          "os_name" -> System.getProperty("os.name"),
          "jpro_version" -> UtilResource.jproVersion))
      logger.info(logMessage.toString)
    }
  }

  def onShutdown() = {

    {
      val logMessage = StructuredLogMessage(
        event = "Server stopped",
        content = List(
          "running_time" -> ServerInfo.runningTime.toString.substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase,
          "instances_count" -> Integer.toString(ServerInfo.activeInstancesCount),
          "views_count" -> Integer.toString(ServerInfo.activeViewsCount),
          "os_name" -> System.getProperty("os.name"),
          "jpro_version" -> UtilResource.jproVersion,
          "reason" -> "jvm-shutdown"))
      logger.info(logMessage.toString)
    }

    // Bytes in use converted to megabytes, e.g. 268435456 bytes gives 256.
    def usedMemory = Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory

    activityLogger.info("Closing the server -> used memory: " + usedMemory / (1024 * 1024) + " MB  -  free system memory: " + GCInfo.OSMXBean.getFreePhysicalMemorySize / (1024 * 1024) + " MB")

    def runOnJVMShutdown: Any = {
      val onJVMShutdownString: String = Config.JPRO.onJVMShutdown
      if (onJVMShutdownString != null) {
        logger.info("Calling " + onJVMShutdownString + ".main()")

        val refl = new ReflectionUtil(ClassLoader.getSystemClassLoader)
        refl.callStatic(onJVMShutdownString, "main", Array[String]())
      }
    }
    // Runs before logback is stopped below, so the hook's own logging still reaches the appenders.
    runOnJVMShutdown

    // stop logback (flush logs)
    LoggerFactory.getILoggerFactory() match {
      // Stopping the context flushes and closes the appenders, so anything logged afterwards may
      // be lost.
      case a: LoggerContext => a.stop()
      case _ =>
    }
    SLF4JBridgeHandler.uninstall()

    // From here on, exit permissions pass the SecurityManager installed at start-up.
    systemShuttingDown = true;

    if (Config.JPRO.force_shutdown) {
      // halts the JVM one second after shutdown started
      val t = new Thread(() => {
        sleep(1.s)
        // halt skips any shutdown hooks still pending and ends the JVM with status 1.
        Runtime.getRuntime().halt(1);
      })
      t.setDaemon(true);
      t.start();
    }

  }

}
