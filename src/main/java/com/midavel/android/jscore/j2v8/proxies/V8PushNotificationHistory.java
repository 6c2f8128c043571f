/*
 * Keeps push notification history per server host, login and group in a SharedPreferences file,
 * and exposes it to script as a V8 object with get, getLast, clear and setOnChangeListener. The
 * static set method stores a notification as a JSON string stamped with the time, keeps at most
 * ten entries per notification id, then emits the file name on a shared static subject. Each
 * instance whose storage name matches that emission calls its script listener on the JS thread.
 * Reads group entries by id and order them by the stored time. An instance releases itself when
 * its owning JS context is destroyed.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class V8PushNotificationHistory extends V8Object {
    private static final String HISTORY_KEY = "history";
    private static final String TIMESTAMP_KEY = "timestamp_for_sort";
    /**
     * Being static, the subject links the static set method with every live instance; it carries
     * storage names, not data.
     */
    private static PublishSubject<String> onPushAdded = PublishSubject.create();
    /**
     * The most entries kept for one notification id within one group file.
     */
    private static final int GROUP_ONE_ID_LIMIT = 10;

    private CompositeSubscription subscriptions = new CompositeSubscription();
    private J2V8BaseContext baseContext;
    private V8Function listener;
    /**
     * Also used as the SharedPreferences file name, built by createFileName.
     */
    private final String storageName;


    @SuppressWarnings("unchecked")
    public V8PushNotificationHistory(J2V8BaseContext baseContext, String serverName, String userId, String groupName) {
        super(baseContext.getJsContext().getV8());
        this.baseContext = baseContext;
        storageName = createFileName(serverName, userId, groupName);
        // The empty Class arrays expose these as zero-argument functions to script;
        // setOnChangeListener accepts any JS value.
        registerJavaMethod(this, "get", "get", new Class[]{});
        registerJavaMethod(this, "getLast", "getLast", new Class[]{});
        registerJavaMethod(this, "clear", "clear", new Class[]{});
        registerJavaMethod(this, "setOnChangeListener", "setOnChangeListener", new Class[]{V8Value.class});

        // This subscription fires once, only for this instance's own context, and destroy runs on
        // the JS thread.
        baseContext.onDestroy()
                .filter(context -> context.getJsContext() == baseContext.getJsContext())
                .take(1)
                .subscribe(ctx -> baseContext.getJsContext().run(v8 -> {
                    this.destroy();
                }));
    }


    @SuppressWarnings("ConstantConditions")
    private void destroy() {
        unsubscribeListeners();

        baseContext = null;
        // After this, baseContext is null and the V8 object is released, so the script-facing
        // methods must not be called again.
        super.release();
    }

    public void setOnChangeListener(V8Value listener) {
        // A function installs or replaces the listener; any other value, such as undefined, drops
        // the listener and the subscription.
        if (listener instanceof V8Function) {
            // The subscription is created only when no listener is held; later calls just swap the
            // twin, which the subscription reads when it fires.
            if (this.listener == null) {
                subscriptions.add(
                        onPushAdded
                                .filter(s -> s.equalsIgnoreCase(storageName))
                                .filter(s -> V8PushNotificationHistory.this.listener != null)
                                .subscribe(s -> baseContext.getJsContext().run(v8 -> V8PushNotificationHistory.this.listener.call(v8, null)))
                );
            }
            // twin() keeps a handle that outlives the JS call argument; the previous twin is
            // released.
            if (this.listener != null) {
                this.listener.release();
            }
            this.listener = ((V8Function) listener).twin();
        } else {
            unsubscribeListeners();
        }
    }

    private void unsubscribeListeners() {
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        }

        if (listener != null) {
            listener.release();
            listener = null;
        }
    }

    public static void set(Context context, UserAccount userAccount, JSONObject notification) {
        String groupName = notification.optString("group", "");

        if (userAccount != null && !groupName.isEmpty()) {
            try {
                // The timestamp is written into the caller's JSONObject itself and drives all
                // later ordering.
                notification.put(TIMESTAMP_KEY, System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String userId = userAccount.login;
            String serverName = userAccount.serverUrl.getHost();
            String storageName = createFileName(serverName, userId, groupName);

            SharedPreferences preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
            Set<String> rawData = preferences.getStringSet(HISTORY_KEY, new HashSet<>());
            String id = notification.optString("id", "");
            // A fresh set is built rather than changing the one returned by getStringSet.
            Set<String> data = new HashSet<>();
            Set<JSONObject> subData = new HashSet<>();

            for (String item: rawData) {
                try {
                    JSONObject entry = new JSONObject(item);
                    // Entries whose id matches, ignoring case, are gathered for trimming; all
                    // others, including unparseable strings, are carried over unchanged.
                    if (id.equalsIgnoreCase(entry.optString("id", null))) {
                        subData.add(entry);
                        continue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data.add(item);
            }


            subData.add(notification);
            List<JSONObject> sub = new ArrayList<>(subData);

            // Example: ten stored entries for this id plus the new one make 11, so after sorting
            // oldest first, subList(1, 11) keeps the newest ten; exactly ten are all kept.
            if (sub.size() >= GROUP_ONE_ID_LIMIT) {
                sortCollectionInASC(sub);

                int high = sub.size();
                sub = sub.subList(high - GROUP_ONE_ID_LIMIT, high);
            }

            Set<String> rawSubData = new HashSet<>();
            for (JSONObject item : sub) {
                rawSubData.add(item.toString());
            }


            data.addAll(rawSubData);

            preferences.edit().putStringSet(HISTORY_KEY, data).apply();
            // Listeners are notified after apply, which updates the in-memory preferences at once,
            // so a read in the listener sees the new entry.
            onPushAdded.onNext(storageName);
        }
    }

    /**
     * Returns the newest entry of each id, ordered across ids from oldest to newest.
     */
    public V8Array getLast() {
        Map<String, Set<JSONObject>> sorted = transformToHistoryById();
        List<JSONObject> last = new ArrayList<>();
        for (String key : sorted.keySet()) {
            List<JSONObject> list = new ArrayList<>(sorted.get(key));
            // The value sets are HashSets, which keep no order, so the list is sorted again and
            // its newest element taken.
            sortCollectionInASC(list);
            // Each group was created with at least one entry, so the list is never empty here.
            last.add(list.get(list.size() - 1));
        }
        sortCollectionInASC(last);

        return J2V8Utils.toV8Array(baseContext.getJsContext().getV8(), last);
    }

    /**
     * Returns undefined instead of an empty object when no history is stored.
     */
    public V8Value get() {
        Map<String, Set<JSONObject>> sorted = transformToHistoryById();
        V8Object historyObj = J2V8Utils.toV8Object(baseContext.getJsContext().getV8(), sorted);

        if (historyObj.getKeys().length > 0) {
            return historyObj;
        }
        historyObj.release();
        return V8.getUndefined();
    }

    /**
     * Removes every key in this group's file and does not emit on onPushAdded, so no listener is
     * called.
     */
    public void clear() {
        Context context = baseContext.getContext();
        SharedPreferences preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    /**
     * Example: server "srv", login "u1" and group "news" give "srv_u1_news".
     */
    private static String createFileName(String serverName, String userId, String groupName) {
        return serverName + '_' + userId + '_' + groupName;
    }

    private Map<String, Set<JSONObject>> transformToHistoryById() {
        Context context = baseContext.getContext();
        SharedPreferences preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        Set<String> rawHistory = preferences.getStringSet(HISTORY_KEY, new HashSet<>());
        Set<JSONObject> history = new HashSet<>();
        for (String data : rawHistory) {
            try {
                history.add(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, Set<JSONObject>> historyById = new HashMap<>();
        Set<JSONObject> subHistory;
        for (JSONObject entry : history) {
            // Entries with no id are grouped together under the null key.
            String id = entry.optString("id", null);
            if (historyById.containsKey(id)) {
                subHistory = historyById.get(id);
                subHistory.add(entry);
            } else {
                historyById.put(id, new HashSet<JSONObject>() {{
                    add(entry);
                }});
            }
        }

        Map<String, Set<JSONObject>> sorted = new HashMap<>();
        for (String key : historyById.keySet()) {
            List<JSONObject> list = new ArrayList<>(historyById.get(key));
            sortCollectionInASC(list);
            sorted.put(key, new HashSet<JSONObject>() {{
                addAll(list);
            }});
        }

        return sorted;
    }

    /**
     * A missing timestamp counts as 0, so such entries sort first; equal times keep their input
     * order because the sort is stable.
     */
    private static void sortCollectionInASC(List<JSONObject> list) {
        Collections.sort(list, (lhs, rhs) -> {
            long time1 = lhs.optLong(TIMESTAMP_KEY, 0);
            long time2 = rhs.optLong(TIMESTAMP_KEY, 0);
            if (time1 < time2) {
                return -1;
            } else if (time1 == time2) {
                return 0;
            } else {
                return 1;
            }
        });
    }
}
