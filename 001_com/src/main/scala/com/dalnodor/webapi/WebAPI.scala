/*
 * Declares what an application can do with its browser client, and a companion that routes static
 * calls to an implementation the server registers. The abstract class only declares methods. The
 * companion holds three volatile references set by setWebAPIImpl, and each static entry point
 * first checks that a class is registered, throwing IllegalStateException if not.
 * getWebAPI(Window) calls the registered class's static getWebAPI through reflection,
 * getWebAPI(Node, consumer) goes to the registered callback, and the remaining calls go to the
 * WebAPIStatic object.
 */
package com.dalnodor.webapi

import java.io.File
import java.net.URL
import java.util
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.function.{BiConsumer, Consumer}

import javafx.beans.property.{BooleanProperty, ObjectProperty, ReadOnlyBooleanProperty, ReadOnlyDoubleProperty, ReadOnlyIntegerProperty, ReadOnlyObjectProperty, ReadOnlyStringProperty}
import javafx.collections.{ObservableList, ObservableMap}
import javafx.geometry.Rectangle2D
import javafx.scene.image.Image
import javafx.scene.{Node, Scene}
import javafx.stage.{Stage, Window}

/**
 * What an application running on the server can do in its client: run JavaScript, open URLs and
 * stages, serve and upload files, read the client's settings. `WebAPI.getWebAPI` gives the WebAPI
 * of a stage or of a node's window.
 */
abstract class WebAPI {
  def js: com.dalnodor.webapi.js.JS
  def getInstanceID: String
  def getServer(): String
  def getBrowserURL(): String

  /**
   * The script calls differ in how the result comes back: not at all, as a returned string,
   * through a listener, as a future, or as a JSVariable that names the result in the client.
   */
  def executeScript(code: String): Unit
  def executeScriptGlobal(code: String): Unit
  def executeScriptWithReturn(code: String): String
  def executeScriptWithListener(code: String, listener: ScriptResultListener): Unit
  def executeScriptWithFuture(code: String): CompletableFuture[String]
  def executeScriptWithVariable(code: String): JSVariable
  def executeJSAsync(code: String): CompletableFuture[JSVariable]
  def executeJSAsyncPromise(code: String): JSVariable

  /**
   * These make server-side nodes, strings and Java callbacks reachable by name from the client's
   * JavaScript; the overloads without a name return a JSVariable to refer to them.
   */
  def registerValue(name: String, value: Node): Unit
  def registerValue(name: String, value: String): Unit
  def registerJavaFunction(name: String, javaFun: WebCallback): Unit
  def registerJavaFunction(javaFun: WebCallback): JSVariable
  def registerJavaFunctionWithVariable(javaFun: Consumer[JSVariable]): JSVariable
  def getElement(node: Node): JSVariable
  def getHTMLViewElement(node: HTMLView): JSVariable
  def wrapNode(tag: String, node: Node): JSVariable
  def createUniqueJSName(): String
  def createUniqueJSName(prefix: String): String

  def loadJSFile(url: URL): Unit
  def loadCSSFile(url: URL): Unit

  def getCookies(): ObservableMap[String, String]
  def setCookie(key: String, value: String): Unit
  def deleteCookie(key: String): Unit
  def getWebsocketCookies(): util.Map[String, String]
  def isMobile(): Boolean
  def getLanguage(): String
  def getLanguages(): util.List[String]
  def getLocale(): Locale
  def getTimeZone(): TimeZone
  def getHeaders(): util.Map[String, util.List[String]]
  def getBrowserSize(): Rectangle2D
  /**
   * darkMode and devicePixelRatio come as read-only properties as well as getters, so a layout can
   * follow changes.
   */
  def darkMode: ReadOnlyBooleanProperty
  def isDarkMode(): Boolean
  def devicePixelRatio: ReadOnlyDoubleProperty
  def getDevicePixelRatio(): Double

  def openURL(url: String): Unit
  def openURLAsTab(url: String): Unit
  def openURLAsPopup(url: String): Unit
  def openStageAsPopup(stage: Stage): Unit
  def openStageAsTab(stage: Stage): Unit
  def openStageAsTab(stage: Stage, target: String): Unit
  def registerWindow(window: Window): String

  def createPublicFile(url: URL): String
  def downloadURL(url: URL): Unit
  def downloadURL(url: URL, cleanup: Runnable): Unit
  def downloadResource(res: String): Unit
  def downloadResource(res: String, cleanup: Runnable): Unit
  def openLocalURL(url: URL): Unit
  def openLocalResource(res: String): Unit

  def makeFileUploadNode(node: Node): WebAPI.FileUploader
  def makeMultiFileUploadNode(node: Node): WebAPI.MultiFileUploader
  def createJSFile(objectURL: String, filename: String, size: Long): WebAPI.JSFile

  def addInstanceCloseListener(listener: InstanceCloseListener): Unit
  def removeInstanceCloseListener(listener: InstanceCloseListener): Unit
  def getInstanceInfo(): InstanceInfo
  def closeInstance(): Unit

