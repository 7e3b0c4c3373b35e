/*
 * Turns a request for an application session into a running InstanceImpl. getApplication either
 * finds a live instance by id, with an optional fallback definition, or starts one from a
 * main-class definition. Main-class definitions go through the singleton cache or straight to
 * requestApplication, which refuses the session when memory or the session limit is exhausted.
 * startApplication picks a class loader and resolves the main and preloader names, possibly from
 * JAR manifests. It instantiates them by reflection and, on the FX thread, wraps a javafx
 * Application in an InstanceImpl through startJApplication. The singleton cache is a plain var map
 * read and replaced across calls.
 */
package com.dalnodor.internal.config

import java.io.File
import java.net.URL
import java.util.{Enumeration, Properties}
import javafx.application.{Application, Preloader}
import javafx.stage.Stage
import com.dalnodor.WebAPIImpl
import com.dalnodor.boot.JProBoot
import com.dalnodor.internal.communicator.InstanceImpl
import org.slf4j.LoggerFactory
import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.meta.gc.GCInfo
import p.Data.Input
import simplefx.util.ReflectionUtil
import simplefx.util.ReflectionUtil.HelperReflection

import scala.reflect.internal.util.ScalaClassLoader
import simplefx.core
import simplefx.core._

import scala.collection.immutable.Map

object ApplicationStarter {

    lazy val logger = LoggerFactory.getLogger(ApplicationStarter.getClass.getName)

    /*
    * Classloader Definition
    * =====================================
    * This defines which Classloader should be used to load an Application.
    */
    sealed abstract class ClassLoaderDef
    case class NamedClassLoader(x: String) extends ClassLoaderDef //system or jpro
    case class DirectoryClassLoader(dir: File) extends ClassLoaderDef
    /**
     * "system" yields this object's own loader in sbt development mode and JProBoot.appClassloader
     * otherwise, while "jpro" yields this object's loader. Any other name matches no case and
     * raises a MatchError. A directory loader gets one URL per direct entry of dir, with no
     * recursion into subdirectories.
     */
    def getLoader(x: ClassLoaderDef): ClassLoader = x match {
        case NamedClassLoader("system") =>
            if (Config.JPRO.sbtdevelopment) {
                this.getClass.getClassLoader
            }else{
                JProBoot.appClassloader
            }
        case NamedClassLoader("jpro") => this.getClass.getClassLoader
        case DirectoryClassLoader(dir: File) =>
            // create a classLoader for a directory; its parent holds JavaFX and the web API
            new ScalaClassLoader.URLClassLoader(dir.listFiles().map(_.toURI.toURL), this.getClass.getClassLoader)
    }

    /*
    * Instances
    * =====================================
    * Cache for existing instances of singleton Applications
    */
    var singletonAppCache = Map[AppByMain, InstanceImpl]()

    /*
    * Application Definition
    * =====================================
    * This defines which Application should start:
    * Either by unique-id, or by a main class in a specific classloader
    */
    sealed abstract class ApplicationDefinition
    type AppDef = ApplicationDefinition
    /** The definition with the instance id the client asked a new instance to get, if any. */
    def withNewInstanceID(appDef: ApplicationDefinition, newInstanceID: Option[String]): ApplicationDefinition = appDef match {
        // Only AppByMain takes the id, and only when one is given. With newInstanceID None, an id
        // already stored in the definition is kept.
        case a: AppByMain if newInstanceID.isDefined => a.copy(newInstanceID = newInstanceID)
        case other => other
    }
    /**
     * or is a fallback definition, started only when no live instance carries id.
     */
    case class AppByID(id: String, or: Option[ApplicationDefinition]) extends ApplicationDefinition
    /**
     * application is either a class name or "from-manifest". Because this is a case class, all
     * fields, newInstanceID included, form the key in singletonAppCache.
     */
    case class AppByMain(name: String,
                         application: String,
                         preloader: Option[String],
                         classLoaderDef: ClassLoaderDef,
                         newInstanceID: Option[String] = None,
                         singletonApp: Boolean = false
                        ) extends ApplicationDefinition

