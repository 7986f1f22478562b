/*
 * Stand-in for the game's native library: the one recorder that every shadowed `external fun`
 * writes its call into. Tests read it; the start prints it.
 */
package host;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class NativeRecorder {
    public static final class Call {
        public final String name;
        public final List<Object> args;
        public final String thread;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            return name + args + " on " + thread;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeRecorder() {
    }

    public static synchronized void record(String name, Object... args) {
        Call c = new Call(name, args);
        calls.add(c);
        System.out.println("native <- " + c);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) if (c.name.equals(name)) out.add(c);
        return out;
    }

    /** Idles the main looper until `name` has been recorded, or the time runs out (then null). */
    public static Call await(String name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Call> found = calls(name);
            if (!found.isEmpty()) return found.get(found.size() - 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
