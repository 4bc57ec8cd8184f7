/*
 * Holds one party's members and pending invitations, and keeps PartyManager's shared registries in
 * step as players join, leave, are kicked or the party is disbanded. An invite sends the target a
 * clickable accept/deny line that runs /party accept or /party deny with the inviter's name. It
 * also schedules a one-minute expiry on the proxy scheduler. Announcements go through sendToParty,
 * so the order of list changes and messages decides who sees each one.
 */
package de.seldenia.advancedparty.manager;

import de.seldenia.advancedparty.AdvancedParty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class Party {

    private ProxiedPlayer owner;
    // The expiry tasks run on the scheduler's thread, so these are safe to share with it.
    public List<ProxiedPlayer> players;
    /**
     * Maps each invited player to the player who invited them, so there is one pending invite per
     * invited player.
     */
    public Map<ProxiedPlayer, ProxiedPlayer> invitations;
    /**
     * Maps each invited player to the expiry task of their newest invite, so a re-invite can
     * cancel the older task.
     */
    private HashMap<ProxiedPlayer, ScheduledTask> expiries;

    public Party(ProxiedPlayer player) {
        this.owner = player;
        this.players = new CopyOnWriteArrayList<>();
        this.invitations = new ConcurrentHashMap<>();
        this.expiries = new HashMap<>();
    }

    /**
     * Registers the owner in the owner list, maps the owner as a member of this party, and adds
     * the party itself. invite calls it the first time a sender outside any party invites someone.
     */
    public void create() {
        PartyManager.partyOwner.add(this.owner);
        PartyManager.partyPlayer.put(this.owner, this);
        this.players.add(this.owner);
        PartyManager.parties.add(this);
    }

    /**
     * Creates the party on the first invite if the sender neither owns nor belongs to one. A new
     * invite replaces an earlier pending one for the same player, and cancels its expiry.
     */
    public void invite(ProxiedPlayer player, ProxiedPlayer sender) {
        if (!PartyManager.partyOwner.contains(sender) && !PartyManager.isInParty(sender)) {
            this.create();
        }
        player.sendMessage(Language.gotRequest.replace("{name}", sender.getName()));
        TextComponent accept = new TextComponent(Language.accept);
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party accept " + sender.getName()));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(Language.acceptInfo).create()));
        TextComponent deny = new TextComponent(Language.deny);
        deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party deny " + sender.getName()));
        deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(Language.denyInfo).create()));
        TextComponent txt = new TextComponent(" §7« »§r ");
        TextComponent msg = new TextComponent(PartyManager.prefix);
        msg.addExtra(accept);
        msg.addExtra(txt);
        msg.addExtra(deny);
        player.sendMessage(msg);
        this.invitations.put(player, sender);
        // The task fires after one minute and acts only if the invitation is still pending, so an
        // invite that was accepted or denied expires silently. Example: invite at 0 s, re-invite
        // at 30 s; the first task is cancelled below, and expiry happens at 90 s.
        ScheduledTask earlier = this.expiries.put(player, ProxyServer.getInstance().getScheduler().schedule(AdvancedParty.getInstance(), new Runnable() {
            @Override
            public void run() {
                if (Party.this.invitations.containsKey(player)) {
                    Party.this.invitations.remove(player);
                    if (Party.this.players.size() != 0) {
                        Party.this.sendToParty(Language.expired.replace("{name}", player.getName()));
                    }
                }
            }
        }, 1, TimeUnit.MINUTES));
        if (earlier != null) {
            earlier.cancel();
        }
    }

    public boolean gotRequest(ProxiedPlayer player, ProxiedPlayer sender) {
        // The inviter is matched by name, ignoring case, against the name given with the accept or
        // deny command.
        if (this.invitations.containsKey(player) && this.invitations.get(player).getName().equalsIgnoreCase(sender.getName())) {
            return true;
        } else {
            return false;
        }
    }

    public void sendToParty(String msg) {
        // Prepends the prefix to each line, which is why Language keeps it out of these messages.
        for (ProxiedPlayer allPlayers : this.players) {
            allPlayers.sendMessage(PartyManager.prefix + msg);
        }
    }

    public void deny(ProxiedPlayer player) {
        this.invitations.remove(player);
        player.sendMessage(Language.playerDenied);
        // The denying player is not in players, so they get only the playerDenied line.
        this.sendToParty(Language.playerDeniedToParty.replace("{name}", player.getName()));
    }

    public void join(ProxiedPlayer player) {
        PartyManager.partyPlayer.put(player, this);
        this.invitations.remove(player);
        // Added before the announcement, so the new member sees their own join message.
        this.players.add(player);
        this.sendToParty(Language.playerJoinToParty.replace("{name}", player.getName()));
    }

    public void leave(ProxiedPlayer player) {
        // When the owner leaves, the whole party is disbanded after the leave notice, and the two
        // removals below then find nothing left to remove.
        if (this.isOwner(player)) {
            this.sendToParty(Language.playerLeft.replace("{name}", player.getName()));
            this.disband();
        } else {
            // Announced before removal, so the leaving player sees it too.
            this.sendToParty(Language.playerLeft.replace("{name}", player.getName()));
        }
        this.players.remove(player);
        PartyManager.partyPlayer.remove(player);
    }

    public void disband() {
        // Sent while members are still listed, so all of them receive it before the lists are
        // cleared.
        this.sendToParty(Language.disband);
        for (ProxiedPlayer allPlayers : this.players) {
            PartyManager.partyPlayer.remove(allPlayers);
        }
        this.players.clear();
        PartyManager.partyOwner.remove(this.owner);
        PartyManager.parties.remove(this);
    }

    public void kick(ProxiedPlayer player) {
        player.sendMessage(Language.youWereKicked);
        // Removed before the announcement, so the kicked player gets only youWereKicked.
        this.players.remove(player);
        PartyManager.partyPlayer.remove(player);
        this.sendToParty(Language.playerLeft.replace("{name}", player.getName()));
    }

    public void setOwner(ProxiedPlayer player) {
        this.owner = player;
        this.sendToParty(Language.newPartyOwner.replace("{name}", player.getName()));
    }

    public boolean isOwner(ProxiedPlayer player) {
        // Exact, case-sensitive name comparison, not object identity.
        return player.getName().equals(this.owner.getName());
    }

    public ProxiedPlayer getOwner() {
        return this.owner;
    }

}
