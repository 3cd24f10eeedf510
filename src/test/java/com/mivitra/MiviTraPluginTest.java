/*
 * Starts the plugin on a Server rooted in a fresh temporary folder and drives it only through
 * console command lines, checking what the server prints and what the plugin writes to disk. Each
 * test may write config.yml or other files under plugins/MiviTra first, then calls start. After
 * that it feeds lines such as join, tp, sudo, tick and entities through run, which empties the
 * shared output buffer first, so each result holds only what those lines printed. ready puts
 * dungeon 1 in a fully set-up state that most tests begin from.
 */
package com.mivitra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives MiviTra as the stand-in server loads it from plugin.yml, through the server's console. */
class MiviTraPluginTest {
    /** Short timings and loot that always drops: opens at 4 s, unlocks 2 s later, closes 5 s after that. */
    static final String CONFIG = """
        settings: {announce-countdown-seconds: 2, shulker-open-delay-seconds: 2, shulker-open-window-seconds: 5, pvp: false,
          max-bees-per-dungeon: 3, bee: {name: Guard, health: 40}, sounds: {open: BLOCK_BEEHIVE_WORK, shulker-closed: BLOCK_CHEST_LOCKED}}
        dungeons:
          dungeon-1:
            first-open-delay-seconds: 4
            interval-seconds: 10
            shulkers:
              1: {open-delay-seconds: 2, rewards: {r: {chance: 100, commands: ['say %player% won %uuid%']}}, loot: {a: {material: DIAMOND, chance: 100, min: 70, max: 70},
                b: {type: COMMAND, material: STONE, chance: 100}, c: {material: NOPE, chance: 100}, d: {material: DIAMOND_SWORD, chance: 100, enchantments: {DAMAGE_ALL: 5}}}}
              2: &s {open-delay-seconds: 2, loot: {a: {material: ENDER_PEARL, chance: 100, min: 1, max: 1}}}
              3: *s
              4: *s
        """;
    /**
     * JUnit gives each test its own folder, so a server starts with no plugin files unless the
     * test writes them.
     */
    @TempDir Path dir;
    /**
     * Holds all server output; start wraps it in an autoflushing UTF-8 PrintStream for the Server,
     * and run reads it and resets it.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Creates plugins/MiviTra on demand, so a test can write a file there before the server
     * starts.
     */
    Path file(String name) throws Exception { return Files.createDirectories(dir.resolve("plugins/MiviTra")).resolve(name); }
    /**
     * A null config leaves config.yml unwritten, so the plugin falls back to its default one,
     * which the enable test shows holds one dungeon.
     */
    void start(String config) throws Exception {
        if (config != null) Files.writeString(file("config.yml"), config);
        // Tests read the output right after this returns, so the plugin is expected to be loaded
        // and enabled by then.
        new Server(dir.toFile(), new PrintStream(out, true, UTF_8));
    }
    String run(String... lines) {
        // Cleared first so output from earlier steps cannot satisfy a later assertion.
        out.reset();
        // Each line is sent as the console; a player becomes the sender only through a sudo line.
        for (String l : lines) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), l);
        return out.toString(UTF_8);
    }
    /** Dungeon 1 made ready by the op Alex: corners 10 60 10 and 20 70 20, shulkers 1 to 4 at 12/18 64 12/18; Alex stays at 15 64 15. */
    void ready(String world) {
        // Ids are given here in different spellings: 1 and dungeon1 for the corners, and dungeon-1
        // below for the shulkers.
        run("join Alex op", "tp Alex 10 60 10 " + world, "sudo Alex beedungeon setpos1 1", "tp Alex 20 70 20 " + world,
            "sudo Alex beedungeon setpos2 dungeon1", "tp Alex 15 64 15 " + world);
        for (int i = 0; i < 4; i++) {
            // x adds 6 for odd i and z adds 6 for i of 2 or more: i = 0 gives 12 64 12, and i = 3
            // gives 18 64 18 for shulker 4.
            String at = (12 + i % 2 * 6) + " 64 " + (12 + i / 2 * 6);
            // setshulker uses the block Alex looks at, so the box is placed and looked at before
            // the command.
            run("setblock " + at + " shulker_box " + world, "look Alex " + at, "sudo Alex beedungeon setshulker dungeon-1 " + (i + 1));
        }
    }
    void startReady() throws Exception { start(CONFIG); ready("world"); }
    /**
     * Counts the non-overlapping matches of regex in text.
     */
    static int count(String text, String regex) { Matcher m = Pattern.compile(regex).matcher(text); int n = 0; while (m.find()) n++; return n; }

    /**
     * An old messages.yml with no config must be copied to messages_ru.yml unchanged, while the
     * default files are created.
     */
    @Test void enableWritesItsFilesMigratesOldMessagesAndLogs() throws Exception {
        Files.writeString(file("messages.yml"), "chat: {status-header: Old}");
        start(null);
        assertTrue(out.toString(UTF_8).contains("MiviTra enabled for Paper 1.20.1. Dungeons: 1"));
        for (String f : List.of("config.yml", "dungeons.yml", "messages_en_US.yml")) assertTrue(Files.exists(file(f)), f);
        assertEquals("chat: {status-header: Old}", Files.readString(file("messages_ru.yml")));
    }
    /**
     * No de_DE file exists, so the English file supplies the header. The usage text is not in that
     * file, so a fallback supplies it. Rewriting config.yml and reloading then switches to ru_RU.
     */
    @Test void languagePicksItsFileElseEnglishElseTheCodesFallback() throws Exception {
        Files.writeString(file("messages_en_US.yml"), "chat: {status-header: English}");
        start("settings: {language: de_DE}");
        assertTrue(run("beedungeon status").startsWith("English"));
        assertTrue(run("beedungeon dance").contains("/beedungeon status ..."));
        Files.writeString(file("config.yml"), "settings: {language: ru_RU}");
        assertTrue(run("beedungeon reload", "beedungeon status").contains("🐝 ПЧЕЛИНЫЕ ДАНЖИ"));
    }
    @Test void statusIsForEveryone() throws Exception {
        startReady();
        // A bare beedungeon gives status to a non-op. 00:04 is the first-open delay; after open,
        // 00:07 is the 2 s unlock delay plus the 5 s window.
        assertTrue(run("join Bob", "sudo Bob beedungeon").contains("[to Bob] dungeon-1 CLOSED 00:04"));
        assertTrue(run("beedungeon open 1", "sudo Bob beedungeon status").contains("[to Bob] dungeon-1 OPEN 00:07"));
    }
    @Test void otherSubcommandsNeedAdminAndUnknownOnesGetUsage() throws Exception {
        start(null);
        assertTrue(run("join Bob", "sudo Bob beedungeon open 1").contains("[to Bob] You do not have permission."));
        assertTrue(run("beedungeon dance").contains("/beedungeon status|open|close|setpos1"));
    }
    @Test void setposSavesTheCornerAndRestartsTheTimer() throws Exception {
        startReady();
        assertTrue(Files.readString(file("dungeons.yml")).contains("pos2:\n      world: world\n      x: 20\n      y: 70\n      z: 20"));
        // 40 ticks take the countdown down by 2 s, but setting a corner puts it back to 00:04.
        String o = run("tick 40", "sudo Alex beedungeon setpos1 dungeon-1", "beedungeon status");
        assertTrue(o.contains("Position 1 set for dungeon-1: 15 64 15") && o.contains("dungeon-1 CLOSED 00:04"), o);
        o = run("sudo Alex beedungeon setpos1 9", "sudo Alex beedungeon setpos2", "beedungeon setpos1 1");
        // Console output has no "[to ...]" prefix, so the console's usage line is matched after a
        // newline.
        assertTrue(o.contains("[to Alex] Dungeon not found: 9") && o.contains("[to Alex] Usage: /beedungeon setpos2 <id>") && o.contains("\nUsage: /beedungeon setpos1 <id>"), o);
    }
    @Test void setshulkerTakesTheLookedAtShulkerOneToFour() throws Exception {
        startReady();
        assertTrue(Files.readString(file("dungeons.yml")).contains("'4':\n        world: world\n        x: 18\n        y: 64\n        z: 18"));
        // Shulker 5 is out of range, stone at 15 64 16 is not a shulker, and the same command run
        // from the console gets the usage line.
        String o = run("sudo Alex beedungeon setshulker 1 5", "setblock 15 64 16 stone", "look Alex 15 64 16", "sudo Alex beedungeon setshulker 1 2", "beedungeon setshulker 1 2");
        assertTrue(o.contains("between 1 and 4") && o.contains("Look at a shulker") && o.contains("\nUsage: /beedungeon setshulker <id> <1-4>"), o);
    }
    @Test void setupShowsWhatIsSetAndWhetherReady() throws Exception {
        start(CONFIG);
        assertTrue(run("beedungeon setup 1").contains("Shulker #4: NOT SET\nStatus: NOT READY"));
        ready("world");
        // Shulker positions follow the x and z formula in ready.
        assertTrue(run("beedungeon setup 1").contains("World: world\nPosition 1: 10 60 10\nPosition 2: 20 70 20\nShulker #1: 12 64 12\nShulker #2: 18 64 12\nShulker #3: 12 64 18\nShulker #4: 18 64 18\nStatus: READY"));
    }
    @Test void reloadKeepsADungeonSetUpInTheNether() throws Exception {
        start(CONFIG);
        // A dungeon in world_nether checks that reload restores the saved world name.
        ready("world_nether");
        String o = run("beedungeon reload", "beedungeon setup 1");
        assertTrue(o.contains("MiviTra reloaded.") && o.contains("World: world_nether") && o.contains("Status: READY"), o);
    }
    @Test void openAndCloseAtOnce() throws Exception {
        startReady();
        // open accepts dungeon1 and close accepts 1; the unknown id 7 is reported.
        assertTrue(run("beedungeon open dungeon1").contains("dungeon-1 is open!"));
        assertTrue(run("beedungeon close 1").contains("dungeon-1 has closed."));
        assertTrue(run("beedungeon open 7").contains("Dungeon not found: 7"));
    }
    @Test void tabCompletesSubcommandsIdsAndShulkerNumbers() throws Exception {
        start(null);
        // Each completion prints on its own line, with its candidates joined by a comma and a
        // space.
        assertEquals("setpos1, setpos2, setshulker, setup\ndungeon-1\n1, 2, 3, 4\n",
            run("complete beedungeon se", "complete beedungeon open ", "complete beedungeon setshulker 1 "));
    }
    /**
     * At 2 s (40 ticks) the countdown starts: 4 s to open minus 2 s of announcing. At 4 s the
     * dungeon opens with its sound, and at 6 s shulker #4 unlocks. At 11 s it closes and status
     * shows the 10 s interval, and 200 more ticks (10 s) open it again.
     */
    @Test void cycleCountsDownOpensUnlocksClosesAndOpensAgain() throws Exception {
        startReady();
        assertTrue(run("tick 40").contains("dungeon-1 opens in 2 seconds!"));
        String o = run("tick 40");
        assertTrue(o.contains("dungeon-1 is open!") && o.contains("* sound BLOCK_BEEHIVE_WORK"), o);
        assertTrue(run("tick 40").contains("dungeon-1 Shulker #4 is open!"));
        o = run("tick 100", "beedungeon status");
        assertTrue(o.contains("dungeon-1 has closed.") && o.contains("dungeon-1 CLOSED 00:10"), o);
        assertTrue(run("tick 200").contains("dungeon-1 is open!"));
    }
    @Test void lootSplitsStacksSkipsCommandsAndUnknownMaterialsAndRefillsAnEmptyShulker() throws Exception {
        startReady();
        // Opening fills the loot at once: NOPE is reported, and the COMMAND entry b yields no
        // STONE item.
        assertTrue(run("beedungeon open 1").contains("Invalid loot material 'NOPE'"));
        // A new empty box at 18 64 12 replaces shulker #2, and the next tick refills its one ender
        // pearl stack.
        assertTrue(run("setblock 18 64 12 shulker_box", "tick 1").contains("Retried loot for dungeon-1 shulker #2: 1 stack(s)"));
        String o = run("tick 40", "open Alex 12 64 12", "open Alex 18 64 12");
        // 70 diamonds split at the 64 stack limit into 64 and 6, and the sword keeps its
        // enchantment.
        assertTrue(o.contains("Inside: [DIAMOND x64, DIAMOND x6, DIAMOND_SWORD x1 {DAMAGE_ALL=5}]") && o.contains("Inside: [ENDER_PEARL x1]"), o);
    }
    @Test void hologramsCountDownThenShowOpenAndGoOnCloseAndReload() throws Exception {
        startReady();
        // The hologram sits over the box's centre, 1.5 above its corner (12.5 65.5 12.5), and
        // counts down to unlocking. Once unlocked it shows OPEN! and the time left in the window.
        assertTrue(run("beedungeon open 1", "entities").contains("\"📦 Shulker #1 | ⏱ 00:02\" at world 12.5 65.5 12.5 invisible marker"));
        assertTrue(run("tick 40", "entities").contains("\"📦 Shulker #4 | OPEN! 00:05\""));
        assertFalse(run("beedungeon close 1", "entities").contains("ArmorStand"));
        // A reload while the dungeon is open must also leave no armor stand.
        assertFalse(run("beedungeon open 1", "beedungeon reload", "entities").contains("ArmorStand"));
    }
    @Test void shulkersRefuseToOpenUntilUnlocked() throws Exception {
        // Shulker 1 gets a 4 s delay, so it stays locked when the others unlock at 2 s.
        start(CONFIG.replace("1: {open-delay-seconds: 2", "1: {open-delay-seconds: 4"));
        ready("world");
        // Before the dungeon opens, opening is refused with a message and a sound, and the
        // interact event is cancelled.
        String o = run("open Alex 12 64 12");
        assertTrue(o.contains("[to Alex] 🔒 This shulker is locked!") && o.contains("* sound BLOCK_CHEST_LOCKED") && o.contains("PlayerInteractEvent cancelled"), o);
        assertTrue(run("beedungeon open 1", "open Alex 12 64 12").contains("PlayerInteractEvent cancelled"));
        o = run("tick 40", "open Alex 18 64 12", "open Alex 12 64 12", "entities");
        assertTrue(o.contains("dungeon-1 Shulker #2 is open!") && o.contains("InventoryOpenEvent passed"), o);
        // Two seconds after opening, shulker 1 still shows 00:02 left and stays locked.
        assertTrue(!o.contains("Shulker #1 is open!") && o.contains("🔒 This shulker is locked!") && o.contains("\"📦 Shulker #1 | ⏱ 00:02\""), o);
        o = run("tick 40", "open Alex 12 64 12");
        assertTrue(o.contains("dungeon-1 Shulker #1 is open!") && o.contains("InventoryOpenEvent passed"), o);
    }
    @Test void claimingAnEmptiedShulkerRewardsOnceAndTheFourthRaids() throws Exception {
        startReady();
        // Alex empties shulker 1 and opens it again; the reward's say must run once, with %uuid%
        // replaced by a 36-character UUID.
        String o = run("beedungeon open 1", "tick 40", "open Alex 12 64 12", "take Alex", "close Alex", "open Alex 12 64 12", "close Alex");
        assertEquals(1, count(o, "\\[Server] Alex won [0-9a-f-]{36}\n"), o);
        assertTrue(o.contains("[to Alex] You looted shulker #1 of dungeon-1."));
        // Emptying shulkers 2 and 3 is not yet a raid; emptying the fourth is.
        assertFalse(run("open Alex 18 64 12", "take Alex", "close Alex", "open Alex 12 64 18", "take Alex", "close Alex").contains("raided"));
        assertTrue(run("open Alex 18 64 18", "take Alex", "close Alex").contains("dungeon-1 has been raided"));
    }
    @Test void beesSpawnWhenASurvivalPlayerWalksInAndAreKeptAtTheMaximum() throws Exception {
        startReady();
        // While Alex is at 40 64 40, no bees appear on open. Walking in plus one tick spawns
        // three, the maximum, each named Guard with 40 health.
        assertFalse(run("tp Alex 40 64 40", "beedungeon open 1", "entities").contains("Bee "));
        String o = run("tp Alex 15 64 15", "tick 1", "entities");
        assertTrue(o.contains("bees of dungeon-1 are awake"), o);
        assertEquals(3, count(o, "Bee \\S+ \"Guard\" .* health=40.0 target=Alex"), o);
        Matcher bee = Pattern.compile("Bee (\\S+)").matcher(o);
        assertTrue(bee.find());
        // A killed bee is replaced within 20 ticks by a new one, bringing the count back to three.
        o = run("kill " + bee.group(1), "tick 20", "entities");
        assertEquals(3, count(o, "Bee .* target=Alex"), o);
        assertFalse(o.contains("Bee " + bee.group(1)));
        assertFalse(run("beedungeon close 1", "entities").contains("Bee "));
        assertFalse(run("beedungeon open 1", "beedungeon reload", "entities").contains("Bee "));
    }
    @Test void beesMayTargetOnlySurvivalPlayersInsideTheDungeon() throws Exception {
        startReady();
        // Creative mode, or standing outside while another player joins, leaves all three bees
        // with no target.
        assertEquals(3, count(run("beedungeon open 1", "gamemode creative Alex", "tick 20", "entities"), "target=none"));
        assertEquals(3, count(run("tp Alex 90 64 90", "join Bob", "tick 1", "entities"), "target=none"));
    }
    @Test void protectionKeepsDungeonBlocks() throws Exception {
        startReady();
        // Stone at 11 61 11 lies inside the corners and 9 61 9 outside; breaking, placing and
        // opening inside are each cancelled.
        String o = run("setblock 11 61 11 stone", "setblock 9 61 9 stone", "break Alex 11 61 11", "place Alex 11 62 11 stone", "open Alex 11 61 11");
        assertEquals(3, count(o, "Event cancelled"), o);
        assertTrue(o.contains("[to Alex] You cannot break blocks in this dungeon!"));
        // The blast removes only the outside stone. The block explosion that follows finds only
        // the guarded inner stone, so it removes nothing.
        assertTrue(run("explode 10 61 10 3").contains("Destroyed 1 block(s)"));
        assertTrue(run("explode 10 61 10 3 block").contains("Destroyed 0 block(s)"));
    }
    @Test void pvpSettingHoldsOnlyInsideAnOpenDungeon() throws Exception {
        startReady();
        // pvp false stops Bob hitting Alex inside the open dungeon; outside the dungeon the hit
        // passes, and with pvp true it passes inside as well.
        assertTrue(run("beedungeon open 1", "join Bob", "tp Bob 16 64 16", "attack Bob Alex").endsWith("EntityDamageByEntityEvent cancelled\n"));
        assertTrue(run("tp Bob 30 64 30", "attack Bob Alex").endsWith("passed\n"));
        Files.writeString(file("config.yml"), CONFIG.replace("pvp: false", "pvp: true"));
        assertTrue(run("beedungeon reload", "beedungeon open 1", "tp Bob 16 64 16", "attack Bob Alex").endsWith("passed\n"));
    }
    @Test void disableRemovesHologramsAndBees() throws Exception {
        startReady();
        assertTrue(run("beedungeon open 1", "entities").contains("ArmorStand"));
        // After stop, entities prints nothing, so no hologram or bee is left.
        assertEquals("Server stopped\n", run("stop", "entities"));
    }
}
