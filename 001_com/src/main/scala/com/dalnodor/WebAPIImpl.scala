/*
 * Links JavaFX windows and nodes to a browser client. Each window lazily gets an ExtendStage
 * holding one WebAPIImpl. Its methods turn calls into Data commands, which go to every view of the
 * window's instance, or are held as deferred commands until registerView hands them to the first
 * view. Client results come back by numeric id through setCommandResult and setCommandResultError,
 * which look up the callbacks map. Nodes get an ExtendNode with a random id and one file uploader.
 * Object-level maps, held as vars, track node ids, JSFileImpl instances and public URLs with their
 * cleanup actions.
 */
package com.dalnodor

import java.io.File
import java.net._
import java.util
import java.util.concurrent.TimeUnit
import java.util.{Locale, TimeZone}
import java.util.concurrent.{CompletableFuture, CountDownLatch}
import java.util.function.Consumer

import com.dalnodor.internal.communicator.{InstanceImpl, ViewImpl}
import com.dalnodor.internal.webapi.impl.{JavaInstanceInfoImpl, JavaServerInfoImpl}
import com.dalnodor.meta.stream.UtilImages
import javafx.application.Platform
import javafx.beans.property._
import javafx.collections.ObservableList
import javafx.collections.ObservableMap
import javafx.geometry.Rectangle2D
import javafx.scene.{Node, Scene}
import javafx.scene.image.Image
import javafx.stage.{PopupWindow, Stage, Window}
import org.json.JSONObject
import org.slf4j.LoggerFactory
import com.dalnodor.webapi._
import com.dalnodor.webapi.WebAPI.{FileSelectedListener, FileUploader, JSFile, MultiFileUploader, WebAPIStatic}
import com.dalnodor.webapi.js.JS
import p.Data
import p.Data.Input.ClientInfo
import simplefx.util.Predef.memoize

import scala.collection.JavaConverters._

object WebAPIImpl {

  import com.dalnodor.meta.gc.CleanupDetector._
  import com.dalnodor.meta.stream.Util._
  import com.dalnodor.meta.stream.UtilImages._
  import com.dalnodor.meta.stream.UtilResource._
  import simplefx.all._
  import simplefx.core._

  /**
   * Keys are lowercased URL strings. createPublicFileImpl adds entries, and cleanup runs and
   * removes them, so lookups here and there must lowercase the same way.
   */
  var publicURLS = Map[String, Runnable]()
  def isPublicURL(x:String):Boolean = publicURLS.contains(x.toLowerCase)
  def cleanup(x:String):Unit = {
    // Map.apply throws NoSuchElementException for an unregistered URL. The runnable runs before
    // removal, so if it throws, the entry stays in the map.
    publicURLS(x.toLowerCase).run()
    publicURLS -= x.toLowerCase
  }

  @throws[MalformedURLException]
  @throws[URISyntaxException]
  def normalizeURL(x: URL): URL = x.toURI.normalize().toURL

  /**
   * Returns the instance id for the window. An already connected window reuses its id; otherwise a
   * new InstanceImpl is created whose onStart shows the stage and registers it. Any error is
   * logged and rethrown unchanged.
   */
  def registerStage(window: Window): String = {
    try {
      val sched = tryStartSchedulerStart()
      try {
        window.getProperties().put(IS_APP_OBJECT, null)
        window match {
          case stage: Stage =>
            val owner = stage.owner
            // Only stages without an owner can become their own instance; owned stages are
            // rejected here.
            if (owner != null) throw new IllegalStateException("The owner of the stage must be null but was " + owner + "!")
          case _ =>
        }

        // Client info is already present, so the window was registered before and no second
        // instance is made.
        if (WebAPIImpl.containsWebAPI(window)) {
          WebAPIImpl.getWebAPI(window).getInstanceID
        } else {
          val instance = new InstanceImpl(
            name = "dynamic-stage",
            suggestedInstanceID = None,
            _stage = window,
            onStart =
              (id, clientInfo) => {
                // Only a Stage can be shown here, so any other window must already be showing, or
                // the assertion fails when assertions are enabled.
                if (!window.showing && window.isInstanceOf[Stage]) {
                  window.asInstanceOf[Stage].show()
                }
                assert(window.isShowing, "Stage was not showing!")
                // Passes None as the application, so registerApplication only fills the WebAPIImpl
                // and hands it to no JProApplication.
                WebAPIImpl.registerApplication(id, None, window, clientInfo)
              },
            onDispose = () => {}
          )
          instance.instanceID
        }
      } finally {
        // The scheduler is stopped only when this call was the one that started it.
        if (sched) {
          tryStartSchedulerStop(sched)
        }
      }
    } catch {
      case e: Throwable =>
        getLogger.logException(e)
        throw e
    }
  }

  /**
   * A private object whose identity serves as the extension-map key, so no other extension entry
   * can share it.
   */
  private[this] val extensionMarkerExtendStage: Object = new Object

  /**
   * Per-window holder: instance stays null until assigned elsewhere, while webAPI is created
   * together with the holder.
   */
  class ExtendStage(stage: Window) {
    var instance : InstanceImpl = null
    val webAPI = new WebAPIImpl(stage)
  }

  // The extension is stored in the window's extension map and created on first access.
  implicit final def toExtendStage(fresh:Window):ExtendStage = {
    // Because the holder is cached in the window's map, every later call for the same window
    // returns the same ExtendStage and so the same WebAPIImpl.
    val map = WindowAllowsExtension(fresh).extensionMap
    val existing = map.get(extensionMarkerExtendStage)
    if (existing != null) {
      existing.asInstanceOf[ExtendStage]
    } else {
      val extension = new ExtendStage(fresh)
      map.put(extensionMarkerExtendStage, extension)
      extension
    }
  }

