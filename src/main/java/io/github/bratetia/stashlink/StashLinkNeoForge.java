/*
 * Hooks the mod into NeoForge when the loader constructs it. After shared setup it subscribes
 * server-side services to game events, and on the mod bus it registers each network payload with
 * its codec and handler. Client-to-server requests are passed, with the sending ServerPlayer, to a
 * service that acts on the server. Server-to-client payloads go to client-side classes that apply
 * the received data. Per-tick work is spread across several services that each get an end-of-tick
 * callback, and logout and server-stop events are forwarded to StashLink and BenchSync.
 */
package io.github.bratetia.stashlink;

import io.github.bratetia.stashlink.bench.BenchPullService;
import io.github.bratetia.stashlink.bench.BenchSync;
import io.github.bratetia.stashlink.client.BenchClient;
import io.github.bratetia.stashlink.client.LabelClient;
import io.github.bratetia.stashlink.client.OrganizeClient;
import io.github.bratetia.stashlink.client.SlotLockClient;
import io.github.bratetia.stashlink.config.ClientPolicy;
import io.github.bratetia.stashlink.config.FeaturePolicyService;
import io.github.bratetia.stashlink.config.PlayerPrefsService;
import io.github.bratetia.stashlink.config.StashLinkCommands;
import io.github.bratetia.stashlink.label.HologramService;
import io.github.bratetia.stashlink.label.LabelService;
import io.github.bratetia.stashlink.lootall.LootAllService;
import io.github.bratetia.stashlink.network.BenchPoolSync;
import io.github.bratetia.stashlink.network.BenchPullRequest;
import io.github.bratetia.stashlink.network.FeaturePolicySync;
import io.github.bratetia.stashlink.network.LabelEditRequest;
import io.github.bratetia.stashlink.network.LabelEditorData;
import io.github.bratetia.stashlink.network.LockSlotRequest;
import io.github.bratetia.stashlink.network.LootAllRequest;
import io.github.bratetia.stashlink.network.OrganizeRequest;
import io.github.bratetia.stashlink.network.OrganizeSync;
import io.github.bratetia.stashlink.network.PlayerPrefsRequest;
import io.github.bratetia.stashlink.network.PullItemRequest;
import io.github.bratetia.stashlink.network.QuickStackRequest;
import io.github.bratetia.stashlink.network.ReceivesRequest;
import io.github.bratetia.stashlink.network.SetFeatureLockRequest;
import io.github.bratetia.stashlink.network.SetLabelRequest;
import io.github.bratetia.stashlink.network.SlotLocksSync;
import io.github.bratetia.stashlink.organize.OrganizeHighlight;
import io.github.bratetia.stashlink.organize.OrganizeService;
import io.github.bratetia.stashlink.pull.PullItemService;
import io.github.bratetia.stashlink.quickstack.QuickStackReceiveService;
import io.github.bratetia.stashlink.quickstack.QuickStackService;
import io.github.bratetia.stashlink.refill.RefillService;
import io.github.bratetia.stashlink.slotlock.SlotLockService;
import io.github.bratetia.stashlink.slotlock.SlotLockSync;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge entry point: initializes common state and registers network payloads. */
@Mod("stashlink")
public class StashLinkNeoForge {

