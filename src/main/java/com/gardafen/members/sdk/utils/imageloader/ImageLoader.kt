/*
 * Loads an image through Glide as a Bitmap, either into an ImageView or as a detached request, and
 * reports the outcome to an optional listener through the main activity's handler. Non-public URLs
 * are rewritten and sent with request headers, including an auth header built from the shared API
 * instance. Each request has disk caching switched off by reflection and a 10-second timeout.
 */
package com.gardafen.members.sdk.utils.imageloader

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc

object ImageLoader {

    @JvmStatic
    @JvmOverloads
    fun loadImage(
        mainAct: MainActivity, url: String,
        imageView: ImageView?,
        listener: OnCompleteListener?,
        isPublic: Boolean,
        circleCrop: Boolean = false,
    ) {
        // Public URLs load as given with no headers; all others go through
        // GardafenAPI.formUrlString and carry device info, the API token and the auth header.
        val glideUrl = if (isPublic) {
            GlideUrl(url)
        } else {
            GlideUrl(
                GardafenAPI.formUrlString(url),
                LazyHeaders.Builder()
                    .addHeader(
                        "Mobile-APP-Request",
                        Misc.getDeviceInfoForApp(mainAct)
                    )
                    .addHeader(
                        "Gardafen-API-Request-Token",
                        GardafenAPI.gardafenApiToken
                    )
                    .addHeader(
                        "Authorization",
                        getAuthHeader()
                    )
                    .build()
            )
        }

        // Both callbacks return false, so Glide still goes on to update its target with the bitmap
        // or the failure. The listener is posted to mainAct.handler rather than called on Glide's
        // callback thread.
        val applyOnComplete = object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                // When Glide supplies no exception, an empty reason is logged.
                Logger.TDLogE(this, "Image loading failed: ${if (e != null) e.message else ""}")
                listener?.run {
                    mainAct.handler.post {
                        onFailure()
                    }
                }
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any,
                target: Target<Bitmap>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                listener?.run {
                    mainAct.handler.post {
                        onImageLoaded(resource)
                    }
                }
                return false
            }
        }

        val targetImageView = imageView
        // The timeout is given in milliseconds.
        var glideOptions = Glide
            .with(mainAct)
            .asBitmap()
            .timeout(10000)
            .load(glideUrl)
        if (circleCrop) {
            glideOptions = glideOptions.apply(RequestOptions().circleCrop())
        }
        // Kotlin's apply scope function is used here, not RequestBuilder.apply(RequestOptions). It
        // hands the builder to setCacheStrategy and returns the same builder for chaining.
        glideOptions.apply { setCacheStrategy(this) }
            .listener(applyOnComplete)
            .run {
                // Without an ImageView the request is only submitted, so the bitmap reaches the
                // caller solely through the listener.
                if (targetImageView != null) {
                    into(targetImageView)
                } else {
                    submit()
                }
            }
    }

    /**
     * Sets DiskCacheStrategy.NONE, so bitmaps are neither read from nor written to Glide's disk
     * cache. If the lookup or the call throws, the builder keeps its default strategy.
     */
    private fun setCacheStrategy(requestBuilder: RequestBuilder<Bitmap>) {
        val cacheStrategy = DiskCacheStrategy.NONE
        // invoked reflectively; any failure is ignored
        try {
            val m = requestBuilder.javaClass.getMethod(
                "diskCacheStrategy",
                DiskCacheStrategy::class.java
            )
            m.invoke(requestBuilder, cacheStrategy)
        } catch (e: Exception) {
        }
    }

    /**
     * Credentials take precedence over everything; otherwise a non-null accessToken gives "Bearer
     * <token>". The SDK JWT bearer is used only when Misc.isSdk() holds and neither of those is
     * set. With no API instance, the header is an empty string. For example, with null credentials
     * and an accessToken of abc, the result is "Bearer abc".
     */
    private fun getAuthHeader(): String {
        val api = ApiInstance.gardafenAPI
        var result = ""
        api?.run {
            if (Misc.isSdk()) {
                result = jwt?.token?.run {
                    "Bearer $this"
                }.orEmpty()
            }
            credentials?.run {
                result = this
            } ?: accessToken?.run {
                result = "Bearer $this"
            }
        }
        return result
    }
}
