// Build-time name of Picasso's RequestCreator (held): the members the app calls, handed on to the real class.
package com.squareup.picasso

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Wraps one Picasso RequestCreator; each method makes a single call on it, and setters return this
 * wrapper so calls chain.
 */
class u_2(val requestCreator: RequestCreator) {
    fun a(): u_2 = apply { requestCreator.centerCrop() }
    fun b(): u_2 = apply { requestCreator.centerInside() }
    fun d(config: Bitmap.Config): u_2 = apply { requestCreator.config(config) }
    fun g(target: ImageView) = requestCreator.into(target)
    fun h(target: ImageView, callback: Callback?) = requestCreator.into(target, callback)
    fun i(target: Target) = requestCreator.into(target)
    fun j(): u_2 = apply { requestCreator.noFade() }
    fun k(): u_2 = apply { requestCreator.onlyScaleDown() }
    fun l(placeholderResId: Int): u_2 = apply { requestCreator.placeholder(placeholderResId) }
    fun m(placeholder: Drawable): u_2 = apply { requestCreator.placeholder(placeholder) }
    fun n(priority: q_2.f_2): u_2 = apply { requestCreator.priority(priority.priority) }
    fun o(targetWidth: Int, targetHeight: Int): u_2 = apply { requestCreator.resize(targetWidth, targetHeight) }
    fun p(transformation: Transformation): u_2 = apply { requestCreator.transform(transformation) }
}
