/*
 * Stand-in for the fleet server (see FleetServer): a vehicle's alerts, each placed where the
 * vehicle's track had it at the alert's time.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class AlertActions {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private AlertActions() {
    }

    static void register() {
        FleetServer.register("getAlertReport", (s, f) -> {
            JsonObject vehicle = GpsDeviceActions.byId(s.list("vehicles"), "vehicleId", f.get("vehicleId"));
            if (vehicle == null || !GpsDeviceActions.sees(s, f.get("userId"), vehicle.get("companyId").getAsInt()))
                return FleetServer.fail("Unknown vehicle");
            ZoneId zone = Tracks.zone(s, f.get("userId"));
            List<JsonObject> alerts = new ArrayList<>();
            for (JsonObject a : GpsDeviceActions.objects(s.list("alerts"))) {
                if (a.get("vehicleId").getAsInt() != vehicle.get("vehicleId").getAsInt()) continue;
                long millis = Tracks.at(zone, a.get("day").getAsInt(), a.get("time").getAsString());
                Tracks.Point p = Tracks.positionAt(s, zone, vehicle.get("vehicleId").getAsInt(), millis);
                JsonObject row = new JsonObject();
                row.add("vehicle_number", vehicle.get("vehicleNumber"));
                row.add("connected_entity", a.get("type"));
                row.addProperty("ignition_type", p.ignition ? "Ignition On" : "Ignition Off");
                row.addProperty("alert_datetime", DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone)));
                row.addProperty("location", Tracks.placeNear(s, p.lat, p.lon));
                row.addProperty("LAT", p.lat);
                row.addProperty("LON", p.lon);
                row.addProperty("millis", millis);
                alerts.add(row);
            }
            alerts.sort(Comparator.comparingLong((JsonObject r) -> r.get("millis").getAsLong()).reversed());
            JsonArray out = new JsonArray();
            alerts.forEach(out::add);
            return FleetServer.ok(out);
        });
    }
}
