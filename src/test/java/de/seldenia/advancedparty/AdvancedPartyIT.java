/*
 * Runs the party plug-in inside one StandInProxy shared by every test and checks the exact lines
 * its players are sent. Before each test, config.yml is deleted and the plug-in is started with
 * alice, bob and carol online. After each test it is stopped, which clears the players and pending
 * tasks. The tests drive the proxy through run, which clears the shared printed buffer, feeds
 * console lines and returns only what those lines printed; told builds an expected player line
 * with the default prefix. Invitation expiry is tested by running the tasks held in the proxy's
 * timer queue by hand instead of waiting.
 */
package de.seldenia.advancedparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInProxy;

/**
 * Drives the built jar through the stand-in proxy, which runs in target/proxy and loads it from
 * plugins/, and checks what the players receive.
 */
class AdvancedPartyIT {

    /**
     * The prefix the first start writes into config.yml; told always uses it, so tests that
     * restart with '[P] ' write their expected lines out in full instead.
     */
    static final String PREFIX = "§5Party §8▎ §7";
    /**
     * A relative path, resolved against the working directory, the same directory whose plugins/
     * folder the proxy loads the jar from.
     */
    static final Path CONFIG = Paths.get("plugins/AdvancedParty/config.yml");
    /**
     * Shared by every test and filled by the proxy's autoflushing PrintStream, so each println is
     * in the buffer as soon as it returns; the static buffer means these tests cannot run in
     * parallel.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static final StandInProxy proxy = new StandInProxy(new PrintStream(printed, true, StandardCharsets.UTF_8));

    @BeforeEach
    void start() throws IOException {
        // Without the delete, a file edited by an earlier test would be kept and change the prefix
        // or language of later tests, as the first test shows.
        Files.deleteIfExists(CONFIG);
        // Passing null starts without stopping, because the stop of the previous test has already
        // run in @AfterEach.
        restart(null);
    }

    @AfterEach
    void stop() {
        proxy.stop();
    }

    /** Stops the running plug-in, writes config.yml unless null, and starts with alice, bob and carol. */
    static void restart(String config) throws IOException {
        // The plug-in is stopped only when there is a new config, and the file is written while it
        // is stopped, so the following start reads the new file.
        if (config != null) {
            proxy.stop();
            Files.write(CONFIG, config.getBytes(StandardCharsets.UTF_8));
        }
        proxy.start();
        // The join output is thrown away by the next run, which resets the buffer first.
        run("join alice", "join bob", "join carol");
    }

