/*
 * Keeps the process-wide registry of parties, their owners and each member's party in static
 * collections, plus the chat prefix shared by Language and Party.
 */
package de.seldenia.advancedparty.manager;

import java.util.ArrayList;
import java.util.HashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PartyManager {

    public static ArrayList<Party> parties = new ArrayList<>();
    public static ArrayList<ProxiedPlayer> partyOwner = new ArrayList<>();
    public static HashMap<ProxiedPlayer, Party> partyPlayer = new HashMap<>();

    /**
     * Must be set before Language.loadLanguage copies it into messages.
     */
    public static String prefix = "";

    public static boolean isInParty(ProxiedPlayer player) {
        return partyPlayer.containsKey(player);
    }

    public static Party getParty(ProxiedPlayer player) {
        return partyPlayer.get(player);
    }
}
