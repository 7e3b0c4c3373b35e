/*
 * Attaches export state to JavaFX images and turns images into URLs that a client can load. An
 * implicit conversion keeps one ExtImage per Image in a per-image extension map. Its ImageInfo
 * bindable starts from the image's own URL. For images without a reachable resource, it starts
 * instead from a PNG or JPEG written to a temp file named by the MD5 of its bytes. Dirty
 * notifications raise a counter, and considerUpdate re-encodes on a background thread, one run at
 * a time, until the stored counter catches up. Virtual images are bundled 1x1 placeholders given a
 * chosen size and URL, and ImageView gets a per-node extension that follows its image's info.
 */
package com.dalnodor.meta.stream

import java.awt.image.BufferedImage
import java.io._
import java.lang.ref.WeakReference
import java.net.URL
import java.nio.IntBuffer
import java.nio.file.Files
import java.awt.AlphaComposite;

import com.dalnodor.internal.config.Config;
import javafx.beans.property.ReadOnlyObjectPropertyBase
import javafx.embed.swing.SwingFXUtils
import javafx.scene.image.{Image, PixelFormat, PixelReader, WritablePixelFormat}
import javax.imageio.{IIOImage, ImageIO}
import org.apache.commons.codec.digest.DigestUtils
import simplefx.experimental._
import simplefx.core._
import simplefx.all._
import simplefx.macros.Extension
import simplefx.util.ReflectionUtil._

import scala.collection.JavaConverters._
import com.dalnodor.internal.jvmabstraction.API.ExtendImage

object UtilImages {
  /**
   * Identity key under which each image's ExtImage is stored in that image's extension map.
   */
  final private[this] val imageMarker = new Object

  final implicit def toExtImage(x: Image): ExtImage = {
    // one ExtImage per image, stored in the extension map of the image
    if (!Extension.weakMap.containsKey(x)) {
      // On first use a fresh map is both handed to Extension.setRef and stored behind a
      // WeakReference in weakMap, where the lookup below finds it.
      val map = new java.util.HashMap[AnyRef, AnyRef]()
      Extension.setRef(x, map, Extension.setRefProp((image: Image) => image.progressProperty))
      Extension.weakMap.put(x, new WeakReference(map))
    }
    val map = Extension.weakMap.get(x).get
    val v = map.get(imageMarker)
    // Reusing the stored instance matters because each ExtImage constructor replaces img.onDirty
    // and registers its own counter listener.
    if (v != null) {
      v.asInstanceOf[ExtImage]
    } else {
      val extension = new ExtImage(x)
      map.put(imageMarker, extension)
      extension
    }
  }

  /** Exported state of an image; updateCounter is raised whenever the image gets dirty */
  class ExtImage(img : Image) {
    /**
     * Read only when imageInfoBindable is first touched, and it reads lossless at that moment, so
     * both may be replaced before then, as createVirtualImageHelper does.
     */
    var initialImageFun : () => ImageInfo = () => createInitialImageInfo(img, lossless)
    var lossless : Boolean = true
    img.onDirty = () => {
      updateCounter = updateCounter + 1
    }
    /**
     * updateRunning allows one background encode at a time; latestUpdate is the counter value the
     * current imageInfo reflects.
     */
    var updateRunning : Boolean = false
    var latestUpdate : Int = 0
    lazy val imageInfoBindable : Bindable[ImageInfo] = {
      lazy val bindable = `:=`[ImageInfo](null)
      // Images without a reachable resource need their pixels encoded, so that work runs in the
      // background and the bindable holds null until it finishes; URL-backed images get their info
      // at once.
      if (isBrokenResource(img._getURL())) { // read resource for broken images
        FXFuture.runBackground(() => initialImageFun()).map { x =>
          bindable := x
        }
      } else {
        bindable := initialImageFun()
      }
      bindable
    }
    def imageInfo : ImageInfo = imageInfoBindable()
    def imageInfo_=(value:ImageInfo) : Unit = imageInfoBindable.set(value)

    lazy val updateCounterBindable : B[Int] = `:=`(0)

    def updateCounter : Int = updateCounterBindable()
    def updateCounter_=(value:updateCounterBindable.tt) = updateCounterBindable.set(value)

