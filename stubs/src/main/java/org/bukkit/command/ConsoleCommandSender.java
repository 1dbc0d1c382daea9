/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The server console: holds every permission and keeps what it was told as plain text. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Consumer<String> echo = line -> { };

    @Override public void sendMessage(String message) {
        String plain = PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(message));
        messages.add(plain);
        echo.accept(plain);
    }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override public String getName() { return "CONSOLE"; }

    /** Every line the console was sent, as plain text. */
    public List<String> messages() { return messages; }

    /** Where the console prints what it is sent, besides keeping it. */
    public void echo(Consumer<String> echo) { this.echo = echo; }
}
