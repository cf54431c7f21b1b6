/*
 * Shows a vehicle's recorded trips for a chosen date range on a map and replays its movement point
 * by point. onMapReady requests the user's playback settings, and when they arrive
 * applyPlaybackSettings stores them and calls loadTripData. That response fills tripPaths and
 * playbackPaths, groups trips into per-day headers for the list, and hands off to loadTripDetails,
 * which rebuilds every marker list, the route polylines and the vehicle marker from the current
 * paths. Filter dialog callbacks later toggle or rebuild those same lists in place. Playback runs
 * on a CountDownTimer that steps playIndex through playbackPaths and keeps the SeekBar in step,
 * detaching its listener around programmatic updates so they do not re-enter seekToIndex.
 */
package com.taltator.flitrack.vts.main.playback;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.adapters.MapTypeAdapter;
import com.taltator.flitrack.vts.adapters.TripWiseAdapter;
import com.taltator.flitrack.vts.extra.AppPrefs;
import com.taltator.flitrack.vts.extra.DateUtils;
import com.taltator.flitrack.vts.extra.DateUtils2;
import com.taltator.flitrack.vts.extra.ExtraKeys;
import com.taltator.flitrack.vts.extra.ImageHelper;
import com.taltator.flitrack.vts.extra.MapHelper;
import com.taltator.flitrack.vts.extra.VTSApplication;
import com.taltator.flitrack.vts.models.GeofenceDataBean;
import com.taltator.flitrack.vts.models.MapTypeBean;
import com.taltator.flitrack.vts.models.PlayBackMarkerDetail;
import com.taltator.flitrack.vts.models.PlaybackSettingItem;
import com.taltator.flitrack.vts.models.TripWisePlaybackItem;
import com.taltator.flitrack.vts.widgets.DateTimePickerDialog;
import com.taltator.flitrack.vts.widgets.FullScreenFilterDialog;
import com.taltator.flitrack.vts.widgets.StickyHeaderDecoration;
import com.taltator.flitrack.vts.widgets.map.ActivityUtils.WindowUtils;
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import com.taltator.flitrack.vts.base.BaseObserver;
import com.taltator.flitrack.vts.base.ErrorHandler;
import com.taltator.flitrack.vts.base.Resource;
import com.taltator.flitrack.vts.network.ApiResponse;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Acts as its own listener for clicks, filter dialog changes, sticky trip headers, the SeekBar,
 * trip list taps and the date picker, so all of these callbacks share the fields below and must
 * run on the main thread.
 */
