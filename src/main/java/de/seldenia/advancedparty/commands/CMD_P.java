/*
 * Handles the "p" party-chat command: a sender who is in a party and typed at least one word has
 * all arguments joined with spaces and sent to the whole party. The owner's name is shown in aqua,
 * other members' names in green. Anyone else gets a usage line or a not-in-party notice.
 */
package de.seldenia.advancedparty.commands;

import de.seldenia.advancedparty.manager.PartyManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CMD_P extends Command {

    public CMD_P() {
        super("p");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        ProxiedPlayer p = (ProxiedPlayer) sender;

        if (PartyManager.isInParty(p)) {

            if (args.length >= 1) {

                String message = "";

                // Each argument is followed by one space, so "hi there" becomes "hi there " with a
                // trailing space.
                for (int i = 0; i < args.length; i++) {
                    message = message + args[i] + " ";
                }

                if (PartyManager.getParty(p).isOwner(p)) {
                    PartyManager.getParty(p).sendToParty("§b" + p.getName() + "§7: §f" + message);
                } else {
                    PartyManager.getParty(p).sendToParty("§a" + p.getName() + "§7: §f" + message);
                }

            } else {
                p.sendMessage(PartyManager.prefix + "§7Use §a/p (Nachicht)");
            }

        } else {
            p.sendMessage(PartyManager.prefix + "§7You aren't in a party!");
        }

    }
}
