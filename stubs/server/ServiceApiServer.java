/*
 * The constructor routes each service path of the given LocalGameServer to a handler that reads
 * the request's decoded form fields. Players are keyed by their login id with a device:, kakao: or
 * facebook: prefix, so registering the same id again returns the same random key pair with new
 * false. Other calls find a player by scanning for its public or private key. Replies are JSON
 * objects built from key and value pairs that leave out null values, so a meta read of an unset
 * key carries only _tag. A handler that returns null, such as a meta or event read for an unknown
 * player, makes the server answer 404.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game service API that app.files.SSApi talks to, served by a LocalGameServer
 * under its base URL. It keeps players (by device, Kakao or Facebook id), their meta values,
 * counters, events and their applications, and Kakao payments, and answers in the shapes SSApi
 * parses.
 */
public class ServiceApiServer {

    static final class Player {
        final String publicKey = UUID.randomUUID().toString();
        final String privateKey = UUID.randomUUID().toString();
        final String name;
        final String realm;
        final Map<String, String> meta = new HashMap<>();
        final Map<Integer, Integer> applied = new HashMap<>();

        Player(String name, String realm) {
            this.name = name;
            this.realm = realm;
        }
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    public final List<Map<String, String>> payments = new ArrayList<>();

    public ServiceApiServer(LocalGameServer server) {
        server.setEndpoint("/player/register/", r -> register("device:" + r.form.get("device_id"), r.form));
        server.setEndpoint("/player/connect/kakao/register/", r -> register("kakao:" + r.form.get("user_id"), r.form));
        server.setEndpoint("/player/connect/facebook/register/", r -> register("facebook:" + r.form.get("user_id"), r.form));
        server.setEndpoint("/player/unregister/", r -> ok(unregister(r.form.get("private_key"))));
        server.setEndpoint("/player/get_meta", r -> getMeta(byPublicKey(r.form.get("public_key")), r.form.get("key"), null));
        server.setEndpoint("/player/set_meta/", r -> setMeta(r.form));
        server.setEndpoint("/player/clear_meta/", r -> clearMeta(r.form));
        server.setEndpoint("/player/connect/kakao/meta/", r -> getMeta(players.get("kakao:" + r.form.get("user_id")), r.form.get("key"), r.form.get("_tag")));
        server.setEndpoint("/player/connect/facebook/meta/", r -> getMeta(players.get("facebook:" + r.form.get("user_id")), r.form.get("key"), r.form.get("_tag")));
        server.setEndpoint("/player/connect/kakao/payment/", r -> {
            synchronized (this) {
                payments.add(r.form);
            }
            return ok(true);
        });
        server.setEndpoint("/event/", r -> eventList(byPublicKey(r.form.get("public_key"))));
        server.setEndpoint("/event/apply/", r -> applyEvent(byPrivateKey(r.form.get("private_key")), r.form.get("event_id")));
        server.setEndpoint("/counter/*", r -> counter(r.path.substring("/counter/".length()), r.method, r.form.get("value")));
    }

    /**
     * Adds an event that players can apply to; allowMultiple lets one player apply again.
     */
    public synchronized void addEvent(int eventId, String title, boolean allowMultiple) {
        try {
            events.add(new JSONObject().put("event_id", eventId).put("title", title).put("allow_multiple", allowMultiple));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String metaOf(String publicKey, String key) {
        Player player = byPublicKey(publicKey);
        return player == null ? null : player.meta.get(key);
    }

    private synchronized String register(String id, Map<String, String> form) {
        Player player = players.get(id);
        boolean isNew = player == null;
        if (isNew) {
            player = new Player("player" + (players.size() + 1), form.get("realm"));
            players.put(id, player);
        }
        return json("public_key", player.publicKey, "private_key", player.privateKey, "name", player.name,
                "realm", player.realm, "new", isNew);
    }

    private synchronized boolean unregister(String privateKey) {
        return players.values().remove(byPrivateKey(privateKey));
    }

    private synchronized String getMeta(Player player, String key, String tag) {
        if (player == null) {
            return null;
        }
        return json(key, player.meta.get(key), "_tag", tag);
    }

    private synchronized String setMeta(Map<String, String> form) {
        Player player = byPrivateKey(form.get("private_key"));
        if (player == null) {
            return ok(false);
        }
        player.meta.put(form.get("key"), form.get("value"));
        String getkey = form.get("getkey");
        if (getkey == null) {
            return ok(true);
        }
        try {
            return new JSONObject(json("success", true, "_tag", form.get("_tag")))
                    .put(getkey, new JSONObject().put("value", player.meta.get(getkey))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String clearMeta(Map<String, String> form) {
        Player player = byPrivateKey(form.get("private_key"));
        return ok(player != null && player.meta.remove(form.get("key")) != null);
    }

    private synchronized String eventList(Player player) {
        if (player == null) {
            return null;
        }
        JSONArray list = new JSONArray();
        try {
            for (JSONObject event : events) {
                int count = player.applied.getOrDefault(event.getInt("event_id"), 0);
                list.put(new JSONObject(event.toString()).put("applied_count", count));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }

    private synchronized String applyEvent(Player player, String eventId) {
        if (player == null) {
            return ok(false);
        }
        int id = Integer.parseInt(eventId);
        for (JSONObject event : events) {
            if (event.optInt("event_id") == id) {
                if (!event.optBoolean("allow_multiple") && player.applied.containsKey(id)) {
                    return ok(false);
                }
                int count = player.applied.merge(id, 1, Integer::sum);
                return json("success", true, "count", count);
            }
        }
        return ok(false);
    }

    private synchronized String counter(String key, String method, String value) {
        int count = counters.getOrDefault(key, 0);
        if ("POST".equals(method)) {
            count += Integer.parseInt(value);
            counters.put(key, count);
        }
        return json("key", key, "value", count);
    }

    private Player byPublicKey(String publicKey) {
        for (Player player : players.values()) {
            if (player.publicKey.equals(publicKey)) {
                return player;
            }
        }
        return null;
    }

    private Player byPrivateKey(String privateKey) {
        for (Player player : players.values()) {
            if (player.privateKey.equals(privateKey)) {
                return player;
            }
        }
        return null;
    }

    private static String ok(boolean success) {
        return json("success", success);
    }

    private static String json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.putOpt((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
