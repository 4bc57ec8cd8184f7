/*
 * Fills a set of static chat message strings from the plugin's YAML config, choosing English or
 * German text by its "Language" key. The party classes read these fields when they message
 * players, and callers replace the {name} placeholder with String.replace. Lines a player receives
 * directly have PartyManager.prefix copied in at load time. Lines meant for Party.sendToParty
 * leave it out, because that method adds it.
 */
package de.seldenia.advancedparty.manager;

import de.seldenia.advancedparty.AdvancedParty;

import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Language {

    /**
     * Null until loadLanguage has run with a recognised language. accept, acceptInfo, deny and
     * denyInfo are labels and hover texts for the clickable invite buttons, not whole chat lines.
     */
    public static String alreadyInParty, notInParty, invited, cantInviteYourself, notOnline, notPartyOwner, notInYourParty, alreadyInYourParty, alreadyInvited, isNotInAParty, noRequest, partyInfo,
            gotRequest, accept, acceptInfo, deny, denyInfo, expired, playerDenied, playerDeniedToParty, playerJoinToParty, playerLeft, disband, youWereKicked, newPartyOwner, partyMembers;

    /**
     * Must run after PartyManager.prefix is set, since the prefix is copied into the strings here
     * and later changes to it do not reach them. The config file is read again on every call, so
     * calling this after editing the file reloads the texts.
     */
    public static void loadLanguage() {
        try {
            Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(AdvancedParty.getInstance().file);
            String lang = cfg.getString("Language");
            // Matched case-insensitively, so "EN" or "De" also work. Any value other than en or de
            // leaves every field as it was, which is null on the first load.
            if (lang.equalsIgnoreCase("en")) {
                alreadyInParty = PartyManager.prefix + "§7You're already in a party!";
                notInParty = PartyManager.prefix + "§7You aren't in a party!";
                notPartyOwner = PartyManager.prefix + "§7You aren't the Party-Owner!";
                notOnline = PartyManager.prefix + "§7This player is not online!";
                notInYourParty = PartyManager.prefix + "§7This player is not in your party!";
                cantInviteYourself = PartyManager.prefix + "§7You can't invite yourself!";
                alreadyInYourParty = PartyManager.prefix + "§7This player is already in your party!";
                alreadyInvited = PartyManager.prefix + "§7This players is already invited to your party!";
                invited = PartyManager.prefix + "§7You invited §b{name}§7 to your party!";
                isNotInAParty = PartyManager.prefix + "§7This player is not in a party!";
                noRequest = PartyManager.prefix + "§7You don't have a request from this player";
                partyInfo = PartyManager.prefix + "§7There are §b{amount}§7 Players in your party!";
                gotRequest = PartyManager.prefix + "§7You got a request by §b{name}§7!";
                // No prefix here: Party.invite puts these labels after the prefix inside one
                // clickable line, with a divider between them.
                accept = "§7[§aAccept§7]";
                acceptInfo = "§7Click to accept the request";
                deny = "§7[§cDeny§7]";
                denyInfo = "§7Click to deny the request!";
                // Sent through Party.sendToParty, which prepends the prefix, so adding it here
                // would show it twice.
                expired = "§7The invitation to §b{name}§7 has expired!";
                playerDenied = PartyManager.prefix + "§7You denied the request!";
                playerDeniedToParty = "§b{name}§7 denied the request!";
                playerJoinToParty = "§b{name}§7 joined the party!";
                playerLeft = "§b{name}§7 left the party!";
                disband = "§7The party was disbanded!";
                youWereKicked = PartyManager.prefix + "§7You were kicked from the party";
                newPartyOwner = "§b{name}§7 is the new Party-Owner!";
                partyMembers = PartyManager.prefix + "§7Party-Members:";
            } else if (lang.equalsIgnoreCase("de")) {
                // This branch must assign the same fields as the English one, or any field it
                // leaves out stays null when German is chosen.
                alreadyInParty = PartyManager.prefix + "§7Du bist schon in einer Party!";
                notInParty = PartyManager.prefix + "§7Du bist in keiner Party!";
                notPartyOwner = PartyManager.prefix + "§7Du bist nicht der Party-Owner!";
                notOnline = PartyManager.prefix + "§7Dieser Spieler ist nicht online!";
                notInYourParty = PartyManager.prefix + "§7Dieser Spieler ist nicht in deiner Party!";
                cantInviteYourself = PartyManager.prefix + "§7Du kannst dich nicht selbst einladen!";
                alreadyInYourParty = PartyManager.prefix + "§7Dieser Spieler ist schon in deiner Party!";
                alreadyInvited = PartyManager.prefix + "§7Dieser Spieler hat bereits eine Anfrage zu deiner Party!";
                invited = PartyManager.prefix + "§7Du hast §b{name}§7 in deine Party eingeladen!";
                isNotInAParty = PartyManager.prefix + "§7Dieser Spieler ist in keiner Party!";
                noRequest = PartyManager.prefix + "§7Du hast keine Anfrage von diesem Spieler!";
                partyInfo = PartyManager.prefix + "§7Es sind §b{amount}§7 Spieler in deiner Party!";
                gotRequest = PartyManager.prefix + "§b{name}§7 hat dir eine Anfrage gesendet!";
                accept = "§7[§aAnnehmen§7]";
                acceptInfo = "§7Klicke zum annehmen";
                deny = "§7[§cAblehnen§7]";
                denyInfo = "§7Klicke zum ablehnen";
                expired = "§7Die Einladung an §b{name}§7 ist abgelaufen!";
                playerDenied = PartyManager.prefix + "§7Du hast die Anfrage abgelehnt!";
                playerDeniedToParty = "§b{name}§7 hat die Anfrage abgelehnt!";
                playerJoinToParty = "§b{name}§7 hat die Party betreten!";
                playerLeft = "§b{name}§7 hat die Party verlassen!";
                disband = "§7Die Party wurde aufgelöst!";
                youWereKicked = PartyManager.prefix + "§7Du wurdest aus der Party gekickt!";
                newPartyOwner = "§b{name}§7 ist der neue Party-Owner";
                partyMembers = PartyManager.prefix + "§7Party-Mitglieder:";
            }
        } catch (IOException e) {
            // On a read failure the stack trace is printed and all message fields keep their
            // earlier values.
            e.printStackTrace();
        }
    }
}