    /**
     * The IEventBus argument is the mod's own bus, which carries registration events such as
     * payload registration. NeoForge.EVENT_BUS carries game events like ticks, commands and
     * logouts.
     */
    public StashLinkNeoForge(IEventBus eventBus) {
        // Called before any listener is added, so whatever it sets up is in place before an event
        // can reach the services below.
        StashLink.init();

        // The dispatcher comes from the event, so commands are registered each time the event
        // fires rather than once at construction.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                StashLinkCommands.register(event.getDispatcher()));
        // ServerTickEvent.Post fires after a server tick has run. Each service is handed the
        // MinecraftServer and reaches players and levels from it on its own.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> RefillService.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> SlotLockSync.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> PlayerPrefsService.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> BenchSync.tick(e.getServer()));
        // The logout event carries a Player, and only a ServerPlayer is forwarded; any other
        // Player instance is ignored.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) StashLink.onPlayerLeave(sp);
        });
        // Passes the server to BenchSync while it is stopping, so bench state can be released
        // before shutdown completes.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> BenchSync.releaseAll(e.getServer()));
        // Each lambda is a separate listener, so these two end-of-tick callbacks run independently
        // of the group above.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> OrganizeHighlight.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> HologramService.tick(e.getServer()));

        // RegisterPayloadHandlersEvent is posted on the mod bus, not the game bus, so payload
        // types are registered here before either side can send them.
        eventBus.addListener((RegisterPayloadHandlersEvent event) -> {
            // optional() lets a connection go ahead when the other side lacks these payloads
            // instead of refusing it.
            PayloadRegistrar registrar = event.registrar("stashlink").optional();
            // A playToServer handler runs on the server for a packet a client sent, so
            // ctx.player() is the sender and the cast gives the service the server-side player.
            registrar.playToServer(PullItemRequest.TYPE, PullItemRequest.STREAM_CODEC,
                    (payload, ctx) -> PullItemService.handle((ServerPlayer) ctx.player(), payload));
            // The payload is not passed on because receiving the request is the whole signal and
            // the service works from the player alone. LootAllRequest is handled the same way.
            registrar.playToServer(QuickStackRequest.TYPE, QuickStackRequest.STREAM_CODEC,
                    (payload, ctx) -> QuickStackService.handle((ServerPlayer) ctx.player()));
            registrar.playToServer(LootAllRequest.TYPE, LootAllRequest.STREAM_CODEC,
                    (payload, ctx) -> LootAllService.handle((ServerPlayer) ctx.player()));
            registrar.playToServer(ReceivesRequest.TYPE, ReceivesRequest.STREAM_CODEC,
                    (payload, ctx) -> QuickStackReceiveService.handle((ServerPlayer) ctx.player(), payload));
            registrar.playToServer(LockSlotRequest.TYPE, LockSlotRequest.STREAM_CODEC,
                    (payload, ctx) -> SlotLockService.handle((ServerPlayer) ctx.player(), payload));
            // A playToClient handler runs on the receiving client and hands the decoded payload to
            // a client-side class.
            registrar.playToClient(SlotLocksSync.TYPE, SlotLocksSync.STREAM_CODEC,
                    (payload, ctx) -> SlotLockClient.apply(payload));
            registrar.playToServer(BenchPullRequest.TYPE, BenchPullRequest.STREAM_CODEC,
                    (payload, ctx) -> BenchPullService.handle((ServerPlayer) ctx.player(), payload));
            registrar.playToClient(BenchPoolSync.TYPE, BenchPoolSync.STREAM_CODEC,
                    (payload, ctx) -> BenchClient.apply(payload));
            registrar.playToServer(LabelEditRequest.TYPE, LabelEditRequest.STREAM_CODEC,
                    (payload, ctx) -> LabelService.handleEdit((ServerPlayer) ctx.player(), payload));
            // The client side of label editing, while LabelEditRequest and SetLabelRequest go to
            // two separate LabelService handlers.
            registrar.playToClient(LabelEditorData.TYPE, LabelEditorData.STREAM_CODEC,
                    (payload, ctx) -> LabelClient.openEditor(payload));
            registrar.playToServer(SetLabelRequest.TYPE, SetLabelRequest.STREAM_CODEC,
                    (payload, ctx) -> LabelService.handleSet((ServerPlayer) ctx.player(), payload));
            registrar.playToServer(OrganizeRequest.TYPE, OrganizeRequest.STREAM_CODEC,
                    (payload, ctx) -> OrganizeService.handle((ServerPlayer) ctx.player(), payload));
            registrar.playToClient(OrganizeSync.TYPE, OrganizeSync.STREAM_CODEC,
                    (payload, ctx) -> OrganizeClient.apply(payload));

            registrar.playToServer(PlayerPrefsRequest.TYPE, PlayerPrefsRequest.STREAM_CODEC,
                    (payload, ctx) -> PlayerPrefsService.handle((ServerPlayer) ctx.player(), payload));

            registrar.playToServer(SetFeatureLockRequest.TYPE, SetFeatureLockRequest.STREAM_CODEC,
                    (payload, ctx) -> FeaturePolicyService.handle((ServerPlayer) ctx.player(), payload));
            // The handler splits the payload into a locked-feature mask and an edit flag, so
            // ClientPolicy gets plain values rather than the packet.
            registrar.playToClient(FeaturePolicySync.TYPE, FeaturePolicySync.STREAM_CODEC,
                    (payload, ctx) -> ClientPolicy.apply(payload.lockedMask(), payload.canEdit()));
        });
    }
}
