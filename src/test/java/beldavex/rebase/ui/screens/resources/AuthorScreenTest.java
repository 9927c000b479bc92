/*
 * Tests the author page of the resource browser, with the provider's API redirected by a system
 * property to an in-process service. Before each test a fresh app home and a fresh instance folder
 * are created, instance.json sets Minecraft 1.20.1 with the fabric loader, and the author page for
 * "lumen" is opened. The tests cover downloading the newest matching file, installing an older
 * version and then updating it, and the error shown for an unknown author.
 */
package beldavex.rebase.ui.screens.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import standin.service.ServiceStandIn;

class AuthorScreenTest {
    /**
     * Started once for the class on a free port; each test only restarts the app.
     */
    private static ServiceStandIn service;

    @TempDir
    Path home;
    @TempDir
    Path instance;

    @BeforeAll
    static void startService() throws Exception {
        service = new ServiceStandIn(0, Path.of("stubs/src/main/java/standin/service/seed.json"));
        service.start();
        System.setProperty("rebase.modrinth", "http://127.0.0.1:" + service.port() + "/modrinth");
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @BeforeEach
    void openAuthorPage() throws Exception {
        new Rebase(home);
        // The version and loader here filter what can be installed; versions for 1.21 must not be
        // offered.
        Files.writeString(instance.resolve("instance.json"), "{\"minecraftVersion\":\"1.20.1\",\"loader\":\"fabric\"}");
        Screen before = ScreenManager.getInstance().getCurrentScreen();
        Main.command("open resource-browser lumen " + instance);
        // Comparing with the screen captured before the open ensures the author page has replaced
        // it before a test starts.
        waitFor(() -> ScreenManager.getInstance().getCurrentScreen() != before);
    }

    @Test
    void downloadPutsTheNewestMatchingFileInTheInstanceAndTheCardReadsInstalled() throws Exception {
        String page = showUntil("Tidy Chests");
        for (String shown : List.of("# Lumen Works", "**Role:** developer", "Small, quiet quality-of-life mods", "3 Projects", "18.5k Downloads", "455 Follows", "Tidy Chests", "Quiet Nights", "Gentle Rain")) {
            assertTrue(page.contains(shown), shown);
        }
        Main.command("click Download");
        // Text drawn by the card itself is listed by show with a "| " prefix.
        assertTrue(showUntil("Installed").contains("| Installed"));
        assertEquals(List.of("tidy-chests-1.1.0.jar"), files("mods"));
    }

    @Test
    void anOlderVersionFromTheResourcePageShowsUpdateAndUpdateReplacesIt() throws Exception {
        showUntil("Tidy Chests");
        Main.command("click Tidy Chests");
        Main.command("tab Versions");
        String versions = showUntil("Install 1.0.0");
        assertTrue(versions.contains("Tidy Chests 1.1.0") && !versions.contains("1.21"), versions);
        Main.command("click Install 1.0.0");
        Path index = instance.resolve("resources.json");
        // resources.json records the installed version ids; mv-tidy-100 appearing there means the
        // install of 1.0.0 has finished.
        waitFor(() -> Files.exists(index) && Files.readString(index).contains("mv-tidy-100"));
        Main.command("click Close");
        showUntil("Update available");
        assertEquals(List.of("tidy-chests-1.0.0.jar"), files("mods"));
        Main.command("click Update");
        showUntil("| Installed");
        // Update replaces the 1.0.0 jar and its record instead of adding a second jar beside it.
        assertEquals(List.of("tidy-chests-1.1.0.jar"), files("mods"));
        assertTrue(Files.readString(index).contains("mv-tidy-110"));
        assertFalse(Files.readString(index).contains("mv-tidy-100"));
    }

    @Test
    void anAuthorTheProviderDoesNotKnowIsShownAsALoadError() {
        Main.command("open resource-browser nobody-here");
        assertTrue(showUntil("ERROR Load Failed").contains("Could not load author nobody-here."));
    }

    /** Shows the screen until its output (or a notification printed meanwhile) contains text. */
    private static String showUntil(String text) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            seen.append(Main.command("show"));
            if (seen.toString().contains(text)) return seen.toString();
            // The output of each wait is kept as well, so a notification printed while waiting
            // still counts; 50 rounds give about five seconds.
            seen.append(Main.command("wait 100"));
        }
        return fail("never shown: " + text + "\n" + seen);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waiting through the console command lets queued UI work run meanwhile; the final assert
        // makes a timeout fail the test.
        for (int i = 0; i < 50 && !condition.call(); i++) Main.command("wait 100");
        assertTrue(condition.call());
    }

    private List<String> files(String folder) throws Exception {
        try (Stream<Path> list = Files.list(instance.resolve(folder))) {
            // Names are sorted so that the comparison with an expected list does not depend on
            // listing order.
            return list.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
