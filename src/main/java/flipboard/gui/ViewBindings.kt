/*
 * Supplies delegates for views, view holders, activities and contexts that defer resource and view
 * lookups until first read. Resource helpers wrap the call in Kotlin's lazy, which runs it once
 * and caches the value. View helpers build an UnsafeLazy from an id and a finder function, and the
 * finder runs against the instance the delegate is given. A missing view, or one whose type
 * differs from the property's, ends in an IllegalStateException naming the id and property.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ui.ViewUtils

// Resources
fun Resources.bindDimen(@DimenRes id: Int): Lazy<Int> = lazy { getDimensionPixelSize(id) }

/**
 * getDimensionPixelSize rounds the dimension to whole pixels, so these delegates yield integer
 * pixel sizes rather than the float dimension.
 */
fun View.bindDimen(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun RecyclerView.ViewHolder.bindDimen(@DimenRes id: Int): Lazy<Int> =
        lazy { itemView.resources.getDimensionPixelSize(id) }

fun Context.bindDimen(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun Context.bindInt(@IntegerRes id: Int): Lazy<Int> = lazy { resources.getInteger(id) }

fun Context.bindString(@StringRes id: Int): Lazy<String> = lazy { getString(id) }

fun View.bindString(@StringRes id: Int): Lazy<String> = lazy { resources.getString(id) }

fun RecyclerView.ViewHolder.bindString(@StringRes id: Int): Lazy<String> =
        lazy { itemView.resources.getString(id) }

fun Context.bindColor(@ColorRes id: Int): Lazy<Int> = lazy { ViewUtils.getColor(this, id) }

fun View.bindColor(@ColorRes id: Int): Lazy<Int> = lazy { ViewUtils.getColor(context, id) }

fun RecyclerView.ViewHolder.bindColor(@ColorRes id: Int): Lazy<Int> =
        lazy { ViewUtils.getColor(itemView.context, id) }

// View access
fun <V : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, V> =
        createViewProperty(id, activityFinder(this))

/**
 * The lookup uses findViewById on this view, so it matches the view itself or a descendant, and
 * the layout must be inflated before the first read.
 */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> =
        createViewProperty(id, viewFinder(this))

fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        createViewProperty(id, recyclerFinder(this))

/** The same as [view]`.bindView(id)`, with the view passed first. */
@JvmName("bindViewOf")
fun <V : View> bindView(view: View, @IdRes id: Int): ReadOnlyProperty<View, V> = view.bindView(id)

/** The same as [view]`.bindDimen(id)`, with the view passed first. */
@JvmName("bindDimenOf")
fun bindDimen(view: View, @DimenRes id: Int): Lazy<Int> = view.bindDimen(id)

/** The same as [view]`.bindColor(id)`, with the view passed first. */
@JvmName("bindColorOf")
fun bindColor(view: View, @ColorRes id: Int): Lazy<Int> = view.bindColor(id)

fun <V : View> RecyclerView.ViewHolder.bindViews(@IdRes vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
        createViewsProperty(ids, recyclerFinder(this))

// The owner is not used; the finder looks views up on the instance passed at access time
private fun activityFinder(owner: Activity): (Activity, Int) -> View? = Activity::findActivityView
private fun viewFinder(owner: View): (View, Int) -> View? = View::findChildView
private fun recyclerFinder(owner: RecyclerView.ViewHolder): (RecyclerView.ViewHolder, Int) -> View? =
        RecyclerView.ViewHolder::findRecyclerView

/**
 * The as? cast also turns a wrong-typed view into null. For example, a TextView property bound to
 * an id that holds an ImageView fails with the same not-found message.
 */
private fun <T, V : View> createViewProperty(@IdRes id: Int, finder: (T, Int) -> View?): UnsafeLazy<T, V> =
        UnsafeLazy { instance, property ->
            @Suppress("UNCHECKED_CAST")
            finder(instance, id) as? V ?: throwViewNotFound(id, property)
        }

/**
 * Ids are looked up in the given order and the list keeps that order; the first id that fails
 * throws, so no partial list is returned.
 */
private fun <T, V : View> createViewsProperty(@IdRes ids: IntArray, finder: (T, Int) -> View?): UnsafeLazy<T, List<V>> =
        UnsafeLazy { instance, property ->
            ids.map {
                @Suppress("UNCHECKED_CAST")
                finder(instance, it) as? V ?: throwViewNotFound(it, property)
            }
        }

/**
 * For example, a property named nameTextView with an unknown id produces "View ID <id> for
 * 'nameTextView' not found.".
 */
private fun throwViewNotFound(@IdRes id: Int, property: KProperty<*>): Nothing {
    throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

private fun View.findChildView(@IdRes id: Int) = findViewById<View>(id)

private fun Activity.findActivityView(@IdRes id: Int) = findViewById<View>(id)

/**
 * View-holder lookups search the holder's itemView, so they work as soon as the holder has its
 * inflated item view.
 */
private fun RecyclerView.ViewHolder.findRecyclerView(@IdRes id: Int) = itemView.findViewById<View>(id)
