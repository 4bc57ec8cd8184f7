/*
 * Stand-in for the BungeeCord proxy, which no registry here serves (only its API is). It is not the
 * proxy: there is no network, no Minecraft server and no client. It loads the plug-in jars from
 * plugins/ in its working directory with the API's own PluginManager, as the proxy does, and plays
 * the players from console lines; every message a player receives is printed as "[name] text".
 * Only what the plug-in and PluginManager call is supplied; everything else throws.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Console lines: "join name [server]", "name /command line", "tab name /partial line",
 * "switch name server", "quit name", and "end" (or end of input), which disables the plug-ins.
 */
public class StandInProxy extends ProxyServer {

    /** Pending scheduled tasks; the tests run the held ones instead of waiting for them. */
    public final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final PrintStream out;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private PluginManager pluginManager;

    public StandInProxy(PrintStream out) {
        this.out = out;
        ProxyServer.setInstance(this);
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            proxy.handle(line);
        }
        proxy.stop();
    }

    /** Loads and enables the plug-ins in plugins/ with a new PluginManager, as the proxy starts. */
    public void start() {
        // A new PluginManager is made on each start, so a restart drops the commands and listeners
        // registered before it; the proxy builds one PluginManager for its whole run.
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Disables the plug-ins and drops the players and pending tasks, as the proxy stops. */
    @Override
    public void stop() {
        // Only onDisable is called, and the players are just forgotten, whereas the proxy
        // disconnects each player when it shuts down.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        players.clear();
        timer.getQueue().clear();
    }

    public void handle(String line) {
        String[] words = line.split(" ", 3);
        boolean command = words.length > 1 && words[1].startsWith("/");
        ProxiedPlayer player = words.length > 1 ? getPlayer(command ? words[0] : words[1]) : null;
        if (words[0].equals("join") && words.length > 1) {
            players.put(words[1].toLowerCase(Locale.ROOT), newPlayer(words[1], server(words.length > 2 ? words[2] : "lobby")));
        } else if (words.length < 2 || !command && !Arrays.asList("tab", "switch", "quit").contains(words[0])) {
            out.println("Unknown line: " + line);
        } else if (player == null) {
            out.println("Unknown player: " + line);
        } else if (command) {
            String commandLine = line.substring(line.indexOf('/') + 1);
            if (!pluginManager.dispatchCommand(player, commandLine)) {
                out.println("Unknown command: /" + commandLine);
            }
        } else if (words[0].equals("quit")) {
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        } else if (words.length < 3) {
            out.println("Unknown line: " + line);
        } else if (words[0].equals("switch")) {
            player.connect(server(words[2]));
        } else {
            List<String> completions = new ArrayList<>();
            pluginManager.dispatchCommand(player, words[2].replaceFirst("^/", ""), completions);
            Collections.sort(completions);
            out.println("tab " + completions);
        }
    }

    private ServerInfo server(String name) {
        // getServerInfo knows only the servers that a join or switch line has named, and each one
        // answers nothing but its name; the proxy's servers come from its configuration.
        return servers.computeIfAbsent(name, key -> answering(ServerInfo.class, "getName", key));
    }

    private ProxiedPlayer newPlayer(String name, ServerInfo server) {
        return (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, new Player(name, server));
    }

    /** A player: a name, the messages it receives, and the server it is on. */
    private class Player implements InvocationHandler {

        private final String name;
        private ServerInfo server;

        Player(String name, ServerInfo server) {
            this.name = name;
            this.server = server;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "sendMessage":
                    Object message = args[args.length - 1];
                    // Any message type or sender that an overload takes before the text is
                    // ignored, so every kind of message is printed the same way.
                    out.println("[" + name + "] " + (message instanceof String ? message : text(message instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) message} : (BaseComponent[]) message)));
                    return null;
                case "getServer":
                    return answering(Server.class, "getInfo", server);
                // The proxy connects asynchronously and fires ServerConnectEvent before
                // ServerSwitchEvent; here the switch is immediate, only ServerSwitchEvent is
                // fired, and any callback argument is ignored.
                case "connect":
                    ServerInfo from = server;
                    if (from != args[0]) {
                        server = (ServerInfo) args[0];
                        out.println(name + " switched to " + server.getName());
                        pluginManager.callEvent(new ServerSwitchEvent((ProxiedPlayer) self, from));
                    }
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "Player{name=" + name + "}";
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /** Legacy text of the components, with the command of each click event beside its text. */
    private static String text(BaseComponent[] components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            BaseComponent alone = component.duplicate();
            alone.setExtra(new ArrayList<>());
            text.append(alone.toLegacyText());
            if (component.getClickEvent() != null) {
                text.append(" <").append(component.getClickEvent().getValue()).append(">");
            }
            if (component.getExtra() != null) {
                text.append(text(component.getExtra().toArray(new BaseComponent[0])));
            }
        }
        return text.toString();
    }

    /** An object of the interface that answers the one named method with the value. */
    private static <T> T answering(Class<T> type, String name, Object value) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals(name)) {
                return value;
            } else if (method.getName().equals("equals")) {
                return self == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(self);
            } else if (method.getName().equals("toString")) {
                return String.valueOf(value);
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return new TaskScheduler() {
            @Override
            public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
                // The owning plug-in is ignored, and the returned task answers only cancel, while
                // the proxy's ScheduledTask also reports its id, owner and task.
                ScheduledFuture<?> future = timer.schedule(task, delay, unit);
                return (ScheduledTask) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {ScheduledTask.class}, (self, method, args) -> {
                    if (!method.getName().equals("cancel")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    future.cancel(false);
                    return null;
                });
            }

            @Override
            public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ScheduledTask runAsync(Plugin owner, Runnable task) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void cancel(int id) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void cancel(ScheduledTask task) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int cancel(Plugin plugin) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Unsafe unsafe() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        // Only isLogCommands is answered, always with false, so dispatched commands are never
        // logged; any other configuration getter throws.
        return answering(ProxyConfig.class, "isLogCommands", false);
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
