package fun.dalvelia.Autentikasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the plugin through the stand-in server, line by line as the console does.
class AutentikasiTest {
    static final String LOCKED_CHAT = "Anda harus login terlebih dahulu untuk memulai percakapan!";

    /**
     * JUnit gives each test a new empty folder, so no config or database carries over from one
     * test to the next.
     */
    @TempDir
    File folder;
    /**
     * Replaced on every start call: a second start in one test gets a new server over the same
     * folder, so the database written before is reused.
     */
    Server server;

    void start(String config) throws Exception {
        File data = new File(folder, "plugins/Autentikasi");
        data.mkdirs();
        // With a null config nothing is written and the plugin creates its own config.yml, which
        // enableWritesConfigAndDatabase checks.
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
        server = new Server(folder);
        // The test class loader must find plugin.yml and the plugin classes; the plugin is already
        // enabled when this returns.
        server.load(getClass().getClassLoader());
    }

    // What the player was sent while the lines ran.
    List<String> run(String name, String... lines) {
        // player() creates the player on first use, so a name that never joined still has an empty
        // list to read.
        List<String> sent = server.player(name).sent;
        int from = sent.size();
        for (String line : lines) server.handle(line);
        // Only messages added after index from are returned, copied so later lines cannot change
        // the result; lines about other players, such as broadcast chat, still count if they reach
        // this player.
        return List.copyOf(sent.subList(from, sent.size()));
    }

    void register(String... names) {
        for (String name : names) run(name, "join " + name, "say " + name + " /register rahasia");
    }

    @Test
    void enableWritesConfigAndDatabase() throws Exception {
        start(null);
        assertTrue(new File(folder, "plugins/Autentikasi/config.yml").exists());
        assertTrue(new File(folder, "plugins/Autentikasi/auth.db").exists());
    }

    @Test
    void registerStoresHashAndLogsIn() throws Exception {
        start(null);
        // The bare /register gives the usage line; chat after registering reaches everyone online,
        // Alice included, as "<Alice> hello".
        List<String> sent = run("Alice", "join Alice", "say Alice /register", "say Alice /register rahasia", "say Alice hello");
        assertTrue(sent.containsAll(List.of("Gunakan: /register <password>", "Registrasi Berhasil!",
                "(title) BERHASIL DAFTAR / Alice @ Minecraft Server", "(effect ended) BLINDNESS", "<Alice> hello")));
        try (ResultSet rs = DriverManager.getConnection("jdbc:sqlite:" + folder + "/plugins/Autentikasi/auth.db")
                .createStatement().executeQuery("SELECT password FROM users")) {
            // $2a$ is the BCrypt prefix, so the column holds a hash rather than the text rahasia.
            assertTrue(rs.getString(1).startsWith("$2a$"));
        }
        assertTrue(run("Alice", "quit Alice", "join Alice 10.0.0.2", "say Alice /login rahasia").contains("Login Berhasil!"));
    }

    @Test
    void registerRefusesBeyondMaxAccountsPerIp() throws Exception {
        start("max-accounts-per-ip: 1\n");
        register("Alice");
        assertTrue(run("Bob", "join Bob", "say Bob /register x").contains("IP Anda sudah mencapai batas maksimal akun!"));
        assertTrue(run("Carol", "join Carol 10.0.0.3", "say Carol /register x").contains("Registrasi Berhasil!"));
    }

    @Test
    void loginChecksPassword() throws Exception {
        start(null);
        register("Alice");
        // Bob has no account, yet gets the same reply as a wrong password.
        assertTrue(run("Bob", "join Bob", "say Bob /login rahasia").contains("Password salah!"));
        List<String> sent = run("Alice", "quit Alice", "join Alice 10.0.0.2", "say Alice /login", "say Alice /login salah",
                "say Alice /login rahasia", "say Alice hello");
        assertTrue(sent.containsAll(List.of("Gunakan: /login <password>", "Password salah!", "Login Berhasil!",
                "(title) WELCOME BACK / Alice @ Minecraft Server", "<Alice> hello")));
    }

