package shared

/** What server and client share. */
object SharedUtil {
  /** Why a view or an instance was closed, as the client and the close strategies name it. */
  object CloseReason {
    val tabClosed = "tab-closed"
    val disconnect = "disconnect"
    val afk = "afk"
    val background = "background"
  }
}
