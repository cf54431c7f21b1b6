/*
 * Stand-in for the fleet server (see FleetServer): the vehicles' recorded movement, computed from
 * the data set's tracks. A trip runs along its path's places at an even pace, one point a minute,
 * standing still in its idle window; between trips the vehicle stands where the last one ended.
 * A trip's "day" counts back from today in the user's time zone (-1 is yesterday).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Tracks {

    /** One recorded minute of a vehicle. */
    public static final class Point {
        public long millis;
        public double lat;
        public double lon;
        /** km/h */
        public int speed;
        public boolean ignition;
        /** Heading in degrees, 0 = north. */
        public int angle;
    }

    /** One trip: its points from start to end and the totals over them. */
    public static final class Trip {
        public long startMillis;
        public long endMillis;
        public final List<Point> points = new ArrayList<>();
        public double distanceKm;
        public int maxSpeed;
        public int idleMinutes;
    }

    private Tracks() {
    }

    static ZoneId zone(FleetServer s, String userId) {
        JsonObject user = s.user(userId);
        return ZoneId.of(user == null ? "Asia/Kolkata" : user.get("timeZone").getAsString());
    }

    /** The time a data set entry names: a day counted back from today, and a time of day. */
    static long at(ZoneId zone, int day, String hhmm) {
        return LocalDate.now(zone).plusDays(day).atTime(LocalTime.parse(hhmm)).atZone(zone).toInstant().toEpochMilli();
    }

    /** All trips of the vehicle, oldest first. */
    public static List<Trip> trips(FleetServer s, ZoneId zone, int vehicleId) {
        List<Trip> trips = new ArrayList<>();
        for (JsonObject track : GpsDeviceActions.objects(s.list("tracks"))) {
            if (track.get("vehicleId").getAsInt() != vehicleId) continue;
            for (JsonObject t : GpsDeviceActions.objects(track.getAsJsonArray("trips"))) {
                trips.add(trip(s, zone, t));
            }
        }
        trips.sort(Comparator.comparingLong(t -> t.startMillis));
        return trips;
    }

    /** The trips that start within [from, to]. */
    public static List<Trip> trips(FleetServer s, ZoneId zone, int vehicleId, long from, long to) {
        List<Trip> out = new ArrayList<>();
        for (Trip t : trips(s, zone, vehicleId)) {
            if (t.startMillis >= from && t.startMillis <= to) out.add(t);
        }
        return out;
    }

    /**
     * Where the vehicle was at this time: on a trip, at the trip's last point with its speed, or
     * standing where the last trip ended.
     */
    public static Point positionAt(FleetServer s, ZoneId zone, int vehicleId, long millis) {
        Point last = null;
        for (Trip t : trips(s, zone, vehicleId)) {
            for (Point p : t.points) {
                if (p.millis > millis && last != null && t.startMillis <= millis) {
                    Point on = copy(last);
                    on.millis = millis;
                    return on;
                }
                if (p.millis > millis) return standing(last == null ? p : last, millis, false);
                last = p;
            }
        }
        return last == null ? null : standing(last, millis, false);
    }

    private static Point standing(Point at, long millis, boolean ignition) {
        Point p = copy(at);
        p.millis = millis;
        p.speed = 0;
        p.ignition = ignition;
        return p;
    }

    private static Point copy(Point from) {
        Point p = new Point();
        p.millis = from.millis;
        p.lat = from.lat;
        p.lon = from.lon;
        p.speed = from.speed;
        p.ignition = from.ignition;
        p.angle = from.angle;
        return p;
    }

    private static Trip trip(FleetServer s, ZoneId zone, JsonObject t) {
        Trip trip = new Trip();
        int day = t.get("day").getAsInt();
        trip.startMillis = at(zone, day, t.get("start").getAsString());
        trip.endMillis = at(zone, day, t.get("end").getAsString());
        int minutes = (int) ((trip.endMillis - trip.startMillis) / 60_000);
        int idleFrom = -1, idleFor = 0;
        if (t.has("idle")) {
            idleFrom = t.getAsJsonArray("idle").get(0).getAsInt();
            idleFor = t.getAsJsonArray("idle").get(1).getAsInt();
        }
        trip.idleMinutes = idleFor;
        List<double[]> path = new ArrayList<>();
        for (int i = 0; i < t.getAsJsonArray("path").size(); i++) {
            JsonArray place = s.list("places").get(t.getAsJsonArray("path").get(i).getAsInt()).getAsJsonArray();
            path.add(new double[]{place.get(1).getAsDouble(), place.get(2).getAsDouble()});
        }
        double[] legs = new double[path.size()];
        for (int i = 1; i < path.size(); i++) legs[i] = legs[i - 1] + km(path.get(i - 1), path.get(i));
        double total = legs[path.size() - 1];
        int moving = minutes - idleFor;
        Point previous = null;
        for (int m = 0; m <= minutes; m++) {
            boolean idle = idleFrom >= 0 && m > idleFrom && m <= idleFrom + idleFor;
            int movedMinutes = idleFrom >= 0 && m > idleFrom ? Math.max(idleFrom, m - idleFor) : m;
            double along = total * movedMinutes / moving;
            int leg = 1;
            while (leg < path.size() - 1 && legs[leg] < along) leg++;
            double share = legs[leg] == legs[leg - 1] ? 0 : (along - legs[leg - 1]) / (legs[leg] - legs[leg - 1]);
            double[] a = path.get(leg - 1), b = path.get(leg);
            Point p = new Point();
            p.millis = trip.startMillis + m * 60_000L;
            p.lat = a[0] + (b[0] - a[0]) * share;
            p.lon = a[1] + (b[1] - a[1]) * share;
            p.ignition = m < minutes;
            if (previous != null) {
                double step = km(new double[]{previous.lat, previous.lon}, new double[]{p.lat, p.lon});
                p.speed = idle ? 0 : (int) Math.round(step * 60);
                p.angle = step == 0 ? previous.angle : bearing(previous, p);
                trip.distanceKm += step;
            } else {
                p.angle = bearing(a, b);
            }
            trip.maxSpeed = Math.max(trip.maxSpeed, p.speed);
            trip.points.add(p);
            previous = p;
        }
        return trip;
    }

    /** The data set's place nearest to the point, as an address. */
    public static String placeNear(FleetServer s, double lat, double lon) {
        String name = "";
        double best = Double.MAX_VALUE;
        for (int i = 0; i < s.list("places").size(); i++) {
            JsonArray place = s.list("places").get(i).getAsJsonArray();
            double d = km(new double[]{lat, lon}, new double[]{place.get(1).getAsDouble(), place.get(2).getAsDouble()});
            if (d < best) {
                best = d;
                name = place.get(0).getAsString();
            }
        }
        return best < 0.5 ? name : String.format(java.util.Locale.ENGLISH, "%.1f km from %s", best, name);
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static int bearing(Point from, Point to) {
        return bearing(new double[]{from.lat, from.lon}, new double[]{to.lat, to.lon});
    }

    private static int bearing(double[] from, double[] to) {
        double y = Math.sin(Math.toRadians(to[1] - from[1])) * Math.cos(Math.toRadians(to[0]));
        double x = Math.cos(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
                - Math.sin(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(Math.toRadians(to[1] - from[1]));
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