public final class PlaybackActivity extends BaseMapActivity implements View.OnClickListener,
        FullScreenFilterDialog.OnFilterChangeListener, StickyHeaderDecoration.HeaderCallback,
        SeekBar.OnSeekBarChangeListener, TripWiseAdapter.OnTripClickListener,
        DateTimePickerDialog.OnDateTimeSelectedListener {
    /**
     * Assigned in onCreate to the activity being created and read back through
     * Companion.getInstance.
     */
    public static PlaybackActivity instance;
    public static final Companion Companion = new Companion();

    private PlaybackViewModel playbackViewModel;
    private PlaybackSettingItem playbackSettingItem;
    private DateTimePickerDialog dateTimePickerDialog;
    private MapTypeAdapter mapSelectionAdapter;
    private MapHelper mapHelper;
    /**
     * Lazily created map from view id to view, filled by findCachedView on first lookup.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Positions of the current playbackPaths, rebuilt in loadTripDetails and passed to zoomToFit
     * so the camera frames whatever is being shown.
     */
    private ArrayList<LatLng> latLngList;
    private TripWiseAdapter tripWiseAdapter;
    /**
     * Created on the first position drawn, then only moved and re-iconed with updateMarker;
     * clearMarkers leaves it in place, so it survives reloads.
     */
    private Object vehicleMarker;
    private ImageHelper imageHelper;
    /**
     * Minutes a stoppage must halt before it is drawn, compared against DateUtils2.toMinutes of
     * the halt text.
     */
    private int stoppageLimit;
    /**
     * Minutes an idle period must last before it is drawn or listed.
     */
    private int idleLimit;
    /**
     * Speed threshold for colouring the route, compared with the integer parsed from each path
     * point's speed text.
     */
    private int speedLimit;
    /**
     * Server-supplied speed limit, restored when the filter dialog sends an empty speed.
     */
    private int defaultSpeed;
    private LatLng startLatLng;
    private FullScreenFilterDialog filterDialog;
    /**
     * Index into playbackPaths of the next point to draw; it is also the SeekBar progress, whose
     * maximum is size minus one.
     */
    private int playIndex;
    private CountDownTimer playTimer; //for play back map animation
    /**
     * Rotation passed to updateMarker; forced to 0 for non-rotating vehicle types.
     */
    private float angle;
    /**
     * Anchor passed when the vehicle marker is first created: 0 for non-rotating vehicle types,
     * 0.5 otherwise.
     */
    private float anchor;
    /**
     * Counts only the stoppage markers actually drawn, reset each time showFlagMarkers runs.
     */
    private int stoppageCount;
    /**
     * Chooses which source flag loadTripData sends to the playback API.
     */
    private boolean fromTripDetail;
    /**
     * These three flags drive onBackPressed: playbackMode after the playback button,
     * tripDetailVisible after a trip tap, tooltipVisible after a marker tap.
     */
    private boolean tripDetailVisible;
    private boolean tooltipVisible;
    private LatLng lastLatLng;
    private BottomSheetBehavior<?> tripBottomSheet;
    private String status;
    private BottomSheetBehavior<?> tooltipBottomSheet;
    private TripWisePlaybackItem tripWisePlaybackItem;
    private boolean playbackMode;
    private int stopCount;
    private boolean isPlaying;
    private int inactiveCount;
    private int vehicleId;
    private int alertCount;
    private String vehicleType;
    private int dataPointCount;
    /**
     * Last position drawn during drawing or playback; null means there is none, which stops
     * addRoutePoint from bridging colours and stops bearing estimation.
     */
    private LatLng previousLatLng;
    private int idleCount;
    /**
     * Every path point of the last load, across all trips; kept so the full view can be restored
     * after viewing a single trip.
     */
    private ArrayList<TripWisePlaybackItem.Trip.Path> tripPaths = new ArrayList<>();
    /**
     * The points currently shown and replayed, either all of tripPaths or one trip's path.
     */
    private ArrayList<TripWisePlaybackItem.Trip.Path> playbackPaths = new ArrayList<>();
    /**
     * Ordered, filtered list of markers currently shown, derived from allMarkerDetails by
     * rebuildMarkerDetails.
     */
    private ArrayList<PlayBackMarkerDetail<?>> markerDetails = new ArrayList<>();
    /**
     * Data point markers are kept apart from markerDetails and drawn only from this list.
     */
    private ArrayList<PlayBackMarkerDetail<?>> dataPointDetails = new ArrayList<>();
    /**
     * Unfiltered copy of all markers for the current paths, including the start and end flags,
     * from which each filter change rebuilds markerDetails.
     */
    private ArrayList<PlayBackMarkerDetail<?>> allMarkerDetails = new ArrayList<>();
    /**
     * Holds both flag markers and stoppage markers, so showFlagMarkers can remove and redraw them
     * together.
     */
    private ArrayList<Object> flagMarkers = new ArrayList<>();
    private ArrayList<Object> alertMarkers = new ArrayList<>();
    private ArrayList<Object> idleMarkers = new ArrayList<>();
    private ArrayList<Object> inactiveMarkers = new ArrayList<>();
    private ArrayList<Object> dataPointMarkers = new ArrayList<>();
    /**
     * Map polylines for the route, kept so they can be hidden, shown or removed without redrawing.
     */
    private ArrayList<Object> polylines = new ArrayList<>();
    /**
     * The run of consecutive points sharing polylineColor that addRoutePoint is still collecting;
     * a colour change or the last point flushes it as one polyline.
     */
    private final ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * True colours speeds at or above speedLimit red and the rest blue; false colours speeds at or
     * below the limit green and the rest blue.
     */
    private boolean speedAboveLimit = true;
    private boolean applySpeed = true;
    /**
     * Colour of the run held in routePoints; drawRoute seeds it from the first point.
     */
    private int polylineColor = Color.BLUE;
    /**
     * Tick intervals in milliseconds, indexed by playbackSpeedIndex; onFabClick picks indexes 1 to
     * 6, and index 4 (150 ms) is the default restored on reset and on each load.
     */
    private final Integer[] playbackDelays = new Integer[]{1000, 800, 600, 250, 150, 50, 30};
    private int playbackSpeedIndex = 4;
    private String speedUnit = "km/h";
    private String distanceUnit = "km";
    private boolean showStoppage = true;
    private boolean showAlert = true;
    private boolean showRoute = true;
    private boolean showDataPoints = true;
    private boolean showIdle = true;
    private boolean showInactive = true;
    /**
     * Drawable shown on both speed menus while they are collapsed, kept in step with
     * playbackSpeedIndex.
     */
    private int speedIcon = R.drawable.four_x_speed;
    /**
     * Running "HH:mm" total used by buildTripHeaders; an empty string is read as 00:00.
     */
    private String cumulativeTime = "";
    /**
     * Start and end of the requested range; the picker edits them in place through
     * onDateTimeSelected, and loadTripData sends both as epoch milliseconds.
     */
    private Calendar startCalendar = DateUtils.Companion.getStartCalendar();
    private final Calendar endCalendar = DateUtils.Companion.getEndCalendar();

    /**
     * Sets the trip sheet's peek height to the date panel plus the trip detail panel, and pads the
     * map so the toolbar and that peek do not cover it.
     */
    private void collapseSheetToDate() {
        // The nested posts wait until the sheet and the date panel have been laid out; measured
        // earlier, getHeight would return 0 and the sheet would collapse to nothing.
        findCachedView(R.id.panelBottomSheet).post(new Runnable() {
            @Override
            public void run() {
                findCachedView(R.id.panelPlaybackDate).post(new Runnable() {
                    @Override
                    public void run() {
                        int sheetHeight = findCachedView(R.id.panelPlaybackDate).getHeight()
                                + findCachedView(R.id.panelTripDetail).getHeight();
                        if (tripBottomSheet != null) {
                            tripBottomSheet.setPeekHeight(sheetHeight);
                        }
                        if (tripBottomSheet != null) {
                            tripBottomSheet.getPeekHeight();
                            setMapPadding(0, findCachedView(R.id.toolbar).getHeight(), 0, sheetHeight);
                        }
                    }
                });
            }
        });
    }

    /**
     * Draws one alert at its position, centred on the point with no rotation, and records the
     * marker both on the alert item and in alertMarkers so later toggles and clearMarkers can
     * reach it.
     */
    private void addAlertMarker(PlayBackMarkerDetail<?> markerDetail) {
        TripWisePlaybackItem.Trip.Alert alertItem = markerDetail.getAlertDetail();
        try {
            LatLng latLng = alertItem.position();
            Object marker = addMarker(markerDetail, latLng, imageHelper.getAlertIcon(alertItem.getAlertNo(), 0), 0.5f, 0.5f, 0.0f);
            alertItem.setMarker(marker);
            alertMarkers.add(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDataPointMarker(PlayBackMarkerDetail<?> markerDetail) {
        TripWisePlaybackItem.Trip.Path dataPoint = markerDetail.getDataPointItem();
        try {
            LatLng latLng = dataPoint.position();
            Object marker = addMarker(markerDetail, latLng, imageHelper.getDataPointIcon(), 0.5f, 0.5f, 0.0f);
            dataPoint.setMarker(marker);
            dataPointMarkers.add(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the start or end flag; it passes anchor values 0 and 1 where the other marker helpers
     * pass 0.5 and 0.5.
     */
    private void addFlagMarker(PlayBackMarkerDetail<?> markerDetail) {
        try {
            LatLng latLng = markerDetail.getFlagItem().position();
            Object marker = addMarker(markerDetail, latLng, imageHelper.getFlagIcon(markerDetail.getFlagName()), 0.0f, 1f, 0.0f);
            markerDetail.getFlagItem().setMarker(marker);
            flagMarkers.add(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one idle period using its current idle number for the icon, so the number must be set
     * before this is called, as showIdleMarkers does.
     */
    private void addIdleMarker(PlayBackMarkerDetail<?> markerDetail) {
        TripWisePlaybackItem.Trip.Idle idleItem = markerDetail.getIdleItem();
        try {
            LatLng latLng = idleItem.position();
            Object marker = addMarker(markerDetail, latLng, imageHelper.getIdleIcon(idleItem.getIdleNo()), 0.5f, 0.5f, 0.0f);
            idleItem.setMarker(marker);
            idleMarkers.add(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one inactive period with its inactive number in the icon and keeps the marker in
     * inactiveMarkers for later visibility toggles.
     */
    private void addInactiveMarker(PlayBackMarkerDetail<?> markerDetail) {
        TripWisePlaybackItem.Inactive inactiveItem = markerDetail.getInactiveItem();
        try {
            LatLng latLng = inactiveItem.position();
            Object marker = addMarker(markerDetail, latLng, imageHelper.getInactiveIcon(inactiveItem.getInactiveNo()), 0.5f, 0.5f, 0.0f);
            inactiveItem.setMarker(marker);
            inactiveMarkers.add(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one stoppage if its halt is long enough; for example, with stoppageLimit 10 a halt of
     * 7 minutes returns without drawing and without counting.
     */
    private void addStoppageMarker(PlayBackMarkerDetail<?> markerDetail) {
        TripWisePlaybackItem.Stoppage stoppageItem = markerDetail.getStopItem();
        // The halt is converted before the try block, so any exception from that conversion
        // reaches the caller instead of being swallowed here.
        int haltMinutes = DateUtils2.toMinutes(stoppageItem.getHalt());
        String stopNo = stoppageItem.getStopNo();
        try {
            if (haltMinutes < stoppageLimit) {
                return;
            }
            LatLng latLng = stoppageItem.position();
            Bitmap bitmap = mapHelper.getStoppageMarker(stopNo, true);
            Object marker = addMarker(markerDetail, latLng, bitmap, 0.5f, 0.5f, 0.0f);
            // Stoppages go into flagMarkers, not a list of their own, so showFlagMarkers' removal
            // pass clears them along with the flags.
            flagMarkers.add(marker);
            stoppageItem.setMarker(marker);
            stoppageCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches sticky day headers to the trip list; the decoration calls back into isHeader,
     * getHeaderTitle and getHeaderValues on this activity.
     */
    private void addRouteDecoration() {
        StickyHeaderDecoration routeDecoration = new StickyHeaderDecoration(R.layout.lay_playback_trip_item_decoration, getResources().getDimensionPixelOffset(R.dimen.task_sticky_header), true, this);
        ((RecyclerView) findCachedView(R.id.rvPlaybackTrips)).addItemDecoration(routeDecoration);
    }

    /**
     * Adds one point to the coloured route. The first point (previousLatLng null) only starts the
     * run. Each later point picks a colour from its speed; if the colour differs from the current
     * run, the method draws a short segment from the previous point to this one in the old colour
     * so the line stays joined, flushes the run as one polyline, and starts a new run at this
     * point. Example with limit 60 in above-limit mode and speeds 40, 50, 70, 80: [p1,p2] flush
     * blue, p2 to p3 is bridged in blue, and [p3,p4] is left for drawRoute to flush in red.
     */
    private void addRoutePoint(TripWisePlaybackItem.Trip.Path path) {
        try {
            LatLng point = new LatLng(path.getLat(), path.getLon());
            // Only the very first point is added here; later points are added at the end of the
            // branch that picks their colour.
            if (previousLatLng == null) {
                routePoints.add(point);
            }
            // Above-limit mode: a speed equal to the limit already counts as red.
            if (speedAboveLimit) {
                if (Integer.parseInt(path.getSpeed()) >= speedLimit) {
                    int color = Color.RED;
                    // For the first point the colour is worked out but nothing more happens;
                    // drawRoute has already seeded polylineColor from that same point.
                    if (previousLatLng == null) {
                        return;
                    }
                    if (polylineColor != color) {
                        // An empty run has nothing to flush, so only the colour switches.
                        if (routePoints.size() != 0) {
                            LatLng prev = previousLatLng;
                            LatLng next = point;
                            Object polylineStub = addPolylineSegment(prev, next, polylineColor, 6);
                            polylines.add(polylineStub);
                            Object polyline = addPolyline(polylineColor, 6, routePoints);
                            polylines.add(polyline);
                            routePoints.clear();
                        }
                    }
                    polylineColor = color;
                    routePoints.add(point);
                } else {
                    int color = Color.BLUE;
                    if (previousLatLng == null) {
                        return;
                    }
                    if (polylineColor != color) {
                        if (routePoints.size() != 0) {
                            LatLng prev = previousLatLng;
                            LatLng next = point;
                            Object polylineStubBlue = addPolylineSegment(prev, next, polylineColor, 6);
                            polylines.add(polylineStubBlue);
                            Object polyline = addPolyline(polylineColor, 6, routePoints);
                            polylines.add(polyline);
                            routePoints.clear();
                        }
                    }
                    polylineColor = color;
                    routePoints.add(point);
                }
            } else if (Integer.parseInt(path.getSpeed()) <= speedLimit) {
                int color = Color.GREEN;
                if (previousLatLng == null) {
                    return;
                }
                if (polylineColor != color) {
                    if (routePoints.size() != 0) {
                        LatLng prev = previousLatLng;
                        LatLng next = point;
                        Object polylineStubGreen = addPolylineSegment(prev, next, polylineColor, 6);
                        polylines.add(polylineStubGreen);
                        Object polyline = addPolyline(polylineColor, 6, routePoints);
                        polylines.add(polyline);
                        routePoints.clear();
                    }
                }
                polylineColor = color;
                routePoints.add(point);
            } else {
                int color = Color.BLUE;
                if (previousLatLng == null) {
                    return;
                }
                if (polylineColor != color) {
                    if (routePoints.size() != 0) {
                        LatLng prev = previousLatLng;
                        LatLng next = point;
                        Object polylineStub = addPolylineSegment(prev, next, polylineColor, 6);
                        polylines.add(polylineStub);
                        Object polyline = addPolyline(polylineColor, 6, routePoints);
                        polylines.add(polyline);
                        routePoints.clear();
                    }
                }
                polylineColor = color;
                routePoints.add(point);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "error in polyline", e);
        }
    }

    /**
     * Adds a "HH:mm" duration to cumulativeTime and returns the sum without storing it; callers
     * assign the result. Both strings are parsed in UTC, so each Date's millisecond value is
     * exactly its duration from midnight, and adding those values adds the durations: "01:30" plus
     * "02:45" gives "04:15".
     */
    private String addTimeStrings(String otherTime) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An empty running total is written back as "00:00" so the parse below has a valid value.
        if ("".equals(cumulativeTime)) {
            cumulativeTime = "00:00";
        }
        Date cumulativeDate = simpleDateFormat.parse(cumulativeTime);
        Date otherDate = simpleDateFormat.parse(otherTime);
        long sum = cumulativeDate.getTime() + otherDate.getTime();
        return simpleDateFormat.format(new Date(sum));
    }

    @SuppressWarnings("unchecked")
    private void applyPlaybackSettings(Resource<JsonObject> apiResponse) {
        // Hides the loading shown in onMapReady whether the request succeeded or failed.
        hideLoading();
        if (apiResponse instanceof Resource.Success) {
            Resource.Success<JsonObject> success = (Resource.Success<JsonObject>) apiResponse;
            // The raw JSON is handed to the view model before being parsed here.
            playbackViewModel.setSettingsJson(success.getData().toString());
            JsonObject obj = success.getData();
            if (obj.has("show_stoppage")) {
                boolean show_stoppage = obj.get("show_stoppage").getAsBoolean();
                this.showStoppage = show_stoppage;
                playbackSettingItem.setShowStoppage(show_stoppage);
                if (obj.has("stoppage")) {
                    int stoppage = obj.get("stoppage").getAsInt();
                    this.stoppageLimit = stoppage;
                    playbackSettingItem.setStoppage(stoppage);
                }
            }
            boolean apply_speed = obj.has("apply_speed");
            if (apply_speed) {
                boolean applySpeedSetting = obj.get("apply_speed").getAsBoolean();
                this.applySpeed = applySpeedSetting;
                playbackSettingItem.setApplySpeed(applySpeedSetting);
                if (obj.has("speed")) {
                    int speed = obj.get("speed").getAsInt();
                    this.speedLimit = speed;
                    playbackSettingItem.setSpeed(speed);
                    // Remembered so onSpeedSettingChanged can restore this limit when the dialog
                    // sends an empty speed.
                    this.defaultSpeed = this.speedLimit;
                }
                if (obj.has("speed_type")) {
                    int speed_type = obj.get("speed_type").getAsInt();
                    // A speed_type of 0 selects below-limit colouring, and any other value selects
                    // above-limit colouring.
                    this.speedAboveLimit = speed_type != 0;
                    playbackSettingItem.setSpeedType(speed_type);
                }
            }
            if (obj.has("show_alert")) {
                this.showAlert = obj.get("show_alert").getAsBoolean();
                playbackSettingItem.setShowAlert(this.showAlert);
            }
            if (obj.has("show_idle")) {
                this.showIdle = obj.get("show_idle").getAsBoolean();
                playbackSettingItem.setShowIdle(this.showIdle);
                if (obj.has("idle")) {
                    int idle = obj.get("idle").getAsInt();
                    this.idleLimit = idle;
                    playbackSettingItem.setIdle(idle);
                }
            }
            if (obj.has("show_inactive")) {
                this.showInactive = obj.get("show_inactive").getAsBoolean();
                playbackSettingItem.setShowInactive(this.showInactive);
            }
            if (obj.has("show_route")) {
                boolean show_route = obj.get("show_route").getAsBoolean();
                this.showRoute = show_route;
                playbackSettingItem.setShowRoute(show_route);
            }
            if (obj.has("show_datapoints")) {
                this.showDataPoints = obj.get("show_datapoints").getAsBoolean();
                playbackSettingItem.setShowdatapoints(this.showDataPoints);
            }
            // Publishes the settings to observers and seeds the filter dialog before the trip
            // request starts.
            MutableLiveData<PlaybackSettingItem> liveData = playbackViewModel.getPlaybackSetting();
            liveData.setValue(playbackSettingItem);
            filterDialog.setSettings(playbackSettingItem);
            loadTripData();
        } else if (apiResponse instanceof Resource.Error) {
            // On error no trip request is made, so the map stays empty until settings load again.
            ErrorHandler.handleError((Resource.Error) apiResponse, this);
        }
    }

    /**
     * Groups trips into day headers and stores each day's totals on every trip of that day, where
     * getHeaderValues reads them. It expects trips sorted by start, as loadTripData does first,
     * because it only compares each trip with the one before it. Example: trips dated A, A, B with
     * distances 10, 5 and 7 give header A with 2 trips and 15, and header B with 1 trip and 7.
     */
    private void buildTripHeaders() throws ParseException {
        ArrayList<TripWisePlaybackItem.HeaderValues> headerValues = new ArrayList<>();
        // Each load starts from 00:00, not from the previous load's last day.
        cumulativeTime = "";
        if (tripWisePlaybackItem.getTrips().size() > 0) {
            int countTrip = tripWisePlaybackItem.getTrips().size();
            int tripCount = 0;
            float distanceCount = 0.0f;
            int alertsCount = 0;
            for (int i = 0; i < countTrip; i++) {
                // A change of start date closes the previous day: its header is saved and the
                // counters restart from this trip's own values, which is why the shared
                // accumulation below is skipped with continue.
                if (i != 0) {
                    String startDate = tripWisePlaybackItem.getTrips().get(i).getStartDate();
                    int previous = i - 1;
                    if (!Objects.equals(startDate, tripWisePlaybackItem.getTrips().get(previous).getStartDate())) {
                        String previousStartDate = tripWisePlaybackItem.getTrips().get(previous).getStartDate();
                        headerValues.add(new TripWisePlaybackItem.HeaderValues(previousStartDate, tripCount, distanceCount, alertsCount, cumulativeTime));
                        distanceCount = (float) tripWisePlaybackItem.getTrips().get(i).getTotalDistance();
                        alertsCount = tripWisePlaybackItem.getTrips().get(i).getAlerts().size();
                        // Clearing first makes addTimeStrings start from 00:00, so the new day's
                        // time is just this trip's duration.
                        cumulativeTime = "";
                        cumulativeTime = addTimeStrings(tripWisePlaybackItem.getTrips().get(i).getTotalDuration());
                        tripCount = 1;
                        continue;
                    }
                }
                tripCount++;
                distanceCount += (float) tripWisePlaybackItem.getTrips().get(i).getTotalDistance();
                alertsCount += tripWisePlaybackItem.getTrips().get(i).getAlerts().size();
                cumulativeTime = addTimeStrings(tripWisePlaybackItem.getTrips().get(i).getTotalDuration());
            }
            // The loop only closes a day when the next one starts, so the last day's header is
            // added here.
            String lastStartDate = tripWisePlaybackItem.getTrips().get(tripWisePlaybackItem.getTrips().size() - 1).getStartDate();
            headerValues.add(new TripWisePlaybackItem.HeaderValues(lastStartDate, tripCount, distanceCount, alertsCount, cumulativeTime));
            // Copying the totals onto every trip of a day lets any list position inside that day
            // supply the header text.
            for (TripWisePlaybackItem.HeaderValues values : headerValues) {
                for (TripWisePlaybackItem.Trip trip : tripWisePlaybackItem.getTrips()) {
                    if (Objects.equals(trip.getStartDate(), values.getTripDate())) {
                        trip.setTripCount(values.getTripCount());
                        trip.setDistanceCount(values.getDistanceCount());
                        trip.setAlertsCount(values.getAlertsCount());
                        trip.setTimeCount(values.getTimeCount());
                    }
                }
            }
        }
    }

    /**
     * Removes every marker and polyline this activity placed, except the vehicle marker, and
     * empties their lists so later show calls create them afresh.
     */
    private void clearMarkers() {
        if (flagMarkers.size() > 0) {
            for (Object marker : flagMarkers) {
                removeMarker(marker);
            }
            flagMarkers.clear();
        }
        if (alertMarkers.size() > 0) {
            for (Object marker : alertMarkers) {
                removeMarker(marker);
            }
            alertMarkers.clear();
        }
        if (idleMarkers.size() > 0) {
            for (Object marker : idleMarkers) {
                removeMarker(marker);
            }
            idleMarkers.clear();
        }
        if (inactiveMarkers.size() > 0) {
            for (Object marker : inactiveMarkers) {
                removeMarker(marker);
            }
            inactiveMarkers.clear();
        }
        if (dataPointMarkers.size() > 0) {
            for (Object marker : dataPointMarkers) {
                removeMarker(marker);
            }
            dataPointMarkers.clear();
        }
        clearPolylines();
    }

    /**
     * Emptying the list is what makes showRouteLines draw a new route rather than toggle old
     * lines.
     */
    private void clearPolylines() {
        if (polylines.size() > 0) {
            Iterator<Object> iterator = polylines.iterator();
            while (iterator.hasNext()) {
                removePolyline(iterator.next());
            }
            polylines.clear();
        }
    }

    /**
     * Sorts the trip's alerts by time and numbers them by continuing alertCount, so numbering runs
     * on across trips: trips with 2 and 3 alerts get 1–2 and 3–5. The index given here is only
     * provisional; rebuildMarkerDetails reassigns it.
     */
    private void collectAlertMarkers(TripWisePlaybackItem.Trip trip) {
        CollectionsKt.sortWith(trip.getAlerts(), (first, second) -> Long.compare(first.getAlertMillis(), second.getAlertMillis()));
        int countAlert = trip.getAlerts().size();
        int i = 0;
        while (i < countAlert) {
            alertCount++;
            trip.getAlerts().get(i).setAlertNo(String.valueOf(alertCount));
            PlayBackMarkerDetail alertDetail = new PlayBackMarkerDetail(trip.getAlerts().get(i).getAlertMillis(), "typeAlert", markerDetails.size(), trip.getAlerts().get(i), trip.getAlerts().get(i).getAlertNo());
            markerDetails.add(alertDetail);
            i++;
        }
    }

    /**
     * Sorts the trip's path by time in place and records one data point per path point in
     * dataPointDetails, labelled with its location, rather than in markerDetails.
     */
    private void collectDataPointMarkers(TripWisePlaybackItem.Trip trip) {
        CollectionsKt.sortWith(trip.getPath(), (first, second) -> Long.compare(first.getMillis(), second.getMillis()));
        int countData = trip.getPath().size();
        int i = 0;
        while (i < countData) {
            dataPointCount++;
            trip.getPath().get(i).setDataPointNo(String.valueOf(dataPointCount));
            PlayBackMarkerDetail dataPointDetail = new PlayBackMarkerDetail(trip.getPath().get(i).getMillis(), "typeDataPoint", dataPointDetails.size(), trip.getPath().get(i), trip.getPath().get(i).getLocation());
            dataPointDetails.add(dataPointDetail);
            i++;
        }
    }

    /**
     * Sorts the trip's idle periods by time and numbers them across trips; the duration filter is
     * applied later, in rebuildMarkerDetails and showIdleMarkers.
     */
    private void collectIdleMarkers(TripWisePlaybackItem.Trip trip) {
        CollectionsKt.sortWith(trip.getIdle(), (first, second) -> Long.compare(first.getIdleMillis(), second.getIdleMillis()));

        int idleSize = trip.getIdle().size();
        int i = 0;
        while (i < idleSize) {
            idleCount++;

            trip.getIdle().get(i).setIdleNo(String.valueOf(idleCount));
            PlayBackMarkerDetail idleDetail = new PlayBackMarkerDetail(trip.getIdle().get(i).getIdleMillis(), "typeIdle", markerDetails.size(), trip.getIdle().get(i), trip.getIdle().get(i).getIdleNo());
            markerDetails.add(idleDetail);
            i++;
        }
    }

    /**
     * Fills markerDetails with stoppages, inactive periods, alerts, idle periods and data points
     * for either all trips (trip null) or one trip. tripInfoOnly skips stoppages and inactive
     * periods, which belong to the whole load rather than a single trip. playbackPaths must
     * already hold the points to show, since its first and last times are read.
     */
    private void collectTripMarkers(TripWisePlaybackItem playbackItem, TripWisePlaybackItem.Trip trip, boolean tripInfoOnly) {

        // Counters restart on each call, so numbers begin at 1 for every load or trip view.
        stopCount = 0;
        inactiveCount = 0;
        alertCount = 0;
        dataPointCount = 0;
        idleCount = 0;

        if(!tripInfoOnly && playbackItem.getStoppages().size() > 0) {

            CollectionsKt.sortWith(playbackItem.getStoppages(), (first, second) -> Long.compare(first.getArrivalMillis(), second.getArrivalMillis()));

            // Only the first and last stoppages are checked: one arriving no later than the first
            // path point or no earlier than the last is removed. Example: path 08:00–12:00 with
            // stoppages at 08:00, 10:00 and 12:05 keeps only 10:00, numbered 1.
            long firstStopTime = playbackItem.getStoppages().get(0).getArrivalMillis();
            long stopTime = playbackItem.getStoppages().get(playbackItem.getStoppages().size() - 1).getArrivalMillis();

            if(firstStopTime <= playbackPaths.get(0).getMillis()) {
                playbackItem.getStoppages().remove(0);
            }

            if(stopTime >= playbackPaths.get(playbackPaths.size() - 1).getMillis()) {
                playbackItem.getStoppages().remove(playbackItem.getStoppages().size() - 1);
            }

            int countStop = playbackItem.getStoppages().size();
            int i = 0;
            while (i < countStop) {
                stopCount++;

                playbackItem.getStoppages().get(i).setStopNo(String.valueOf(stopCount));
                PlayBackMarkerDetail stopDetail = new PlayBackMarkerDetail(playbackItem.getStoppages().get(i).getArrivalMillis(), "typeStop", markerDetails.size(), playbackItem.getStoppages().get(i), playbackItem.getStoppages().get(i).getStopNo());
                markerDetails.add(stopDetail);
                i++;
            }
        }

        // Inactive periods are sorted and numbered but otherwise kept as they are.
        if(!tripInfoOnly && playbackItem.getInactive().size() > 0) {

            CollectionsKt.sortWith(playbackItem.getInactive(), (first, second) -> Long.compare(first.getInactiveMillis(), second.getInactiveMillis()));
            int countInactive = playbackItem.getInactive().size();
            int i = 0;
            while (i < countInactive) {
                inactiveCount++;

                playbackItem.getInactive().get(i).setInactiveNo(String.valueOf(inactiveCount));
                PlayBackMarkerDetail inactiveDetail = new PlayBackMarkerDetail(playbackItem.getInactive().get(i).getInactiveMillis(), "typeInactive", markerDetails.size(), playbackItem.getInactive().get(i), playbackItem.getInactive().get(i).getInactiveNo());
                markerDetails.add(inactiveDetail);
                i++;
            }
        }

        if(trip == null) {
            Iterator<TripWisePlaybackItem.Trip> iterator = playbackItem.getTrips().iterator();
            while(iterator.hasNext()) {
                TripWisePlaybackItem.Trip tripItem = iterator.next();

                collectAlertMarkers(tripItem);
                collectIdleMarkers(tripItem);
                collectDataPointMarkers(tripItem);
            }
        } else {
            collectAlertMarkers(trip);
            collectIdleMarkers(trip);
            collectDataPointMarkers(trip);
        }
    }

    /**
     * Converts each geofence's points to LatLng and passes them, with region, type, name and
     * colours, to drawGeofence. An exception stops the remaining geofences; a null list goes
     * straight to the catch and draws nothing.
     */
    private void drawGeofences(ArrayList<GeofenceDataBean> geofenceDataBeans) {
        try {
            for (GeofenceDataBean geofenceData : geofenceDataBeans) {
                ArrayList<LatLng> points = new ArrayList<>();

                for (GeofenceDataBean.GEOPOINT geopoint : geofenceData.getGeopoint()) {
                    points.add(new LatLng(geopoint.getLat(), geopoint.getLon()));
                }
                drawGeofence(points, geofenceData.getRegion(), geofenceData.getGeotype(), geofenceData.getGeoname(), geofenceData.getFillColor(), geofenceData.getStrokeColor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the route for playbackPaths when isDraw is true. With speed colouring on, it seeds the
     * colour from the first point by the same rule addRoutePoint uses, feeds every point through
     * addRoutePoint, and sets previousLatLng after each so the next call can bridge colour
     * changes. With colouring off it draws one blue line through all positions. Passing false
     * draws nothing.
     */
    private void drawRoute(boolean isDraw) {
        try {
            if (playbackPaths.size() > 0 && isDraw) {
                if (applySpeed) {
                    int countPath = playbackPaths.size();
                    int i = 0;
                    while (i < countPath) {
                        TripWisePlaybackItem.Trip.Path path = playbackPaths.get(i);
                        LatLng point = new LatLng(path.getLat(), path.getLon());
                        if (i == 0) {
                            polylineColor = Color.BLUE;
                            if (speedAboveLimit) {
                                if (Integer.parseInt(path.getSpeed()) >= speedLimit) {
                                    polylineColor = Color.RED;
                                }
                            } else if (Integer.parseInt(path.getSpeed()) <= speedLimit) {
                                polylineColor = Color.GREEN;
                            }
                        }
                        addRoutePoint(path);
                        previousLatLng = point;
                        // At the last point the remaining run is flushed, and previousLatLng is
                        // cleared so a later redraw starts a new route instead of bridging from
                        // this end.
                        if (playbackPaths.size() - 1 == i) {
                            previousLatLng = null;
                            Object polyline = addPolyline(polylineColor, 6, routePoints);
                            polylines.add(polyline);
                            polylines.add(polyline);
                            routePoints.clear();
                        }
                        i++;
                    }
                } else {
                    ArrayList<LatLng> routePointWithoutSpeed = new ArrayList<>();
                    for (TripWisePlaybackItem.Trip.Path path : playbackPaths) {
                        routePointWithoutSpeed.add(path.position());
                    }
                    Object polyline = addPolyline(Color.BLUE, 6, routePointWithoutSpeed);
                    polylines.add(polyline);
                    polylines.add(polyline);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "error", e);
        }
    }

    /**
     * The TypeToken subclass keeps the generic list type that Gson needs to build GeofenceDataBean
     * elements; a plain ArrayList class would lose it.
     */
    private void loadGeofences() {
        Type type = new TypeToken<ArrayList<GeofenceDataBean>>() {
        }.getType();
        Gson gson = new Gson();
        ArrayList<GeofenceDataBean> geofenceList = gson.fromJson(getHelper().getGeofences(), type);
        clearGeofences();
        drawGeofences(geofenceList);
    }

    /**
     * Fills the map type picker from the stored JSON and applies the saved type. A saved value of
     * 0 means none yet, so the first type is saved and selected. Otherwise the matching id is
     * selected; if no id matches, position 0 is selected while the saved type stays as it was.
     */
    private void loadMapTypes() {
        Gson gson = new Gson();
        MapTypeBean mapTypeBean = gson.fromJson(getHelper().getMapTypes(), MapTypeBean.class);
        if (mapTypeBean != null && mapTypeBean.getTypes().size() > 0) {
            ArrayList<MapTypeBean.TypesEntity> alMapTypes = new ArrayList<>();
            int mapPosition = 0;
            if (getHelper().getMapType() == 0) {
                getHelper().saveMapType(mapTypeBean.getTypes().get(0).getTypeId());
                alMapTypes.addAll(mapTypeBean.getTypes());
            } else {
                int countMapType = mapTypeBean.getTypes().size();
                for (int i = 0; i < countMapType; i++) {
                    if (mapTypeBean.getTypes().get(i).getTypeId() == getHelper().getMapType()) {
                        getHelper().saveMapType(mapTypeBean.getTypes().get(i).getTypeId());
                        mapPosition = i;
                    }
                    alMapTypes.add(mapTypeBean.getTypes().get(i));
                }
            }
            mapSelectionAdapter.setSelectedPosition(mapPosition);
            mapSelectionAdapter.setItems(alMapTypes);
            updateMapType();
        }
    }

    /**
     * Requests trips for the current range and rebuilds the screen from the answer. The request
     * runs on a new thread and the result is delivered on the main thread, because it updates
     * views and map objects directly. Playback position and previousLatLng are reset first so old
     * state does not leak into the new load.
     */
    private void loadTripData() {
        // Seconds are zeroed on the end time, so the range ends on a whole minute.
        endCalendar.set(Calendar.SECOND, 0);
        showLoading();

        previousLatLng = null;
        playIndex = 0;

        ((SeekBar) findCachedView(R.id.seekBar)).setProgress(playIndex);

        getApiService().getTripWisePlayback(Integer.parseInt(getHelper().getUserId()), vehicleId, Integer.parseInt(getHelper().getProjectId()), startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), fromTripDetail ? ExtraKeys.FROM_TRIP_DETAIL : ExtraKeys.FROM_ADVANCE_TRACKING)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ApiResponse<TripWisePlaybackItem>>(this) {
                    @Override
                    public void onSuccess(ApiResponse<TripWisePlaybackItem> response) {
                        try {

                            // Old data is cleared only when something was loaded before, and both
                            // path lists are filled again below.
                            if(playbackPaths.size() > 0) {
                                tripPaths.clear();
                                playbackPaths.clear();
                                markerDetails.clear();
                                clearMarkers();
                            }

                            // Each load starts again at the default speed, index 4, with its icon
                            // on both menus.
                            playbackSpeedIndex = 4;
                            speedIcon = R.drawable.four_x_speed;
                            ((FloatingActionsMenu) findCachedView(R.id.fabMain)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, speedIcon));
                            ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, speedIcon));

                            findCachedView(R.id.tvNotTripFound).setVisibility(View.GONE);

                            // A null payload is treated the same as a load with no path points:
                            // the vehicle marker is hidden and the empty state is shown.
                            if(response.getData() != null) {
                                final TripWisePlaybackItem playbackItem = response.getData();

                                if(playbackItem != null) {

                                    TripWisePlaybackItem.VehicleInfo vehicleInfo = playbackItem.getVehicleInfo();
                                    if(vehicleInfo != null) {
                                        ((Toolbar) findCachedView(R.id.toolbar)).setTitle(vehicleInfo.getVehicleNumber());
                                        speedUnit = vehicleInfo.getSpeedUnit();
                                        distanceUnit = vehicleInfo.getDistanceUnit();
                                    }

                                    // Replaces the stored result only when the payload is
                                    // non-null; the loops below read this field.
                                    tripWisePlaybackItem = playbackItem;
                                }

                                // All trips' points are flattened in list order into both lists;
                                // tripPaths keeps them for going back to the full view after
                                // viewing a single trip.
                                for(TripWisePlaybackItem.Trip tripItem: tripWisePlaybackItem.getTrips()) {
                                    for (TripWisePlaybackItem.Trip.Path path : tripItem.getPath()) {
                                        tripPaths.add(path);
                                        playbackPaths.add(path);
                                    }
                                }

                                TripWisePlaybackItem.TripInfo tripInfo = tripWisePlaybackItem.getTripInfo();
                                if(tripInfo != null) {

                                    ((TextView) findCachedView(R.id.tvTotalTripValue)).setText(String.valueOf(tripInfo.getTrips()));
                                    ((TextView) findCachedView(R.id.tvTotalDistanceValue)).setText(String.valueOf(tripInfo.getDistance()));
                                    ((TextView) findCachedView(R.id.tvTotalDurationValue)).setText(tripInfo.getTime());
                                    ((TextView) findCachedView(R.id.tvTotalAlertValue)).setText(String.valueOf(tripInfo.getAlerts()));
                                } else {
                                    Log.e("TAG", "onSuccess: tripInfo" + tripWisePlaybackItem.getTripInfo());
                                    // Without totals the sheet's peek becomes its full height,
                                    // measured after layout.
                                    findCachedView(R.id.panelBottomSheet).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tripBottomSheet != null) {
                                                tripBottomSheet.setPeekHeight(findCachedView(R.id.panelBottomSheet).getHeight());
                                            }
                                        }
                                    });
                                }

                                if(tripPaths.size() > 0) {
                                    // Trips are sorted by start before building headers, because
                                    // buildTripHeaders and isHeader only compare neighbouring
                                    // trips.
                                    Collections.sort(tripWisePlaybackItem.getTrips(), (first, second) -> Long.compare(first.getStartMillis(), second.getStartMillis()));
                                    buildTripHeaders();
                                    tripWiseAdapter.setTrips(tripWisePlaybackItem.getTrips());
                                    // trip null and tripInfoOnly false load every trip's markers
                                    // over all paths.
                                    loadTripDetails(tripWisePlaybackItem, null, tripPaths, false);
                                } else {
                                    if (vehicleMarker != null) {
                                        setMarkerVisible(vehicleMarker, false);
                                    }
                                    findCachedView(R.id.tvNotTripFound).setVisibility(View.VISIBLE);
                                    showEmptyTripState();
                                    showMessage(getString(R.string.playback_data_is_not_available));
                                }
                            } else {
                                if (vehicleMarker != null) {
                                    setMarkerVisible(vehicleMarker, false);
                                }
                                findCachedView(R.id.tvNotTripFound).setVisibility(View.VISIBLE);
                                showEmptyTripState();
                                showMessage(getString(R.string.playback_data_is_not_available));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Rebuilds everything drawn for the given paths: it resets the SeekBar, clears old map
     * objects, collects and sorts markers, adds start and end flags, draws each layer by the
     * current filters, frames the camera and places the vehicle at the first point. Callers pass
     * all trips with trip null, or one trip with tripInfoOnly true. An empty paths list throws on
     * get(0), which the catch turns into a message.
     */
    private void loadTripDetails(TripWisePlaybackItem playbackItem, TripWisePlaybackItem.Trip trip, ArrayList<TripWisePlaybackItem.Trip.Path> paths, boolean tripInfoOnly) {
        try {
            SeekBar seekBar = (SeekBar) findCachedView(R.id.seekBar);
            seekBar.setEnabled(true);
            playIndex = 0;

            // The listener is detached while resetting progress, so onProgressChanged does not
            // call seekToIndex during the rebuild.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(playIndex);
            seekBar.setOnSeekBarChangeListener(this);

            routePoints.clear();
            clearMarkers();

            previousLatLng = null;

            latLngList.clear();

            markerDetails.clear();
            dataPointDetails.clear();
            allMarkerDetails.clear();

            playbackPaths.clear();
            playbackPaths.addAll(paths);

            for(TripWisePlaybackItem.Trip.Path path : playbackPaths) {
                latLngList.add(path.position());
            }

            collectTripMarkers(playbackItem, trip, tripInfoOnly);

            // Sorting by time before adding the flags keeps the start flag first and the end flag
            // last.
            CollectionsKt.sortWith(markerDetails, (first, second) -> Long.compare(first.getMillis(), second.getMillis()));

            // The start flag is built from the first path point and the end flag from the last
            // point, with that point's time.
            markerDetails.add(0, new PlayBackMarkerDetail(playbackPaths.get(0).getMillis(), "typeFlag", 1, playbackPaths.get(0), ExtraKeys.FLAG_START));
            markerDetails.add(new PlayBackMarkerDetail(playbackPaths.get(playbackPaths.size() - 1).getMillis(), "typeFlag", markerDetails.size(), playbackPaths.get(playbackPaths.size() - 1), ExtraKeys.FLAG_END));

            // allMarkerDetails keeps this full, unfiltered list; every later filter change derives
            // markerDetails from it.
            allMarkerDetails.addAll(markerDetails);

            showRouteLines(showRoute);
            showAlertMarkers(showAlert);
            showIdleMarkers(showIdle);
            showInactiveMarkers(showInactive);

            // Data point markers are drawn only in the single-trip view.
            if(tripInfoOnly) {
                showDataPointMarkers(showDataPoints);
            }

            // Flags and stoppages are drawn from the sorted full list before rebuildMarkerDetails
            // narrows it; showFlagMarkers applies the stoppage limit itself.
            showFlagMarkers();

            // Rebuilding after drawing gives each shown marker its final index and number for the
            // tooltips.
            rebuildMarkerDetails(showAlert, showIdle, showInactive, showDataPoints, stoppageLimit);

            zoomToFit(150, latLngList, true);
            if (playbackPaths.size() > 0) {

                TripWisePlaybackItem.Trip.Path path = playbackPaths.get(0);
                double odoMeter = playbackPaths.get(0).getKm();

                // Non-rotating vehicle types get anchor 0 and angle 0; others get anchor 0.5 and
                // the point's own angle.
                anchor = DateUtils2.isNonRotating(vehicleType) ? 0.0f : 0.5f;
                angle = !DateUtils2.isNonRotating(vehicleType) ? (float) path.getAngle() : 0.0f;
                if (vehicleMarker == null) {
                    path.position();
                    path.getStatus();
                    vehicleMarker = WindowUtils.addVehicleMarker(this, path.position(), imageHelper.getVehicleIcon(vehicleType, path.getStatus()), anchor, anchor);
                } else {
                    path.position();
                    path.getStatus();
                    updateMarker(vehicleMarker, path.position(), imageHelper.getVehicleIcon(vehicleType, path.getStatus()), angle);
                }
                updatePathInfo(path, odoMeter);
            }
            // A maximum of size minus one makes every progress value a valid index into
            // playbackPaths.
            seekBar.setMax(playbackPaths.size() - 1);
        } catch (Exception e) {
            setProgressVisible(false);
            showMessage("error set play back" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps either speed menu's button to a speed index: 1x to 1 (800 ms per point) up to 6x to 6
     * (30 ms per point). Collapsing the menus fires onMenuCollapsed, which puts the new speedIcon
     * on them.
     */
    public final void onFabClick(View fabView) {
        int id = fabView.getId();
        if (id == R.id.fab_1x_Horizontal || id == R.id.fab_1x) {
            playbackSpeedIndex = 1;
            speedIcon = R.drawable.one_x_speed;
        } else if (id == R.id.fab_2x_Horizontal || id == R.id.fab_2x) {
            playbackSpeedIndex = 2;
            speedIcon = R.drawable.two_x_speed;
        } else if (id == R.id.fab_3x_Horizontal || id == R.id.fab_3x) {
            playbackSpeedIndex = 3;
            speedIcon = R.drawable.three_x_speed;
        } else if (id == R.id.fab_4x_Horizontal || id == R.id.fab_4x) {
            playbackSpeedIndex = 4;
            speedIcon = R.drawable.four_x_speed;
        } else if (id == R.id.fab_5x_Horizontal || id == R.id.fab_5x) {
            playbackSpeedIndex = 5;
            speedIcon = R.drawable.five_x_speed;
        } else if (id == R.id.fab_6x_Horizontal || id == R.id.fab_6x) {
            playbackSpeedIndex = 6;
            speedIcon = R.drawable.six_x_speed;
        }
        ((FloatingActionsMenu) findCachedView(R.id.fabMain)).collapse();

        ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).collapse();
        // A CountDownTimer's interval is fixed when it is created, so a running playback is
        // stopped and started again to pick up the new speed.
        stopPlayTimer();
        if (isPlaying) {
            startPlayTimer();
        }
    }

    /**
     * Opens the shared picker for the start or the end of the range, depending on which panel was
     * tapped; taps from any other view do nothing.
     */
    private void openDateTimePicker(View view) {
        dateTimePickerDialog.setDateRange(startCalendar, endCalendar);

        int id = view.getId();

        if (id == R.id.panelEndDateAndTime) {
            dateTimePickerDialog.setEditingEnd(true);
            dateTimePickerDialog.display();
        } else if (id == R.id.panelStartDateAndTime) {
            dateTimePickerDialog.setEditingEnd(false);
            dateTimePickerDialog.display();
        }
    }

    /**
     * Derives the visible markerDetails from allMarkerDetails under the current filters and gives
     * each kept marker its list position as index. Alerts and inactive periods are numbered across
     * all items whether shown or not, so their numbers do not change when toggled. Idle periods
     * are numbered only among those shown. Flags are always kept. Example: [start, alert, 3-minute
     * idle, alert, end] with alerts hidden and idleLimit 5 gives [start(0), end(1)], with the
     * alerts numbered 1 and 2.
     */
    private void rebuildMarkerDetails(boolean showAlerts, boolean showIdle, boolean showInactive, boolean showDataPoints, int stoppageLimit) {
        markerDetails.clear();
        int indexMarker = 0;
        int dataPointNo = 1;
        int alertNo = 1;
        int inactiveNo = 1;
        int idleNo = 1;
        for (PlayBackMarkerDetail<?> markerDetail : allMarkerDetails) {
            String type = markerDetail.getType();
            if (type == null) {
                continue;
            }
            boolean addToMarkers = false;
            switch (type) {
                // Data points are added to dataPointDetails, never to markerDetails, and take an
                // index only when shown.
                case "typeDataPoint": {
                    TripWisePlaybackItem.Trip.Path dataPointItem = markerDetail.getDataPointItem();
                    dataPointItem.setDataPointNo(String.valueOf(dataPointNo));
                    dataPointNo++;
                    if (showDataPoints) {
                        dataPointDetails.add(markerDetail);
                        markerDetail.setIndex(indexMarker);
                        indexMarker++;
                    }
                    break;
                }
                case "typeFlag":
                    addToMarkers = true;
                    break;
                case "typeIdle":
                    if (showIdle && DateUtils2.toMinutes(markerDetail.getIdleItem().getDuration()) >= idleLimit) {
                        markerDetail.getIdleItem().setIdleNo(String.valueOf(idleNo));
                        markerDetails.add(markerDetail);
                        markerDetail.setIndex(indexMarker);
                        indexMarker++;
                        idleNo++;
                    }
                    break;
                case "typeStop": {
                    TripWisePlaybackItem.Stoppage stoppageItem = markerDetail.getStopItem();
                    // Stoppages named start, Continue or End are always kept; others must halt at
                    // least stoppageLimit minutes. showStoppage is not checked here;
                    // showFlagMarkers checks it when drawing.
                    if ("start".equalsIgnoreCase(stoppageItem.getStopNo())
                            || "Continue".equalsIgnoreCase(stoppageItem.getStopNo())
                            || "End".equalsIgnoreCase(stoppageItem.getStopNo())) {
                        stoppageItem.setStopNo(stoppageItem.getStopNo());
                        addToMarkers = true;
                    } else if (DateUtils2.toMinutes(stoppageItem.getHalt()) >= stoppageLimit) {
                        addToMarkers = true;
                    }
                    break;
                }
                case "typeAlert": {
                    TripWisePlaybackItem.Trip.Alert alertDetail = markerDetail.getAlertDetail();
                    alertDetail.setAlertNo(String.valueOf(alertNo));
                    alertNo++;
                    if (showAlerts) {
                        markerDetails.add(markerDetail);
                        markerDetail.setIndex(indexMarker);
                        indexMarker++;
                    }
                    break;
                }
                case "typeInactive": {
                    TripWisePlaybackItem.Inactive inactiveItem = markerDetail.getInactiveItem();
                    inactiveItem.setInactiveNo(String.valueOf(inactiveNo));
                    inactiveNo++;
                    if (showInactive) {
                        markerDetails.add(markerDetail);
                        markerDetail.setIndex(indexMarker);
                        indexMarker++;
                    }
                    break;
                }
                default:
                    break;
            }
            if (addToMarkers) {
                markerDetails.add(markerDetail);
                markerDetail.setIndex(indexMarker);
                indexMarker++;
            }
        }

        // start flag goes first and end flag last
        int k = markerDetails.size();
        // Walks backwards so that moving an end flag to the tail does not bring it round again.
        while (--k >= 0) {
            PlayBackMarkerDetail<?> markerDetail = markerDetails.get(k);

            if ("start".equalsIgnoreCase(markerDetail.getFlagName())) {
                markerDetails.remove(k);
                markerDetails.add(0, markerDetail);
                continue;
            }
            if ("end".equalsIgnoreCase(markerDetail.getFlagName())) {
                markerDetails.remove(k);
                markerDetails.add(markerDetails.size(), markerDetail);
            }
        }
    }

    /**
     * Stops playback and puts the vehicle back at the start flag with the first point's icon and
     * angle, reframes the route and restores the default speed. The vehicle only moves if
     * startLatLng has been set by showFlagMarkers and the marker exists.
     */
    private void resetPlayback() {
        playIndex = 0;
        previousLatLng = null;
        if (startLatLng != null && vehicleMarker != null && playbackPaths.size() > 0) {
            playbackPaths.get(0).position();
            playbackPaths.get(0).getStatus();
            updateMarker(vehicleMarker, startLatLng, imageHelper.getVehicleIcon(vehicleType, playbackPaths.get(0).getStatus()), (float) playbackPaths.get(0).getAngle());
        }
        isPlaying = false;
        ((AppCompatImageButton) findCachedView(R.id.btnPlaybackPlay)).setImageResource(R.drawable.ic_playback_play);
        stopPlayTimer();
        try {
            zoomToFit(150, latLngList, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playbackSpeedIndex = 4;
        speedIcon = R.drawable.four_x_speed;
        ((FloatingActionsMenu) findCachedView(R.id.fabMain)).collapse();
        ((FloatingActionsMenu) findCachedView(R.id.fabMain)).setIcon(ContextCompat.getDrawable(this, speedIcon));
        ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).collapse();
        ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).setIcon(ContextCompat.getDrawable(this, speedIcon));
    }

    /**
     * Jumps the vehicle to one path point, as the SeekBar or a reset asks. An index equal to the
     * size is ignored. Distance is shown from the first point's odometer: 1200.5 at the start and
     * 1215.25 here show "14.75".
     */
    private void seekToIndex(int index) {
        if (index != playbackPaths.size()) {
            double startOdo = playbackPaths.get(0).getKm();
            playIndex = index;
            TripWisePlaybackItem.Trip.Path path = playbackPaths.get(playIndex);

            SeekBar seekBar = (SeekBar) findCachedView(R.id.seekBar);
            // Detached while setting progress, so this update does not re-enter seekToIndex
            // through onProgressChanged.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(playIndex);
            seekBar.setOnSeekBarChangeListener(this);

            LatLng start = new LatLng(path.getLat(), path.getLon());
            if (DateUtils2.isNonRotating(vehicleType)) {
                angle = 0.0f;
            } else {
                anchor = 0.5f;
                angle = (float) path.getAngle();

                // A zero angle from the data is replaced by the bearing from the previous point,
                // when there is one.
                if (angle == 0.0f) {
                    if (previousLatLng != null && previousLatLng != start) {
                        Log.e("new Angle", "" + String.valueOf(DateUtils2.getBearing(previousLatLng, start)));
                        angle = DateUtils2.getBearing(previousLatLng, start);
                    }
                }
            }

            updatePathInfo(path, startOdo);

            previousLatLng = start;
            // At the last point previousLatLng is cleared, so a new pass does not take its bearing
            // from the end of the route.
            if (playbackPaths.size() - 1 == playIndex) {
                previousLatLng = null;
            }
            if (vehicleMarker == null) {
                playbackPaths.get(0).position();
                playbackPaths.get(0).getStatus();
                vehicleMarker = WindowUtils.addVehicleMarker(this, path.position(), imageHelper.getVehicleIcon(vehicleType, path.getStatus()), anchor, anchor);
            } else {
                playbackPaths.get(0).position();
                playbackPaths.get(0).getStatus();
                updateMarker(vehicleMarker, path.position(), imageHelper.getVehicleIcon(vehicleType, path.getStatus()), angle);
            }
            // The camera follows every position except the first, leaving the framed overview in
            // place when the seek returns to the start.
            if (playIndex != 0) {
                followLocation(start);
            }
        }
    }

    /**
     * Once alert markers exist this only toggles their visibility; they are created from
     * markerDetails only while the list of markers is empty and alerts are to be shown.
     */
    private void showAlertMarkers(boolean showAlerts) {
        try {
            if (alertMarkers.size() > 0) {
                for (Object marker : alertMarkers) {
                    setMarkerVisible(marker, showAlerts);
                }
            } else if (markerDetails.size() > 0 && showAlerts) {
                setProgressVisible(true);
                int countMarker = markerDetails.size();
                for (int i = 0; i < countMarker; i++) {
                    PlayBackMarkerDetail<?> markerDetail = markerDetails.get(i);

                    if ("typeAlert".equalsIgnoreCase(markerDetail.getType())) {
                        addAlertMarker(markerDetail);
                    }
                }
                setProgressVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("error alert" + e.getMessage());
        }
    }

    /**
     * Same pattern as the alerts, but reading dataPointDetails, where the data points are kept.
     */
    private void showDataPointMarkers(boolean showDataPoint) {
        try {
            if (dataPointMarkers.size() > 0) {
                for (Object marker : dataPointMarkers) {
                    setMarkerVisible(marker, showDataPoint);
                }
            } else if (dataPointDetails.size() > 0 && showDataPoint) {
                setProgressVisible(true);
                int countDataPoint = dataPointDetails.size();
                for (int i = 0; i < countDataPoint; i++) {
                    PlayBackMarkerDetail<?> markerDetail = dataPointDetails.get(i);
                    if ("typeDataPoint".equalsIgnoreCase(markerDetail.getType())) {
                        addDataPointMarker(markerDetail);
                    }
                }
                setProgressVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("error data point " + e.getMessage());
        }
    }

    /**
     * Shows an empty, non-playable state: the SeekBar is disabled, the trip list cleared, totals
     * set to zero and the sheet collapsed to the date panel.
     */
    private void showEmptyTripState() {
        SeekBar seekBar = (SeekBar) findCachedView(R.id.seekBar);
        seekBar.setEnabled(false);
        seekBar.setProgress(playIndex);

        tripWiseAdapter.clearTrips();
        ((TextView) findCachedView(R.id.tvTotalTripValue)).setText("0");
        ((TextView) findCachedView(R.id.tvTotalDistanceValue)).setText("0");
        ((TextView) findCachedView(R.id.tvTotalDurationValue)).setText("00:00");
        ((TextView) findCachedView(R.id.tvTotalAlertValue)).setText("0");

        collapseSheetToDate();
    }

    /**
     * Always removes and redraws flags and stoppages, because the stoppage limit may have changed
     * which ones qualify. Stoppages are drawn only when showStoppage is on. The start flag also
     * records startLatLng for resetPlayback and puts the vehicle marker back at the first point,
     * making it visible again after an empty load hid it.
     */
    private void showFlagMarkers() {
        if (flagMarkers.size() > 0) {
            for (Object it : flagMarkers) {
                removeMarker(it);
            }
            flagMarkers.clear();
        }
        stoppageCount = 0;
        int size = markerDetails.size();
        for (int i = 0; i < size; i++) {
            PlayBackMarkerDetail<?> markerDetail = markerDetails.get(i);

            if ("typeStop".equalsIgnoreCase(markerDetail.getType()) && showStoppage) {
                addStoppageMarker(markerDetail);
            } else if ("typeFlag".equalsIgnoreCase(markerDetail.getType())) {
                addFlagMarker(markerDetail);

                if ("start".equalsIgnoreCase(markerDetail.getFlagName())) {
                    startLatLng = markerDetail.getFlagItem().position();
                    if (vehicleMarker != null && playbackPaths.size() > 0) {
                        if (vehicleMarker != null) {
                            setMarkerVisible(vehicleMarker, true);
                        }

                        playbackPaths.get(0).position();
                        playbackPaths.get(0).getStatus();
                        updateMarker(vehicleMarker, startLatLng, imageHelper.getVehicleIcon(vehicleType, playbackPaths.get(0).getStatus()), (float) playbackPaths.get(0).getAngle());
                    }
                }
            }
        }
    }

    /**
     * Unlike alerts and inactive periods, idle markers are always removed and recreated, because a
     * new idleLimit changes which periods qualify and how they are numbered. Numbers run 1, 2, …
     * over qualifying periods only.
     */
    private void showIdleMarkers(boolean showIdle) {
        try {
            if (idleMarkers.size() > 0) {
                for (Object o : idleMarkers) {
                    removeMarker(o);
                }
                idleMarkers.clear();
            }
            if (markerDetails.size() > 0 && showIdle) {
                setProgressVisible(true);

                int size = markerDetails.size();
                int idleNo = 1;
                for (int i = 0; i < size; i++) {
                    PlayBackMarkerDetail<?> markerDetail = markerDetails.get(i);
                    if ("typeIdle".equalsIgnoreCase(markerDetail.getType())
                            && DateUtils2.toMinutes(markerDetail.getIdleItem().getDuration()) >= idleLimit) {
                        markerDetail.getIdleItem().setIdleNo(String.valueOf(idleNo));
                        addIdleMarker(markerDetail);

                        idleNo++;
                    }
                }
                setProgressVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessage("error idle" + ex.getMessage());
        }
    }

    /**
     * Same toggle-or-create pattern as the alerts: created once from markerDetails, then only
     * shown or hidden.
     */
    private void showInactiveMarkers(boolean showInactive) {
        try {
            if (inactiveMarkers.size() > 0) {
                for (Object marker : inactiveMarkers) {
                    setMarkerVisible(marker, showInactive);
                }
            } else if (markerDetails.size() > 0 && showInactive) {
                setProgressVisible(true);
                int size = markerDetails.size();
                for (int i = 0; i < size; i++) {
                    PlayBackMarkerDetail<?> markerDetail = markerDetails.get(i);
                    if ("typeInactive".equalsIgnoreCase(markerDetail.getType())) {
                        addInactiveMarker(markerDetail);
                    }
                }
                setProgressVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessage("error inactive " + ex.getMessage());
        }
    }

    /**
     * Opens the map type overlay with the saved type selected, or a no-data note if the list is
     * empty. Apply saves the selected type and applies it, and cancel just closes the overlay;
     * both click listeners are set again each time it opens.
     */
    private void showMapFilter() {
        WindowUtils.setMapControls(this, true, true);

        findCachedView(R.id.layLiveTrackingMapFilter).setVisibility(View.VISIBLE);

        ((RecyclerView) findCachedView(R.id.rvMapType)).setAdapter(mapSelectionAdapter);

        ArrayList alMapFilter = mapSelectionAdapter.getItems();

        findCachedView(R.id.tvNoData).setVisibility(View.GONE);

        if (alMapFilter.size() > 0) {
            int countMapType = alMapFilter.size();
            for (int i = 0; i < countMapType; i++) {
                if (((MapTypeBean.TypesEntity) alMapFilter.get(i)).getTypeId() == getHelper().getMapType()) {
                    mapSelectionAdapter.setSelectedPosition(i);
                    break;
                }
            }
        } else {
            findCachedView(R.id.tvNoData).setVisibility(View.VISIBLE);
        }
        mapSelectionAdapter.notifyDataSetChanged();

        findCachedView(R.id.btnApplyMapType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapTypeBean.TypesEntity mapItem = mapSelectionAdapter.getSelectedItem();
                if (mapItem != null) {
                    getHelper().saveMapType(mapItem.getTypeId());
                    updateMapType();
                }
                findCachedView(R.id.layLiveTrackingMapFilter).setVisibility(View.GONE);
            }
        });
        findCachedView(R.id.btnCancelMapType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findCachedView(R.id.layLiveTrackingMapFilter).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the tooltip for a tapped marker and moves the camera to it. A flag shows its location
     * only and hides the detail panel; a stoppage shows its full figures. Any other type leaves
     * the texts as they were and tempLatLng null, so the camera stays put.
     */
    private void showMarkerTooltip(PlayBackMarkerDetail<?> path) {
        if (markerDetails.size() > 0) {
            LatLng tempLatLng = null;
            try {
                String type = path.getType();
                if (type != null) {
                    switch (type) {
                        case "typeFlag": {
                            TripWisePlaybackItem.Trip.Path flagItem = path.getFlagItem();
                            tempLatLng = flagItem.position();
                            findCachedView(R.id.panelToolTipTripPointDetail).setVisibility(View.GONE);
                            ((TextView) findCachedView(R.id.tvLocation)).setText(flagItem.getLocation());
                            break;
                        }
                        case "typeStop": {
                            TripWisePlaybackItem.Stoppage stoppageItem = path.getStopItem();
                            tempLatLng = stoppageItem.position();
                            findCachedView(R.id.panelToolTipTripPointDetail).setVisibility(View.VISIBLE);
                            showStoppageDetails(stoppageItem.getLocation(), stoppageItem.getHalt(), String.valueOf(stoppageItem.getAvgSpeed()), String.valueOf(stoppageItem.getAlerts()), stoppageItem.getArrivalDate(), stoppageItem.getArrivalTime(), stoppageItem.getDepartureDate(), stoppageItem.getDepartureTime(), stoppageItem.getDistance().getFromLastStop(), stoppageItem.getDistance().getTotal(), stoppageItem.getDuration().getFromLastStop(), stoppageItem.getDuration().getTotal());
                            break;
                        }
                        default:
                            break;
                    }
                }
                // The peek height is set after layout so it matches the panel's filled-in content.
                findCachedView(R.id.panelToolTipTripPointDetail).post(new Runnable() {
                    @Override
                    public void run() {
                        if (tooltipBottomSheet != null) {
                            tooltipBottomSheet.setPeekHeight(findCachedView(R.id.panelToolTipTripPointDetail).getHeight());
                        }
                    }
                });
                // Above zoom 15.6 the camera animates to the point; otherwise it moves there
                // without animation.
                if (getZoomLevel() > 15.6) {
                    if (tempLatLng != null) {
                        animateCamera(tempLatLng);
                    }
                } else if (tempLatLng != null) {
                    WindowUtils.moveCamera(this, tempLatLng);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Existing polylines are only shown or hidden; the route is drawn only when the list is empty,
     * and only if it is to be shown.
     */
    private void showRouteLines(boolean showRoute) {
        try {
            if (polylines.size() > 0) {
                for (Object it : polylines) {
                    setPolylineVisible(it, showRoute);
                }
            } else {
                drawRoute(showRoute);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("error route" + e.getMessage());
        }
    }

    /**
     * Writes one stoppage's figures into the tooltip, adding the vehicle's speed and distance
     * units and the hours label.
     */
    private void showStoppageDetails(String address, String toHm, String avgSpeed, String noOfAlerts, String stoppageStartDate, String stoppageStartTime, String stoppageEndDate, String stoppageEndTime, String distanceFromLast, String totalDistance, String durationFromLast, String totalDuration) {
        ((TextView) findCachedView(R.id.tvLocation)).setText(address);
        ((TextView) findCachedView(R.id.tvParking)).setText(toHm);
        ((TextView) findCachedView(R.id.tvAvgSpeed)).setText(avgSpeed + " " + speedUnit);
        ((TextView) findCachedView(R.id.tvAlert)).setText(noOfAlerts);
        ((TextView) findCachedView(R.id.tv_arr_date)).setText(stoppageStartDate);
        ((TextView) findCachedView(R.id.tv_arr_time)).setText(stoppageStartTime);
        ((TextView) findCachedView(R.id.tv_dep_date)).setText(stoppageEndDate);
        ((TextView) findCachedView(R.id.tv_dep_time)).setText(stoppageEndTime);
        ((TextView) findCachedView(R.id.tvLastDistance)).setText(distanceFromLast + " " + distanceUnit);
        ((TextView) findCachedView(R.id.tvTotalDistance)).setText(totalDistance + " " + distanceUnit);
        ((TextView) findCachedView(R.id.tvLastDuration)).setText(durationFromLast + " " + getString(R.string.hrs));
        ((TextView) findCachedView(R.id.tvTotalDuration)).setText(totalDuration + " " + getString(R.string.hrs));
    }

    /**
     * Starts playback from playIndex. The timer's total length is the current epoch time in
     * milliseconds, many years long, so it keeps ticking until stopPlayTimer cancels it, and the
     * interval comes from playbackDelays. Each tick draws playIndex and then advances it; when
     * playIndex reaches the size, playback resets to 0 and stops. With no paths the state is reset
     * instead, and seekToIndex(0) does nothing because 0 equals the size.
     */
    private void startPlayTimer() {
        if (playbackPaths.size() > 0) {
            // Odometer of the first point, used as the zero for the distance shown on every tick.
            final double funOdo = playbackPaths.get(0).getKm();
            // Starting from the beginning clears previousLatLng, so the first bearing is not taken
            // from where a previous pass ended.
            if (playIndex == 0) {
                previousLatLng = null;
            }
            try {
                this.playTimer = new CountDownTimer(System.currentTimeMillis(), this.playbackDelays[this.playbackSpeedIndex].intValue()) {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (playIndex != playbackPaths.size()) {
                            TripWisePlaybackItem.Trip.Path pPath = playbackPaths.get(playIndex);
                            SeekBar seekBar = (SeekBar) findCachedView(R.id.seekBar);
                            seekBar.setOnSeekBarChangeListener(null);
                            seekBar.setProgress(playIndex);
                            seekBar.setOnSeekBarChangeListener(PlaybackActivity.this);
                            LatLng start = new LatLng(pPath.getLat(), pPath.getLon());
                            if (DateUtils2.isNonRotating(vehicleType)) {
                                angle = 0.0f;
                            } else {
                                anchor = 0.5f;
                                angle = (float) pPath.getAngle();
                                if (angle == 0.0f && previousLatLng != null && previousLatLng != start) {
                                    Log.e("new Angle", "" + String.valueOf(DateUtils2.getBearing(previousLatLng, start)));
                                    angle = DateUtils2.getBearing(previousLatLng, start);
                                }
                            }
                            updatePathInfo(pPath, funOdo);

                            previousLatLng = start;
                            if (playbackPaths.size() - 1 == playIndex) {
                                previousLatLng = null;
                            }
                            if (vehicleMarker == null) {
                                lastLatLng = playbackPaths.get(0).position();
                                status = playbackPaths.get(0).getStatus();
                                vehicleMarker = WindowUtils.addVehicleMarker(PlaybackActivity.this, pPath.position(), imageHelper.getVehicleIcon(vehicleType, pPath.getStatus()), anchor, anchor);
                            } else {
                                lastLatLng = playbackPaths.get(0).position();
                                status = playbackPaths.get(0).getStatus();
                                updateMarker(vehicleMarker, pPath.position(), imageHelper.getVehicleIcon(vehicleType, pPath.getStatus()), angle);
                            }
                            // The index advances after drawing, so after a pause the timer resumes
                            // from the next point not yet drawn.
                            playIndex++;

                            followLocation(start);
                        } else {
                            playIndex = 0;
                            isPlaying = false;
                            ((AppCompatImageButton) findCachedView(R.id.btnPlaybackPlay)).setImageResource(R.drawable.ic_playback_play);
                            stopPlayTimer();
                        }
                    }
                }.start();
            } catch (Exception e) {
                showMessage("error in play ");
                e.printStackTrace();
            }
        } else {
            this.playIndex = 0;
            this.isPlaying = false;
            this.seekToIndex(0);
            ((AppCompatImageButton) findCachedView(R.id.btnPlaybackPlay)).setImageResource(R.drawable.ic_playback_play);
            this.stopPlayTimer();
            this.showMessage(getString(R.string.playback_data_is_not_available));
        }
    }

    /**
     * Cancels the running timer, if one was started; playTimer keeps its reference.
     */
    private void stopPlayTimer() {
        CountDownTimer countDownTimer = this.playTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Shows the range in the user's own date and time formats, and mirrors it in the trip panel.
     */
    private void updateDateTimeViews() {
        View panelStartDateAndTime = findCachedView(R.id.panelStartDateAndTime);
        TextView tvDate = panelStartDateAndTime.findViewById(R.id.tvDate);
        tvDate.setText(DateUtils.Companion.format(getHelper().getUserDateFormat(), startCalendar.getTime()));

        TextView tvTime = panelStartDateAndTime.findViewById(R.id.tvTime);
        tvTime.setText(DateUtils.Companion.format(getHelper().getUserTimeFormat(), startCalendar.getTime()));

        View panelEndDateAndTime = findCachedView(R.id.panelEndDateAndTime);
        TextView tvDate2 = panelEndDateAndTime.findViewById(R.id.tvDate);
        tvDate2.setText(DateUtils.Companion.format(getHelper().getUserDateFormat(), endCalendar.getTime()));

        TextView tvTime2 = panelEndDateAndTime.findViewById(R.id.tvTime);
        tvTime2.setText(DateUtils.Companion.format(getHelper().getUserTimeFormat(), endCalendar.getTime()));

        updateTripDateTimeViews(startCalendar, endCalendar);
    }

    /**
     * Shows a point's time, speed and distance since functionStartOdo, to two decimals. The
     * distance unit is the speed unit's text before "/": "km/h" gives "km".
     */
    private void updatePathInfo(TripWisePlaybackItem.Trip.Path path, double functionStartOdo) {
        ((TextView) findCachedView(R.id.tvTripDateTime)).setText(path.getTime());
        ((TextView) findCachedView(R.id.tvTripSpeed)).setText(path.getSpeed() + " " + speedUnit);

        String format = "%.2f";
        Object[] formatParams = {Double.valueOf(path.getKm() - functionStartOdo)};
        String strFormat = String.format(format, Arrays.copyOf(formatParams, formatParams.length));
        ((TextView) findCachedView(R.id.tvTripDistance)).setText(strFormat + " " + speedUnit.split("/", -1)[0]);
    }

    private void updateTripDateTimeViews(Calendar calFrom, Calendar calTo) {
        View panelTripStartDateAndTime = findCachedView(R.id.panelTripStartDateAndTime);
        TextView tvDate = panelTripStartDateAndTime.findViewById(R.id.tvDate);
        tvDate.setText(DateUtils.Companion.format(getHelper().getUserDateFormat(), calFrom.getTime()));

        TextView tvTime = panelTripStartDateAndTime.findViewById(R.id.tvTime);
        tvTime.setText(DateUtils.Companion.format(getHelper().getUserTimeFormat(), calFrom.getTime()));

        View panelTripEndDateAndTime = findCachedView(R.id.panelTripEndDateAndTime);
        TextView tvDate2 = panelTripEndDateAndTime.findViewById(R.id.tvDate);
        tvDate2.setText(DateUtils.Companion.format(getHelper().getUserDateFormat(), calTo.getTime()));

        TextView tvTime2 = panelTripEndDateAndTime.findViewById(R.id.tvTime);
        tvTime2.setText(DateUtils.Companion.format(getHelper().getUserTimeFormat(), calTo.getTime()));
    }

    @Override
    protected int getMapContainerId() {
        return R.id.mapContainer;
    }

    @Override
    protected int getMapDialogContainerId() {
        return R.id.mapDialogContainer;
    }

    /**
     * Each press handles one layer in turn. First comes the trip sheet when it is expanded. Next is
     * an open tooltip: in playback or trip detail mode the controls come back, otherwise the sheet
     * collapses to the date panel. Only with neither playback nor trip detail open does the
     * activity close.
     */
    @Override
    public void onBackPressed() {
        // Only an expanded trip sheet is collapsed here; a collapsed one falls through to the
        // tooltip and mode checks.
        BottomSheetBehavior<?> bottomSheetBehavior = this.tripBottomSheet;
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior<?> bottomSheetBehavior2 = this.tripBottomSheet;
            if (bottomSheetBehavior2 != null) {
                bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else if ((this.playbackMode || this.tripDetailVisible) && this.tooltipVisible) {
            this.tooltipVisible = false;
            BottomSheetBehavior<?> bottomSheetBehavior3 = this.tooltipBottomSheet;
            if (bottomSheetBehavior3 != null) {
                bottomSheetBehavior3.setPeekHeight(0);
            }
            BottomSheetBehavior<?> bottomSheetBehavior4 = this.tooltipBottomSheet;
            if (bottomSheetBehavior4 != null) {
                bottomSheetBehavior4.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            findCachedView(R.id.layPlaybackController).setVisibility(View.VISIBLE);
        } else if (this.tooltipVisible) {
            this.tooltipVisible = false;
            BottomSheetBehavior<?> bottomSheetBehavior5 = this.tooltipBottomSheet;
            if (bottomSheetBehavior5 != null) {
                bottomSheetBehavior5.setPeekHeight(0);
            }
            BottomSheetBehavior<?> bottomSheetBehavior6 = this.tooltipBottomSheet;
            if (bottomSheetBehavior6 != null) {
                bottomSheetBehavior6.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            collapseSheetToDate();
        } else if (!this.playbackMode && !this.tripDetailVisible) {
            super.onBackPressed();
        } else {
            // Leaving playback or a single trip reloads all trips over tripPaths, which brings
            // back the full view.
            this.playbackMode = false;
            this.tripDetailVisible = false;
            findCachedView(R.id.layPlaybackController).setVisibility(View.GONE);

            BottomSheetBehavior<?> bottomSheetBehavior7 = this.tripBottomSheet;
            if (bottomSheetBehavior7 != null) {
                bottomSheetBehavior7.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            collapseSheetToDate();
            resetPlayback();

            loadTripDetails(this.tripWisePlaybackItem, null, this.tripPaths, false);
        }
    }

    @Override
    public void onClick(View view) {
        int fabMain;
        switch (view.getId()) {
            // Toggles play and pause; pausing keeps playIndex, so play resumes where it stopped.
            case R.id.btnPlaybackPlay:
                if (this.isPlaying) {
                    this.isPlaying = false;
                    ((AppCompatImageButton) findCachedView(R.id.btnPlaybackPlay)).setImageResource(R.drawable.ic_playback_play);
                    stopPlayTimer();
                    return;
                }
                this.isPlaying = true;
                ((AppCompatImageButton) findCachedView(R.id.btnPlaybackPlay)).setImageResource(R.drawable.ic_playback_pause);
                startPlayTimer();
                return;
            // Enters playback mode: the trip sheet is hidden, the controller shown, and the map
            // padded by the SeekBar panel's height once it is measured.
            case R.id.btnPlayback:
                if (this.playbackPaths.size() > 0) {
                    this.playbackMode = true;
                    BottomSheetBehavior<?> bottomSheetBehavior = this.tripBottomSheet;
                    if (bottomSheetBehavior != null) {
                        bottomSheetBehavior.setPeekHeight(0);
                    }
                    BottomSheetBehavior<?> bottomSheetBehavior2 = this.tripBottomSheet;
                    if (bottomSheetBehavior2 != null) {
                        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                    findCachedView(R.id.layPlaybackController).setVisibility(View.VISIBLE);
                    findCachedView(R.id.panelSeekBar).post(new Runnable() {
                        @Override
                        public void run() {
                            setMapPadding(0, 0, 0, findCachedView(R.id.panelSeekBar).getHeight());
                        }
                    });

                    resetPlayback();
                    // Posting the click runs it after resetPlayback and this layout pass; because
                    // resetPlayback sets isPlaying to false, the click starts playback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            findCachedView(R.id.btnPlaybackPlay).performClick();
                        }
                    });
                    return;
                }
                showMessage(getString(R.string.playback_data_is_not_available));
                return;
            // A tap on either main speed button just collapses that menu, which restores its speed
            // icon.
            case R.id.fabMain:
                fabMain = R.id.fabMain;
                break;
            case R.id.fabMainHorizontal:
                fabMain = R.id.fabMainHorizontal;
                break;
            case R.id.ivSetting:
                if (this.filterDialog != null) {
                    this.filterDialog.show();
                }
                return;
            default:
                return;
        }
        ((FloatingActionsMenu) findCachedView(fabMain)).collapse();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_playback);
        initToolbar();
        initMap();
        this.playbackViewModel = new ViewModelProvider(this).get(PlaybackViewModel.class);
        this.playbackSettingItem = new PlaybackSettingItem();
        new DateUtils2(this);
        this.mapHelper = new MapHelper(this);
        instance = this;
        if (getIntent() != null) {
            this.vehicleId = getIntent().getIntExtra("vehicleId", 0);
            getIntent().getLongExtra("imeiNo", 0L);
            this.vehicleType = getIntent().getStringExtra("vehicletype");
            String stringExtra = getIntent().getStringExtra(ExtraKeys.SPEED_UNIT);
            if (stringExtra == null) {
                stringExtra = getString(R.string.km_hrs);
            }
            this.speedUnit = stringExtra;
            getIntent().getIntExtra(ExtraKeys.VEHICLE_MODE, 1);
            this.fromTripDetail = getIntent().getBooleanExtra(ExtraKeys.IS_FROM_TRIP_DETAIL, false);
        }

        updateDateTimeViews();
        WindowUtils.setMapControls(this, true);
        onConfigurationChanged(getResources().getConfiguration());
        VTSApplication.Companion.getAppComponent().inject(this);
        // These lists replace the ones created by the field initializers.
        this.latLngList = new ArrayList<>();
        this.imageHelper = new ImageHelper(this);
        this.markerDetails = new ArrayList<>();
        this.dataPointDetails = new ArrayList<>();
        this.flagMarkers = new ArrayList<>();
        this.alertMarkers = new ArrayList<>();
        this.idleMarkers = new ArrayList<>();
        this.polylines = new ArrayList<>();
        this.mapSelectionAdapter = new MapTypeAdapter();

        // Tapping a map type applies it at once as a preview; it is saved only through the apply
        // button in showMapFilter.
        this.mapSelectionAdapter.setOnItemClickListener((position, data) -> {
            setMapType(data.getTypeId());
            return Unit.INSTANCE;
        });

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findCachedView(R.id.panelBottomSheet));
        this.tripBottomSheet = bottomSheetBehavior;
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetCallback());
        }

        // The tooltip sheet uses the same callback class as the trip sheet; only its collapse is
        // acted on, and its zero peek hides it until a marker is tapped.
        BottomSheetBehavior tooltipBehavior = BottomSheetBehavior.from(findCachedView(R.id.panelPlaybackTooltip));
        this.tooltipBottomSheet = tooltipBehavior;
        if (tooltipBehavior != null) {
            tooltipBehavior.addBottomSheetCallback(new BottomSheetCallback());
        }
        BottomSheetBehavior<?> bottomSheetBehavior2 = this.tooltipBottomSheet;
        if (bottomSheetBehavior2 != null) {
            bottomSheetBehavior2.setPeekHeight(0);
        }
        this.tripWiseAdapter = new TripWiseAdapter(this, this);

        RecyclerView rvPlaybackTrips = (RecyclerView) findCachedView(R.id.rvPlaybackTrips);
        rvPlaybackTrips.setLayoutManager(new LinearLayoutManager(this));
        rvPlaybackTrips.setAdapter(this.tripWiseAdapter);
        // Same measurement as collapseSheetToDate: the initial peek and map padding wait until the
        // panels have been laid out.
        findCachedView(R.id.panelBottomSheet).post(new Runnable() {
            @Override
            public void run() {
                findCachedView(R.id.panelPlaybackDate).post(new Runnable() {
                    @Override
                    public void run() {
                        int sheetHeight = findCachedView(R.id.panelPlaybackDate).getHeight()
                                + findCachedView(R.id.panelTripDetail).getHeight();
                        if (tripBottomSheet != null) {
                            tripBottomSheet.setPeekHeight(sheetHeight);
                        }
                        if (tripBottomSheet != null) {
                            tripBottomSheet.getPeekHeight();
                            setMapPadding(0, findCachedView(R.id.toolbar).getHeight(), 0,
                                    findCachedView(R.id.panelPlaybackDate).getHeight() + findCachedView(R.id.panelTripDetail).getHeight());
                        }
                    }
                });
            }
        });
        // The filter dialog is given the speed unit read from the intent, so it must be built
        // after the extras are read.
        this.filterDialog = new FullScreenFilterDialog(this, R.style.FullScreenDialogFilter, this.speedUnit);
        this.filterDialog.setListener(this);
        ((Toolbar) findCachedView(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((FloatingActionsMenu) findCachedView(R.id.fabMain)).setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                ((FloatingActionsMenu) findCachedView(R.id.fabMain)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, speedIcon));
            }

            @Override
            public void onMenuExpanded() {
                ((FloatingActionsMenu) findCachedView(R.id.fabMain)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, R.drawable.ic_close_fab));
            }
        });

        ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, speedIcon));
            }

            @Override
            public void onMenuExpanded() {
                ((FloatingActionsMenu) findCachedView(R.id.fabMainHorizontal)).setIcon(ContextCompat.getDrawable(PlaybackActivity.this, R.drawable.ic_close_fab));
            }
        });
        findCachedView(R.id.btnPlayback).setOnClickListener(this);
        findCachedView(R.id.btnPlaybackPlay).setOnClickListener(this);

        findCachedView(R.id.fabMain).setOnClickListener(this);
        findCachedView(R.id.fabMainHorizontal).setOnClickListener(this);
        ((SeekBar) findCachedView(R.id.seekBar)).setOnSeekBarChangeListener(this);
        addRouteDecoration();

        // This observer is the only path into applyPlaybackSettings, and so into the first trip
        // load.
        playbackViewModel.getFetchResult().observe(this, new Observer<Resource<JsonObject>>() {
            @Override
            public void onChanged(Resource<JsonObject> resource) {
                applyPlaybackSettings(resource);
            }
        });

        // date picker
        this.dateTimePickerDialog = new DateTimePickerDialog(this, true);
        this.dateTimePickerDialog.setDateRange(this.startCalendar, this.endCalendar);
        this.dateTimePickerDialog.setListener(this, 7);
        findCachedView(R.id.panelStartDateAndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
                openDateTimePicker(it);
            }
        });
        findCachedView(R.id.panelEndDateAndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
                openDateTimePicker(it);
            }
        });
        findCachedView(R.id.btnMapType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapFilter();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the settings item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_single_vehicle_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        seekToIndex(progress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting && this.filterDialog != null) {
            this.filterDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        stopPlayTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPlaying) {
            startPlayTimer();
        }
    }

    @Override
    public void onSpeedSettingChanged(boolean polyLineFlag, boolean polyGreater, String speed) {
        if (polyLineFlag) {
            if (speed.equalsIgnoreCase("")) {
                speedLimit = defaultSpeed;
            } else {
                speedLimit = Integer.parseInt(speed);
            }
        } else {
            polyGreater = false;
            speedLimit = 0;
        }
        speedAboveLimit = polyGreater;
        applySpeed = polyLineFlag;
        clearPolylines();
        drawRoute(showRoute);
    }

    @Override
    public void onInactiveVisibilityChanged(boolean visible) {
        pauseMapUpdates();
        showInactive = visible;
        rebuildMarkerDetails(showAlert, showIdle, showInactive, showDataPoints, stoppageLimit);
        showInactiveMarkers(visible);
        resumeMapUpdates();
    }

    @Override
    public void onAlertVisibilityChanged(boolean visible) {
        pauseMapUpdates();
        showAlert = visible;
        rebuildMarkerDetails(showAlert, showIdle, showInactive, showDataPoints, stoppageLimit);
        showAlertMarkers(visible);
        resumeMapUpdates();
    }

    @Override
    public void onIdleSettingChanged(boolean visible, int idleMinutes) {
        pauseMapUpdates();
        showIdle = visible;
        idleLimit = idleMinutes;

        rebuildMarkerDetails(showAlert, showIdle, showInactive, showDataPoints, stoppageLimit);
        showIdleMarkers(visible);

        resumeMapUpdates();
    }

    @Override
    public void onRouteVisibilityChanged(boolean visible) {
        pauseMapUpdates();
        showRoute = visible;
        showRouteLines(visible);
        resumeMapUpdates();
    }

    @Override
    public void onStoppageSettingChanged(int stoppageLimit2, boolean visible) {
        showStoppage = visible;
        pauseMapUpdates();
        stoppageLimit = stoppageLimit2;
        rebuildMarkerDetails(showAlert, showIdle, showInactive, showDataPoints, stoppageLimit2);
        showFlagMarkers();
        resumeMapUpdates();
    }

    @Override
    public void onSettingsCleared() {
    }

    @Override
    public void onDataPointVisibilityChanged(boolean visible) {
        showDataPoints = visible;
    }

    /**
     * The dialog's choices become the user's saved customization, which the next visit reads back.
     */
    @Override
    public void onFiltersApplied() {
        playbackSettingItem.setShowStoppage(showStoppage);
        playbackSettingItem.setStoppage(stoppageLimit);
        playbackSettingItem.setApplySpeed(applySpeed);
        playbackSettingItem.setSpeed(speedLimit);
        playbackSettingItem.setSpeedType(speedAboveLimit ? 1 : 0);
        playbackSettingItem.setShowAlert(showAlert);
        playbackSettingItem.setShowIdle(showIdle);
        playbackSettingItem.setIdle(idleLimit);
        playbackSettingItem.setShowInactive(showInactive);
        playbackSettingItem.setShowRoute(showRoute);
        playbackSettingItem.setShowdatapoints(showDataPoints);
        playbackViewModel.saveUserPlayBackSetting();
    }

    @Override
    public void onTripClick(final TripWisePlaybackItem.Trip trip) {
        tripDetailVisible = true;
        BottomSheetBehavior<?> bottomSheetBehavior = this.tripBottomSheet;
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setPeekHeight(0);
        }
        BottomSheetBehavior<?> bottomSheetBehavior2 = this.tripBottomSheet;
        if (bottomSheetBehavior2 != null) {
            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        findCachedView(R.id.layPlaybackController).setVisibility(View.VISIBLE);
        findCachedView(R.id.panelSeekBar).post(new Runnable() {
            @Override
            public void run() {
                setMapPadding(0, 0, 0, findCachedView(R.id.panelSeekBar).getHeight());
                loadTripDetails(tripWisePlaybackItem, trip, trip.getPath(), true);
            }
        });
        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();
        calFrom.setTimeInMillis(trip.getStartMillis());
        calTo.setTimeInMillis(trip.getEndMillis());
        updateTripDateTimeViews(calFrom, calTo);
    }

    @Override
    public ArrayList<String> getHeaderValues(int position) {
        ArrayList<String> list = new ArrayList<>();
        String tripCount = String.valueOf(tripWiseAdapter.getItem(position).getTripCount());
        float distance = tripWiseAdapter.getItem(position).getDistanceCount();
        String timeCount = tripWiseAdapter.getItem(position).getTimeCount();
        String alertsCount = String.valueOf(tripWiseAdapter.getItem(position).getAlertsCount());

        list.add(tripCount + " " + getString(R.string.trips_label));

        String format = "%.2f";
        Object[] formatParams = {Float.valueOf(distance)};
        String strFormat = String.format(format, Arrays.copyOf(formatParams, formatParams.length));

        list.add(strFormat + " " + distanceUnit);
        list.add(timeCount + " " + getString(R.string.hrs));
        list.add(alertsCount + " " + getString(R.string.alert_label));
        return list;
    }

    @Override
    public boolean isHeader(int position) {
        if (position == 0) {
            return true;
        }

        String startDate = tripWiseAdapter.getItem(position).getStartDate();
        return !Objects.equals(startDate, tripWiseAdapter.getItem(position - 1).getStartDate());
    }

    @Override
    public String getHeaderTitle(int position) {
        return tripWiseAdapter.getHeaderText(position);
    }

    @Override
    public void onDateTimeSelected(Calendar calFrom, Calendar calTo) {
        dateTimePickerDialog.dismiss();

        startCalendar.setTimeInMillis(calFrom.getTimeInMillis());
        endCalendar.setTimeInMillis(calTo.getTimeInMillis());

        updateDateTimeViews();
        loadTripData();
    }

    @Override
    public void onDateTimeCancelled() {
        dateTimePickerDialog.dismiss();
    }

    @Override
    public void onMapReady() {
        loadMapTypes();
        setMapPadding(0, findCachedView(R.id.toolbar).getHeight(), 0, findCachedView(R.id.panelBottomSheet).getHeight());
        if (isNetworkAvailable()) {
            playbackViewModel.getUserPlaybackSettingData();
            showLoading();
        } else {
            showNoInternet();
        }

        setOnMarkerClickListener((marker, markerDetail) -> {
            // Taps on the vehicle marker are ignored; any other marker hides the trip sheet and
            // controller and opens its tooltip.
            if (!Objects.equals(marker, vehicleMarker)) {
                tooltipVisible = true;
                BottomSheetBehavior<?> bottomSheetBehavior = tripBottomSheet;
                if (bottomSheetBehavior != null) {
                    bottomSheetBehavior.setPeekHeight(0);
                }
                BottomSheetBehavior<?> bottomSheetBehavior2 = tripBottomSheet;
                if (bottomSheetBehavior2 != null) {
                    bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                findCachedView(R.id.layPlaybackController).setVisibility(View.GONE);
                // The tooltip is filled, expanded and measured after the panel's layout, so the
                // map padding matches its real height.
                findCachedView(R.id.panelPlaybackTooltip).post(new Runnable() {
                    @Override
                    public void run() {
                        showMarkerTooltip(markerDetail);

                        BottomSheetBehavior<?> tooltipBehavior = tooltipBottomSheet;
                        if (tooltipBehavior != null) {
                            tooltipBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        setMapPadding(0, findCachedView(R.id.toolbar).getHeight(), 0, findCachedView(R.id.panelPlaybackTooltip).getHeight());
                    }
                });
            }
            return Unit.INSTANCE;
        });

        // Collapsing the tooltip here fires BottomSheetCallback, which calls onBackPressed to
        // restore the controller or the trip sheet.
        setOnMapClickListener(it -> {
            if (tooltipVisible) {
                BottomSheetBehavior<?> tooltipBehavior = tooltipBottomSheet;
                if (tooltipBehavior != null) {
                    tooltipBehavior.setPeekHeight(0);
                }
                BottomSheetBehavior<?> tooltipBehavior2 = tooltipBottomSheet;
                if (tooltipBehavior2 != null) {
                    tooltipBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
            return Unit.INSTANCE;
        });
        loadGeofences();
    }

    /**
     * Looks each id up once and reuses the view afterwards; this holds only while the content view
     * set in onCreate stays the same.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Exposes the server-supplied speed limit.
     */
    public final int getDefaultSpeed() {
        return defaultSpeed;
    }

    /**
     * Shared by both bottom sheets; only the tooltip sheet's collapse is acted on.
     */
    public final class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onSlide(View bottomSheetView, float slideOffset) {
        }

        @Override
        @SuppressLint("SwitchIntDef")
        public void onStateChanged(View bottomSheetView, int newState) {
            // A collapsed tooltip is marked visible again so that the following onBackPressed
            // takes its tooltip branch, which clears the flag and brings back the controller or
            // the trip sheet.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED && bottomSheetView.getId() == R.id.panelPlaybackTooltip) {
                tooltipVisible = true;
                findCachedView(R.id.panelSeekBar).post(new Runnable() {
                    @Override
                    public void run() {
                        setMapPadding(0, findCachedView(R.id.toolbar).getHeight(), 0, findCachedView(R.id.panelSeekBar).getHeight());
                    }
                });
                onBackPressed();
            }
        }
    }

    /**
     * Gives static access to the activity stored in instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final PlaybackActivity getInstance() {
            return instance;
        }
    }
}
