/*
 * Implements the "party" command and its tab completion. execute picks a subcommand by argument
 * count and then by the first argument, ignoring case. Each branch checks party membership,
 * ownership and whether the target is online through PartyManager and ProxyServer before it calls
 * a Party method such as leave, setOwner, invite, join, deny or kick. Refusals send one of the
 * Language strings.
 */
package de.seldenia.advancedparty.commands;

import com.google.common.collect.ImmutableSet;

import de.seldenia.advancedparty.manager.Language;
import de.seldenia.advancedparty.manager.Party;
import de.seldenia.advancedparty.manager.PartyManager;

import java.util.HashSet;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class CMD_PARTY extends Command implements TabExecutor {

    public CMD_PARTY() {
        super("party");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        ProxiedPlayer p = (ProxiedPlayer) sender;

        // Zero arguments shows help. One argument allows leave or info, two allow setOwner,
        // invite, accept, deny or kick, and any other count or unknown word shows help.
        if (args.length == 0) {
            sendHelp(p);
        } else if (args.length == 1) {

            if (args[0].equalsIgnoreCase("leave")) {
                if (PartyManager.isInParty(p)) {
                    PartyManager.getParty(p).leave(p);
                } else {
                    p.sendMessage(Language.notInParty);
                }
            } else if (args[0].equalsIgnoreCase("info")) {
                if (PartyManager.isInParty(p)) {

                    // {amount} is players.size(), so the count is whatever the party's players
                    // collection holds.
                    p.sendMessage(Language.partyInfo.replace("{amount}", PartyManager.getParty(p).players.size() + ""));

                    // The owner comes first in aqua, followed by a separator. Every other member
                    // is added with "§7, §a" in front, and replaceFirst then removes the leading
                    // separator. Example: with owner Alex and members Bo and Cy, members becomes
                    // "§aBo§7, §aCy" and players becomes "§bAlex§7, §aBo§7, §aCy". With no other
                    // members, players ends in the separator.
                    String players = "§b" + PartyManager.getParty(p).getOwner().getName() + "§7, ";
                    String members = "";

                    for (ProxiedPlayer pp : PartyManager.getParty(p).players) {
                        // Members are told apart from the owner by name, ignoring case, so the
                        // owner is never listed twice.
                        if (!pp.getName().equalsIgnoreCase(PartyManager.getParty(p).getOwner().getName())) {
                            members = members + "§7, §a" + pp.getName();
                        }
                    }

                    members = members.replaceFirst("§7, ", "");
                    players = players + members;

                    p.sendMessage(Language.partyMembers + players);

                } else {
                    p.sendMessage(Language.notInParty);
                }
            } else {
                sendHelp(p);
            }

        } else if (args.length == 2) {

            if (args[0].equalsIgnoreCase("setOwner")) {

                if (PartyManager.isInParty(p)) {

                    // The name is looked up among online players, and the lookup gives null when
                    // nobody by that name is connected.
                    ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);

                    if (pp != null) {

                        // Membership of the target is checked before the sender's ownership, so a
                        // non-owner who names an outsider gets notInYourParty rather than
                        // notPartyOwner.
                        if (PartyManager.getParty(p).players.contains(pp)) {

                            if (PartyManager.getParty(p).isOwner(p)) {
                                PartyManager.getParty(p).setOwner(pp);
                            } else {
                                p.sendMessage(Language.notPartyOwner);
                            }
                        } else {
                            p.sendMessage(Language.notInYourParty);
                        }
                    } else {
                        p.sendMessage(Language.notOnline);
                    }
                } else {
                    p.sendMessage(Language.notInParty);
                }
            } else if (args[0].equalsIgnoreCase("invite")) {

                // A self-invite is refused by comparing names before any party is created.
                if (p.getName().equalsIgnoreCase(args[1])) {
                    p.sendMessage(Language.cantInviteYourself);
                    return;
                }

                // A sender with no party becomes the founder of a new one here, and the lines
                // below rely on getParty(p) returning it. This happens even if the named target
                // turns out to be offline.
                if (!PartyManager.isInParty(p)) {
                    Party party = new Party(p);
                    party.create();
                }

                if (PartyManager.getParty(p).isOwner(p)) {

                    ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);

                    if (pp != null) {

                        if (!PartyManager.getParty(p).players.contains(pp)) {
                            // Invitations are keyed by the invited player, so a second invite to
                            // the same player is refused until that entry is gone.
                            if (!PartyManager.getParty(p).invitations.containsKey(pp)) {
                                PartyManager.getParty(p).invite(pp, p);
                                p.sendMessage(Language.invited.replace("{name}", pp.getName()));
                            } else {
                                p.sendMessage(Language.alreadyInvited);
                            }
                        } else {
                            p.sendMessage(Language.alreadyInYourParty);
                        }

                    } else {
                        p.sendMessage(Language.notOnline);
                    }

                } else {
                    p.sendMessage(Language.notPartyOwner);
                }

            } else if (args[0].equalsIgnoreCase("accept")) {

                // Only a player who is not in a party can accept. args[1] names the inviter, whose
                // party is looked up, and gotRequest is given the invitee first and the inviter
                // second.
                if (!PartyManager.isInParty(p)) {

                    ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);

                    if (pp == null) {
                        p.sendMessage(Language.notOnline);
                        return;
                    }

                    if (PartyManager.getParty(pp) == null) {
                        p.sendMessage(Language.isNotInAParty);
                        return;
                    }

                    if (PartyManager.getParty(pp).gotRequest(p, pp)) {

                        if (pp != null) {
                            PartyManager.getParty(pp).join(p);
                        } else {
                            p.sendMessage(Language.notOnline);
                        }

                    } else {
                        p.sendMessage(Language.noRequest);
                    }

                } else {
                    p.sendMessage(Language.alreadyInParty);
                }

            } else if (args[0].equalsIgnoreCase("deny")) {

                // Mirrors accept: the same checks run on the inviter's party, but the invitation
                // is declined instead of joined.
                if (!PartyManager.isInParty(p)) {

                    ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);

                    if (pp == null) {
                        p.sendMessage(Language.notOnline);
                        return;
                    }

                    if (PartyManager.getParty(pp) == null) {
                        p.sendMessage(Language.isNotInAParty);
                        return;
                    }

                    if (PartyManager.getParty(pp).gotRequest(p, pp)) {

                        if (pp != null) {
                            PartyManager.getParty(pp).deny(p);
                        } else {
                            p.sendMessage(Language.notOnline);
                        }

                    } else {
                        p.sendMessage(Language.noRequest);
                    }

                } else {
                    p.sendMessage(Language.alreadyInParty);
                }

            } else if (args[0].equalsIgnoreCase("kick")) {

                // Kicking needs three things in order: the sender is in a party, the sender owns
                // it, and the target is online and a member of it.
                if (PartyManager.isInParty(p)) {
                    if (PartyManager.getParty(p).isOwner(p)) {

                        ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);

                        if (pp != null) {

                            if (PartyManager.getParty(p).players.contains(pp)) {
                                PartyManager.getParty(p).kick(pp);
                            } else {
                                p.sendMessage(Language.notInYourParty);
                            }

                        } else {
                            p.sendMessage(Language.notOnline);
                        }

                    } else {
                        p.sendMessage(Language.notPartyOwner);
                    }
                } else {
                    p.sendMessage(Language.notInParty);
                }


            } else {
                sendHelp(p);
            }

        } else {
            sendHelp(p);
        }

    }

    private void sendHelp(ProxiedPlayer p) {
        p.sendMessage(PartyManager.prefix + "§7/party invite (Name)");
        p.sendMessage(PartyManager.prefix + "§7/party accept (Name)");
        p.sendMessage(PartyManager.prefix + "§7/party deny (Name)");
        p.sendMessage(PartyManager.prefix + "§7/party kick (Name)");
        p.sendMessage(PartyManager.prefix + "§7/party setOwner (Name)");
        p.sendMessage(PartyManager.prefix + "§7/party leave");
        p.sendMessage(PartyManager.prefix + "§7/party info");
        p.sendMessage(PartyManager.prefix + "§7/p (Message)");
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Only the second word is completed; with one argument the empty set below is returned.
        // Example: "/party invite al" suggests every online name starting with "al" in any case,
        // such as "Alex".
        if (args.length > 2 || args.length == 0) {
            return ImmutableSet.of();
        }

        Set<String> matches = new HashSet<String>();
        if (args.length == 2) {
            String search = args[1].toLowerCase();
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                if (player.getName().toLowerCase().startsWith(search)) {
                    matches.add(player.getName());
                }
            }
        }
        return matches;
    }

}