  /**
   * A Stage counts as connected once registerApplication has set its clientInfo. A popup defers to
   * its owner window, recursively. Any other window type yields false. Calling toExtendStage here
   * also creates the extension as a side effect.
   */
  def containsWebAPI(window: Window): Boolean = {
    if (window.isInstanceOf[Stage] && toExtendStage(window).webAPI.clientInfo != null) {
      true
    } else if (window.isInstanceOf[PopupWindow]) {
      WebAPIImpl.containsWebAPI(window.asInstanceOf[PopupWindow].getOwnerWindow())
    } else {
      false
    }
  }
  /**
   * Climbs internalOwner to the root window and returns that window's WebAPIImpl, creating it if
   * needed, so owned windows share their root's API and never get their own.
   */
  def getWebAPI(window: Window): WebAPI = {
    assert(window != null, "The window must not be null!")
    val owner = window.internalOwner
    if (owner == null) {
      toExtendStage(window).webAPI
    } else {
      WebAPIImpl.getWebAPI(owner)
    }
  }

  /**
   * Copies the client's state onto the window's WebAPIImpl: client info, instance id, dark mode,
   * pixel ratio and cookies. If the application is a JProApplication, it also receives the WebAPI.
   */
  def registerApplication(id: String, app : Option[javafx.application.Application], window: Window, clientInfo : ClientInfo): Unit = {
    toExtendStage(window).webAPI.clientInfo = clientInfo;
    toExtendStage(window).webAPI.instanceID = id;
    toExtendStage(window).webAPI._darkMode.set(clientInfo.dark)
    toExtendStage(window).webAPI._devicePixelRatio.set(clientInfo.pixelRatio)
    toExtendStage(window).webAPI.updateCookies(clientInfo.cookies)
    app.map(x => x match {
      case j : JProApplication =>
        j.setWebAPI(toExtendStage(window).webAPI);
      case _ => //nothing to do
    })
  }

  def registerView(view: ViewImpl): Unit = {
    // register defered commands in WebAPI
    val webapi = toExtendStage(view.instance.stage).webAPI
    // Deferred commands are stored newest first; reversing them and then prepending each one
    // leaves commandsLeft newest first too. Deferred A then B is stored as B::A, reversed to A,B,
    // and prepended to give B::A::rest, the same as live addCommand calls.
    webapi.deferedCommands.reverse.foreach(command => view.commandsLeft ::= command)
    // Cleared so that only the first registered view receives the deferred commands and none are
    // replayed.
    webapi.deferedCommands = Nil
  }

  class WebAPIImpl(val stage : Window) extends com.dalnodor.webapi.WebAPI {

    var jsvars = Map[Long /*id*/, java.lang.ref.WeakReference[JSVariable]]()
    /**
      * Add a command to the client, or defer the command for later
      */
    def addCommand(x : Data.Command): Unit = {
      val views = toExtendStage(stage).instance.views
      if (views.isEmpty) {
        deferedCommands = x :: deferedCommands
      } else {
        for (view <- views) {
          view.commandsLeft ::= x
        }
      }
    }

    /**
      * Commands added while no view was registered yet
      */
    var deferedCommands: List[Data.Command] = List()

    /**
     * A Set, so adding the same listener twice keeps a single entry and a single call.
     */
    var instanceCloseListeners : Set[InstanceCloseListener] = Set()
    /**
     * Filled by runAfterUpdate, which prepends each task, so the newest task comes first.
     */
    var runAfterUpdateTasks = List[() => Unit]()


    /**
     * Null until registerApplication runs; getters that read it, such as getBrowserURL,
     * getLanguage or createPublicFileImpl, need registration first.
     */
    lazy val clientInfoBindable: Bindable[ClientInfo] = bindable[ClientInfo](1, "WebAPIImpl.scala:177") <<= null
    def clientInfo = clientInfoBindable()
    def clientInfo_=(value : ClientInfo): Unit = {
      clientInfoBindable() = value
    }

    /**
     * Empty until registerApplication stores the id; downloadURL puts it into the query string.
     */
    lazy val instanceIDBindable = bindable[String](1, "WebAPIImpl.scala:178") <<= ""
    def instanceID : String = instanceIDBindable()
    def instanceID_=(x: String) = instanceIDBindable() = x

    /**
     * A Bindable view of the same property as _darkMode, so writes through either one change the
     * same value.
     */
    lazy val darkModeBindBindable : Bindable[Boolean] = _darkMode
    def darkModeBind : Boolean = darkModeBindBindable()
    def darkModeBind_=(x: Boolean) = darkModeBindBindable() = x

    lazy val devicePixelRatioBindBindable : Bindable[Double] = _devicePixelRatio
    def devicePixelRatioBind : Double = devicePixelRatioBindBindable()
    def devicePixelRatioBind_=(x: Double) = devicePixelRatioBindBindable() = x

