/*
 * Keeps parties together across proxy events. When a party owner switches server, every party
 * member is sent to the owner's new server and the party is told its name. When any party member
 * disconnects, that player leaves their party.
 */
package de.seldenia.advancedparty.listener;

import de.seldenia.advancedparty.manager.PartyManager;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PartyListener implements Listener {

    @EventHandler
    public void onSwitch(ServerSwitchEvent e) {
        ProxiedPlayer player = e.getPlayer();

        // Only an owner's switch moves the party; when a member switches, nothing happens.
        if (PartyManager.isInParty(player)) {
            if (PartyManager.getParty(player).isOwner(player)) {

                for (ProxiedPlayer p : PartyManager.getParty(player).players) {
                    // On a ServerSwitchEvent, getServer() already gives the server just joined,
                    // which becomes the target for each member.
                    p.connect(player.getServer().getInfo());
                }
                PartyManager.getParty(player).sendToParty("§7The party will be moved to the server §b" + player.getServer().getInfo().getName() + "§7!");

            }
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent e) {
        ProxiedPlayer player = e.getPlayer();

        // Leaving on disconnect keeps offline players out of party membership and broadcasts.
        if (PartyManager.isInParty(player)) {
            PartyManager.getParty(player).leave(player);
        }

    }

}