    @Test
    void logoutLocksAgainAndDropsSession() throws Exception {
        start(null);
        register("Alice");
        List<String> sent = run("Alice", "say Alice /logout", "say Alice hello", "say Alice /logout", "quit Alice", "join Alice");
        // The order is checked exactly: the second /logout is refused as a locked command, quit
        // ends blindness, and rejoining from the same IP is not auto-logged in because logout
        // dropped the session.
        assertEquals(List.of("(effect) BLINDNESS", "Logout Berhasil!", "(effect) TOTEM_RESURRECT", "(title) LOGOUT BERHASIL / Sampai jumpa!",
                LOCKED_CHAT, "Anda harus login terlebih dahulu untuk menggunakan perintah!", "(effect ended) BLINDNESS", "(effect) BLINDNESS",
                "(action bar) Silakan ketik /login <password>"), sent);
    }

    @Test
    void changePasswordNeedsOldPassword() throws Exception {
        start(null);
        register("Alice");
        // Only the call with the right old password succeeds; after it rahasia fails and baru logs
        // in.
        List<String> sent = run("Alice", "say Alice /changepassword baru", "say Alice /changepassword salah baru",
                "say Alice /changepassword rahasia baru", "say Alice /logout", "say Alice /login rahasia", "say Alice /login baru");
        assertTrue(sent.containsAll(List.of("Gunakan: /changepassword <old> <new>", "Password lama salah!", "Password diubah!",
                "Password salah!", "Login Berhasil!")));
    }

    @Test
    void forgotPasswordPointsToAdmin() throws Exception {
        start(null);
        register("Alice");
        assertEquals(List.of("Silakan hubungi Admin di Discord untuk reset password!"), run("Alice", "say Alice /forgotpassword"));
    }

    @Test
    void adminResetNeedsPermissionAndKnownPlayer() throws Exception {
        start(null);
        register("Bob", "Admin");
        // Bob is not op, so both the short and the autentikasi form are refused.
        assertEquals(List.of("Anda tidak memiliki izin!", "Anda tidak memiliki izin!"),
                run("Bob", "say Bob /reset Admin x", "say Bob /autentikasi reset Admin x"));
        // The op line sends nothing; /autentikasi with no arguments gets the long usage line.
        assertEquals(List.of("Gunakan: /reset <username> <password>", "Gunakan: /autentikasi reset <username> <password>",
                "Pemain tidak ditemukan di database!"), run("Admin", "op Admin", "say Admin /reset Bob", "say Admin /autentikasi", "say Admin /reset Nobody x"));
    }

    @Test
    void adminResetLocksTargetWithNewPassword() throws Exception {
        start(null);
        register("Alice", "Carol", "Admin");
        // Carol is offline when reset, so the reset must work on an offline account too; Alice is
        // online and is told at once.
        run("Carol", "quit Carol");
        assertEquals(List.of("Password Alice berhasil direset!", "Password Carol berhasil direset!"),
                run("Admin", "op Admin", "say Admin /reset Alice baru", "say Admin /autentikasi reset Carol baru"));
        assertTrue(server.player("Alice").sent.contains("Password Anda telah direset oleh Admin. Silakan login ulang!"));
        for (String name : new String[] { "Alice", "Carol" }) {
            // Joining again while online still fires the join handler, which locks Alice; both
            // fail with rahasia and log in with baru.
            List<String> sent = run(name, "join " + name, "say " + name + " hello", "say " + name + " /login rahasia", "say " + name + " /login baru");
            assertTrue(sent.containsAll(List.of(LOCKED_CHAT, "Password salah!", "Login Berhasil!")));
        }
    }

