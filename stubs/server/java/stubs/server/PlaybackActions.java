/*
 * Stand-in for the fleet server (see FleetServer): a vehicle's playback over a range, computed from
 * its recorded trips (Tracks), and each user's saved playback customization.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

final class PlaybackActions {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /** The odometer of every vehicle before its first recorded trip. */
    private static final double ODOMETER_START = 12000;

    private PlaybackActions() {
    }

    static void register() {
        FleetServer.addDataFile("playback.json");
        FleetServer.register("getTripWisePlayback", PlaybackActions::playback);
        FleetServer.register("fetchCustomization", (s, f) -> {
            if (s.user(f.get("user_id")) == null) return FleetServer.fail("Unknown user");
            JsonObject saved = customization(s, f);
            return FleetServer.ok(saved != null ? saved.get("details") : s.data.get("playbackCustomizationDefaults"));
        });
        FleetServer.register("saveCustomization", (s, f) -> {
            if (s.user(f.get("user_id")) == null) return FleetServer.fail("Unknown user");
            String details = f.get("customization_details");
            if (details == null || details.isEmpty()) return FleetServer.fail("No customization given");
            JsonObject saved = customization(s, f);
            if (saved == null) {
                saved = new JsonObject();
                saved.addProperty("userId", f.get("user_id"));
                saved.addProperty("for", f.get("customization_for"));
                s.list("customizations").add(saved);
            }
            saved.add("details", JsonParser.parseString(details));
            return FleetServer.ok(saved.get("details"));
        });
    }

    /** The user's saved customization of this kind ("playback"), or null. */
    private static JsonObject customization(FleetServer s, java.util.Map<String, String> f) {
        for (JsonObject c : GpsDeviceActions.objects(s.list("customizations"))) {
            if (c.get("userId").getAsString().equals(f.get("user_id")) && c.get("for").getAsString().equals(f.get("customization_for")))
                return c;
        }
        return null;
    }

    /**
     * The trips that start in the range with their points, alerts and idles; the stops between
     * them (arrival, halt, the distance and time since the last stop and in all); the inactive
     * periods; the totals.
     */
    private static JsonObject playback(FleetServer s, java.util.Map<String, String> f) {
        JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
        if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
            return FleetServer.fail("Unknown vehicle");
        int vehicleId = vehicle.get("vehicleId").getAsInt();
        ZoneId zone = Tracks.zone(s, f.get("userId"));
        long from = Long.parseLong(f.get("fromMillis")), to = Long.parseLong(f.get("toMillis"));

        double odometer = ODOMETER_START;
        for (Tracks.Trip t : Tracks.trips(s, zone, vehicleId)) {
            if (t.startMillis < from) odometer += t.distanceKm;
        }
        List<Tracks.Trip> trips = Tracks.trips(s, zone, vehicleId, from, to);
        JsonArray tripsOut = new JsonArray(), stops = new JsonArray();
        double totalKm = 0;
        long totalMinutes = 0;
        int totalAlerts = 0;
        // the vehicle stands before each trip and after the last; each stop is told the trip before it
        Tracks.Point standing = Tracks.positionAt(s, zone, vehicleId, from);
        long standingSince = from;
        double lastKm = 0;
        long lastMinutes = 0;
        int lastAlerts = 0;
        for (Tracks.Trip t : trips) {
            JsonArray alerts = alerts(s, zone, vehicleId, t);
            if (standing != null) stops.add(stop(s, zone, standing, standingSince, t.startMillis, totalKm, totalMinutes, lastKm, lastMinutes, lastAlerts));
            JsonObject trip = new JsonObject();
            trip.addProperty("startDate", DATE.format(at(zone, t.startMillis)));
            trip.addProperty("startMillis", t.startMillis);
            trip.addProperty("endMillis", t.endMillis);
            trip.addProperty("totalDistance", round(t.distanceKm));
            trip.addProperty("totalDuration", hhmm((t.endMillis - t.startMillis) / 60_000));
            JsonArray path = new JsonArray(), idle = new JsonArray();
            double km = odometer;
            Tracks.Point previous = null;
            int idleFor = 0;
            for (Tracks.Point p : t.points) {
                if (previous != null) km += Tracks.km(new double[]{previous.lat, previous.lon}, new double[]{p.lat, p.lon});
                boolean idling = previous != null && p.ignition && p.speed == 0;
                if (idling) idleFor++;
                if (!idling && idleFor > 0) {
                    Tracks.Point where = t.points.get(path.size() - idleFor - 1);
                    JsonObject idlePoint = point(where);
                    idlePoint.addProperty("idleMillis", where.millis);
                    idlePoint.addProperty("duration", hhmm(idleFor));
                    idle.add(idlePoint);
                    idleFor = 0;
                }
                JsonObject point = point(p);
                point.addProperty("millis", p.millis);
                point.addProperty("time", AlertActions.DATE_TIME.format(at(zone, p.millis)));
                point.addProperty("speed", String.valueOf(p.speed));
                point.addProperty("km", round(km));
                point.addProperty("angle", p.angle);
                point.addProperty("status", p.speed > 0 ? "running" : p.ignition ? "idle" : "stop");
                point.addProperty("location", Tracks.placeNear(s, p.lat, p.lon));
                path.add(point);
                previous = p;
            }
            odometer = km;
            trip.add("path", path);
            trip.add("alerts", alerts);
            trip.add("idle", idle);
            tripsOut.add(trip);
            long minutes = (t.endMillis - t.startMillis) / 60_000;
            totalKm += t.distanceKm;
            totalMinutes += minutes;
            totalAlerts += alerts.size();
            standing = t.points.get(t.points.size() - 1);
            standingSince = t.endMillis;
            lastKm = t.distanceKm;
            lastMinutes = minutes;
            lastAlerts = alerts.size();
        }
        if (!trips.isEmpty())
            stops.add(stop(s, zone, standing, standingSince, Math.max(to, standingSince), totalKm, totalMinutes, lastKm, lastMinutes, lastAlerts));
        JsonObject out = new JsonObject();
        out.add("trips", tripsOut);
        out.add("stoppages", stops);
        out.add("inactive", inactive(s, zone, vehicleId, from, to));
        JsonObject info = new JsonObject();
        info.addProperty("vehicleNumber", vehicle.get("vehicleNumber").getAsString());
        info.addProperty("speedUnit", "km/h");
        info.addProperty("distanceUnit", "km");
        out.add("vehicleInfo", info);
        JsonObject totals = new JsonObject();
        totals.addProperty("trips", trips.size());
        totals.addProperty("distance", round(totalKm));
        totals.addProperty("time", hhmm(totalMinutes));
        totals.addProperty("alerts", totalAlerts);
        out.add("tripInfo", totals);
        return FleetServer.ok(out);
    }

    private static JsonObject stop(FleetServer s, ZoneId zone, Tracks.Point at, long arrival, long departure, double km, long minutes,
                                   double lastKm, long lastMinutes, int alerts) {
        JsonObject stop = point(at);
        stop.addProperty("arrivalMillis", arrival);
        stop.addProperty("location", Tracks.placeNear(s, at.lat, at.lon));
        stop.addProperty("avgSpeed", lastMinutes == 0 ? 0 : (int) Math.round(lastKm * 60 / lastMinutes));
        stop.addProperty("alerts", alerts);
        stop.addProperty("arrivalDate", DATE.format(at(zone, arrival)));
        stop.addProperty("arrivalTime", TIME.format(at(zone, arrival)));
        stop.addProperty("departureDate", DATE.format(at(zone, departure)));
        stop.addProperty("departureTime", TIME.format(at(zone, departure)));
        stop.addProperty("halt", hhmm((departure - arrival) / 60_000));
        stop.add("distance", total(String.format(Locale.ENGLISH, "%.2f", lastKm), String.format(Locale.ENGLISH, "%.2f", km)));
        stop.add("duration", total(hhmm(lastMinutes), hhmm(minutes)));
        return stop;
    }

    private static JsonObject total(String fromLastStop, String total) {
        JsonObject o = new JsonObject();
        o.addProperty("fromLastStop", fromLastStop);
        o.addProperty("total", total);
        return o;
    }

    /** The vehicle's alerts during the trip, where the vehicle was. */
    private static JsonArray alerts(FleetServer s, ZoneId zone, int vehicleId, Tracks.Trip t) {
        JsonArray out = new JsonArray();
        for (JsonObject a : GpsDeviceActions.objects(s.list("alerts"))) {
            if (a.get("vehicleId").getAsInt() != vehicleId) continue;
            long millis = Tracks.at(zone, a.get("day").getAsInt(), a.get("time").getAsString());
            if (millis < t.startMillis || millis > t.endMillis) continue;
            JsonObject alert = point(Tracks.positionAt(s, zone, vehicleId, millis));
            alert.addProperty("alertMillis", millis);
            out.add(alert);
        }
        return out;
    }

    /** The periods in the range when the vehicle's device sent nothing, where it stood. */
    private static JsonArray inactive(FleetServer s, ZoneId zone, int vehicleId, long from, long to) {
        JsonArray out = new JsonArray();
        for (JsonObject p : GpsDeviceActions.objects(s.list("inactivePeriods"))) {
            if (p.get("vehicleId").getAsInt() != vehicleId) continue;
            long millis = Tracks.at(zone, p.get("day").getAsInt(), p.get("start").getAsString());
            if (millis < from || millis > to) continue;
            JsonObject inactive = point(Tracks.positionAt(s, zone, vehicleId, millis));
            inactive.addProperty("inactiveMillis", millis);
            out.add(inactive);
        }
        return out;
    }

    private static JsonObject point(Tracks.Point p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p.lat);
        o.addProperty("lon", p.lon);
        return o;
    }

    private static java.time.ZonedDateTime at(ZoneId zone, long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone);
    }

    private static double round(double km) {
        return Math.round(km * 100) / 100.0;
    }

    /** Minutes as "HH:mm"; hours go past 24. */
    private static String hhmm(long minutes) {
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