    /*
    * Application Exception
    * =====================================
    * Exception describing how the log-message should look like,
    * but also how the message should look like which is passed to the user
    */
    class ErrorInitializeApplicationException(logmsg: String, val usermsg: String) extends Exception(logmsg)

    /*
    * Application Starter
    * =====================================
    * starts an application on the fx-thread
    */
    def getApplication(appDef: ApplicationDefinition): InstanceImpl = {
        appDef match {
            case AppByID(id, or) =>
                val result = ServerInfo.instances.filter(_.instanceID == id).headOption
                // Lazy, so a fallback application is started only when no existing instance
                // matched. If neither exists, the assert fails.
                lazy val fallbackInstance = or.map(x => getApplication(x))
                val res = result.orElse(fallbackInstance)
                assert(res.isDefined, s"Couldn't find the instance for: $appDef")
                res.get
            case as @ AppByMain(appname, mainClassName, preloaderClassName, classLoaderDef, newInstanceID, singletonApp) =>
                if (as.singletonApp) {
                    startSingletonApplication(as, newInstanceID)
                }else{
                    requestApplication(as, newInstanceID)
                }
        }

    }

    def startSingletonApplication(appDef: AppByMain, newInstanceID: Option[String]): InstanceImpl = {
        // A cached instance is reused only while active. An inactive one is replaced by a fresh
        // start stored under the same key, and a failed start leaves the cache unchanged.
        singletonAppCache.get(appDef).filter(_.active).getOrElse{
            val res = requestApplication(appDef, newInstanceID)
            singletonAppCache = singletonAppCache + (appDef -> res)
            res
        }
    }

    def requestApplication(appDef: AppByMain, newInstanceID: Option[String]): InstanceImpl = {
        // Memory is checked before the session count, and both checks throw before any class is
        // loaded.
        checkRam()
        checkMaxSessionsConfig()
        startApplication(appDef, newInstanceID)
    }

    private def startApplication(appDef: AppByMain, newInstanceID: Option[String]): InstanceImpl = {
        val loader = getLoader(appDef.classLoaderDef)
        val appname = appDef.name

        val refl = new ReflectionUtil(loader)
        
        // For "from-manifest", appDef.preloader is ignored and both names come from the manifests.
        val (mainClassName, preloaderClassNameOption) = if (appDef.application == "from-manifest") {
            mainClassFromManifest(loader)
        } else {
            (appDef.application, appDef.preloader)
        }

        if (mainClassName == null) {
            throw new NullPointerException(s"JPro: mainclass was null: $appDef")
        }

        // Instantiation happens off the FX thread. Whether the object is an Application is only
        // checked later, inside inFX.
        val application = refl.callNew(mainClassName)
        val preloader = preloaderClassNameOption.map(x => refl.callNew(x).asInstanceOf[Preloader])
        
        inFX {
            try {
                // The returned flag decides whether the finally block calls tryStartSchedulerStop,
                // which then runs whether the match returns or throws.
                val sched = core.tryStartSchedulerStart()

                try application match {
                    case japp: Application => startJApplication(appname, japp, newInstanceID, appDef.singletonApp)
                    case any => throw new Exception(s"Can't start $any with JPro. $any does not extend javafx.application.Application")
                } finally {
                    if (sched) {
                        core.tryStartSchedulerStop(sched)
                    }
                }
            } catch {
                // Any throwable is logged and rethrown, so callers of getApplication still receive
                // it.
                case e: Throwable =>
                    core.getLogger().logException(e)
                    throw e
            }
        }

    }


