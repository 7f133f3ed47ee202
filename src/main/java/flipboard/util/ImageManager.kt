/*
 * Builds and runs image loads: the object's init sets up an image loader over an HTTP client and
 * disk cache, and each caller gets a new RealImageRequest from newRequestBuilder, chains options
 * onto it, then ends with one terminal call such as intoMediaView, loadInto, asBitmapOfSize,
 * asBytes or asResponse. Every terminal call resolves a URL from the ValidImage, Image or plain
 * URL it was given. Depending on the view and the network service, it then shows a placeholder for
 * an on-demand load, decodes a gif into a MovieDrawable, or hands a request sized to the view to
 * the loader. Gif loads share two maps guarded by movieCache's lock: weak references to decoded
 * movies, and pending download chains per URL. Bitmap targets are held in pendingTargets until
 * they finish or are cancelled.
 */
package flipboard.util

import Rd.D_2
import Rd.E_2
import Rd.c_2
import Rd.w_2
import Rd.x_2
import Rd.z_2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import app.settings.CacheSettings
import com.flipboard.data.models.ValidImage
import com.squareup.picasso.j_2
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.q_2
import com.squareup.picasso.u_2
import com.squareup.picasso.y_2
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import util.DeviceInfo
import utils.MathUtils
import fe.M_2
import flipboard.app.flipping.FlipAnimatable
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import ads.CacheControlInterceptor
import ads.CrashReporter
import ads.FocusCropper
import ads.ImageCropInfo
import ads.ImageSource
import location.TextLayoutResult
import ads.ValidImageSource
import pb.l_2
import rx.EmptyConsumer
import rxutil.NoOpObserver as EmptyMaybeObserver
import rxutil.Optional
import lifecycle.bind
import lifecycle.LifecycleBinder.bind as lifecycleTransformer
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.ObservableSource
import okio.Buffer
import com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent

object ImageManager {

    /**
     * Created on the first call of getDiskCache. The same instance goes to the HTTP client in
     * createHttpClient and to clearDiskCache, so both work on one cache object.
     */
    private val diskCacheLazy = lazy { createDiskCache() }

    /**
     * Maps a gif URL to a weak reference to its decoded Movie. MovieDecoder writes entries and
     * loadGifMovie reads them, always while holding this map's lock, which also guards
     * gifObservableCache. A reference whose Movie has been collected counts as a miss, and the gif
     * is downloaded again.
     */
    val movieCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap(16)
    /**
     * Holds the download-and-decode chain per gif URL, so later requests for the same URL reuse
     * the stored object until removeGifObservable drops it.
     */
    val gifObservableCache: MutableMap<String, l_2<out Drawable>> = ArrayMap()

    /**
     * Used by the gif paths; messages are written only when this logger is enabled.
     */
    var logger: Logger = Logger.create("gif_loading")
        private set

    /**
     * Directory under the app cache dir that deleteLegacyCache removes.
     */
    private var diskCacheDirName = "image_manager_disk_cache"

    /**
     * Preference key set once deleteLegacyCache has run, so later starts skip the deletion.
     */
    private var hasClearedOldCacheKey = "has_cleared_old_glide_cache"

    private val httpClientLazy = lazy { createHttpClient() }
    /**
     * Created in init from the app context and passed to the loader; evictDiskCache calls d() on
     * it.
     */
    private var downloader: j_2

    /**
     * Runs once, when the object is first used. Reading httpClient here forces the lazy HTTP
     * client, and through it the disk cache, to be created at startup rather than on the first
     * load.
     */
    init {
        val context = FlipboardManager.instance.appContext
        downloader = j_2(context)
        val picasso = q_2.b_2(context).c(downloader).b(OkHttp3Downloader(httpClient)).a()
        q_2.n(picasso)
        // The old-cache cleanup is put off by one second and never scheduled again once the
        // preference flag is true.
        if (!FlipboardManager.instance.getPrefs().getBoolean(hasClearedOldCacheKey, false)) {
            FlipboardManager.instance.postDelayed(1000L) {
                deleteLegacyCache(context)
            }
        }
    }

    /**
     * Strong references to every BitmapTarget between submission and its end: asBitmapOfSize adds
     * each target, and BitmapTarget's callbacks or cancelRequest remove it.
     */
    private val pendingTargets = mutableSetOf<y_2>()

    private fun deleteLegacyCache(context: Context) {
        // A missing cacheDir skips the deletion, but the flag below is still set, so no retry
        // happens.
        context.cacheDir?.let { MathUtils.deleteRecursively(File(it, diskCacheDirName)) }
        FlipboardManager.instance.getPrefs().edit().putBoolean(hasClearedOldCacheKey, true)
            .apply()
    }

