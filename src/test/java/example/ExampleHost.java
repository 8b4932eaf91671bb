package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.startup.InitializationProvider;

import com.daldavel.soccerspirits.normal2.freefull.google.global.android.common.MainActivity;
import com.galvivo.push.amazon.adm.ADMMessageHandlerJob;
import com.galvivo.push.fcm.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The example host: starts the app under Robolectric as Android does (MainActivity, with an
 * optional link as the launch intent's data), then plays Unity's part. Each input line
 * {@code <Class> <method> [args...]} calls that method by reflection, as Unity's
 * AndroidJavaObject does, and prints the return value; UnityPlayer prints every UnitySendMessage.
 * Arguments are separated by spaces; 'quoted text' may hold spaces, '' is empty, null is null.
 * A Context or Activity parameter takes the activity and no argument; an enum parameter takes a
 * constant's name, and a listener (interface) parameter takes a name under which each call it gets
 * is printed, as Unity's AndroidJavaProxy answers; a map parameter takes a JSON object, and an object made by a
 * public one-argument constructor takes that argument's text (a JSONObject its JSON); # starts a comment. Host lines:
 * {@code link <url>} hands a link to the running activity (onNewIntent);
 * {@code start <Activity> [url] [name=value...]} starts that activity as another app would (with those extras) and answers whether it finished;
 * {@code tap <viewIdName> [child]} taps that view (or its child at that index) of the screen last started or of the dialog it shows, and
 * {@code back} presses Back there: each answers the screen it started, else whether it finished;
 * {@code page <webViewIdName> <url> [finished|stall|error]} makes the page in that web view follow a link to
 * the url, which its client takes over or lets load (and the load finishes, stalls or fails);
 * {@code wait <seconds>} lets the clock go on that long and answers whether the screen finished
 * (a screen that finishes with a result prints {@code result <code> <data>});
 * {@code push fcm|adm key=value...} delivers a push message as FCM or ADM does and answers the broadcasts it made;
 * {@code result <code>} answers the activity last started for a result with that result code;
 * {@code permissions grant} or {@code permissions deny}: the player goes through the permission screen
 * the app opened (OK on its notice when one shows, then Android's dialog);
 * {@code new <Class> [args...]} makes an object of the class with these arguments, as
 * {@code new AndroidJavaObject(class, args...)} does, and keeps it as that class's object for later lines.
 * A parameter of another of the app's classes takes the name of a class whose object the host keeps
 * or makes (e.g. MercuryUnityPlugin for a Mercury).
 *
 * Start: java example.ExampleHost [--link URL] [input file] (standard input without a file).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--link") && i + 1 < args.length) {
                System.setProperty("host.link", args[++i]);
            } else {
                System.setProperty("host.input", args[i]);
            }
        }
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("host.input");
        Host host = Host.launch(System.getProperty("host.link"));
        try (Reader reader = file == null ? new InputStreamReader(System.in) : new FileReader(file);
             BufferedReader lines = new BufferedReader(reader)) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    System.out.println("  = " + show(host.call(line)));
                } catch (Exception e) {
                    Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    System.out.println("  ! " + cause); if (Boolean.getBoolean("host.trace")) cause.printStackTrace(System.out);
                }
            }
        }
    }

    private static String show(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            return items.toString();
        }
        try {
            if (value != null) return String.valueOf(value.getClass().getMethod("toJson").invoke(value));
        } catch (ReflectiveOperationException e) {
            // no JSON form: its text
        }
        return String.valueOf(value);
    }

    /** The running app and the plugin objects Unity made. */
    public static final class Host {
        public final ActivityController<MainActivity> controller;
        public final MainActivity activity;
        private final Map<Class<?>, Object> objects = new HashMap<>();
        public Activity screen;    // the screen last started by a start line
        private Activity reported;    // the finished screen whose result was printed
        private static Map<String, List<String>> classNames;

        private Host(ActivityController<MainActivity> controller) {
            this.controller = controller;
            this.activity = controller.get();
            objects.put(MainActivity.class, activity);
        }

        /** Starts MainActivity as the launcher does, with the link as the intent's data when given. */
        public static Host launch(String link) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Context app = org.robolectric.RuntimeEnvironment.getApplication();
            intent.setClassName(app, MainActivity.class.getName());
            // A phone reports its features; Robolectric's package manager reports none by default.
            FeatureInfo touchscreen = new FeatureInfo();
            touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(touchscreen);
            shadowOf(app.getPackageManager()).setSystemFeature(touchscreen.name, true);
            // A phone knows the platform's permissions, each in the group UNDEFINED from Android 10 on.
            PermissionGroupInfo undefined = new PermissionGroupInfo();
            undefined.name = "android.permission-group.UNDEFINED";
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(undefined);
            for (String name : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions) {
                PermissionInfo permission = new PermissionInfo();
                permission.name = name;
                permission.group = undefined.name;
                shadowOf(app.getPackageManager()).addPermissionInfo(permission);
            }
            // The process starts: Android installs the manifest's providers, androidx.startup's among them.
            Robolectric.setupContentProvider(InitializationProvider.class);
            Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
            host.idle();
            return host;
        }

        /** Runs one input line and answers what the called method returned. */
        public Object call(String line) throws Exception {
            List<String> words = split(line.trim());
            Object result;
            if (words.get(0).equals("link")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(1))));
                result = null;
            } else if (words.get(0).equals("start")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, words.size() > 2 && !words.get(2).equals("null") ? Uri.parse(words.get(2)) : null);
                for (String extra : words.subList(Math.min(3, words.size()), words.size())) {    // name=value: true or false a boolean, else text
                    String name = extra.substring(0, extra.indexOf('=')), text = extra.substring(extra.indexOf('=') + 1);
                    if (text.equals("true") || text.equals("false")) intent.putExtra(name, Boolean.parseBoolean(text)); else intent.putExtra(name, text);
                }
                screen = Robolectric.buildActivity(find(words.get(1)).asSubclass(Activity.class), intent).setup().get();
                result = screen.isFinishing();
            } else if (words.get(0).equals("tap") || words.get(0).equals("back")) {
                Activity top = screen != null && !screen.isFinishing() ? screen : activity;
                Intent before = shadowOf(top).peekNextStartedActivity();    // the app's latest start so far
                Dialog dialog = ShadowDialog.getLatestDialog();    // Back goes to a dialog showing over the screen
                if (words.get(0).equals("back") && dialog != null && dialog.isShowing() && over(dialog, top)) dialog.onBackPressed();
                else if (words.get(0).equals("back")) top.onBackPressed();
                else tap(top, words.get(1), words.size() > 2 ? Integer.parseInt(words.get(2)) : -1);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));    // the buttons act 100 to 300 ms after the release
                Intent started = shadowOf(top).peekNextStartedActivity();
                result = started != before ? "started " + started.toUri(0) : top.isFinishing();
            } else if (words.get(0).equals("page")) {
                Activity top = screen != null && !screen.isFinishing() ? screen : activity;
                WebView web = (WebView) view(top, words.get(1), -1);
                WebViewClient client = shadowOf(web).getWebViewClient();
                String url = words.get(2), end = words.size() > 3 ? words.get(3) : "finished";
                Intent before = shadowOf(top).peekNextStartedActivity();
                boolean taken = client.shouldOverrideUrlLoading(web, url);
                if (!taken) {    // the page loads: it finishes, stalls or fails
                    web.loadUrl(url);
                    client.onPageStarted(web, url, null);
                    if (end.equals("finished")) client.onPageFinished(web, url);
                    if (end.equals("error")) client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
                }
                Intent started = shadowOf(top).peekNextStartedActivity();
                result = started != before ? "started " + started.toUri(0) : taken ? "taken over" : "loaded (" + end + ")";
            } else if (words.get(0).equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words.get(1))));
                result = screen != null && screen.isFinishing();
            } else if (words.get(0).equals("push")) {
                result = push(words.get(1), words.subList(2, words.size()));
            } else if (words.get(0).equals("result")) {
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                while (started != null && started.requestCode < 0) started = shadowOf(activity).getNextStartedActivityForResult();    // a plain start
                if (started != null) shadowOf(activity).receiveResult(started.intent, Integer.parseInt(words.get(1)), null);
                result = started == null ? null : started.requestCode + " " + started.intent;
            } else if (words.get(0).equals("permissions")) {
                answerPermissions(words.get(1).equals("grant"));
                result = null;
            } else if (words.get(0).equals("new")) {
                result = create(find(words.get(1)), words.subList(2, words.size()));
            } else {
                result = invoke(find(words.get(0)), words.get(1), words.subList(2, words.size()));
            }
            idle();
            Intent data = screen == null ? null : shadowOf(screen).getResultIntent();
            if (data != null && screen.isFinishing() && reported != screen) {
                reported = screen;
                System.out.println("  result " + shadowOf(screen).getResultCode() + " " + data.toUri(0));
            }
            return result;
        }

        /** A finger taps the view with that id (or its child at that index), on the screen or its dialog, at its centre: a press, then a release. */
        private static void tap(Activity screen, String id, int child) {
            View view = view(screen, id, child);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }

        /** Whether the dialog shows over that activity: the activity is its context. */
        private static boolean over(Dialog dialog, Activity activity) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
            return context == activity;
        }

        /** The view shown with that id (or its child at that index) on the screen, else on the dialog showing over it. */
        private static View view(Activity screen, String id, int child) {
            View view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
            Dialog dialog = ShadowDialog.getLatestDialog();    // else a view of the dialog showing over it
            if (view == null && dialog != null && dialog.isShowing()) view = dialog.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
            if (view != null && child >= 0) view = ((ViewGroup) view).getChildAt(child);
            if (view == null || !view.isShown()) throw new IllegalArgumentException("no view " + id + (child >= 0 ? " " + child : "") + " on " + screen.getClass().getSimpleName());
            return view;
        }

        /** Delivers a message as FCM or ADM does ({@code push fcm|adm key=value...}); answers the broadcasts it made. */
        private List<String> push(String service, List<String> pairs) {
            Bundle data = new Bundle();
            for (String pair : pairs) data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            int before = shadowOf(activity.getApplication()).getBroadcastIntents().size();
            if (service.equals("fcm")) Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
            else new ADMMessageHandlerJob().onMessage(activity.getApplication(), new Intent().putExtras(data));
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            return sent.subList(before, sent.size()).stream().map(intent -> intent.toUri(0)).collect(Collectors.toList());
        }

        /** Android opens the screen the app started; the player taps OK on its notice, if shown, and answers the dialog. */
        private void answerPermissions(boolean grant) throws Exception {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) throw new IllegalStateException("no permission screen is open");
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            View ok = screen.findViewById(screen.getResources().getIdentifier("permissionLayoutButtonOK", "id", screen.getPackageName()));
            if (ok != null) ok.performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            if (grant) shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = screen.checkSelfPermission(asked.requestedPermissions[i]);
            shadowOf(screen).getNextStartedActivity(); // Android's dialog closes
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }

        public void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        private Object invoke(Class<?> type, String name, List<String> args) throws Exception {
            // As JNI does, a method of the class itself is found whatever its access.
            List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
            methods.addAll(Arrays.asList(type.getDeclaredMethods()));
            for (Method method : methods) {
                if (!method.getName().equals(name)) continue;
                method.setAccessible(true);
                Object[] values = convert(method.getParameterTypes(), method.getGenericParameterTypes(), args);
                if (values == null) continue;
                Object target = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
                return method.invoke(target, values);
            }
            throw new NoSuchMethodException(type.getSimpleName() + "." + name + " taking " + args.size() + " argument(s)");
        }

        /** The object Unity made of this class: getInstance() for a singleton, else one made once. */
        private Object instance(Class<?> type) throws Exception {
            Object object = objects.get(type);
            if (object != null) return object;
            try {
                object = type.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                object = null;
            }
            try {    // a Kotlin object
                if (object == null) object = type.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException e) {
                object = null;
            }
            if (object == null) {
                object = construct(type);
            }
            objects.put(type, object);
            return object;
        }

        private Object construct(Class<?> type) throws Exception {
            for (Class<?> parameter : new Class<?>[] {Activity.class, Context.class}) {
                try {
                    return type.getConstructor(parameter).newInstance(activity);
                } catch (NoSuchMethodException e) {
                    // try the next form
                }
            }
            return type.getConstructor().newInstance();
        }

        /** Makes an object with these arguments ({@code new <Class> args...}) and keeps it for later lines. */
        private Object create(Class<?> type, List<String> args) throws Exception {
            for (Constructor<?> constructor : type.getConstructors()) {
                Object[] values = convert(constructor.getParameterTypes(), constructor.getGenericParameterTypes(), args);
                if (values == null) continue;
                objects.put(type, constructor.newInstance(values));
                return objects.get(type);
            }
            throw new NoSuchMethodException("new " + type.getSimpleName() + " taking " + args.size() + " argument(s)");
        }

        private Object[] convert(Class<?>[] types, Type[] generics, List<String> args) {
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i]) && types[i].isAssignableFrom(MainActivity.class)) {
                    values[i] = activity;
                    continue;
                }
                if (next >= args.size()) return null;
                try {
                    values[i] = value(types[i], generics[i], args.get(next++));
                } catch (Exception e) {
                    return null;
                }
            }
            return next == args.size() ? values : null;
        }

        private Object value(Class<?> type, Type generic, String text) throws Exception {
            if (text.equals("null") && !type.isPrimitive()) return null;
            if (type == String.class || type == Object.class) return text;
            if (type == int.class || type == Integer.class) return Integer.parseInt(text);
            if (type == long.class || type == Long.class) return Long.parseLong(text);
            if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
            if (type == float.class || type == Float.class) return Float.parseFloat(text);
            if (type == double.class || type == Double.class) return Double.parseDouble(text);
            if (type.isEnum()) return Enum.valueOf((Class) type, text);
            if (Map.class.isAssignableFrom(type) && type.isAssignableFrom(HashMap.class)) {    // a JSON object: its keys and values as the map's types
                Type[] parts = ((ParameterizedType) generic).getActualTypeArguments();
                JSONObject json = new JSONObject(text);
                Map<Object, Object> map = new HashMap<>();
                for (String key : (Iterable<String>) json::keys) map.put(value((Class<?>) parts[0], parts[0], key), value((Class<?>) parts[1], parts[1], json.get(key).toString()));
                return map;
            }
            if (type.isInterface() && !type.isAssignableFrom(String.class)) return listener(type, text);
            if (type.isArray()) {
                String[] items = text.isEmpty() ? new String[0] : text.split(",");
                Object array = Array.newInstance(type.getComponentType(), items.length);
                for (int i = 0; i < items.length; i++) Array.set(array, i, value(type.getComponentType(), type.getComponentType(), items[i]));
                return array;
            }
            try {    // another of the app's classes: the object the host keeps or makes of the class named
                Object kept = instance(find(text));
                if (type.isInstance(kept)) return kept;
            } catch (Exception e) {
                // no object of that type
            }
            for (Constructor<?> made : type.getConstructors()) {    // made from one argument, as a JSONObject from its text and a model from a JSONObject
                if (made.getParameterCount() != 1 || made.getParameterTypes()[0] == type) continue;
                try {
                    return made.newInstance(value(made.getParameterTypes()[0], made.getGenericParameterTypes()[0], text));
                } catch (Exception e) {
                    // the next form
                }
            }
            throw new IllegalArgumentException("no conversion to " + type);
        }

        /** A listener as Unity's AndroidJavaProxy makes it: it prints each call it gets under its name. */
        private static Object listener(Class<?> type, String name) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("toString")) return name;
                List<String> shown = new ArrayList<>();
                for (Object arg : args == null ? new Object[0] : args) shown.add(show(arg));
                System.out.println("  " + name + "." + method.getName() + "(" + String.join(", ", shown) + ")");
                return null;
            });
        }

        /** A full class name, or a simple one looked up among the app's classes. */
        private static Class<?> find(String name) throws Exception {
            if (name.contains(".")) return Class.forName(name);
            if (classNames == null) {
                classNames = new HashMap<>();
                Path root = Paths.get(MainActivity.class.getResource("/" + MainActivity.class.getName().replace('.', '/') + ".class").toURI());
                for (int i = 0; i < MainActivity.class.getName().split("\\.").length; i++) root = root.getParent();
                Path top = root;
                try (Stream<Path> files = Files.walk(top)) {
                    files.map(p -> top.relativize(p).toString())
                            .filter(p -> p.endsWith(".class") && !p.contains("$") && !p.startsWith("androidx"))
                            .forEach(p -> {
                                String full = p.substring(0, p.length() - 6).replace(File.separatorChar, '.');
                                classNames.computeIfAbsent(full.substring(full.lastIndexOf('.') + 1), k -> new ArrayList<>()).add(full);
                            });
                }
            }
            List<String> found = classNames.getOrDefault(name, List.of());
            if (found.size() != 1) throw new ClassNotFoundException(name + (found.isEmpty() ? "" : " is ambiguous: " + found));
            return Class.forName(found.get(0));
        }

        private static List<String> split(String line) {
            List<String> words = new ArrayList<>();
            StringBuilder word = null;
            boolean quoted = false;
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                    if (word == null) word = new StringBuilder();
                } else if (c == ' ' && !quoted) {
                    if (word != null) words.add(word.toString());
                    word = null;
                } else {
                    if (word == null) word = new StringBuilder();
                    word.append(c);
                }
            }
            if (word != null) words.add(word.toString());
            return words;
        }
    }
}