  def layoutRoot(scene: Scene): Unit
  def requestLayout(scene: Scene): Unit
  def runAfterUpdate(runnable: Runnable): Unit
  def setLossless(image: Image, value: Boolean): Unit
}

object WebAPI {
  /** A file the user selected in the client. */
  trait JSFile {
    def getFilename(): String
    def getFileSize(): Long
    /**
     * The object URL comes back as a JSVariable here, while createJSFile takes it as a plain
     * string.
     */
    def getObjectURL(): JSVariable
    def progressProperty(): ReadOnlyDoubleProperty
    def uploadedFileProperty(): ReadOnlyObjectProperty[File]
    def uploadFile(): Unit
    def getUploadedFileFuture: CompletableFuture[File]
  }

  trait FileSelectedListener {
    def handle(filename: String): Unit
  }

  /** A node that selects one file (by click or drop) and uploads it. */
  trait FileUploader {
    def selectedFileProperty(): ReadOnlyStringProperty
    def selectedFileSizeProperty(): ReadOnlyIntegerProperty
    def uploadedFileProperty(): ReadOnlyObjectProperty[File]
    def progressProperty(): ReadOnlyDoubleProperty
    def supportedExtensions: ObservableList[String]
    def selectFileOnDropProperty(): BooleanProperty
    def selectFileOnClickProperty(): BooleanProperty
    def fileDragOverProperty(): BooleanProperty
    def onFileSelectedProperty(): ObjectProperty[FileSelectedListener]
    def uploadFile(): Unit
  }

  /** A node that selects several files. */
  trait MultiFileUploader {
    def supportedExtensions: ObservableList[String]
    def selectionModeProperty(): ObjectProperty[javafx.scene.control.SelectionMode]
    def selectFileOnDropProperty(): BooleanProperty
    def selectFileOnClickProperty(): BooleanProperty
    def fileDragOverProperty(): BooleanProperty
    def onFilesSelectedProperty(): ObjectProperty[Consumer[util.List[JSFile]]]
  }

  /** What WebAPI offers without a WebAPI at hand. */
  trait WebAPIStatic {
    def makeFileUploadNodeStatic(node: Node): FileUploader
    def makeMultiFileUploadNodeStatic(node: Node): MultiFileUploader
    def setLosslessStatic(image: Image, value: Boolean): Unit
    def createVirtualImage(url: String, w: Int, h: Int): Image
    def createVirtualImage(url: String, w: Int, h: Int, jproServerAsProxy: Boolean): Image
    def getServerInfo(): ServerInfo
  }

  /**
   * Volatile, so a value set by setWebAPIImpl on one thread is seen by later calls on any other.
   */
  @volatile private var implClass: Class[_] = null
  @volatile private var getWebAPIImpl: BiConsumer[Node, WebAPIConsumer] = null
  @volatile private var staticImpl: WebAPIStatic = null

  /** Set by the server at start: the implementation that answers the static calls. */
  def setWebAPIImpl(cls: Class[_], getWebAPI: BiConsumer[Node, WebAPIConsumer], static: WebAPIStatic): Unit = {
    implClass = cls
    getWebAPIImpl = getWebAPI
    staticImpl = static
  }
  def setWebAPIImpl(cls: Class[_]): Unit = implClass = cls

  /**
   * The registered class is the marker that a server is running, and every static entry point goes
   * through this check.
   */
  private def impl: Class[_] = {
    if (implClass == null) throw new IllegalStateException("The WebAPI is only available when the application runs on the server.")
    implClass
  }
  /**
   * impl is called only for its check, so without a registered class the caller gets the
   * IllegalStateException with its message.
   */
  private def static: WebAPIStatic = {
    impl
    staticImpl
  }

  /** The WebAPI of a window (of the stage that owns it). */
  def getWebAPI(window: Window): WebAPI =
    // Calls the public static getWebAPI(Window) of the registered class with a null receiver,
    // which works only for a static method. An exception thrown inside it arrives wrapped in
    // InvocationTargetException.
    impl.getMethod("getWebAPI", classOf[Window]).invoke(null, window).asInstanceOf[WebAPI]

  /** Hands the WebAPI of the node's window to consumer, once the node is shown in a client. */
  def getWebAPI(node: Node, consumer: WebAPIConsumer): Unit = {
    // Checked first, so that with no server the caller gets the IllegalStateException from impl.
    impl
    getWebAPIImpl.accept(node, consumer)
  }

  /**
   * Each of these passes its arguments unchanged to the registered WebAPIStatic, after the check
   * in static.
   */
  def makeFileUploadNode(node: Node): FileUploader = static.makeFileUploadNodeStatic(node)
  def makeMultiFileUploadNode(node: Node): MultiFileUploader = static.makeMultiFileUploadNodeStatic(node)
  def setLossless(image: Image, value: Boolean): Unit = static.setLosslessStatic(image, value)
  def createVirtualImage(url: String, w: Int, h: Int): Image = static.createVirtualImage(url, w, h)
  def createVirtualImage(url: String, w: Int, h: Int, jproServerAsProxy: Boolean): Image = static.createVirtualImage(url, w, h, jproServerAsProxy)
  def getServerInfo(): ServerInfo = static.getServerInfo()
}