    /** Runs the console lines and returns what they printed. */
    static String run(String... lines) {
        // Resetting first makes the result hold only the output of these lines; handle dispatches
        // commands on this thread, so all of it is printed before the loop ends.
        printed.reset();
        for (String line : lines) {
            proxy.handle(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * For example, told("bob", "§7x") gives "[bob] §5Party §8▎ §7§7x\n", one whole printed line
     * including its newline.
     */
    static String told(String player, String message) {
        return "[" + player + "] " + PREFIX + message + "\n";
    }

    static void party(String owner, String... members) {
        for (String member : members) {
            // The owner invites each member in turn and that member accepts at once, so members
            // must be online and not already in a party.
            run(owner + " /party invite " + member, member + " /party accept " + owner);
        }
    }

    @Test
    void firstStartWritesDefaultsAndLaterStartKeepsTheFile() throws IOException {
        // Reading the file right after the first start proves that the defaults were written to
        // disk.
        String written = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        assertTrue(written.contains("Prefix: " + PREFIX) && written.contains("Language: en"), written);
        assertTrue(run("alice /party leave").contains(told("alice", "§7You aren't in a party!")));

        String edited = "Prefix: '[P] '\nLanguage: en\n";
        // The restart writes the edited text while the plug-in is stopped; comparing it byte for
        // byte afterwards shows that the start kept it instead of rewriting it.
        restart(edited);
        assertEquals(edited, new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8));
        assertTrue(run("alice /party leave").contains("[alice] [P] §7You aren't in a party!"));
    }

    @Test
    void germanLanguageGivesGermanMessagesWithThePrefix() throws IOException {
        restart("Prefix: '[P] '\nLanguage: de\n");
        assertTrue(run("alice /party leave").contains("[alice] [P] §7Du bist in keiner Party!"));
    }

    @Test
    void partyWithoutOrWithUnknownArgumentsShowsHelp() {
        // No argument, one unknown argument, and two or three arguments must all print the whole
        // help, from the invite line to the /p line.
        for (String line : new String[] {"alice /party", "alice /party dance", "alice /party dance now", "alice /party a b c"}) {
            String out = run(line);
            assertTrue(out.startsWith(told("alice", "§7/party invite (Name)")), out);
            assertTrue(out.endsWith(told("alice", "§7/p (Message)")), out);
        }
    }

    @Test
    void inviteSendsClickableRequest() {
        // The name is typed as BOB but resolves to bob, because the proxy looks players up in
        // lower case, and the messages use the stored name bob.
        String out = run("alice /party invite BOB");
        assertTrue(out.contains(told("bob", "§7You got a request by §balice§7!")), out);
        // The text after each button, in angle brackets, is the command of that component's click
        // event as the proxy prints it.
        assertTrue(out.contains("§7[§aAccept§7] </party accept alice>") && out.contains("§7[§cDeny§7] </party deny alice>"), out);
        assertTrue(out.contains(told("alice", "§7You invited §bbob§7 to your party!")), out);
    }

    @Test
    void acceptJoinsTheInvitersParty() {
        String out = run("alice /party invite bob", "bob /party accept alice");
        assertTrue(out.contains(told("alice", "§bbob§7 joined the party!")) && out.contains(told("bob", "§bbob§7 joined the party!")), out);
    }

    @Test
    void denyTellsBothSides() {
        // The accept after the deny fails, which shows that the deny removed the invitation.
        String out = run("alice /party invite bob", "bob /party deny alice", "bob /party accept alice");
        assertTrue(out.contains(told("bob", "§7You denied the request!")), out);
        assertTrue(out.contains(told("alice", "§bbob§7 denied the request!")), out);
        assertTrue(out.contains(told("bob", "§7You don't have a request from this player")), out);
    }

    @Test
    void kickRemovesTheMember() {
        party("alice", "bob");
        String out = run("alice /party kick bob", "bob /party info");
        assertTrue(out.contains(told("bob", "§7You were kicked from the party")), out);
        assertTrue(out.contains(told("alice", "§bbob§7 left the party!")), out);
        assertTrue(out.contains(told("bob", "§7You aren't in a party!")), out);
    }

    @Test
    void setOwnerHandsThePartyOver() {
        party("alice", "bob");
        // After the hand-over, alice may no longer kick, and bob, as the new owner, may kick
        // alice.
        String out = run("alice /party setOwner bob", "alice /party kick bob", "bob /party kick alice");
        assertTrue(out.contains(told("alice", "§bbob§7 is the new Party-Owner!")), out);
        assertTrue(out.contains(told("alice", "§7You aren't the Party-Owner!")), out);
        assertTrue(out.contains(told("alice", "§7You were kicked from the party")), out);
    }

    @Test
    void memberLeavesAndOwnerLeavingDisbands() {
        party("alice", "bob", "carol");
        String out = run("bob /party leave");
        assertTrue(out.contains(told("alice", "§bbob§7 left the party!")) && out.contains(told("bob", "§bbob§7 left the party!")), out);
        // When the owner leaves, the remaining member carol is told both that alice left and that
        // the party was disbanded, and she is then in no party.
        out = run("alice /party leave", "carol /party info");
        assertTrue(out.contains(told("carol", "§balice§7 left the party!")) && out.contains(told("carol", "§7The party was disbanded!")), out);
        assertTrue(out.contains(told("carol", "§7You aren't in a party!")), out);
    }

    @Test
    void infoListsCountAndOwnerFirst() {
        party("alice", "bob", "carol");
        String out = run("bob /party info");
        assertTrue(out.contains(told("bob", "§7There are §b3§7 Players in your party!")), out);
        // The owner comes first in §b and the members follow in §a, separated by "§7, ".
        assertTrue(out.contains(told("bob", "§7Party-Members:§balice§7, §abob§7, §acarol")), out);
    }

    @Test
    void partyChatColoursOwnerAndMembers() {
        party("alice", "bob");
        // The chat text is split into words, so "hi all" comes back with one trailing space after
        // the last word.
        String out = run("alice /p hi all", "bob /p yo", "carol /p hello");
        assertTrue(out.contains(told("bob", "§balice§7: §fhi all ")) && out.contains(told("alice", "§abob§7: §fyo ")), out);
        assertTrue(out.contains(told("carol", "§7You aren't in a party!")), out);
        // carol is in no party, so her text reaches nobody.
        assertFalse(out.contains("hello"), out);
        assertTrue(run("alice /p").contains(told("alice", "§7Use §a/p (Nachicht)")));
    }

    @Test
    void tabCompletesOnlineNamesOfTheSecondArgument() {
        // "B" completes to bob only, an empty second argument gives all three online names sorted
        // by the proxy, and a partial first argument gives nothing.
        assertEquals("tab [bob]\n", run("tab alice /party invite B"));
        assertEquals("tab [alice, bob, carol]\n", run("tab alice /party kick "));
        assertEquals("tab []\n", run("tab alice /party inv"));
    }

    @Test
    void ownerSwitchMovesTheParty() {
        party("alice", "bob");
        // bob is a member, so his switch to game moves nobody; alice owns the party, so her switch
        // to pvp moves bob but not carol, who is outside it.
        String out = run("switch bob game", "switch alice pvp");
        assertTrue(out.contains("bob switched to pvp\n") && !out.contains("carol switched"), out);
        assertTrue(out.contains(told("bob", "§7The party will be moved to the server §bpvp§7!")), out);
        assertFalse(out.contains("moved to the server §bgame"), out);
    }

    @Test
    void disconnectLeavesTheParty() {
        party("alice", "bob");
        // The proxy fires PlayerDisconnectEvent before dropping bob, so the plug-in can still tell
        // the party he left.
        String out = run("quit bob", "alice /party info");
        assertTrue(out.contains(told("alice", "§bbob§7 left the party!")), out);
        assertTrue(out.contains(told("alice", "§7There are §b1§7 Players in your party!")), out);
    }

    @Test
    void unansweredInvitationExpiresUnlessThePartyIsGone() {
        run("alice /party invite bob");
        printed.reset();
        // Running the queued tasks directly fires the one-minute expiry at once; a task that has
        // already run stays in the queue but does nothing when it is run again.
        proxy.timer.getQueue().forEach(Runnable::run);
        assertEquals(told("alice", "§7The invitation to §bbob§7 has expired!"), printed.toString(StandardCharsets.UTF_8));
        assertEquals(told("bob", "§7You don't have a request from this player"), run("bob /party accept alice"));

        run("alice /party invite carol", "alice /party leave");
        printed.reset();
        // Only carol's expiry actually runs here, and it prints nothing because alice's leave
        // dissolved the party.
        proxy.timer.getQueue().forEach(Runnable::run);
        assertEquals("", printed.toString(StandardCharsets.UTF_8));

        proxy.timer.getQueue().clear();
        run("alice /party invite bob", "bob /party deny alice");
        // The queue is ordered by due time, so peek returns the task scheduled by the first
        // invite, not by the second one below.
        Runnable firstMinute = proxy.timer.getQueue().peek();
        run("alice /party invite bob");
        printed.reset();
        firstMinute.run();
        assertEquals("", printed.toString(StandardCharsets.UTF_8));
        // The expiry from the first invite must not cancel the second invitation, so bob can still
        // accept.
        assertTrue(run("bob /party accept alice").contains(told("bob", "§bbob§7 joined the party!")));
    }

    @Test
    void stopDisbandsEveryParty() {
        // dave joins so that there are two separate two-player parties.
        run("join dave");
        party("alice", "bob");
        party("carol", "dave");
        printed.reset();
        proxy.stop();
        String out = printed.toString(StandardCharsets.UTF_8);
        for (String player : new String[] {"alice", "bob", "carol", "dave"}) {
            assertTrue(out.contains(told(player, "§7The party was disbanded!")), out);
        }
        // The plug-in is started again so that the stop in @AfterEach finds it running, as in
        // every other test.
        proxy.start();
    }

    @Test
    void inviteRefusals() {
        // Inviting yourself, even with different case, is refused without creating a party, as the
        // info command shows.
        assertEquals(told("carol", "§7You can't invite yourself!") + told("carol", "§7You aren't in a party!"), run("carol /party invite Carol", "carol /party info"));
        party("alice", "bob");
        assertEquals(told("alice", "§7This player is not online!"), run("alice /party invite zed"));
        assertEquals(told("alice", "§7This player is already in your party!"), run("alice /party invite bob"));
        run("alice /party invite carol");
        assertEquals(told("alice", "§7This players is already invited to your party!"), run("alice /party invite carol"));
        assertEquals(told("bob", "§7You aren't the Party-Owner!"), run("bob /party invite carol"));
    }

    @Test
    void acceptAndDenyRefusals() {
        party("alice", "bob");
        for (String answer : new String[] {"accept", "deny"}) {
            // Answering oneself reports that the named player is in no party before any check for
            // a request.
            assertEquals(told("carol", "§7This player is not in a party!"), run("carol /party " + answer + " carol"));
            assertEquals(told("carol", "§7You don't have a request from this player"), run("carol /party " + answer + " alice"));
            assertEquals(told("bob", "§7You're already in a party!"), run("bob /party " + answer + " alice"));
        }
    }

    @Test
    void kickRefusals() {
        party("alice", "bob");
        assertEquals(told("carol", "§7You aren't in a party!"), run("carol /party kick bob"));
        assertEquals(told("bob", "§7You aren't the Party-Owner!"), run("bob /party kick alice"));
        // Checks run in order: the sender must be in a party, then be its owner, then the target
        // must be online, then be in the party.
        assertEquals(told("alice", "§7This player is not online!"), run("alice /party kick zed"));
        assertEquals(told("alice", "§7This player is not in your party!"), run("alice /party kick carol"));
    }

    @Test
    void setOwnerRefusalsCheckMembershipBeforeOwnership() {
        party("alice", "bob");
        // Here the target's membership is checked before the sender's ownership, so bob, who is
        // not the owner, is told carol is not in his party.
        assertEquals(told("carol", "§7You aren't in a party!"), run("carol /party setOwner bob"));
        assertEquals(told("alice", "§7This player is not online!"), run("alice /party setOwner zed"));
        assertEquals(told("bob", "§7This player is not in your party!"), run("bob /party setOwner carol"));
        assertEquals(told("bob", "§7You aren't the Party-Owner!"), run("bob /party setOwner alice"));
    }
}
