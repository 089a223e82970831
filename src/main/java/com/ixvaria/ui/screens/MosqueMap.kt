/*
 * Shows an osmdroid MapView inside Compose, with a marker for each mosque and an optional pin that
 * the user can place or drag when a pin callback is given. The view is built once and remembered.
 * A lifecycle observer resumes and pauses it, and disposal detaches it. Whenever the mosque list,
 * the pin or the presence of the pin callback changes, every overlay is rebuilt and the camera may
 * move. Callbacks are read through updated state, so listeners that were attached earlier still
 * call the newest lambdas.
 */
package com.ixvaria.ui.screens

import android.view.MotionEvent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ixvaria.data.model.Mosque
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * The pin is a (latitude, longitude) pair. A null onPinChanged turns off both long-press placing
 * and marker dragging.
 */
@Composable
fun MosqueMap(
    modifier: Modifier = Modifier,
    mosques: List<Mosque> = emptyList(),
    pin: Pair<Double, Double>? = null,
    onPinChanged: ((Double, Double) -> Unit)? = null,
    onMosqueSelected: (Long) -> Unit = {},
    scrollFriendly: Boolean = false
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Listeners created once, such as marker clicks and the events overlay, read these holders, so
    // they call the latest lambdas without rebuilding the overlays.
    val currentOnSelected = rememberUpdatedState(onMosqueSelected)
    val currentOnPinChanged = rememberUpdatedState(onPinChanged)
    // Holds the pin the camera last centred on, so a rebuild doesn't snap back to a pin the user
    // has already seen.
    var centeredPin by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val mapView = remember {
        // The global osmdroid configuration is set before the view is built, and tiles are cached
        // under the app's cache directory.
        Configuration.getInstance().apply {
            userAgentValue = "${context.packageName}/1.1"
            osmdroidBasePath = File(context.cacheDir, "maps")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setMinZoomLevel(3.0)
            setMaxZoomLevel(20.0)
            // With scrollFriendly, 1-finger swipes pass to the scroll container and pinch (2+ fingers)
            // zooms the map; otherwise the map keeps every gesture until it ends.
            setOnTouchListener { view, event ->
                val keepTouch = !(scrollFriendly && event.pointerCount <= 1)
                // With scrollFriendly, a one-finger move gives keepTouch false, so the parent may
                // intercept it. On UP or CANCEL the parent's interception is always re-allowed.
                view.parent?.requestDisallowInterceptTouchEvent(
                    keepTouch && event.actionMasked != MotionEvent.ACTION_UP &&
                        event.actionMasked != MotionEvent.ACTION_CANCEL
                )
                // Returning false still lets the MapView handle the event itself.
                false
            }
            controller.setZoom(5.0)
            // This is the default view until mosques or a pin arrive.
            controller.setCenter(GeoPoint(30.3753, 69.3451))
        }
    }

    DisposableEffect(mapView, owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (event == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        owner.lifecycle.addObserver(observer)
        mapView.onResume()
        onDispose {
            owner.lifecycle.removeObserver(observer)
            mapView.onPause()
            // Detaching releases the map's resources when the composable leaves.
            mapView.onDetach()
        }
    }

    // The key uses whether onPinChanged is null, not the lambda itself, so a fresh lambda on each
    // recomposition doesn't rebuild the overlays.
    LaunchedEffect(mosques, pin, onPinChanged != null) {
        // Clearing removes the events overlay too, and it is re-added below when needed.
        mapView.overlays.clear()

        if (currentOnPinChanged.value != null) {
            mapView.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                // Single taps return false and pass through; long presses are consumed.
                override fun singleTapConfirmedHelper(p: GeoPoint?) = false
                override fun longPressHelper(p: GeoPoint?): Boolean {
                    if (p != null) currentOnPinChanged.value?.invoke(p.latitude, p.longitude)
                    return true
                }
            }))
        }

        mosques.forEach { mosque ->
            mapView.overlays.add(Marker(mapView).apply {
                position = GeoPoint(mosque.latitude, mosque.longitude)
                title = mosque.name
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Returning true marks the click as handled, so the marker's default click
                // behaviour doesn't run.
                setOnMarkerClickListener { _, _ ->
                    currentOnSelected.value(mosque.id)
                    true
                }
            })
        }

        if (pin != null) {
            // Added after the mosque markers, so the pin draws on top of them.
            mapView.overlays.add(Marker(mapView).apply {
                position = GeoPoint(pin.first, pin.second)
                title = "Mosque location"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                isDraggable = currentOnPinChanged.value != null
                setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                    override fun onMarkerDrag(marker: Marker?) = Unit
                    override fun onMarkerDragStart(marker: Marker?) = Unit
                    override fun onMarkerDragEnd(marker: Marker?) {
                        val p = marker?.position ?: return
                        currentOnPinChanged.value?.invoke(p.latitude, p.longitude)
                    }
                })
            })
            // For example, with centeredPin (10.0000, 20.0000) and pin (10.0005, 20.0000), the
            // difference 0.0005 is not above 0.001, so pinMoved is false. With no earlier centre
            // it is true.
            val pinMoved = centeredPin?.let {
                kotlin.math.abs(it.first - pin.first) > 0.001 || kotlin.math.abs(it.second - pin.second) > 0.001
            } ?: true
            // Only recenter and zoom in when the pin moves to a different place or the map is zoomed out.
            if (pinMoved || mapView.zoomLevelDouble < 15.0) {
                mapView.controller.setZoom(18.0)
                mapView.controller.setCenter(GeoPoint(pin.first, pin.second))
                centeredPin = pin
            }
        } else if (mosques.isNotEmpty()) {
            // With no pin, each rebuild zooms to the first mosque in the list.
            mapView.controller.setZoom(14.0)
            mapView.controller.setCenter(GeoPoint(mosques.first().latitude, mosques.first().longitude))
        }
        // Forces a redraw so the new overlays appear.
        mapView.invalidate()
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFFB8C5BD), RoundedCornerShape(8.dp))
    ) {
        // The factory returns the remembered view, so the same instance is reused.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        // Attribution text for the OpenStreetMap tiles, drawn over the map's bottom-end corner.
        Text(
            text = "(c) OpenStreetMap contributors",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp),
            color = Color.Black,
            fontSize = 10.sp
        )
    }
}