    def mainClassFromManifest(classLoader: ClassLoader): (String, Option[String]) = {
        // These assignments change the static system loader field, the FXMLLoader default and the
        // FX thread's context loader. They stay in effect after this method returns.
        ReflectionUtil.updateStatic("java.lang.ClassLoader", "scl", classLoader)
        ReflectionUtil.updateStatic("javafx.fxml.FXMLLoader", "defaultClassLoader", classLoader)
        inFX(Thread.currentThread()).useReflection().contextClassLoader = classLoader
        // A def, so every use calls findResources again and gets a fresh Enumeration. The log of
        // "all urls" prints the Enumeration object, not its contents.
        def resources = classLoader.useReflection().findResources("META-INF/MANIFEST.MF").asInstanceOf[Enumeration[URL]]

        def getPropName(name: String): List[String] = {
            import scala.collection.JavaConverters._
            resources.asScala.flatMap{ url =>
                val props = new Properties()
                val stream = url.openStream()
                try props.load(stream) finally stream.close()
                // A manifest without the key contributes nothing, so the list holds one entry per
                // manifest that defines it, in resource order.
                if (props.asScala.isDefinedAt(name)) {
                    Option(props.getProperty(name))
                } else None
            }.toList
        }
        val fxpreloaders = getPropName("JavaFX-Preloader-Class")
        logger.info("preloaders1: " + fxpreloaders)
        val fxpreloader = classLoader.loadClass("javafx.application.Preloader")
        // Names whose classes don't extend Preloader are dropped. loadClass throws if a named
        // class can't be found.
        val preloaders = fxpreloaders.filter( x => fxpreloader.isAssignableFrom(classLoader.loadClass(x)) )

        val mains = getPropName("Main-Class")
        val fxapplication = classLoader.loadClass("javafx.application.Application")
        val fxmains = mains.filter( x => fxapplication.isAssignableFrom(classLoader.loadClass(x)) )
        logger.info("all mains: " + mains)
        logger.info("fxmains: " + fxmains)
        logger.info("preloaders: " + preloaders)
        logger.info("all urls: " + resources)
        // The first manifest Main-Class extending Application wins. head throws when there is
        // none, while a missing preloader just gives None.
        val mainName = fxmains.head
        logger.info("mainName: " + mainName)
        (mainName, preloaders.headOption)
    }

    def startJApplication(appname: String, japp: Application, newInstanceID: Option[String] = None, singletonApp: Boolean = false): InstanceImpl = {
        // The Stage is created now, but init and start are deferred to onStart, which InstanceImpl
        // invokes with the app id and client info. Registration with WebAPIImpl happens before
        // init.
        val applicationStage = new Stage()

        val onStart = (appId: String, clientInfo: Input.ClientInfo) => {
            WebAPIImpl.registerApplication(appId, app = Some(japp), window = applicationStage, clientInfo = clientInfo)

            japp.init()
            japp.start(applicationStage)
        }
        val onDispose = () => {
            // stop is scheduled 0.1 seconds after disposal instead of being called at once.
            in(0.1.s) --> {
                japp.stop()
            }
        }
        new InstanceImpl(appname, newInstanceID, applicationStage, onStart, onDispose, singletonApp)

    }

    private def checkRam(): Unit ={
        // Treats usedMemoryPercent as a fraction. For example, 0.85 used gives freeMem 15, which
        // is denied when the configured minimum is 20.
        val freeMem = 100 * (1 - GCInfo.usedMemoryPercent())
        val minMem = Config.JPRO.minimumMemoryLeftInPercentage
        if (freeMem < minMem) {
            val msg = s"New Session denied, because of not enough RAM (free: $freeMem, min $minMem)"
            throw new ErrorInitializeApplicationException(msg, "Too much memory used,<br/>please try again later!")
        }
    }

    private def checkMaxSessionsConfig(): Unit = {
        val maxSessions = Config.JPRO.maxSessions
        // A negative maxSessions disables the limit, and 0 denies every session. With a limit of
        // 10, the eleventh concurrent session is refused because 10 >= 10.
        if (maxSessions >= 0 && ServerInfo.instances.size >= maxSessions) {
            val msg = s"reached maximum amount of concurrent sessions: $maxSessions"
            throw new ErrorInitializeApplicationException(msg, "Max number connections reached,<br/>please try again later!")
        }
    }

}
