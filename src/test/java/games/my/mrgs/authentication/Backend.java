/*
 * Wraps the LocalBackend singleton. It registers 200 answers by request match and reads back the
 * requests that reached it. It also keeps its own copy of the answers, because an SDK restart
 * clears the server's answers and AuthTestKit.start replays them through answerAgain. reset clears
 * both copies.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertTrue;

import backend.LocalBackend;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local backend stand-in: what the web APIs answer, and what reached the SDK's backend.
 */
final class Backend {
    /**
     * Keeps answers in the order they were registered, and that order is the replay order.
     */
    private static final Map<String, String> answers = new LinkedHashMap<>();

    private Backend() {
    }

    static LocalBackend server() {
        try {
            // Failing to get the server turns into an AssertionError, so callers need not handle
            // IOException.
            return LocalBackend.get();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void reset() {
        answers.clear();
        server().reset();
    }

    /** Kept over SDK restarts, which clear the stand-in. */
    static void answer(String match, String body) {
        // Removing first moves a replaced match to the end, so it is replayed after the matches
        // registered before it.
        answers.remove(match);
        answers.put(match, body);
        server().answer(match, 200, body);
    }

    static void answerAgain() {
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            server().answer(answer.getKey(), 200, answer.getValue());
        }
    }

    /**
     * Returns the latest request whose match fits, and fails the test if there is none.
     */
    static LocalBackend.Request last(String match) {
        List<LocalBackend.Request> found = server().requests(match);
        assertTrue("no request with " + match, !found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Waits for the analytics event of that action and social network. */
    static void sent(String action, String social) {
        try {
            // Events are sent asynchronously, so this polls every 20 ms for up to 10 seconds. A
            // request counts if any of its fields equals social or its body contains social.
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                for (LocalBackend.Request request : server().requests("action=" + action)) {
                    if (request.fields().containsValue(social) || request.body.contains(social)) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The failure lists every action request received, so the test output shows what was
        // actually sent.
        throw new AssertionError("no " + action + " for " + social + " in " + server().requests("action="));
    }
}
