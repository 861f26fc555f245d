/*
 * Runs a scripted session against a fresh Host, dispatching each step on its first element. After
 * each step it prints the callback results that step produced and then clears them, so every step
 * shows only its own answers.
 */
package com.torvinor.notifications;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host (Cordova and Android) through the project's real classes and runs the steps
 * of a JSON file, -Dexample=FILE (by default example.json beside it), printing each step and every result.
 * Steps: ["push", {extras}], ["tap", messageId, "click" | "action_1" | "action_2"], [action, args].
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        String file = System.getProperty("example", "src/test/java/com/torvinor/notifications/example.json");
        JSONArray steps = new JSONArray(Files.readString(Paths.get(file)));

        for (int i = 0; i < steps.length(); i++) {
            JSONArray step = steps.getJSONArray(i);
            System.out.println("> " + step);
            String name = step.getString(0);

            if (name.equals("push")) {
                host.push(step.getJSONObject(1));
            } else if (name.equals("tap")) {
                host.tap(step.getString(1), step.getString(2));
            } else if (!host.exec(name, step.getJSONArray(1))) {
                System.out.println("  no such action");
            }

            for (PluginResult result : host.results) {
                // "(kept)" marks results that leave the callback open for later ones, such as tap
                // and push events.
                String kept = result.getKeepCallback() ? " (kept)" : "";
                System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage() + kept);
            }
            host.results.clear();
        }
    }
}
