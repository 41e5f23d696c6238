/*
 * Rewrites one trigger's automation rules so their field references use the current field
 * templates. The constructor parses the rules JSON only for automation triggers; for others the
 * rule list stays empty and migrateFields returns false. When a reference is remapped, the rules
 * are serialized back to the trigger and its JavaScript is rebuilt from them.
 */
package com.ixvara.mementofx.automation;

import com.google.api.client.util.Base64;
import com.ixvara.auto.model.AutoRules;
import com.ixvara.auto.model.JavaScriptCodeBuilder;
import com.ixvara.auto.model.actions.CreateEntryBlock;
import com.ixvara.auto.model.actions.WriteFieldBlock;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.script.ActionScriptAttributes;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Migrates field references in automation rules from old UUID keys to the current field templates.
 */

public class AutomationMigrator {

    private final Trigger trigger;
    private final TriggerEvents event;
    private final TriggerMoments moment;
    private final AutoRules rules;

    public AutomationMigrator(Trigger trigger) {
        this.rules = new AutoRules();
        this.trigger = trigger;
        this.event = TriggerEvents.getSafe(trigger);
        this.moment = TriggerMoments.getSafe(trigger);

        if (trigger.isAutomation()) {
            rules.parseJSON(trigger.getAutoJson());
        }
    }

    /**
     * Remaps field ids in write-field and create-entry blocks and regenerates the trigger script.
     * Returns true if anything was changed.
     */
    public boolean migrateFields(Map<String, Integer> mapOldUUIDToNumbers,
                                 Function<Integer, FieldTemplate> templatesSource) {

        // An atomic flag, because the lambdas below cannot assign a captured local variable.
        AtomicBoolean migrated = new AtomicBoolean(false);

        rules.getRules().stream()
                .flatMap(r -> r.getBlocks().stream())
                .filter(b -> b instanceof WriteFieldBlock)
                .map(b -> ((WriteFieldBlock) b))
                .forEach(b -> {
                    // Block field ids are Base64 of the old internal id, so the id is decoded
                    // before the map lookup. Ids with no mapping, or whose template lookup returns
                    // null, are left unchanged.
                    String internalOldId = new String(Base64.decodeBase64(b.getFieldId()));
                    Integer fieldNumber = mapOldUUIDToNumbers.get(internalOldId);
                    if (fieldNumber != null) {
                        FieldTemplate field = templatesSource.apply(fieldNumber);
                        if (field != null) {
                            b.setFieldId(field.getUuidBase64());
                            migrated.set(true);
                        }
                    }
                });

        rules.getRules().stream()
                .flatMap(r -> r.getBlocks().stream())
                .filter(b -> b instanceof CreateEntryBlock)
                .map(b -> ((CreateEntryBlock) b))
                .forEach(b -> {
                    // Create-entry values are keyed by the URL-safe Base64 of the old id, so each
                    // old id is encoded and checked as a key. A matching value is moved to the new
                    // template's key.
                    for (Map.Entry<String, Integer> e : mapOldUUIDToNumbers.entrySet()) {
                        String oldId = Base64.encodeBase64URLSafeString(e.getKey().getBytes());
                        if (b.getValues().containsKey(oldId)) {
                            FieldTemplate field = templatesSource.apply(e.getValue());
                            if (field != null) {
                                b.getValues().put(field.getUuidBase64(), b.getValues().get(oldId));
                                b.getValues().remove(oldId);
                                migrated.set(true);
                            }
                        }
                    }
                });

        // The JSON is saved before the script is regenerated, and both happen only when at least
        // one reference changed, so an unchanged trigger is left untouched.
        if (migrated.get()) {
            trigger.setAutoJson(rules.toJSON().toString());
            // The trigger's argument template titles become the argument names known to the
            // generated script.
            Set<String> arguments = ActionScriptAttributes.get(trigger).getArgumentsTemplates()
                    .stream()
                    .map(FieldTemplate::getTitle)
                    .collect(Collectors.toSet());

            JavaScriptCodeBuilder codeBuilder = new JavaScriptCodeBuilder(arguments)
                    .setGlobalVariables(rules.getGlobalVariables());

            rules.generateJavaScript(codeBuilder);

            trigger.setScript(codeBuilder.toString());
        }

        return migrated.get();
    }
}
