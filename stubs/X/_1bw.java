package X;

import java.util.List;

/**
 * Stand-in for the host app's direct thread screen: its controller (A01), whose thread state
 * (A07) holds the thread's key (A0K) and its items (A06).
 */
public class _1bw {
    public Controller A01;

    public _1bw(String threadKey, List<Object> items) {
        A01 = new Controller();
        A01.A07 = new ThreadState(threadKey, items);
    }

    public static class Controller {
        public ThreadState A07;
    }

    public static class ThreadState {
        public final String A0K;
        public final List<Object> A06;

        ThreadState(String threadKey, List<Object> items) {
            A0K = threadKey;
            A06 = items;
        }
    }
}