    /**
     * Example: the counter is 3 and latestUpdate is 1, so an encode starts on the next frame with
     * currentUpdate 3. If the counter reaches 5 meanwhile, the recursive call sees 3 != 5 and
     * starts another run.
     */
    def considerUpdate() : Unit = {
      if (!updateRunning && latestUpdate != updateCounter) {
        updateRunning = true
        nextFrame --> {
          val currentUpdate = updateCounter
          FXFuture.runBackground(() => createImageInfoCopy(img, lossless)).map { x =>
            imageInfoBindable := x
            latestUpdate = currentUpdate
            updateRunning = false
            considerUpdate()
          }
        }
      }
    }
    // The counter listener is registered through runLater, after construction; from then on every
    // counter change calls considerUpdate.
    runLater {
      updateCounterBindable --> {
        considerUpdate()
      }
    }
  }

  /**
   * Only a null URL or an absolute classpath path missing from the classpath counts;
   * "/missing.png" gives true, while "file:/a.png" gives false since it lacks the leading slash.
   */
  def isBrokenResource(x: String) = x == null || (x.startsWith("/") && getClass.getResource(x) == null)

  def createInitialImageInfo(img: Image, lossless: Boolean): ImageInfo = {

    // The copy must come before the buffer is dropped, because it reads the pixels that
    // deleteBufferOfImage clears.
    if (isBrokenResource(ExtendImage(img)._getURL())) { 
      val res = createImageInfoCopy(img, lossless)
      if (Config.isHeadless && Config.JPRO.deleteBufferOfImage) {
        deleteBufferOfImage(img);
      }
      res
    } else {
      createImageInfoURL(img)
    }
  }

  def createImageInfoURL(img: Image) : ImageInfo = {
    val url = ExtendImage(img)._getURL();
    // URLs starting with "http" (which includes https) pass through unchanged; all others go
    // through UtilResource.simplifyAndEncode.
    val urlEncoded = if (url.startsWith("http")) url else UtilResource.simplifyAndEncode(url);
    val highResURL = getHighResURL(url);
    val urlHighResEncoded = if (url.startsWith("http")) highResURL else UtilResource.simplifyAndEncode(highResURL);
    new ImageInfo {
      def normalURL = urlEncoded
      def highResURL = urlHighResEncoded
      // The size follows the image's width/height bindable, so infowh changes as the image loads.
      lazy val infowhBindable = <*>(img.whBindable).toROB
      def infowh = infowhBindable()
    }
  }

  def createImageInfoCopy(img: Image, lossless: Boolean) : ImageInfo = {
    // Points the image's internal url at the temp file's file: URL, then builds the info from that
    // URL.
    img.useReflection.url = imgToFile(img, img.lossless)
    createImageInfoURL(img)
  }


  def getHighResURL(url: String): String = {
    var highResURL : String = null;
    if (!url.startsWith("file:")) {
      highResURL = null;
    } else if (url.endsWith(".png")) {
      highResURL = url.dropRight(".png".length()) + "@2x.png";
    } else if (url.endsWith(".jpg")) {
      highResURL = url.dropRight(".jpg".length()) + "@2x.jpg";
    } else {
      highResURL = null
    }
    if (highResURL != null) {
      if (doesURLExist(highResURL)) {
        return highResURL;
      }
    }
    return url;
  }

  /**
   * A malformed URL throws MalformedURLException, which is an IOException, so bad strings also
   * give false; other exceptions propagate.
   */
  def doesURLExist(x: String): Boolean = {
    try {
      (new URL(x)).openStream().close()
      true
    } catch {
      case _: IOException => false
    }
  }