    /**
     * Each eval variant takes a fresh id and queues its command through inFX. The client value is
     * then reached through jpro.getValue(id) and released with jpro.deleteValue(id).
     */
    object JS extends JS {
      override def eval(code: java.lang.String): JSVariable = {
        val id = nextID()
        inFX {
          addCommand(new Data.DefaultCommandVar(id, code))
        }
        val future = new CompletableFuture[Void]()
        def handleEither(x : Either[String, String]): Unit = {
          x match {
            case Right(x) => future.complete(null)
            case Left(x) => future.completeExceptionally(new Exception(x))
          }
        }
        // For id 7 the variable's expression is "jpro.getValue(7)" and its cleanup is
        // "jpro.deleteValue(7)". Its future completes once the client reports success.
        val res =  new JSVariable(WebAPIImpl.this, getIDCode(id), cleanIDCode(id), future)
        // A Right result completes the future with null; a Left result fails it with the client's
        // error text.
        callbacks += id -> (handleEither _)
        res
      }
      /**
       * No callback is registered, so outcomes reach Java only through the promise.
       */
      override def evalAsync(code: String): PromiseJSVariable = {
        val id = nextID()
        inFX {
          addCommand(new Data.DefaultCommandAsyncPromise(id, code))
        }
        new JSVariable(WebAPIImpl.this, getIDCode(id), cleanIDCode(id)).toPromise
      }
      /**
       * The JSVariable is only built on success, so callers never get a variable for a failed
       * evaluation. On error, both futures fail with the same exception.
       */
      override def evalFuture(code: String): CompletableFuture[JSVariable] = {
        val id = nextID()
        inFX {
          addCommand(new Data.DefaultCommandAsync(id, code))
        }
        val varFuture = new CompletableFuture[Void]
        val future = new CompletableFuture[JSVariable]
        callbacks += id -> ((v: Either[String, String]) => v match {
          case Right(_) =>
            varFuture.complete(null)
            future.complete(new JSVariable(WebAPIImpl.this, getIDCode(id), cleanIDCode(id), varFuture))
          case Left(x) =>
            val e = new Exception(x)
            varFuture.completeExceptionally(e)
            future.completeExceptionally(e)
        })
        future

      }
    }
    def js:JS = JS
    override def getInstanceID: String = {
      // for javadoc, refer to the webapi doc
      instanceID
    }

    override def getServer()  : String = {
      val uri = new URI(getBrowserURL())
      var host = uri.getHost
      var port = uri.getPort
      val portStr = if (port != -1) ":" + port else ""
      return host + portStr
    }

    /**
     * Shared source of command and callback ids for this WebAPI; the first id handed out is 1.
     */
    var lastID = 0

    def nextID() = {
      lastID += 1
      lastID
    }

    /**
      * Get a string of code that can be executed on the client to get back the given value
      */
    def getIDCode(i: Int) =
      "jpro.getValue(" + i + ")"

    /**
      * Get a string of code that can be executed on the client to delete the given value again
      */
    def cleanIDCode(i: Int) =
      "jpro.deleteValue(" + i + ")"

    /**
     * Serializes the node for each current view and queues LoadNode directly on it, without going
     * through addCommand, so with no views nothing is queued or deferred.
     */
    @inline def loadNode(node: Node): Unit = {
      toExtendStage(stage).instance.views.map(view => {
        val id = view.serializer.serializer.loadNode(node)
        view.commandsLeft ::= new Data.LoadNode(id)
      })
    }

    /**
     * The node is loaded first so that DefineNode can refer to its webAPIID, stored under "jpro."
     * plus the name.
     */
    override def registerValue(name: String, value: Node) = {
      loadNode(value)
      addCommand(new Data.DefineNode("jpro." + name, value.webAPIID))
    }

    /**
     * Unlike the Node overload, the name is used as given, without the "jpro." prefix.
     */
    override def registerValue(name: String, value: java.lang.String) = {
      addCommand(new Data.DefineValue(name, value))
    }

    def getElement(node: Node) = {
      loadNode(node)
      // The name comes from the shared counter, e.g. "jpro.var_3", and the returned variable
      // refers to it.
      val jsName = createUniqueJSName("jpro.var_");
      addCommand(new Data.DefineNode(jsName, node.webAPIID))
      new JSVariable(this, jsName)
    }

    override def getHTMLViewElement(node : com.dalnodor.webapi.HTMLView): JSVariable = {
      loadNode(node)
      val jsName = createUniqueJSName("jpro.var_");
      addCommand(new Data.DefineHTMLViewElement(jsName, node.webAPIID))
      new JSVariable(this, jsName)
    }

    def wrapNode(tag: java.lang.String, node: Node) = {
      loadNode(node)
      val jsName = createUniqueJSName("jpro.var_");
      // Queues WrapNode with the tag, so the client defines the new name for the node wrapped in
      // that tag.
      addCommand(new Data.WrapNode(tag, jsName, node.webAPIID))
      new JSVariable(this, jsName)
    }

    /**
     * Named callback: the handler stays in callbacks, since no cleanupID is registered for it
     * here.
     */
    override def registerJavaFunction(name: java.lang.String, javaFun: WebCallback) = {
      val id = nextID()
      def handleEither(x : Either[String, String]): Unit = {
        x match {
          case Right(x) => javaFun.callback(x)
          case Left(x) => logger.error("Javascript Error: "+ x)
        }
      }
      callbacks += id -> (handleEither _)
      addCommand(new Data.DefineCallback(name, id))
    }

    /**
     * The client calls jpro.callback_<id>. cleanupID drops the handler once the returned variable
     * is collected, so callers must keep it reachable for the callback to keep working.
     */
    override def registerJavaFunction(javaFun: WebCallback): JSVariable = {
      val id = nextID()
      def handleEither(x : Either[String, String]): Unit = x match {
        case Right(x) => javaFun.callback(x)
        case Left(x) => logger.error("Javascript Error: "+ x)
      }
      val name = ("callback_"+ id);
      callbacks += id -> (handleEither _)
      val jsv = new JSVariable(this, "jpro."+ name);
      cleanupID(jsv, id)
      addCommand(new Data.DefineCallback(name, id))
      jsv
    }

    override def registerJavaFunctionWithVariable(javaFun: Consumer[JSVariable]): JSVariable = {
      val id = nextID()
      def handleEither(x : Either[String, String]): Unit = {
        x match {
          // The client's result string is treated as a JS expression and wrapped in a JSVariable
          // before the consumer gets it.
          case Right(res) => javaFun.accept(new JSVariable(this, res));
          case Left(x) => logger.error("Javascript Error: "+ x)
        }
      }
      val name = ("callback_"+ id);
      callbacks += id -> (handleEither _)
      val jsv = new JSVariable(this, "jpro."+ name);
      cleanupID(jsv, id)
      addCommand(new Data.DefineCallbackJSVariable(name, id))
      jsv
    }