    @Test
    void tabCompletionIsLockedUntilLogin() throws Exception {
        start(null);
        register("Admin");
        // Admin is logged in but not op and still gets completions; the trailing space leaves an
        // empty last argument to complete.
        assertEquals(List.of("(tab) [reset]", "(tab) [Admin]", "(tab) [Admin]"),
                run("Admin", "tab Admin /autentikasi ", "tab Admin /autentikasi reset ", "tab Admin /reset "));
        // Bob's two lines are the blindness and action-bar prompt from joining; the locked tab
        // request adds no (tab) line.
        assertEquals(2, run("Bob", "join Bob", "tab Bob /reset ").size());
        // A new server on the same folder, now allowing tab completion before login.
        start("allow-tab-before-login: true\n");
        assertTrue(run("Carol", "join Carol", "tab Carol /autentikasi ").contains("(tab) [reset]"));
    }

    @Test
    void joinLogsInFromSameIpOnlyAndKicksAfterTimeout() throws Exception {
        start(null);
        register("Alice");
        // Same IP as registration, so the rejoin logs in by itself and the moved position is kept.
        assertTrue(run("Alice", "move Alice 150000 64 0", "quit Alice", "join Alice").contains("Auto-login berhasil!"));
        assertEquals("150000.0 64.0 0.0", server.player("Alice").getLocation().toString());
        assertTrue(run("Alice", "quit Alice", "join Alice 10.0.0.2", "say Alice hello").containsAll(
                List.of("(effect) BLINDNESS", "(action bar) Silakan ketik /login <password>", LOCKED_CHAT)));
        // 1199 ticks is just under a minute at 20 ticks a second, so Alice is still on; by 1220
        // ticks the login timeout has kicked her.
        for (int tick = 0; tick < 1199; tick++) server.tick();
        assertTrue(server.player("Alice").isOnline());
        for (int tick = 0; tick < 21; tick++) server.tick();
        assertFalse(server.player("Alice").isOnline());
        assertTrue(server.player("Alice").sent.contains("(kick) Waktu login habis!"));
    }

    @Test
    void everythingIsLockedUntilLogin() throws Exception {
        start(null);
        // Each name maps to one event in Server.action.
        String[] acts = { "break", "place", "open", "click", "drop", "pickup", "hurt", "hit", "use", "useentity" };
        server.handle("join Alice");
        for (String act : acts) assertEquals(List.of("(" + act + ") cancelled"), run("Alice", "act Alice " + act));
        // subList(1, 4) skips the line sent while the move event ran, ahead of the (at) report;
        // the position stays at spawn 0 64 0.
        assertEquals(List.of("(at) 0.0 64.0 0.0", "Anda harus login terlebih dahulu untuk menggunakan perintah!", "Password salah!"),
                run("Alice", "move Alice 5 64 5", "say Alice /help", "say Alice /login x").subList(1, 4));
        // Registering unlocks Alice, so every event is now let through.
        server.handle("say Alice /register rahasia");
        for (String act : acts) assertEquals(List.of("(" + act + ") allowed"), run("Alice", "act Alice " + act));
        // /help now passes the lock and reaches the server, which knows only the plugin's
        // commands.
        assertEquals(List.of("(at) 5.0 64.0 5.0", "Unknown command: help"), run("Alice", "move Alice 5 64 5", "say Alice /help"));
    }

    @Test
    void limboHoldsLockedPlayerAndGivesBackThePlace() throws Exception {
        start("security:\n  enable-limbo-xyz: true\n");
        server.handle("join Alice");
        Player alice = server.player("Alice");
        // Joining locked puts Alice at x and z of at least 100000 and y 500, with flight allowed.
        assertTrue(alice.getLocation().getX() >= 100000 && alice.getLocation().getZ() >= 100000 && alice.allowFlight);
        assertEquals(500, alice.getLocation().getY());
        run("Alice", "say Alice /register rahasia", "move Alice 5 64 5", "say Alice /logout");
        // Logging out sends her back to limbo.
        assertTrue(alice.getLocation().getX() >= 100000);
        run("Alice", "quit Alice");
        // On quit she is put back where she stood before logout, and flight is taken away.
        assertEquals("5.0 64.0 5.0", alice.getLocation().toString());
        assertFalse(alice.allowFlight);
    }
}
