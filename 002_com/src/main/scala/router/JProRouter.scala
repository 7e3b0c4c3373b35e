/*
 * Sends each URL path to the jpro controller's action for it: a view's websocket, resources shown
 * or downloaded, uploads by numeric file ID, and the two statistics endpoints.
 */
package router

import javax.inject.Inject

import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

/** The server's routes. */
class JProRouter @Inject()(controller: controllers.jpro) extends SimpleRouter {
  override def routes: Routes = {
    case GET(p"/app/$name/ws") => controller.app(name)
    case GET(p"/resources/$path*") => controller.resource(path, download = false)
    case GET(p"/resourcesdownload/$path*") => controller.resource(path, download = true)
    case POST(p"/upload/${long(fileID)}") => controller.upload(fileID)
    case GET(p"/info/stats") => controller.info
    case GET(p"/api/stats") => controller.api
    // Because this case comes last, every request the cases above miss, of any method, goes to the
    // apps' request handlers.
    case rh => controller.other(rh.path)
  }
}