    /**
     * After obj becomes unreachable, as seen by the phantom-based detector, the callback entry is
     * removed in a task scheduled with runLater.
     */
    def cleanupID(obj: AnyRef, id: Int): Unit = {
      obj.onCleanup {
        runLater {
          callbacks -= id
        }
      } (Detectors.PhantomBasedCleanupDetector)
    }

    def addInstanceCloseListener(listener: InstanceCloseListener) : Unit = {
      // for javadoc, refer to the webapi doc
      // it's possible to add a listener to a stopped instance.
      // In this case this listener will be instantly called.
      val instance = toExtendStage(stage).instance
      if (instance.isDisposed){
        listener.handle()
      } else {
        instanceCloseListeners += listener
      }
    }

    def removeInstanceCloseListener(listener: InstanceCloseListener) : Unit = {
      // for javadoc, refer to the webapi doc
      instanceCloseListeners -= listener
    }

    /**
     * Each listener is called in turn. An exception from one is logged, and the remaining
     * listeners still run.
     */
    def callInstanceCloseListeners() : Unit = {
      instanceCloseListeners.foreach(listener => {
        try {
          listener.handle()
        } catch {
          case ex: Throwable => {
            logger.error("Error while executing InstanceCloseListener: ", ex)
          }
        }
      })
    }

    def getBrowserURL() : String = {
      clientInfo.browserURL
    }

    /**
     * cookies is the mutable map; cookiesRO is an unmodifiable view of it, so updates show through
     * the view that getCookies returns.
     */
    lazy val cookies : ObservableMap[String, String] = javafx.collections.FXCollections.observableMap(new util.HashMap[String, String]())
    lazy val cookiesRO : ObservableMap[String, String] = javafx.collections.FXCollections.unmodifiableObservableMap(cookies)

    /**
     * "a=1; b=2" is split on ';', trimmed and split at the first '=' into a→1 and b→2. Keys
     * missing from the new string are removed, and the rest are put. A blank string leaves the map
     * unchanged.
     */
    def updateCookies(cookie: String): Unit = {
      try {
        if (cookie.trim != "") {
          // The whole map is parsed before any change, so a segment without '=' throws a
          // MatchError here, is caught, and leaves the cookies untouched.
          val cookiesScala : scala.collection.immutable.Map[String, String] = cookie.split(';')
            .map(_.trim()).map(x => {val Array(a, b) = x.split("=", 2); (a, b)}).toMap
          (cookies.keySet().asScala -- cookiesScala.keySet).map(keyToDelete => {
            cookies.remove(keyToDelete)
          })
          cookiesScala.map({case (key, value) =>
            cookies.put(key, value)
          })
        }
      } catch {
        case t : Throwable => logger.warn("Something wen't wrong parsing the cookie")
      }
    }

    def getCookies() : ObservableMap[String, String] = {
      cookiesRO
    }

    /**
     * Updates the local map at once and queues a command so the client sets the cookie as well.
     */
    def setCookie(key : String, value : String) = {
      cookies.put(key, value)
      addCommand(new Data.SetCookie(key, value))
    }

    def deleteCookie(key : String): Unit = {
      cookies.remove(key)
      addCommand(new Data.DeleteCookie(key))
    }

    /**
     * Lazy, so it captures clientInfo's websocket cookies on first access; later client info
     * changes are not reflected.
     */
    lazy val websocketCookies: util.Map[String, String] = clientInfo.websocketCookies.asJava
    def getWebsocketCookies() : util.Map[String, String] = {
      websocketCookies
    }

    def isMobile() : Boolean = {
      clientInfo.isMobile
    }
    def getLanguage() : String = {
      clientInfo.language
    }
    def getLanguages() : util.List[String] = {
      clientInfo.languages.asJava
    }
    def getLocale() : Locale = {
      // The Locale is built from the language string alone, e.g. "de", with no country part.
      new Locale(clientInfo.language)
    }
    def getTimeZone() : TimeZone = {
      // TimeZone.getTimeZone returns GMT for an id it does not recognize.
      TimeZone.getTimeZone(clientInfo.timezone)
    }
    def getHeaders() : util.Map[String, util.List[String]] = {
      // A new Java map is converted from the Scala headers on every call.
      clientInfo.headers.mapValues(_.asJava).toMap.asJava
    }
    def getBrowserSize() : Rectangle2D = {
      // Only the size is known, so the rectangle always starts at 0,0.
      new Rectangle2D(0, 0, clientInfo.browserWidth, clientInfo.browserHeight)
    }

    /**
     * False until registerApplication copies the client's dark-mode flag.
     */
    lazy val _darkMode : BooleanProperty = new SimpleBooleanProperty(false)
    def darkMode : ReadOnlyBooleanProperty = _darkMode
    def isDarkMode() : Boolean = darkMode.get()

    /**
     * 1.0 until registerApplication copies the client's pixel ratio.
     */
    lazy val _devicePixelRatio : DoubleProperty = new SimpleDoubleProperty(1.0)
    def devicePixelRatio : ReadOnlyDoubleProperty = _devicePixelRatio
    def getDevicePixelRatio() : Double = devicePixelRatio.get()

    val logger = LoggerFactory.getLogger(this.getClass().getName())

    /**
     * Keyed by ids from nextID; Right carries the result text and Left carries the client's error
     * message.
     */
    var callbacks = Map[Int, Either[String, String] => Unit]()
    /**
     * Runs on the FX side through inFX. An id with no entry, for example one already removed by
     * cleanupID, is only logged.
     */
    def setCommandResult(id : Int, result : String) : Unit = {
      inFX {
        if (!callbacks.isDefinedAt(id)) {
          logger.warn("Callback "+id+" is not defined! (Changed View?)")
        } else {
          callbacks(id)(Right(result))
        }
      }
    }
    def setCommandResultError(id : Int, result : String) : Unit = {
      inFX {
        if (!callbacks.isDefinedAt(id)) {
          logger.warn("Callback "+id+" is not defined! (Changed View?)")
        } else {
          callbacks(id)(Left(result))
        }
      }
    }

