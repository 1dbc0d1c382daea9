/*
 * Builds the plugin's command tree as CommandSpec values and hands it to the Core command
 * interface. specs takes the live-or-fixed visibility choice from CoreLink, and gate attaches the
 * feature check to each optional command. adopt builds the specs anew on every call.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core._uiMethods.commands.CommandInterface;
import Vystorm.vystorm_core.commands.CommandSpec;

import java.util.List;

/**
 * The command surface of the plugin. Commands of optional features are
 * hidden while the feature is disabled.
 */
final class VeinsCommands {
    private VeinsCommands() {}

    static List<CommandSpec> specs(VeinsPlugin plugin) {
        return specs(plugin, CoreLink.liveCommands());
    }

    static List<CommandSpec> specs(VeinsPlugin plugin, boolean live) {
        // The admin root and its status subcommand run the same status action. Preview, apply and
        // cancel share the CHUNK_PREVIEW gate, while veinmine and the admin root are never gated.
        return List.of(
            CommandSpec.command("vveins").permission("vystormveins.admin")
                .executes(ctx -> plugin.status(ctx.sender()))
                .sub("status", status -> status.executes(ctx -> plugin.status(ctx.sender())))
                .sub("reload", reload -> reload.executes(ctx -> plugin.reloadCommand(ctx.sender())))
                .sub("preview", preview -> gate(preview, plugin, live, Feature.CHUNK_PREVIEW).playerOnly()
                    .executes(ctx -> plugin.preview(ctx.player()))
                    .sub("menu", menu -> menu.playerOnly()
                        .executes(ctx -> plugin.preview(ctx.player(), true))))
                .sub("apply", apply -> gate(apply, plugin, live, Feature.CHUNK_PREVIEW).playerOnly()
                    .executes(ctx -> plugin.apply(ctx.player())))
                .sub("cancel", cancel -> gate(cancel, plugin, live, Feature.CHUNK_PREVIEW).playerOnly()
                    .executes(ctx -> plugin.cancel(ctx.player())))
                .build(),
            gate(CommandSpec.command("veinmap"), plugin, live, Feature.ORE_MAP).permission("vystormveins.map")
                .aliases("oremap", "erzkarte").playerOnly()
                .executes(ctx -> plugin.veinMap(ctx.sender()))
                .build(),
            CommandSpec.command("veinmine").permission("vystormveins.veinmine").playerOnly()
                .executes(ctx -> plugin.toggleVeinMining(ctx.sender()))
                .build(),
            gate(CommandSpec.command("veinjournal"), plugin, live, Feature.JOURNAL).permission("vystormveins.journal").playerOnly()
                .executes(ctx -> plugin.journal(ctx.sender()))
                .sub("full", full -> full.executes(ctx -> plugin.fullJournal(ctx.sender())))
                .build(),
            gate(CommandSpec.command("veinclaim"), plugin, live, Feature.CLAIMS).permission("vystormveins.claim")
                .aliases("schuerfrecht").playerOnly()
                .executes(ctx -> plugin.claimCommand(ctx.sender(), false))
                .sub("release", release -> release.executes(ctx -> plugin.claimCommand(ctx.sender(), true)))
                .build());
    }

    static CommandSpec.Builder gate(CommandSpec.Builder builder, VeinsPlugin plugin, boolean live, Feature feature) {
        // Without a plugin the builder is returned untouched.
        if (plugin == null) return builder;
        // With live commands the visibility is re-checked on every use.
        if (live) return builder.visibleWhen(() -> VeinsPlugin.enabled(plugin, feature));
        // Without live commands the feature state is read once here and stays fixed until the
        // specs are built again.
        return VeinsPlugin.enabled(plugin, feature) ? builder : builder.hidden();
    }

    /** Adopts every spec into the Core command interface. */
    static void adopt(VeinsPlugin plugin, CommandInterface commands) {
        for (CommandSpec spec : specs(plugin)) {
            commands.adopt(plugin, null, spec);
        }
    }
}