  /**
     * @return url string
     */
  def imgToFile(img: Image, lossless: Boolean, updating: Boolean = false): String = {
    // Lossless images become PNG through SwingFXUtils; others become JPEG from the alpha-free
    // TYPE_INT_RGB copy of fromFXImageFork, since JPEG holds no alpha. Any Throwable is logged and
    // "" returned instead of a URL.
    try {
      lazy val writers = ImageIO.getImageWritersByFormatName("JPEG").asScala.toList
      lazy val writer = writers.head
      val bufferedImage = if (lossless) SwingFXUtils.fromFXImage(img, null) else {
        fromFXImageFork(img, null)
      };

      assert(bufferedImage != null, "bufferedImage is null")
      val filetype = if (lossless) "png" else "jpeg"
      if (updating) 
        Util.logger.debug(s"updating writable image, lossless: $lossless filetype: $filetype img: $img")
      else      
        Util.logger.debug(s"workaround for image, lossless: $lossless filetype: $filetype img: $img")
      val baos = new ByteArrayOutputStream()
      val imageOutputStream = ImageIO.createImageOutputStream(baos)
      writer.setOutput(imageOutputStream)
      if (lossless) {
        // ImageIO.write returns false when no writer exists for the format; that is turned into an
        // exception and ends in the catch below.
        if (!ImageIO.write(bufferedImage, filetype, baos)) {
          throw new Exception("ImageIO was unable to write image with the filetype "+filetype)
        }
      } else {
        writer.write(null, new IIOImage(bufferedImage, null, null), null)
      }
      imageOutputStream.close()
      writer.dispose()

      val bytes = baos.toByteArray
      baos.close()

      // Identical bytes give an identical file name, so re-encoding unchanged pixels reuses one
      // file.
      val tmpFile = createHashedTempFile("jpro-", s".$filetype", bytes)

      tmpFile.toURI().toURL().toExternalForm()
    } catch {
      case e: Throwable => Util.logger.error("Error:", e); ""
    }
  }

  def deleteBufferOfImage(img: Image) = {
    // drop the pixel data; width and height of the image stay
    img.useReflection.inputSource = null
    // Clears the pixel buffer of the platform image behind the image's platform image property;
    // the cast expects that property to be a ReadOnlyObjectPropertyBase.
    img.useReflection.platformImagePropertyImpl().asInstanceOf[ReadOnlyObjectPropertyBase[AnyRef]].get().useReflection.pixelBuffer = null
  }


  /**
   * Pixel format for writing into the raster of the given BufferedImage.
   */
  private def getAssociatedPixelFormatFork(bimg : BufferedImage) : WritablePixelFormat[IntBuffer] = {
      // fromFXImageFork only ever passes TYPE_INT_RGB, so that branch is the one used there;
      // unknown types throw InternalError.
      bimg.getType() match {
          case BufferedImage.TYPE_INT_ARGB_PRE =>
            PixelFormat.getIntArgbPreInstance();
          case BufferedImage.TYPE_INT_ARGB =>
            PixelFormat.getIntArgbInstance();
          case BufferedImage.TYPE_INT_RGB =>
            // The underlying ByteBuffer has data stored in BGRA
            // byte order but in the integer we will store it will
            // be most significant byte first, so we are really
            // storing pixels in ARGB order.
            PixelFormat.getIntArgbPreInstance();
          case _ =>
            throw new InternalError("Failed to validate BufferedImage type");
      }
  }

  /**
   * Converts the image into a TYPE_INT_RGB BufferedImage, reusing _bimg when it is large enough and of that type.
   */  
  def fromFXImageFork(img : Image, _bimg : BufferedImage): BufferedImage = {
      var bimg = _bimg;

      val pr : PixelReader = img.getPixelReader();
      if (pr == null) {
          // Reading from a WritableImage that was never rendered to?
          return null;
      }
      val iw = img.getWidth().toInt;
      val ih = img.getHeight().toInt;
      val prefBimgType = BufferedImage.TYPE_INT_RGB;

      if (bimg != null) {
        val bw = bimg.getWidth();
        val bh = bimg.getHeight();
        // Example: for a 150x100 image, a 200x100 RGB buffer is cleared and reused with pixels in
        // its top-left corner, while a 100x100 buffer is replaced by a new one. Sizes are
        // truncated with toInt.
        if (bw < iw || bh < ih || bimg.getType() != prefBimgType) {
            bimg = null;
        } else if (iw < bw || ih < bh) {
            val g2d = bimg.createGraphics();
            g2d.setComposite(AlphaComposite.Clear);
            g2d.fillRect(0, 0, bw, bh);
            g2d.dispose();
        }
      }

      if (bimg == null) {
        bimg = new BufferedImage(iw, ih, prefBimgType);
      }

      val raster = bimg.getRaster();
      import sun.awt.image.IntegerComponentRaster
      // Pixels are written straight into the raster's int storage, using its data offset and
      // scanline stride so rows land in the right places.
      val icr = raster.asInstanceOf[IntegerComponentRaster];
      val offset = icr.getDataOffset(0);
      val scan = icr.getScanlineStride();
      val data = icr.getDataStorage();
      val pf = getAssociatedPixelFormatFork(bimg);
      pr.getPixels(0, 0, iw, ih, pf, data, offset, scan);
      return bimg;
    }