    override def loadJSFile(url: URL): Unit = loadJSFileMemoizeHelper(url)

    /**
     * Goes through memoize, keyed by the URL. The stream is read as one string, closed even if
     * reading fails, and sent as a global script.
     */
    private val loadJSFileMemoizeHelper: URL => Unit = memoize((url: URL) => {
      assert(url != null, "loadJSFile: The url was null!")
      val file = scala.io.Source.fromInputStream(url.openStream())
      executeScriptGlobal(try file.mkString finally file.close())
    })

    override def loadCSSFile(url: URL): Unit = loadCSSFileMemoizeHelper(url)

    private val loadCSSFileMemoizeHelper: URL => Unit = memoize((url: URL) => {
      assert(url != null, "loadJSFile: The url was null!")
      val file = scala.io.Source.fromInputStream(url.openStream())
      var css = try file.mkString finally file.close();
      // Backslashes are escaped first so that the backslashes added by later steps are not
      // doubled: a"b becomes a\"b. The result is placed in a double-quoted JS string and set as a
      // new style element in the document head.
      val escapedCss = css.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r")
      executeScript("var cssElem=document.createElement('style');cssElem.textContent = \"" + escapedCss + "\";" +
        "document.head.appendChild(cssElem);")
    })

    /**
      * Runs a piece of JavaScript code on the client.
      */
    override def executeScript(code: java.lang.String): Unit = {
      // for javadoc, refer to the webapi doc
      val id = nextID()
      // The id is consumed even though no callback is kept for it, so later ids skip it.
      inFX {
        addCommand(new Data.DefaultCommand(id, code))
      }
    }

    override def executeScriptGlobal(code: String): Unit = {
      // for javadoc, refer to the webapi doc
      val id = nextID()
      inFX {
        addCommand(new Data.DefaultCommandGlobal(id, code))
      }
    }

    /**
     * Blocks the calling thread on a latch until the listener fires. It is refused on the FX
     * application thread, because registering the listener and delivering the result both run
     * through inFX.
     */
    override def executeScriptWithReturn(code: java.lang.String) : String = {
      if(Platform.isFxApplicationThread()){
        throw new Exception("Please make sure that you call this method not from FX application thread.")
      }
      var returnResult : String = null;
      val latch = new CountDownLatch(1);
      inFX {
        executeScriptWithListener(code, new ScriptResultListener {
          override def handle(result: String): Unit = {
            returnResult = result
            latch.countDown();
          }
        })
      }

      try{
        // await returns false on timeout instead of throwing. Since a client error only gets
        // logged and never calls the listener, null is returned after the wait in both cases.
        latch.await(60, TimeUnit.SECONDS)
      } catch {
        case _: Throwable => logger.info("WebAPIImpl: time out while executing javascript.")
      }
      returnResult
    }

    /**
     * On error the message is only logged, and the listener is not called.
     */
    def executeScriptWithListener(code: java.lang.String, listener: ScriptResultListener) : Unit = {
      val id = nextID()
      def handleEither(x : Either[String, String]): Unit = {
        x match {
          case Right(x) => listener.handle(x)
          case Left(x) => logger.error("Javascript Error: "+ x)
        }
      }
      callbacks += id -> (handleEither _)
      inFX {
        addCommand(new Data.DefaultCommandReturn(id, code))
      }
    }

    /**
     * Logs the error and also fails the future, so callers see the client's message as an
     * exception.
     */
    override def executeScriptWithFuture(code: java.lang.String): CompletableFuture[java.lang.String] = {
      val id = nextID()
      val future = new CompletableFuture[String]
      def handleEither(x : Either[String, String]): Unit = {
        x match {
          case Right(x) => future.complete(x)
          case Left(x) =>
            logger.error("Javascript Error: "+ x)
            future.completeExceptionally(new Exception(x))
        }
      }
      callbacks += id -> (handleEither _)
      inFX {
        addCommand(new Data.DefaultCommandReturn(id, code))
      }
      future
    }

    /**
     * Used only for JS names, separately from lastID, so names and ids can differ.
     */
    var counter = 0

    def createUniqueJSName(): String = {
      createUniqueJSName("jpro-")
    }

    /**
     * With prefix "jpro-" and counter at 4, the result is "jpro-5".
     */
    def createUniqueJSName(prefix: String): String = {
      counter += 1
      return prefix + counter
    }

    override def executeScriptWithVariable(code : java.lang.String): JSVariable = {    JS.eval(code)  }
    override def executeJSAsync(code: String): CompletableFuture[JSVariable] = JS.evalFuture(code)
    override def executeJSAsyncPromise(code: String): JSVariable = JS.evalAsync(code)

    override def createPublicFile(url : URL): String = {
      createPublicFileImpl(url, false, () => {})
    }

    override def downloadURL(url : URL) : Unit = {
      downloadURL(url, () => {})
    }
    override def downloadURL(url : URL, cleanup : Runnable) : Unit = {
      // Publishes the URL under the download folder, then builds an anchor with a download
      // attribute and clicks it. The quoted URL has the instance id appended as a query parameter.
      var urlStr : String = createPublicFileImpl(url, true, cleanup)
      urlStr = JSONObject.quote(urlStr)
      executeScript(s"""var linkEl = document.createElement("a");
                       |linkEl.setAttribute("download", "");
                       |linkEl.href = $urlStr + "?instanceID=$instanceID";
                       |linkEl.click();""".stripMargin)
    }

    override def downloadResource(res : String) : Unit = {
      downloadResource(res, () => {})
    }
    override def downloadResource(res : String, cleanup : Runnable) : Unit = {
       // getResource returns null for a missing resource, which createPublicFileImpl rejects with
       // a NullPointerException.
       downloadURL(getClass().getResource(res), cleanup)
    }

