/*
 * Drives the clan plug-in end to end through the console-line Server. Each test builds a Server on
 * a JUnit temporary folder, feeds it lines such as "Ana /clan" or "Ana click 3", and checks the
 * printed text and the YAML files under plugins/ClanPlus. All output goes to one shared buffer,
 * and run clears it first, so each assertion sees only the lines it ran. Clan data is seeded by
 * writing the data files before start or before a reload. Players are matched by the same
 * name-derived UUIDs that Server gives them.
 */
package com.calnodor.clanes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClanesPluginTest {

    @TempDir
    File dir;
    /**
     * Shared by every Server a test starts, so after a restart the output still lands in this
     * buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Building a Server loads and enables the plug-in; calling this again starts a new one on the
     * same folder, as a restart would.
     */
    private void start() throws ReflectiveOperationException {
        server = new Server(dir, new PrintStream(out, true, UTF_8));
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        // Decoded as UTF-8, the charset the PrintStream writes, so § and accented letters survive.
        return out.toString(UTF_8);
    }

    private Path file(String name) {
        return dir.toPath().resolve("plugins/ClanPlus/" + name);
    }

    private void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    private static String id(String name) {
        // Same name-bytes UUID that Server gives a player of that name, so id("Ana") finds Ana's
        // entries in the data files.
        return UUID.nameUUIDFromBytes(name.getBytes()).toString();
    }

    /** Writes clan Lobos into the data files, owned by the first member. */
    private void lobos(String... members) throws IOException {
        List<String> ids = Stream.of(members).map(ClanesPluginTest::id).toList();
        // A Java list prints as "[a, b]", which YAML reads as a sequence; with Ana and Bo this
        // gives owner: id(Ana), members: [id(Ana), id(Bo)]. With no members, get(0) throws.
        write("data/clans.yml", "lobos: {name: Lobos, owner: " + ids.get(0) + ", members: " + ids + "}");
        write("data/players.yml", ids.stream().map(id -> id + ": {clan: lobos}\n").collect(Collectors.joining()));
    }

    @Test
    void startWritesItsFilesAndAClanOutlivesAStop() throws Exception {
        start();
        run("Ana /clan", "Ana click 3", "Ana Lobos");
        // Stopping runs onDisable, after which all four files must exist.
        server.stop();
        List.of("config.yml", "messages.yml", "data/clans.yml", "data/players.yml").forEach(f -> assertTrue(Files.exists(file(f)), f));
        // A second start on the same folder must still know Ana's clan, so her menu offers leaving
        // at slot 1.
        start();
        assertTrue(run("Ana /clan").contains("1=§cSalir del clan"));
    }

    @Test
    void clanMenuOffersWhatThePlayerCanDo() throws Exception {
        lobos("Bo");
        start();
        // Ana has no clan, so only the create button at slot 3 shows, while Bo, seeded as owner,
        // gets leave, members and the chat switch. The text follows Inventory.toString: the title,
        // then slot=name.
        assertEquals("[Ana] menu §8Clan: 3=§aCrear clan\n", run("Ana /clan"));
        assertEquals("[Bo] menu §8Clan: 1=§cSalir del clan, 4=§eVer miembros, 7=§cDesactivar chat del clan\n", run("Bo /clan"));
    }

    @Test
    void clanIsCreatedFromTheMenuAndTheNameTypedInChat() throws Exception {
        start();
        // Click 3 asks for a name, and Ana's next chat line is taken as that name rather than sent
        // as chat.
        assertTrue(run("Ana /clan", "Ana click 3").contains("Escribe en el chat"));
        assertEquals("[Ana] §8[§6ClanPlus§8] §aClan Lobos creado.\n", run("Ana Lobos"));
        assertTrue(Files.readString(file("data/clans.yml")).contains("name: Lobos\n  owner: " + id("Ana")));
        assertTrue(Files.readString(file("data/players.yml")).contains("clan: lobos"));
    }

    @Test
    void leavingPassesTheClanOnAndTheLastMemberRemovesIt() throws Exception {
        lobos("Ana", "Bo");
        start();
        // Ana owned the clan, so after she leaves, Bo becomes owner and Ana's player entry is
        // removed.
        assertTrue(run("Ana /clan", "Ana click 1").contains("salido del clan lobos"));
        assertTrue(Files.readString(file("data/clans.yml")).contains("owner: " + id("Bo")));
        assertFalse(Files.readString(file("data/players.yml")).contains(id("Ana")));
        run("Bo /clan", "Bo click 1");
        assertFalse(Files.readString(file("data/clans.yml")).contains("lobos"));
    }

    @Test
    void membersMenuShowsTwentyOneHeadsAPageAndItsArrowsTurnIt() throws Exception {
        // 22 members: Ana plus M1 to M21, one more than a 21-head page holds.
        lobos(IntStream.range(0, 22).mapToObj(i -> i == 0 ? "Ana" : "M" + i).toArray(String[]::new));
        start();
        // Each M must run a line once so Server knows his name; quit then leaves him offline,
        // shown in §c, while Ana, who is online, is shown in §a.
        IntStream.range(1, 22).forEach(i -> run("M" + i + " quit"));
        run("Ana /clan");
        String firstPage = run("Ana click 4");
        assertTrue(firstPage.startsWith("[Ana] menu §8Miembros de lobos 1: 0=§aAna, 1=§cM1, "));
        // Page one fills slots 0 to 20 with Ana to M20, and the forward arrow sits at 26.
        assertTrue(firstPage.endsWith(", 20=§cM20, 26=»\n"));
        // Page two holds M21 in slot 0 and a back button at 18, which brings back the same first
        // page.
        assertEquals("[Ana] menu §8Miembros de lobos 2: 0=§cM21, 18=§7« Volver\n", run("Ana click 26"));
        assertEquals(firstPage, run("Ana click 18"));
    }

    @Test
    void clanChatSwitchesFromTheMenuAndItsLabelFollows() throws Exception {
        lobos("Ana");
        start();
        assertTrue(run("Ana /clan", "Ana click 7").contains("desactivado."));
        assertTrue(run("Ana /clan").contains("7=§aActivar"));
        assertTrue(run("Ana click 7").contains("activado."));
        assertTrue(run("Ana /clan").contains("7=§cDesactivar"));
    }

    @Test
    void clanMessageReachesTheOnlineMembersWithClanChatOn() throws Exception {
        lobos("Ana", "Bo", "Cy", "Di");
        start();
        // Bo switches his clan chat off, Cy comes online, Di goes offline and Ed has no clan, so
        // only Ana and Cy receive the message.
        run("Bo /clan", "Bo click 7", "Cy /clan", "Di quit", "Ed /clan");
        assertEquals("[Ana] [Lobos] Ana: hola a todos\n[Cy] [Lobos] Ana: hola a todos\n", run("Ana /clan hola a todos"));
    }

    @Test
    void publicChatCarriesTheClanPrefixUnlessItIsTurnedOff() throws Exception {
        lobos("Ana");
        start();
        // Bo has no clan, so his line keeps the event's default format.
        assertEquals("[Lobos] <Ana> hola\n<Bo> hola\n", run("Ana hola", "Bo hola"));
        write("config.yml", "use-clan-prefix-in-chat: false\n");
        start();
        assertEquals("<Ana> hola\n", run("Ana hola"));
    }

    @Test
    void reloadReadsEditedMessagesAndClansAndHelpIsShown() throws Exception {
        start();
        // The message is edited and the clan seeded after start, so both show up only if reload
        // rereads the files.
        Files.writeString(file("messages.yml"), Files.readString(file("messages.yml")).replace("Configuración recargada.", "Listo."));
        lobos("Ana");
        assertTrue(run("Ana /clanplus reload").contains("§aListo."));
        assertTrue(run("Ana /clan hola").contains("[Ana] [Lobos] Ana: hola"));
        assertTrue(run("Ana /clanplus").contains("<mensaje>, /clanplus reload"));
    }

    @Test
    void invalidOrTakenNamesAreRefusedAndTheNameIsAskedAgain() throws Exception {
        lobos("Bo");
        start();
        run("Ana /clan", "Ana click 3");
        // Each refused name leaves the prompt open, so the following line is still read as a name.
        for (String name : List.of("ab", "abcdefghijklmnopq", "Lo.bos")) {
            assertTrue(run("Ana " + name).contains("no válido"), name);
        }
        // LOBOS clashes with the existing lobos despite the different case.
        assertTrue(run("Ana LOBOS").contains("ya existe"));
        assertTrue(run("Ana Osos").contains("Osos creado"));
    }

    @Test
    void playersWithoutAClanAreToldSo() throws Exception {
        lobos("Ana", "Bo");
        start();
        run("Ana /clan", "Bo /clan");
        // Emptying players.yml and reloading takes Ana and Bo out of the clan while the menus they
        // opened stay open; Cy never had a clan.
        write("data/players.yml", "");
        run("Ana /clanplus reload");
        for (String line : List.of("Ana click 1", "Bo click 4", "Cy /clan hola")) {
            assertTrue(run(line).contains("No estás en un clan"), line);
        }
    }

    @Test
    void deniedPermissionsAndTheConsoleAreRefused() throws Exception {
        lobos("Ana", "Bo", "Cy");
        start();
        run("Ana /clan", "Bo /clan", "Cy /clan", "Ed /clan");
        // The menus were opened before the denials, so each click below reaches the permission
        // check; Di, denied clan.use, cannot open the menu at all.
        run("Ana deny clan.leave", "Bo deny clan.info", "Cy deny clan.chat", "Ed deny clan.create", "Di deny clan.use");
        for (String line : List.of("Ana click 1", "Bo click 4", "Cy click 7", "Cy /clan hola", "Ed click 3", "Di /clan")) {
            assertTrue(run(line).contains("No tienes permiso"), line);
        }
        // The console's line has no [name] tag, because Server prints to it directly.
        assertEquals("§cEste comando solo puede usarlo un jugador.\n", run("console /clan"));
    }

    @Test
    void messagesFollowTheLocaleOfMessagesYml() throws Exception {
        String messages = new String(getClass().getResourceAsStream("/messages.yml").readAllBytes(), UTF_8);
        write("messages.yml", messages.replace("locale: es", "locale: en"));
        start();
        assertTrue(run("Ana /clan").contains("3=§aCreate clan"));
        // An unknown locale still reloads, and the answer stays in Spanish.
        write("messages.yml", messages.replace("locale: es", "locale: xx"));
        assertTrue(run("Ana /clanplus reload").contains("recargada"));
    }
}
