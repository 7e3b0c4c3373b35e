package controllers

import java.io.File
import java.nio.file.Files
import javax.inject.Inject

import akka.actor.ActorSystem
import akka.stream.Materializer
import com.dalnodor.{ServerAPIImpl, WebAPIImpl}
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.server.{ServerHelper, ViewSerializerActor}
import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.meta.stream.UtilResource
import com.dalnodor.webapi.server.{Request => APIRequest}
import org.json.JSONObject
import play.api.libs.streams.ActorFlow
import play.api.mvc._
import simplefx.core._

import scala.concurrent.Future

/** The server's HTTP side: the websocket of a view, files, uploads, statistics, the apps' handlers. */
class jpro @Inject()(implicit system: ActorSystem, mat: Materializer) extends InjectedController with LoginControl {

  private def queries(request: RequestHeader): Map[String, String] = request.queryString.map { case (k, v) => k -> v.head }

  /** The websocket of one view of the named application. */
  def app(name: String): WebSocket = WebSocket.acceptOrResult[Array[Byte], Array[Byte]] { request =>
    val flow = ServerHelper.getResponse(name, queries(request)) match {
      case Left(exit) => ActorFlow.actorRef[Array[Byte], Array[Byte]](out => ViewSerializerActor.error(out, exit))
      case Right(appDef) => ActorFlow.actorRef[Array[Byte], Array[Byte]](
        out => ViewSerializerActor.props(out, appDef, request.getQueryString("newInstanceID"), request),
        bufferSize = Config.JPRO.websocketMailboxBufferSize)
    }
    Future.successful(Right(flow))
  }

  /**
   * A file made public through the WebAPI, or an image the serializer handed out (from the class
   * path, or the copy of an image's pixels).
   */
  def resource(path: String, download: Boolean): Action[AnyContent] = Action {
    val url = UtilResource.expandAndDecode(path)
    def isImageFile = url.startsWith("file:") && url.matches("(?i).*\\.(png|jpe?g|gif|bmp|webp|svg)$")
    if (WebAPIImpl.isPublicURL(url) || url.startsWith("jar:") || isImageFile || path.startsWith("cp://")) {
      try {
        val bytes = new java.net.URL(url).openStream().readAllBytes()
        val name = url.split('/').last
        val result = Ok(bytes).as(Option(java.net.URLConnection.guessContentTypeFromName(name)).getOrElse("application/octet-stream"))
        if (download) result.withHeaders(CONTENT_DISPOSITION -> ("attachment; filename=\"" + name + "\"")) else result
      } catch {
        case _: java.io.IOException => NotFound
      }
    } else NotFound
  }

  /** The file the client posts for a JSFile's upload; it completes that file's upload. */
  def upload(fileID: Long): Action[RawBuffer] = Action(parse.raw(Long.MaxValue)) { request =>
    val jsFile = try Option(WebAPIImpl.getJSFileByID(fileID)) catch { case _: NoSuchElementException => None }
    jsFile match {
      case None => NotFound
      case Some(f) =>
        val file = File.createTempFile("upload-", "-" + new File(f.getFilename()).getName)
        file.deleteOnExit()
        request.body.asFile.renameTo(file) || { Files.write(file.toPath, request.body.asBytes(Long.MaxValue).map(_.toArray).getOrElse(Array.emptyByteArray)); true }
        inFX { f.progress = 1.0; f.uploadedFile = file }
        Ok
    }
  }

  private def statsJSON: Result = Ok(new JSONObject(ServerInfo.stats).toString).as(JSON)
  /** The server's statistics, for the admin. */
  def info: Action[AnyContent] = Action { implicit request => check(statsJSON) }
  /** The server's statistics, for a client with the api key. */
  def api: Action[AnyContent] = Action { implicit request => checkAPIKey(statsJSON) }

  /** Any other request: the newest request handler of the apps that answers it, else 404. */
  def other(path: String): Action[RawBuffer] = Action(parse.raw) { request =>
    val body = request.body.asBytes().map(_.toArray).getOrElse(Array.emptyByteArray)
    val response = ServerAPIImpl.handleRequest(APIRequest(request.method, request.path, request.queryString, request.headers.toMap, body))
    if (response.isEmpty) NotFound
    else Status(response.status)(response.body).as(response.contentType).withHeaders(response.headers.toSeq: _*)
  }
}

object jpro {
  /** The hash a browser client sends first; clients without that script send DESKTOP_CLIENT. */
  val jprojshash: String = UtilResource.jproVersion + "-" + UtilResource.gitCommit
}