  /**
   * Turns a bundled 1x1 PNG into a placeholder: its buffer is dropped and the given size is stored
   * reflectively. Change events are then fired so that listeners see the new width and height.
   */
  def createVirtualImageHelper(url: String, w: Double, h: Double) : Image = {
    val image = new Image(getClass.getResource("/com/dalnodor/meta/stream/1x1.png").toExternalForm)
    UtilImages.deleteBufferOfImage(image)
    image.useReflection.widthPropertyImpl().useReflection.store(w)
    image.useReflection.heightPropertyImpl().useReflection.store(h)

    image.useReflection.widthPropertyImpl().useReflection.fireValueChangedEvent()
    image.useReflection.heightPropertyImpl().useReflection.fireValueChangedEvent()

    image.useReflection.url = url
    // Replacing initialImageFun here works only because this image's ExtImage has not read it yet,
    // so its info reports this URL for both resolutions with a fixed size.
    image.initialImageFun = () => new ImageInfo {
      def normalURL = url
      def highResURL = normalURL
      lazy val infowhBindable = `:=`((w, h)).toROB
      def infowh = infowhBindable()
    }
    image
  }

  def createVirtualImage(url: String, w: Double, h: Double) : Image = {
    // URLs starting with "http" are proxied by default.
    val useProxy = url.startsWith("http")
    createVirtualImage(url, w, h, useProxy)
  }

  def createVirtualImage(url: String, w: Double, h: Double, jproServerAsProxy: Boolean) : Image = {
    val imageURL = if (jproServerAsProxy) {
      "proxy://" + UtilResource.simplifyAndEncode(url)
    } else {
      if (url.startsWith("http")) url else UtilResource.simplifyAndEncode(url)
    }
    createVirtualImageHelper(imageURL, w, h)
  }

  def getHash(data: Array[Byte]) = DigestUtils.md5Hex(data);

  def createHashedTempFile(prefix: String, suffix: String, data: Array[Byte]): File = {
    val hash = getHash(data);
    // The name is prefix + MD5 hex + suffix, e.g. "jpro-" + 32 hex digits + ".png" in the system
    // temp directory.
    val tmpFile = new File(System.getProperty("java.io.tmpdir"), prefix+hash+suffix)
    tmpFile.deleteOnExit()
    if (Config.JPRO.logResourceAccess) {
      Util.logger.info("file url: "+tmpFile.toURI().toURL().toExternalForm());
      Util.logger.info("file hash: "+hash);
    }
    // An existing file with the same name is kept as it is, since the same hash implies the same
    // content here.
    if (!tmpFile.exists()) {
      Files.write(tmpFile.toPath(), data);  
    }
    tmpFile
  }

  trait ImageInfo {
    def normalURL : String
    def highResURL : String
    def infowhBindable : ROBindable[Double2]
    def infowh : Double2
    override def toString() = s"ImageInfo(${normalURL}, ${highResURL}, ${infowh})"
  }

  final class ExtImageView(x : ImageView) {
    private def extended : ImageView = x
    /**
     * The value comes from the view's current image through the implicit ExtImage conversion, and
     * is null when the view has no image.
     */
    lazy val imageInfoBindable : ROB[ImageInfo] = `<--`(if (extended.image() != null) extended.image().imageInfo else null).toROB
    def imageInfo : ImageInfo = imageInfoBindable()
  }

  final private[this] val extensionMarkerExtImageView = new Object

  final implicit def toExtImageView(view: ImageView): ExtImageView = {
    // one ExtImageView per view, stored in the extension map of the node
    val map = view.extensionMap
    val v = map.get(extensionMarkerExtImageView)
    if (v != null) {
      v.asInstanceOf[ExtImageView]
    } else {
      val extension = new ExtImageView(view)
      map.put(extensionMarkerExtImageView, extension)
      extension
    }
  }
}
