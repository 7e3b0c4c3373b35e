/*
 * Stand-in for the browser client and its script (the maker's, not part of this project): a
 * protocol client that opens a view's websocket, says it is a desktop client, sends its
 * ClientInfo, decodes and keeps what the server streams, and sends the input it is told to.
 */
package client

import java.net.URI
import java.net.http.{HttpClient, WebSocket}
import java.nio.ByteBuffer
import java.util.concurrent.{CompletionStage, LinkedBlockingQueue, TimeUnit}

import boopickle.Default._
import com.dalnodor.meta.util.GZip
import p.Data._
import p.Data.Input._
import p.Dataimports._

class StandInClient(server: String, app: String, query: String = "", info: ClientInfo = ClientInfo(browserWidth = 400, browserHeight = 300)) {
  /** Every message received, in order. */
  val messages = new LinkedBlockingQueue[ServerMessage]()
  @volatile var closed = false
  /** The tokens the server sent, by id, as they stand now. */
  @volatile var tokens: Map[Int, Token] = Map.empty
  @volatile var root: Option[Result] = None

  private val listener = new WebSocket.Listener {
    private var buffer = new java.io.ByteArrayOutputStream()
    override def onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage[_] = {
      val bytes = new Array[Byte](data.remaining()); data.get(bytes); buffer.write(bytes)
      if (last) {
        val message = Unpickle[ServerMessage].fromBytes(ByteBuffer.wrap(GZip.unzip(buffer.toByteArray)))
        buffer = new java.io.ByteArrayOutputStream()
        message match {
          case d: ServerMessageData => apply(d)
          case _ =>
        }
        messages.put(message)
      }
      ws.request(1); null
    }
    override def onClose(ws: WebSocket, code: Int, reason: String): CompletionStage[_] = { closed = true; null }
    override def onError(ws: WebSocket, error: Throwable): Unit = closed = true
  }

  val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
    .buildAsync(URI.create(s"ws://$server/app/$app/ws" + (if (query.isEmpty) "" else "?" + query)), listener).join()

  socket.sendBinary(ByteBuffer.wrap("DESKTOP_CLIENT".getBytes("UTF-8")), true).join()
  send(ClientMessageInput(List(info)))

  def send(message: ClientMessage): Unit = {
    val pickled = Pickle.intoBytes(message)
    val bytes = new Array[Byte](pickled.remaining())
    pickled.get(bytes)
    socket.sendBinary(ByteBuffer.wrap(bytes), true).join()
  }
  def input(tokens: InputToken*): Unit = send(ClientMessageInput(tokens.toList))
  def close(reason: String): Unit = send(ClientMessageClose(reason))

  private def apply(d: ServerMessageData): Unit = synchronized {
    var t = tokens -- d.deletes
    d.adds.zipWithIndex.foreach { case (token, i) => t += (d.startID + i) -> token }
    t ++= d.changes
    tokens = t
    d.result.foreach(r => root = Some(r))
  }

  /** The token an ID stands for. */
  def resolve[A](id: ID[A]): A = tokens(id.id).asInstanceOf[A]

  /** The NodePart inside a node's token: every part starts with the part it extends. */
  private def node(id: ID[NodeToken]): NodePart = {
    def find(t: Any): NodePart = t match {
      case n: NodePart => n
      case p: Product => find(p.productElement(0))
    }
    find(resolve(id))
  }
  private def children(id: ID[NodeToken]): List[ID[NodeToken]] = resolve(id) match {
    case p: ParentPart => resolve(p.children).list
    case r: RegionPart => resolve(r.parent.children).list
    case w: WebViewPart => resolve(w.parent.children).list
    case h: HTMLViewPart => resolve(h.region.parent.children).list
    case s: SVGViewPart => resolve(s.region.parent.children).list
    case _ => Nil
  }
  private def text(id: ID[NodeToken]): Option[String] = resolve(id) match {
    case t: TextPart => Some(resolve(t.text).s)
    case _ => None
  }
  private def scene: ScenePart = resolve(resolve(resolve(ID[WindowPart](root.get.id)).scene))
  private def sceneRoot: ID[NodeToken] = resolve(scene.root)

  /** The texts of the scene's text nodes, in tree order. */
  def texts: List[String] = {
    def walk(id: ID[NodeToken]): List[String] = text(id).toList ++ children(id).flatMap(walk)
    walk(sceneRoot)
  }

