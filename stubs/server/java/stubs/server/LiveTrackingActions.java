/*
 * Stand-in for the fleet server (see FleetServer): the live view and the fleet list. Each vehicle's
 * live feed replays its latest recorded trip (Tracks), one minute of it for each tooltip request,
 * so the vehicle moves from request to request; the fleet list shows where each feed stands.
 * Geofences, drivers and sensors come from stubs/server/data/live.json. The live view's actions write
 * the user's tooltip settings, the location shares and each vehicle's added trip into the data set.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LiveTrackingActions {

    private LiveTrackingActions() {
    }

    static void register() {
        FleetServer.addDataFile("live.json");
        FleetServer.register("getDashboardData", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject vehicle : GpsDeviceActions.objects(s.list("vehicles"))) {
                if (GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt())) {
                    out.add(row(s, Tracks.zone(s, f.get("userId")), vehicle));
                }
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getToolTipData", (s, f) -> {
            JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("aliasName"));
            if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
                return FleetServer.fail("Unknown vehicle");
            JsonArray out = new JsonArray();
            Feed feed = feed(s, Tracks.zone(s, f.get("userId")), vehicle.get("vehicleId").getAsInt());
            if (feed != null) {
                out.add(tooltip(s, feed, vehicle));
                cursors(s).addProperty(vehicle.get("vehicleId").getAsString(), Math.min(feed.index + 1, feed.trip.points.size() - 1));
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getGeofenceData", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject g : GpsDeviceActions.objects(s.list("geofences"))) {
                if (!GpsDeviceActions.sees(s, f.get("userId"), g.get("companyId").getAsInt())) continue;
                JsonObject bean = GpsDeviceActions.pick(g, "geoname", "geotype", "region", "strokeColor", "fillColor");
                JsonArray points = new JsonArray();
                for (JsonElement p : g.getAsJsonArray("points")) {
                    JsonObject point = new JsonObject();
                    point.add("lat", p.getAsJsonArray().get(0));
                    point.add("lon", p.getAsJsonArray().get(1));
                    points.add(point);
                }
                bean.add("geopoint", points);
                out.add(bean);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getStoppageSummary", (s, f) -> {
            JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
            if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
                return FleetServer.fail("Unknown vehicle");
            ZoneId zone = Tracks.zone(s, f.get("userId"));
            List<Tracks.Trip> trips = Tracks.trips(s, zone, vehicle.get("vehicleId").getAsInt());
            JsonArray out = new JsonArray();
            for (int i = trips.size() - 1; i > 0; i--) {
                Tracks.Trip before = trips.get(i - 1);
                Tracks.Point at = before.points.get(before.points.size() - 1);
                JsonObject stop = new JsonObject();
                stop.addProperty("location", Tracks.placeNear(s, at.lat, at.lon));
                stop.addProperty("lat", String.valueOf(at.lat));
                stop.addProperty("lon", String.valueOf(at.lon));
                stop.add("vehicleNumber", vehicle.get("vehicleNumber"));
                stop.addProperty("fromTime", time(zone, before.endMillis));
                stop.addProperty("toTime", time(zone, trips.get(i).startMillis));
                stop.addProperty("duration", duration(trips.get(i).startMillis - before.endMillis));
                out.add(stop);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("setTooltip", (s, f) -> {
            JsonObject user = s.user(f.get("userId"));
            if (user == null) return FleetServer.fail("Unknown user");
            user.addProperty("isBatteryPercentage", Boolean.parseBoolean(f.get("batteryPercentage")));
            user.addProperty("isBatteryVoltage", Boolean.parseBoolean(f.get("batteryVoltage")));
            return FleetServer.ok(new JsonArray());
        });
        FleetServer.register("setGeofenceTooltip", (s, f) -> {
            JsonObject user = s.user(f.get("userId"));
            if (user == null) return FleetServer.fail("Unknown user");
            user.addProperty("isGeofence", Boolean.parseBoolean(f.get("isGeofence")));
            return FleetServer.ok(new JsonArray());
        });
        FleetServer.register("getShareLocation", LiveTrackingActions::shareLocation);
        FleetServer.register("getTracknovateTrip", (s, f) -> {
            JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
            if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
                return FleetServer.fail("Unknown vehicle");
            JsonObject user = s.user(f.get("userId"));
            JsonObject stored = plannedTrips(s).getAsJsonObject(f.get("vehicleId"));
            JsonObject row = new JsonObject();
            row.addProperty("DATETIME", stored == null ? "--" : stored.get("tripTime").getAsString());
            row.addProperty("INFORMATION", stored == null ? "" : stored.get("description").getAsString());
            row.add("DATEFORMAT", user.get("dateFormat"));
            row.add("TIMEFORMAT", user.get("timeFormat"));
            JsonArray out = new JsonArray();
            out.add(row);
            return FleetServer.ok(out);
        });
        FleetServer.register("addTrip", (s, f) -> {
            JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
            if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
                return FleetServer.fail("Unknown vehicle");
            String description = f.getOrDefault("description", "").trim();
            if (description.isEmpty() || f.get("tripTime") == null || !f.get("tripTime").matches("\\d+"))
                return FleetServer.fail("A trip needs a time and a description");
            JsonObject trip = new JsonObject();
            trip.addProperty("tripTime", Long.parseLong(f.get("tripTime")));
            trip.addProperty("description", description);
            trip.addProperty("userId", f.get("userId"));
            plannedTrips(s).add(f.get("vehicleId"), trip);
            return FleetServer.ok(new JsonArray());
        });
    }

    /** The trips added for each vehicle (by its id): the last one added stands. */
    private static JsonObject plannedTrips(FleetServer s) {
        if (!s.data.has("plannedTrips")) s.data.add("plannedTrips", new JsonObject());
        return s.data.getAsJsonObject("plannedTrips");
    }

    /**
     * Records a share of the vehicle's location, valid for the hours asked, and answers what was sent:
     * the SMS to the mobile number, the e-mail to the address ("--" for none), and the share's link.
     */
    private static JsonObject shareLocation(FleetServer s, Map<String, String> f) {
        JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
        if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
            return FleetServer.fail("Unknown vehicle");
        JsonObject device = device(s, vehicle);
        if (!device.has("IMEINUMBER") || !device.get("IMEINUMBER").getAsString().equals(f.get("imeiNo")))
            return FleetServer.fail("The device is not the vehicle's");
        String latLng = f.get("latLng");
        if (latLng == null || !latLng.matches("-?[\\d.]+,-?[\\d.]+")) return FleetServer.fail("No location to share");
        String validity = f.get("validity");
        if (validity == null || !validity.matches("\\d+")) return FleetServer.fail("No validity");
        String mobile = f.getOrDefault("mobileNo", "");
        String email = f.getOrDefault("email", "");
        if (!mobile.isEmpty() && !mobile.matches("\\+?\\d{10,15}")) return FleetServer.fail("Invalid mobile number");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return FleetServer.fail("Invalid e-mail address");
        if (!s.data.has("sharedLocations")) s.data.add("sharedLocations", new JsonArray());
        JsonArray shares = s.list("sharedLocations");
        long now = System.currentTimeMillis();
        JsonObject share = new JsonObject();
        share.addProperty("shareId", GpsDeviceActions.nextId(shares, "shareId"));
        share.addProperty("userId", f.get("userId"));
        share.add("vehicleId", vehicle.get("vehicleId"));
        share.addProperty("latLng", latLng);
        share.addProperty("mobileNo", mobile);
        share.addProperty("email", email);
        share.addProperty("emailBody", f.getOrDefault("emailBody", ""));
        share.addProperty("sharedAt", now);
        share.addProperty("expiresAt", now + Long.parseLong(validity) * 3_600_000L);
        shares.add(share);
        JsonObject out = new JsonObject();
        out.addProperty("SMS", mobile.isEmpty() ? "--" : "SMS sent to " + mobile);
        out.addProperty("EMAIL", email.isEmpty() ? "--" : "E-mail sent to " + email);
        out.addProperty("share_link", s.baseUrl() + "sharedLocation?shareId=" + share.get("shareId").getAsInt());
        return FleetServer.ok(out);
    }

    /** Where a vehicle's feed stands: a point of its latest trip. */
    private static final class Feed {
        List<Tracks.Trip> trips;
        Tracks.Trip trip;
        int index;
        Tracks.Point point;
        ZoneId zone;
    }

    private static JsonObject cursors(FleetServer s) {
        if (!s.data.has("liveCursors")) s.data.add("liveCursors", new JsonObject());
        return s.data.getAsJsonObject("liveCursors");
    }

    private static Feed feed(FleetServer s, ZoneId zone, int vehicleId) {
        List<Tracks.Trip> trips = Tracks.trips(s, zone, vehicleId);
        if (trips.isEmpty()) return null;
        Feed feed = new Feed();
        feed.zone = zone;
        feed.trips = trips;
        feed.trip = trips.get(trips.size() - 1);
        JsonElement cursor = cursors(s).get(String.valueOf(vehicleId));
        feed.index = cursor == null ? 0 : cursor.getAsInt();
        feed.point = feed.trip.points.get(feed.index);
        return feed;
    }

    private static String status(Tracks.Point p) {
        return p.speed > 0 ? "RUNNING" : p.ignition ? "IDLE" : "STOP";
    }

    private static String time(ZoneId zone, long millis) {
        return AlertActions.DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    private static String duration(long millis) {
        long minutes = millis / 60_000;
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String km(double km) {
        return String.format(Locale.ENGLISH, "%.1f km", km);
    }

    private static JsonObject device(FleetServer s, JsonObject vehicle) {
        JsonObject device = GpsDeviceActions.byId(s.list("devices"), "VEHICLEID", vehicle.get("vehicleId").getAsString());
        return device == null ? new JsonObject() : device;
    }

    private static boolean hasPort(JsonObject device, String name) {
        if (!device.has("PORTSPECIFICATION")) return false;
        for (JsonObject port : GpsDeviceActions.objects(device.getAsJsonArray("PORTSPECIFICATION"))) {
            if (port.get("PROPERTYNAME").getAsString().equals(name)) return true;
        }
        return false;
    }

    /** The fleet list's row of a vehicle. */
    private static JsonObject row(FleetServer s, ZoneId zone, JsonObject vehicle) {
        JsonObject row = GpsDeviceActions.pick(vehicle, "vehicleId", "vehicleNumber", "vehicleType");
        Feed feed = feed(s, zone, vehicle.get("vehicleId").getAsInt());
        if (feed == null) {
            row.addProperty("vehicleStatus", "NODATA");
            return row;
        }
        Tracks.Point p = feed.point;
        JsonObject device = device(s, vehicle);
        row.addProperty("vehicleStatus", status(p));
        row.addProperty("location", Tracks.placeNear(s, p.lat, p.lon));
        row.addProperty("lat", String.valueOf(p.lat));
        row.addProperty("lon", String.valueOf(p.lon));
        row.addProperty("dataReceiveTime", time(zone, p.millis));
        row.addProperty("speed", p.speed + " km/h");
        row.addProperty("ignPort", p.ignition ? "1" : "0");
        row.addProperty("gpsPort", "1");
        row.addProperty("pwrPort", "1");
        row.addProperty("acPort", hasPort(device, "AC") ? "0" : "na");
        row.addProperty("fuelPort", hasPort(device, "FUEL") ? "1" : "na");
        return row;
    }

    /** The vehicle's state at its feed's point, with the totals of the trip so far. */
    private static JsonObject tooltip(FleetServer s, Feed feed, JsonObject vehicle) {
        Tracks.Point p = feed.point;
        JsonObject extra = GpsDeviceActions.byId(s.list("liveVehicles"), "vehicleId", vehicle.get("vehicleId").getAsString());
        JsonObject device = device(s, vehicle);
        double km = 0;
        int moving = 0, idle = 0, sum = 0, max = 0;
        for (int i = 1; i <= feed.index; i++) {
            Tracks.Point a = feed.trip.points.get(i - 1), b = feed.trip.points.get(i);
            km += Tracks.km(new double[]{a.lat, a.lon}, new double[]{b.lat, b.lon});
            if (b.speed > 0) moving++;
            else idle++;
            sum += b.speed;
            max = Math.max(max, b.speed);
        }
        double before = 0;
        for (Tracks.Trip t : feed.trips) if (t != feed.trip) before += t.distanceKm;
        Tracks.Trip last = feed.trips.size() > 1 ? feed.trips.get(feed.trips.size() - 2) : null;

        JsonObject item = new JsonObject();
        item.add("VEHICLE_ID", vehicle.get("vehicleId"));
        item.add("VEHICLE_NUMBER", vehicle.get("vehicleNumber"));
        item.add("VEHICLETYPE", vehicle.get("vehicleType"));
        item.addProperty("VEHICLESTATUS", status(p));
        item.addProperty("LAT", p.lat);
        item.addProperty("LON", p.lon);
        item.addProperty("LATITUDE", p.lat);
        item.addProperty("LONGITUDE", p.lon);
        item.addProperty("ANGLE", String.valueOf(p.angle));
        item.addProperty("LOCATION", Tracks.placeNear(s, p.lat, p.lon));
        item.addProperty("nearestPOI", "--");
        item.addProperty("DATA_RECEIVED_TIME", time(feed.zone, p.millis));
        item.addProperty("SPEED", String.valueOf(p.speed));
        item.addProperty("SPEEDUNIT", "km/h");
        item.addProperty("AVG_SPEED", String.valueOf(feed.index == 0 ? 0 : sum / feed.index));
        item.addProperty("MAX_SPEED", String.valueOf(max));
        item.addProperty("TRAVELDISTANCE", km(km));
        item.addProperty("TRAVELDURATION", duration(moving * 60_000L));
        item.addProperty("STOPDURATION", duration(idle * 60_000L));
        item.addProperty("ODOMETER", km(before + km));
        item.addProperty("LASTRUNNINGDISTANCE", last == null ? "--" : km(last.distanceKm));
        item.addProperty("LASTRUNNINGDURATION", last == null ? "--" : duration(last.endMillis - last.startMillis));
        item.addProperty("LASTPARKDURATION", last == null ? "--" : duration(feed.trip.startMillis - last.endMillis));
        int alerts = 0;
        for (JsonObject a : GpsDeviceActions.objects(s.list("alerts"))) {
            if (a.get("vehicleId").getAsInt() == vehicle.get("vehicleId").getAsInt()) alerts++;
        }
        item.addProperty("ALERT", String.valueOf(alerts));
        item.addProperty("IMEINO", device.has("IMEINUMBER") ? device.get("IMEINUMBER").getAsString() : "");
        item.addProperty("DEVICEMODEL", device.has("DEVICEMODEL") ? device.get("DEVICEMODEL").getAsString() : "");
        String expiry = device.has("EXPIREDATE") ? device.get("EXPIREDATE").getAsString() : "";
        item.addProperty("VEHICLE_LICENCE_EXPIRE", expiry.isEmpty() ? "--" : expiry);
        item.addProperty("BATTERYPERCENT", "NA");
        item.addProperty("isSMSConfigured", true);
        item.addProperty("isEmailConfigured", true);
        item.addProperty("IGNITIONPORT", p.ignition ? "1" : "0");
        item.addProperty("GPSPORT", "1");
        item.addProperty("POWERPORT", "1");
        if (hasPort(device, "AC")) item.addProperty("ACPORT", "0");
        JsonObject sensors = new JsonObject();
        sensors.addProperty("externalPower", p.ignition ? "13.8 v" : "12.4 v");
        item.add("sensorData", sensors);
        JsonArray drivers = new JsonArray();
        if (extra != null) {
            item.add("ISIMMOBILIZE", extra.get("immobilize"));
            item.add("ISSECURITY", extra.get("security"));
            item.add("INTERNALBATTERYPERCENTAGE", extra.getAsJsonArray("internalBattery").get(0));
            item.add("INTERNALBATTERYVOLTAGE", extra.getAsJsonArray("internalBattery").get(1));
            drivers = extra.getAsJsonArray("drivers");
            if (hasPort(device, "FUEL")) {
                item.addProperty("FUELPORT", "1");
                item.addProperty("FUEL", String.format(Locale.ENGLISH, "%.1f L", extra.get("fuelLitres").getAsDouble() - km * 0.12));
            }
            if (extra.has("temperature")) {
                JsonObject sensor = extra.getAsJsonObject("temperature");
                JsonObject reading = new JsonObject();
                reading.addProperty("TEMPERATURE", String.format(Locale.ENGLISH, "%.1f", sensor.get("base").getAsDouble() + (feed.index % 6) * 0.5));
                reading.add("TEMPERATURE_PORT", sensor.get("port"));
                reading.add("UNIT", sensor.get("unit"));
                reading.add("battery", sensor.get("battery"));
                reading.add("batteryPort", sensor.get("port"));
                JsonArray readings = new JsonArray();
                readings.add(reading);
                item.add("TEMPERATURE_DATA", readings);
            }
        }
        item.add("DRIVER_INFO", drivers);
        return item;
    }
}