    override def openLocalURL(url : URL) : Unit = {
      // Published under the plain resources folder with a no-op cleanup, then opened in a new tab.
      var urlStr : String = createPublicFileImpl(url, false, () => {});
      urlStr = JSONObject.quote(urlStr)
      executeScript("window.open("+urlStr+", '_blank');")
    }

    override def openLocalResource(res : String) : Unit = {
      openLocalURL(getClass().getResource(res))
    }

    /**
      * Rebinds window.location to [[url]] in the current tab
      *
      * @param url the url to open
      */
    override def openURL(url : String) : Unit = {
      // JSONObject.quote turns the URL into a JS string literal, e.g. a"b becomes "a\"b", before
      // it is placed in the script.
      var quoted = JSONObject.quote(url);
      executeScript("window.location.href = " + quoted + ";")
    }

    override def openURLAsTab(url : String) : Unit = {
      var quoted = JSONObject.quote(url);
      executeScript("window.open("+quoted+", '_blank');")
    }

    override def openURLAsPopup(url : String) : Unit = {
      var quoted = JSONObject.quote(url);
      executeScript("window.open("+quoted+",'_blank','height=500,width=400,left=100,top=100,resizable=yes,scrollbars=yes,toolbar=yes,menubar=no,location=no,directories=no, status=yes');");
    }

    def openStageAsPopup(stage : Stage) : Unit = {
      if (stage == null) {
        throw new NullPointerException("The provided stage was null");
      }
      // The stage becomes its own instance, and the client opens /jpro/stage/<id> on the same
      // server in a sized popup window.
      val id = WebAPIImpl.registerStage(stage)
      executeScript("window.open('//"+getServer()+"/jpro/stage/"+id+"','_blank','height=500,width=400,left=100,top=100,resizable=yes,scrollbars=yes,toolbar=yes,menubar=no,location=no,directories=no, status=yes');");
    }

    /**
      * Registers a window with the current webAPI
      * @param window the window to register
      * @return the instance id of the registered window
      */
    def registerWindow(window: Window): String = {
      WebAPIImpl.registerStage(window)
    }

    def openStageAsTab(stage : Stage) : Unit = openStageAsTab(stage, "_blank")

    override def openStageAsTab(stage : Stage, target : String) : Unit = {
      if (stage == null) {
        throw new NullPointerException("The provided stage was null");
      }
      // Target names without spaces only; this is checked only when assertions are enabled. The
      // target is quoted before use.
      assert(!target.contains(" "), "The target must not contain whitespaces!")
      val id = WebAPIImpl.registerStage(stage)
      executeScript("window.open('//"+getServer()+"/jpro/stage/"+id+"', "+JSONObject.quote(target)+");");
    }

    def makeFileUploadNode(node : Node) : FileUploader = {
      // adding the uploader to the node
      node.fileUploaderImpl.singleFileActivated = true
      node.fileUploaderImpl
    }

    def makeMultiFileUploadNode(node : Node) : MultiFileUploader = {
      // adding the uploader to the node
      node.fileUploaderImpl
    }

    def createJSFile(objectURL : String, filename : String, size : Long) : JSFile = {
      // The object-level factory also registers the JSFile in jsFileMap under its id.
      WebAPIImpl.createJSFileImpl(stage, filename, size, objectURL)
    }

    override def layoutRoot(scene: Scene): Unit = {
      // Layout runs only while the scene is attached to a window; otherwise the call does nothing.
      if (scene.window != null) {
        scene.layoutRoot()
      } else {
        // This can be the case if:
        // - This scene was never layouted
        // - This scene was recently detached and is currently not attached.
      }
    }

    override def requestLayout(scene: Scene): Unit = {
      layoutRoot(scene)
    }

    override def runAfterUpdate(runnable: Runnable): Unit = {
      runAfterUpdateTasks ::= (() => runnable.run())
    }

    /**
     * Registers the normalized URL with a cleanup runnable that marks cleanedUp and then runs
     * onCleanup. It schedules that cleanup after the in(1.m) delay and returns respath, the folder
     * and the encoded URL; with download true the folder is "/resourcesdownload/".
     */
    def createPublicFileImpl(url : URL, download : Boolean = false, onCleanup : Runnable) : String = {
      lazy val cleanedUpBindable : Bindable[Boolean] = bindable(1, "WebAPIImpl.scala:564")  <<= false
      def cleanedUp = cleanedUpBindable()
      if (url == null) {
        throw new NullPointerException("The provided url was null.");
      }
      val query = ""
      val normalized = normalizeURL(url)
      assert(clientInfo != null, "We don't know the Servername yet!")
      // The key is the lowercased ASCII form of the normalized URI, matching the lowercasing done
      // in isPublicURL and cleanup.
      val publicURL = normalized.toURI.toASCIIString.toLowerCase + query
      publicURLS += ((publicURL, (() => {
        inFX {cleanedUpBindable := true}
        onCleanup.run()
      }) : Runnable))
      // While the entry is not yet cleaned up, a timer from in(1.m) calls cleanup for this URL.
      when(!cleanedUp) ==> {
          in(1.m) --> {
            cleanup(publicURL)
          }
        }
      val folder = if(download) "/resourcesdownload/" else "/resources/"
      return clientInfo.respath + folder + simplifyAndEncode(normalized.toURI.toASCIIString) + query
    }

    override def setLossless(image : Image, value : Boolean) : Unit = {
      image.lossless = value
    }

    override def getInstanceInfo() : com.dalnodor.webapi.InstanceInfo = {
      new JavaInstanceInfoImpl(toExtendStage(stage).instance)
    }
    override def closeInstance() : Unit = {
      toExtendStage(stage).instance.dispose("WebAPI.closeInstance")
    }
  }