  /** The scene position of the centre of the text node showing s. */
  def positionOf(s: String): (Double, Double) = {
    def walk(id: ID[NodeToken], offset: (Double, Double)): Option[(Double, Double)] = {
      val n = node(id)
      val layout = resolve(n.layoutXY)
      val translate = resolve(n.translateXYZ)
      val here = (offset._1 + layout.x + translate.x, offset._2 + layout.y + translate.y)
      if (text(id).contains(s)) {
        val bounds = resolve(n.layoutBounds)
        Some((here._1 + bounds.min._1 + bounds.size._1 / 2, here._2 + bounds.min._2 + bounds.size._2 / 2))
      } else children(id).iterator.map(walk(_, here)).collectFirst { case Some(p) => p }
    }
    walk(sceneRoot, (0, 0)).getOrElse(throw new NoSuchElementException("no text " + s))
  }

  /** The focused text input, as the server reported it last. */
  def textInput: Option[TextInputControlInfo] = Option(resolve(scene.textInputControlInfo))

  private def mouse(t: MouseEventType, x: Double, y: Double, primary: Boolean): MouseEventToken =
    MouseEventToken(t, x, y, if (t == MouseMoved) MouseButtonNone else MouseButtonPrimary, false, false, false, false, false, primary, false, false)

  /** A click at the scene position (x, y). */
  def click(x: Double, y: Double): Unit =
    input(mouse(MouseMoved, x, y, false), mouse(MousePressed, x, y, true), mouse(MouseReleased, x, y, false))

  /** The text this client last sent, its own text until the server's version moves on. */
  @volatile private var typed: Option[TextInput] = None

  /** Types text into the focused text input: its new text, with the version the server last sent. */
  def typeText(s: String): Unit = textInput.foreach { info =>
    val old = typed.filter(t => t.id == info.textInput.id && t.version == info.textInput.version).getOrElse(info.textInput)
    val text = old.text + s
    typed = Some(TextInput(text, (text.length, text.length), old.id, info.textInput.version))
    input(TextInputToken(typed.get))
  }

  /** Waits for a message that satisfies f. */
  def await[T](timeoutSeconds: Int)(f: PartialFunction[ServerMessage, T]): T = {
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
    while (System.currentTimeMillis() < deadline) {
      val m = messages.poll(100, TimeUnit.MILLISECONDS)
      if (m != null && f.isDefinedAt(m)) return f(m)
    }
    throw new AssertionError("no such message within " + timeoutSeconds + " s")
  }

  /** Waits until f holds for what arrived. */
  def awaitState(timeoutSeconds: Int)(f: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
    while (!(try f catch { case _: Exception => false })) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("state not reached within " + timeoutSeconds + " s")
      Thread.sleep(50)
    }
  }
}

/**
 * `client.StandInClient host:port app [query]`: prints what arrives; reads commands from standard
 * input: `click x y`, `clicktext text`, `type text`, `resize w h`, `texts`, `close`.
 */
object StandInClient {
  def main(args: Array[String]): Unit = {
    val c = new StandInClient(args(0), args(1), if (args.length > 2) args(2) else "")
    new Thread(() => while (!c.closed) {
      c.messages.take() match {
        case d: ServerMessageData =>
          println(s"message ${d.messageID}: commands ${d.commands}, adds ${d.adds.length} from ${d.startID}, changes ${d.changes.size}, deletes ${d.deletes.size}, result ${d.result}")
          d.adds.collect { case DString(s) => s }.foreach(s => println("  text: " + s))
          d.changes.values.collect { case DString(s) => s }.foreach(s => println("  changed text: " + s))
        case e: ServerMessageExit => println("exit: " + e)
      }
    }).start()
    for (line <- scala.io.Source.stdin.getLines()) line.split(" ", 2).toList match {
      case "click" :: rest => val Array(x, y) = rest.head.split(" ").map(_.toDouble); c.click(x, y)
      case "clicktext" :: rest => val (x, y) = c.positionOf(rest.head); c.click(x, y)
      case "type" :: rest => c.typeText(rest.headOption.getOrElse(""))
      case "resize" :: rest => val Array(w, h) = rest.head.split(" ").map(_.toDouble); c.input(ChangedSize(w, h))
      case "texts" :: _ => println(c.texts.mkString(", "))
      case "close" :: _ => c.close(shared.SharedUtil.CloseReason.tabClosed)
      case other => println("unknown: " + other.mkString(" "))
    }
  }
}