    /**
     * Returns the live set itself, so callers' changes affect the tracking done by BitmapTarget
     * and cancelRequest.
     */
    @JvmStatic
    fun getPendingTargets(): MutableSet<y_2> {
        return pendingTargets
    }

    @JvmStatic
    fun newRequestBuilder(application: Context): ImageRequestBuilder {
        return RealImageRequest(application)
    }

    @JvmStatic
    fun clearDiskCache() {
        try {
            getDiskCache().b()
        } catch (e: IOException) {
            val log = Logger.getDefault()
            if (log.isEnabled) {
                // The main logger uses the bare tag, while any other logger adds its name as "tag:
                // name". The same pattern is used at every log call below.
                Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                    "And exception occurred when clearing image disk cache", e)
            }
        } catch (e: InterruptedException) {
            val log = Logger.getDefault()
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                    "And exception occurred when clearing image disk cache", e)
            }
        }
    }

    @JvmStatic
    fun evictDiskCache() {
        downloader.d()
    }

    private fun createDiskCache(): c_2 {
        val context = FlipboardManager.instance.appContext
        val cacheDir = ImageLoadHelper.getCacheDirectory(context, "image-download-cache", true)
        // The configured size in megabytes has a floor of 32 and is then turned into bytes. For
        // example, 10 becomes 32 * 1048576 = 33554432, and 100 becomes 104857600.
        val maxDiskCacheSizeBytes = maxOf(32, CacheSettings.get().sizeMegabytes) * 1048576
        return c_2(cacheDir, maxDiskCacheSizeBytes.toLong())
    }

    private fun getDiskCache(): c_2 = diskCacheLazy.value

    private fun createHttpClient(): z_2 {
        // Starts from a builder of the network service's client, so its base settings carry over.
        // It then passes the disk cache to c, adds a CacheControlInterceptor to the list from K,
        // and adds a RequestRewriteInterceptor through a.
        val client = z_2.Builder(FlipboardManager.instance.networkService.getClient().newBuilder())
        client.c(getDiskCache())
        client.K().add(CacheControlInterceptor())
        client.a(RequestRewriteInterceptor())
        return client.b()
    }

    /**
     * The first read builds the client through createHttpClient, and that read already happens in
     * init.
     */
    val httpClient: z_2
        get() = httpClientLazy.value

    /**
     * The three with* methods choose the image source and return an ImageRequest. The other
     * methods only set options and may be called before a source is chosen.
     */
    interface ImageRequestBuilder {
        fun withValidImage(image: ValidImage?): ImageRequest
        fun withImage(image: Image?): ImageRequest
        fun withImageUrl(imageUrl: String?): ImageRequest
        fun placeholderRes(placeholder: Int): ImageRequestBuilder
        fun placeholder(placeholder: Drawable): ImageRequestBuilder
        fun fitCenter(): ImageRequestBuilder
        fun withDefaultBorder(): ImageRequestBuilder
        fun highQuality(): ImageRequestBuilder
    }

    /**
     * Adds the terminal operations. The overrides narrow the return types, so chaining after a
     * source is chosen keeps the ImageRequest type.
     */
    interface ImageRequest : ImageRequestBuilder, FLMediaView.OnDemandRequest {
        override fun fitCenter(): ImageRequest
        override fun withDefaultBorder(): ImageRequest
        override fun placeholderRes(placeholder: Int): ImageRequest
        override fun placeholder(placeholder: Drawable): ImageRequest
        fun isCached(width: Int, height: Int): Boolean
        fun loadInto(mediaView: FLMediaView): l_2<View>
        fun withBorder(borderThicknessPx: Int, borderColor: Int): ImageRequest
        fun asBytes(): Pair<ByteArray, x_2>?
        fun asByteArrayStream(): l_2<Optional<Pair<ByteArray, String>>>?
        fun asBitmapOfSize(width: Int, height: Int): l_2<Bitmap>
        fun asBitmap(): l_2<Bitmap>
        fun asResponse(): l_2<E_2>
        fun centerCrop(): ImageRequest
        fun dontCheckNetwork(): ImageRequest
        fun intoImageView(imageView: ImageView)
        override fun intoMediaView(mediaView: FLMediaView)
        fun noFade(): ImageRequest
    }

    /**
     * Option methods set fields and return this, so every option must be set before the terminal
     * call reads it. Each resolve* helper asks imageRequest first and falls back to itemImageUrl
     * when imageRequest is null or builds no URL.
     */
    private class RealImageRequest(private val context: Context) : ImageRequest {

        /**
         * Set by withValidImage or withImage. A later call replaces an earlier one, and a null
         * argument clears it.
         */
        private var imageRequest: ImageCropInfo? = null
        private var itemImageUrl: String? = null

        /**
         * Set only by intoMediaView and loadInto. Without it, there is no on-demand path, no gif
         * path, no progress, and the priority stays NORMAL.
         */
        private var mediaView: FLMediaView? = null
        private var placeholderRes: Int = 0
        private var placeholderDrawable: Drawable? = null
        private var fadeDisabled: Boolean = false
        private var scaleType: ImageView.ScaleType? = null
        private var hasBorder: Boolean = false
        private var borderThickness: Int = 0
        /**
         * Read only when hasBorder is true.
         */
        private var borderColor: Int = -1
        /**
         * When true, gif URLs go through the regular loader instead of loadGifMovie.
         */
        private var skipGif: Boolean = false
        /**
         * Set by dontCheckNetwork; it skips the on-demand branch in intoImageView and
         * loadIntoView.
         */
        private var skipNetworkCheck: Boolean = false
        /**
         * Selects ARGB_8888 over the default RGB_565, both in asBitmapOfSize and in submitRequest.
         */
        private var argb8888: Boolean = false

        override fun dontCheckNetwork(): RealImageRequest {
            skipNetworkCheck = true
            return this
        }

        override fun noFade(): RealImageRequest {
            fadeDisabled = true
            return this
        }

        override fun centerCrop(): RealImageRequest {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun withDefaultBorder(): RealImageRequest {
            // Turns the border on with thickness 0 and white colour, through the same fields
            // withBorder sets.
            withBorder(0, Color.WHITE)
            return this
        }

        override fun withBorder(borderThicknessPx: Int, borderColor: Int): RealImageRequest {
            this.hasBorder = true
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun fitCenter(): RealImageRequest {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        fun getMediaViewOrNull(): FLMediaView? = mediaView

        /**
         * Leaves FIT_CENTER set on this request for good. The Int.MAX_VALUE bounds reach only
         * configureResize, because asBitmapOfSize picks its URL at screen size.
         */
        override fun asBitmap(): l_2<Bitmap> = fitCenter().asBitmapOfSize(Int.MAX_VALUE, Int.MAX_VALUE)

        private fun resolveUrlForSize(width: Int, height: Int): String? =
            imageRequest?.buildImageUrl(width, height) ?: itemImageUrl

        private fun resolveScreenUrl(): String? =
            imageRequest?.buildImageUrl(DeviceInfo.screenWidth(), DeviceInfo.screenHeight()) ?: itemImageUrl

        private fun resolveGifUrl(): String? =
            imageRequest?.imageUrl ?: itemImageUrl

        private fun resolvePriority(): q_2.f_2 =
            when (val mediaView = mediaView) {
                null -> q_2.f_2.NORMAL
                else -> if (mediaView.isOnScreen()) q_2.f_2.HIGH else q_2.f_2.LOW
            }

        fun isGifUrl(): Boolean {
            // A source marked still is never treated as a gif. Otherwise, the URL's file extension
            // must be exactly "gif"; for instance, a path ending in cat.gif qualifies, while
            // cat.png does not.
            return imageRequest?.isStill != true && MimeTypeMap.getFileExtensionFromUrl(resolveGifUrl()) == "gif"
        }

        override fun placeholderRes(placeholder: Int): RealImageRequest {
            this.placeholderRes = placeholder
            return this
        }

        override fun placeholder(placeholder: Drawable): RealImageRequest {
            this.placeholderDrawable = placeholder
            return this
        }

        override fun asBitmapOfSize(width: Int, height: Int): l_2<Bitmap> {
            // A zero or negative side logs and throws IllegalArgumentException at once, rather
            // than returning an error value.
            if (width > 0 && height > 0) {
                // The URL comes from the screen size; width and height only drive the resize in
                // configureResize.
                val url = resolveScreenUrl()
                // A missing source is reported as non-fatal and returned as an error value through
                // l_2.J, not thrown.
                if (url == null) {
                    val exception = RuntimeException("No valid image to load")
                    exception.printStackTrace()
                    CrashReporter.logNonFatal(exception, null)
                    return l_2.J(exception)
                }
                // The lambda gets an emitter. It builds a new request and BitmapTarget for it and
                // passes a lambda to emitter.b that calls cancelRequest, which detaches the target
                // and removes it from pendingTargets.
                return l_2.n<Bitmap> { emitter ->
                    val requestCreator = q_2.h()
                        .k(url)
                        .n(resolvePriority())
                    configureResize(width, height, requestCreator)
                    if (this@RealImageRequest.hasBorder) {
                        requestCreator.p(TextLayoutResult(this@RealImageRequest.borderThickness, this@RealImageRequest.borderColor))
                    }
                    requestCreator.d(if (argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                    val target = BitmapTarget(emitter)
                    emitter.b { cancelRequest(target) }
                    // The target is added to pendingTargets before it is attached, so it is held
                    // from the start of the load.
                    getPendingTargets().add(target)
                    /**
                     * Called on the main thread.
                     */
                    fun attachTarget() {
                        requestCreator.i(target)
                    }
                    FlipboardManager.instance.runOnMainThread {
                        attachTarget()
                    }
                }.w0(ob.c_2.e())
            }
            // For example, a request for 0x100 logs "Width and height are 0x100" before throwing.
            if (Logger.main.isEnabled) {
                Log.e(Logger.getTag(), "Width and height are " + width + "x" + height)
            }
            throw IllegalArgumentException("Width and height must be > 0")
        }

        /**
         * Detaching and removing both run on the main thread, the same thread that attaches the
         * target.
         */
        private fun cancelRequest(target: BitmapTarget) {
            /**
             * Called on the main thread.
             */
            fun removeTarget() {
                q_2.h().c(target)
                getPendingTargets().remove(target)
            }
            FlipboardManager.instance.runOnMainThread(::removeTarget)
        }

        /**
         * A focal point is used only when no scale type was chosen. In that case a FocusCropper
         * sized to width x height is applied, and require rejects non-positive sizes. Otherwise
         * width and height go to o and then k, followed by a() when the scale type is null or
         * CENTER_CROP and b() for FIT_CENTER; other scale types add nothing. For example, after
         * centerCrop() a focal point is ignored. submitRequest reaches this method only after the
         * size checks in its callers.
         */
        private fun configureResize(width: Int, height: Int, requestCreator: u_2) {
            val focusPoint = imageRequest?.focalPoint
            if (focusPoint != null && scaleType == null) {
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                requestCreator.p(FocusCropper(width, height, focusPoint))
            } else {
                requestCreator.o(width, height).k()
                when (scaleType) {
                    null, ImageView.ScaleType.CENTER_CROP -> requestCreator.a()
                    ImageView.ScaleType.FIT_CENTER -> requestCreator.b()
                    else -> Unit
                }
            }
        }

        /**
         * With no URL this returns null rather than an error value, so callers must check for
         * null.
         */
        override fun asByteArrayStream(): l_2<Optional<Pair<ByteArray, String>>>? {
            val url = resolveScreenUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }

            return ImageLoadHelper.downloadBytes(url, httpClient)
        }

        /**
         * Records the media view before intoImageView, whose branches and priority depend on it.
         */
        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            intoImageView(imageView)
        }

        override fun highQuality(): RealImageRequest {
            argb8888 = true
            return this
        }

        /**
         * Wraps a non-null image in ValidImageSource; a null image clears the source so the
         * helpers fall back to itemImageUrl.
         */
        override fun withValidImage(image: ValidImage?): ImageRequest {
            imageRequest = image?.let(::ValidImageSource)
            return this
        }

        /**
         * A request with no URL counts as not cached. The size-specific URL is checked, so the
         * answer holds only for the given width x height.
         */
        override fun isCached(width: Int, height: Int): Boolean {
            val url = resolveUrlForSize(width, height) ?: return false
            return ImageLoadHelper.isCached(url, httpClient)
        }

        override fun withImage(image: Image?): ImageRequest {
            imageRequest = image?.let(::ImageSource)
            return this
        }

        /**
         * Returns null when no URL resolves; otherwise it returns ImageLoadHelper.getBytes's
         * result for the screen-size URL.
         */
        override fun asBytes(): Pair<ByteArray, x_2>? {
            val url = resolveScreenUrl() ?: return null
            return ImageLoadHelper.getBytes(url, httpClient)
        }

        /**
         * Same setup as intoMediaView, but returns the load from loadIntoView for the caller to
         * subscribe to.
         */
        override fun loadInto(mediaView: FLMediaView): l_2<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadIntoView(imageView)
        }

        /**
         * A missing URL and a null result from ImageLoadHelper.download end in the same
         * NullPointerException error value.
         */
        override fun asResponse(): l_2<E_2> {
            val url = resolveScreenUrl()
            if (url != null) {
                val responseObservable = ImageLoadHelper.download(url, httpClient)
                if (responseObservable != null) {
                    return responseObservable
                }
            }
            return l_2.J(NullPointerException("url is null"))
        }

        /**
         * Read only when imageRequest is null or builds no URL.
         */
        override fun withImageUrl(imageUrl: String?): ImageRequest {
            this.itemImageUrl = imageUrl
            return this
        }

        /**
         * Starts the load without returning it, taking the first branch that applies: on-demand,
         * gif, an immediate request when the view already has a size, or a wait for layout. Errors
         * from the on-demand and gif branches end in EmptyConsumerImpl, which only prints them.
         */
        override fun intoImageView(imageView: ImageView) {
            // The media view learns the source's original size only when both a source object and
            // a media view exist.
            imageRequest?.let { imageRequest ->
                mediaView?.let { mediaView ->
                    mediaView.setOriginalSize(imageRequest.width, imageRequest.height)
                }
            }

            val imageUrl = resolveScreenUrl()
            val mediaView = this.mediaView
            // The on-demand branch needs a URL, a media view, no dontCheckNetwork, and the network
            // service asking for on-demand images.
            if (imageUrl != null && mediaView != null && !skipNetworkCheck && FlipboardManager.instance.networkService.shouldLoadImagesOnDemand()) {
                this.loadIntoViewRx(imageUrl, imageView, mediaView)
                        .b(EmptyConsumerImpl())
            } else if (skipGif.not() && mediaView != null && isGifUrl()) {
                this.loadGifMovie(imageView)
                        .bind(imageView)
                        .j0(Function<Throwable, ObservableSource<out View>> { loadFromNetwork(imageView) })
                        .b(EmptyConsumerImpl())
            } else if (imageView.width > 0 && imageView.height > 0) {
                submitRequest(imageView, null)
            } else {
                // Waits for layout: the predicate lets through only layout events after which the
                // view has a positive width and height, and the consumer then submits the request.
                // The chain is tied to the view through lifecycleTransformer.
                P8.a_2.a(imageView)
                    .L(ViewLaidOutPredicate(imageView))
                    .M()
                    .d(Consumer<ViewLayoutChangeEvent> { submitRequest(imageView, null) })
                    .c(lifecycleTransformer(imageView))
                    .a(EmptyMaybeObserver())
            }
        }

        /**
         * UrlCachedPredicate maps the URL to a cache check. A hit loads through loadGifOrImage. A
         * miss shows the placeholder, gives this request to the media view through
         * setOnDemandImageUrl, and emits the view without loading the image.
         */
        private fun loadIntoViewRx(imageUrl: String, imageView: ImageView, mediaView: FLMediaView): l_2<View> {
            return l_2.d0(imageUrl)
                    .w0(Lb.a_2.b())
                    .e0(UrlCachedPredicate())
                    .h0(ob.c_2.e())
                    .O { isCached: Boolean ->
                        val loadObservable: l_2<View>
                        if (isCached) {
                            loadObservable = loadGifOrImage(imageView)
                        } else {
                            applyPlaceholder(imageView)
                            mediaView.setOnDemandImageUrl(this@RealImageRequest)
                            loadObservable = l_2.d0<View>(imageView)
                        }
                        loadObservable
                    }
        }

        /**
         * Returns the load instead of subscribing to it. It does not wait for layout itself,
         * because loadFromNetwork does that.
         */
        private fun loadIntoView(imageView: ImageView): l_2<View> {
            val imageRequest = this.imageRequest
            val mediaView = this.mediaView
            if (imageRequest != null && mediaView != null) {
                val originalWidth = imageRequest.width
                val originalHeight = imageRequest.height
                mediaView.setOriginalSize(originalWidth, originalHeight)
            }
            val url = resolveScreenUrl()
            // isBlank also treats an empty or whitespace-only URL as missing; the view then gets
            // the placeholder and is emitted at once.
            return if (url == null || url.isBlank()) {
                applyPlaceholder(imageView)
                l_2.d0<View>(imageView)
            } else if (mediaView != null && skipNetworkCheck.not() && FlipboardManager.instance.networkService.shouldLoadImagesOnDemand()) {
                loadIntoViewRx(url, imageView, mediaView)
            } else {
                loadGifOrImage(imageView)
            }
        }

        /**
         * Same gif test and the same loadFromNetwork fallback as the gif branch of intoImageView,
         * but the result is returned.
         */
        private fun loadGifOrImage(imageView: ImageView): l_2<View> {
            return if (skipGif.not() && mediaView != null && isGifUrl()) {
                loadGifMovie(imageView)
                        .bind(imageView)
                        .j0(Function<Throwable, ObservableSource<out View>> { loadFromNetwork(imageView) })
            } else {
                loadFromNetwork(imageView)
            }
        }

        /**
         * Only one load per ImageView is tracked under image_load_subscriber_tag. A new load
         * completes the previous emitter, and the cleanup clears the tag only if it still holds
         * its own emitter. For example, load A stores eA; load B completes eA and stores eB; when
         * A's cleanup runs, the tag holds eB, so it is left alone.
         */
        private fun loadFromNetwork(imageView: ImageView): l_2<View> {
            val url = resolveScreenUrl()
            return if (url == null) {
                val exception = RuntimeException("No valid image to load")
                l_2.J(exception)
            } else {
                val existingSubscriber = imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?
                existingSubscriber?.onComplete()
                var subscriberHolder: Emitter<*>? = null
                // Starts from the view itself plus, through g0, every event from
                // P8.a_2.b(imageView) mapped back to the view. ViewSizedPredicate drops emissions
                // while either side is zero, so the request waits until the view has a size.
                val observable = l_2.d0(imageView)
                        .g0(P8.a_2.b(imageView).e0(ImageViewMapper(imageView)))
                        .L(ViewSizedPredicate())
                        .y0(1L)
                        .O { view: ImageView ->
                            l_2.n<View> { emitter ->
                                subscriberHolder = emitter
                                imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                                // Passing the emitter makes submitRequest use ImageLoadCallback,
                                // which emits the view when the load succeeds.
                                submitRequest(view, emitter)
                            }
                        }
                        .z {
                            if (subscriberHolder === imageView.getTag(R.id.image_load_subscriber_tag)) {
                                imageView.setTag(R.id.image_load_subscriber_tag, null)
                            }
                        }
                observable.bind(imageView)
            }
        }

        /**
         * Serves the gif from one of three places. A live Movie in movieCache is wrapped in a new
         * MovieDrawable. Otherwise the stored chain for the URL is reused. Otherwise a new
         * download-and-decode chain is built and stored.
         */
        private fun loadGifMovie(imageView: ImageView): l_2<View> {
            // Unlike applyPlaceholder, this uses no dominant colour and never clears the view when
            // no placeholder is set.
            placeholderDrawable?.let { imageView.setImageDrawable(it) }
                    ?: placeholderRes.takeIf { it > 0 }?.let { imageView.setImageResource(it) }

            mediaView?.setDownloadProgress(0f)

            // Building the progress object tags the image view with it, so a progress object from
            // an earlier gif load on the same view stops updating.
            val progressUpdater = if (mediaView != null) {
                GifDownloadProgress(mediaView, imageView)
            } else {
                null
            }

            val url = resolveGifUrl() ?: return l_2.J(NullPointerException("gifUrl is null"))
            // Lets the synchronized block set a value that is read after the block.
            val movieDrawable = Ref.ObjectRef<MovieDrawable?>()

            // A reference whose Movie was collected leaves the element null, so the download path
            // below is taken.
            synchronized(movieCache) {
                val movie = movieCache[url]
                if (movie != null) {
                    val cached = movie.get()
                    if (cached != null) {
                        // Each request gets its own MovieDrawable around the shared Movie.
                        movieDrawable.element = MovieDrawable(cached)
                    }
                }
            }

            val drawableObservable: l_2<out Drawable> = if (movieDrawable.element != null) {
                val log = logger
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                        "Already had drawable for url: $url")
                }
                l_2.d0<Drawable>(movieDrawable.element)
            } else {
                // The lookup and the insert happen under the same lock, so two requests racing for
                // one URL end up with the same stored chain.
                synchronized(movieCache) {
                    var cached = gifObservableCache[url]
                    if (cached == null) {
                        // The chain is built once per URL: download, decode through MovieDecoder
                        // with progress, then removeGifObservable in the lambda given to z.
                        cached = ImageLoadHelper.download(url, httpClient)
                                .h0(Lb.a_2.a())
                                .e0(MovieDecoder(progressUpdater, url))
                                .z { removeGifObservable(url) }
                                .h0(ob.c_2.e())
                                .o0()
                    }
                    val log = logger
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                            "Caching observable for url: $url, ${gifObservableCache.size} cached")
                    }
                    // Putting back an entry that was found just stores the same object again.
                    gifObservableCache[url] = cached
                    cached
                }
            }
            // DrawableConsumer sets each drawable on the view and may start its animation, and
            // DrawableToViewMapper then emits the view.
            return drawableObservable
                    .E(DrawableConsumer(imageView, this@RealImageRequest, url))
                    .e0(DrawableToViewMapper(imageView))
        }

        /**
         * Uses the view's current size for both the URL and the resize. Callers pass only views
         * whose width and height are positive.
         */
        private fun submitRequest(imageView: ImageView, emitter: pb.m_2<View>?) {
            val imageRequest = this.imageRequest
            val requestCreator = q_2.h()
                    .k(resolveUrlForSize(imageView.width, imageView.height))
                    .n(resolvePriority())
            val width = imageView.width
            val height = imageView.height
            configureResize(width, height, requestCreator)
            // Placeholder order: the explicit drawable, then a positive resource id, then a
            // ColorDrawable of the first dominant colour. With dominant colours [c1, c2] and no
            // other placeholder, c1 is used; with none of these, no placeholder is set.
            placeholderDrawable?.let { requestCreator.m(it) }
                    ?: placeholderRes.takeIf { it > 0 }?.let { requestCreator.l(it) }
                    ?: imageRequest?.dominantColors?.takeIf { it.isNotEmpty() }?.let { colors ->
                        requestCreator.m(ColorDrawable(colors[0]))
                    }
            if (fadeDisabled) {
                requestCreator.j()
            }
            if (hasBorder) {
                requestCreator.p(TextLayoutResult(borderThickness, borderColor))
            }
            // RGB_565 unless highQuality() was called.
            requestCreator.d(if (argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                // ImageLoadCallback is used when a caller waits on the load; otherwise the request
                // goes straight into the view.
                requestCreator.h(imageView, ImageLoadCallback(emitter, imageView))
            } else {
                requestCreator.g(imageView)
            }
        }

        /**
         * Takes movieCache's lock, the same one as the insert in loadGifMovie, so a removal never
         * overlaps a lookup or insert.
         */
        private fun removeGifObservable(url: String) {
            synchronized(movieCache) {
                gifObservableCache.remove(url)
                val log = logger
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                        "Unsubscribed, removing observable, for url: $url, ${gifObservableCache.size} left")
                }
            }
        }

        /**
         * Same order as submitRequest, but applied to the view directly. When no placeholder is
         * available, the view is set to null, so no earlier image stays on it.
         */
        private fun applyPlaceholder(imageView: ImageView) {
            val imageRequest = this.imageRequest
            placeholderDrawable?.let { imageView.setImageDrawable(it) }
                ?: placeholderRes.takeIf { it > 0 }?.let { imageView.setImageResource(it) }
                ?: imageRequest?.dominantColors?.takeIf { it.isNotEmpty() }?.let { colors ->
                    imageView.setImageDrawable(ColorDrawable(colors[0]))
                }
                ?: imageView.setImageDrawable(null)
        }

    }

    /**
     * Takes the request's URL as a string, builds a new request from request.i() with that string
     * passed to m, and continues the chain with it.
     */
    internal class RequestRewriteInterceptor : w_2 {
        override fun a(chain: w_2.a_2): D_2 {
            val request = chain.c()
            val url = request.k().toString()

            val rewrittenRequest = request.i().m(url).b()
            return chain.a(rewrittenRequest)
        }
    }

    /**
     * The a callback forwards the bitmap to the emitter's e and then completes it, while b
     * forwards the exception to the emitter's a. Both remove the target from pendingTargets, and c
     * does nothing.
     */
    internal class BitmapTarget(private val emitter: pb.m_2<Bitmap>) : y_2 {
        override fun a(bitmap: Bitmap, from: q_2.e_2) {
            emitter.e(bitmap)
            emitter.onComplete()
            getPendingTargets().remove(this)
        }

        override fun b(e: Exception, errorDrawable: Drawable?) {
            emitter.a(e)
            getPendingTargets().remove(this)
        }

        override fun c(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Emits the image view and completes on success, and passes the exception on through a on
     * failure.
     */
    internal class ImageLoadCallback(
        private val emitter: pb.m_2<View>,
        private val imageView: ImageView
    ) : F9.b_2 {

        override fun onSuccess() {
            emitter.e(imageView)
            emitter.onComplete()
        }

        override fun a(e: Exception) {
            emitter.a(e)
        }
    }

    private class ImageViewMapper(private val imageView: ImageView) : Function<Unit, ImageView> {
        override fun apply(it: Unit): ImageView = imageView
    }

    /**
     * Reads the captured view's size rather than the event's fields.
     */
    private class ViewLaidOutPredicate(private val imageView: ImageView) : Predicate<ViewLayoutChangeEvent> {
        override fun test(it: ViewLayoutChangeEvent): Boolean = imageView.width > 0 && imageView.height > 0
    }

    private class ViewSizedPredicate : Predicate<ImageView> {
        override fun test(it: ImageView): Boolean = it.width > 0 && it.height > 0
    }

    /**
     * True when ImageLoadHelper.isCached finds the URL through httpClient.
     */
    private class UrlCachedPredicate : Function<String, Boolean> {
        override fun apply(url: String): Boolean = ImageLoadHelper.isCached(url, httpClient)
    }

    /**
     * Decodes the whole response into a Movie while reporting progress, then stores a weak
     * reference in movieCache before wrapping it in a MovieDrawable.
     */
    private class MovieDecoder(
        private val progress: GifDownloadProgress?,
        private val url: String
    ) : Function<E_2, MovieDrawable> {
        override fun apply(response: E_2): MovieDrawable {
            val source = response.s()
            val progressSource = ProgressSource(progress, response, source)
            // Reads through ProgressSource, so each chunk read updates the gif's progress.
            val movie = Movie.decodeStream(M_2.d(progressSource).e1())
            // The response is closed before the validity check, so it is closed on the invalid
            // path too.
            MathUtils.closeQuietly(response)

            // A movie that is null or has a duration of 0 or less is an error. In intoImageView
            // and loadGifOrImage, that error leads to the loadFromNetwork fallback.
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }

            synchronized(movieCache) {
                val log = logger
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                        "Saving Movie to weak cache for url: $url")
                }
                movieCache.put(url, WeakReference(movie))
            }
            return MovieDrawable(movie)
        }

        private class ProgressSource internal constructor(
            private val progress: GifDownloadProgress?,
            private val result: E_2,
            delegate: fe.g_2
        ) : fe.o_2(delegate) {
            private var bytesRead: Long = 0

            override fun l0(sink: Buffer, byteCount: Long): Long {
                val read = super.l0(sink, byteCount)
                // The -1 end-of-stream value adds nothing, so bytesRead stays at the total read.
                bytesRead += if (read != -1L) read else 0L
                // Progress is bytesRead divided by result.h(); for example, 50000 bytes read
                // against 200000 gives 0.25.
                progress?.updateProgress(bytesRead.toFloat() / result.h())
                return read
            }
        }
    }

    private class DrawableToViewMapper(private val imageView: ImageView) : Function<Drawable, View> {
        override fun apply(it: Drawable): View = imageView
    }

    /**
     * Errors are only printed; values and completion go to the EmptyConsumer base.
     */
    class EmptyConsumerImpl : EmptyConsumer<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    private class DrawableConsumer(
        private val imageView: ImageView,
        private val owner: RealImageRequest,
        private val url: String
    ) : Consumer<Drawable> {
        override fun accept(drawable: Drawable) {
            val log = logger
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.name,
                    "Got result for url: $url")
            }
            imageView.setImageDrawable(drawable)
            // A non-Animatable drawable is only set on the view. An Animatable one starts only if
            // the media view (when there is one) is on screen and the image view is visible. A
            // FlipAnimatable parent, when found, gets refresh(), and the progress is set to 1.
            if (drawable is Animatable) {
                var shouldAnimate = true
                owner.getMediaViewOrNull()?.let {
                    shouldAnimate = it.isOnScreen()
                    DeviceInfo.findParent(it, FlipAnimatable::class.java)?.refresh()
                    it.setDownloadProgress(1f)
                }

                if (shouldAnimate && DeviceInfo.isVisible(imageView)) {
                    drawable.start()
                }
            }
        }
    }

    /**
     * Holds the current progress for a gif download.
     */
    class GifDownloadProgress : Runnable {
        /**
         * Both references are cleared once the view's tag points to another object, after which
         * updates are ignored.
         */
        private var target: FLMediaView? = null
        private var imageView: ImageView? = null
        private var progress: Float = 0.toFloat()

        constructor(
            target: FLMediaView?,
            imageViewWithTag: ImageView?
        ) {
            this.target = target
            this.imageView = imageViewWithTag
            imageViewWithTag?.setTag(R.id.animated_gif_loading_tag, this)
        }

        /**
         * Posts to the UI only while this object is still the view's tag, so an older download
         * cannot update a view now showing another gif. Each call overwrites progress, so several
         * posts before run executes all apply the latest value.
         */
        fun updateProgress(downloadProgress: Float) {
            if (target != null) {
                if (imageView?.getTag(R.id.animated_gif_loading_tag) === this) {
                    progress = downloadProgress
                    FlipboardManager.instance.runOnUi(this)
                } else {
                    target = null
                    imageView = null
                }
            }
        }

        /**
         * Runs on the UI thread through runOnUi and does nothing after the target has been
         * dropped.
         */
        override fun run() {
            target?.setDownloadProgress(progress)
        }
    }
}
