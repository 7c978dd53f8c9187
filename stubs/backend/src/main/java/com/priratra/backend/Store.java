/*
 * Stand-in for the app's backend (and for the SMS network, the mail server and Google's
 * directions/static-map web APIs): a small local HTTP server for development and tests, not the
 * real service. This file holds its state, in memory, seeded from the plain files under data/:
 * users, sessions, OTPs, parkings, reviews, bookmarks, vehicles, shared users, messages and the
 * SMS and mail outboxes.
 */
package com.priratra.backend;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Store {

    static final class User {
        int uid, cc, vehicleType;
        String mob, salt, pasHash, name, email, emailToken, dp, referral, wb = "0.00";
        Integer vehicleId;
        boolean verified, emailVerified;
    }

    static final class Session {
        String token, dName, dId, appV, osV, fcm;
        int uid;
        boolean revoked;
    }

    static final class Otp {
        String code, purpose;
        long expires;
        int attempts;
    }

    static final class Parking {
        String id, title, address, open, close, image;
        double lat, lng;
        int authority, carCare, insurance, price;
        List<String> gallery;
    }

    static final class Review {
        int uid, rating;
        String title, comment, date;
        long order;
    }

    static final class Vehicle {
        int id, uid, type;
        String name, brand, model, regNo;
        boolean parked;
    }

    static final class Share {
        String id;
        int owner, uid;
        boolean done;
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static ZoneId zone = ZoneId.systemDefault();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Otp> otps = new HashMap<>();
    final Map<String, Parking> parkings = new LinkedHashMap<>();
    final Map<String, Map<Integer, Review>> reviews = new HashMap<>();
    final Map<Integer, Set<String>> bookmarks = new HashMap<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    final Map<String, Share> shares = new HashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> smsOutbox = new ArrayList<>();
    final List<JSONObject> mailOutbox = new ArrayList<>();
    /** brand → type (0 MINI, 1 SUV) → models */
    final Map<String, Map<Integer, List<String>>> models = new LinkedHashMap<>();
    final List<String[]> countries = new ArrayList<>();
    final List<String> avatars = new ArrayList<>();
    final Properties config = new Properties();
    int nextUid = 1001, nextVehicleId = 1, nextOrder = 1;

    static Store load() throws IOException {
        Store s = new Store();
        try (InputStream in = Store.class.getResourceAsStream("/data/config.properties")) {
            s.config.load(in);
        }
        zone = ZoneId.of(s.config.getProperty("zone", zone.getId()));
        for (String[] f : rows("parkings.txt")) {
            Parking p = new Parking();
            p.id = f[0];
            p.title = f[1];
            p.address = f[2];
            p.lat = Double.parseDouble(f[3]);
            p.lng = Double.parseDouble(f[4]);
            p.open = f[5];
            p.close = f[6];
            p.authority = Integer.parseInt(f[7]);
            p.carCare = Integer.parseInt(f[8]);
            p.insurance = Integer.parseInt(f[9]);
            p.price = Integer.parseInt(f[10]);
            p.image = f[11].isEmpty() ? null : f[11];
            p.gallery = f[12].isEmpty() ? List.of() : Arrays.asList(f[12].split(","));
            s.parkings.put(p.id, p);
        }
        for (String[] f : rows("vehicles.txt")) {
            s.models.computeIfAbsent(f[0], b -> new LinkedHashMap<>()).put(Integer.parseInt(f[1]), Arrays.asList(f[2].split(",")));
        }
        s.countries.addAll(rows("countries.txt"));
        for (String[] f : rows("avatars.txt")) s.avatars.add(f[0]);
        return s;
    }

    /** The lines of a data file split on '|', comment and blank lines left out. */
    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Store.class.getResourceAsStream("/data/" + file), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- users, sessions, OTPs

    /** Login sends the mobile number alone: a verified account is preferred over a pending one. */
    User userByMob(String mob) {
        User found = null;
        for (User u : users.values()) {
            if (u.mob.equals(mob) && (found == null || (u.verified && !found.verified))) found = u;
        }
        return found;
    }

    User userByNumber(int cc, String mob) {
        for (User u : users.values()) {
            if (u.cc == cc && u.mob.equals(mob)) return u;
        }
        return null;
    }

    User newUser(int cc, String mob) {
        User u = new User();
        u.uid = nextUid++;
        u.cc = cc;
        u.mob = mob;
        users.put(u.uid, u);
        return u;
    }

    void setPassword(User u, String password) {
        u.salt = token(8);
        u.pasHash = hash(u.salt, password);
    }

    boolean passwordMatches(User u, String password) {
        return u.pasHash != null && password != null && u.pasHash.equals(hash(u.salt, password));
    }

    /** The user whose Uid and T headers name one of its live sessions, else null. */
    User caller(BackendServer.Call c) {
        Session s = sessions.get(c.header("T"));
        return s != null && !s.revoked && String.valueOf(s.uid).equals(c.header("Uid")) ? users.get(s.uid) : null;
    }

    Session newSession(User u, JSONObject device) {
        Session s = new Session();
        s.token = token(24);
        s.uid = u.uid;
        s.dName = device.optString("DName", null);
        s.dId = device.optString("DId", null);
        s.appV = device.optString("AppV", null);
        s.osV = device.optString("OsV", null);
        s.fcm = device.optString("Fcm", null);
        sessions.put(s.token, s);
        return s;
    }

    /** Makes a fresh 5-digit OTP for the user and "sends" it: the SMS lands in the outbox. */
    void sendOtp(User u, String purpose) {
        Otp otp = new Otp();
        otp.code = String.format("%05d", RANDOM.nextInt(100000));
        otp.purpose = purpose;
        otp.expires = System.currentTimeMillis() + 10 * 60 * 1000;
        otps.put(u.uid, otp);
        // The app's SmsReceiver takes the first five characters of an SMS from a sender ending in OTPSRV
        smsOutbox.add(new JSONObject().put("Mobile", u.mob).put("CC", u.cc).put("Otp", otp.code).put("Sender", "VM-OTPSRV")
                .put("Text", otp.code + " is your OTP to verify your mobile number. It is valid for 10 minutes."));
    }

    /** Checks and, when right, uses up the user's OTP; five wrong tries use it up too. */
    boolean useOtp(User u, String purpose, String code) {
        Otp otp = otps.get(u.uid);
        if (otp == null || !otp.purpose.equals(purpose) || otp.expires < System.currentTimeMillis()) return false;
        if (otp.code.equals(code)) {
            otps.remove(u.uid);
            return true;
        }
        if (++otp.attempts >= 5) otps.remove(u.uid);
        return false;
    }

    /** Makes a verification token for the user's email and "mails" the link: it lands in the outbox. */
    void sendVerificationMail(User u, String base) {
        // The mail is only recorded. /outbox/mail matches its To field to the email query with
        // case ignored, and returns the newest match.
        u.emailToken = token(16);
        mailOutbox.add(new JSONObject().put("To", u.email).put("Subject", "Verify your email address")
                .put("Link", base + "/public/email/verify/" + u.emailToken));
    }

    // ---------------------------------------------------------------- parkings and reviews

    Parking parking(String id) {
        Parking p = parkings.get(id);
        if (p == null) throw new BackendServer.Fail(404, "No such parking");
        return p;
    }

    Map<Integer, Review> reviewsOf(String parkingId) {
        return reviews.computeIfAbsent(parkingId, k -> new LinkedHashMap<>());
    }

    /** Index 0 holds the average rating, 1..5 how many reviews gave that many stars. */
    double[] ratings(String parkingId) {
        double[] r = new double[6];
        for (Review review : reviewsOf(parkingId).values()) {
            r[0] += review.rating;
            r[review.rating]++;
        }
        int count = reviewsOf(parkingId).size();
        r[0] = count == 0 ? 0 : Math.round(r[0] / count * 10) / 10.0;
        return r;
    }

    Set<String> bookmarksOf(User u) {
        return bookmarks.computeIfAbsent(u.uid, k -> new LinkedHashSet<>());
    }

    boolean isOpenNow(Parking p) {
        LocalTime now = LocalTime.now(zone), open = time(p.open), close = time(p.close);
        return open.isBefore(close) ? !now.isBefore(open) && !now.isAfter(close) : !now.isBefore(open) || !now.isAfter(close);
    }

    boolean isRoundTheClock(Parking p) {
        return time(p.open).equals(LocalTime.MIDNIGHT) && time(p.close).isAfter(LocalTime.of(23, 58));
    }

    /** A parking as the app's list parsers read it, with the caller's bookmark flag. */
    JSONObject parkingJson(Parking p, User caller) {
        double[] r = ratings(p.id);
        JSONObject o = new JSONObject().put("ParkingId", p.id).put("Title", p.title).put("Address", p.address)
                .put("Latitude", p.lat).put("Longitude", p.lng).put("AvgRate", r[0]).put("RateCount", reviewsOf(p.id).size())
                .put("OpenTime", p.open).put("CloseTime", p.close).put("OperationHr", isOpenNow(p) ? 0 : 1)
                .put("Authority", p.authority).put("CarCare", p.carCare).put("Insurance", p.insurance).put("Price", p.price)
                .put("Bookmark", caller != null && bookmarksOf(caller).contains(p.id));
        if (p.image != null) o.put("Image", imageUrl(p.image));
        return o;
    }

    static String imageUrl(String file) {
        // A fixed example host, not the base address that shared-user and email-verification links
        // are built on.
        return "https://api.parking.example/Src/Images/parking/" + file;
    }

    // ---------------------------------------------------------------- helpers

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String now() {
        return LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static LocalTime time(String hhmmss) {
        return LocalTime.parse(hhmmss.indexOf(':') == 1 ? "0" + hhmmss : hhmmss);
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
