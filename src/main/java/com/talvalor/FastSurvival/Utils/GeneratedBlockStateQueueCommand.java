/*
 * Lets senders holding PERMISSION inspect GeneratedBlockStateQueue and discard quarantined
 * operations through its static methods. onCommand checks the permission, then sends the first
 * argument, matched case-insensitively, to one of four subcommand handlers. Each handler returns
 * false when the argument count is wrong, so Bukkit shows the command usage.
 * IllegalArgumentException and IllegalStateException raised while parsing input or calling the
 * queue become red chat messages. The executor keeps no state of its own.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Console/player inspection and targeted recovery adapter for {@link GeneratedBlockStateQueue}.
 *
 * <p>Its only irreversible action discards one terminally quarantined operation.</p>
 */
public final class GeneratedBlockStateQueueCommand implements CommandExecutor {
    /**
     * Checked before any subcommand runs, so senders without it learn nothing about the queue.
     */
    public static final String PERMISSION = "fastsurvival.queue.admin";
    /**
     * Used when list is given no count argument.
     */
    private static final int DEFAULT_LIST_LIMIT = 20;
    private static final int MAXIMUM_LIST_LIMIT = 50;

    @Override
    public boolean onCommand(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String alias,
        @NotNull String[] arguments
    ) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to administer the generated-state queue.");
            // Returning true here stops Bukkit from also printing the usage text after the
            // permission message.
            return true;
        }
        if (arguments.length == 0) {
            // Returning false makes Bukkit send the command's configured usage message.
            return false;
        }
        try {
            // Locale.ROOT keeps case folding independent of the server locale, so "STATUS" matches
            // "status".
            return switch (arguments[0].toLowerCase(Locale.ROOT)) {
                case "status" -> status(sender, arguments);
                case "list" -> list(sender, arguments);
                case "inspect" -> inspect(sender, arguments);
                case "discard" -> discard(sender, arguments);
                default -> false;
            };
        } catch (IllegalArgumentException | IllegalStateException failure) {
            sender.sendMessage(ChatColor.RED + failure.getMessage());
            return true;
        }
    }

    private boolean status(CommandSender sender, String[] arguments) {
        // status accepts no extra arguments.
        if (arguments.length != 1) {
            return false;
        }
        GeneratedBlockStateQueue.QueueStatus status = GeneratedBlockStateQueue.status();
        // The first line reports journal and operation-state counts; the second reports the
        // counters that follow.
        sender.sendMessage(ChatColor.YELLOW
            + "Generated-state queue: active=" + status.journalEntries()
            + " pending=" + status.pending()
            + " awaitingReceipt=" + status.awaitingDurableConfirmation()
            + " quarantined=" + status.quarantined()
            + " discarded=" + status.discardedTombstones()
            + " generation=" + status.journalGeneration()
            + " healthy=" + status.journalHealthy()
            + " accepting=" + status.accepting());
        sender.sendMessage(ChatColor.GRAY
            + "restored=" + status.restored()
            + " enqueued=" + status.enqueued()
            + " appliedThisProcess=" + status.appliedThisProcess()
            + " acknowledgedThisProcess=" + status.acknowledgedThisProcess()
            + " failedAttempts=" + status.failedAttempts());
        return true;
    }

    private boolean list(CommandSender sender, String[] arguments) {
        // list accepts at most one optional count argument.
        if (arguments.length > 2) {
            return false;
        }
        int limit = DEFAULT_LIST_LIMIT;
        if (arguments.length == 2) {
            try {
                limit = Integer.parseInt(arguments[1]);
            } catch (NumberFormatException failure) {
                // Only a parse failure is caught here; any integer, even out of range, is passed
                // to listForAdmin unchanged.
                throw new IllegalArgumentException("List limit must be an integer between 1 and 50");
            }
        }
        GeneratedBlockStateQueue.QueueAdminListing listing = GeneratedBlockStateQueue.listForAdmin(limit);
        // Shows how many operations were returned against the active total, e.g. "showing 20/35
        // active".
        sender.sendMessage(ChatColor.YELLOW + "Generated-state operations: showing "
            + listing.operations().size() + "/" + listing.totalActive()
            + " active; discarded tombstones=" + listing.totalDiscarded());
        for (GeneratedBlockStateQueue.QueueOperationView operation : listing.operations()) {
            sender.sendMessage(formatSummary(operation));
        }
        return true;
    }

    private boolean inspect(CommandSender sender, String[] arguments) {
        // inspect needs exactly one operation ID.
        if (arguments.length != 2) {
            return false;
        }
        UUID operationId = parseOperationId(arguments[1]);
        GeneratedBlockStateQueue.QueueOperationView operation =
            GeneratedBlockStateQueue.inspectForAdmin(operationId);
        // A null view means the queue has no record of that ID.
        if (operation == null) {
            sender.sendMessage(ChatColor.RED + "Unknown generated-state operation " + operationId);
            return true;
        }
        sender.sendMessage(formatSummary(operation));
        sender.sendMessage(ChatColor.GRAY
            + "target=" + describe(operation.target())
            + " failures=" + operation.failureAttempts()
            + " lastFailure=" + printable(operation.lastFailure()));
        sender.sendMessage(ChatColor.GRAY + "terminalReason=" + printable(operation.terminalReason()));
        // Discard details are printed only when the operation carries a discard timestamp.
        if (operation.discardedAt() != null) {
            sender.sendMessage(ChatColor.GRAY
                + "discardedAt=" + operation.discardedAt()
                + " actor=" + operation.discardedBy()
                + " reason=" + operation.discardReason());
        }
        return true;
    }

    private boolean discard(CommandSender sender, String[] arguments) {
        // discard needs an ID plus at least one word of reason.
        if (arguments.length < 3) {
            return false;
        }
        UUID operationId = parseOperationId(arguments[1]);
        // The remaining words are joined with single spaces, e.g. "discard <id> bad chest data"
        // gives the reason "bad chest data".
        String reason = String.join(" ", Arrays.copyOfRange(arguments, 2, arguments.length));
        GeneratedBlockStateQueue.DiscardResult result = GeneratedBlockStateQueue.discardQuarantined(
            operationId, actorIdentity(sender), reason);
        // Each outcome sends its own message, and every path returns true so no usage text
        // follows.
        switch (result.outcome()) {
            case DISCARDED -> sender.sendMessage(ChatColor.GREEN
                + "Discarded terminal operation " + operationId
                + "; its durable tombstone will suppress identical replay.");
            case NOT_QUARANTINED -> sender.sendMessage(ChatColor.RED
                + "Refusing to discard " + operationId + ": state="
                + result.operation().state() + ". Only terminally quarantined operations may be discarded.");
            case UNKNOWN_OPERATION -> sender.sendMessage(ChatColor.RED
                + "Unknown generated-state operation " + operationId);
            case ALREADY_DISCARDED -> sender.sendMessage(ChatColor.RED
                + "Operation " + operationId + " was already discarded by "
                + result.operation().discardedBy() + " at " + result.operation().discardedAt());
            case QUEUE_UNAVAILABLE -> sender.sendMessage(ChatColor.RED
                + "Queue is stopped or unhealthy; no discard was attempted.");
            case JOURNAL_FAILURE -> sender.sendMessage(ChatColor.RED
                + "Discard checkpoint failed; the queue stopped fail-closed. Inspect the server log and journal snapshots.");
            default -> {
            }
        }
        return true;
    }

    private static UUID parseOperationId(String value) {
        try {
            UUID parsed = UUID.fromString(value);
            // UUID.fromString also accepts non-canonical forms such as shortened groups, so the
            // round-trip comparison rejects those; equalsIgnoreCase still allows uppercase hex.
            if (!parsed.toString().equalsIgnoreCase(value)) {
                throw new IllegalArgumentException("Operation ID must use canonical UUID form");
            }
            return parsed;
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException("Invalid operation ID: " + value, failure);
        }
    }

    private static String actorIdentity(CommandSender sender) {
        if (sender instanceof Player player) {
            // Players are recorded by UUID and current name.
            return "player:" + player.getUniqueId() + ":" + player.getName();
        }
        // Other senders, such as the console, are recorded by their class simple name and sender
        // name.
        return "sender:" + sender.getClass().getSimpleName() + ":" + sender.getName();
    }

    private static String formatSummary(GeneratedBlockStateQueue.QueueOperationView operation) {
        return ChatColor.GOLD + operation.operationId().toString()
            + ChatColor.YELLOW + " state=" + operation.state()
            + " payload=" + operation.payloadType()
            + " target=" + describe(operation.target());
    }

    private static String describe(GeneratedBlockStateTarget target) {
        // Produces text like "world@10,64,-3 expected=CHEST".
        return target.worldName() + '@' + target.x() + ',' + target.y() + ',' + target.z()
            + " expected=" + target.expectedMaterial();
    }

    private static String printable(String value) {
        // Null or blank text is shown as "none".
        return value == null || value.isBlank() ? "none" : value;
    }
}
