/*
 * Stand-in for the fleet server (see FleetServer): the report actions — the user's vehicles, a
 * vehicle's daily travel and its fuel readings — computed from the data set's vehicles and tracks.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ReportActions {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /** Minutes between two fuel readings. */
    private static final int READING_MINUTES = 30;

    private ReportActions() {
    }

    static void register() {
        FleetServer.register("getVehicleList", (s, f) -> {
            boolean fuelOnly = "FuelCalibration".equals(f.get("type"));
            JsonArray out = new JsonArray();
            for (JsonObject v : vehicles(s, f.get("userId"))) {
                if (fuelOnly && !v.has("fuel")) continue;
                JsonObject row = new JsonObject();
                row.add("VEHICLEID", v.get("vehicleId"));
                row.add("VEHICLENO", v.get("vehicleNumber"));
                row.add("SPEED_UNIT", v.get("speedUnit"));
                out.add(row);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getDailyTravelDetail", ReportActions::dailyTravel);
        FleetServer.register("getChartData", ReportActions::fuelReadings);
        FleetServer.register("getGroup", (s, f) -> {
            List<String> companies = GpsDeviceActions.ids(f.get("companyIds"));
            List<String> branches = GpsDeviceActions.ids(f.get("branchIds"));
            JsonArray out = new JsonArray();
            for (JsonObject g : GpsDeviceActions.objects(s.list("groups"))) {
                if (companies.contains(g.get("companyId").getAsString())
                        && (branches.isEmpty() || branches.contains(g.get("branchId").getAsString())))
                    out.add(GpsDeviceActions.pick(g, "groupId", "groupName"));
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getAllVehicle", (s, f) -> {
            JsonArray out = new JsonArray();
            for (JsonObject v : narrowed(s, f.get("userId"), f.get("companyIds"), f.get("branchIds"), f.get("groupIds"), null)) {
                JsonObject row = new JsonObject();
                row.add("vehicelId", v.get("vehicleId"));
                row.add("vehicleName", v.get("vehicleNumber"));
                out.add(row);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getTravelSummary", ReportActions::travelSummary);
        FleetServer.register("getMobileTemperatureSummary", (s, f) -> {
            ZoneId zone = Tracks.zone(s, f.get("userId"));
            long from = millis(zone, f.get("fromDate")), to = millis(zone, f.get("toDate"));
            JsonArray out = new JsonArray();
            for (JsonObject v : vehicles(s, f.get("userId"))) {
                for (JsonObject sensor : sensors(s, v)) {
                    double[] stats = stats(readings(zone, sensor, from, to));
                    if (stats == null) continue;
                    JsonObject row = new JsonObject();
                    row.add("objectId", v.get("vehicleId"));
                    row.add("objectName", v.get("vehicleNumber"));
                    row.add("portId", sensor.get("portId"));
                    row.add("sensorName", sensor.get("name"));
                    statsInto(row, sensor, stats);
                    out.add(row);
                }
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getMobileTemperatureDetail", (s, f) -> {
            JsonObject v = vehicle(s, f.get("userId"), f.get("objectId"));
            if (v == null) return FleetServer.fail("Unknown vehicle");
            ZoneId zone = Tracks.zone(s, f.get("userId"));
            JsonArray out = new JsonArray();
            for (JsonObject sensor : sensors(s, v)) {
                if (!sensor.get("portId").getAsString().equals(f.get("portId"))) continue;
                for (double[] reading : readings(zone, sensor, millis(zone, f.get("fromDate")), millis(zone, f.get("toDate")))) {
                    long at = (long) reading[0];
                    Tracks.Point p = Tracks.positionAt(s, zone, v.get("vehicleId").getAsInt(), at);
                    JsonObject row = new JsonObject();
                    row.add("portId", sensor.get("portId"));
                    row.addProperty("millis", at);
                    row.addProperty("dateTime", AlertActions.DATE_TIME.format(Instant.ofEpochMilli(at).atZone(zone)));
                    row.addProperty("temperature", String.format(Locale.ENGLISH, "%.1f", reading[1]));
                    row.add("unit", sensor.get("unit"));
                    row.addProperty("location", p == null ? "" : Tracks.placeNear(s, p.lat, p.lon));
                    out.add(row);
                }
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getMobileTemperatureDetailSummary", (s, f) -> {
            JsonObject v = vehicle(s, f.get("userId"), f.get("objectId"));
            if (v == null || !v.get("vehicleNumber").getAsString().equals(f.get("objectName")))
                return FleetServer.fail("Unknown vehicle");
            ZoneId zone = Tracks.zone(s, f.get("userId"));
            JsonArray out = new JsonArray();
            for (JsonObject sensor : sensors(s, v)) {
                List<double[]> readings = readings(zone, sensor, millis(zone, f.get("fromDate")), millis(zone, f.get("toDate")));
                double[] stats = stats(readings);
                if (stats == null) continue;
                JsonObject row = new JsonObject();
                row.add("sensorName", sensor.get("name"));
                row.addProperty("readings", readings.size());
                statsInto(row, sensor, stats);
                out.add(row);
            }
            return FleetServer.ok(out);
        });
        FleetServer.register("getExpiryList", (s, f) -> {
            LocalDate today = LocalDate.now(Tracks.zone(s, f.get("user_id")));
            JsonArray out = new JsonArray();
            for (JsonObject v : vehicles(s, f.get("user_id"))) {
                if (!v.has("expiryInDays")) continue;
                LocalDate expiry = today.plusDays(v.get("expiryInDays").getAsInt());
                JsonObject row = new JsonObject();
                row.add("vehicle", v.get("vehicleNumber"));
                row.addProperty("expiryDate", DAY.format(expiry));
                // expired before today; inactive when it ends within a month; active after that
                row.addProperty("expiryStatus", expiry.isBefore(today) ? 0 : expiry.isAfter(today.plusDays(30)) ? 1 : 2);
                out.add(row);
            }
            return FleetServer.ok(out);
        });
    }

    /** The vehicles of the user's companies. */
    static List<JsonObject> vehicles(FleetServer s, String userId) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject v : GpsDeviceActions.objects(s.list("vehicles"))) {
            if (GpsDeviceActions.sees(s, userId, v.get("companyId").getAsInt())) out.add(v);
        }
        return out;
    }

    /** The user's vehicles in the given companies, branches, groups and vehicles (comma lists; none given = all). */
    static List<JsonObject> narrowed(FleetServer s, String userId, String companyIds, String branchIds, String groupIds, String vehicleIds) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject v : vehicles(s, userId)) {
            if (within(companyIds, v, "companyId") && within(branchIds, v, "branchId")
                    && within(groupIds, v, "groupId") && within(vehicleIds, v, "vehicleId")) out.add(v);
        }
        return out;
    }

    private static boolean within(String commaIds, JsonObject v, String key) {
        List<String> ids = GpsDeviceActions.ids(commaIds);
        return ids.isEmpty() || (v.has(key) && ids.contains(v.get(key).getAsString()));
    }

    /** Each vehicle's trips over the days: count, distance, running, idle and stopped time, speeds. */
    private static JsonObject travelSummary(FleetServer s, Map<String, String> f) {
        ZoneId zone = Tracks.zone(s, f.get("userId"));
        long from = LocalDate.parse(f.get("fromDate"), DAY).atStartOfDay(zone).toInstant().toEpochMilli();
        long to = Math.min(System.currentTimeMillis(),
                LocalDate.parse(f.get("toDate"), DAY).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
        JsonArray out = new JsonArray();
        for (JsonObject v : narrowed(s, f.get("userId"), null, null, f.get("groupId"), f.get("vehicleId"))) {
            List<Tracks.Trip> trips = Tracks.trips(s, zone, v.get("vehicleId").getAsInt(), from, to);
            double km = 0;
            long running = 0, idle = 0;
            int maxSpeed = 0;
            for (Tracks.Trip trip : trips) {
                km += trip.distanceKm;
                idle += trip.idleMinutes;
                running += (trip.endMillis - trip.startMillis) / 60_000 - trip.idleMinutes;
                maxSpeed = Math.max(maxSpeed, trip.maxSpeed);
            }
            JsonObject row = new JsonObject();
            row.add("vehicleId", v.get("vehicleId"));
            row.add("vehicleNumber", v.get("vehicleNumber"));
            row.add("speedUnit", v.get("speedUnit"));
            row.addProperty("trips", trips.size());
            row.addProperty("distance", String.format(Locale.ENGLISH, "%.1f", km));
            row.addProperty("runningTime", hoursMinutes(running));
            row.addProperty("idleTime", hoursMinutes(idle));
            row.addProperty("stopTime", hoursMinutes(Math.max(0, (to - from) / 60_000 - running - idle)));
            row.addProperty("maxSpeed", String.valueOf(maxSpeed));
            row.addProperty("avgSpeed", String.format(Locale.ENGLISH, "%.1f", running == 0 ? 0 : km * 60 / running));
            out.add(row);
        }
        return FleetServer.ok(out);
    }

    static String hoursMinutes(long minutes) {
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The user's vehicle with this id, or null. */
    static JsonObject vehicle(FleetServer s, String userId, String vehicleId) {
        JsonObject v = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", vehicleId);
        return v != null && GpsDeviceActions.sees(s, userId, v.get("companyId").getAsInt()) ? v : null;
    }

    static long millis(ZoneId zone, String dateTime) {
        return LocalDateTime.parse(dateTime, AlertActions.DATE_TIME).atZone(zone).toInstant().toEpochMilli();
    }

    /** One row per trip that ended in the range: where the vehicle stopped, and the trip there. */
    private static JsonObject dailyTravel(FleetServer s, Map<String, String> f) {
        JsonObject v = vehicle(s, f.get("userId"), f.get("vehicleId"));
        if (v == null) return FleetServer.fail("Unknown vehicle");
        ZoneId zone = Tracks.zone(s, f.get("userId"));
        long from = millis(zone, f.get("fromDate")), to = millis(zone, f.get("toDate"));
        JsonObject company = GpsDeviceActions.byId(s.list("companies"), "companyId", v.get("companyId").getAsString());
        JsonArray out = new JsonArray();
        for (Tracks.Trip trip : Tracks.trips(s, zone, v.get("vehicleId").getAsInt())) {
            if (trip.endMillis < from || trip.endMillis > to) continue;
            Tracks.Point end = trip.points.get(trip.points.size() - 1);
            double movingHours = ((trip.endMillis - trip.startMillis) / 60_000.0 - trip.idleMinutes) / 60.0;
            JsonObject row = new JsonObject();
            row.add("VEHICLE_ID", v.get("vehicleId"));
            row.add("COMPANY", company.get("companyName"));
            row.add("VEHICLETYPE", v.get("vehicleType"));
            row.add("VEHICLE_NUMBER", v.get("vehicleNumber"));
            row.addProperty("IGNITION", "OFF");
            row.addProperty("DATETIME", AlertActions.DATE_TIME.format(Instant.ofEpochMilli(trip.endMillis).atZone(zone)));
            row.addProperty("DISTANCE", String.format(Locale.ENGLISH, "%.2f", trip.distanceKm));
            row.addProperty("AVGSPEED", String.format(Locale.ENGLISH, "%.1f", trip.distanceKm / movingHours));
            row.addProperty("LOCATION", Tracks.placeNear(s, end.lat, end.lon));
            row.addProperty("LAT", end.lat);
            row.addProperty("LON", end.lon);
            out.add(row);
        }
        return FleetServer.ok(out);
    }

    /**
     * A reading every half hour of the days in the range, up to now: the tank's level (what it
     * started with, less what the distance driven since burnt, plus the refuels), and the
     * vehicle's state then.
     */
    private static JsonObject fuelReadings(FleetServer s, Map<String, String> f) {
        JsonObject v = vehicle(s, f.get("userId"), f.get("vehicleId"));
        if (v == null) return FleetServer.fail("Unknown vehicle");
        JsonArray out = new JsonArray();
        if (!v.has("fuel")) return FleetServer.ok(out);
        JsonObject fuel = v.getAsJsonObject("fuel");
        double capacity = fuel.get("capacity").getAsDouble();
        ZoneId zone = Tracks.zone(s, f.get("userId"));
        long from = LocalDate.parse(f.get("fromDate"), DAY).atStartOfDay(zone).toInstant().toEpochMilli();
        long to = Math.min(System.currentTimeMillis(),
                LocalDate.parse(f.get("toDate"), DAY).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
        List<Tracks.Trip> trips = Tracks.trips(s, zone, v.get("vehicleId").getAsInt());
        DateTimeFormatter time = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
        for (long t = from; t <= to; t += READING_MINUTES * 60_000L) {
            double level = fuel.get("start").getAsDouble() - fuel.get("perKm").getAsDouble() * kmDriven(trips, 0, t);
            for (JsonObject refuel : GpsDeviceActions.objects(fuel.getAsJsonArray("refuels"))) {
                if (Tracks.at(zone, refuel.get("day").getAsInt(), refuel.get("time").getAsString()) <= t)
                    level += refuel.get("litres").getAsDouble();
            }
            level = Math.max(0, Math.min(capacity, level));
            Tracks.Point p = Tracks.positionAt(s, zone, v.get("vehicleId").getAsInt(), t);
            JsonObject row = new JsonObject();
            row.addProperty("timeMillis", String.valueOf(t));
            row.addProperty("time", time.format(Instant.ofEpochMilli(t).atZone(zone)));
            row.addProperty("fuel", String.format(Locale.ENGLISH, "%.1f", level));
            row.addProperty("fuelPercentage", String.format(Locale.ENGLISH, "%.1f", level * 100 / capacity));
            row.addProperty("voltage", p != null && p.ignition ? "13.8" : "12.4");
            row.addProperty("speed", String.valueOf(p == null ? 0 : p.speed));
            row.addProperty("distance", String.format(Locale.ENGLISH, "%.1f", kmDriven(trips, from, t)));
            row.addProperty("ignitionAttach", true);
            row.addProperty("ignition", p != null && p.ignition ? 1 : 0);
            out.add(row);
        }
        return FleetServer.ok(out);
    }

    /** The vehicle's temperature sensors. */
    private static List<JsonObject> sensors(FleetServer s, JsonObject vehicle) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject sensor : GpsDeviceActions.objects(s.list("temperatureSensors"))) {
            if (sensor.get("vehicleId").equals(vehicle.get("vehicleId"))) out.add(sensor);
        }
        return out;
    }

    /** The sensor's readings in [from, to]: {time in millis, value}. */
    private static List<double[]> readings(ZoneId zone, JsonObject sensor, long from, long to) {
        List<double[]> out = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : sensor.getAsJsonArray("readings")) {
            JsonArray r = e.getAsJsonArray();
            long at = Tracks.at(zone, r.get(0).getAsInt(), r.get(1).getAsString());
            if (at >= from && at <= to) out.add(new double[]{at, r.get(2).getAsDouble()});
        }
        return out;
    }

    /** {min, max, mean} of the readings, or null for none. */
    private static double[] stats(List<double[]> readings) {
        if (readings.isEmpty()) return null;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        for (double[] r : readings) {
            min = Math.min(min, r[1]);
            max = Math.max(max, r[1]);
            sum += r[1];
        }
        return new double[]{min, max, sum / readings.size()};
    }

    private static void statsInto(JsonObject row, JsonObject sensor, double[] stats) {
        row.add("unit", sensor.get("unit"));
        row.addProperty("minTemperature", String.format(Locale.ENGLISH, "%.1f", stats[0]));
        row.addProperty("maxTemperature", String.format(Locale.ENGLISH, "%.1f", stats[1]));
        row.addProperty("avgTemperature", String.format(Locale.ENGLISH, "%.1f", stats[2]));
    }

    /** Kilometres driven between two times. */
    static double kmDriven(List<Tracks.Trip> trips, long from, long to) {
        double km = 0;
        for (Tracks.Trip trip : trips) {
            for (int i = 1; i < trip.points.size(); i++) {
                Tracks.Point a = trip.points.get(i - 1), b = trip.points.get(i);
                if (b.millis > from && b.millis <= to) km += Tracks.km(new double[]{a.lat, a.lon}, new double[]{b.lat, b.lon});
            }
        }
        return km;
    }
}
