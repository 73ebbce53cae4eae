// Stand-in for the game engine's native library: what reaches its JNI entries is printed as one
// line "[engine] <call>(<arguments>)" and kept for tests to read.
package engine;

import java.util.ArrayList;
import java.util.List;

public class Engine {
    private static final List<String> heard = new ArrayList<String>();

    static synchronized void hear(String call) {
        String line = "[engine] " + call;
        System.out.println(line);
        heard.add(line);
    }

    public static synchronized List<String> heard() {
        return new ArrayList<String>(heard);
    }

    public static synchronized void reset() {
        heard.clear();
    }
}
