/*
 * Registry of block kinds: each constant carries a constructor reference, so empty() returns a
 * fresh blank block that AutoBlock.fromJSON then fills. The constant's name is what
 * AutoBlock.toJSON writes as "type", so renaming a constant makes stored blocks of that kind load
 * as UNKNOWN. Titles and descriptions come from string resources keyed by the lowercased name. For
 * example, WRITE_FIELD looks up "auto_block_type_write_field_title".
 */
package com.ixvara.auto.model;

import com.ixvara.auto.model.actions.AIAskBlock;
import com.ixvara.auto.model.actions.AggregationBlock;
import com.ixvara.auto.model.actions.CopyEntryBlock;
import com.ixvara.auto.model.actions.CreateEntryBlock;
import com.ixvara.auto.model.actions.DeleteEntryBlock;
import com.ixvara.auto.model.actions.DialogBlock;
import com.ixvara.auto.model.actions.EmailBlock;
import com.ixvara.auto.model.actions.IntentSendBlock;
import com.ixvara.auto.model.actions.MessageBlock;
import com.ixvara.auto.model.actions.NotificationBlock;
import com.ixvara.auto.model.actions.OpenEntryBlock;
import com.ixvara.auto.model.actions.ReadFileBlock;
import com.ixvara.auto.model.actions.RunRuleBock;
import com.ixvara.auto.model.actions.ScriptBlock;
import com.ixvara.auto.model.actions.WriteFieldBlock;
import com.ixvara.auto.model.actions.WriteFileBlock;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;
import java.util.function.Supplier;

public enum AutoBlockType implements ITitledObject {
    UNKNOWN(UnknownBlock::new),
    MESSAGE(MessageBlock::new),
    DIALOG(DialogBlock::new),
    WRITE_FIELD(WriteFieldBlock::new),
    CREATE_ENTRY(CreateEntryBlock::new),
    /**
     * The condition kind is built from FilterBlock, the same class AutoRule uses for its own
     * condition.
     */
    CONDITION(FilterBlock::new),
    LOOP(LoopBlock::new),
    AGGREGATION(AggregationBlock::new),
    OPEN_ENTRY(OpenEntryBlock::new),
    DELETE_ENTRY(DeleteEntryBlock::new),
    EMAIL(EmailBlock::new),
    INTENT_SEND(IntentSendBlock::new),
    NOTIFICATION(NotificationBlock::new),
    RUN_RULE(RunRuleBock::new),
    SCRIPT(ScriptBlock::new),
    WRITE_FILE(WriteFileBlock::new),
    READ_FILE(ReadFileBlock::new),
    AI_ASK(AIAskBlock::new),
    COPY_ENTRY(CopyEntryBlock::new);

    /**
     * Despite its name this is a Supplier; each get() creates a new instance.
     */
    private final Supplier<AutoBlock> autoBlockConsumer;

    AutoBlockType(Supplier<AutoBlock> autoBlockConsumer) {
        this.autoBlockConsumer = autoBlockConsumer;
    }

    public AutoBlock empty() {
        return autoBlockConsumer.get();
    }

    @Override
    public String getTitle() {
        // Locale.ROOT keeps resource keys stable under locales with special case rules; under a
        // Turkish locale, for example, "I" would otherwise lowercase to a dotless ı.
        return CommonStrings.getString("auto_block_type_" + name().toLowerCase(Locale.ROOT) + "_title");
    }

    public String getDescription() {
        return CommonStrings.getString("auto_block_type_" + name().toLowerCase(Locale.ROOT) + "_desc");
    }

}
