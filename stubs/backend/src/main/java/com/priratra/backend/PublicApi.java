/*
 * Stand-in for the app's backend (and for the SMS network, the mail server and Google's
 * directions/static-map web APIs): a small local HTTP server for development and tests, not the
 * real service. This file answers the app's /public/... calls. Calls that need a session answer
 * 401 only when the Uid/T headers name no live session; business errors are 400/404/409, and the
 * calls whose replies the app reads for an "S" code answer 200 with that code.
 */
package com.priratra.backend;

import com.priratra.backend.BackendServer.Call;
import com.priratra.backend.BackendServer.Fail;
import com.priratra.backend.Store.Parking;
import com.priratra.backend.Store.Review;
import com.priratra.backend.Store.Session;
import com.priratra.backend.Store.Share;
import com.priratra.backend.Store.User;
import com.priratra.backend.Store.Vehicle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's /public/... calls from the in-memory Store, reached through handle, which
 * switches on the second path segment. Calls that need a session check the Uid and T headers
 * against the Store's sessions. Where the real service would text or mail someone, the OTP or the
 * verification link is only added to the Store's SMS or mail outbox, and the server's /outbox/sms
 * and /outbox/mail calls read it back.
 */
final class PublicApi {

    private final Store store;
    private final String base;

    PublicApi(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    Object handle(Call c) {
        String a = c.seg(1), b = c.seg(2);
        switch (a) {
            // ------------------------------------------------ account, country list, messages, search
            // (used logged out; password/change and shareduser/add need a session)
            case "register":
                return register(c.json());
            case "confirmotp":
                return confirmOtp(c, b);
            case "confirmshareduser":
                return confirmSharedUser(c);
            case "resendotp":
                return resendOtp(c);
            case "login":
            case "loginwithotp":
                return login(c.json(), a.equals("login"));
            case "sendotplogin":
            case "resendloginotp":
                return sendLoginOtp(c.json(), a.equals("resendloginotp"));
            case "password":
                if (b.equals("forgot")) return forgotPassword(c);
                if (b.equals("afterforgot")) return afterForgot(c);
                if (b.equals("change")) return changePassword(c);
                break;
            case "shareduser":
                return c.method.equals("POST") && b.equals("add") ? addSharedUser(c) : sharedUser(c.seg(2));
            case "country":
                return countries();
            case "contactus":
                return contactUs(c);
            case "searchparking":
                return searchParking(c, b);
            // ------------------------------------------------ with a session (but the mail's verify link)
            case "profile":
                return b.equals("updatename") ? updateName(c) : profile(need(c));
            case "email":
                if (c.seg(3).equals("resend")) return resendEmail(c);
                if (b.equals("verify")) return verifyEmail(c.seg(3));
                if (b.equals("add")) return addEmail(c);
                break;
            case "refreshfcmtoken":
                return refreshFcmToken(c);
            case "logout":
                need(c);
                store.sessions.get(c.header("T")).revoked = true;
                return ok();
            case "launcher":
                return launcher(c, b);
            case "getparking":
                return parkingsNear(c);
            case "bookmark":
                return b.equals("list") ? bookmarkList(need(c)) : bookmark(c, b);
            case "review":
                if (b.equals("get")) return reviews(c, c.seg(3));
                if (b.equals("add")) return addReview(c, c.seg(3));
                break;
            case "parking":
                if (b.equals("avgrate")) return avgRate(c, c.seg(3));
                if (b.equals("images")) return images(c, c.seg(3));
                break;
            case "avatar":
                if (b.equals("get")) {
                    need(c);
                    return new JSONArray(store.avatars);
                }
                if (b.equals("set")) return setAvatar(c);
                break;
            case "getbrand":
                need(c);
                return new JSONArray(store.models.keySet());
            case "getmodel":
                return models(c, b, c.seg(3));
            case "vehicle":
                if (b.equals("get")) return vehicles(need(c));
                if (b.equals("add")) return addVehicle(c);
                break;
        }
        throw new Fail(404, "No such call");
    }

    // ---------------------------------------------------------------- helpers

    private User need(Call c) {
        User u = store.caller(c);
        if (u == null) throw new Fail(401, "Not logged in");
        return u;
    }

    private static JSONObject ok() {
        return new JSONObject().put("S", 1);
    }

    private static JSONObject status(int s, String msg) {
        return new JSONObject().put("S", s).put("Msg", msg);
    }

    private static String text(JSONObject body, String key) {
        String s = body.optString(key, "").trim();
        if (s.isEmpty()) throw new Fail(400, key + " is required");
        return s;
    }

    private static void checkPassword(String password) {
        if (password.length() < 5) throw new Fail(400, "Password must have at least 5 characters");
    }

    private User userFromUidHeader(Call c) {
        User u = c.header("Uid") == null ? null : store.users.get(Integer.parseInt(c.header("Uid").trim()));
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private JSONObject loginData(User u, Session s) {
        return new JSONObject().put("Uid", u.uid).put("T", s.token).put("Email", u.email).put("Dp", u.dp).put("Name", u.name);
    }

    // ---------------------------------------------------------------- account

    private JSONObject register(JSONObject body) {
        int cc = body.optInt("CC", -1);
        String mob = body.optString("Mob", "").trim(), pas = body.optString("Pas", "");
        if (cc <= 0 || !mob.matches("\\d{4,15}")) return status(0, "Invalid mobile number");
        if (pas.length() < 5) return status(0, "Password must have at least 5 characters");
        User u = store.userByNumber(cc, mob);
        if (u != null && u.verified) return status(0, "User already exists");
        if (u == null) u = store.newUser(cc, mob);
        store.setPassword(u, pas);
        u.referral = body.optString("Referral", null);
        store.sendOtp(u, "register");
        return ok().put("Uid", u.uid);
    }

    private JSONObject confirmOtp(Call c, String otp) {
        User u = userFromUidHeader(c);
        if (!store.useOtp(u, "register", otp)) return status(0, "Incorrect OTP");
        u.verified = true;
        return ok().put("T", store.newSession(u, c.json()).token);
    }

    private JSONObject confirmSharedUser(Call c) {
        JSONObject body = c.json();
        User u = body.has("Uid") ? store.users.get(body.optInt("Uid")) : userFromUidHeader(c);
        Share share = null;
        for (Share s : store.shares.values()) {
            if (u != null && s.uid == u.uid && !s.done) share = s;
        }
        if (share == null) return status(0, "No pending shared user");
        String pas = body.optString("Pas", "");
        if (pas.length() < 5) return status(0, "Password must have at least 5 characters");
        if (!store.useOtp(u, "shared", body.optString("OTP"))) return status(0, "Incorrect OTP");
        store.setPassword(u, pas);
        u.verified = true;
        share.done = true;
        return ok().put("T", store.newSession(u, body).token);
    }

    private JSONObject resendOtp(Call c) {
        User u = userFromUidHeader(c);
        Store.Otp pending = store.otps.get(u.uid);
        String purpose = pending != null && !pending.purpose.equals("login") ? pending.purpose : u.verified ? null : "register";
        if (purpose == null) throw new Fail(404, "No OTP is pending");
        store.sendOtp(u, purpose);
        return ok();
    }

    /** S: 1 done, 2 number not registered, 4 wrong password or OTP, 5 number not verified. */
    private JSONObject login(JSONObject body, boolean withPassword) {
        User u = store.userByMob(body.optString("User", "").trim());
        if (u == null) return status(2, "Mobile number is not registered");
        if (!u.verified) return status(5, "Mobile number is not verified");
        boolean right = withPassword ? store.passwordMatches(u, body.optString("Pas", null)) : store.useOtp(u, "login", body.optString("OTP"));
        if (!right) return status(4, withPassword ? "Wrong password" : "Incorrect OTP");
        return ok().put("D", loginData(u, store.newSession(u, body)));
    }

    private JSONObject sendLoginOtp(JSONObject body, boolean resend) {
        User u = store.userByMob(body.optString("User", "").trim());
        if (resend && (u == null || !u.verified)) throw new Fail(404, "Mobile number is not registered");
        if (u == null) return status(2, "Mobile number is not registered");
        if (!u.verified) return status(5, "Mobile number is not verified");
        store.sendOtp(u, "login");
        return ok();
    }

    private JSONObject forgotPassword(Call c) {
        User u = store.userByNumber(Integer.parseInt(c.query.getOrDefault("cc", "0").trim()), c.query.getOrDefault("mobile", "").trim());
        if (u == null || !u.verified) return status(0, "Mobile number is not registered");
        store.sendOtp(u, "forgot");
        return ok().put("Uid", u.uid);
    }

    private JSONObject afterForgot(Call c) {
        User u = store.users.get(Integer.parseInt(c.seg(3)));
        if (u == null) throw new Fail(404, "No such user");
        JSONObject body = c.json();
        String pas = body.optString("Pas", "");
        checkPassword(pas);
        if (!store.useOtp(u, "forgot", body.optString("OTP"))) throw new Fail(400, "Incorrect OTP");
        store.setPassword(u, pas);
        return ok();
    }

    private JSONObject changePassword(Call c) {
        User u = need(c);
        JSONObject body = c.json();
        String pas = body.optString("NewPas", "");
        checkPassword(pas);
        // an account made by OTP alone has no old password to give
        if (u.pasHash != null && !store.passwordMatches(u, body.optString("OldPas", null))) throw new Fail(400, "Wrong old password");
        store.setPassword(u, pas);
        return ok();
    }

    /** A user makes an account for another number; the link id lets that person finish it. */
    private JSONObject addSharedUser(Call c) {
        User owner = need(c);
        JSONObject body = c.json();
        int cc = body.optInt("CC", -1);
        String mob = body.optString("Mob", "").trim();
        if (cc <= 0 || !mob.matches("\\d{4,15}")) throw new Fail(400, "Invalid mobile number");
        User u = store.userByNumber(cc, mob);
        if (u != null && u.verified) throw new Fail(409, "User already exists");
        if (u == null) u = store.newUser(cc, mob);
        if (!body.optString("Name", "").isBlank()) u.name = body.getString("Name").trim();
        Share share = new Share();
        share.id = Store.token(6);
        share.owner = owner.uid;
        share.uid = u.uid;
        store.shares.put(share.id, share);
        return ok().put("Id", share.id).put("Uid", u.uid).put("Link", base + "/public/shareduser/" + share.id);
    }

    /** S: 2 pending (an OTP goes to the number), 1 already done, 0 unknown link. */
    private JSONObject sharedUser(String id) {
        Share share = store.shares.get(id);
        if (share == null) return status(0, "No such shared user");
        User u = store.users.get(share.uid);
        if (share.done || u.verified) return ok().put("Id", share.id);
        store.sendOtp(u, "shared");
        return new JSONObject().put("S", 2).put("Id", share.id).put("Uid", u.uid).put("CC", u.cc).put("Mob", u.mob);
    }

    private JSONObject profile(User u) {
        JSONObject o = new JSONObject().put("Uid", u.uid).put("CC", u.cc).put("Mob", u.mob).put("Name", u.name)
                .put("Email", u.email).put("IsVerEmail", u.emailVerified ? 1 : 0).put("Dp", u.dp)
                .put("WB", u.wb).put("havePasword", u.pasHash != null ? 1 : 0).put("Referral", u.referral);
        if (u.vehicleId != null) o.put("VehicleId", u.vehicleId).put("VehicleType", u.vehicleType);
        return o;
    }

    private JSONObject updateName(Call c) {
        need(c).name = text(c.json(), "Name");
        return ok();
    }

    private JSONObject setAvatar(Call c) {
        User u = need(c);
        String name = text(c.json(), "Name");
        if (!store.avatars.contains(name)) throw new Fail(400, "No such avatar");
        u.dp = name;
        return ok();
    }

    private JSONObject refreshFcmToken(Call c) {
        need(c);
        String fcm = c.query.getOrDefault("T", "");
        if (fcm.isEmpty() || fcm.equals("null")) return status(0, "No token");
        store.sessions.get(c.header("T")).fcm = fcm;
        return ok();
    }

    // ---------------------------------------------------------------- email

    private JSONObject addEmail(Call c) {
        User u = need(c);
        String email = text(c.json(), "Email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email");
        if (!email.equalsIgnoreCase(u.email)) {
            u.email = email;
            u.emailVerified = false;
            // Nothing is mailed: /outbox/mail?email=<address> returns the newest mail to that
            // address, and fetching its Link reaches verifyEmail through the email/verify path.
            store.sendVerificationMail(u, base);
        }
        return ok();
    }

    private JSONObject resendEmail(Call c) {
        User u = need(c);
        if (u.email == null) throw new Fail(400, "No email to verify");
        if (u.emailVerified) throw new Fail(409, "Email is already verified");
        store.sendVerificationMail(u, base);
        return ok();
    }

    /** The link of a verification mail: marks that user's email verified. */
    private JSONObject verifyEmail(String token) {
        for (User u : store.users.values()) {
            if (token.equals(u.emailToken)) {
                u.emailVerified = true;
                u.emailToken = null;
                return status(1, "Email " + u.email + " verified");
            }
        }
        throw new Fail(404, "Link is not valid");
    }

    // ---------------------------------------------------------------- parkings

    /**
     * Parkings within the configured radius of the point, nearest first, filtered by the body:
     * RatingRatio = least average rating, OperationalHour 2 = round the clock only, Authority 1/2 =
     * that authority only, PriceMin/PriceMax = hourly price range.
     */
    private JSONArray parkingsNear(Call c) {
        User u = need(c);
        double lat = Double.parseDouble(c.seg(2)), lng = Double.parseDouble(c.seg(3));
        JSONObject f = c.json();
        double radius = Double.parseDouble(store.config.getProperty("radius.km", "10"));
        List<Parking> found = new ArrayList<>();
        for (Parking p : store.parkings.values()) {
            if (Store.km(lat, lng, p.lat, p.lng) <= radius
                    && store.ratings(p.id)[0] >= f.optInt("RatingRatio", 0)
                    && (f.optInt("OperationalHour", 0) != 2 || store.isRoundTheClock(p))
                    && (f.optInt("Authority", 0) == 0 || f.optInt("Authority") == p.authority)
                    && p.price >= f.optInt("PriceMin", 0) && p.price <= f.optInt("PriceMax", Integer.MAX_VALUE)) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> Store.km(lat, lng, p.lat, p.lng)));
        JSONArray out = new JSONArray();
        for (Parking p : found) {
            out.put(store.parkingJson(p, u).put("Distance", Math.round(Store.km(lat, lng, p.lat, p.lng) * 100) / 100.0));
        }
        return out;
    }

    /** Title or address containing the text, case ignored; no session needed. */
    private JSONArray searchParking(Call c, String term) {
        User u = store.caller(c);
        JSONArray out = new JSONArray();
        String t = term.trim().toLowerCase();
        for (Parking p : store.parkings.values()) {
            if (!t.isEmpty() && (p.title.toLowerCase().contains(t) || p.address.toLowerCase().contains(t))) out.put(store.parkingJson(p, u));
        }
        return out;
    }

    private JSONObject bookmark(Call c, String action) {
        User u = need(c);
        String id = store.parking(c.seg(3)).id;
        if (action.equals("add")) store.bookmarksOf(u).add(id);
        else if (action.equals("remove")) store.bookmarksOf(u).remove(id);
        else throw new Fail(404, "No such call");
        return ok();
    }

    private JSONArray bookmarkList(User u) {
        JSONArray out = new JSONArray();
        for (String id : store.bookmarksOf(u)) out.put(store.parkingJson(store.parkings.get(id), u));
        return out;
    }

    private JSONArray images(Call c, String id) {
        need(c);
        JSONArray out = new JSONArray();
        Parking p = store.parking(id);
        // These URLs use Store.imageUrl's fixed host, not this server's base. Any request this
        // server gets under /Src/... is answered with a solid-colour placeholder PNG, whatever
        // host it named.
        if (p.image != null) out.put(Store.imageUrl(p.image));
        for (String file : p.gallery) out.put(Store.imageUrl(file));
        return out;
    }

    // ---------------------------------------------------------------- reviews

    /** The caller's own review first (with its Uid), then the others newest first (Uid 0). */
    private JSONArray reviews(Call c, String id) {
        User me = need(c);
        Map<Integer, Review> all = store.reviewsOf(store.parking(id).id);
        List<Review> list = new ArrayList<>(all.values());
        list.sort(Comparator.comparing((Review r) -> r.uid != me.uid).thenComparing(r -> -r.order));
        int from = Math.max(0, Integer.parseInt(c.query.getOrDefault("from", "0").trim()));
        int count = Integer.parseInt(c.query.getOrDefault("count", "10").trim());
        JSONArray out = new JSONArray();
        for (int i = from; i < list.size() && i < from + count; i++) {
            Review r = list.get(i);
            String name = store.users.get(r.uid).name;
            out.put(new JSONObject().put("Uid", r.uid == me.uid ? me.uid : 0).put("Name", name == null || name.isBlank() ? "Anonymous" : name)
                    .put("Title", r.title).put("Ttl", r.title).put("Comment", r.comment)
                    .put("Ratting", r.rating).put("rb", r.rating).put("Date", r.date));
        }
        return out;
    }

    /** One review per user and parking: a second post edits it. A rating outside 1..5 is clamped. */
    private JSONObject addReview(Call c, String id) {
        User u = need(c);
        JSONObject body = c.json();
        Review r = store.reviewsOf(store.parking(id).id).computeIfAbsent(u.uid, k -> new Review());
        r.uid = u.uid;
        r.rating = Math.max(1, Math.min(5, body.optInt("Ratting", 1)));
        r.title = body.optString("Title", "").trim();
        r.comment = body.optString("Comment", "").trim();
        r.date = Store.now();
        r.order = store.nextOrder++;
        return ok();
    }

    private JSONObject avgRate(Call c, String id) {
        need(c);
        double[] r = store.ratings(store.parking(id).id);
        JSONObject o = new JSONObject().put("Ratting", r[0]).put("ReviewCount", store.reviewsOf(id).size());
        for (int stars = 1; stars <= 5; stars++) o.put(String.valueOf(stars), (int) r[stars]);
        return o;
    }

    // ---------------------------------------------------------------- launcher, lists, vehicles

    private JSONObject launcher(Call c, String versionCode) {
        User u = need(c);
        int version = Integer.parseInt(versionCode.trim());
        int count = 0;
        for (Vehicle v : store.vehicles) {
            if (v.uid == u.uid) count++;
        }
        int update = version < Integer.parseInt(store.config.getProperty("minimum", "0")) ? 2
                : version < Integer.parseInt(store.config.getProperty("latest", "0")) ? 1 : 0;
        JSONObject o = new JSONObject().put("Update", update).put("Count", count);
        if (store.config.getProperty("offer.img") != null) {
            o.put("Offer", new JSONObject().put("Img", store.config.getProperty("offer.img"))
                    .put("Ttl", store.config.getProperty("offer.ttl")).put("Des", store.config.getProperty("offer.des")));
        }
        return o;
    }

    private JSONArray countries() {
        JSONArray out = new JSONArray();
        for (String[] f : store.countries) {
            out.put(new JSONObject().put("country", f[0]).put("countrycode", Integer.parseInt(f[1])).put("iso", f[2]).put("flag", f[3]));
        }
        return out;
    }

    /** Stored with the sender's Uid when the headers name a live session; none needed. */
    private JSONObject contactUs(Call c) {
        JSONObject body = c.json();
        text(body, "Msg");
        User u = store.caller(c);
        store.messages.add(new JSONObject().put("Name", body.optString("Name")).put("Email", body.optString("Email"))
                .put("Mob", body.optString("Mob")).put("CC", body.optInt("CC")).put("Msg", body.getString("Msg"))
                .put("Uid", u == null ? null : u.uid).put("Created", Store.now()));
        return ok();
    }

    /** Models of a brand for a type: 0 MINI, any other SUV. */
    private JSONArray models(Call c, String brand, String type) {
        need(c);
        Map<Integer, List<String>> byType = store.models.get(brand.trim());
        if (byType == null) throw new Fail(404, "No such brand");
        return new JSONArray(byType.getOrDefault(type.trim().equals("0") ? 0 : 1, List.of()));
    }

    private JSONObject vehicleJson(Vehicle v, User u) {
        return new JSONObject().put("VehicleId", v.id).put("Name", v.name).put("Brand", v.brand).put("Model", v.model)
                .put("RegNo", v.regNo).put("Type", v.type).put("IsPark", v.parked ? 1 : 0)
                .put("IsSelect", u.vehicleId != null && u.vehicleId == v.id ? 1 : 0);
    }

    private JSONArray vehicles(User u) {
        JSONArray out = new JSONArray();
        for (Vehicle v : store.vehicles) {
            if (v.uid == u.uid) out.put(vehicleJson(v, u));
        }
        return out;
    }

    /** Stores a vehicle of the caller's (four at most); the first one becomes the selected one. */
    private JSONObject addVehicle(Call c) {
        User u = need(c);
        JSONObject body = c.json();
        Vehicle v = new Vehicle();
        v.name = text(body, "Name");
        v.brand = text(body, "Brand");
        v.model = text(body, "Model");
        v.regNo = text(body, "RegNo").toUpperCase();
        v.type = body.optInt("Type", 0);
        if (v.regNo.length() < 6) throw new Fail(400, "Registration number is too short");
        int count = 0;
        for (Vehicle other : store.vehicles) {
            if (other.uid != u.uid) continue;
            count++;
            if (other.regNo.equalsIgnoreCase(v.regNo)) throw new Fail(409, "Vehicle already added");
        }
        if (count >= 4) throw new Fail(409, "A garage holds four vehicles at most");
        v.id = store.nextVehicleId++;
        v.uid = u.uid;
        store.vehicles.add(v);
        if (u.vehicleId == null) {
            u.vehicleId = v.id;
            u.vehicleType = v.type;
        }
        return vehicleJson(v, u);
    }
}
