// Stand-in for React Native's part: builds the context, registers the five packages' modules and
// runs script calls on their @ReactMethods, printing callbacks and events (run under Robolectric).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Script lines: {@code Module.method arg…} (args are JSON values separated by whitespace; Callback
 * parameters are not written, each gets a fresh printing callback), {@code wait <ms>}, or a command
 * from {@link #COMMANDS}. Blank lines and lines starting with {@code #} are skipped. Output lines:
 * {@code callback Module.method [args as JSON]}, {@code event <name> <data as JSON>},
 * {@code error …}.
 */
public class Host {
    /** Commands other stand-ins add, keyed by the first word of the line. */
    public static final Map<String, CommandHandler> COMMANDS = new ConcurrentHashMap<>();

    /** Classes loaded at start so that their static initialisers can register commands. */
    static final String[] EXTENSIONS = {"band.Bands", "dfu.DfuCommands", "host.Media", "host.Phone"};

    static final String[] PACKAGES = {
            "com.dranotia.kiddo_single.RNKiddoBLEPackage",
            "com.dranotia.kiddo_single.RNKiddoDataBridgePackage",
            "com.dranotia.kiddo_single.RNKiddoFilePackage",
            "com.dranotia.kiddo_single.RNKiddoTrackEventBridgePackage",
            "com.dranotia.kiddo_single.RNKiddoFirmwareUpdateBridgePackage",
    };

    /** Simulated (and real) milliseconds per step of {@code wait}. */
    static final long WAIT_STEP_MS = 20;

    private static final String SECOND_INVOKE = "Illegal callback invocation from native module. "
            + "This callback type only permits a single invocation from native code.";

    private final List<String> output = new ArrayList<>();
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, Map<String, Method>> methods = new HashMap<>();
    private ReactApplicationContext context;

    /** Runs the script args[0] under Robolectric (see HostRun); exits non-zero if that failed. */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: host.Host <script>");
            System.exit(2);
        }
        System.setProperty("script", args[0]);
        Result result = new JUnitCore().run(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static void register(String word, CommandHandler handler) {
        COMMANDS.put(word, handler);
    }

    /** Builds the context, registers the packages' modules, initializes them. */
    public void start() {
        // A start is a new app process: the SDK manager singleton of an earlier start is gone.
        try {
            java.lang.reflect.Field instance = Class.forName("com.lib.kiddoble.KiddoSdkManager").getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            error("start " + describe(e));
        }
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this::emit);
        for (String name : PACKAGES) {
            List<NativeModule> created;
            try {
                ReactPackage reactPackage =
                        (ReactPackage) Class.forName(name).getDeclaredConstructor().newInstance();
                created = reactPackage.createNativeModules(context);
            } catch (Throwable t) {
                error("package " + name + " " + describe(t));
                continue;
            }
            for (NativeModule module : created) {
                addModule(module);
            }
        }
        for (Map.Entry<String, NativeModule> entry : modules.entrySet()) {
            try {
                entry.getValue().initialize();
            } catch (Throwable t) {
                error(entry.getKey() + ".initialize " + describe(t));
            }
        }
        for (String name : EXTENSIONS) {
            try {
                Class.forName(name, true, Host.class.getClassLoader());
            } catch (Throwable t) {
                error("extension " + name + " " + describe(t));
            }
        }
        idleMainLooper();
    }

    private void addModule(NativeModule module) {
        String name;
        try {
            name = module.getName();
        } catch (Throwable t) {
            error(module.getClass().getName() + ".getName " + describe(t));
            return;
        }
        // A repeated module name is reported and the later module is skipped, while React Native's
        // registry throws unless the module allows overriding.
        if (modules.containsKey(name)) {
            error(name + " Native module " + module.getClass().getName() + " tried to override "
                    + modules.get(name).getClass().getName() + "; not registered");
            return;
        }
        // Like React Native: the module class's own declared methods, private ones too.
        Map<String, Method> found = new HashMap<>();
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            // A repeated @ReactMethod name is reported and the whole module is left out, while
            // React Native throws on it.
            if (found.containsKey(method.getName())) {
                error(name + "." + method.getName() + " Java Module " + name
                        + " method name already registered: " + method.getName()
                        + "; module not registered");
                return;
            }
            method.setAccessible(true);
            found.put(method.getName(), method);
        }
        modules.put(name, module);
        methods.put(name, found);
    }

    public ReactApplicationContext context() {
        return context;
    }

    public NativeModule module(String name) {
        return modules.get(name);
    }

    public List<String> moduleNames() {
        return new ArrayList<>(modules.keySet());
    }

    /** All lines printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    public void error(String message) {
        print("error " + message);
    }

    public void runScript(Path script) throws IOException {
        run(Files.readAllLines(script, StandardCharsets.UTF_8));
    }

    /** Runs the lines; returns the lines printed meanwhile. */
    public List<String> run(List<String> lines) {
        int from;
        synchronized (output) {
            from = output.size();
        }
        for (String line : lines) {
            runLine(line);
        }
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    public void runLine(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] parts = text.split("\\s+", 2);
        String word = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";
        try {
            CommandHandler handler = COMMANDS.get(word);
            if (word.equals("wait")) {
                waitFor(Long.parseLong(rest));
            } else if (handler != null) {
                handler.handle(this, rest);
            } else if (word.indexOf('.') > 0) {
                call(word, rest);
            } else {
                error("unknown command: " + text);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            error(word + " " + describe(t));
        }
        idleMainLooper();
    }

    /** Lets ms of simulated time pass on the main looper, and as much real time for other threads. */
    public void waitFor(long ms) throws InterruptedException {
        long left = ms;
        while (left > 0) {
            long step = Math.min(WAIT_STEP_MS, left);
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            } catch (Throwable t) {
                t.printStackTrace();
                error("looper " + describe(t));
            }
            Thread.sleep(step);
            left -= step;
        }
        idleMainLooper();
    }

    /** Runs the main looper's tasks that are due now. */
    public void idleMainLooper() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable t) {
            t.printStackTrace();
            error("looper " + describe(t));
        }
    }

    private void call(String target, String rest) {
        int dot = target.indexOf('.');
        String moduleName = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            error(target + " unknown module " + moduleName);
            return;
        }
        Method method = methods.get(moduleName).get(methodName);
        if (method == null) {
            error(target + " no @ReactMethod " + methodName + " in " + moduleName);
            return;
        }
        List<JsonElement> args;
        try {
            args = parseJson(rest);
        } catch (Exception e) {
            error(target + " bad arguments: " + e.getMessage());
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        int wanted = 0;
        for (Class<?> type : types) {
            if (type != Callback.class) {
                wanted++;
            }
        }
        if (args.size() != wanted) {
            error(target + " takes " + wanted + " argument(s), got " + args.size());
            return;
        }
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                values[i] = new HostCallback(target);
                continue;
            }
            JsonElement arg = args.get(next++);
            try {
                values[i] = convert(arg, types[i]);
            } catch (IllegalArgumentException e) {
                error(target + " argument " + next + ": " + e.getMessage());
                return;
            }
        }
        try {
            // The call runs at once on the script's thread, while React Native runs such methods
            // later on its native modules thread.
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            error(target + " " + e.getCause());
        } catch (IllegalAccessException e) {
            error(target + " " + e);
        }
    }

    /** The successive top-level JSON values of text (lenient: unquoted words are strings). */
    public static List<JsonElement> parseJson(String text) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.LENIENT);
        List<JsonElement> values = new ArrayList<>();
        if (text.trim().isEmpty()) {
            return values;
        }
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            values.add(JsonParser.parseReader(reader));
        }
        return values;
    }

    private static Object convert(JsonElement arg, Class<?> type) {
        boolean number = arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isNumber();
        if (type == String.class) {
            if (arg.isJsonNull()) {
                return null;
            }
            if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isString()) {
                return arg.getAsString();
            }
        } else if (type == int.class || type == Integer.class) {
            if (number) {
                return (int) arg.getAsDouble();
            }
        } else if (type == double.class || type == Double.class) {
            if (number) {
                return arg.getAsDouble();
            }
        } else if (type == float.class || type == Float.class) {
            if (number) {
                return (float) arg.getAsDouble();
            }
        } else if (type == long.class || type == Long.class) {
            // Long parameters are accepted here, which React Native's argument extraction does not
            // support.
            if (number) {
                return arg.getAsNumber().longValue();
            }
        } else if (type == boolean.class || type == Boolean.class) {
            if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isBoolean()) {
                return arg.getAsBoolean();
            }
        } else if (type == ReadableArray.class || type == WritableArray.class
                || type == WritableNativeArray.class) {
            if (arg.isJsonNull()) {
                return null;
            }
            if (arg.isJsonArray()) {
                return toArray(arg.getAsJsonArray());
            }
        } else if (type == ReadableMap.class || type == WritableMap.class
                || type == WritableNativeMap.class) {
            if (arg.isJsonNull()) {
                return null;
            }
            if (arg.isJsonObject()) {
                return toMap(arg.getAsJsonObject());
            }
        } else {
            // Promise and Dynamic parameters, which React Native accepts, are refused here.
            throw new IllegalArgumentException("parameter type " + type.getName() + " not supported");
        }
        throw new IllegalArgumentException("expected " + type.getSimpleName() + ", got " + arg);
    }

    private static WritableNativeArray toArray(JsonArray json) {
        WritableNativeArray array = new WritableNativeArray();
        for (JsonElement element : json) {
            if (element.isJsonNull()) {
                array.pushNull();
            } else if (element.isJsonArray()) {
                array.pushArray(toArray(element.getAsJsonArray()));
            } else if (element.isJsonObject()) {
                array.pushMap(toMap(element.getAsJsonObject()));
            } else {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    array.pushBoolean(primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    array.pushDouble(primitive.getAsDouble());
                } else {
                    array.pushString(primitive.getAsString());
                }
            }
        }
        return array;
    }

    private static WritableNativeMap toMap(JsonObject json) {
        WritableNativeMap map = new WritableNativeMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();
            if (element.isJsonNull()) {
                map.putNull(key);
            } else if (element.isJsonArray()) {
                map.putArray(key, toArray(element.getAsJsonArray()));
            } else if (element.isJsonObject()) {
                map.putMap(key, toMap(element.getAsJsonObject()));
            } else {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    map.putBoolean(key, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    map.putDouble(key, primitive.getAsDouble());
                } else {
                    map.putString(key, primitive.getAsString());
                }
            }
        }
        return map;
    }

    /** What React Native carries to JS in a callback or an event. */
    private static boolean carried(Object value) {
        return value == null || value instanceof Boolean || value instanceof Number
                || value instanceof String || value instanceof WritableMap
                || value instanceof WritableArray;
    }

    private void emit(String eventName, Object data) {
        if (!carried(data)) {
            String message = "Cannot convert argument of type " + data.getClass();
            error("event " + eventName + " " + message);
            throw new IllegalArgumentException(message);
        }
        print("event " + eventName + " " + toJson(data));
    }

    /** JSON as JS would see it: maps with sorted keys, whole doubles without a fraction. */
    public static String toJson(Object value) {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        writer.setStrictness(Strictness.LENIENT);
        try {
            write(writer, value);
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    private static void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                writer.value((long) d);
            } else {
                writer.value(d);
            }
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            writer.value(((Number) value).longValue());
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof ReadableMap) {
            write(writer, ((ReadableMap) value).toHashMap());
        } else if (value instanceof ReadableArray) {
            write(writer, ((ReadableArray) value).toArrayList());
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                writer.name(String.valueOf(entry.getKey()));
                write(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof List) {
            writer.beginArray();
            for (Object element : (List<?>) value) {
                write(writer, element);
            }
            writer.endArray();
        } else {
            writer.value(String.valueOf(value));
        }
    }

    private static String describe(Throwable t) {
        Throwable shown = t;
        while ((shown instanceof InvocationTargetException || shown instanceof ExceptionInInitializerError)
                && shown.getCause() != null) {
            shown = shown.getCause();
        }
        return shown.toString();
    }

    /** A JS function handed to a native method: prints its single invocation. */
    private final class HostCallback implements Callback {
        private final String target;
        private boolean invoked;

        HostCallback(String target) {
            this.target = target;
        }

        @Override
        public synchronized void invoke(Object... args) {
            if (invoked) {
                error(target + " callback invoked a second time");
                throw new RuntimeException(SECOND_INVOKE);
            }
            List<Object> values = args == null ? new ArrayList<>() : Arrays.asList(args);
            for (Object value : values) {
                if (!carried(value)) {
                    String message = "Cannot convert argument of type " + value.getClass();
                    error(target + " callback " + message);
                    throw new IllegalArgumentException(message);
                }
            }
            invoked = true;
            print("callback " + target + " " + toJson(values));
        }
    }
}
