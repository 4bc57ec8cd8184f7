/*
 * Sets up the proxy plugin: on enable it keeps a static reference to itself and makes sure a
 * config.yml with a default prefix and language exists. It then copies the prefix into
 * PartyManager, loads the language strings, and registers the two commands and the party listener.
 * On disable it disbands every party that still exists.
 */
package de.seldenia.advancedparty;

import de.seldenia.advancedparty.commands.CMD_P;
import de.seldenia.advancedparty.commands.CMD_PARTY;
import de.seldenia.advancedparty.listener.PartyListener;
import de.seldenia.advancedparty.manager.Language;
import de.seldenia.advancedparty.manager.Party;
import de.seldenia.advancedparty.manager.PartyManager;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class AdvancedParty extends Plugin {

    /**
     * Set in onEnable and read through getInstance(); it stays null until the proxy enables the
     * plugin.
     */
    public static AdvancedParty instance;

    /**
     * Starts as a path relative to the working directory, then is reassigned to config.yml inside
     * the data folder on either branch below.
     */
    public File file = new File("plugins/AdvancedParty/config.yml");

    @Override
    public void onEnable() {
        instance = this;

        // CONFIG
        Configuration cfg;
        try {
            // Reads the relative path first; if that throws an IOException, the catch branch
            // creates the data folder and file instead.
            cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            if (!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }

            file = new File(getDataFolder(), "config.yml");

            // Defaults are written only when the file is newly created, so an existing file keeps
            // whatever keys it already has.
            if (!file.exists()) {
                file.createNewFile();
                cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                if (!cfg.contains("Prefix")) {
                    cfg.set("Prefix", "§5Party §8▎ §7");
                    cfg.set("Language", "en");
                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, file);
                }
            }
            // Commands put PartyManager.prefix in front of their messages, so it has to be set
            // here before any command runs.
            PartyManager.prefix = cfg.getString("Prefix");
            Language.loadLanguage();
        } catch (IOException e) {

            // Recovery path: it builds the folder and file with the same defaults and loads the
            // prefix and language the same way, but only when the file does not exist.
            getDataFolder().mkdir();

            file = new File(getDataFolder(), "config.yml");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                    Configuration cfg2;

                    cfg2 = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

                if (!cfg2.contains("Prefix")) {
                    cfg2.set("Prefix", "§5Party §8▎ §7");
                    cfg2.set("Language", "en");
                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg2, file);
                }

                    PartyManager.prefix = cfg2.getString("Prefix");
                    Language.loadLanguage();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        // Commands and the listener are registered even if the config steps above failed.
        PluginManager pm = getProxy().getPluginManager();
        pm.registerCommand(this, new CMD_PARTY());
        pm.registerCommand(this, new CMD_P());
        pm.registerListener(this, new PartyListener());

    }

    @Override
    public void onDisable() {
        // The loop runs over a snapshot array, so it stays valid if disband changes
        // PartyManager.parties while it runs.
        for (Party party : PartyManager.parties.toArray(new Party[0])) {
            party.disband();
        }
    }

    public static AdvancedParty getInstance() {
        return instance;
    }

}