  /**
   * Per-node extension: a lazily created uploader and a random id, registered on first access.
   */
  class ExtendNode(x:Node) {
    lazy val fileUploaderImpl = new FileUploaderImpl(x)

    def webAPIID:Long = webAPIIDBindable()

    /**
     * Computed once on first read. The node is stored weakly under the id, and the entry is
     * removed with runLater after the node is collected.
     */
    lazy val webAPIIDBindable: ROBindable[Long] = bindable[Long](1, "WebAPIImpl.scala:700") <<= {
      val id = math.abs(random(RandomGenerator.randomLong))
      webAPIIDToNode += id -> new java.lang.ref.WeakReference[Node](x)
      x.onCleanup {
        runLater {
          webAPIIDToNode -= id
        }
      } (Detectors.PhantomBasedCleanupDetector)
      id
    }
  }

  // The extension is stored in the node's extension map and created on first access.
  implicit final def toExtendNode(fresh:Node):ExtendNode = {
    // Same lookup-or-create pattern as toExtendStage, with its own marker key, so each node gets
    // one ExtendNode.
    val map = NodeAllowsExtension(fresh).extensionMap
    val existing = map.get(extensionMarkerExtendNode)
    if (existing != null) {
      existing.asInstanceOf[ExtendNode]
    } else {
      val extension = new ExtendNode(fresh)
      map.put(extensionMarkerExtendNode, extension)
      extension
    }
  }

  /**
   * Weak references let nodes be collected. getNodeByID throws for an unknown id and returns null
   * for a collected node whose entry is not yet removed.
   */
  var webAPIIDToNode = Map[Long, java.lang.ref.WeakReference[Node]]()

  def getNodeByID(id: Long) = {
    webAPIIDToNode(id).get()
  }

  /**
   * Same weak registry pattern as for nodes, but for JSFileImpl instances, keyed by their random
   * id.
   */
  var jsFileMap = Map[Long, java.lang.ref.WeakReference[JSFileImpl]]()
  def getJSFileByID(id: Long) = {
    jsFileMap(id).get()
  }

  def createJSFileImpl(window: Window, filename : String, size : Long, _objectURL: String) = {
    // The file's WebAPI is the root window's one from getWebAPI, so files from owned windows share
    // it.
    val res = new JSFileImpl(getWebAPI(window), filename, size, _objectURL)
    jsFileMap += res.id -> new java.lang.ref.WeakReference[JSFileImpl](res)
    val resID = res.id
    one.jpro.jmemorybuddy.CleanupDetector.onCleanup(res, () => {
      runLater {
        jsFileMap -= resID
      }
    })
    res
  }

  private[this] val extensionMarkerExtendNode: Object = new Object

  /**
   * One uploader per node. Almost all of its properties are derived from jsFileO through the
   * bindings below, so setJSFile is the single input that drives them.
   */
  class FileUploaderImpl(node : Node) extends FileUploader with MultiFileUploader {
    /*
     * Set when the node was made a single file uploader.
     */
    var singleFileActivated = false

    lazy val _uploadedFile = new SimpleObjectProperty[File]()
    def uploadedFileProperty() : ReadOnlyObjectProperty[File] = _uploadedFile
    lazy val uploadedFileBindable : Bindable[File] = _uploadedFile
    def uploadedFile = uploadedFileBindable()
    def uploadedFile_=(value : File) = uploadedFileBindable() = value

    lazy val _selectedFile = new SimpleStringProperty("");
    def selectedFileProperty() : ReadOnlyStringProperty = _selectedFile
    lazy val selectedFileBindable : Bindable[String] = _selectedFile
    def selectedFile = selectedFileBindable()
    def selectedFile_=(value : String) = selectedFileBindable() = value

    lazy val _selectedFileSize = new SimpleIntegerProperty(0);
    def selectedFileSizeProperty() : ReadOnlyIntegerProperty = _selectedFileSize
    lazy val selectedFileSizeBindable : Bindable[Int] = _selectedFileSize
    def selectedFileSize = selectedFileSizeBindable()
    def selectedFileSize_=(value : Int) = selectedFileSizeBindable() = value

    lazy val _supportedExtensions = javafx.collections.FXCollections.observableArrayList[String]()
    def supportedExtensions : ObservableList[String] = _supportedExtensions
    lazy val supportedExtensionsListBindable : Bindable[List[String]] = _supportedExtensions
    def supportedExtensionsList = supportedExtensionsListBindable()
    def supportedExtensionsList_=(value : List[String]) = supportedExtensionsListBindable() = value

    lazy val _selectionMode = new SimpleObjectProperty[javafx.scene.control.SelectionMode](javafx.scene.control.SelectionMode.SINGLE);
    def selectionModeProperty() : ObjectProperty[javafx.scene.control.SelectionMode] = _selectionMode
    lazy val selectionModeBindable : Bindable[javafx.scene.control.SelectionMode] = _selectionMode
    def selectionMode = selectionModeBindable()
    def selectionMode_=(value : javafx.scene.control.SelectionMode) = selectionModeBindable() = value

    lazy val _selectFileOnDrop = new SimpleBooleanProperty(false);
    def selectFileOnDropProperty() : BooleanProperty = _selectFileOnDrop
    lazy val selectFileOnDropBindable : Bindable[Boolean] = _selectFileOnDrop
    def selectFileOnDrop = selectFileOnDropBindable()
    def selectFileOnDrop_=(value : Boolean) = selectFileOnDropBindable() = value

    lazy val _selectFileOnClick = new SimpleBooleanProperty(false);
    def selectFileOnClickProperty() : BooleanProperty = _selectFileOnClick
    lazy val selectFileOnClickBindable : Bindable[Boolean] = _selectFileOnClick
    def selectFileOnClick = selectFileOnClickBindable()
    def selectFileOnClick_=(value : Boolean) = selectFileOnClickBindable() = value

