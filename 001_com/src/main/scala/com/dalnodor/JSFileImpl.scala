/*
 * Wraps a file held by the browser, known by its object URL, name and size, as a JSFile with
 * observable upload progress and a resulting server-side File. uploadFile queues one UploadFile
 * command on the WebAPIImpl. Once uploadedFile turns non-null, the shared future completes with
 * it, so getUploadedFileFuture both starts the upload and returns that future.
 */
package com.dalnodor

import java.io.File

import javafx.beans.property.{ReadOnlyDoubleProperty, ReadOnlyObjectProperty}
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty

import org.json.JSONObject
import simplefx.core._
import com.dalnodor.webapi._
import com.dalnodor.webapi.WebAPI.JSFile

class JSFileImpl(webAPI : WebAPI, filename : String, size : Long, _objectURL : String) extends JSFile {

  lazy val _progress = new SimpleDoubleProperty(0);
  def progressProperty() : ReadOnlyDoubleProperty = _progress
  lazy val progressBindable : Bindable[Double] = _progress
  def progress = progressBindable()
  def progress_=(value : Double) = progressBindable() = value

  lazy val _uploadedFile = new SimpleObjectProperty[File](null);
  def uploadedFileProperty() : ReadOnlyObjectProperty[File] = _uploadedFile
  lazy val uploadedFileBindable : Bindable[File] = _uploadedFile
  def uploadedFile = uploadedFileBindable()
  def uploadedFile_=(value : File) = uploadedFileBindable() = value

  assert(_objectURL != null)
  assert(webAPI != null)

  /**
   * Random id; createJSFileImpl keys jsFileMap by it, and uploadFile sends it as a string.
   */
  val id = math.abs(random(RandomGenerator.randomLong))

  /**
   * The client expression is the quoted URL literal, and its cleanup code revokes that object URL.
   */
  val objectURL : JSVariable = new JSVariable(webAPI, JSONObject.quote(_objectURL), "URL.revokeObjectURL("+JSONObject.quote(_objectURL)+")")

  var uploadStarted = false

  def getObjectURL() : JSVariable = objectURL

  def getFileSize() : Long = size

  def getFilename() : String = filename

  private[dalnodor] def rawObjectURL : String = {
    // the objectURL without the surrounding string literal quoting
    _objectURL
  }

  def uploadFile() : Unit = {
    if (!uploadStarted) {
      // The flag turns later calls into no-ops, so at most one upload command is sent.
      uploadStarted = true
      webAPI.asInstanceOf[WebAPIImpl.WebAPIImpl].addCommand(new p.Data.UploadFile(id.toString, getFilename(), rawObjectURL))
    }
  }

  val f = new java.util.concurrent.CompletableFuture[File]()

  onceWhen(uploadedFile != null) --> {
    f.complete(uploadedFile);
  }

  def getUploadedFileFuture : java.util.concurrent.CompletableFuture[File] = {
    uploadFile()
    f
  }

}