    lazy val _progress = new SimpleDoubleProperty();
    def progressProperty() : ReadOnlyDoubleProperty = _progress
    lazy val progressBindable : Bindable[Double] = _progress
    def progress = progressBindable()
    def progress_=(value : Double) = progressBindable() = value

    lazy val _jsFile = new SimpleObjectProperty[JSFile]();
    def jsFileProperty() : ReadOnlyObjectProperty[JSFile] = _jsFile
    lazy val jsFileBindable : Bindable[JSFile] = _jsFile
    def jsFile = jsFileBindable()
    def jsFile_=(value : JSFile) = jsFileBindable() = value

    lazy val _onFileSelected = new SimpleObjectProperty[FileSelectedListener]();
    def onFileSelectedProperty() : ObjectProperty[FileSelectedListener] = _onFileSelected

    lazy val _fileDragOver = new SimpleBooleanProperty(false);
    override def fileDragOverProperty() : BooleanProperty = _fileDragOver
    lazy val fileDragOverBindable : Bindable[Boolean] = _fileDragOver
    def fileDragOver = fileDragOverBindable()
    def fileDragOver_=(value : Boolean) = fileDragOverBindable() = value

    lazy val _filesDragOverTypes = javafx.collections.FXCollections.observableArrayList[String]()
    def getFilesDragOverTypes : ObservableList[String] = _filesDragOverTypes
    lazy val filesDragOverTypesBindable : Bindable[List[String]] = _filesDragOverTypes
    def filesDragOverTypes = filesDragOverTypesBindable()
    def filesDragOverTypes_=(value : List[String]) = filesDragOverTypesBindable() = value

    lazy val _shouldCreateObjectURL = new SimpleBooleanProperty(false);
    def shouldCreateObjectURLProperty() : BooleanProperty = _shouldCreateObjectURL
    lazy val shouldCreateObjectURLBindable : Bindable[Boolean] = _shouldCreateObjectURL
    def shouldCreateObjectURL = shouldCreateObjectURLBindable()
    def shouldCreateObjectURL_=(value : Boolean) = shouldCreateObjectURLBindable() = value

    lazy val _objectURL = new SimpleObjectProperty[JSVariable]();
    def objectURLProperty() : ObjectProperty[JSVariable] = _objectURL
    lazy val objectURLBindable : Bindable[JSVariable] = _objectURL
    def objectURL = objectURLBindable()
    def objectURL_=(value : JSVariable) = objectURLBindable() = value

    lazy val _onFilesSelected = new SimpleObjectProperty[Consumer[util.List[JSFile]]]();
    def onFilesSelectedProperty() : ObjectProperty[Consumer[util.List[JSFile]]] = _onFilesSelected

    /**
     * Derived; true only while selectionMode is MULTIPLE.
     */
    lazy val multipleBindable : ROBindable[Boolean] = bindable(1, "WebAPIImpl.scala:777") <<-- (selectionMode == SelectionMode.MULTIPLE)
    def multiple : Boolean = multipleBindable()

    /**
     * None until setJSFile is called; every derived property falls back to its default while it is
     * None.
     */
    lazy val jsFileOBindable : Bindable[Option[JSFileImpl]] = bindable[Option[JSFileImpl]](1, "WebAPIImpl.scala:779") <<= None
    def jsFileO : Option[JSFileImpl] = jsFileOBindable()
    def jsFileO_=(x:Option[JSFileImpl]):Unit = jsFileOBindable() = x

    def setJSFile(_jsFile : JSFileImpl) : Unit = {
      jsFileO = Some(_jsFile)
    }

    // With no file, progress is 0, size 0, name "", and both the uploaded file and the object URL
    // are null. The size is cut down with toInt, so 3000000000 becomes -1294967296.
    progressBindable <-- jsFileO.map[Double](_.progress).getOrElse(0.0);
    selectedFileSizeBindable <-- jsFileO.map[Int](_.getFileSize().toInt).getOrElse(0);
    selectedFileBindable <-- jsFileO.map[String](_.getFilename()).getOrElse("");
    uploadedFileBindable <-- jsFileO.map[File](_.uploadedFile).getOrElse(null);
    objectURLBindable <-- jsFileO.map[JSVariable](_.objectURL).getOrElse(null);
    jsFileBindable <-- jsFileO.getOrElse(null)
    // True while at least one drag-over type is listed.
    fileDragOverBindable <-- (filesDragOverTypes.size > 0)

    override def uploadFile(): Unit = {
      // Needs a selected file. The JSFile's own uploadFile then sends at most one upload command.
      if (jsFileO.isEmpty) {
        throw new IllegalStateException("No file was selected!")
      }
      jsFileBindable.get().uploadFile()
    }
  }

  object WebAPIStaticImpl extends WebAPIStatic {

    /**
     * Static counterpart of makeFileUploadNode, setting the same single-file flag on the node's
     * shared uploader.
     */
    override def makeFileUploadNodeStatic(node: Node): FileUploader = {
      // adding the uploader to the node
      node.fileUploaderImpl.singleFileActivated = true
      node.fileUploaderImpl
    }

    override def makeMultiFileUploadNodeStatic(node: Node): MultiFileUploader = {
      // adding the uploader to the node
      node.fileUploaderImpl
    }

    override def setLosslessStatic(image: Image, value: Boolean) : Unit = {
      image.lossless = value
    }

    def createVirtualImage(url : String, w : Int, h : Int) : Image = {
      UtilImages.createVirtualImage(url, w, h)
    }

    def createVirtualImage(url : String, w : Int, h : Int, jproServerAsProxy: Boolean) : Image = {
      UtilImages.createVirtualImage(url, w, h, jproServerAsProxy)
    }

    override def getServerInfo() : com.dalnodor.webapi.ServerInfo = {
      new JavaServerInfoImpl()
    }

  }

}
